/*
 * Tracks the walking party: its members, a list of item stacks, crystal counts indexed by id, and
 * static gold and step counters, and moves it on the map. Each frame handleEvent turns the key
 * into a facing and moves by attributes[22] pixels unless checkCollision reports a blocker. It
 * then updates the tile position in attributes[0..1] and tries enterPortal before encounter, so a
 * frame that enters a portal never counts a step. Saving appends levelCap after the Effect data,
 * so write and read must keep the same order.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * 地图上的玩家，也用作敌方队伍。members 为队员(Unit)；commands 为物品 {编号, 种类, 数量, 等级}；strategies
 * 为按编号的水晶 {-, -, 数量, 等级}；attributes[22] 为每帧移动的像素。
 */
public class Metrics extends Effect {
	/**
	 * Static, so it is shared by every instance; it counts steps since the last encounter.
	 */
	public static int stepCounter = 0;
	/**
	 * Gold, static so Panel can read and spend it through Metrics.score; init sets it back to 0.
	 */
	public static int score = 0;
	public Vector members = new Vector();
	public Vector commands = new Vector();
	/**
	 * Indexed by crystal id, so ids must be below 60; only column 2 (count) and column 3 (level)
	 * are written.
	 */
	public byte[][] strategies = new byte[60][4];
	public Vector effects = new Vector();
	public int levelCap = 99;
	public byte slideDirection = -1;
	public int counter = 0;
	public byte formation = 0;

	public Metrics(GameState session) {
		super(session);
		this.hitbox = new byte[] { -8, -4, 8, 8 };
	}

	/**
	 * Starts a new party; stepCounter is not reset here, and strategies gets a new array.
	 */
	public void init(int level, int facing) {
		this.attributes[5] = (byte) level;
		this.attributes[9] = (byte) facing;
		this.members.removeAllElements();
		this.commands.removeAllElements();
		this.strategies = new byte[60][4];
		score = 0;
	}

	public void raise(int levels) {
		this.levelCap += levels;
	}

	/** 数量可为负，减到0时移除；种类3（水晶）记在strategies[id]，8为金钱，9为十倍的点数 */
	public void addItem(int id, int type, int count, int level) {
		// Crystals skip the stack list; the count is added in byte arithmetic, so totals above 127
		// wrap, and each call overwrites the level.
		if (type == 3) {
			this.strategies[id][2] += count;
			this.strategies[id][3] = (byte) level;
			return;
		} else if (type == 8) {
			score += count;
			return;
		} else if (type == 9) {
			this.session.game.points += count * 10;
			return;
		}
		// A stack matches on both id and type, and only the first match is changed. Example: stack
		// {7,4,2,0} given count -3 drops to -1 and is removed.
		for (int i = 0; i < this.commands.size(); i++) {
			byte[] entry = (byte[]) this.commands.elementAt(i);
			if (entry[0] == id && entry[1] == type) {
				entry[2] += count;
				if (entry[2] <= 0) {
					this.commands.removeElementAt(i);
				}
				return;
			}
		}
		// A negative count for an item not held does nothing; level is stored only when a stack is
		// created.
		if (count > 0) {
			this.commands.addElement(new byte[] { (byte) id, (byte) type, (byte) count, (byte) level });
		}
	}

	public void resetAction() {
		setAction(this.attributes[9], 0, this.attributes[9]);
	}

	/** 每帧读方向键移动，被挡住时停下；踩到传送点时载入目标场景，走够步数时遇敌；5键与面前的对象说话，左软键打开菜单 */
	public boolean handleEvent(int event, int value) {
		if (event != -1 || this.session.isBusy()) {
			return false;
		}
		int key = this.session.game.getKey();
		int facing = -1;
		// Keys 2/8/4/6 and codes -1..-4 give facings 2, 0, 3 and 1, which index
		// GameState.directions.
		if (key == 50 || key == -1) {
			facing = 2;
		} else if (key == 56 || key == -2) {
			facing = 0;
		} else if (key == 52 || key == -3) {
			facing = 3;
		} else if (key == 54 || key == -4) {
			facing = 1;
		}
		// The menu key returns before any movement.
		if (key == -6) {
			this.session.game.clearKey();
			this.session.game.menu.open();
			return false;
		}
		// Talking does not return, so with no direction key the code falls through to resetAction.
		if (key == 53) {
			this.session.game.clearKey();
			this.session.notifyUnits(5, 0);
		}
		if (facing < 0) {
			resetAction();
			return false;
		}
		this.session.game.clearKey();
		int dx = GameState.directions[facing][0] * this.attributes[22];
		int dy = GameState.directions[facing][1] * this.attributes[22];
		setAction(facing, this.attributes[11] + 1, facing);
		// The move is tested at the destination and committed only when checkCollision returns
		// null.
		if (this.session.checkCollision(this.values[0] + dx, this.values[1] + dy, dx, dy, this, true, null, 3) == null) {
			this.values[0] += dx;
			this.values[1] += dy;
			short[] tile = this.session.screenToTile(this.values[0], this.values[1], new short[2], true);
			this.attributes[0] = (byte) tile[0];
			this.attributes[1] = (byte) tile[1];
			this.session.dirtyFlags |= 3;
			return enterPortal() || encounter();
		}
		return false;
	}

	/** 没有遇敌的场景之外每走40步遇敌一次，敌群轮流取场景0的各行 */
	boolean encounter() {
		// In scenes that isSpecialId reports, the short-circuit skips the increment, so steps
		// there do not count.
		if (this.session.isSpecialId(this.session.selectedId) || ++stepCounter < 40) {
			return false;
		}
		stepCounter = 0;
		// Masking with 0xff undoes the byte's sign before the modulo. Example: (byte)129 is -127,
		// masks to 129, and with two rows 129 % 2 picks row 1.
		GameState.lastLevel = (byte) ((GameState.encounterCount++ & 0xff) % this.session.game.baseSceneTexts[0].length);
		this.session.lastId = this.session.selectedId;
		this.session.game.controller.startStage(0, -1, -1, 0, false);
		return true;
	}

	/** 传送点的目标场景在其动画标志的24-31位，落在目标场景通往来处的传送点下方一格 */
	boolean enterPortal() {
		for (int i = 0; i < this.session.portals.size(); i++) {
			Effect portal = (Effect) this.session.portals.elementAt(i);
			if (portal.intersects(new short[] { this.values[0], this.values[1], (short) (this.values[0] + 1),
					(short) (this.values[1] + 1) })) {
				// The origin id is read before startStage; the loop below matches it against the
				// destination's portals.
				int from = this.session.selectedId;
				this.session.game.controller.startStage(portal.typeFlags >> 24 & 0xff, -1, -1, 0, false);
				// If several portals lead back, the last one sets the position; if none does,
				// setAnimation is not called.
				for (int j = 0; j < this.session.portals.size(); j++) {
					Effect back = (Effect) this.session.portals.elementAt(j);
					if ((back.typeFlags >> 24 & 0xff) == from) {
						short[] tile = this.session.screenToTile(back.values[0], back.values[1], new short[2], true);
						setAnimation(tile[0], tile[1] + 1, this.animation, this.typeFlags, 0, this.spriteIndex);
						setAction(0, 0, 0);
					}
				}
				this.session.refresh();
				return true;
			}
		}
		return false;
	}

	/**
	 * Effect data first, then levelCap, matching read.
	 */
	public void write(DataOutputStream out) throws IOException {
		super.write(out);
		out.writeInt(this.levelCap);
	}

	public void read(DataInputStream in) throws IOException {
		super.read(in);
		this.levelCap = in.readInt();
	}
}
