/*
 * Runs the game loop on its own thread. About every 60 ms it calls the controller's title step
 * once, drives the four-row save-slot list, or in state 101 passes scripted or pressed keys to the
 * menu panel and advances the GameState; it then repaints synchronously. The constructor loads the
 * text files, the sprite description, all images and the weapon and crystal tables once, then
 * resetGame builds a fresh GameState, GameController and menu around them. Input lives in one key
 * field, written by keyPressed and keyRepeated and consumed by clearKey, which Dialog's blocking
 * wait shares. Static helpers split and wrap text, parse pipe-separated tables, serialize arrays
 * and decode the packed sprite numbers that loadSprites builds for drawShape.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** 画布：主循环、按键、资源与文字表 */
public class GameCanvas extends Canvas implements Runnable {
	public static short screenWidth;
	public static short screenHeight;
	public static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
	/**
	 * Font height plus 2; rows in lists and dialogs are spaced from this value.
	 */
	public static int lineHeight = font.getHeight() + 2;
	/** 100为开始菜单（先是标题，选过后是记录列表），101为游戏中 */
	public static byte state = 100;
	public static String[] billingTexts = new String[2];
	public static boolean twoPageText = false;
	public static boolean appendSmsCode = false;
	public static boolean paymentDone = false;
	public static String smsCommand = "";
	public static String smsNumber = "";
	public static String gameCode = "";
	public static String deviceCode = "";
	public static int money = 0;
	public static int unitPrice = 20;
	public static int freeCount = 0;

	public String[] texts = new String[13];
	public String[][] levelFiles = new String[6][];
	public GameState session;
	public GameController controller;
	public Panel menu;
	public boolean running = true;
	public int frameCount = 0;
	/**
	 * Single key slot: a newer press overwrites an unread one, and 0 means none. Dialog.waitKey
	 * reads and clears the same slot.
	 */
	int key = 0;
	public int leftSoftKey = -6;
	public int rightSoftKey = -7;
	public int softKeyMode = 0;
	int[] softKeys = { -6, -7 };
	public int pauseState = 0;

	public Image[] images = new Image[10];
	public int overrideImage = 0;
	/**
	 * Two packed ints for each C line of /sprites.txt, built by loadSprites.
	 */
	public int[] spriteCoords;
	public int[][] spriteShapes;
	/**
	 * One entry per A line, holding shape numbers as [action][frame].
	 */
	public short[][][] animations;
	public int[] animationFlags;
	/**
	 * One Object[]{Integer id, short[] frames} per L line; fillList copies entries from here.
	 */
	Vector spriteSets = new Vector();

	public Vector backgroundSprites = new Vector();
	public Vector glyphSprites = new Vector();
	public Vector uiSprites = new Vector();
	public Vector items = new Vector();
	public Vector keyList = new Vector();
	public Vector gemList = new Vector();
	public Vector coinList = new Vector();
	public Vector chestList = new Vector();
	public Vector spellList = new Vector();
	public Vector trapList = new Vector();
	public Vector stageList = new Vector();
	public Vector battleBackground = new Vector();
	public Vector mapTiles = new Vector();
	public Vector greenDigits = new Vector();
	public Vector redDigits = new Vector();
	public Vector whiteDigits = new Vector();

	public Vector itemTable = new Vector();
	public Vector kindTable = new Vector();
	public Vector unitTable = new Vector();
	public Vector skillTable = new Vector();
	public Vector effectTable = new Vector();
	public Vector weaponTable = new Vector();
	public Vector crystalTable = new Vector();

	public Vector notes = new Vector();
	public Vector inventory = new Vector();
	public Vector unlocked = new Vector();
	public Vector cutsceneIds = new Vector();
	public Vector darkSceneIds = new Vector();

	public String baseLevelName = "";
	public short[] baseResourceIds;
	public short[][] baseAnimationIds;
	public byte[] baseTileMetrics;
	public int[] baseTileIndexMap;
	public String[][] baseSceneTexts;
	public int[][] baseSceneScripts;
	public short[] pauseImage = new short[0];
	public short[] hintImage = new short[0];
	public byte[] sceneData;

	public byte[] settings = new byte[16];
	public byte[] purchaseCounts = new byte[20];
	public byte[] shownTips = new byte[8];
	public int[] stats = new int[12];
	public int[] slotCounts = new int[4];
	public int slot = 0;
	public int countdown = 0;
	public int purchaseMultiplier = 1;
	public byte purchaseId = 0;
	public int points = 0;
	public int lifeCount = -1;
	public long now = 0;
	public long tickCount = 0;
	public int selectedIndex = 0;

	public byte menuChoice = 0;
	public int focusIndex = 0;
	public byte cursorRow = -1;
	public byte cursorCol = -1;
	public boolean levelFlag = false;
	boolean titleDone = false;
	public byte startMap = 1;
	public byte startPoint = 0;
	public int saveSlot = 0;
	public int menuState = 0;
	/**
	 * -1 when no dialog is open; Dialog.waitKey sets it to the dialog mode and later restores it.
	 */
	public int dialogId = -1;
	public int scriptId = -1;
	public int loadingTimer = 0;
	public boolean loading = false;
	public int loadingProgress = 0;
	/**
	 * -1 hides the loading bar; from 0 upward paint draws only the bar.
	 */
	public int progress = -1;
	public boolean fading = false;
	public int frameFlags = 0;
	public int gameState = 0;
	public int bossIndex = -1;
	public int lastLevel = 0;
	public int levelLimit = 30;
	public int levelStep = 5;
	public boolean hasPendingKey = false;
	public String pendingKey;
	public boolean dirty = false;
	public int pending = 0;
	public int autoDelay = 0;
	public int timer = 0;
	public boolean resumeBattle = false;
	public int npcX = 0;
	public int npcY = 0;
	public int messageIcon = 0;
	public int messageIconSet = 0;

	public GameCanvas() {
		// Full-screen mode is set before reading the size, so width and height are read for the
		// full-screen canvas.
		setFullScreenMode(true);
		screenWidth = (short) getWidth();
		screenHeight = (short) getHeight();
		for (int i = 0; i < this.texts.length; i++) {
			this.texts[i] = readText("/text" + i + ".txt");
		}
		billingTexts[0] = readText("/billing0.txt");
		billingTexts[1] = readText("/billing1.txt");
		// The line count of text 5 also sizes the GameState in resetGame.
		this.levelFiles[5] = split(this.texts[5], '\n');
		// Must run before fillList, which copies from spriteSets.
		loadSprites();
		short[] all = new short[this.images.length];
		for (short i = 0; i < all.length; i++) {
			all[i] = i;
		}
		// Ids 0 to 9 in mode 1 load every image slot from /img<id>.png.
		loadResources(all, 1);
		buildTable(5, this.weaponTable);
		buildTable(6, this.crystalTable);
		fillList(1, this.uiSprites, false);
		fillList(4, this.backgroundSprites, false);
		// All three digit lists copy the same set 7 entries and share its frame array.
		fillList(7, this.greenDigits, false);
		fillList(7, this.redDigits, false);
		fillList(7, this.whiteDigits, false);
		resetGame();
	}

	/** 重建会话并读取设置与计费配置 */
	public void resetGame() {
		// GameState drops texts[8] once it has split it, so a new session reads it again.
		this.texts[8] = readText("/text8.txt");
		// The controller and the menu take the new session, so it is built first; settings and pay
		// config then load into it.
		this.session = new GameState(this, this.levelFiles[5].length);
		this.controller = new GameController(this, this.session);
		this.controller.ensureCollections();
		this.menu = new Panel(this.session);
		this.session.loadSettings();
		this.session.loadPayConfig();
	}

	public void run() {
		while (this.running) {
			long start = System.currentTimeMillis();
			// The first pass in state 100 calls controller.handleInput once; later passes run the
			// save-slot list.
			if (state == 100 && !this.titleDone) {
				this.controller.handleInput();
				this.titleDone = true;
			} else if (state == 100) {
				handleSlotList();
			} else if (state == 101) {
				// A nonzero scripted command replaces the pressed key for this frame.
				int scripted = this.session.nextScriptCommand();
				if (scripted != 0) {
					this.key = scripted;
				}
				this.frameCount++;
				if (this.menuState == 1) {
					this.menu.update(getKey());
				}
				this.session.update(this.frameCount);
			}
			repaintNow();
			// Paces frames to about 60 ms: a 15 ms frame sleeps 45 ms, and a frame over 60 ms does
			// not sleep.
			long spent = System.currentTimeMillis() - start;
			if (spent < 60) {
				sleep((int) (60 - spent));
			}
		}
	}

	/** 记录列表：0新游戏，1删除记录，其余读取记录 */
	void handleSlotList() {
		int code = getKey();
		if (code == 50 || code == -1) {
			// Adding 3 moves up with wrap over the four rows, so 0 becomes 3.
			this.focusIndex = (this.focusIndex + 3) % 4;
		} else if (code == 56 || code == -2) {
			this.focusIndex = (this.focusIndex + 1) % 4;
		} else if (code == 53 || code == -5 || code == -6) {
			clearKey();
			if (this.focusIndex == 0) {
				this.session.newGame();
				this.session.unitStats[2] = 1;
				// startPoint holds two digits for the stage start; 23 passes 2 and 3.
				this.controller.startStage(this.startMap, this.startPoint / 10, this.startPoint % 10, 0, false);
				state = 101;
			} else if (this.focusIndex == 1) {
				this.session.loadGame(true);
			} else if (this.session.loadGame(false) == 1) {
				this.session.unitStats[2] = 1;
			}
		}
		// Clearing the key every frame means each press acts once, and keyRepeated supplies the
		// repeats.
		clearKey();
	}

	protected void paint(Graphics g) {
		if (this.progress >= 0) {
			g.setColor(0);
			g.fillRect(0, 0, screenWidth, screenHeight);
			g.setColor(16777215);
			g.drawRect(20, screenHeight / 2 - 4, screenWidth - 40, 8);
			// Clamped at 100. With a 240-pixel screen and progress 50, the bar fills 100 of its
			// 200 pixels.
			g.fillRect(20, screenHeight / 2 - 4, (screenWidth - 40) * Math.min(this.progress, 100) / 100, 8);
			return;
		}
		if (state == 100 && !this.titleDone) {
			this.controller.drawBackground(g);
		} else if (state == 100) {
			g.setColor(0);
			g.fillRect(0, 0, screenWidth, screenHeight);
			this.controller.drawMenu(g, Panel.panelX, Panel.panelY, Panel.panelWidth, Panel.panelHeight, null,
					GameState.saveSlots, true);
		} else {
			this.session.paint(g);
			if (this.menuState == 1 && !this.session.showingDetail) {
				this.menu.paint(g);
			}
		}
		// Drawn last so the dialog lies over every other screen.
		if (this.dialogId != -1) {
			Dialog.of(this.session).paint(g);
		}
	}

	protected void keyPressed(int code) {
		this.key = code;
	}

	protected void keyRepeated(int code) {
		this.key = code;
	}

	public int getKey() {
		return this.key;
	}

	public void clearKey() {
		this.key = 0;
	}

	public void sleep(int ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
		}
	}

	public void repaintNow() {
		repaint();
		serviceRepaints();
	}

	public void drawProgressFrame() {
		repaintNow();
		sleep(40);
	}

	/** 记录列表的光标放到第row行，-1为第一行 */
	public void setCursor(int row, int col) {
		this.focusIndex = row < 0 ? 0 : row;
	}

	public void returnToMenu() {
		state = 100;
	}

	/** UTF-8 文字资源，没有时为空串 */
	String readText(String name) {
		InputStream is = getClass().getResourceAsStream(name);
		if (is == null) {
			return "";
		}
		try {
			ByteArrayOutputStream data = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int n;
			// All bytes are collected before decoding, so a UTF-8 character split across two
			// 1024-byte reads still decodes.
			while ((n = is.read(buffer)) > 0) {
				data.write(buffer, 0, n);
			}
			is.close();
			return new String(data.toByteArray(), "UTF-8");
		} catch (IOException e) {
			return "";
		}
	}

	/** 按分隔符切分，保留空段；末尾的换行不产生空段 */
	public static String[] split(String text, char separator) {
		Vector parts = new Vector();
		int start = 0;
		for (int i = 0; i <= text.length(); i++) {
			if (i == text.length() || text.charAt(i) == separator) {
				String part = text.substring(start, i);
				if (separator == '\n' && part.endsWith("\r")) {
					part = part.substring(0, part.length() - 1);
				}
				// Examples: "a\nb\n" gives [a, b], "a\n\nb" gives [a, "", b], and "" gives [""].
				// With a newline separator, a trailing \r is also cut from each part.
				if (i < text.length() || part.length() > 0 || parts.size() == 0) {
					parts.addElement(part);
				}
				start = i + 1;
			}
		}
		String[] result = new String[parts.size()];
		parts.copyInto(result);
		return result;
	}

	/** 文字的第index行，越界时为空串 */
	public String getField(String text, int index) {
		// Splits the whole text on each call.
		String[] lines = split(text, '\n');
		return index >= 0 && index < lines.length ? lines[index] : "";
	}

	public String getText(int text, int index) {
		return getField(this.texts[text], index);
	}

	/** 用args依次替换%s */
	public String format(String text, String[] args) {
		for (int i = 0; i < args.length; i++) {
			// Each search starts from the beginning: "%s has %s" with {A, 3} gives "A has 3".
			// Extra args are ignored and unmatched %s stay as they are.
			int at = text.indexOf("%s");
			if (at < 0) {
				break;
			}
			text = text.substring(0, at) + args[i] + text.substring(at + 2);
		}
		return text;
	}

	/** 按宽度折行，换行符另起一行 */
	public String[] wrapText(String text, int width, boolean keepEmpty, int start, boolean trim) {
		Vector lines = new Vector();
		String[] paragraphs = split(text.substring(start), '\n');
		for (int p = 0; p < paragraphs.length; p++) {
			String rest = trim ? paragraphs[p].trim() : paragraphs[p];
			// An empty paragraph gives an empty line only when keepEmpty is set.
			if (rest.length() == 0 && keepEmpty) {
				lines.addElement("");
			}
			while (rest.length() > 0) {
				// Greedy fit starting at one character, so a character wider than width still
				// forms its own line and the loop always advances. If only 4 characters fit, a
				// 10-character paragraph becomes lines of 4, 4 and 2.
				int n = 1;
				while (n < rest.length() && font.stringWidth(rest.substring(0, n + 1)) <= width) {
					n++;
				}
				lines.addElement(rest.substring(0, n));
				rest = rest.substring(n);
			}
		}
		String[] result = new String[lines.size()];
		lines.copyInto(result);
		return result;
	}

	/** 表格每行占两项：字段文字String[]与数值int[]，第0行为表头 */
	public void buildTable(int id, Vector table) {
		table.removeAllElements();
		// Row r lands at elements 2r and 2r+1, which readField relies on.
		String[] rows = split(readText("/table" + id + ".txt"), '\n');
		for (int r = 0; r < rows.length; r++) {
			String[] fields = split(rows[r], '|');
			int[] values = new int[fields.length];
			for (int f = 0; f < fields.length; f++) {
				try {
					// Values are trimmed before parsing and non-numbers become 0, while the text
					// fields keep their spaces: "3| a |12" gives values 3, 0 and 12.
					values[f] = Integer.parseInt(fields[f].trim());
				} catch (NumberFormatException e) {
					values[f] = 0;
				}
			}
			table.addElement(fields);
			table.addElement(values);
		}
	}

	/** 读表格字段：text不为null时放入文字，返回数值，缺项返回fallback */
	public static int readField(Vector table, int id, int field, int fallback, String[] text, boolean raw) {
		// Row id needs element id*2+1, so id 3 requires at least 8 elements. A negative id, a
		// short table or a field past the row returns fallback.
		if (id < 0 || id * 2 + 1 >= table.size()) {
			return fallback;
		}
		String[] fields = (String[]) table.elementAt(id * 2);
		int[] values = (int[]) table.elementAt(id * 2 + 1);
		if (field >= fields.length) {
			return fallback;
		}
		if (text != null) {
			text[0] = fields[field];
		}
		return values[field];
	}

	public static boolean intersects(short[] a, short[] b) {
		// Boxes are {left, top, right, bottom}; with strict comparisons {0,0,10,10} and
		// {10,0,20,10} do not overlap.
		return a[0] < b[2] && b[0] < a[2] && a[1] < b[3] && b[1] < a[3];
	}

	/** type 0为String[]，1为int[]，2为short[]；count为0时先读长度 */
	public static Object readArray(DataInputStream in, int count, int type) throws IOException {
		if (count == 0) {
			// Reads the short length prefix that writeArray writes; any type other than 0 or 1
			// reads shorts.
			count = in.readShort();
		}
		if (type == 0) {
			String[] result = new String[count];
			for (int i = 0; i < count; i++) {
				result[i] = in.readUTF();
			}
			return result;
		} else if (type == 1) {
			int[] result = new int[count];
			for (int i = 0; i < count; i++) {
				result[i] = in.readInt();
			}
			return result;
		}
		short[] result = new short[count];
		for (int i = 0; i < count; i++) {
			result[i] = in.readShort();
		}
		return result;
	}

	public static void writeArray(DataOutputStream out, int[] data, int type) throws IOException {
		// The length prefix is a short, matching readArray with count 0.
		out.writeShort(data.length);
		for (int i = 0; i < data.length; i++) {
			out.writeInt(data[i]);
		}
	}

	public static void writeArray(DataOutputStream out, short[] data, int type) throws IOException {
		out.writeShort(data.length);
		for (int i = 0; i < data.length; i++) {
			out.writeShort(data[i]);
		}
	}

	/**
	 * /sprites.txt：C图块 {图片, x, y, 宽, 高, 变换}；S帧 {图块,x偏移,y偏移 ...，T帧时倍数}；L列表 {编号, 帧...}；A动画
	 * {标志 | 动作帧 ; 动作帧 ...}
	 */
	void loadSprites() {
		String[] lines = split(readText("/sprites.txt"), '\n');
		Vector coords = new Vector();
		Vector shapes = new Vector();
		Vector anims = new Vector();
		Vector flags = new Vector();
		for (int i = 0; i < lines.length; i++) {
			// Words are split on single spaces and empty words are kept, so fields need exactly
			// one space between them. A blank line gives [""] and matches no tag.
			String[] words = split(lines[i].trim(), ' ');
			if (words[0].equals("C")) {
				int[] v = new int[6];
				for (int j = 0; j < 6; j++) {
					v[j] = Integer.parseInt(words[j + 1]);
				}
				// The image goes in the top byte, and x and y are biased by 2048 so values from
				// -2048 to 2047 fit 12 bits each. The second int holds transform, width and
				// height. Image 1 at (10, 20) packs as 1<<24 | 2058<<12 | 2068.
				coords.addElement(new int[] { v[0] << 24 | v[1] + 2048 << 12 | v[2] + 2048, v[5] << 24 | v[3] << 12 | v[4] });
			} else if (words[0].equals("S")) {
				int[] parts = new int[words.length - 1];
				for (int j = 1; j < words.length; j++) {
					if (words[j].charAt(0) == 'T') {
						// T entries are stored negative, with the top bit set and the T value from
						// bit 26 upward, so drawShape skips them and frameInfo returns them.
						parts[j - 1] = 0x80000000 | Integer.parseInt(words[j].substring(1)) << 26;
					} else {
						String[] p = split(words[j], ',');
						// The tile number starts at bit 20, and the offsets are biased by 512 into
						// 10 bits each. "3,-4,6" packs as 3<<20 | 508<<10 | 518, which drawShape
						// draws at x-4, y+6.
						parts[j - 1] = Integer.parseInt(p[0]) << 20 | Integer.parseInt(p[1]) + 512 << 10
								| Integer.parseInt(p[2]) + 512;
					}
				}
				shapes.addElement(parts);
			} else if (words[0].equals("L")) {
				// words[1] is the list id; the remaining words are frame numbers.
				short[] bank = new short[words.length - 2];
				for (int j = 2; j < words.length; j++) {
					bank[j - 2] = (short) Integer.parseInt(words[j]);
				}
				this.spriteSets.addElement(new Object[] { new Integer(Integer.parseInt(words[1])), bank });
			} else if (words[0].equals("A")) {
				// Actions follow the first '|' and are separated by ';'. The flag value is
				// words[1], so it must be a separate word before the '|'.
				String[] actions = split(lines[i].substring(lines[i].indexOf('|') + 1), ';');
				short[][] frames = new short[actions.length][];
				for (int a = 0; a < actions.length; a++) {
					String[] ids = split(actions[a].trim(), ' ');
					frames[a] = new short[ids.length];
					for (int j = 0; j < ids.length; j++) {
						frames[a][j] = (short) Integer.parseInt(ids[j]);
					}
				}
				anims.addElement(frames);
				flags.addElement(new Integer(Integer.parseInt(words[1])));
			}
		}
		this.spriteCoords = new int[coords.size() * 2];
		for (int i = 0; i < coords.size(); i++) {
			// C entry k occupies spriteCoords[2k] and spriteCoords[2k+1].
			System.arraycopy((int[]) coords.elementAt(i), 0, this.spriteCoords, i * 2, 2);
		}
		this.spriteShapes = new int[shapes.size()][];
		shapes.copyInto(this.spriteShapes);
		this.animations = new short[anims.size()][][];
		anims.copyInto(this.animations);
		this.animationFlags = new int[flags.size()];
		for (int i = 0; i < flags.size(); i++) {
			this.animationFlags[i] = ((Integer) flags.elementAt(i)).intValue();
		}
	}

	/** 列表{编号, 帧表}；disable为true时清空 */
	public void fillList(int id, Vector list, boolean disable) {
		list.removeAllElements();
		if (disable) {
			return;
		}
		for (int i = 0; i < this.spriteSets.size(); i++) {
			Object[] set = (Object[]) this.spriteSets.elementAt(i);
			if (((Integer) set[0]).intValue() == id) {
				// Every set with this id adds an id-frames pair, but drawGlyph reads only element
				// 1, the first of them.
				list.addElement(set[0]);
				list.addElement(set[1]);
			}
		}
	}

	public void releaseResource(Vector list, int mode) {
		list.removeAllElements();
	}

	/** 模式0和2释放图片，其余载入 */
	public void loadResources(short[] ids, int mode) {
		for (int i = 0; ids != null && i < ids.length; i++) {
			// Ids outside the ten image slots are skipped.
			if (ids[i] < 0 || ids[i] >= this.images.length) {
				continue;
			}
			if (mode == 0 || mode == 2) {
				this.images[ids[i]] = null;
			} else if (this.images[ids[i]] == null) {
				try {
					this.images[ids[i]] = Image.createImage("/img" + ids[i] + ".png");
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/** 画列表第frame帧的第part块，part为-1时画全部 */
	public void drawGlyph(Graphics g, Vector list, int x, int y, int frame, int part, short[] clip) {
		if (list.size() < 2) {
			return;
		}
		short[] bank = (short[]) list.elementAt(1);
		// frame wraps modulo the frame count.
		drawShape(g, bank[frame % bank.length], x, y, part, clip);
	}

	void drawShape(Graphics g, int shape, int x, int y, int part, short[] clip) {
		int[] parts = this.spriteShapes[shape];
		for (int i = 0; i < parts.length; i++) {
			// Negative entries are frame info, not tiles; a part of 0 or more picks a single entry
			// by index.
			if (parts[i] >= 0 && (part < 0 || part == i)) {
				// Unpacks the tile (11 bits from bit 20) and removes the 512 bias from both
				// offsets.
				this.controller.drawSprite(g, parts[i] >> 20 & 0x7ff, x + (parts[i] >> 10 & 0x3ff) - 512,
						y + (parts[i] & 0x3ff) - 512, clip, 0, screenWidth, screenHeight);
			}
		}
	}

	public void drawFrame(Graphics g, short[] frames, int x, int y, int frame, int part, short[] clip) {
		if (frames.length > 0) {
			drawShape(g, frames[frame % frames.length], x, y, part, clip);
		}
	}

	/** 帧里的负数项为帧信息，没有时返回-1 */
	public int frameInfo(short frame) {
		// Returns the first negative entry, such as a packed T entry.
		int[] parts = this.spriteShapes[frame];
		for (int i = 0; i < parts.length; i++) {
			if (parts[i] < 0) {
				return parts[i];
			}
		}
		return -1;
	}

	public static void drawOutlinedString(String text, int x, int y, Graphics g, int color, int outline, int width,
			int anchor) {
		g.setFont(font);
		// Four copies offset by width in the outline colour, then the text on top in color.
		g.setColor(outline);
		g.drawString(text, x - width, y, anchor);
		g.drawString(text, x + width, y, anchor);
		g.drawString(text, x, y - width, anchor);
		g.drawString(text, x, y + width, anchor);
		g.setColor(color);
		g.drawString(text, x, y, anchor);
	}

	/** back为-1时不填充 */
	public void drawBox(Graphics g, int x, int y, int width, int height, int back, int border, int arc) {
		if (back != -1) {
			g.setColor(back);
			g.fillRoundRect(x, y, width, height, arc, arc);
		}
		g.setColor(border);
		g.drawRoundRect(x, y, width, height, arc, arc);
	}

	public void fillRoundPanel(Graphics g, int x, int y, int width, int height, int border, int fill, int arc) {
		// A border of -1 reuses the fill colour.
		drawBox(g, x, y, width, height, fill, border == -1 ? fill : border, arc);
	}
	public static String channelId() {
		return PayInfo.channelId == null ? "" : PayInfo.channelId;
	}

	/** 每条短信的价格（元），unitPrice以角为单位 */
	public static String priceString(boolean withUnit) {
		// Integer division by 10: 20 gives "2", and 25 also gives "2".
		return unitPrice / 10 + (withUnit ? "\u5143" : "");
	}

	public void setSoftKeys(int left, int right) {
		this.softKeys[0] = left;
		this.softKeys[1] = right;
	}

	public void setPauseState(int pause) {
		this.pauseState = pause;
	}

	public void refreshHud() {
		this.session.dirtyFlags |= 1;
	}

	public void dimScreen(Graphics g, int alpha) {
		// The colour passed has alpha in the top byte and zero RGB.
		this.controller.fillArea(g, 0, 0, screenWidth, screenHeight, alpha << 24);
	}

	public void drawPanelFrame(Graphics g, int style, int arc, int x, int y, int width, int height) {
		drawBox(g, x, y, width, height, -1, 16545536, arc);
	}

	public void drawPanel(Graphics g, int style, int arc, int frame, int x, int y, int width, int height,
			String[] labels, boolean framed) {
		drawBox(g, x, y, width, height, 2105376, framed ? 16545536 : 2105376, arc);
	}

	/** 升级画面：名字、等级与各项增加的数值 */
	public void drawLevelUp(Graphics g, byte index) {
		// squadIds[index] names the kind to find in the party, and statGrid[index] must hold at
		// least one value per label, eight in all.
		Unit unit = this.controller.findUnitByKind(this.session.squadIds[index], this.session.metrics);
		drawPanel(g, 0, 8, 0, Panel.panelX, Panel.panelY, Panel.panelWidth, Panel.panelHeight, null, false);
		int x = Panel.panelX + 12;
		int y = Panel.panelY + 8;
		drawOutlinedString(unit.name + " Lv" + unit.attributes[5], x, y, g, 16768256, 0, 1, 20);
		String[] labels = { "HP", "MP", "\u653b\u51fb", "\u9632\u5fa1", "\u6cd5\u672f", "\u6297\u6027", "\u901f\u5ea6",
				"\u5e78\u8fd0" };
		for (int i = 0; i < labels.length; i++) {
			drawOutlinedString(labels[i] + " +" + this.session.statGrid[index][i], x, y + (i + 1) * lineHeight, g,
					16777215, 0, 1, 20);
		}
	}
}
