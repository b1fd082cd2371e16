/*
 * Loads levels, builds their units and map effects, runs scene scripts, applies shop and reward
 * purchases, saves and restores a whole session, and decodes packed sprite data for drawing, all
 * on behalf of a GameCanvas and a GameState. Level data comes from the bundled "/resmap" + id +
 * ".bin" resources. It lands mostly in static GameState tables, with base data from "/resmap0.bin"
 * cached on the canvas. startStage drives loading: loadLevel clears the previous level, reads the
 * file, fills lists and tables, and only then does startStage walk GameState.mapData to create
 * Effects, portals and traps. loadGame mirrors saveGame field by field, and it rebuilds the stage
 * in local mode before it reads the saved effects. Drawing helpers turn the bit fields in
 * game.spriteShapes and game.spriteCoords into bounds and clipped drawRegion calls, and a list of
 * int[] records drives scrolling glyph effects.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.rms.RecordStore;

public class GameController {
	GameCanvas game;
	GameState session;

	/**
	 * Indexed by whole degrees from 0 to fullCircle - 1, with 1024 standing for 1.0. initTrig
	 * builds it and computeSinCos reads it.
	 */
	public static short[] sinTable = null;
	public static int fullCircle = 360;
	/**
	 * Set by initTrig to fullCircle / 2 and fullCircle / 4, which is 180 and 90 for the 360-step
	 * circle.
	 */
	public static int halfCircle = 0;
	public static int quarterCircle = 0;
	/**
	 * Results of the last computeSinCos call, already multiplied by its radius. They are shared
	 * statics, so each call overwrites the previous pair.
	 */
	static int sinValue = 0;
	static int cosValue = 0;

	Vector items = new Vector();
	/**
	 * Shortfall in game.points left by the last failed buyUpgrade, for example 4 when 6 points are
	 * held against a cost of 10.
	 */
	int needed = 0;

	/** 滚动偏移 */
	protected short swayOffset = 0;

	/**
	 * Counts updateSway calls made while swayOffset is 0. Automatic scrolling starts once it
	 * passes 15, and only resetSway sets it back.
	 */
	protected int idleFrames = 0;

	/**
	 * Total pixel height of the scrolled list, maxItems * lineHeight, which updateSway uses as the
	 * wrap limit.
	 */
	protected short maxSway = 0;
	
	protected short bonusCount = 0;

	protected short bonusLimit = 0;
	
	/**
	 * Raised by 10 on each fadeScreen step and compared against 255 to end the loop.
	 */
	int fadeLevel = 0;

	/**
	 * Stored by fadeScreen. No method shown here reads it.
	 */
	int fadeTarget = 0;

	/**
	 * Each element is an int[14] record built by queueEffect, moved by advanceEffects and drawn by
	 * drawEffects.
	 */
	Vector effects = new Vector();

	/**
	 * Starts true and is set true again by clearEffects.
	 */
	boolean clearPending = true;

	public GameController(GameCanvas game, GameState session) {
		this.game = game;
		this.session = session;
		// Rebuilds the static sine table on every construction, so all controllers share one
		// table.
		initTrig();
	}

	/** 场景脚本用的控制器 */
	public GameController(GameState session) {
		this(session.game, session);
	}

	/** 新游戏时清掉滚动与特效 */
	void reset() {
		resetSway();
		clearEffects();
	}

	/**
	 * Packs alpha into the top byte so that fillArea picks the path: alpha 255 fills solid, 1 to
	 * 254 blends through drawRGB, and 0 draws nothing.
	 */
	void drawMask(Graphics canvasGraphics, int width, int height, int alpha, int rgb, short[] clip) {
		fillArea(canvasGraphics, 0, 0, width, height, alpha << 24 | rgb);
	}

	/** 新游戏时 run 为 false：清空脚本按键队列 */
	void setMode(int mode, boolean run) {
		if (!run) {
			session.scriptQueue.removeAllElements();
			session.scriptDelay = -1;
		}
	}

	/**
	 * 运行一段场景脚本。flag 为这段的场景标志，它或场景的总标志 sceneFlag 为 0 时不运行。代码：0 结束；1 行：说话；2 行
	 * 位置：问是否，否则跳到位置；3 场景 列 行：去别的场景；4 标志 值：写场景标志；5 种类 等级：入队，种类为负时离队；6 行：
	 * 横幅消息；7 间隔 键 行：排入脚本按键，行为 -1 时不带文字；8 模式 百分比：全队HP按百分比增减；9 种类 行：写记事；10 种类：删记事；11 列 行 宽 高：本场景的雾区。
	 */
	void startDialog(int[] script, int trigger, byte flag, byte sceneFlag, String[] texts, Unit speaker) {
		// A null script, or a zero value in either the segment flag or the scene flag, skips the
		// segment without touching scriptId.
		if (script == null || flag == 0 || sceneFlag == 0) {
			return;
		}
		// game.scriptId holds the trigger while the script runs, and the old id is put back once
		// the loop ends.
		int oldId = game.scriptId;
		game.scriptId = trigger;
		int pc = 0;
		// Each pass decodes one opcode at pc. Opcode 0, or running past the array end, stops the
		// run.
		while (pc < script.length && script[pc] != 0) {
			// Up to four operands are copied from after the opcode. Any that fall beyond the array
			// end stay 0, so a truncated last instruction reads zeros.
			int[] a = new int[4];
			for (int i = 0; i < 4 && pc + 1 + i < script.length; i++) {
				a[i] = script[pc + 1 + i];
			}
			switch (script[pc]) {
			case 1:
				Dialog.of(session).show(texts[a[0]], speaker, 2);
				pc += 2;
				break;
			case 2:
				// pc + 3 when the player confirms. Otherwise a[1] is an absolute position in the
				// script array, not an offset.
				pc = Dialog.of(session).confirm(texts[a[0]], 2) ? pc + 3 : a[1];
				break;
			case 3:
				startStage(a[0], a[1], a[2], 0, false);
				pc += 4;
				break;
			case 4:
				session.sceneFlag(-1, a[0], a[1], true);
				pc += 3;
				break;
			case 5:
				// A negative kind means leaving: Math.abs(kind) is passed with mode 1, while a
				// positive kind is passed with mode 0.
				session.changeSquad(Math.abs(a[0]), a[1], a[0] < 0 ? 1 : 0);
				pc += 3;
				break;
			case 6:
				session.message = texts[a[0]];
				session.messageTimer = 40;
				pc += 2;
				break;
			case 7:
				// For example {7, 20, 5, 3} queues a command of key byte 5 plus texts[3] and sets
				// both the delay and the total to 20. A text row of -1 queues the key byte alone.
				Vector command = new Vector();
				command.addElement(new byte[] { (byte) a[1] });
				if (a[2] >= 0) {
					command.addElement(texts[a[2]]);
				}
				session.scriptQueue.addElement(command);
				session.scriptTotal = (byte) a[0];
				session.scriptDelay = (byte) a[0];
				pc += 4;
				break;
			case 8:
				session.adjustPartyHp(0, a[0], a[1]);
				pc += 3;
				break;
			case 9:
				putEntry(a[0], texts[a[1]]);
				pc += 3;
				break;
			case 10:
				removeEntry(a[0]);
				pc += 2;
				break;
			case 11:
				// The fog rectangle is tagged with the current scene id, session.selectedId, ahead
				// of its column, row, width and height.
				session.fogAreas.addElement(new int[] { session.selectedId, a[0], a[1], a[2], a[3] });
				pc += 5;
				break;
			default:
				// Any unknown opcode ends the script, because pc jumps to the array end.
				pc = script.length;
				break;
			}
		}
		game.scriptId = oldId;
	}

	/**
	 * Keeps at most one note per type: an existing note whose leading number equals type is
	 * overwritten in place, and otherwise the entry is appended.
	 */
	void putEntry(int type, String content) {
		String entry = "" + type + session.slashChar + content;

		if (game.notes.size() == 0) {
			game.notes.addElement(entry);
			return;
		}

		for (int i = 0; i < game.notes.size(); i++) {
			String parts[] = { "" };

			// Each note is stored as "type<slashChar>content", and the type is read back by
			// splitting on '/'. The two only match when session.slashChar is "/".
			int curType = Integer
					.parseInt(GameCanvas.split((String) game.notes
							.elementAt(i), '/')[0]);
			if (curType == type) {
				game.notes.setElementAt(entry, i);
				return;
			}
		}

		game.notes.addElement(entry);
	}

	/**
	 * Removes only the first note whose leading number, split on '/', equals type. Nothing happens
	 * when there is no match.
	 */
	void removeEntry(int type) {
		for (int i = 0; i < game.notes.size(); i++) {
			String parts[] = { "" };

			parts = GameCanvas.split((String) game.notes.elementAt(i), '/');
			int curType = Integer.parseInt(parts[0]);
			if (curType == type) {
				game.notes.removeElementAt(i);
				return;
			}
		}
	}

	/**
	 * Builds the table by an integer rotation recurrence. step = 10000 * 360 / 2 / 31415 = 57.
	 * error carries the sine times step and scaledRadius the cosine times step. Trace: i=0 gives 0
	 * and error becomes 1024; i=1 gives 1024/57 = 17; i=2 gives 2047/57 = 35, close to 1024*sin 2°
	 * ≈ 35.7.
	 */
	public static final void initTrig() {
		/* 以360°为一个圆 */
		halfCircle = fullCircle >> 1;
		quarterCircle = halfCircle >> 1;
		GameController.sinTable = new short[fullCircle];
		int step = (10000 * fullCircle / 2 / 31415);
		final int magnitude = 1024;
		int scaledRadius = magnitude * step;
		int error = 0;
		for (int i = 0; i < fullCircle; i++) {
			int pass = error / step;
			sinTable[i] = (short) pass;
			scaledRadius -= pass;
			error += scaledRadius / step;
		}
		// Sets 180° to exactly 0 and 270° to exactly -1024, whatever values the recurrence
		// produced there.
		sinTable[halfCircle] = 0;
		sinTable[(quarterCircle + halfCircle)] = -1024;

		// These two calls leave sinValue and cosValue holding the 210° pair at radius 30.
		computeSinCos(30, 195);
		computeSinCos(30, 210);
	}

	/**
	 * 计算正弦/余弦
	 * 
	 */
	public static void computeSinCos(int r, int degress) {
		int sinT = 0;
		int cosT = 0;
		if (degress == 360) {
			degress = 0;
		}
		// Both branches read sin(270 - d) or sin(d - 90), which both equal -cos(d). cosValue
		// therefore carries the sign flipped from the usual cosine, the same way in both branches.
		if (degress <= 180) {
			// Example: r=30 and d=30 read sinTable[30] (about 512), giving sinValue 15. cosValue
			// comes from sinTable[240], about -887, giving -25.
			sinT = sinTable[degress] * r / 1024;
			cosT = sinTable[270 - degress] * r / 1024;
		} else {
			sinT = sinTable[degress] * r / 1024;
			cosT = sinTable[degress - 90] * r / 1024;
		}
		sinValue = sinT;
		cosValue = cosT;
	}

	/**
	 * Every box takes the width of labels[0]. startX places the second box at the screen center.
	 * Example: screen width 240 and box width 40 give startX = 120 - 20 - 5 - 40 = 55, so the
	 * boxes sit at 55, 100 and 145.
	 */
	void drawButtons(Graphics canvasGraphics, int yTop, String[] labels) {
		int boxWidth = 4 + GameCanvas.font.stringWidth(labels[0]) + 4;
		int boxHeight = 4 + GameCanvas.lineHeight + 2;
		int gap = 5;

		int startX = GameCanvas.screenWidth / 2 - boxWidth / 2 - gap - boxWidth;

		for (int i = 0; i < labels.length; i++) {
			int cursorX = startX + i * (boxWidth + gap);

			int backColor = (i == game.focusIndex) ? -1 : -1;
			// The focused box gets the first border color and the rest get the second.
			int borderColor = (i == game.focusIndex) ? 3734783
					: 15447671;

			game.drawBox(canvasGraphics, cursorX, yTop, boxWidth, boxHeight,
					backColor, borderColor, 0);
			// The label x is the horizontal center of its box.
			GameCanvas.drawOutlinedString(labels[i], startX + i * (boxWidth + gap) + boxWidth
					/ 2, yTop + 4, canvasGraphics, 16545536,
					2626337, 1, 17);
		}
	}

	/**
	 * Compares the price with session.metrics.score without deducting anything. When it cannot be
	 * paid it shows strings[85] and returns false.
	 */
	boolean canAfford(int value) {
		if (value > session.metrics.score) {
			Dialog.of(session).show(session.strings[85],
					null, 2);
			return false;
		}

		return true;
	}

	/**
	 * Each option goes through session.purchase first, and its effect applies only when that
	 * succeeds. The HUD refresh and dirty bit at the end run whatever the outcome.
	 */
	boolean useItem(int optionIndex) {
		boolean accepted = false;

		// Index 0 is handled as index 1, so option 0 buys exactly what option 1 buys.
		if (optionIndex == 0) {
			optionIndex = 1;
		}

		switch (optionIndex) {
		case 0:
			if (session.purchase(optionIndex)) {
				accepted = true;
			}
			break;
		case 1:
			if (session.purchase(optionIndex)) {
				accepted = true;
			}
			break;
		case 2:
			if (session.purchase(optionIndex)) {
				session.metrics.raise(0x05);
				accepted = true;
			}
			break;
		case 3:
		case 4:
		case 5:
			if (session.purchase(optionIndex)) {
				game.stats[4] += 2;
				accepted = true;
			}
			break;
		case 6:
		case 7:
		case 8:
			if (session.purchase(optionIndex)) {
				accepted = true;
				game.stats[1] += 2;
			}
			break;
		case 9:
			if (session.purchase(optionIndex)) {
				accepted = true;
				game.stats[2] = 1;
			}
			break;
		case 10:
			if (session.purchase(optionIndex)) {
				accepted = true;
				this.game.stats[7] = 2;
				session.changeSquad(4, 0, 0);
				Dialog.of(session).show(
						session.strings[9], null, 2);
			}
			break;
		case 11:
			if (session.purchase(optionIndex)) {
				accepted = true;
				game.stats[6]++;
			}
			break;
		case 12:
			if (session.purchase(optionIndex)) {
				accepted = true;
				game.stats[0] = 1;
			}
			break;
		case 13:
			if (session.purchase(optionIndex)) {
				accepted = true;
				game.stats[3] = 6;
			}
			break;
		case 14:
			if (session.purchase(optionIndex)) {
				accepted = true;
				// Option 14 fully restores every party member's vitals[0] and vitals[1] from their
				// maxima in vitals[2] and vitals[3]. It halves each non-immune enemy's vitals[0]
				// with a floor of 1, so 9 becomes 4 and 1 becomes 0, which is raised back to 1.
				for (int i = 0; i < session.metrics.members.size(); i++) {
					Unit unit = (Unit) session.metrics.members
							.elementAt(i);
					unit.setState(0, 0, 0);
					unit.vitals[0] = unit.vitals[2];
					unit.vitals[1] = unit.vitals[3];
				}

				for (int i = 0; i < session.enemySquad.members.size(); i++) {
					Unit monster = (Unit) session.enemySquad.members
							.elementAt(i);
					if (!monster.isImmune()) {
						monster.vitals[0] = monster.vitals[0] / 2;
						if (monster.vitals[0] <= 0) {
							monster.vitals[0] = 1;
						}
					}
				}
			}
			break;
		case 15:
			if (session.purchase(optionIndex)) {
				accepted = true;
				for (int i = 0; i < session.metrics.members.size(); i++) {
					Unit unit = (Unit) session.metrics.members
							.elementAt(i);
					unit.setState(0, 0, 0);
					unit.vitals[0] = unit.vitals[2];
					unit.vitals[1] = unit.vitals[3];
				}
				session.metrics.score += 5000;
			}
			break;
		case 16:
			if (session.purchase(optionIndex)) {
				accepted = true;
				game.stats[5] = 1;
			}
			break;
		case 17:
			if (session.purchase(optionIndex)) {
				accepted = true;
				game.stats[5] = 2;
			}
			break;
		case 18:
			if (session.purchase(optionIndex)) {
				accepted = true;
				game.stats[5] = 3;
			}
			break;
		}

		if (accepted) {
			// game.now - game.tickCount is measured in whatever units those fields hold. A
			// purchase within 1000 of tickCount while selectedIndex is still 0 sets selectedIndex
			// to 25000.
			long diff = game.now - game.tickCount;

			if (diff < 1000 && game.selectedIndex == 0) {
				game.selectedIndex = 25000;
			}

			// The counter for the current slot is cleared only after a successful purchase.
			game.slotCounts[game.slot] = 0;
		}

		game.refreshHud();
		session.dirtyFlags |= 0x01;
		return accepted;
	}

	/**
	 * Applies the same effects as useItem without going through session.purchase. The differences
	 * are that 0 and 1 add 30000 score, 2 does nothing, 10 sets stats[7] to 1 instead of 2, and 17
	 * and 18 also add score and items.
	 */
	void grantItem(int optionIndex) {
		if (optionIndex == 0) {
			optionIndex = 1;
		}

		switch (optionIndex) {
		case 0:
			session.metrics.score += 10000;
			break;
		case 1:
			session.metrics.score += 30000;
			break;
		case 3:
		case 4:
		case 5:
			game.stats[4] += 2;
			break;
		case 6:
		case 7:
		case 8:
			game.stats[1] += 2;
			break;
		case 9:
			game.stats[2] = 1;
			break;
		case 10:
			game.stats[7] = 1;
			session.changeSquad(4, 0, 0);

			break;
		case 11:
			game.stats[6]++;

			break;
		case 12:
			game.stats[0] = 1;

			break;
		case 13:

			game.stats[3] = 6;
			break;
		case 14:
			for (int i = 0; i < session.metrics.members.size(); i++) {
				Unit unit = (Unit) session.metrics.members
						.elementAt(i);
				unit.setState(0, 0, 0);
				unit.vitals[0] = unit.vitals[2];
				unit.vitals[1] = unit.vitals[3];
			}

			for (int i = 0; i < session.enemySquad.members.size(); i++) {
				Unit monster = (Unit) session.enemySquad.members
						.elementAt(i);
				if (!monster.isImmune()) {
					monster.vitals[0] = monster.vitals[0] / 2;
					if (monster.vitals[0] <= 0) {
						monster.vitals[0] = 1;
					}
				}
			}

			break;
		case 15:
			for (int i = 0; i < session.metrics.members.size(); i++) {
				Unit unit = (Unit) session.metrics.members
						.elementAt(i);
				unit.setState(0, 0, 0);
				unit.vitals[0] = unit.vitals[2];
				unit.vitals[1] = unit.vitals[3];
			}

			session.metrics.score += 5000;
			break;
		case 16:
			game.stats[5] = 1;

			break;
		case 17:
			game.stats[5] = 2;

			session.metrics.score += 10000;

			session.metrics.addItem(24, 7, 1, 0);
			session.metrics.addItem(25, 7, 1, 0);
			session.metrics.addItem(27, 7, 1, 0);
			session.metrics.addItem(29, 7, 1, 0);
			break;
		case 18:
			game.stats[5] = 3;

			session.metrics.score += 30000;

			session.metrics.addItem(24, 7, 5, 0);
			session.metrics.addItem(25, 7, 5, 0);
			session.metrics.addItem(27, 7, 5, 0);
			session.metrics.addItem(29, 7, 5, 0);
			session.metrics.addItem(49, 3, 1, 0);

			break;
		}

		game.slotCounts[game.slot] = 0;
		game.refreshHud();
	}

	/**
	 * Checks game.points against the cost of each upgrade type without reducing it. On success it
	 * grants score, items and a stats counter. On failure it records the shortfall in needed and
	 * returns false. Types other than 0 to 3 return false without touching needed.
	 */
	boolean buyUpgrade(int upgradeType) {
		boolean applied = false;

		switch (upgradeType) {
		case 0:
			if (game.points >= 10) {
				applied = true;

				session.metrics.score += 5000;

				session.metrics.addItem(89, 2, 1, 0);
				session.metrics.addItem(30, 7, 3, 0);

				game.stats[8]++;

			} else
				needed = 10 - game.points;

			break;
		case 1:
			if (game.points >= 16) {
				game.stats[9]++;

				applied = true;

				session.metrics.score += 10000;

				session.metrics.addItem(43, 3, 1, 0);
				session.metrics.addItem(31, 7, 3, 0);

			} else
				needed = 16 - game.points;

			break;
		case 2:
			if (game.points >= 20) {
				game.stats[10]++;

				applied = true;

				session.metrics.score += 20000;

				session.metrics.addItem(44, 3, 1, 0);
				session.metrics.addItem(27, 7, 3, 0);

			} else
				needed = 20 - game.points;

			break;
		case 3:
			// Type 3 costs more each time it is bought. With stats[11] = 2 the cost is 24 + 8 =
			// 32, so 30 points leave needed = 2.
			if (game.points >= 24 + 4 * game.stats[11]) {
				game.stats[11]++;

				applied = true;

				session.metrics.addItem(24, 7, 5, 0);
				session.metrics.addItem(25, 7, 5, 0);
			} else
				needed = 24 + 4 * game.stats[11] - game.points;

			break;
		}

		return applied;
	}

	/**
	 * Returns the id that was in attribute slot 14 + weaponType before the change, or -1 when
	 * stripping everything.
	 */
	int swapEquipment(Unit unit, int weaponType, int slot) {
		int previous = -1;

		// weaponType -1 strips the unit. Each of the three ids in attributes[14..16] goes back to
		// the inventory as item type 1, and every equipped cell is unequipped, which replaces it
		// with an empty 22-byte cell.
		if (weaponType == -1) {
			for (int i = 0; i < 3; i++) {
				if (unit.attributes[14 + i] != 0) {
					session.metrics.addItem(
							unit.attributes[14 + i], 1, 1, 0);
					unit.attributes[14 + i] = 0;
				}
			}

			for (int i = 0; i < unit.cells.length; i++) {
				if (unit.cells[i][0] != 0) {
					game.controller.unequip(unit, i);
				}
			}

		} else {
			// A positive slot value is stored as the new id in attribute 14 + weaponType. Zero or
			// a negative value clears the attribute.
			if (slot > 0) {
				previous = unit.attributes[14 + weaponType];
				unit.attributes[14 + weaponType] = (byte) slot;
			} else {
				previous = unit.attributes[14 + weaponType];
				unit.attributes[14 + weaponType] = 0;
			}

		}

		return previous;
	}

	/**
	 * Drops the per-level lists and the static map tables so that loadLevel can fill them again.
	 * The garbage collector is run before and after.
	 */
	void clearState(GameState state) {
		state.particles.removeAllElements();

		state.allUnits.removeAllElements();

		state.metrics.effects.removeAllElements();

		session.effectAnims.removeAllElements();

		System.gc();

		// Outside level 0 the level's resource list is passed to loadResources with mode 0. This
		// has to happen before resourceIds is set to null below.
		if (session.selectedId != 0) {
			game.loadResources(state.resourceIds, 0);

		}

		state.resourceIds = null;
		// These tables are static and shared by every GameState, so clearing one state clears them
		// for all.
		GameState.tileMetrics = null;

		GameState.tileIndexMap = null;

		GameState.tileFlags = null;

		state.sceneTexts = null;

		state.sceneScripts = null;

		GameState.mapData = null;

		System.gc();
	}

	/** 深度复制字节数组。 */
	byte[] copyBytes(byte source[]) {
		if (source == null) {
			return null;
		}

		byte target[] = new byte[source.length];
		System.arraycopy(source, 0, target, 0, source.length);
		return target;
	}

	/** 深度复制短整型数组。 */
	short[] copyShorts(short source[]) {
		if (source == null) {
			return null;
		}

		short target[] = new short[source.length];
		System.arraycopy(source, 0, target, 0, source.length);
		return target;
	}

	/** 深度复制整数数组。 */
	int[] copyInts(int source[]) {
		if (source == null) {
			return null;
		}

		int target[] = new int[source.length];
		System.arraycopy(source, 0, target, 0, source.length);
		return target;
	}

	/** 深度复制字符串数组。 */
	String[] copyStrings(String source[]) {
		if (source == null) {
			return null;
		}

		String target[] = new String[source.length];
		System.arraycopy(source, 0, target, 0, source.length);
		return target;
	}

	/** 加载指定关卡。 */
	boolean loadLevel(int levelId, GameState targetState, boolean fast) {
		session.playerName = "";
		session.fogOffsets = null;

		session.renderTargets.removeAllElements();
		session.pendingSave = false;
		session.cachedName = "";
		session.pendingCount = 0;
		game.pendingKey = null;

		clearState(targetState);

		game.lastLevel = 0;

		if (game.levelFiles[5] == null || levelId < 0 || levelId >= game.levelFiles[5].length) {
			return false;
		}

		if (levelId != 0) {
			DataInputStream in;
			InputStream is;
			// Level 7 reads "/resmap7.bin" from the jar.
			String fileName = "/resmap" + levelId + ".bin";

			// The progress screen appears only when gameState is 1 or more and no boss index is
			// set. progress is raised to at least 10, and loadingProgress gets a random value in
			// 0x113..0x121 when it is 0.
			if (game.gameState >= 1 && game.bossIndex == -1) {
				if (game.progress < 10) {
					game.progress = 10;
				}

				if (game.loadingProgress == 0) {
					game.loadingProgress = session
							.randomInRange(0x113, 0x121);
				}

				game.drawProgressFrame();
			}

			// 清理内存。
			System.gc();

			// 读取关卡对应的资源文件。
			is = getClass().getResourceAsStream(fileName);
			in = new DataInputStream(is);

			try {
				// 解析二进制资源文件。
				try {
					// File layout: level name, resource ids, the level's text and value arrays, a
					// 12-byte header, the tile index masks, an optional flags block, two animation
					// id lists, the script blocks, then columns, rows and the map rows.
					targetState.levelName = in.readUTF();
					targetState.resourceIds = (short[]) GameCanvas.readArray(in, 0, 2);

					String[] localIds = (String[]) GameCanvas.readArray(in, 0, 0);
					int[] values = (int[]) GameCanvas.readArray(in, 0, 1);

					// Header bytes 10 and 11 are the cell width and height, and bytes 2 to 4 are
					// the bit shifts that startStage uses to unpack map cells.
					GameState.tileMetrics = new byte[12];
					in.read(GameState.tileMetrics);
					GameState.tileSize[0] = GameState.tileMetrics[10];
					GameState.tileSize[1] = GameState.tileMetrics[11];

					GameState.tileIndexMap = (int[]) GameCanvas.readArray(in, 5, 1);

					short flagsCount = in.readShort();
					// The flags block is present only when its count is positive. Otherwise
					// tileFlags stays null after clearState.
					if (flagsCount > 0) {
						GameState.tileFlags = (short[]) GameCanvas.readArray(in,
								flagsCount * 2, 2);
					}

					for (int i = 0; i < 2; i++) {
						short count = in.readShort();
						targetState.animationIds[i] = new short[count];
						for (int j = 0; j < count; j++) {
							// Ids are stored as signed bytes. Adding 256 to negative ones turns -1
							// into 255, so ids run from 0 to 255.
							targetState.animationIds[i][j] = in.readByte();
							if (targetState.animationIds[i][j] < 0) {
								targetState.animationIds[i][j] += 256;
							}
						}
					}

					byte columns = 0;
					short rows = 0;
					int scriptCount = in.readShort();
					// Slot 0 holds the level's own label and value arrays. The scriptCount blocks
					// that follow go into slots 1 and up.
					targetState.sceneTexts = new String[scriptCount + 1][];
					targetState.sceneScripts = new int[scriptCount + 1][];
					targetState.sceneTexts[0] = localIds;
					targetState.sceneScripts[0] = values;

					for (int i = 0; i < scriptCount; i++) {
						targetState.sceneTexts[i + 1] = (String[]) GameCanvas
								.readArray(in, 0, 0);
						targetState.sceneScripts[i + 1] = (int[]) GameCanvas.readArray(
								in, 0, 1);
					}

					columns = in.readByte();
					rows = in.readByte();

					// One int array per row, each columns entries long, holding the packed cell
					// values that startStage decodes.
					GameState.mapData = new int[rows][];
					for (int i = 0; i < rows; i++) {
						GameState.mapData[i] = (int[]) GameCanvas.readArray(in,
								columns, 1);
					}

					// Map pixel extents come from the grid dimensions columns and rows combined with
					// the per-cell sizes in header bytes 6 to 9.
					targetState.viewport[8] = (short) (columns * GameState.tileMetrics[6] + rows
							* GameState.tileMetrics[9]);
					targetState.viewport[9] = (short) (rows * GameState.tileMetrics[8] + columns
							* GameState.tileMetrics[7]);
					targetState.viewport[10] = columns;
					targetState.viewport[11] = rows;
				} catch (Exception e) {
					e.printStackTrace();
				}

				// 关闭输入流。
				in.close();
				updateMode(false);

				// Base data from "/resmap0.bin" is loaded once, the first time a non-zero level is
				// entered.
				if (game.baseResourceIds == null) {
					loadBaseData();
					ensureDefaults();
				}

				// Appends the base map resources to the level's own list so that loadResources
				// covers both of them. This needs game.baseResourceIds, which is loaded just above if
				// it is missing.
				targetState.resourceIds = concatShorts(targetState.resourceIds,
						game.baseResourceIds);

				// 列表为空时填充。
				ensureLists();

				// fast selects loader mode 3, and a normal load uses mode 1.
				game.loadResources(targetState.resourceIds, fast ? 3 : 1);

				// 将页面读取进度设置为 已读完
				if (game.progress != -1) {
					game.progress = 100;
					game.drawProgressFrame();
					game.progress = -1;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			game.clearKey();

			return true;
		} else {
			// game.loading is false only while updateMode(true) runs for a pending key, and it is
			// set back to true afterwards.
			game.loading = false;
			if (game.hasPendingKey) {
				updateMode(true);
			}
			game.loading = true;
			// Level 0 is built from copies of the cached base arrays, so changes to the level
			// never reach the cache. This requires loadBaseData to have run, because
			// baseSceneTexts is dereferenced here.
			targetState.resourceIds = copyShorts(game.baseResourceIds);
			GameState.tileMetrics = copyBytes(game.baseTileMetrics);
			GameState.tileIndexMap = copyInts(game.baseTileIndexMap);
			targetState.sceneTexts = new String[game.baseSceneTexts.length][];
			for (int i = 0; i < game.baseSceneTexts.length; i++) {
				targetState.sceneTexts[i] = copyStrings(game.baseSceneTexts[i]);
			}
			targetState.sceneScripts = new int[game.baseSceneScripts.length][];
			for (int i = 0; i < game.baseSceneScripts.length; i++) {
				targetState.sceneScripts[i] = copyInts(game.baseSceneScripts[i]);
			}
			targetState.animationIds = new short[game.baseAnimationIds.length][];
			for (int i = 0; i < game.baseAnimationIds.length; i++) {
				targetState.animationIds[i] = copyShorts(game.baseAnimationIds[i]);
			}
			// Only the level 0 path runs setupLevel, which builds the enemy squad and the battle
			// layout.
			setupLevel();
			return true;
		}
	}

	/**
	 * Both arrays must be non-null. When both are empty the result is null, not an empty array.
	 */
	public short[] concatShorts(short[] pre, short[] next) {
		if (pre.length + next.length == 0) {
			return null;
		}
		short[] res = new short[pre.length + next.length];
		System.arraycopy(pre, 0, res, 0, pre.length);
		System.arraycopy(next, 0, res, pre.length, next.length);
		return res;
	}

	/**
	 * Resets the battle state, rolls firstStrikeRolled, picks an enemy group row from the level 0
	 * texts, creates up to three enemies and then places all sprites.
	 */
	private void setupLevel() {
		session.sessionReady = false;
		session.firstStrikeRolled = true;
		session.inBattle = false;
		int chance = 15;
		if (session.forceRoll) {
			chance = 60;
			session.forceRoll = false;
		}
		// The chance of starting without firstStrikeRolled is 15%, or 60% once after a forced
		// roll, plus 5 for each point of equipment bonus of type 1.
		if (session
				.chance(chance + session.game.controller.equipmentBonus(1) * 5)) {
			session.firstStrikeRolled = false;
		}
		// Map 0 starts in phase 1 and rolls startIndex through rollStartState. Otherwise
		// startIndex stays -1.
		session.startIndex = -1;
		if (session.mapId == 0) {
			session.phase = 1;
			rollStartState();
		}
		session.cursorX = 3;
		session.cursorY = 3;
		Panel.message = new byte[10];
		session.playerNameText = "";
		session.turnCount = 0;
		session.turnPhase = 0;
		session.targetId = -1;
		session.partyFlags = null;
		session.partyFlags = new byte[6];
		int slotIndex = 0;
		// Rows past levelLimit are folded into blocks of levelStep. Example: limit 10, step 4 and
		// lastLevel 15 give 10 + 1 + (4 / 4 * 4) = 15, plus randomAbs(4). With lastLevel 13 the
		// block start is 11.
		if (GameState.lastLevel > game.levelLimit) {
			GameState.lastLevel = (byte) (game.levelLimit
					+ (1 + (GameState.lastLevel - game.levelLimit - 1)
							/ game.levelStep * game.levelStep + session.randomAbs(game.levelStep)));
		}
		// Reads six numeric fields from the level 0 text row at lastLevel, as a kind and a second
		// value for each of three enemy slots.
		for (int i = 0; i < session.partyFlags.length; ++i) {
			session.partyFlags[i] = (byte) Integer
					.parseInt(game.getField(game.baseSceneTexts[0][GameState.lastLevel], i));
		}
		session.fadeActive = false;
		session.dirtyFlag = false;
		session.canAct = false;
		session.isReady = false;
		session.gold = 0;
		session.score = 0;
		session.enemySquad = new Metrics(session);
		session.sessionOver = false;
		for (int y = 0; y < 3; ++y) {
			// A kind of 0 leaves that enemy slot empty.
			if (session.partyFlags[2 * y] != 0) {
				if (session.mapId == 1) {
					// On map 1 the second value is the level-up count, the unit is not elite, it
					// gets leader flag 1, and slot y is its position.
					game.controller
							.addSprite(
									session.enemySquad.members,
									session.partyFlags[2 * y],
									session.partyFlags[2 * y + 1],
									0, 1, true,
									y);
					slotIndex = (byte) y;
				} else {
					// Elsewhere the count comes from a random column near GameState.startX, or
					// near the leader's attributes[5] when that is smaller, and it is clamped to
					// at least 1. The second value becomes the elite flag.
					int col = GameState.startX + session.randomInRange(-2, 2);
					byte level = ((Unit) session.metrics.members
							.elementAt(0)).attributes[5];
					if (level < GameState.startX) {
						col = ((Unit) session.metrics.members.elementAt(0)).attributes[5]
								+ session.randomInRange(-1, 2);
					}
					if (col < 1) {
						col = 1;
					}
					// A second value of exactly 1 sets sessionOver.
					if (session.partyFlags[2 * y + 1] == 1) {
						session.sessionOver = true;
					}
					game.controller.addSprite(
							session.enemySquad.members,
							session.partyFlags[2 * y],
							col,
							session.partyFlags[2 * y + 1],
							0, true, y);
				}
			}
		}
		placeSprites();
	}

	/**
	 * Reads "/resmap0.bin" in the same layout as loadLevel into the game.base* caches. The flags
	 * block and the map rows are read and dropped so that the stream position stays correct.
	 */
	private void loadBaseData() {
		byte columns = 0;
		String fileName = "/resmap0.bin";
		System.gc();
		InputStream is = getClass().getResourceAsStream(fileName);
		DataInputStream in = new DataInputStream(is);
		try {
			try {
				game.baseAnimationIds = new short[2][];
				game.baseLevelName = in.readUTF();
				game.baseResourceIds = (short[]) GameCanvas.readArray(in, 0, 2);
				String[] localIds = (String[]) GameCanvas.readArray(in, 0, 0);
				int[] values = (int[]) GameCanvas.readArray(in, 0, 1);
				game.baseTileMetrics = new byte[12];
				in.read(game.baseTileMetrics);
				game.baseTileIndexMap = (int[]) GameCanvas.readArray(in, 5, 1);
				short flagsCount = in.readShort();
				if (flagsCount > 0) {
					GameCanvas.readArray(in, flagsCount * 2, 2);
				}
				for (int i = 0; i < 2; ++i) {
					short count = in.readShort();
					game.baseAnimationIds[i] = new short[count];
					for (int j = 0; j < count; ++j) {
						game.baseAnimationIds[i][j] = in.readByte();
						if (game.baseAnimationIds[i][j] < 0) {
							game.baseAnimationIds[i][j] += 256;
						}
					}
				}
				int scriptCount = in.readShort();
				game.baseSceneTexts = new String[scriptCount + 1][];
				game.baseSceneScripts = new int[scriptCount + 1][];
				game.baseSceneTexts[0] = localIds;
				game.baseSceneScripts[0] = values;
				for (int i = 0; i < scriptCount; ++i) {
					game.baseSceneTexts[i + 1] = (String[]) GameCanvas.readArray(in,
							0, 0);
					game.baseSceneScripts[i + 1] = (int[]) GameCanvas.readArray(in, 0, 1);
				}
				columns = in.readByte();
				byte rows = in.readByte();
				for (int i = 0; i < rows; ++i) {
					GameCanvas.readArray(in, columns, 1);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			in.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Layout positions 0 to 2 belong to enemies and 3 to 5 to the party. A single unit takes the
	 * middle position and two units take the outer ones, while three or more take positions in
	 * order.
	 */
	private void placeSprites() {
		if (session.enemySquad.members.size() == 1) {
			Unit cur = (Unit) session.enemySquad.members
					.elementAt(0);
			session.setupUnitSprite(cur, cur.attributes[20],
					1);
		} else if (session.enemySquad.members.size() == 2) {
			Unit cur = (Unit) session.enemySquad.members
					.elementAt(0);
			session.setupUnitSprite(cur, cur.attributes[20],
					0);
			cur = (Unit) session.enemySquad.members
					.elementAt(1);
			session.setupUnitSprite(cur, cur.attributes[20],
					2);
		} else {
			for (int i = 0; i < session.enemySquad.members.size(); ++i) {
				Unit cur = (Unit) session.enemySquad.members
						.elementAt(i);
				session.setupUnitSprite(cur, cur.attributes[20],
						i);
			}
		}
		// The battle party is rebuilt from the first partySize squad ids, skipping zeros.
		session.battleParty.removeAllElements();
		for (int i = 0; i < session.partySize; ++i) {
			if (session.squadIds[i] != 0) {
				Unit cur = game.controller.findUnitByKind(
						session.squadIds[i],
						session.metrics);
				session.battleParty.addElement(cur);
			}
		}
		if (session.battleParty.size() == 1) {
			Unit cur = (Unit) session.battleParty.elementAt(0);
			session.setupUnitSprite(cur, cur.attributes[20],
					4);
		} else if (session.battleParty.size() == 2) {
			Unit cur = (Unit) session.battleParty.elementAt(0);
			session.setupUnitSprite(cur, cur.attributes[20],
					3);
			cur = (Unit) session.battleParty.elementAt(1);
			session.setupUnitSprite(cur, cur.attributes[20],
					5);
		} else {
			for (int i = 0; i < session.battleParty.size(); ++i) {
				Unit cur = (Unit) session.battleParty.elementAt(i);
				session.setupUnitSprite(cur, cur.attributes[20],
						3 + i);
			}
		}
		// The last two squad ids get position 6 and are moved to -1000, -1000, which keeps them
		// off the screen.
		for (int i = session.squadIds.length - 2; i < session.squadIds.length; ++i) {
			Unit cur = game.controller.findUnitByKind(
					session.squadIds[i],
					session.metrics);
			if (cur != null) {
				session.setupUnitSprite(cur, cur.attributes[20],
						6);
				cur.values[0] = -1000;
				cur.values[1] = -1000;
			}
		}
	}

	/**
	 * Sums effect (item field 14) plus cell level for every equipped cell whose slot fields 11 to
	 * 13 equal slotType or slotType + 7. Example: slots {1, 8, 0}, effect 3 and level 0 with
	 * slotType 1 match twice, giving 6.
	 */
	int equipmentBonus(int slotType) {
		int total = 0;

		for (int i = 0; i < session.metrics.members.size(); i++) {
			Unit unit = (Unit) session.metrics.members.elementAt(i);

			for (int c = 0; c < unit.cells.length; c++) {
				if (unit.cells[c][0] != 0) {
					int slots[] = new int[3];

					slots[0] = GameCanvas.readField(session.game.itemTable,
							unit.cells[c][0], 11, 0, null, false);

					slots[1] = GameCanvas.readField(session.game.itemTable,
							unit.cells[c][0], 12, 0, null, false);

					slots[2] = GameCanvas.readField(session.game.itemTable,
							unit.cells[c][0], 13, 0, null, false);
					int effect = GameCanvas.readField(session.game.itemTable,
							unit.cells[c][0], 14, 0, null, false);

					if (effect > 0) {
						for (int s = 0; s < slots.length; s++) {
							// A slot value above 7 counts only for a cell whose level is 0.
							if (slots[s] > 7 && (unit.cells[c][1] > 0)) {
								continue;
							}

							if (slotType == slots[s]
									|| slotType == slots[s] - 7) {
								total += effect + unit.cells[c][1];
							}
						}
					}
				}
			}
		}

		return total;
	}

	/**
	 * Width of s minus the markup characters, plus 1 pixel for each remaining character. '&'
	 * removes itself and the next character, while '*' and '\n' remove themselves. An '&' as the
	 * last character reads past the end of s.
	 */
	int measureText(String s) {
		int wc = 0;
		int lc = 0;
		for (int i = 0; i < s.length(); i++) {
			if (s.charAt(i) == '&') {
				wc += GameCanvas.font.stringWidth(String.valueOf(s.charAt(i)));
				wc += GameCanvas.font.stringWidth(String.valueOf(s
						.charAt(i + 1)));
				lc++;
				lc++;
			} else if (s.charAt(i) == '*' || s.charAt(i) == '\n') {
				wc += GameCanvas.font.stringWidth(String.valueOf(s.charAt(i)));
				lc++;
			}

		}
		wc = GameCanvas.font
				.stringWidth(s)
				- wc + (s.length() - lc);
		return wc;
	}

	/**
	 * Sets difficultyLevel to 5. A roll from randomInRange(1, 100), minus a fifth of the type 7
	 * equipment bonus, sets startIndex to 0 when it is 10 or less. A bonus of 20 lets rolls up to
	 * 14 succeed.
	 */
	private void rollStartState() {
		session.difficultyLevel = 5;
		int chance = session.randomInRange(1, 100)
				- session.game.controller.equipmentBonus(7) / 5;
		if (chance <= 10) {
			session.startIndex = 0;
		}
	}

	/**
	 * A unit must sit at session.actingSlot, or the null result fails at the next line.
	 */
	protected void performAction(int monsterSet, boolean left, byte type) {
		Unit unit = game.controller.findUnitBySlot(session.actingSlot,
				session.metrics);

		unit.actionId = 0;
		unit.kind = type;
		byte data[] = unit.copyBytes(unit);
		unit.perform(unit.actionId, -1, data, left);

	}

	/**
	 * Fills each shared list only when it is empty, so a second call costs nothing. Level 0 also
	 * loads the defaults, and the data tables are built last.
	 */
	protected void ensureLists() {
		if (game.items.size() == 0) {
			game.fillList(2, game.items,
					false);
		}

		if (game.glyphSprites.size() == 0) {
			game.fillList(5, game.glyphSprites,
					false);
		}

		if (game.backgroundSprites.size() == 0) {
			game.fillList(4,
					game.backgroundSprites,
					false);
		}

		if (game.spellList.size() == 0) {
			game.fillList(6, game.spellList,
					false);
		}

		if (game.trapList.size() == 0) {
			game.fillList(10, game.trapList,
					false);
		}

		if (session.selectedId == 0) {
			ensureDefaults();
		}

		ensureCollections();
	}

	/**
	 * keyList, items and gemList are filled only when empty, but coinList and chestList are
	 * refilled on every call.
	 */
	private void ensureDefaults() {
		if (game.keyList.size() == 0) {
			game.fillList(3, game.keyList,
					false);
		}

		if (game.items.size() == 0) {
			game.fillList(2, game.items,
					false);
		}

		if (game.gemList.size() == 0) {
			game.fillList(17, game.gemList,
					false);
		}

		game.fillList(8, game.coinList, false);
		game.fillList(21, game.chestList, false);

		updateMode(false);
	}

	/**
	 * Maps stageType 0 to 3 to list ids 9, 12, 13 and 14. Any other type leaves stageList
	 * unchanged.
	 */
	private void updateMode(boolean disable) {
		switch (session.stageType) {
		case 0:
			game.fillList(9, game.stageList, disable);
			break;
		case 1:
			game.fillList(12, game.stageList, disable);
			break;
		case 2:
			game.fillList(13, game.stageList, disable);
			break;
		case 3:
			game.fillList(14, game.stageList, disable);
			break;
		}
	}

	protected void ensureCollections() {
		if (game.itemTable.size() == 0) {
			game.buildTable(0, game.itemTable);

			// Finds the first item row from 1, below half the table size, whose field 3 equals 16
			// and records it as keyItemId. If none matches, keyItemId is left unchanged.
			for (int i = 1; i < game.itemTable.size() / 2; i++) {
				if (GameCanvas.readField(game.itemTable, i, 3, 0, null,
						false) == 16) {
					session.keyItemId = (byte) i;
					break;
				}
			}
		}

		if (game.kindTable.size() == 0) {
			game.buildTable(1, game.kindTable);
		}

		if (game.unitTable.size() == 0) {
			game.buildTable(2, game.unitTable);
		}

		if (game.skillTable.size() == 0) {
			game.buildTable(3, game.skillTable);
		}

		if (game.effectTable.size() == 0) {
			game.buildTable(4, game.effectTable);
		}

	}

	/**
	 * Loads a level through loadLevel, then sets the entry, exit and home indices, the counters
	 * and the first-visit animation, and builds map effects, portals and traps from the grid.
	 * localMode is true when called from loadGame, where the effects come from the save instead.
	 */
	public boolean startStage(int levelId, int unitId, int hp, int maxHp,
			boolean localMode) {
		// Sets a timer of 20 for a level not yet visited, unless unlockState is already 2.
		if (session.unlockState < 2 && levelId != 0) {
			if (!session.isVisited((byte) levelId)) {
				game.timer = 20;
			}
		}

		game.dirty = true;
		session.selectedId = (byte) levelId;

		// Level 0 sets unlockState to 2 and any other level sets 0. The value is mirrored into the
		// static lastUnlockState.
		if (levelId == 0) {
			session.unlockState = 2;
		} else {
			session.unlockState = 0;
		}

		game.pending = 0;

		GameState.lastUnlockState = session.unlockState;

		if (!loadLevel(levelId, session, true)) {
			// The failure message is texts[9] formatted with the level id. loadFailed is set so
			// that callers can tell.
			String msg[] = { String.valueOf(levelId) };
			Dialog.of(session)
					.show(game.format(game.texts[9],
							msg), null, 0);

			session.loadFailed = true;
			return false;
		} else {
			// Each index is the position in animationIds[1] of the first sprite with that kind, or
			// -1 when no sprite has it.
			session.entryIndex = findIndex(0x21);
			game.pending = findIndex(0x34);
			game.autoDelay = findIndex(0x2e);
			session.exitIndex = -1;

			if (levelId != 0) {
				session.exitIndex = findIndex(0x3e);
			}

			if (session.needsResize()) {
				session.resizeMap(session.viewport[8],
						session.viewport[9]);
			}

			for (int i = 0; i < 4; i++) {
				session.counters[i] = 0;
			}

			if (session.isSpecialId((byte) levelId)) {
				GameState.encounterCount = 0;
			}

			// Outside level 0, hint and tutorial are restored from the saved copies that saveGame
			// and loadGame keep.
			if (session.selectedId != 0) {
				session.hint = session.savedHint;
				session.tutorial = session.savedTutorial;
			}

			if (levelId == 0) {
				session.homeIndex = findIndex(0x35);
			}

			// Copied again because loadLevel for level 0 replaces tileMetrics without updating
			// tileSize.
			GameState.tileSize[0] = GameState.tileMetrics[10];
			GameState.tileSize[1] = GameState.tileMetrics[11];

			session.progressValue(2, levelId, true);
			session.flags[2] = 0;

			if (session.selectedId != 0 && !session.isVisited(session.selectedId)) {
				if (session.animationIds[1].length > 0) {
					short index = session.animationIds[1][0];

					// With a unit id the player animation, hp and action are set. With -1, as from
					// loadGame, only the animation and its flags change.
					if (unitId >= 0) {
						session.metrics.setAnimation(unitId, hp,
								game.animations[index],
								game.animationFlags[index], 0, index);
						session.metrics.setAction(maxHp, maxHp, 0);
					} else {
						session.metrics.animation = game.animations[index];
						session.metrics.typeFlags = game.animationFlags[index];
					}
				}
			}

			// A fresh entry also resets portals and traps and creates an Effect for every cell
			// that has an object or a third field.
			if (!localMode) {
				if (session.stateMaps[levelId] == null) {
					// The stateMaps array for a level is created only once, with every entry set
					// to 1. progressValue is called with 2 for a first visit and 1 for a later one.
					session.stateMaps[levelId] = new byte[session.sceneScripts.length + 1];
					for (int i = 0; i < session.stateMaps[levelId].length; i++) {
						session.stateMaps[levelId][i] = 1;
					}
					session.progressValue(0, 2, true);
				} else {
					session.progressValue(0, 1, true);

				}
				if (session.selectedId != 0) {
					session.portals.removeAllElements();
					session.traps.removeAllElements();

					// Walks every map cell of the level grid; each packed int carries three fields
					// pulled out with a shift from tileMetrics and a mask from tileIndexMap, so the
					// file header must be loaded before this loop runs.
					for (int i = 0; i < GameState.mapData.length; i++) {
						for (int j = 0; j < GameState.mapData[i].length; j++) {
							int c = GameState.mapData[i][j] >> GameState.tileMetrics[3]
									& GameState.tileIndexMap[2];
							int s = GameState.mapData[i][j] >> GameState.tileMetrics[2]
									& GameState.tileIndexMap[1];
							// s is 1-based into animationIds[0]. Flag bits 16 to 23 give the
							// marker kind, and kinds 0 to 2 spawn a marker.
							if (s > 0) {
								int f = game.animationFlags[session.animationIds[0][s - 1]] >> 16 & 0xff;
								if (f <= 2) {
									spawnMarker(f, j, i, s - 1);
								}

							}
							int t = GameState.mapData[i][j] >> GameState.tileMetrics[4]
									& GameState.tileIndexMap[3];
							// c is 1-based into animationIds[1], and t is passed to the Effect as
							// its extra value.
							if (c > 0 || t > 0) {
								int flags = 0;
								short sprites[][] = (short[][]) null;

								int kind = 1;
								if (c > 0) {
									// A cell value is 1-based so that 0 means empty; it is turned
									// into a sprite index through animationIds[1] before its flags
									// and frames are looked up.
									c = session.animationIds[1][c - 1];
									flags = game.animationFlags[c];
									sprites = game.animations[c];
								}
								// Cells without frames, or whose sprite kind (flag bits 4 to 9) is
								// 0x32, become type 2 Effects. All others are type 1.
								if (sprites == null
										|| ((flags >> 4) & 0x3f) == 0x32) {
									kind = 2;
								}
								Effect effect = new Effect(session);
								effect.setType(kind);
								effect.setAnimation(j, i, sprites, flags, t, c);
								session.allUnits.addElement(effect);
							}
						}
					}

				}
			} else if (session.selectedId != 0) {
				session.portals.removeAllElements();
				session.traps.removeAllElements();

				for (int i = 0; i < GameState.mapData.length; i++) {
					for (int j = 0; j < GameState.mapData[i].length; j++) {
						int r = GameState.mapData[i][j] >> GameState.tileMetrics[3]
								& GameState.tileIndexMap[2];
						int c = GameState.mapData[i][j] >> GameState.tileMetrics[2]
								& GameState.tileIndexMap[1];
						if (c > 0) {
							int f = game.animationFlags[session.animationIds[0][c - 1]] >> 16 & 0xff;
							if (f <= 2) {
								spawnMarker(f, j, i, c - 1);
							}

						}
					}
				}
			}
			// The renderer is created once per session and reset on every stage.
			if (session.renderer == null) {
				session.renderer = new Renderer(session);
			}
			session.renderer.reset();
			session.refresh();

			if (session.selectedId == 0) {

				// Level 0 gets a type 3 BattlePanel when there are no panels yet.
				if (session.panels.size() == 0) {
					BattlePanel dt = new BattlePanel(session);
					dt.setType(3);

					session.panels.addElement(dt);
				}
			}

			session.metrics.attributes[13] = 1;

			if (session.selectedId != 0) {

			}

			return true;
		}
	}

	/**
	 * Creates a type 2 Effect centered on cell x, y. Kind 0 goes to portals and kind 2 to traps.
	 * Kind 1 is built but stored in neither list.
	 */
	private void spawnMarker(int kind, int x, int y, int spriteIndex) {
		Effect eff = new Effect(session);
		int n = 0;

		short[][] sprite = (short[][]) null;

		short index = session.animationIds[0][spriteIndex];

		n = game.animationFlags[index];
		sprite = game.animations[index];
		eff.setType(2);

		eff.setAnimation(0, 0, sprite, n, 0, index);

		eff.bounds = new short[4];

		// Center of the cell: with 16-pixel cells, x = 3 gives 3 * 16 + 8 = 56.
		eff.values[0] = (short) (x * GameState.tileMetrics[10] + GameState.tileMetrics[10]
				/ 2);
		eff.values[1] = (short) (y * GameState.tileMetrics[11] + GameState.tileMetrics[11]
				/ 2);

		eff.attributes[7] = 0;
		short szTemp[] = eff.animation[0];

		// The bounds are the union of all parts of the first frame's shape around the cell center.
		session.game.controller.unionBounds(eff.values[0], eff.values[1],
				szTemp[0], eff.bounds, -1);

		if (kind == 0) {
			session.portals.addElement(eff);
		} else if (kind == 2) {
			session.traps.addElement(eff);
		}
	}

	byte findIndex(int kind) {
		for (int i = 0; i < session.animationIds[1].length; i++) {
			int sf = game.animationFlags[session.animationIds[1][i]] >> 4 & 0x3f;

			if (sf == kind) {
				return (byte) i;
			}
		}

		// Returns -1 when no sprite in animationIds[1] has that kind. The byte return type limits a
		// match to index 127.
		return -1;
	}

	void resetSway() {
		swayOffset = 0;
		idleFrames = 0;
	}

	/**
	 * Starts scrolling a list that is too long after 15 idle calls, moving 2 pixels per call.
	 * Example: 5 items at lineHeight 12 give maxSway 60, so the offset wraps to yTop once it drops
	 * below -70.
	 */
	public void updateSway(int maxItems, int visibleCount, int yTop) {
		if (maxItems > visibleCount) {
			if (swayOffset == 0) {
				idleFrames++;
			}

			maxSway = (short) (maxItems * GameCanvas.lineHeight);

			if (idleFrames > 15) {
				swayOffset -= 2;
			}

			if (swayOffset < -(maxSway + 10)) {
				swayOffset = (short) yTop;
			}
		} else {
			// A list that fits stops scrolling, but idleFrames is kept.
			swayOffset = 0;
			return;
		}
	}

	void drawMenu(Graphics canvasGraphics, int x, int y, int width, int height,
			short clip[], String[] labels, boolean framed) {
		// The list is inset 10 pixels on each side and 6 from the top, and focus follows
		// game.focusIndex.
		Dialog.of(session).drawList(canvasGraphics, x + 10, y + 6, width - 20,
				height - 15, labels, game.focusIndex, null);
	}

	/**
	 * Draws each queued effect as two glyphs, glyph and glyph + 1, at its position. With filterId
	 * 0 or more, only the first record of that type is drawn.
	 */
	void drawEffects(Graphics canvasGraphics, int filterId) {
		if (effects.size() == 0) {
			return;
		}

		Vector sprites = null;

		for (int i = 0; i < effects.size(); i++) {
			int src[] = (int[]) effects.elementAt(i);

			if (filterId >= 0 && src[13] != filterId) {
				continue;
			}

			// Sprite set 0 draws from backgroundSprites and 1 from coinList. Any other value
			// reuses the previous record's list, which is null for the first record.
			if (src[6] == 0) {
				sprites = game.backgroundSprites;
			} else if (src[6] == 1) {
				sprites = game.coinList;
			}

			short limit[] = null;

			// -1 in slot 9 means no clip rectangle was given.
			if (src[9] != -1) {
				limit = new short[4];
				limit[0] = (short) src[9];
				limit[1] = (short) src[10];
				limit[2] = (short) src[11];
				limit[3] = (short) src[12];
			}

			game.drawGlyph(canvasGraphics, sprites, src[0], src[1],
					src[4], src[5], limit);
			game.drawGlyph(canvasGraphics, sprites, src[0], src[1],
					src[4], src[5] + 1, limit);

			if (filterId >= 0) {
				return;
			}
		}
	}

	/** 读取游戏数据。 */
	boolean loadGame(int slot) {
		game.progress = 1;
		fadeScreen(0);

		game.loadingProgress = session.randomInRange(0x113, 0x121);
		game.drawProgressFrame();

		game.loadResources(game.pauseImage, 2);

		game.loadResources(game.hintImage, 2);

		session.prepareLoad();

		boolean flag = false;

		DataInputStream in = null;

		try {
			game.loading = true;

			// The store is created when it is missing, so an empty slot just returns false.
			RecordStore recordStore = RecordStore.openRecordStore(
					session.recordName + slot, true);

			for (int id = 1; id < recordStore.getNextRecordID(); id++) {
				if (recordStore.getRecordSize(id) > 0) {
					byte arr[] = recordStore.getRecord(id);

					if (arr != null) {
						ByteArrayInputStream bais = new ByteArrayInputStream(
								arr, 0, arr.length);
						in = new DataInputStream(bais);

						// Fields are read in exactly the order saveGame writes them, and any
						// change must be made to both methods.
						try {
							session.flags = (int[]) GameCanvas
									.readArray(in, 0, 1);

							game.notes.removeAllElements();

							byte btemp = in.readByte();

							for (int i = 0; i < btemp; i++) {
								game.notes.addElement(in
										.readUTF());
							}

							btemp = in.readByte();

							session.quests = new int[btemp][4];

							for (int i = 0; i < session.quests.length; i++) {
								session.quests[i] = (int[]) GameCanvas
										.readArray(in, 0, 1);
							}

							session.taskList.removeAllElements();

							btemp = in.readByte();

							for (int i = 0; i < btemp; i++) {
								int data[] = (int[]) GameCanvas
										.readArray(in, 0, 1);
								session.taskList.addElement(data);
							}

							in.read(session.squadIds);

							in.read(session.switchStates);

							// One length byte per level, where 0 means the map was never created.
							for (int i = 0; i < session.stateMaps.length; i++) {
								btemp = in.readByte();

								if (btemp == 0) {
									session.stateMaps[i] = null;
								} else {
									session.stateMaps[i] = new byte[btemp];
									in.read(session.stateMaps[i]);
								}
							}

							game.levelFlag = in.readBoolean();

							session.savedTutorial = in.readBoolean();
							session.savedHint = in.readBoolean();
							GameCanvas.money = in.readInt();
							session.chapter = in.readByte();

							GameState.startX = in.readByte();

							for (int i = 0; i < session.crystalLevels.length; i++) {
								session.crystalLevels[i] = (short[]) GameCanvas
										.readArray(in, 0, 2);
							}

							session.loadFailed = false;

							session.metrics = new Metrics(session);
							session.metrics.read(in);

							session.metrics.members.removeAllElements();

							btemp = in.readByte();

							for (int i = 0; i < btemp; i++) {
								Unit commander = new Unit(session);
								commander.read(in);

								session.metrics.members.addElement(commander);
							}

							// score, musicOn and startX are static and are restored for the whole
							// game, not just this session.
							Metrics.score = in.readInt();

							GameState.musicOn = in.readBoolean();

							session.soundOn = in.readBoolean();

							session.metrics.formation = in.readByte();
							session.metrics.counter = in.readInt();

							GameState.encounterCount = in.readByte();
							GameState.lastLevel = in.readByte();
							session.unlockState = in.readByte();
							session.selectedId = in.readByte();

							btemp = in.readByte();

							for (int i = 0; i < btemp; i++) {
								byte item[] = new byte[3];
								in.read(item);
								game.unlocked
										.addElement(item);
							}

							// Commands are 4-byte records and strategies are a fixed 60 by 4
							// block, matching saveGame.
							int commandSize = in.readInt();
							session.metrics.commands = new Vector(commandSize);

							for (int i = 0; i < commandSize; i++) {
								byte command[] = new byte[4];
								in.read(command);
								session.metrics.commands
										.addElement(command);
							}

							session.metrics.strategies = new byte[60][4];

							for (int i = 0; i < session.metrics.strategies.length; i++) {
								in.read(session.metrics.strategies[i]);
							}

							// The level is rebuilt before the item records are read, because
							// startStage clears and rebuilds session.allUnits in local mode.
							if (startStage(session.selectedId, -1, -1, 0,
									true)) {
								short count = in.readShort();

								for (int i = 0; i < count; i++) {
									Effect effect = new Effect(session);

									// Items are appended by index i, so this requires
									// session.allUnits to be empty at this point.
									session.allUnits.addElement(effect);
									((Effect) session.allUnits.elementAt(i))
											.read(in);

									// Frames are not saved, so an Effect with a sprite index is
									// relinked to game.animations after reading.
									if (((Effect) session.allUnits.elementAt(i)).spriteIndex >= 0) {
										((Effect) session.allUnits.elementAt(i)).animation = game.animations[((Effect) session.allUnits
												.elementAt(i)).spriteIndex];
									}
								}

								game.cursorRow = in.readByte();
								game.cursorCol = in.readByte();

								// Resets the cursor before applying the saved row and column.
								game.setCursor(-1, 0);
								game.setCursor(game.cursorRow, game.cursorCol);

								int progress = in.readInt();

								// The camera is centered on the tile in front of the player:
								// position attributes[0], [1] plus the direction step for
								// attributes[9].
								short offset[] = new short[2];
								session
										.tileToScreen(
												session.metrics.attributes[0]
														+ GameState.directions[session.metrics.attributes[9]][0],
												session.metrics.attributes[1]
														+ GameState.directions[session.metrics.attributes[9]][1],
												offset);

								session.cameraX = offset[0];
								session.cameraY = offset[1];

								session.centerCamera(session.cameraX, session.cameraY, false, true);

								// The draw list is rebuilt with the player first, then every
								// loaded Effect.
								session.activeUnits.removeAllElements();

								session.addToDrawList(session.metrics);

								for (int i = 0; i < session.allUnits.size(); i++) {
									session
											.addToDrawList((Effect) session.allUnits
													.elementAt(i));
								}

								session.progressValue(0, progress, true);

								flag = true;
							}
						} catch (Exception e) {
							e.printStackTrace();
						}

						in.close();
						// Only the first non-empty record is read.
						break;
					}
				}
			}

			recordStore.closeRecordStore();
			return flag;
		} catch (Exception e) {
			e.printStackTrace();
		}

		return flag;
	}

	/** 保存游戏数据。 */
	boolean saveGame(int type) {
		game.clearKey();

		boolean flag = false;

		ByteArrayOutputStream baos = null;
		DataOutputStream out = null;

		baos = new ByteArrayOutputStream();
		out = new DataOutputStream(baos);

		try {
			try {
				// Field order must match loadGame exactly.
				GameCanvas.writeArray(out, session.flags, 1);

				out.writeByte(game.notes.size());

				for (int i = 0; i < game.notes.size(); i++) {
					out.writeUTF((String) game.notes.elementAt(i));
				}

				out.writeByte(session.quests.length);

				for (int i = 0; i < session.quests.length; i++) {
					GameCanvas.writeArray(out, session.quests[i], 1);
				}

				out.writeByte(session.taskList.size());

				for (int i = 0; i < session.taskList.size(); i++) {
					GameCanvas.writeArray(out, (int[]) session.taskList
							.elementAt(i), 1);
				}

				out.write(session.squadIds);

				out.write(session.switchStates);

				for (int i = 0; i < session.stateMaps.length; i++) {
					if (session.stateMaps[i] == null) {
						out.writeByte(0);
					} else {
						// Lengths are written as single bytes and read back as signed bytes, so
						// each state map must stay below 128 entries to load correctly.
						out.writeByte(session.stateMaps[i].length);
						out.write(session.stateMaps[i]);
					}

				}

				out.writeBoolean(game.levelFlag);
				// The saved copies of tutorial and hint are refreshed from the live values before
				// writing, and startStage restores them from these copies.
				session.savedTutorial = session.tutorial;
				session.savedHint = session.hint;
				out.writeBoolean(session.savedTutorial);
				out.writeBoolean(session.savedHint);
				out.writeInt(GameCanvas.money);
				out.writeByte(session.chapter);
				out.writeByte(GameState.startX);

				for (int i = 0; i < session.crystalLevels.length; i++) {
					GameCanvas.writeArray(out, session.crystalLevels[i], 2);
				}

				session.metrics.setAction(session.metrics.attributes[9], 0, 0);
				session.metrics.write(out);

				out.writeByte(session.metrics.members.size());

				for (int k = 0; k < session.metrics.members.size(); k++) {
					((Unit) session.metrics.members.elementAt(k))
							.write(out);
				}

				out.writeInt(Metrics.score);

				out.writeBoolean(GameState.musicOn);
				out.writeBoolean(session.soundOn);
				out.writeByte(session.metrics.formation);
				out.writeInt(session.metrics.counter);
				out.writeByte(GameState.encounterCount);
				out.writeByte(GameState.lastLevel);
				out.writeByte(session.unlockState);
				out.writeByte(session.selectedId);

				out.writeByte(game.unlocked.size());

				for (int i = 0; i < game.unlocked.size(); i++) {
					out.write((byte[]) game.unlocked.elementAt(i));
				}

				out.writeInt(session.metrics.commands.size());

				for (int i = 0; i < session.metrics.commands.size(); i++) {
					out.write((byte[]) session.metrics.commands
							.elementAt(i));
				}

				for (int i = 0; i < session.metrics.strategies.length; i++) {
					out.write(session.metrics.strategies[i]);
				}

				out.writeShort(session.allUnits.size());

				for (int i = 0; i < session.allUnits.size(); i++) {
					((Effect) session.allUnits.elementAt(i)).write(out);
				}

				out.writeByte(game.cursorRow);
				out.writeByte(game.cursorCol);
				// progressValue with false reads the current progress without changing it.
				out.writeInt(session.progressValue(0, 0, false));

				// saveSlots is written at index type + 1, so type must be 1 or more.
				GameState.saveSlots[2 + type - 1] = "";

				String metaInfo = "";
				// The slot label shows the player level, attributes[5].
				metaInfo += "记录 人物：" + session.metrics.attributes[5]
						+ "级";

				GameState.saveSlots[2 + type - 1] = metaInfo;

				try {
					RecordStore.deleteRecordStore(session.recordName + type);
				} catch (Exception e) {
					System.out.println("RecordStore.deleteRecordStore is falut");
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			out.close();

			byte arr[] = baos.toByteArray();

			RecordStore rs = RecordStore.openRecordStore(session.recordName
					+ type, true);
			try {
				// The store is closed even when adding the record fails. flag becomes true only
				// after the record is added.
				rs.addRecord(arr, 0, arr.length);
			} finally {
				rs.closeRecordStore();
			}
			flag = true;
		} catch (Exception e) {
			e.printStackTrace();
		}

		return flag;
	}

	/**
	 * Draws text one character per part of the frame chosen by flipMode, using each part's offset.
	 * Stops at the shorter of the part list and the text.
	 */
	void drawString(Graphics canvasGraphics, Vector sprites, int anchorX,
			int anchorY, int flipMode, String text, short[] clip) {
		if (sprites.size() < 2) {
			return;
		}

		short bank[] = (short[]) sprites.elementAt(1);
		int shapeIndices[] = game.spriteShapes[bank[flipMode % bank.length]];

		if (shapeIndices.length <= 0) {
			return;
		}

		for (int i = 0; i < shapeIndices.length && i < text.length(); i++) {
			// Part bits 20 to 30 hold the descriptor, and bits 10 to 19 and 0 to 9 hold offsets
			// stored plus 512. A stored 520 gives +8.
			int descriptor = shapeIndices[i] >> 20 & 0x7ff;
			int offsetX = (shapeIndices[i] >> 10 & 0x3ff) - 512;
			int offsetY = (shapeIndices[i] & 0x3ff) - 512;
			int glyphWidth = game.spriteCoords[2 * descriptor + 1] >> 12 & 0xfff;
			int flipValue = game.spriteCoords[2 * descriptor] >> 24 & 0xff;
			int adjust = (flipValue == 0) ? 1 : 0;
			// Centers the string as glyphWidth * length / 2, then shifts it 7 pixels left.
			int drawX = anchorX + offsetX - glyphWidth * text.length() / 2 - 7;
			int drawY = anchorY + offsetY;

			drawChars(canvasGraphics, drawX, drawY, "" + text.charAt(i), false, clip, adjust,
					glyphWidth);
		}
	}

	/**
	 * Maps digits to frames 0 to 9, '+' to 10, '-' to 11, '*' to 12, '%' to 13, '/' to 14 and
	 * three CJK characters to 15 to 17. Any other character leaves a blank gap of spacing.
	 * withEdges centers the string on x.
	 */
	protected void drawChars(Graphics canvasGraphics, int x, int y,
			String text, boolean withEdges, short clip[], int flipping,
			int spacing) {
		if (withEdges) {
			x -= text.length() * spacing / 2;
		}

		for (int i = 0; i < text.length(); i++) {
			char ch = text.charAt(i);
			int index = ch >= '0' && ch <= '9' ? ch - 48 : -1;

			switch (ch) {
			case '%':
				index = 13;
				break;
			case '*':
				index = 12;
				break;
			case '+':
				index = 10;
				break;
			case '-':
				index = 11;
				break;
			case '/':
				index = 14;
				break;
			case '\u4e2d':
				index = 17;
				break;
			case '\u547d':
				index = 16;
				break;
			case '\u672a':
				index = 15;
				break;
			default:
				break;
			}

			if (index < 0 || index > 17) {
				x += spacing;
				continue;
			}

			game.drawGlyph(canvasGraphics, game.glyphSprites, x, y, flipping,
					index, null);
			x += spacing;
		}

	}

	/**
	 * Semi-transparent colors are drawn as a pixel buffer filled by doubling copies. Ten pixels
	 * take copies of 1, 2 and 4, then a final copy of 2 clipped to the length.
	 */
	public void fillArea(Graphics canvasGraphics, int x, int y, int width,
			int height, int rgb) {
		if (width <= 0 || height <= 0) {
			return;
		}

		if ((rgb & 0xff000000) == 0xff000000) {
			canvasGraphics.setColor(rgb);
			canvasGraphics.fillRect(x, y, width, height);
		} else if ((rgb & 0xff000000) != 0) {
			int pixels[] = new int[width * height];

			pixels[0] = rgb;

			for (int j = 1; j < pixels.length; j += j) {
				int span = j;

				if (j + span > pixels.length) {
					span = pixels.length - j;
				}

				System.arraycopy(pixels, 0, pixels, j, span);
			}

			canvasGraphics.drawRGB(pixels, 0, width, x, y, width, height, true);
		}
	}

	/**
	 * Returns the width and height of the chosen part, or null when there is no sprite bank, no
	 * parts, or the index is past the end. Each matching part overwrites bounds, so with
	 * spriteIndex below 0 the size is that of the last part with a non-negative entry.
	 */
	short[] computeBounds(short clip[], Vector sprites, int anchorX,
			int anchorY, int flipMode, int spriteIndex) {
		short bounds[] = { 0, 0, 0, 0 };

		if (clip == null) {
			if (sprites.size() < 2) {
				return null;
			}

			clip = (short[]) sprites.elementAt(1);
		}

		int index = flipMode % clip.length;
		int packedIds[] = { clip[index] };
		int shapeIndices[] = game.spriteShapes[packedIds[0]];

		if (shapeIndices.length <= 0) {
			return null;
		}

		if (spriteIndex > shapeIndices.length - 1) {
			return null;
		}

		for (int i = 0; i < shapeIndices.length; i++) {
			if (spriteIndex < 0 || i == spriteIndex) {
				if (shapeIndices[i] < 0)
					continue;
				int di = shapeIndices[i] >> 20 & 0x7ff;
				int d_flipX = shapeIndices[i] >> 10 & 0x3ff;
				int d_flipY = shapeIndices[i] & 0x3ff;

				setBounds(anchorX + (d_flipX - 512), anchorY + (d_flipY - 512),
						di, bounds);
			}
		}

		short size[] = new short[2];
		size[0] = (short) (bounds[2] - bounds[0]);
		size[1] = (short) (bounds[3] - bounds[1]);
		return size;
	}

	/**
	 * Each descriptor has two ints in spriteCoords. In the second, bits 12 to 23 hold the width
	 * and bits 0 to 11 the height. Width 15 centered at 100 gives left 93 and right 108.
	 */
	void setBounds(int centerX, int centerY, int descriptor, short bounds[]) {
		int idx = descriptor << 1;
		int width = game.spriteCoords[idx + 1] >> 12 & 0xfff;
		int height = game.spriteCoords[idx + 1] & 0xfff;

		bounds[0] = (short) (centerX - (width >> 1));
		bounds[1] = (short) (centerY - (height >> 1));
		bounds[2] = (short) (bounds[0] + width);
		bounds[3] = (short) (bounds[1] + height);
	}

	/**
	 * The first part with a non-negative entry sets the rectangle, and later ones only widen it.
	 * If no part qualifies, the rectangle is left unchanged.
	 */
	void unionBounds(int anchorX, int anchorY, int shapeIndex,
			short rectangle[], int partIndex) {
		short tempBounds[] = { 0, 0, 0, 0 };
		int packedId[] = { shapeIndex };

		boolean initialized = false;

		int shapeIndices[] = game.spriteShapes[shapeIndex];

		if (shapeIndices.length <= 0) {
			return;
		}

		for (int i = 0; i < shapeIndices.length; i++) {
			if (partIndex < 0 || i == partIndex) {
				if (shapeIndices[i] < 0) {
					continue;
				}

				int di = shapeIndices[i] >> 20 & 0x7ff;
				int d_flipX = shapeIndices[i] >> 10 & 0x3ff;
				int d_flipY = shapeIndices[i] & 0x3ff;

				if (!initialized) {
					initialized = true;

					setBounds(anchorX + d_flipX - 512, anchorY + d_flipY - 512,
							di, rectangle);

				} else {
					setBounds(anchorX + d_flipX - 512, anchorY + d_flipY - 512,
							di, tempBounds);

					if (rectangle[0] > tempBounds[0]) {
						rectangle[0] = tempBounds[0];
					}

					if (rectangle[1] > tempBounds[1]) {
						rectangle[1] = tempBounds[1];
					}

					if (rectangle[2] < tempBounds[2]) {
						rectangle[2] = tempBounds[2];
					}

					if (rectangle[3] < tempBounds[3]) {
						rectangle[3] = tempBounds[3];
					}
				}
			}
		}
	}

	/**
	 * Style 0 draws the digits of Math.abs(value), so the sign is dropped. Any other style draws
	 * value itself as a single frame index.
	 */
	void drawNumber(Graphics canvasGraphics, Vector sprites, int numberStyle,
			int spacing, int value, int x, int y, int frame, int align,
			int limit, short clip[]) {
		int digits = 1;

		int abs = Math.abs(value);

		if (numberStyle == 0) {
			int power = 10;

			// Counts digits by raising power by a factor of 10 per pass. 12345 passes 10, 100,
			// 1000 and 10000, giving 5 digits, with at most 9.
			for (int n = 0; n < 8 && abs >= power; n++) {
				if (power >= 10) {
					power *= 10;
				}
				digits++;
			}

			// A positive limit forces the digit count: shorter numbers get leading zeros and
			// longer ones lose their high digits.
			if (limit > 0)
				digits = limit;
			int digit[] = new int[digits];

			for (int i = digit.length - 1; i >= 0; i--) {
				digit[i] = abs % 10;
				abs /= 10;
			}

			if (align == 0) {
				for (int i = 0; i < digit.length; i++) {
					game.drawGlyph(canvasGraphics, sprites, x + (spacing + 1)
							* i, y, frame, digit[i], clip);
				}
			} else {
				// A non-zero align draws right-aligned, with the last digit ending one step before
				// x.
				for (int i = 0; i < digit.length; i++) {
					game.drawGlyph(canvasGraphics, sprites, x - (spacing + 1)
							* (digit.length - i), y, frame, digit[i], clip);
				}
			}
		} else {
			game.drawGlyph(canvasGraphics, sprites, x, y, frame, value, clip);
		}
	}

	/**
	 * session.panels must have at least one element, because panel 0 is refreshed unconditionally.
	 */
	void refreshUnits(int includeMonsters) {
		for (int i = 0; i < session.metrics.members.size(); i++) {
			if (((Unit) session.metrics.members.elementAt(i)).animation != null) {
				((Unit) session.metrics.members.elementAt(i)).resetAnimation();
			}
		}

		((Panel) session.panels.elementAt(0)).refreshStatus(1);

		if (includeMonsters == 0) {
			return;
		}

		for (int i = 0; i < session.enemySquad.members.size(); i++) {
			if (((Unit) session.enemySquad.members.elementAt(i)).animation != null) {
				((Unit) session.enemySquad.members.elementAt(i)).resetAnimation();
			}
		}
	}

	/**
	 * Creates a unit of the given kind, fills its attributes and skills from kindTable, and
	 * appends it to target. Kinds up to 9 also take the first free squadIds entry, if there is
	 * one.
	 */
	void addSprite(Vector target, int kind, int count, int attach, int owner,
			boolean hasPlate, int offset) {
		if (kind <= 9)
			for (int i = 0; i < session.squadIds.length; i++) {
				if (session.squadIds[i] == 0) {
					session.squadIds[i] = (byte) kind;
					break;
				}
			}

		Unit sprite = new Unit(session);

		sprite.elite = attach != 0;
		sprite.leader = owner != 0;
		String msg[] = { "" };

		GameCanvas.readField(session.game.kindTable, kind, 0, 0, msg,
				false);

		if (!sprite.elite) {
			sprite.name = msg[0];
		} else if (kind <= 0x15) {
			sprite.name = game.getField(game.texts[4],
					kind - 7 + 18);
		} else {
			sprite.name = msg[0];
		}

		sprite.attributes[20] = (byte) kind;
		sprite.attributes[5] = 1;
		sprite.attributes[23] = (byte) GameCanvas.readField(session.game.kindTable,
				kind, 1, 0, null, false);
		sprite.attributes[37] = (byte) GameCanvas.readField(session.game.kindTable,
				kind, 0x10, 0, null, false);
		sprite.attributes[58] = (byte) GameCanvas.readField(session.game.kindTable,
				kind, 15, 0, null, false);
		sprite.attributes[59] = (byte) GameCanvas.readField(session.game.kindTable,
				kind, 14, 0, null, false);

		sprite.values[14] = (short) GameCanvas.readField(
				session.game.kindTable, kind, 17, 0, null,
				false);
		sprite.values[12] = (short) offset;

		sprite.init();

		String phrase[] = { "" };

		GameCanvas.readField(session.game.kindTable, kind, 10, 0, phrase,
				false);

		int available = 0;

		// Field 10 lists skill ids separated by '/'. Each id fills the next free cell, and
		// attributes[42] ends up as the count.
		if (!phrase[0].equals("")) {
			phrase = game.split(phrase[0], '/');

			sprite.attributes[42] = (byte) phrase.length;

			for (int j = 0; j < phrase.length; j++) {
				int key = Integer.parseInt(phrase[j]);

				fillSlot(sprite.cells, (byte) key,
						(byte) 0, -1);
				available++;
			}
		}

		sprite.attributes[42] = (byte) available;

		sprite.applyKind(kind);

		sprite.vitals[0] = sprite.vitals[2];
		sprite.vitals[1] = sprite.vitals[3];
		sprite.experience[0] = 0;
		sprite.experience[1] = session.expForLevel(sprite.attributes[5],
				sprite.values[14]);

		// The unit starts at level 1 and each extra count adds one levelUp with experience preset
		// to the threshold. count 3 runs levelUp twice.
		while (count > 1) {
			sprite.experience[0] = sprite.experience[1];
			sprite.levelUp();
			count--;
		}

		target.addElement(sprite);
	}

	void drawSlot(Graphics canvasGraphics, int centerX, int centerY,
			int slotIndex, int raised, short clip[]) {
		game.drawGlyph(canvasGraphics, game.backgroundSprites, centerX, centerY, 6,
				slotIndex, clip);
	}

	/**
	 * Record layout: 0 x, 1 y, 2 margin, 3 speed, 4 frame, 5 glyph, 6 sprite set, 7 length, 8
	 * origin, 9 to 12 clip or -1 at 9, 13 type.
	 */
	void queueEffect(int type, int x, int y, int origin, int margin,
			int speed, int frame, int glyph, int spriteSet, int length,
			short clip[]) {
		int effect[] = new int[14];

		effect[0] = x;
		effect[1] = y;
		effect[2] = margin;
		effect[3] = speed;
		effect[4] = frame;
		effect[5] = glyph;
		effect[6] = spriteSet;
		effect[7] = length;
		effect[8] = origin;

		if (clip != null) {

			effect[9] = clip[0];
			effect[10] = clip[1];
			effect[11] = clip[2];
			effect[12] = clip[3];
		} else {
			effect[9] = -1;
		}

		effect[13] = type;
		effects.addElement(effect);
	}

	/**
	 * Moves each effect horizontally by its speed and wraps it. With origin 0, margin 10 and
	 * length 100, speed -2 jumps from -10 to 110, and a positive speed jumps from 110 to -10.
	 */
	void advanceEffects() {
		if (effects.size() == 0) {
			return;
		}

		for (int i = 0; i < effects.size(); i++) {
			int src[] = (int[]) effects.elementAt(i);
			src[0] += src[3];

			if (src[3] < 0) {
				if (src[0] <= src[8] - src[2]) {
					src[0] = src[8] + src[7] + src[2];
				}
			} else if (src[0] >= src[8] + src[7] + src[2]) {
				src[0] = src[8] - src[2];
			}
		}
	}

	void clearEffects() {
		clearPending = true;
		effects.removeAllElements();
	}

	/**
	 * Blocks the caller: each step adds 10 and sleeps 30, so 26 steps (260) end the loop. progress
	 * also advances by one per step.
	 */
	void fadeScreen(int fadeTarget) {
		this.fadeTarget = fadeTarget;

		fadeLevel = 0;
		game.fading = true;

		while (game.fading) {
			fadeLevel += 10;
			game.progress++;

			if (fadeLevel >= 0xff) {
				game.fading = false;
			}

			game.sleep(30);
			game.drawProgressFrame();
		}
	}

	/**
	 * frameFlags is set to 0x2f each time the menu is drawn. Glyph menuChoice + 1 marks the
	 * current choice.
	 */
	void drawBackground(Graphics canvasGraphics) {
		game.frameFlags = 0x2f;

		canvasGraphics.setColor(0);
		canvasGraphics.setClip(0, 0, GameCanvas.screenWidth,
				GameCanvas.screenHeight);
		canvasGraphics.fillRect(0, 0, GameCanvas.screenWidth,
				GameCanvas.screenHeight);
		canvasGraphics.setColor(0xffffff);
		game.drawGlyph(canvasGraphics, game.backgroundSprites,
				GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, 11, 7,
				null);
		game.drawGlyph(canvasGraphics, game.backgroundSprites,
				GameCanvas.screenWidth / 2 - 20, GameCanvas.screenHeight / 2,
				11, 0, null);
		game.drawGlyph(canvasGraphics, game.backgroundSprites,
				GameCanvas.screenWidth / 2 + 5, GameCanvas.screenHeight / 2, 11,
				6, null);
		game.drawGlyph(canvasGraphics, game.backgroundSprites,
				GameCanvas.screenWidth / 2 + 35, GameCanvas.screenHeight / 2,
				11, 5, null);

		game.drawGlyph(canvasGraphics, game.backgroundSprites,
				GameCanvas.screenWidth / 2 + 20, GameCanvas.screenHeight / 2,
				11, game.menuChoice + 1, null);

		if (GameState.difficulty == 1) {
			game.drawGlyph(canvasGraphics, game.backgroundSprites, 15,
					GameCanvas.screenHeight - 2, 6, 10, null);
		} else {
			game.drawGlyph(canvasGraphics, game.backgroundSprites,
					GameCanvas.screenWidth / 2 - 15,
					GameCanvas.screenHeight - 2, 6, 10, null);
		}
	}

	/**
	 * Blocks until a select key arrives. 53 is the MIDP code for key 5, and 52 and 54 are keys 4
	 * and 6, which move menuChoice with wrap-around in 0 to 3.
	 */
	void handleInput() {
		boolean flag = true;

		while (flag) {
			int key = game.getKey();

			switch (key) {
			case -8:
			case -6:
			case 53:
			case -5:
				byte challenge = game.menuChoice;

				// Choice 0 holds levelFlag true only around setCursor(-1, -1). Any other choice
				// resets the game and leaves levelFlag true.
				if (game.menuChoice == 0) {
					game.levelFlag = true;

					game.setCursor(-1, -1);

					game.levelFlag = false;
				} else {
					game.levelFlag = true;

					game.resetGame();

					game.setCursor(1, -1);
				}

				flag = false;
				break;
			case -4:
			case 54:
				game.menuChoice++;

				if (game.menuChoice > 3) {
					game.menuChoice = 0;
				}
				break;
			case -3:
			case 52:
				game.menuChoice--;

				if (game.menuChoice < 0) {
					game.menuChoice = 3;
				}
				break;
			default:
				break;
			}

			game.clearKey();
			game.drawProgressFrame();
		}
	}

	/**
	 * The first int of a descriptor holds the image index in bits 24 to 31 and the source x and y,
	 * each stored plus 2048. The second holds the transform, width and height. A positive
	 * overrideImage replaces the image.
	 */
	void drawSprite(Graphics canvasGraphics, int descriptor, int x, int y,
			short clip[], int spacing, int anchorX, int anchorY) {
		Image img = null;
		int spid = descriptor << 1;

		if (game.overrideImage > 0) {
			img = game.images[game.overrideImage];
		} else {
			img = game.images[game.spriteCoords[spid] >> 24 & 0xff];
		}

		int srcX = (game.spriteCoords[spid] >> 12 & 0xfff) - 2048 + spacing;
		int srcY = (game.spriteCoords[spid] & 0xfff) - 2048;
		int transform = game.spriteCoords[spid + 1] >> 24 & 0xff;
		int width = game.spriteCoords[spid + 1] >> 12 & 0xfff;
		int height = game.spriteCoords[spid + 1] & 0xfff;

		if (img == null) {
			return;
		}

		int left = x - (width >> 1);
		int top = y - (height >> 1);
		int right = left + width;
		int bottom = top + height;
		int drawX = left;
		int drawY = top;

		// The sprite is skipped when it does not overlap clip. Otherwise only the clip box
		// shrinks, while drawX and drawY keep the unclipped corner so the image is cropped rather
		// than moved.
		if (clip != null) {
			int l = Math.max(left, clip[0]);
			int r = Math.min(right, clip[2]);

			if (r <= l) {
				return;
			}

			l = Math.max(top, clip[1]);
			r = Math.min(bottom, clip[3]);

			if (r <= l) {
				return;
			}

			if (left < clip[0]) {
				left = clip[0];
			}

			if (top < clip[1]) {
				top = clip[1];
			}

			if (right > clip[2]) {
				right = clip[2];
			}

			if (bottom > clip[3]) {
				bottom = clip[3];
			}
		}

		if (right > left && bottom > top) {
			// anchorX and anchorY act as right and bottom limits for the clipped box.
			if (left < anchorX && top < anchorY) {
				if (right > 0 && bottom > 0) {
					if (srcX < 0) {
						width += srcX;
						drawX -= srcX;
						srcX = 0;
					}

					if (srcY < 0) {
						height += srcY;
						drawY -= srcY;
						srcY = 0;
					}

					if (srcX + width > img.getWidth()) {
						width = img.getWidth() - srcX;
					}

					if (srcY + height > img.getHeight()) {
						height = img.getHeight() - srcY;
					}

					// For the 90° and 270° transforms the clip and draw position are turned about
					// the center. Width 20 and height 10 move the origin by +5, -5.
					if (transform == 3 && width != height) {
						canvasGraphics.setClip(left + (width - height) / 2,
								top + (height - width) / 2, height, width);
					} else if (transform == 1 && width != height) {
						canvasGraphics.setClip(left + (width - height) / 2,
								top + (height - width) / 2, height, width);
					} else {
						canvasGraphics.setClip(left, top, right - left, bottom - top);
					}

					switch (transform) {
					case 0:
						canvasGraphics.drawRegion(img, srcX, srcY, width, height, Sprite.TRANS_NONE, drawX, drawY,
								Graphics.TOP | Graphics.LEFT);
						break;
					case 2:
						canvasGraphics.drawRegion(img, srcX, srcY, width, height, Sprite.TRANS_ROT180,
								drawX, drawY, Graphics.TOP | Graphics.LEFT);
						break;
					case 4:
						canvasGraphics.drawRegion(img, srcX, srcY, width, height, Sprite.TRANS_MIRROR,
								drawX, drawY, Graphics.TOP | Graphics.LEFT);
						break;
					case 5:
						canvasGraphics.drawRegion(img, srcX, srcY, width, height, Sprite.TRANS_MIRROR_ROT180,
								drawX, drawY, Graphics.TOP | Graphics.LEFT);
						break;
					case 1:
						canvasGraphics.drawRegion(img, srcX, srcY, width, height, Sprite.TRANS_ROT270,
								drawX + (width - height) / 2, drawY
										+ (height - width) / 2, Graphics.TOP | Graphics.LEFT);
						break;
					case 3:
						canvasGraphics.drawRegion(img, srcX, srcY, width, height, Sprite.TRANS_ROT90,
								drawX + (width - height) / 2, drawY
										+ (height - width) / 2, Graphics.TOP | Graphics.LEFT);
						break;
					}

					// The full-screen clip is restored after drawing. Transforms 6 and 7 draw
					// nothing.
					canvasGraphics.setClip(0, 0, GameCanvas.screenWidth,
							GameCanvas.screenHeight);
					return;
				}
			}
		}
	}

	/**
	 * Returns the cell's item to the inventory as type 3 with the cell level kept, then gives the
	 * slot a new empty 22-byte cell.
	 */
	public void unequip(Unit unit, int index) {
		session.metrics.addItem(unit.cells[index][0], 3, 1, unit.cells[index][1]);
		unit.cells[index] = null;
		unit.cells[index] = new byte[22];
	}

	/**
	 * Writes the item into the first cell from start whose id is 0 or less. With itemId 0 it
	 * instead marks every free cell from start with 126.
	 */
	public void fillSlot(byte[][] cells, byte itemId, byte level, int start) {
		if (start < 0) {
			start = 0;
		}

		for (int i = start; i < cells.length; i++) {
			if (cells[i][0] <= 0) {
				if (itemId != 0) {
					cells[i][0] = itemId;
					cells[i][1] = level;
					cells[i][2] = (byte) GameCanvas.readField(session.game.itemTable,
							itemId, 3, 0, null, false);
					cells[i][3] = (byte) GameCanvas.readField(session.game.itemTable,
							itemId, 5, 0, null, false);
					// Field 5 rises by 2 per level, so level 3 adds 6.
					cells[i][3] += level * 2;
					cells[i][4] = (byte) GameCanvas.readField(session.game.itemTable,
							itemId, 6, 0, null, false);
					cells[i][5] = (byte) GameCanvas.readField(session.game.itemTable,
							itemId, 7, 0, null, false);
					cells[i][6] = (byte) GameCanvas.readField(session.game.itemTable,
							itemId, 2, 0, null, false);

					if (cells[i][2] >= 8 && cells[i][2] <= 11) {
						cells[i][21] = 1;
					}

					byte effectId = (byte) GameCanvas.readField(session.game.itemTable,
							itemId, 4, 0, null, false);
					String text[] = { "" };

					GameCanvas.readField(session.game.effectTable, effectId, 1, 0,
							text, false);

					if (!text[0].equals("")) {
						// The first '/' part is either a plain number for index 9 or four '%'
						// values for 9, 16, 17 and 19. Each later part is a '%' triple stored from
						// index 10 in steps of 3.
						String parts[] = GameCanvas.split(text[0], '/');

						try {
							cells[i][9] = (byte) Integer.parseInt(parts[0]);
						} catch (Exception e) {
							e.printStackTrace();
							String values[] = GameCanvas.split(parts[0], '%');
							cells[i][9] = (byte) Integer.parseInt(values[0]);
							cells[i][16] = (byte) Integer.parseInt(values[1]);
							cells[i][17] = (byte) Integer.parseInt(values[2]);
							cells[i][19] = (byte) Integer.parseInt(values[3]);
						}

						int n = 0;

						for (int j = 1; j < parts.length; j++) {
							String values[] = GameCanvas.split(parts[j], '%');
							cells[i][10 + n * 3] = (byte) Integer.parseInt(values[0]);
							cells[i][10 + n * 3 + 1] = (byte) Integer.parseInt(values[1]);
							cells[i][10 + n * 3 + 2] = (byte) Integer.parseInt(values[2]);
							n++;
						}
					}

					// Written last, so it replaces whatever the first triple put at index 12.
					cells[i][12] = (byte) GameCanvas.readField(session.game.itemTable,
							itemId, 10, 0, null, false);
					return;
				}

				cells[i][0] = 126;
			}
		}
	}

	/**
	 * Returns the first member whose values[12] equals slot, or null.
	 */
	protected Unit findUnitBySlot(int slot, Metrics owner) {
		for (int i = 0; i < owner.members.size(); i++) {
			if (((Unit) owner.members.elementAt(i)).values[12] == slot) {
				return (Unit) owner.members.elementAt(i);
			}
		}

		return null;
	}

	/**
	 * Returns the first member whose attributes[20] equals kind, or null.
	 */
	protected Unit findUnitByKind(int kind, Metrics owner) {
		for (int i = 0; i < owner.members.size(); i++) {
			if (((Unit) owner.members.elementAt(i)).attributes[20] == kind) {
				return (Unit) owner.members.elementAt(i);
			}
		}

		return null;
	}

	/**
	 * For each grade, field 2 (which must be 0 to 4), it finds the level just at or below the
	 * given level and the first level above it among rows of the given type. It then returns every
	 * visible row at either level as {row, field 9, field 1}. Example: levels 1, 3 and 5 with
	 * level 4 return the rows at 3 and 5.
	 */
	public Vector listUnits(byte level, int type) {
		Vector vector = new Vector();
		int range[][] = new int[5][2];

		for (int i = 1; i < game.unitTable.size() / 2 - 1; i++) {
			int unitLevel = GameCanvas.readField(session.game.unitTable, i, 3,
					0, null, false);
			int grade = GameCanvas.readField(session.game.unitTable, i, 2, 0,
					null, false);

			if (type == GameCanvas.readField(session.game.unitTable, i, 1, 0,
					null, false)) {
				if (unitLevel <= level) {
					range[grade][0] = unitLevel;
				}

				if (unitLevel > level && range[grade][1] == 0) {
					range[grade][1] = unitLevel;
				}
			}
		}

		for (int i = 1; i < game.unitTable.size() / 2 - 1; i++) {
			int unitLevel = GameCanvas.readField(session.game.unitTable, i, 3,
					0, null, false);
			int grade = GameCanvas.readField(session.game.unitTable, i, 2, 0,
					null, false);
			int hidden = GameCanvas.readField(session.game.unitTable, i, 13, 0,
					null, false);

			if (type == GameCanvas.readField(session.game.unitTable, i, 1, 0,
					null, false)
					&& (unitLevel == range[grade][0] || unitLevel == range[grade][1])
					&& hidden == 0) {
				byte entry[] = new byte[3];
				entry[0] = (byte) i;
				entry[1] = (byte) GameCanvas.readField(game.unitTable, i, 9, 0,
						null, false);
				entry[2] = (byte) GameCanvas.readField(game.unitTable, i, 1, 0,
						null, false);
				vector.addElement(entry);
			}
		}

		return vector;
	}
}
