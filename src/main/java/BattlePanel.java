/*
 * Runs the battle turn by turn on the shared GameState. setType(3) arranges both sides and clears
 * the turn fields. update, called each frame, does nothing while turnPending is set or resetTimer
 * is positive. When pendingState is 0 the pressed key goes to choose; when actingSlot is 0 to 2 an
 * enemy strikes a random living party member after a short delay. attack and useItem finish
 * through endAction. Once battleFinished is set, finish adds up the rewards and shows a blocking
 * message, then leave restarts the stage stored in lastId.
 */
import javax.microedition.lcdui.Graphics;

/**
 * 战斗场景（场景0）的面板。类型3开始战斗；轮到队员时（pendingState 0）选攻击、物品或自动，再选目标；轮到敌人时它攻击一名队员；
 * 胜利后装着的水晶得经验，队员分经验，发金钱，回到原来的地图。kindTable 字段18为经验，19为金钱，20为攻击附带的状态。
 */
public class BattlePanel extends Panel {
	public static int resumeStep = 0;
	static final String[] commands = { "\u653b\u51fb", "\u7269\u54c1", "\u81ea\u52a8" };
	/**
	 * Index into enemySquad.members, not a slot number; attack receives the chosen member's
	 * values[12] slot instead.
	 */
	public byte targetIndex = 0;
	int command = 0;
	boolean choosingTarget = false;
	/**
	 * Enemy wait counter: the pre-increment lets the attack happen on the sixth eligible frame,
	 * then it resets.
	 */
	int delay = 0;

	public BattlePanel(GameState session) {
		super(session);
	}

	/** 类型3：排好双方站位，镜头对准战场，从第一回合开始 */
	public void setType(int type) {
		activeType = type;
		if (type == 3) {
			GameState s = this.session;
			// With tileSize[0] of 16 the y given is battleCenterY minus 192 minus 8, half of 24
			// tiles plus half a tile above the centre.
			s.layoutFormation(GameState.battleCenterY - 24 * GameState.tileSize[0] / 2 - GameState.tileSize[0] / 2,
					(byte) 0);
			s.placeBattleUnits();
			s.centerCamera(GameState.battleCenterX, GameState.battleCenterY, false, true);
			s.game.fillList(11, s.game.battleBackground, false);
			s.battleFinished = false;
			s.resultState = 0;
			s.turnIndex = -1;
			s.turnPending = true;
			s.pendingState = -1;
			activeType = -1;
		}
	}

	public void update(int frame, int stage) {
		GameState s = this.session;
		s.dirtyFlags |= 1;
		if (s.battleFinished) {
			finish();
			return;
		}
		if (s.turnPending || s.resetTimer > 0) {
			return;
		}
		if (s.pendingState == 0) {
			choose(s.game.getKey());
		} else if (s.actingSlot >= 0 && s.actingSlot < 3 && ++this.delay > 5) {
			this.delay = 0;
			Unit enemy = s.game.controller.findUnitBySlot(s.actingSlot, s.enemySquad);
			int alive = 0;
			for (int i = 0; i < s.battleParty.size(); i++) {
				if (!((Unit) s.battleParty.elementAt(i)).isDead()) {
					alive++;
				}
			}
			if (alive == 0) {
				endAction();
				return;
			}
			// Picks the pick-th living member. With pick 1 and members alive, dead, alive, the
			// dead one is skipped without decrementing because the && short-circuits, so the third
			// member is hit. pick is then -1, so no second attack follows.
			int pick = s.randomAbs(alive);
			for (int i = 0; i < s.battleParty.size(); i++) {
				Unit member = (Unit) s.battleParty.elementAt(i);
				if (!member.isDead() && pick-- == 0) {
					attack(enemy, member.values[12]);
				}
			}
		} else if (s.actingSlot >= 6 || s.actingSlot == -2) {
			s.resetTimer = 1;
		}
	}

	/** 上下选指令，5确定；选目标时左右换敌人 */
	void choose(int key) {
		GameState s = this.session;
		if (key == 0) {
			return;
		}
		s.game.clearKey();
		Unit unit = s.game.controller.findUnitBySlot(s.actingSlot, s.metrics);
		if (this.choosingTarget) {
			if (key == 52 || key == 54 || key == -3 || key == -4) {
				int step = key == 52 || key == -3 ? -1 : 1;
				int size = s.enemySquad.members.size();
				// Adding size keeps the modulo non-negative: index 0, step -1 and size 3 give 2.
				// The do-while moves at least once and skips dead enemies.
				do {
					this.targetIndex = (byte) ((this.targetIndex + step + size) % size);
				} while (((Unit) s.enemySquad.members.elementAt(this.targetIndex)).isDead());
			} else if (key == 53 || key == -5) {
				this.choosingTarget = false;
				attack(unit, ((Unit) s.enemySquad.members.elementAt(this.targetIndex)).values[12]);
			} else if (key == -7) {
				this.choosingTarget = false;
			}
		} else if (key == 50 || key == -1) {
			this.command = (this.command + commands.length - 1) % commands.length;
		} else if (key == 56 || key == -2) {
			this.command = (this.command + 1) % commands.length;
		} else if (key == 53 || key == -5) {
			if (this.command == 0) {
				this.choosingTarget = true;
				// Scanning downward leaves targetIndex at the lowest living index, so the first
				// living enemy is selected first.
				for (int i = s.enemySquad.members.size() - 1; i >= 0; i--) {
					if (!((Unit) s.enemySquad.members.elementAt(i)).isDead()) {
						this.targetIndex = (byte) i;
					}
				}
			} else if (this.command == 1) {
				// If no item qualifies, useItem does not call endAction and the member keeps the
				// turn.
				useItem(unit);
			} else {
				s.autoBattle = true;
				s.handleAutoAttack(unit);
			}
		}
	}

	/** 用第一件回复或增益物品，没有时什么也不做 */
	void useItem(Unit unit) {
		GameState s = this.session;
		for (int i = 0; i < s.metrics.commands.size(); i++) {
			byte[] entry = (byte[]) s.metrics.commands.elementAt(i);
			if (entry[1] == 4 || entry[1] == 5) {
				s.useItem(entry[0], unit, true);
				endAction();
				return;
			}
		}
	}

	/** 伤害为攻击减一半防御，上下浮动2，至少1；附带状态时三成机会让目标中三回合 */
	public void attack(Unit unit, int targetSlot) {
		GameState s = this.session;
		Unit target = s.game.controller.findUnitBySlot(targetSlot, targetSlot < 3 ? s.enemySquad : s.metrics);
		// Attack 20 against defence 15 gives 20 - 7 (integer half) = 13 plus the random term.
		// Attack 5 against defence 14 gives at most 0 with a term of ±2, which the clamp raises to
		// 1.
		int damage = unit.values[4] - target.values[5] / 2 + s.randomSigned(3);
		if (damage < 1) {
			damage = 1;
		}
		target.applyDamage(unit, damage, 0);
		// The attacker's kind id in attributes[20] selects the kindTable row; readField's fallback
		// of 0 means no status when the row or field is missing.
		int status = GameCanvas.readField(s.game.kindTable, unit.attributes[20], 20, 0, null, false);
		if (status > 0 && !target.isDead() && s.chance(30)) {
			target.attributes[56] = (byte) status;
			target.attributes[57] = 3;
		}
		endAction();
	}

	void endAction() {
		this.session.pendingState = -1;
		// Leaving pendingState 0 stops key input, and update stays idle while resetTimer is above
		// 0.
		this.session.resetTimer = 10;
	}

	/** 胜利：经验按敌人种类相加，升级画面确认后发金钱并回到原来的地图 */
	void finish() {
		GameState s = this.session;
		int exp = 0;
		int gold = 0;
		for (int i = 0; i < s.enemySquad.members.size(); i++) {
			Unit enemy = (Unit) s.enemySquad.members.elementAt(i);
			exp += GameCanvas.readField(s.game.kindTable, enemy.attributes[20], 18, 0, null, false);
			gold += GameCanvas.readField(s.game.kindTable, enemy.attributes[20], 19, 0, null, false);
		}
		for (int i = 0; i < s.metrics.members.size(); i++) {
			Unit member = (Unit) s.metrics.members.elementAt(i);
			for (int j = 0; j < member.cells.length; j++) {
				// Each cell with a positive first entry triggers addCrystalExp, with that entry as
				// its argument.
				if (member.cells[j][0] > 0) {
					s.addCrystalExp(member.cells[j][0]);
				}
			}
		}
		s.gainExperience(exp);
		s.handleInput();
		Metrics.score += gold;
		// show blocks inside Dialog.waitKey until a closing key, so leave runs only after the
		// message is dismissed.
		Dialog.of(s).show("\u6218\u6597\u80dc\u5229\uff01\u83b7\u5f97\u7ecf\u9a8c" + exp + "\uff0c\u91d1\u5e01" + gold + "\u3002",
				null, 2);
		leave();
	}

	void leave() {
		GameState s = this.session;
		s.battleFinished = false;
		s.autoBattle = false;
		s.clearPanels();
		s.game.controller.startStage(s.lastId, -1, -1, 0, false);
	}

	public void endTurn() {
		activeType = -1;
	}

	/** 全军覆没：显示失败后回到记录列表 */
	public void showDefeat(int type) {
		activeType = type;
		this.session.dirtyFlags |= 1;
		Dialog.of(this.session).show("\u5168\u519b\u8986\u6ca1\u2026\u2026", null, 2);
		activeType = -1;
		this.session.clearPanels();
		// Setting state 100 after the title has been passed makes GameCanvas.run drive the
		// save-slot list again.
		this.session.game.returnToMenu();
	}

	public void resume() {
		this.session.turnPending = true;
	}

	/** 轮到队员时在左上角列出指令，选目标时标出目标 */
	public void paint(Graphics g, int type) {
		GameState s = this.session;
		if (type == 2) {
			g.setColor(0);
			g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
			return;
		}
		if (s.pendingState != 0 || s.battleFinished) {
			return;
		}
		if (this.choosingTarget) {
			Unit target = (Unit) s.enemySquad.members.elementAt(this.targetIndex);
			// Shows the name and vitals[0], centred (anchor 17 is HCENTER|TOP) one line above the
			// sprite, and shifted into screen space by viewport[6] and viewport[7].
			GameCanvas.drawOutlinedString(target.name + " " + target.vitals[0], target.values[0] + s.viewport[6],
					target.values[1] + s.viewport[7] - target.heightOffset - GameCanvas.lineHeight, g, 16768256, 0, 1, 17);
			return;
		}
		Dialog.of(s).drawList(g, 8, 8, 60, commands.length * (GameCanvas.lineHeight + 4), commands, this.command, null);
	}

	/** 水晶说明：等级、crystalTable字段8的说明、装备效果（itemTable字段14）乘等级 */
	public static String describeCrystal(byte item, int level, byte detail, boolean brief, boolean owned) {
		String[] text = { "" };
		GameCanvas.readField(CatMID.instance.canvas.crystalTable, item, 8, 0, text, false);
		int effect = GameCanvas.readField(CatMID.instance.canvas.itemTable, item, 14, 0, null, false);
		return "Lv" + level + " " + text[0] + "\n\u6548\u679c+" + effect * level + "\n";
	}

	public static void drawText(Graphics g, String text, int x, int y, int width, int height, int gap,
			boolean center, int lines, short[] clip, boolean scroll) {
		Dialog.drawMarkup(g, text, x, y, width);
	}
}
