/*
 * Runs the map menu and holds the static panel rectangle it draws in. open sets menuState 1 and
 * shows the top list. show picks a page and calls build, which fills the parallel labels and ids
 * arrays. update moves focus and passes the focused id to choose, which acts and usually rebuilds.
 * What an id means depends on the page: a member index, an item id, a crystal id, an option line,
 * or a negative upgrade number. The equipment page lists the party first, so member is chosen
 * before its slots are read.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * 面板位置与当前面板类型（-1为没有面板），也是地图上的游戏菜单：左软键打开（menuState 1），上下选，5确定，右软键返回。
 */
public class Panel {
	/**
	 * Panel rectangle in screen pixels; paint draws the list inside it with a 10-pixel margin.
	 */
	public static short panelX;
	public static short panelY;
	public static short panelWidth;
	public static short panelHeight;
	public static int activeType = -1;
	public static byte[] message = new byte[10];
	static final String[] pages = { "\u7269\u54c1", "\u88c5\u5907", "\u6c34\u6676", "\u5956\u52b1", "\u5546\u5e97",
			"\u961f\u4f0d", "\u8bb0\u4e8b", "\u5b58\u6863", "\u8d2d\u4e70", "\u5236\u4f5c" };
	protected GameState session;
	/** -1为总菜单，其余为pages的序号 */
	int page = -1;
	/**
	 * show resets focus to 0 but build does not, so a shorter rebuilt list can leave focus past
	 * the end.
	 */
	int focus = 0;
	/** 选队员后要做的页，-1为不在选队员 */
	int memberFor = -1;
	Unit member;
	/**
	 * labels and ids are rebuilt together and have equal length; labels starts as the top-level
	 * page names.
	 */
	String[] labels = pages;
	int[] ids = new int[0];

	public Panel(GameState session) {
		this.session = session;
	}

	/** 状态变化后重画 */
	public void refreshStatus(int reason) {
		this.session.dirtyFlags |= 1;
	}

	public void open() {
		// close sets menuState back to 0 and marks the screen dirty.
		this.session.game.menuState = 1;
		show(-1);
	}

	void close() {
		this.session.game.menuState = 0;
		this.session.dirtyFlags |= 3;
	}

	void show(int page) {
		this.page = page;
		this.focus = 0;
		this.memberFor = page == 1 ? 0 : -1;
		build();
	}

	/** 按当前页生成各行文字，ids为各行对应的编号 */
	void build() {
		GameState s = this.session;
		Vector rows = new Vector();
		Vector keys = new Vector();
		// One-element out parameter: name[0] is read back after each readField call that is given
		// this array.
		String[] name = { "" };
		// Member selection takes priority over the page's own rows, so it lists the party both
		// after an item is picked on page 0 and before a member is picked on page 1.
		if (this.memberFor >= 0 || this.page == 5) {
			for (int i = 0; i < s.metrics.members.size(); i++) {
				Unit unit = (Unit) s.metrics.members.elementAt(i);
				rows.addElement(unit.name + " Lv" + unit.attributes[5] + " " + unit.vitals[0] + "/" + unit.vitals[2]);
				keys.addElement(new Integer(i));
			}
		} else if (this.page == -1) {
			for (int i = 0; i < pages.length; i++) {
				rows.addElement(pages[i]);
				keys.addElement(new Integer(i));
			}
		} else if (this.page == 0) {
			for (int i = 0; i < s.metrics.commands.size(); i++) {
				byte[] entry = (byte[]) s.metrics.commands.elementAt(i);
				// Only item types 4 and 5 are listed, and the count shown comes from itemCount,
				// not the stack's byte.
				if (entry[1] == 4 || entry[1] == 5) {
					GameCanvas.readField(s.game.itemTable, entry[0], 0, 0, name, false);
					rows.addElement(name[0] + " x" + s.itemCount(entry[0], true, entry[1]));
					keys.addElement(new Integer(entry[0]));
				}
			}
		} else if (this.page == 1) {
			// A slot id of 0 or below passes null to readField, so its row shows the preset "-".
			for (int i = 0; i < this.member.cells.length; i++) {
				name[0] = "-";
				GameCanvas.readField(s.game.itemTable, this.member.cells[i][0], 0, 0,
						this.member.cells[i][0] > 0 ? name : null, false);
				rows.addElement((i + 1) + ". " + name[0]);
				keys.addElement(new Integer(i));
			}
			name[0] = "-";
			GameCanvas.readField(s.game.weaponTable, this.member.attributes[14], 0, 0,
					this.member.attributes[14] > 0 ? name : null, false);
			rows.addElement("\u6b66\u5668 " + name[0]);
			// Id -1 marks the weapon row, which choose sends to the swapEquipment branch.
			keys.addElement(new Integer(-1));
		} else if (this.page == 2) {
			// Crystal id 0 is never listed; the level shown comes from crystalLevels, not
			// strategies[i][3].
			for (int i = 1; i < s.metrics.strategies.length; i++) {
				if (s.itemCount(i, false, 3) > 0) {
					GameCanvas.readField(s.game.crystalTable, i, 0, 0, name, false);
					rows.addElement(name[0] + " Lv" + s.crystalLevels[i][0] + " x" + s.itemCount(i, false, 3));
					keys.addElement(new Integer(i));
				}
			}
		} else if (this.page == 4) {
			// Goods depend on the first member's level, so this page needs a non-empty party.
			Unit leader = (Unit) s.metrics.members.elementAt(0);
			Vector goods = s.game.controller.listUnits(leader.attributes[5], 4);
			for (int i = 0; i < goods.size(); i++) {
				byte[] entry = (byte[]) goods.elementAt(i);
				GameCanvas.readField(s.game.unitTable, entry[0], 0, 0, name, false);
				rows.addElement(name[0] + " " + entry[1]);
				keys.addElement(new Integer(entry[0]));
			}
			// Upgrade rows get ids -1 to -4, which buy turns back into upgrades 0 to 3.
			for (int i = 0; i < 4; i++) {
				rows.addElement("\u5347\u7ea7" + (i + 1));
				keys.addElement(new Integer(-1 - i));
			}
		} else if (this.page == 8) {
			String[] options = GameCanvas.split(s.game.texts[6], '\n');
			for (int i = 1; i < options.length; i++) {
				if (!options[i].equals("")) {
					rows.addElement(options[i]);
					keys.addElement(new Integer(i));
				}
			}
		} else if (this.page == 6) {
			for (int i = 0; i < s.game.notes.size(); i++) {
				String entry = (String) s.game.notes.elementAt(i);
				// Only text after the first slashChar is shown; with no slash indexOf gives -1 and
				// the whole note shows.
				rows.addElement(entry.substring(entry.indexOf(s.slashChar) + 1));
				keys.addElement(new Integer(i));
			}
		}
		this.labels = new String[rows.size()];
		rows.copyInto(this.labels);
		this.ids = new int[keys.size()];
		for (int i = 0; i < this.ids.length; i++) {
			this.ids[i] = ((Integer) keys.elementAt(i)).intValue();
		}
		s.dirtyFlags |= 3;
	}

	public void update(int key) {
		GameState s = this.session;
		// Key 0 means no key; any other key is cleared even if it triggers nothing.
		if (key == 0) {
			return;
		}
		s.game.clearKey();
		// While a detail view is showing, the next key only closes it.
		if (s.showingDetail) {
			s.showingDetail = false;
		} else if (key == 50 || key == -1) {
			// Up wraps to the last row: with 5 rows and focus 0, (0 + 5 - 1) % 5 = 4. An empty
			// list keeps focus at 0.
			this.focus = this.labels.length == 0 ? 0 : (this.focus + this.labels.length - 1) % this.labels.length;
		} else if (key == 56 || key == -2) {
			this.focus = this.labels.length == 0 ? 0 : (this.focus + 1) % this.labels.length;
		} else if (key == -7) {
			if (this.page == -1) {
				close();
			} else {
				show(-1);
			}
		} else if ((key == 53 || key == -5) && this.focus < this.ids.length) {
			choose(this.ids[this.focus]);
		}
		s.dirtyFlags |= 3;
	}

	void choose(int id) {
		GameState s = this.session;
		GameController c = s.game.controller;
		if (this.memberFor >= 0) {
			this.member = (Unit) s.metrics.members.elementAt(id);
			int item = this.memberFor;
			this.memberFor = -1;
			if (this.page == 0) {
				s.useItem((byte) item, this.member, true);
			}
			build();
		} else if (this.page == -1 && id == 3) {
			s.claimReward();
		} else if (this.page == -1 && id == 7) {
			// The party record copies the first member's level before it is saved.
			s.metrics.attributes[5] = ((Unit) s.metrics.members.elementAt(0)).attributes[5];
			// saveSettings runs only if saveGame succeeds, and the dialog appears only if both
			// return true.
			if (c.saveGame(1) && s.saveSettings()) {
				Dialog.of(s).show(GameState.saveSlots[2], null, 2);
			}
		} else if (this.page == -1 && id == 9) {
			close();
			s.showingCredits = true;
		} else if (this.page == -1) {
			show(id);
		} else if (this.page == 0) {
			this.memberFor = id;
			build();
		} else if (this.page == 1 && id >= 0) {
			// A filled slot is emptied; an empty one takes one of the lowest-numbered crystal
			// held, and that crystal's count drops by one.
			if (this.member.cells[id][0] > 0) {
				c.unequip(this.member, id);
			} else {
				for (int i = 1; i < s.metrics.strategies.length; i++) {
					if (s.itemCount(i, false, 3) > 0) {
						s.metrics.addItem(i, 3, -1, s.metrics.strategies[i][3]);
						c.fillSlot(this.member.cells, (byte) i, s.metrics.strategies[i][3], id);
						break;
					}
				}
			}
			build();
		} else if (this.page == 1) {
			// Swapping in 0 removes the weapon; if one was held it goes back to stock as type 1,
			// otherwise the first type-1 stack is equipped and decremented.
			int old = c.swapEquipment(this.member, 0, 0);
			if (old > 0) {
				s.metrics.addItem(old, 1, 1, 0);
			} else {
				for (int i = 0; i < s.metrics.commands.size(); i++) {
					byte[] entry = (byte[]) s.metrics.commands.elementAt(i);
					if (entry[1] == 1) {
						c.swapEquipment(this.member, 0, entry[0]);
						s.metrics.addItem(entry[0], 1, -1, 0);
						break;
					}
				}
			}
			build();
		} else if (this.page == 2) {
			s.detailItem = (byte) id;
			s.detailLevel = (byte) s.crystalLevels[id][0];
			s.showingDetail = true;
		} else if (this.page == 4) {
			buy(id);
		} else if (this.page == 8 && s.game.purchaseCounts[id] > 0) {
			c.grantItem(id);
		} else if (this.page == 8) {
			c.useItem(id);
		} else if (this.page == 5 && id > 0) {
			Unit unit = (Unit) s.metrics.members.elementAt(id);
			if (Dialog.of(s).confirm(unit.name + "\u79bb\u961f\u5417\uff1f", 2)) {
				s.changeSquad(unit.attributes[20], 0, 1);
			}
			build();
		}
	}

	/** 商店：编号为负时是第-id-1种升级 */
	void buy(int id) {
		GameState s = this.session;
		GameController c = s.game.controller;
		// Example: id -1 becomes upgrade 0 and id -4 upgrade 3; on failure the dialog shows
		// c.needed.
		if (id < 0) {
			if (!c.buyUpgrade(-id - 1)) {
				Dialog.of(s).show("\u8fd8\u5dee" + c.needed + "\u70b9\u3002", null, 2);
			}
			return;
		}
		// Unit table field 9 is the price; the item added takes its id from field 10 and its type
		// from field 1.
		int price = GameCanvas.readField(s.game.unitTable, id, 9, 0, null, false);
		if (c.canAfford(price)) {
			Metrics.score -= price;
			s.metrics.addItem(GameCanvas.readField(s.game.unitTable, id, 10, 0, null, false),
					GameCanvas.readField(s.game.unitTable, id, 1, 0, null, false), 1, 0);
		}
		build();
	}

	/** 菜单框，第一行显示金钱 */
	public void paint(Graphics g) {
		// One extra line of lineHeight + 4 pixels is kept below the rows for the gold line.
		int height = (this.labels.length + 1) * (GameCanvas.lineHeight + 4);
		Dialog.of(this.session).drawList(g, panelX + 10, panelY + 10, panelWidth - 20, height, this.labels, this.focus,
				null);
		// Centred under the last row; anchor 17 is HCENTER | TOP.
		GameCanvas.drawOutlinedString("\u91d1\u5e01 " + Metrics.score, panelX + panelWidth / 2,
				panelY + 10 + this.labels.length * (GameCanvas.lineHeight + 4), g,
				16768256, 0, 1, 17);
	}
}
