/*
 * Base object for the map and the battle, holding its position in values, byte state in attributes
 * and four vitals; setAnimation places it on a tile. handleEvent with event -1 steps the current
 * action's frame, and with 4 or 5 runs the object's scene script through scriptRunner. draw
 * renders the current action's frame at the object's position shifted by the viewport. write and
 * read handle the same fields in the same order. The animation frames themselves are not stored
 * and are looked up again from spriteIndex.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * 地图与战斗中的对象。values: [0..1] 像素位置, [12] 站位; attributes: [0..1] 所在格, [7] 状态(-1为结束),
 * [8] 事件编号, [9] 朝向, [10] 动作, [11] 帧; vitals: HP, MP, 最大HP, 最大MP。
 */
public class Effect {
	protected GameState session;
	public short[] values = new short[16];
	public byte[] attributes = new byte[70];
	public int[] vitals = new int[4];
	/**
	 * Left, top, right and bottom offsets from values[0..1].
	 */
	public byte[] hitbox = { -8, -8, 8, 8 };
	public short[] bounds;
	public short[][] animation;
	public int typeFlags;
	public int spriteIndex = -1;
	public Vector path = new Vector();
	public boolean active = true;
	public boolean persistent = false;
	public boolean isTemp = false;
	public boolean battleActive = false;
	public boolean facingLeft = false;
	public boolean followsOwner = false;
	public int actionDelay = 0;
	public int team = 0;
	public int moveType = 0;
	protected int type = 1;

	public Effect(GameState session) {
		this.session = session;
	}

	public void setType(int type) {
		this.type = type;
	}

	/** 放在第col列第row行的格子中心 */
	public void setAnimation(int col, int row, short[][] frames, int flags, int event, int index) {
		short[] point = this.session.tileToScreen(col, row, new short[2]);
		this.values[0] = point[0];
		this.values[1] = point[1];
		this.attributes[0] = (byte) col;
		this.attributes[1] = (byte) row;
		this.attributes[8] = (byte) event;
		this.animation = frames;
		this.typeFlags = flags;
		this.spriteIndex = index;
	}

	public void setAction(int facing, int frame, int action) {
		this.attributes[9] = (byte) facing;
		this.attributes[11] = (byte) frame;
		this.attributes[10] = (byte) action;
	}

	public int depth(byte layout) {
		return this.values[1];
	}

	public boolean intersects(short[] box) {
		// At (100, 50) the default hitbox becomes the box (92, 42, 108, 58); edges that only touch
		// do not count.
		return GameCanvas.intersects(box, new short[] { (short) (this.values[0] + this.hitbox[0]),
				(short) (this.values[1] + this.hitbox[1]), (short) (this.values[0] + this.hitbox[2]),
				(short) (this.values[1] + this.hitbox[3]) });
	}

	/** clip为屏幕范围，位置加上视口偏移后比较 */
	public boolean isVisibleIn(short[] clip) {
		int x = this.values[0] + this.session.viewport[6];
		int y = this.values[1] + this.session.viewport[7];
		// Objects up to 48 pixels outside the clip still count as visible.
		return x + 48 > clip[0] && x - 48 < clip[2] && y + 48 > clip[1] && y - 48 < clip[3];
	}

	/**
	 * 事件-1为每帧更新，推进当前动作的帧；5为玩家按5键，面对或碰到时运行本对象的脚本；4为碰到无动画的对象，运行脚本后让玩家走过。
	 */
	public boolean handleEvent(int event, int value) {
		// && binds tighter than ||, so event 5 also needs the player to face this object and event
		// 4 does not; only event 5 reports the event as handled.
		if (event == 5 && this.attributes[8] > 0 && faces(this.session.metrics) || event == 4 && this.attributes[8] > 0) {
			runScript();
			return event == 5;
		}
		if (event == -1 && this.animation != null && this.animation.length > 0) {
			short[] frames = this.animation[this.attributes[10] % this.animation.length];
			// The low four bits of typeFlags are the frame delay. Flags 0x23 advance a frame when
			// value is a multiple of 3, and a delay of 0 or 1 advances on every call.
			int delay = (this.typeFlags & 0xf) < 2 ? 1 : this.typeFlags & 0xf;
			if (value % delay == 0 && frames.length > 0) {
				this.attributes[11] = (byte) ((this.attributes[11] + 1) % frames.length);
			}
		}
		return false;
	}

	/** 玩家前方半格或身边2像素内 */
	boolean faces(Effect player) {
		// Point half a tile ahead of the player in its facing direction; with 16-pixel tiles and
		// direction (1, 0) it lies 8 pixels to the right.
		int x = player.values[0] + GameState.directions[player.attributes[9]][0] * GameState.tileSize[0] / 2;
		int y = player.values[1] + GameState.directions[player.attributes[9]][1] * GameState.tileSize[1] / 2;
		return intersects(new short[] { (short) (x - 4), (short) (y - 4), (short) (x + 4), (short) (y + 4) })
				|| intersects(new short[] { (short) (player.values[0] + player.hitbox[0] - 2),
						(short) (player.values[1] + player.hitbox[1] - 2), (short) (player.values[0] + player.hitbox[2] + 2),
						(short) (player.values[1] + player.hitbox[3] + 2) });
	}

	void runScript() {
		// attributes[8] indexes both sceneScripts and sceneTexts.
		int block = this.attributes[8];
		this.session.scriptRunner.startDialog(this.session.sceneScripts[block], 5, this.session.sceneFlag(-1, block, 0, false),
				this.session.sceneFlag(-1, 0, 0, false), this.session.sceneTexts[block], null);
	}

	public void draw(Graphics g, short[] clip) {
		if (this.animation == null || this.animation.length == 0) {
			return;
		}
		this.session.game.drawFrame(g, this.animation[this.attributes[10] % this.animation.length],
				this.values[0] + this.session.viewport[6], this.values[1] + this.session.viewport[7],
				this.attributes[11], -1, clip);
	}

	public void write(DataOutputStream out) throws IOException {
		// read must consume this exact order. attributes is written raw, so its 70-byte length
		// must match on both sides, and type is kept in one byte.
		GameCanvas.writeArray(out, this.values, 2);
		out.write(this.attributes);
		GameCanvas.writeArray(out, this.vitals, 1);
		out.writeInt(this.typeFlags);
		out.writeInt(this.spriteIndex);
		out.writeBoolean(this.active);
		out.writeByte(this.type);
	}

	public void read(DataInputStream in) throws IOException {
		this.values = (short[]) GameCanvas.readArray(in, 0, 2);
		in.readFully(this.attributes);
		this.vitals = (int[]) GameCanvas.readArray(in, 0, 1);
		this.typeFlags = in.readInt();
		this.spriteIndex = in.readInt();
		this.active = in.readBoolean();
		this.type = in.readByte();
		// Frames are not saved; an out-of-range index keeps whatever animation was set before.
		if (this.spriteIndex >= 0 && this.spriteIndex < this.session.game.animations.length) {
			this.animation = this.session.game.animations[this.spriteIndex];
		}
	}
}
