/*
 * Keeps the running state of the game and advances it one frame at a time: update reads a stage
 * number packed into flags and then plays an intro cutscene, runs map play or drives battle
 * panels, while paint draws whichever view is active. Map movement goes through checkCollision,
 * which tests map bounds, fog areas, other units and then tile quadrants. Battles build a
 * speed-sorted turn order each round and call startTurn and nextTurn until checkBattleEnd stops
 * them. Animations, floating numbers and particles are small arrays in Vectors that update
 * advances and paint draws. Settings and purchase counters persist in one record store.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public class GameState {
	protected GameCanvas game;

	public final byte maxActions = 9;
	public static byte difficulty = 0;
	/**
	 * While casting is true, updateCastEffect plays castAnimId over the player, counts castTimer
	 * down from 10 and clears casting once that animation has run to its end.
	 */
	protected boolean casting = false;
	protected byte castTimer = 0;
	protected byte castAnimId = 0;
	protected byte spareState = 0;
	protected byte waveLimit = 58;
	/** 飘字：{数值, 剩余时间, 种类, x, y, 总时间} */
	protected Vector popups = new Vector();
	/**
	 * Slot 2 works as a switch: tickRewardTimer and drawRewardTimer do nothing while it is 0.
	 */
	public byte[] unitStats = new byte[5];
	/**
	 * Experience already handed to each squad slot during the current gain; addExperienceStep
	 * compares it with expGain to stop each member at the total.
	 */
	protected int[] expProgress = new int[5];
	protected int expGain = 0;
	protected boolean expDone = false;
	/**
	 * Squad slot whose level-up panel is shown; gainExperience points it at the first slot with a
	 * level-up and handleInput moves it forward.
	 */
	protected byte currentIndex = 0;
	protected boolean showingMenu = false;
	protected boolean selecting = false;
	protected boolean showingDetail = false;
	protected byte detailItem = 0;
	protected byte detailLevel = 0;
	protected boolean isPlayerTurn = false;
	/** 粒子：{x, y} */
	protected Vector particles = new Vector();
	protected byte backgroundAnim = 0;
	protected byte[] particleSceneIds;
	/**
	 * One horizontal offset per background layer; drawBackgroundLayers moves layer i left by
	 * 2*(i+1) pixels per draw and wraps it to 0 once it passes minus the screen width.
	 */
	int[] slideOffsets = new int[] { 0, 0, 0, 0 };
	protected final int slideCount = 4;
	protected final int slideSpeed = 2;
	protected boolean animating = false;
	boolean scrolling = false;
	public final byte[] keyCodes = new byte[] { 54, 55, 56, 57, 58, 59, 60, 61 };
	/**
	 * One kind id per squad slot, 0 meaning empty; only the first partySize slots count as the
	 * front line in countActiveSquad and changeSquad.
	 */
	public byte[] squadIds = new byte[5];
	public byte[][] actionTable = new byte[6][2];
	boolean tickFlag = false;
	protected byte lastSkill = 0;
	protected String titleText = "";
	protected byte rowIndex = 0;
	public boolean soundOn = false;
	public boolean vibrate = true;
	public boolean fromLeft = true;
	/** 水晶：{等级, 经验} */
	public short[][] crystalLevels = new short[60][2];
	/**
	 * Built by loadRewardTable: one row per timed reward, holding the wait in minutes, the reward
	 * kind, the item id and the count.
	 */
	public int[][] rewardTable;
	/**
	 * Counts frames down to the next reward; resetRewardTimer and drawRewardTimer both treat 17
	 * frames as one second.
	 */
	int rewardTimer = 0;
	byte rewardStage = 0;
	boolean hasNext = false;
	byte introType = 0;
	boolean gameOver = false;
	boolean pendingSave = false;
	String nameBuffer = "";
	byte menuColumns = 3;
	byte menuRows = 3;
	byte lastBeat = -1;
	int unitLimit = 5;
	byte rewardIndex = 0;
	byte rewardFlag = 0;
	byte boostTurns = 0;
	byte fastTurns = 0;
	/** 区域：{场景id, 列, 行, 宽, 高} */
	Vector fogAreas = new Vector();
	/**
	 * Random jitter grid for the fog sprites; paintScene builds it on first use for the current
	 * fog area and refresh resets it to null for the next scene.
	 */
	byte[][] fogOffsets;
	/**
	 * Levels gained per squad slot in the current gain; recordStats replaces it with a fresh array
	 * and handleInput steps through the slots where it is above 0.
	 */
	byte[] levelUps = new byte[5];
	/**
	 * Per squad slot, first the stats before the gain and then, after computeStatGains, the
	 * increase: columns 0 and 1 come from vitals[2] and vitals[3], columns 2 to 7 from values[4]
	 * to values[9].
	 */
	short[][] statGrid = new short[5][8];
	/**
	 * Values 29 and 30 make buildTurnOrder drain every living party member each round;
	 * fieldEffectTurns counts rounds down and clears the effect at 0.
	 */
	byte fieldEffect = 0;
	byte fieldEffectTurns = 0;
	byte stunTurns = 0;
	boolean dialogsDisabled = false;
	boolean firstStrikeRolled = false;
	/**
	 * -1 means no scripted input is being replayed; otherwise it counts calls down to the next
	 * queued entry and is reloaded from scriptTotal after each one.
	 */
	byte scriptDelay = -1;
	byte scriptTotal = 0;
	Vector scriptQueue = new Vector();
	/**
	 * A party member whose attributes[20] equals this id gets speed 60000 in the next
	 * buildTurnOrder, which puts it first, and the id is then cleared to -1.
	 */
	byte preemptiveId = -1;
	byte lastTarget = -1;
	boolean fleeing = false;
	boolean confused = false;
	boolean forceFirstStrike = false;
	byte mood = 0;
	boolean hasBonus = false;
	byte bonusLevel = 0;
	byte moveCount = 0;
	boolean dirty = false;
	boolean needsRedraw = true;
	byte baseDamage = 40;
	boolean inBattle = false;
	boolean inMenu = false;
	byte focusIndex = -1;
	byte roundIndex = 0;
	byte prevIndex = -1;
	byte chainCount = 0;
	public boolean battleReady = true;
	protected byte minLevel = -2;
	protected byte partySize = 3;
	public byte fieldWidth = 2;
	public byte fieldHeight = 1;
	public static byte cellSize = 25;
	public boolean autoBattle = false;
	protected byte menuMode = 0;
	public byte selectedSlot = -1;
	protected boolean showingCredits = false;
	protected int creditsScroll = 0;
	protected int scrollY = 0;
	protected boolean battleFinished;
	protected boolean highlighted;
	protected boolean hasItem;
	protected boolean alive = true;
	protected byte resetTimer = 0;
	protected byte resultState = 0;
	int[][] rewardGrid;
	protected String message = "";
	protected short messageTimer = 0;
	protected boolean turnPending = false;
	/**
	 * -1 means the next startTurn must build a fresh turn order; otherwise it indexes turnOrder.
	 */
	protected byte turnIndex = -1;
	protected byte turnTotal = 0;
	protected byte turnDelay = 0;
	protected boolean hidden = false;
	protected short[] cooldowns = new short[7];
	protected char openBracket = '[';
	protected char closeBracket = ']';
	protected char sepChar = '&';
	protected char starChar = '*';
	protected char newlineChar = '\n';
	protected char plusChar = '+';
	protected char percentChar = '%';
	protected char slashChar = '/';
	protected char openParen = '\uFF08';
	protected char closeParen = '\uFF09';
	protected char colonChar = ':';
	protected char questionChar = '?';
	byte cameraMode = 0;
	long startTime = 0L;
	protected byte currentSlot = 0;
	protected int queuedTurn = 0;
	protected boolean touchedNpc = false;
	protected byte touchedNpcType = 0;
	protected final byte retryLimit = 20;
	protected byte difficultyLevel = 0;
	protected boolean autoSave = false;
	protected boolean fastMode = false;
	protected byte soundLevel = 0;
	protected byte musicLevel = 0;
	protected boolean quickMenu = false;
	protected byte[][] helpLines = new byte[3][10];
	protected boolean tutorialShown = false;
	protected boolean hasSave = false;
	protected boolean confirmExit = false;
	protected boolean skipTurn = false;
	protected byte coinCount = 0;
	protected byte gemCount = 0;
	protected final byte[][] buyPrices = new byte[][] { { 30, 30, 30, 30 }, { 50, 50, 50, 50 } };
	static byte errorCode = 0;
	static byte bannerY = 0;
	protected final byte maxHand = 3;
	protected static byte moveMode = 0;
	protected static byte jumpMode = 0;
	protected static boolean debugMode = false;
	protected static boolean cheatMode = false;
	protected static byte eventMode = 0;
	protected static byte defaultColor;
	protected static byte highScore;
	protected short fadeTimer = 0;
	protected byte[] iconMap;
	/**
	 * Slot of the unit whose turn it is: 0 to 2 enemies, 3 to 5 party, 6 and up act without a unit
	 * check; startTurn sets -2 when a status skips the turn.
	 */
	protected byte actingSlot = -2;
	protected byte lastActingSlot = -1;
	protected byte bonusSlot = 0;
	protected byte bonusCount = 0;
	protected byte spawnSlot = 0;
	protected byte rollCount = 0;
	protected byte skillPoints = 0;
	protected boolean bossActive = false;
	byte hintState = 0;
	byte blackoutTimer = 0;
	protected boolean sliding = false;
	byte menuOffset = 0;
	protected byte pendingState = -1;
	protected byte stateTimer = -1;
	protected boolean changed = false;
	protected static int battleCenterX = 0;
	protected static int battleCenterY = 0;
	protected short[][] slotPositions;
	/** 小于2为地图，2为战斗 */
	protected byte sceneMode = 0;
	protected byte menuLayer = 0;
	protected byte escapeMode = 0;
	protected boolean hintVisible = false;
	protected byte rewardCount = 0;
	protected byte rewardSlot = -1;
	protected short offsetX = 0;
	protected short offsetY = 0;
	protected short smsCount = 0;
	protected short extraX = 0;
	protected byte cursorMode = 0;
	protected byte bonusMode = 0;
	protected byte battleMode = 0;
	protected byte statusMode = 0;
	protected byte levelMode = 0;
	protected boolean ready = false;
	/** 按深度排好的绘制列表 */
	protected Vector activeUnits;
	protected short[] resourceIds;
	protected String levelName;
	protected static byte[] tileMetrics;
	/**
	 * Tile width and height in pixels; collision, battle centre and formation layout all divide or
	 * scale by these values.
	 */
	protected static byte[] tileSize = { 24, 24 };
	protected static int[] tileIndexMap;
	protected static short[] tileFlags;
	protected short[][] animationIds;
	protected String[][] sceneTexts;
	protected int[][] sceneScripts;
	protected static int[][] mapData;
	protected short[] viewport;
	/**
	 * Bit 1 asks for a repaint and bit 2 for a rebuild of activeUnits; paint clears the flags only
	 * when it reaches its final path, and refresh sets 127 to force everything.
	 */
	protected byte dirtyFlags = 127;
	protected short[] bounds;
	public boolean isStarting = true;
	public boolean isEnding = false;
	protected byte[][] stateMaps;
	/**
	 * flags[0] counts update calls, flags[1] packs four 8-bit progress values and flags[2] packs
	 * 16-bit values, all read and written through progressValue.
	 */
	protected int[] flags = new int[3];
	final int timeoutMs = 15000;
	protected byte purchaseFlag = 0;
	protected int purchaseCooldown = 0;
	Vector panels = new Vector();
	/** 动画：{id, 动作, 帧, x, y, 帧间隔, 循环方式, y速度, 层, 寿命} */
	Vector effectAnims = new Vector();
	byte lastAnimId = -1;
	byte lastAnimAction = -1;
	protected Metrics metrics;
	Vector battleParty = new Vector();
	protected Metrics enemySquad;
	protected Effect[] unitPool;
	protected Effect tempUnit;
	protected int unitCount;
	protected Renderer renderer;
	protected GameController scriptRunner;
	protected Vector pendingSpawns;
	protected Vector allUnits;
	protected Vector waypoints = new Vector();
	protected Vector arrivals = new Vector();
	public Random random = new Random();
	public boolean needsReload = false;
	static byte[][] directions = { { 0, 1 }, { 1, 0 }, { 0, -1 }, { -1, 0 } };
	public short mapOffsetX;
	public short mapOffsetY;
	public String[] strings;
	public String[] helpTexts;
	public String[] rewardTexts;
	public byte[] specialIds;
	public String[] infoTexts;
	public String[] unitNames;
	public String[] creditLines;
	protected byte selectedId = -1;
	protected byte lastId = -1;
	protected byte nextId = -1;
	protected byte waitCounter;
	protected byte waveIndex;
	protected long lastTick;
	protected boolean usesWave;
	protected boolean wantsNext;
	protected boolean levelDone;
	protected byte introScene = 0;
	protected byte introFrame = 0;
	protected byte introLine = 0;
	protected boolean skipRequested = false;
	protected boolean introPlayed = false;
	protected static byte bonusTotal = 0;
	public PayConfig payConfig;
	public static boolean usePlaceholderPrice;
	protected Vector spawnList = new Vector();
	boolean allClear = false;
	int introSpeed = 1;
	boolean timeUp = false;
	/** 行动顺序：{速度, 位置, 索引} */
	Vector turnOrder = new Vector();
	/**
	 * Percentage range for random speed scaling; randomSigned(20) gives -19 to 19, so a unit with
	 * speed 100 gets 81 to 119.
	 */
	int speedVariance = 20;
	boolean announcing = false;
	boolean waitingTurn = false;
	byte turnWaitFrames = 0;
	public Image coverImage = null;
	public int focusedEnemy = -1;
	boolean allowFormation = false;
	int flashTimer = 0;
	short slideOffset = 0;
	byte slideSteps = 0;
	byte slideTarget = 0;
	boolean slideBack = false;
	boolean darkScene = false;
	boolean transitionFlag = false;
	byte transitionStep = 0;
	static int smsRemaining = 0;
	byte transitionSpeed = 4;
	/**
	 * Horizontal distance of each side's middle battle slot from the formation centre, 20 percent
	 * of the screen width.
	 */
	int formationOffset = GameCanvas.screenWidth * 20 / 100;
	int rowOffset = GameCanvas.screenWidth / 10;
	int rowHeight = GameCanvas.screenHeight / 9;
	protected String recordName = "gamesan";
	/**
	 * Four strings saved by saveSettings; entries 2 and 3 describe save games, and loadGame treats
	 * a description longer than 3 characters as an existing save.
	 */
	protected static String[] saveSlots = new String[4];
	protected byte lineInset;
	boolean menuOpened = false;
	boolean menuClosed;
	/** 以下由GameController在载入场景、战斗和存档时读写 */
	static byte lastLevel = 0;
	static byte lastUnlockState = 0;
	static byte encounterCount = 0;
	static byte startX = 0;
	static boolean musicOn = false;
	String playerName = "";
	String playerNameText = "";
	String cachedName = "";
	int pendingCount = 0;
	Vector renderTargets = new Vector();
	Vector portals = new Vector();
	Vector traps = new Vector();
	Vector taskList = new Vector();
	int[][] quests = new int[0][4];
	byte[] switchStates = new byte[16];
	int[] counters = new int[4];
	byte[] partyFlags;
	short cameraX;
	short cameraY;
	byte cursorX;
	byte cursorY;
	byte mapId = 0;
	byte phase = 0;
	byte stageType = 0;
	byte chapter = 0;
	byte unlockState = 0;
	byte startIndex = -1;
	byte targetId = -1;
	byte entryIndex = -1;
	byte exitIndex = -1;
	byte homeIndex = -1;
	byte keyItemId = 0;
	byte turnPhase = 0;
	int turnCount = 0;
	int gold = 0;
	int score = 0;
	boolean forceRoll = false;
	boolean sessionReady = false;
	boolean sessionOver = false;
	boolean fadeActive = false;
	boolean dirtyFlag = false;
	boolean canAct = false;
	boolean isReady = false;
	boolean loadFailed = false;
	boolean hint = false;
	boolean tutorial = false;
	boolean savedHint = false;
	boolean savedTutorial = false;

	public int randomInRange(int min, int max) {
		// Shifting right unsigned by one makes the random value non-negative, so the modulo yields
		// 0 to max-min and both ends are included: min 4, max 7 gives 0..3 plus 4.
		return (this.random.nextInt() >>> 1) % (max - min + 1) + min;
	}

	/**
	 * recordStats must run before the loop, because computeStatGains subtracts the stats it
	 * records; afterwards currentIndex points at the first member that levelled up, if any, and
	 * selecting turns on.
	 */
	void gainExperience(int exp) {
		recordStats();
		this.expGain = exp;
		while (!this.expDone) {
			addExperienceStep();
		}
		// When no member levelled up, currentIndex stays 0 and selecting stays false, since
		// recordStats turned it off.
		this.currentIndex = 0;
		for (int i = 0; i < this.squadIds.length; i++) {
			if (this.levelUps[i] > 0) {
				this.selecting = true;
				this.currentIndex = (byte) i;
				break;
			}
		}
	}

	public void handleInput() {
		// Blocks inside this loop until the player has confirmed every member with a level-up,
		// repainting every 50 ms; key 53 (the 5 key) or -6 moves to the next such member.
		if (this.selecting) {
			while (this.currentIndex < this.squadIds.length) {
				int command = this.game.getKey();
				if (command == 53 || command == -6) {
					this.game.clearKey();
					boolean ended = true;
					this.currentIndex++;
					for (int i = this.currentIndex; i < this.squadIds.length; i++) {
						if (this.levelUps[i] > 0) {
							this.currentIndex = (byte) i;
							ended = false;
							break;
						}
					}
					// No later member has a level-up, so both the selection and the menu close and
					// control returns to the caller.
					if (ended) {
						this.selecting = false;
						this.showingMenu = false;
						return;
					}
				}
				this.dirtyFlags |= 1;
				this.game.sleep(50);
				this.game.repaintNow();
			}
			this.selecting = false;
		}
	}

	/** 按经验让队员逐个升级 */
	protected void addExperienceStep() {
		// Each call gives every eligible member one step of experience, so the caller loops until
		// no member can gain any more. Members at levelCap, or whose progress has reached expGain,
		// are skipped and not counted.
		int dist = 0;
		for (int i = 0; i < this.squadIds.length; i++) {
			if (this.squadIds[i] != 0) {
				Unit unit = this.game.controller.findUnitByKind(this.squadIds[i], this.metrics);
				if (unit.attributes[5] >= this.metrics.levelCap || this.expProgress[i] >= this.expGain) {
					continue;
				}
				dist++;
				// After a level-up the member sits out the next two calls but still counts in
				// dist, so the gain cannot end during that pause.
				if (unit.levelDelay > 0) {
					unit.levelDelay--;
				} else {
					// A step is a tenth of the experience needed for the next level, at least 1:
					// needing 45 gives steps of 4, needing 7 gives steps of 1.
					int step = unit.experience[1] / 10;
					if (step == 0) {
						step = 1;
					}
					this.expProgress[i] += step;
					// The step is cut back by the overshoot so the gain never passes expGain: cap
					// 100, progress 98 and step 4 leave progress at 102 but add only 2. Progress
					// stays above the cap, which excludes the member from later calls.
					if (this.expProgress[i] > this.expGain) {
						step -= this.expProgress[i] - this.expGain;
					}
					unit.experience[0] += step;
					// Levels stop at 99 even when experience passes the threshold; levelUps
					// records the gain so handleInput later shows that member.
					if (unit.experience[0] >= unit.experience[1] && unit.attributes[5] < 99) {
						this.levelUps[i]++;
						unit.levelUp();
						unit.levelDelay = 2;
					}
				}
			}
		}
		// The gain ends only once no member received a call, and computeStatGains turns the
		// snapshot from recordStats into gains.
		if (dist == 0) {
			computeStatGains();
			this.expDone = true;
		}
	}

	/** 记录升级前的属性 */
	void recordStats() {
		// Snapshot of the stats that computeStatGains later subtracts from; the arrays and flags
		// reset after the loop so a new gain starts from zero progress.
		for (int i = 0; i < this.squadIds.length; i++) {
			if (this.squadIds[i] != 0) {
				Unit unit = this.game.controller.findUnitByKind(this.squadIds[i], this.metrics);
				this.statGrid[i][0] = (short) unit.vitals[2];
				this.statGrid[i][1] = (short) unit.vitals[3];
				for (int j = 2; j < this.statGrid[i].length; j++) {
					this.statGrid[i][j] = unit.values[4 + j - 2];
				}
			}
		}
		this.levelUps = new byte[5];
		this.expProgress = new int[5];
		this.expDone = false;
		this.selecting = false;
	}

	/** 计算升级后的属性增量 */
	void computeStatGains() {
		// Must run on the same squad that recordStats recorded, otherwise the differences mix
		// members.
		for (int i = 0; i < this.squadIds.length; i++) {
			if (this.squadIds[i] != 0) {
				Unit unit = this.game.controller.findUnitByKind(this.squadIds[i], this.metrics);
				this.statGrid[i][0] = (short) (unit.vitals[2] - this.statGrid[i][0]);
				this.statGrid[i][1] = (short) (unit.vitals[3] - this.statGrid[i][1]);
				for (int j = 2; j < this.statGrid[i].length; j++) {
					this.statGrid[i][j] = (short) (unit.values[4 + j - 2] - this.statGrid[i][j]);
				}
			}
		}
	}

	/**
	 * Builds fixed layout and text tables once: the panel size, a 12-entry viewport, full-screen
	 * bounds, then string lists split by line from the game's text blocks.
	 */
	public GameState(GameCanvas gameArg, int sceneCount) {
		this.game = gameArg;
		layoutPanel();
		this.viewport = new short[12];
		this.animationIds = new short[2][];
		this.bounds = new short[4];
		this.bounds[0] = 0;
		this.bounds[1] = 0;
		this.bounds[2] = GameCanvas.screenWidth;
		this.bounds[3] = GameCanvas.screenHeight;
		// With the default 24-pixel tiles this is 24*24/2 + 12 = 300 pixels.
		battleCenterX = 24 * tileSize[0] / 2 + tileSize[0] / 2;
		battleCenterY = this.bounds[3] / 2;
		this.stateMaps = new byte[sceneCount][];
		this.allUnits = new Vector();
		this.pendingSpawns = new Vector();
		this.activeUnits = new Vector();
		this.strings = GameCanvas.split(this.game.texts[8], '\n');
		this.helpTexts = GameCanvas.split(this.game.texts[10], '\n');
		this.rewardTexts = GameCanvas.split(this.game.texts[11], '\n');
		this.creditLines = this.game.wrapText(this.game.texts[9], GameCanvas.screenWidth - 20, true, 0, true);
		// Start map and start point come from the first two characters of strings 75 and 76, so
		// those lines must begin with two digits or the constructor throws NumberFormatException.
		this.game.startMap = (byte) Integer.parseInt(this.strings[75].substring(0, 2));
		this.infoTexts = GameCanvas.split(this.game.texts[1], '\n');
		this.unitNames = GameCanvas.split(this.game.texts[2], '\n');
		this.game.startPoint = (byte) Integer.parseInt(this.strings[76].substring(0, 2));
		// texts[8] is dropped once its lines live in strings.
		this.game.texts[8] = null;
		// Parsing stops at the first failure without an error, so particleSceneIds, specialIds and
		// the id lists can be left partly set or null.
		try {
			String[] lines = GameCanvas.split(this.game.texts[1], '\n');
			String[] cutscenes = GameCanvas.split(lines[0], '/');
			String[] config = GameCanvas.split(this.game.texts[4], '\n');
			String[] special = GameCanvas.split(this.game.texts[12], '\n');
			difficulty = (byte) Integer.parseInt(config[7].substring(0, 2));
			String[] darkScenes = GameCanvas.split(config[2], '/');
			String[] particleScenes = GameCanvas.split(config[3], '/');
			this.particleSceneIds = new byte[particleScenes.length];
			for (int i = 0; i < particleScenes.length; i++) {
				this.particleSceneIds[i] = (byte) Integer.parseInt(particleScenes[i]);
			}
			String[] specials = GameCanvas.split(special[0], '/');
			this.specialIds = new byte[specials.length];
			for (int i = 0; i < specials.length; i++) {
				this.specialIds[i] = (byte) Integer.parseInt(specials[i]);
			}
			for (int i = 0; i < cutscenes.length; i++) {
				byte[] entry = new byte[1];
				entry[0] = (byte) Integer.parseInt(cutscenes[i]);
				this.game.cutsceneIds.addElement(entry);
			}
			for (int i = 0; i < darkScenes.length; i++) {
				byte[] entry = new byte[1];
				entry[0] = (byte) Integer.parseInt(darkScenes[i]);
				this.game.darkSceneIds.addElement(entry);
			}
		} catch (Exception e) {
		}
		// Like startMap, these lines must start with two digits, and they are parsed outside the
		// try block.
		this.fieldWidth = (byte) Integer.parseInt(this.strings[86].substring(0, 2));
		this.fieldHeight = (byte) Integer.parseInt(this.strings[87].substring(0, 2));
		// Seeding with the current time gives a different random sequence on each start.
		this.random.setSeed(System.currentTimeMillis());
	}

	void prune() {
		if (this.popups == null || this.popups.size() == 0) {
			return;
		}
		// Iterates from the end so removing an entry never shifts one that has not been checked
		// yet.
		for (int i = this.popups.size() - 1; i >= 0; i--) {
			if (((short[]) this.popups.elementAt(i))[1] <= 0) {
				this.popups.removeElementAt(i);
			}
		}
	}

	void drawPopups(Graphics graphics) {
		if (this.popups == null || this.popups.size() == 0) {
			return;
		}
		// Backwards for the same reason as prune; each popup is drawn, its remaining time
		// decremented and removed once it reaches 0, so a popup lives exactly as many draws as its
		// digit animation has frames.
		for (int j = this.popups.size() - 1; j >= 0; j--) {
			short[] popup = (short[]) this.popups.elementAt(j);
			if (popup[2] == 2) {
				this.game.controller.drawString(graphics, this.game.redDigits, popup[3], popup[4], popup[5] - popup[1],
						popup[0] + "", null);
			} else if (popup[2] == 1) {
				this.game.controller.drawString(graphics, this.game.greenDigits, popup[3], popup[4], popup[5] - popup[1],
						popup[0] + "", null);
			} else {
				this.game.controller.drawString(graphics, this.game.whiteDigits, popup[3], popup[4], popup[5] - popup[1],
						popup[0] + "", null);
			}
			if (popup[1] > 0) {
				popup[1]--;
			}
			if (popup[1] <= 0) {
				this.popups.removeElementAt(j);
			}
		}
	}

	void addPopup(int type, short value, short x, short y) {
		short[] popup;
		// Type 0 maps to green kind 1, type 1 to red kind 2, anything else to white kind 3;
		// remaining and total time are both the frame count of element 1 of that digit set, and
		// the value is stored as its absolute value.
		if (type == 0) {
			popup = new short[] { (short) Math.abs(value), (short) ((short[]) this.game.greenDigits.elementAt(1)).length, 1,
					x, y, (short) ((short[]) this.game.greenDigits.elementAt(1)).length };
			this.popups.addElement(popup);
		} else if (type == 1) {
			popup = new short[] { (short) Math.abs(value), (short) ((short[]) this.game.redDigits.elementAt(1)).length, 2,
					x, y, (short) ((short[]) this.game.redDigits.elementAt(1)).length };
			this.popups.addElement(popup);
		} else {
			popup = new short[] { (short) Math.abs(value), (short) ((short[]) this.game.whiteDigits.elementAt(1)).length, 3,
					x, y, (short) ((short[]) this.game.whiteDigits.elementAt(1)).length };
			this.popups.addElement(popup);
		}
	}

	/**
	 * The first entry of particleSceneIds is the particle count; hasParticles searches from
	 * entry 1.
	 */
	void spawnParticles(int x, int y) {
		this.particles.removeAllElements();
		// Adds particleSceneIds[0] particles with x in 0..x and y in 0..y, since addParticle
		// receives 0 and x as the x range.
		for (int i = 0; i < this.particleSceneIds[0]; i++) {
			addParticle(0, x, y);
		}
	}

	boolean hasParticles() {
		boolean has = false;
		// Entry 0 is the particle count, so the id search starts at entry 1; the result is true
		// when selectedId appears anywhere in the rest.
		for (int i = 1; i < this.particleSceneIds.length; i++) {
			if (this.selectedId == this.particleSceneIds[i]) {
				has = true;
			}
		}
		return has;
	}

	void addParticle(int min, int max, int y) {
		// min and max bound the x position; y is drawn from 0 to the third argument.
		int[] effect = new int[2];
		effect[0] = randomInRange(min, max);
		effect[1] = randomInRange(0, y);
		this.particles.addElement(effect);
	}

	void updateParticles() {
		if (this.particles.size() == 0) {
			return;
		}
		for (int i = 0; i < this.particles.size(); i++) {
			((int[]) this.particles.elementAt(i))[0]--;
			if (((int[]) this.particles.elementAt(i))[0] <= -60) {
				this.particles.removeElementAt(i--);
				addParticle(this.viewport[8] + 50, this.viewport[8] + 200, this.viewport[9]);
			}
		}
	}

	void drawBackgroundLayers(Graphics graphics) {
		// -1 turns the scrolling background layers off; otherwise it selects the animation whose
		// four actions are the layers.
		if (this.backgroundAnim == -1) {
			return;
		}
		for (int i = 0; i < 4; i++) {
			this.slideOffsets[i] -= 2 * (i + 1);
			if (this.slideOffsets[i] < -GameCanvas.screenWidth) {
				this.slideOffsets[i] = 0;
			}
			this.game.drawFrame(graphics, this.game.animations[this.animationIds[1][this.backgroundAnim]][i],
					this.slideOffsets[i], GameCanvas.screenHeight / 2, 0, -1, null);
		}
	}

	void layoutPanel() {
		// The panel is 176 pixels wide and at most 220 high, centred: on a 240x320 screen it sits
		// at x 32, y 50 with height 220.
		Panel.panelWidth = 176;
		short height;
		if (GameCanvas.screenHeight > 220) {
			height = 220;
		} else {
			height = GameCanvas.screenHeight;
		}
		Panel.panelHeight = height;
		Panel.panelX = (short) ((GameCanvas.screenWidth - Panel.panelWidth) / 2);
		Panel.panelY = (short) ((GameCanvas.screenHeight - Panel.panelHeight) / 2);
	}

	void emitSparks(int mode) {
		// Mode 0 sprays around the left side of the formation, mode 1 across the whole width, any
		// other mode around the player using its position plus the camera offset; -1 emits
		// nothing.
		if (mode == -1) {
			return;
		}
		int minX = 0;
		int maxX;
		if (mode == 0) {
			minX = GameCanvas.screenWidth / 2 - this.formationOffset - 60;
			maxX = GameCanvas.screenWidth / 2 - this.formationOffset + 60;
		} else if (mode == 1) {
			maxX = GameCanvas.screenWidth;
		} else {
			minX = this.metrics.values[0] + this.viewport[6] - 30;
			maxX = this.metrics.values[0] + this.viewport[6] + 30;
		}
		// Only every third frame emits, 4 to 7 sparks, or 8 to 15 in mode 1, each rising 10 to 12
		// pixels per frame and expiring after 30 frames.
		if (this.game.frameCount % 3 == 0) {
			int count = randomInRange(4, 7);
			if (mode == 1) {
				count = randomInRange(8, 15);
			}
			for (int i = 0; i < count; i++) {
				int x = randomInRange(minX, maxX);
				int y = randomInRange(GameCanvas.screenHeight - 40, GameCanvas.screenHeight - 20);
				if (mode == 2) {
					y = randomInRange(this.metrics.values[1] + this.viewport[7] - 20,
							this.metrics.values[1] + this.viewport[7] - 5);
				}
				int speedY = -randomInRange(10, 12);
				int frame = randomInRange(0, 3);
				if (mode == 2) {
					addAnimation(this.castAnimId, 1, x, y, 2, speedY, frame, 0, 30);
				} else {
					addAnimation(6, 5, x, y, 2, speedY, frame, 0, 30);
				}
			}
		}
	}

	void addAnimation(int id, int action, int x, int y, int loop, int speedY, int frame, int layer, int life) {
		// The argument order differs from the array layout; anim[5], the per-frame delay
		// multiplier, always starts at 1 and updateAnimations refreshes it from each frame.
		int[] anim = new int[10];
		anim[0] = id;
		anim[1] = action;
		anim[2] = frame;
		anim[3] = x;
		anim[4] = y;
		anim[5] = 1;
		anim[6] = loop;
		anim[7] = speedY;
		anim[8] = layer;
		anim[9] = life;
		this.effectAnims.addElement(anim);
	}

	void updateAnimations() {
		// Walks backwards so entries can be removed; a frame of -1 marks a finished animation that
		// stays in the list so removeFinishedAnimation can detect it.
		for (int i = this.effectAnims.size() - 1; i >= 0; i--) {
			int[] anim = (int[]) this.effectAnims.elementAt(i);
			if (anim[2] != -1) {
				short animId = this.animationIds[1][anim[0]];
				// Delay is the low four bits of the animation flags times the current frame's
				// multiplier; below 2 the frame advances every call, otherwise only when
				// frameCount divides evenly by it.
				int delay = (this.game.animationFlags[animId] & 0xf) * anim[5];
				anim[4] += anim[7];
				// A positive life counts down and removes the entry at 0; a life of 0 or -1 never
				// expires by time.
				if (anim[9] > 0) {
					anim[9]--;
					if (anim[9] == 0) {
						this.effectAnims.removeElementAt(i);
						continue;
					}
				}
				if (delay < 2 || this.game.frameCount % delay == 0) {
					if (anim[2] + 1 < this.game.animations[animId][anim[1]].length) {
						anim[2]++;
						int info = -1;
						if (anim[2] > 0) {
							info = this.game.frameInfo(this.game.animations[animId][anim[1]][anim[2]]);
						}
						anim[5] = 1;
						if (info != -1) {
							// The next frame's multiplier comes from bits 26 to 29 of its frame
							// info, so single frames can be held longer.
							anim[5] = info >> 26 & 0xf;
						}
					} else if (anim[6] == 0) {
						this.effectAnims.removeElementAt(i);
					} else if (anim[6] == 1) {
						anim[2] = -1;
					} else if (anim[6] == 2) {
						anim[2] = 0;
					}
				}
			}
		}
	}

	void drawAnimations(Graphics graphics, short[] clip, int layer) {
		for (int i = 0; i < this.effectAnims.size(); i++) {
			int[] anim = (int[]) this.effectAnims.elementAt(i);
			// Finished entries and those on other layers are skipped, so callers draw each layer
			// in a separate pass.
			if (anim[2] != -1 && anim[8] == layer) {
				this.game.drawFrame(graphics, this.game.animations[this.animationIds[1][anim[0]]][anim[1]], anim[3],
						anim[4], anim[2], -1, clip);
			}
		}
	}

	void removeAnimation(int id, int action) {
		// id -1 clears the whole list; otherwise every entry with the same id and action is
		// removed.
		if (id == -1) {
			this.effectAnims.removeAllElements();
		}
		for (int i = 0; i < this.effectAnims.size(); i++) {
			int[] anim = (int[]) this.effectAnims.elementAt(i);
			if (anim[0] == id && anim[1] == action) {
				this.effectAnims.removeElementAt(i--);
			}
		}
	}

	boolean removeFinishedAnimation(int id, int action) {
		boolean removed = false;
		for (int i = 0; i < this.effectAnims.size(); i++) {
			int[] anim = (int[]) this.effectAnims.elementAt(i);
			// Only entries that ran to their end in loop mode 1 match, so callers use a true
			// result as the signal that a one-shot animation completed.
			if (anim[0] == id && anim[1] == action && anim[2] == -1) {
				this.effectAnims.removeElementAt(i--);
				removed = true;
			}
		}
		return removed;
	}

	boolean hasAnimation(int id, int action) {
		boolean found = false;
		if (this.effectAnims.size() == 0) {
			return false;
		}
		for (int i = 0; i < this.effectAnims.size(); i++) {
			int[] anim = (int[]) this.effectAnims.elementAt(i);
			if (anim[0] == id && anim[1] == action) {
				found = true;
				break;
			}
		}
		return found;
	}

	protected void setupUnitSprite(Effect unit, int action, int slot) {
		// values[12] keeps the unit's slot, and attributes[37] selects the unit's animation from
		// the scene's animation list.
		unit.values[12] = (short) slot;
		placeUnitSprite(unit, this.animationIds[1][unit.attributes[37]], action, slot);
	}

	void placeUnitSprite(Effect unit, int animId, int action, int slot) {
		short[] tile = new short[2];
		// setAnimation takes tile coordinates, so the pixel position is converted first.
		screenToTile(unit.values[0], unit.values[1], tile, true);
		unit.setAnimation(tile[0], tile[1], this.game.animations[animId], this.game.animationFlags[animId], slot + 1,
				action);
		unit.setAction(0, 0, 0);
	}

	/** 返回挡住去路的单位，无阻挡返回null */
	Effect checkCollision(int x, int y, int dx, int dy, Effect unit, boolean solid, Effect other, int mode) {
		// While a dialog or script runs nothing collides and null is returned; returning unit
		// itself means blocked by the map edge, fog or a tile, while returning another unit means
		// that unit blocks.
		if (this.game.dialogId == -1 && this.game.scriptId == -1) {
			short left;
			short top;
			short right;
			short bottom;
			// With other given the box shrinks to a single point instead of the unit's hitbox.
			if (other != null) {
				left = 0;
				top = 0;
				right = 0;
				bottom = 0;
			} else {
				left = unit.hitbox[0];
				top = unit.hitbox[1];
				right = unit.hitbox[2];
				bottom = unit.hitbox[3];
			}
			short[] box = { (short) (x + left), (short) (y + top), (short) (x + right), (short) (y + bottom) };
			// The map size in tiles times the tile size gives the pixel limits; a box reaching
			// outside them falls through to return unit.
			if (box[0] >= 0 && box[1] >= 0 && box[2] <= this.viewport[10] * tileSize[0]
					&& box[3] <= this.viewport[11] * tileSize[1]) {
				// The player is also blocked by the fog area of the current scene, given in
				// tiles and scaled to pixels.
				if (unit == this.metrics) {
					int[] area = null;
					for (int i = 0; i < this.fogAreas.size(); i++) {
						if (this.selectedId == ((int[]) this.fogAreas.elementAt(i))[0]) {
							area = (int[]) this.fogAreas.elementAt(i);
							break;
						}
					}
					if (area != null && GameCanvas.intersects(box,
							new short[] { (short) (area[1] * tileMetrics[10]), (short) (area[2] * tileMetrics[11]),
									(short) (area[1] * tileMetrics[10] + area[3] * tileMetrics[10]),
									(short) (area[2] * tileMetrics[11] + area[4] * tileMetrics[11]) })) {
						return unit;
					}
				}
				// Mode bit 1 enables unit checks and bit 2 tile checks, which checkTileCollision
				// performs.
				if ((mode & 1) != 0) {
					if (unit != this.metrics && this.metrics.intersects(box)) {
						return this.metrics;
					}
					// A non-player unit is blocked by other units only while it has no path queued
					// and solid is set.
					if (unit != this.metrics && unit.path.size() == 0) {
						for (int i = 0; i < this.allUnits.size(); i++) {
							Effect target = (Effect) this.allUnits.elementAt(i);
							if (target.active && target != this.metrics && target != unit && solid && target.intersects(box)
									&& target.animation != null) {
								return target;
							}
						}
					}
					if (unit == this.metrics) {
						// The player records the first active unit it overlaps as touched, with
						// its position and type, even when movement then continues.
						for (int i = 0; i < this.allUnits.size(); i++) {
							Effect target = (Effect) this.allUnits.elementAt(i);
							if (target.active && target != this.metrics && target.intersects(box)) {
								this.touchedNpc = true;
								this.game.npcX = target.values[0];
								this.game.npcY = target.values[1];
								this.touchedNpcType = target.attributes[8];
								// A non-solid check against a unit without animation blocks with
								// unit itself; a unit with animation always blocks; a solid check
								// against an unanimated unit blocks only when attributes[10] is 2
								// or more or the unit's event 4 handler returns true, otherwise
								// the search goes on.
								if (!solid || target.animation != null) {
									if (!solid && target.animation == null) {
										return unit;
									}
									return target;
								}
								if (unit.attributes[10] >= 2) {
									return target;
								}
								if (target.handleEvent(4, 0)) {
									return target;
								}
							}
						}
					}
				}
				return checkTileCollision(mode, dx, dy, x, y, unit);
			}
			return unit;
		}
		return null;
	}

	Effect checkTileCollision(int mode, int dx, int dy, int x, int y, Effect unit) {
		int col = x / tileSize[0];
		int row = y / tileSize[1];
		byte left = unit.hitbox[0];
		byte top = unit.hitbox[1];
		byte right = unit.hitbox[2];
		byte bottom = unit.hitbox[3];
		short[] box = { (short) (x + left), (short) (y + top), (short) (x + right), (short) (y + bottom) };
		// The 2x2 block of tiles nearest the point is tested: a point right of or below its tile's
		// centre starts the block at its own tile, otherwise one tile earlier. With 24-pixel tiles
		// and x 30, the column is 1, the centre 36, offX -6, so columns 0 and 1 are tested.
		if ((mode & 2) != 0) {
			byte halfW = (byte) (tileSize[0] >> 1);
			byte halfH = (byte) (tileSize[1] >> 1);
			int offX = x - (col * tileSize[0] + halfW);
			int offY = y - (row * tileSize[1] + halfH);
			int startCol = -1;
			int startRow = -1;
			int tileX = (col - 1) * tileSize[0];
			int tileY = (row - 1) * tileSize[1];
			if (offX > 0) {
				startCol++;
				tileX += tileSize[0];
			}
			if (offY > 0) {
				startRow++;
				tileY += tileSize[1];
			}
			byte[][] corners = { { 0, 0 }, { halfW, 0 }, { halfW, halfH }, { 0, halfH } };
			for (int r = 0; r < 2; r++) {
				for (int c = 0; c < 2; c++) {
					int tileCol = col + startCol + c;
					if (tileCol >= 0 && tileCol < this.viewport[10]) {
						int tileRow = row + startRow + r;
						if (tileRow >= 0 && tileRow < this.viewport[11]) {
							short[] tileBox = { (short) (tileX + c * tileSize[0]), (short) tileY, 0, 0 };
							tileBox[2] = (short) (tileBox[0] + tileSize[0]);
							tileBox[3] = (short) (tileBox[1] + tileSize[1]);
							if (GameCanvas.intersects(box, tileBox)) {
								// Tile index 0 always blocks; tileFlags entries hold a solid mask
								// in the low four bits, where 15 means the whole tile, and a slide
								// value in bits 4 to 9 stored with an offset of 31.
								int tile = (mapData[tileRow][tileCol] >> tileMetrics[1] & tileIndexMap[0]) * 2;
								if (tile < 2) {
									return unit;
								}
								if ((tileFlags[tile - 1] & 0xf) == 15) {
									// Under moveMode 1 for the player, or for a unit with moveType
									// 1, a fully solid tile is passable only when its slide value
									// is 10, 11 or -11.
									if (moveMode == 1 && unit == this.metrics || unit.moveType == 1) {
										int slide = (tileFlags[tile - 1] >> 4 & 0x3f) - 31;
										if (slide != 10 && slide != 11 && slide != -11) {
											return unit;
										}
										return null;
									}
									return unit;
								}
								if ((tileFlags[tile - 1] & 0xf) != 0 && checkTileQuadrants(c, halfW, halfH, tileX, tileY,
										unit, tile, null, box, corners) != null) {
									return unit;
								}
							}
						}
					}
				}
				// tileX stays at the block's first column and each inner step adds c tiles, while
				// tileY moves down one tile per row.
				tileY += tileSize[1];
			}
		}
		return null;
	}

	/** 逐个检查图块的四个小格 */
	private Effect checkTileQuadrants(int column, int width, int height, int tileX, int tileY, Effect unit, int tile,
			Effect other, short[] box, byte[][] corners) {
		// Each set bit q of the solid mask tests one quarter tile, in the order top-left,
		// top-right, bottom-right, bottom-left, shrunk by 2 pixels on every side.
		for (int q = 0; q < 4; q++) {
			if ((tileFlags[tile - 1] >> q & 1) != 0) {
				short[] part = { (short) (tileX + column * tileSize[0] + corners[q][0] + 2),
						(short) (tileY + corners[q][1] + 2), 0, 0 };
				part[2] = (short) (part[0] + width - 4);
				part[3] = (short) (part[1] + height - 4);
				if (GameCanvas.intersects(box, part)) {
					if (unit.attributes[13] == 1 && other == null) {
						// For a unit with attributes[13] equal to 1, the tile's slide values are
						// clamped to -1..1 and added to its facing: even facings use x, odd ones
						// y. Facing 0 with slide x -1 gives -1, which becomes 3.
						int slideX = (tileFlags[tile - 1] >> 4 & 0x3f) - 31;
						int slideY = (tileFlags[tile - 1] >> 10 & 0x3f) - 31;
						if ((slideX != 0 || slideY != 0) && slideX != 10) {
							if (slideX < -1) {
								slideX = -1;
							} else if (slideX > 1) {
								slideX = 1;
							}
							if (slideY < -1) {
								slideY = -1;
							} else if (slideY > 1) {
								slideY = 1;
							}
							if (unit.attributes[9] % 2 == 0) {
								this.metrics.slideDirection = (byte) ((unit.attributes[9] + slideX) % 4);
							} else {
								this.metrics.slideDirection = (byte) ((unit.attributes[9] + slideY) % 4);
							}
							if (this.metrics.slideDirection < 0) {
								this.metrics.slideDirection = 3;
							}
						}
					}
					// Under the same movement rule as full tiles, a slide value of 10 or more or
					// below -1 lets the unit through and cancels any slide direction.
					if (moveMode == 1 && unit == this.metrics || unit.moveType == 1) {
						int slide = (tileFlags[tile - 1] >> 4 & 0x3f) - 31;
						if (slide >= 10 || slide < -1) {
							this.metrics.slideDirection = -1;
							return null;
						}
					}
					return unit;
				}
			}
		}
		return null;
	}

	short[] offsetPosition(int x, int y, int distance, int direction) {
		// Moves distance steps along the directions table (0 is +y, 1 is +x, 2 is -y, 3 is -x) and
		// projects the step through tileMetrics 6 to 9 over tileMetrics[11]; with [6] and [8]
		// equal to [11] and [7], [9] zero, the offset is simply (dx, dy).
		int dx = distance * directions[direction][0];
		int dy = distance * directions[direction][1];
		int ox = dx * tileMetrics[6] / tileMetrics[11] + dy * tileMetrics[9] / tileMetrics[11];
		int oy = dy * tileMetrics[8] / tileMetrics[11] + -dx * tileMetrics[7] / tileMetrics[11];
		// The result lives in the shared viewport entries 0 and 1, so callers must copy it before
		// another conversion overwrites it.
		this.viewport[0] = (short) (x + ox);
		this.viewport[1] = (short) (y + oy);
		return this.viewport;
	}

	short[] tileToScreen(int col, int row, short[] out) {
		// Without an output array viewport[0..1] is used as scratch space, overwritten by every
		// such call.
		if (out == null) {
			out = this.viewport;
		}
		out[0] = (short) (tileMetrics[6] * col + tileMetrics[9] * row);
		// The second term counts columns from the far side of the map, viewport[10] being the map
		// width in tiles.
		out[1] = (short) (tileMetrics[8] * row + tileMetrics[7] * (this.viewport[10] - col - 1));
		// Layout 5 shifts x by an extra half tile; every layout then adds half a tile in both
		// directions to reach the tile centre.
		if (tileMetrics[0] == 5) {
			out[0] += tileMetrics[10] >> 1;
		}
		out[0] += tileMetrics[10] >> 1;
		out[1] += tileMetrics[11] >> 1;
		return out;
	}

	int countActiveSquad() {
		int count = 0;
		// Only the first partySize slots count, so members in later slots are ignored.
		for (int i = 0; i < this.partySize; i++) {
			if (this.squadIds[i] > 0) {
				count++;
			}
		}
		return count;
	}

	short[] screenToTile(int x, int y, short[] out, boolean clamp) {
		if (out == null) {
			out = this.viewport;
		}
		// Inverse of tileToScreen; with clamp set, a negative row or column becomes -1 instead of
		// being divided.
		int rowValue = tileMetrics[7] * x + tileMetrics[6] * y - this.viewport[10] * tileMetrics[7] * tileMetrics[6];
		if (!clamp) {
			// Without clamp the numerator is scaled by the tile size first, so the result is in
			// tile-size units rather than whole tiles.
			rowValue *= tileSize[1];
		}
		if (rowValue < 0 && clamp) {
			out[1] = -1;
		} else {
			out[1] = (short) (rowValue / (tileMetrics[7] * tileMetrics[9] + tileMetrics[6] * tileMetrics[8]));
		}
		// Removes the extra half tile that tileToScreen adds for layout 5 before solving for the
		// column.
		if (tileMetrics[0] == 5) {
			x -= tileMetrics[10] >> 1;
		}
		int colValue = tileMetrics[8] * x - tileMetrics[9] * y + tileMetrics[9] * tileMetrics[7] * this.viewport[10];
		if (!clamp) {
			colValue *= tileSize[0];
		}
		if (colValue < 0 && clamp) {
			out[0] = -1;
		} else {
			out[0] = (short) (colValue / (tileMetrics[6] * tileMetrics[8] + tileMetrics[9] * tileMetrics[7]));
		}
		return out;
	}

	boolean centerCamera(int x, int y, boolean fromTile, boolean force) {
		if (fromTile) {
			tileToScreen(x, y, this.viewport);
			x = this.viewport[0];
			y = this.viewport[1];
		}
		short oldX = this.viewport[6];
		short oldY = this.viewport[7];
		// The camera offset puts the point at the centre of bounds; on maps it is clamped so the
		// map covers bounds. With bounds 0..240 and map width 480, x 100 gives 20, clamped to 0,
		// and x 450 gives -330, clamped to -240.
		this.viewport[6] = (short) ((this.bounds[2] + this.bounds[0] >> 1) - x);
		if (this.sceneMode < 2) {
			if (this.viewport[6] > this.bounds[0]) {
				this.viewport[6] = this.bounds[0];
			}
			if (this.bounds[2] - this.viewport[6] > this.viewport[8]) {
				this.viewport[6] = (short) (this.bounds[2] - this.viewport[8]);
			}
		}
		this.viewport[7] = (short) ((this.bounds[3] + this.bounds[1] >> 1) - y);
		if (this.sceneMode < 2) {
			if (this.viewport[7] > this.bounds[1]) {
				this.viewport[7] = this.bounds[1];
			}
			if (this.bounds[3] - this.viewport[7] > this.viewport[9]) {
				this.viewport[7] = (short) (this.bounds[3] - this.viewport[9]);
			}
		}
		// Unless forced, an unchanged offset returns false without recomputing the visible tiles
		// or requesting a repaint.
		if (!force && oldX == this.viewport[6] && oldY == this.viewport[7]) {
			return false;
		}
		// For layouts below 2 the visible tile range is the camera window divided by tile size,
		// rounding the far edge up and clamped to the map; other layouts treat the whole map as
		// visible.
		if (tileMetrics[0] < 2) {
			this.viewport[2] = (short) ((this.bounds[0] - this.viewport[6]) / tileMetrics[10]);
			this.viewport[4] = (short) ((this.bounds[2] - this.viewport[6] + tileMetrics[10] - 1) / tileMetrics[10]);
			this.viewport[3] = (short) ((this.bounds[1] - this.viewport[7]) / tileMetrics[11]);
			this.viewport[5] = (short) ((this.bounds[3] - this.viewport[7] + tileMetrics[11] - 1) / tileMetrics[11]);
			if (this.viewport[2] < 0) {
				this.viewport[2] = 0;
			}
			if (this.viewport[3] < 0) {
				this.viewport[3] = 0;
			}
			if (this.viewport[5] > this.viewport[11]) {
				this.viewport[5] = this.viewport[11];
			}
			if (this.viewport[4] > this.viewport[10]) {
				this.viewport[4] = this.viewport[10];
			}
		} else {
			this.viewport[3] = 0;
			this.viewport[2] = 0;
			this.viewport[4] = this.viewport[10];
			this.viewport[5] = this.viewport[11];
		}
		this.dirtyFlags |= 1;
		return true;
	}

	/** 二分插入绘制列表，类型51的排在同深度之后 */
	public boolean addToDrawList(Effect unit) {
		// Invisible units and units without animation are left out and reported with false.
		if (unit.isVisibleIn(this.bounds) && unit.animation != null) {
			int type = unit.typeFlags >> 4 & 0x3f;
			if (this.activeUnits.size() == 0) {
				this.activeUnits.addElement(unit);
			} else {
				int depth = unit.depth(tileMetrics[0]);
				int low = 0;
				int high = this.activeUnits.size() - 1;
				int mid = (low + high) / 2;
				// Type 51 always goes to the end; a depth at or below the first entry goes to the
				// front; a depth not below the last entry is appended.
				if (type == 51) {
					this.activeUnits.insertElementAt(unit, high + 1);
				} else if (depth <= ((Effect) this.activeUnits.elementAt(low)).depth(tileMetrics[0])) {
					this.activeUnits.insertElementAt(unit, low);
				} else {
					if (depth < ((Effect) this.activeUnits.elementAt(high)).depth(tileMetrics[0])) {
						int midType = 0;
						// Binary search narrows low and high until they are adjacent; an equal
						// depth stops early at mid, and the new unit goes after low, or at low
						// when the last probed entry has type 51.
						while (high - low > 1) {
							int midDepth = ((Effect) this.activeUnits.elementAt(mid)).depth(tileMetrics[0]);
							midType = ((Effect) this.activeUnits.elementAt(mid)).typeFlags >> 4 & 0x3f;
							if (depth == midDepth) {
								low = mid;
								break;
							}
							if (depth > midDepth) {
								low = mid;
							} else {
								high = mid;
							}
							mid = (low + high) / 2;
						}
						if (midType == 51) {
							this.activeUnits.insertElementAt(unit, low);
							return true;
						}
						this.activeUnits.insertElementAt(unit, low + 1);
						return true;
					}
					this.activeUnits.insertElementAt(unit, high + 1);
				}
			}
			return true;
		}
		return false;
	}

	public void notifyUnits(int event, int value) {
		for (int i = 0; i < this.allUnits.size(); i++) {
			// Stops at the first unit whose handler returns true, so later units do not receive
			// the event.
			if (((Effect) this.allUnits.elementAt(i)).animation != null
					&& ((Effect) this.allUnits.elementAt(i)).handleEvent(event, value)) {
				return;
			}
		}
	}

	public void updateSpawnedUnits() {
		boolean updated = false;
		for (int i = 0; i < this.spawnList.size(); i++) {
			// attributes[7] of -1 marks a finished spawned effect; allClear turns true once none
			// is left running and is not cleared here.
			if (((Effect) this.spawnList.elementAt(i)).attributes[7] != -1) {
				Effect unit = (Effect) this.spawnList.elementAt(i);
				unit.handleEvent(-1, 0);
				updated = true;
			}
		}
		if (!updated) {
			this.allClear = true;
		}
	}

	protected void spawnEffectUnit(int x, int y, int state, int type) {
		int index = 0;
		// Uses the first animation whose type bits 4 to 9 match, falling back to index 0 when none
		// does.
		for (int i = 0; i < this.animationIds[1].length; i++) {
			short animId = this.animationIds[1][i];
			if ((this.game.animationFlags[animId] >> 4 & 0x3f) == type) {
				index = i;
				break;
			}
		}
		Effect unit = new Effect(this);
		unit.setType(2);
		short animId = this.animationIds[1][index];
		unit.setAnimation(x, y, this.game.animations[animId], this.game.animationFlags[animId], 0, 0);
		unit.attributes[7] = (byte) state;
		// Effects spawned outside battle scene mode 2 are marked persistent.
		if (this.sceneMode != 2) {
			unit.persistent = true;
		}
		this.spawnList.addElement(unit);
	}

	/** 每帧逻辑 */
	boolean update(int frame) {
		if (this.isStarting) {
			return true;
		}
		// Counts calls in flags[0]; the stage is the first byte of flags[1].
		this.flags[0]++;
		int stage = progressValue(0, 0, false);
		// The credits roll blocks here, scrolling one pixel every 80 ms; the # key or scrolling
		// all lines plus a screen height past the top ends it and returns to the menu.
		while (this.showingCredits) {
			if (this.game.getKey() == 35) {
				this.showingCredits = false;
				this.game.clearKey();
			}
			this.creditsScroll--;
			if (this.creditsScroll + ((this.creditLines.length + 2) * GameCanvas.lineHeight + GameCanvas.screenHeight) <= 0) {
				this.showingCredits = false;
				this.creditsScroll = 0;
			}
			if (!this.showingCredits) {
				this.creditsScroll = 0;
				this.game.returnToMenu();
				return false;
			}
			this.game.sleep(80);
			this.game.repaintNow();
		}
		updateAnimations();
		if (this.needsReload) {
			this.needsReload = false;
			this.game.clearKey();
		}
		switch (stage) {
		// Fall-through is intended: stage 2 sets the script runner to mode 0 and then mode 1,
		// stage 1 only mode 1, and stages 1 to 3 all end at stage 12.
		case 2:
			this.scriptRunner.setMode(0, true);
			notifyUnits(0, 0);
		case 1:
			this.scriptRunner.setMode(1, true);
			notifyUnits(1, 0);
			this.dirtyFlags |= 3;
		case 3:
			progressValue(0, 12, true);
			break;
		case 4:
			updateCountdown();
			tickRewardTimer();
			updateBattleScene();
			// After its display time the message timer goes negative and the banner text moves
			// left 3 pixels per frame; it is cleared once the whole text has left the screen.
			if (!this.message.equals("")) {
				this.messageTimer--;
				if (this.messageTimer * 3 + GameCanvas.screenWidth / 2 < -GameCanvas.font.stringWidth(this.message) / 2 - 10) {
					this.message = "";
				}
			}
			if (this.renderer != null && this.renderer.loadState == 0 && this.sceneMode < 2) {
				this.game.softKeyMode = 4;
			}
			checkLives();
			updateCastEffect();
			updateParticles();
			// When the player's own handler consumes the frame, the rest of the frame logic is
			// skipped and update returns false.
			if (!this.metrics.handleEvent(-1, frame)) {
				if (this.sceneMode == 2) {
					if (this.bossActive || this.sliding) {
						emitSparks(this.hintState);
						// When the one-shot effect finishes, a looping one takes its place at
						// battle slot 1.
						if (removeFinishedAnimation(this.lastAnimId, this.lastAnimAction)) {
							removeAnimation(this.lastAnimId, this.lastAnimAction);
							addAnimation(6, 2, this.slotPositions[1][0] + this.viewport[6],
									this.slotPositions[1][1] + this.viewport[7], 2, 0, 0, 1, -1);
						}
					}
					if (this.pendingSave && removeFinishedAnimation(this.lastAnimId, this.lastAnimAction)) {
						this.game.controller.performAction(0, false, this.introType);
						this.pendingSave = false;
					}
					updateUnits((byte) -1, frame);
					prune();
					if (this.waitingTurn) {
						this.turnWaitFrames++;
					}
					// A pending turn wait gives up after 11 frames, resetting the player's action
					// and arming resetTimer for the next turn.
					if (this.turnWaitFrames > 10) {
						this.turnWaitFrames = 0;
						this.waitingTurn = false;
						this.metrics.resetAction();
						this.pendingState = -1;
						this.resetTimer = 1;
					}
					if (!this.battleFinished && this.resultState != -1) {
						startTurn();
						if (this.resetTimer > 0) {
							this.resetTimer--;
							if (this.resetTimer == 0) {
								// A negative queuedTurn stores a slot that acts next out of order:
								// pendingState 2 with actingSlot set to its negation.
								if (this.queuedTurn < 0) {
									this.stateTimer = -1;
									this.pendingState = 2;
									this.actingSlot = (byte) -this.queuedTurn;
									this.queuedTurn = 0;
								} else {
									nextTurn();
								}
							}
						}
					}
				} else {
					notifyUnits(-1, frame);
				}
				if (this.isStarting) {
					return false;
				}
				if (this.sceneMode == 2 && this.tempUnit.battleActive) {
					this.tempUnit.handleEvent(-1, frame);
				}
				updateSpawnedUnits();
				if (!this.levelDone && this.renderer != null) {
					this.renderer.follow(this.metrics);
				}
				if (this.sceneMode == 2 && BattlePanel.activeType == -1 && this.panels != null && this.panels.size() != 0) {
					((BattlePanel) this.panels.elementAt(0)).update(frame, stage);
				}
				break;
			}
			return false;
		case 5:
			return false;
		// Stage 6 creates a type 2 battle panel once and resumes it if a saved battle is flagged;
		// stage 11 creates a type 1 panel the same way.
		case 6:
			if (this.panels.size() == 0) {
				BattlePanel battle = new BattlePanel(this);
				battle.setType(2);
				if (this.game.resumeBattle) {
					this.game.resumeBattle = false;
					BattlePanel.resumeStep = 4;
					battle.resume();
				}
				this.panels.addElement(battle);
			}
			((BattlePanel) this.panels.elementAt(0)).update(frame, stage);
			break;
		case 11:
			if (this.panels.size() == 0) {
				BattlePanel battle = new BattlePanel(this);
				battle.setType(1);
				this.panels.addElement(battle);
			}
			((BattlePanel) this.panels.elementAt(0)).update(frame, stage);
			break;
		case 12:
			if (isCutsceneScene(this.selectedId)) {
				// Cutscene scenes step through the intro animation: script 1 starts once, frames
				// advance at the animation's rate, and after the last frame of a scene each line
				// of its text is shown before moving to the next scene.
				if (this.introScene < this.game.animations[this.animationIds[0][0]].length) {
					if (this.introScene == 0 && !this.introPlayed) {
						this.scriptRunner.startDialog(this.sceneScripts[1], 12, sceneFlag(-1, 1, 0, false),
								sceneFlag(-1, 0, 0, false), this.sceneTexts[1], null);
						this.introPlayed = true;
					}
					if (!this.skipRequested) {
						short animId = this.animationIds[0][0];
						int delay = (this.game.animationFlags[animId] & 0xf) * this.introSpeed;
						int info = -1;
						if (this.introFrame > 0) {
							info = this.game.frameInfo(
									this.game.animations[this.animationIds[0][0]][this.introScene][this.introFrame]);
						}
						this.introSpeed = 1;
						if (info != -1) {
							// The next frame's hold multiplier comes from bits 26 to 29 of its
							// frame info.
							this.introSpeed = (byte) (info >> 26 & 0xf);
						}
						if (this.introFrame < this.game.animations[this.animationIds[0][0]][this.introScene].length - 1) {
							if (delay < 2 || this.game.frameCount % delay == 0) {
								this.introFrame++;
							}
						} else if (this.introScene < this.sceneTexts[0].length) {
							String[] lines = GameCanvas.split(this.sceneTexts[0][this.introScene], '\n');
							if (lines.length < 1 || lines == null || this.introLine >= lines.length
									|| this.sceneTexts[0][this.introScene].equals("")) {
								this.introLine = 0;
								this.introScene++;
								this.introFrame = 0;
								return false;
							}
							Dialog.of(this).show(lines[this.introLine], null, 5);
							this.introLine++;
						} else {
							this.introScene++;
							this.introFrame = 0;
						}
					}
				}
				// Reaching the end, pressing -7 or a skip request starts script 2 and resets the
				// intro counters, with introScene finally back at 0.
				if (this.introScene >= this.game.animations[this.animationIds[0][0]].length || this.game.getKey() == -7
						|| this.skipRequested) {
					this.skipRequested = false;
					this.introScene = (byte) (this.game.animations[this.animationIds[0][0]].length - 1);
					this.introFrame = 0;
					this.introLine = 0;
					this.introPlayed = false;
					this.scriptRunner.startDialog(this.sceneScripts[2], 12, sceneFlag(-1, 1, 0, false), sceneFlag(-1, 0, 0, false),
							this.sceneTexts[2], null);
					this.skipRequested = false;
					this.introScene = 0;
				}
				this.dirtyFlags |= 1;
				this.game.sleep(100);
				break;
			}
			startIntroDialog();
			break;
		default:
			break;
		}
		// Repainting happens only when GameCanvas.state is 101, the value loadGame sets after a
		// successful load.
		if (GameCanvas.state != 101) {
			return false;
		}
		if (this.dirtyFlags != 0) {
			if ((this.dirtyFlags & 2) != 0) {
				// Rebuilt list: on maps the player and all units sorted by depth; in battle the
				// side that is not acting is added first and the acting side after it.
				this.activeUnits.removeAllElements();
				if (this.sceneMode < 2) {
					addToDrawList(this.metrics);
					addAllUnitsToDrawList();
				} else if (this.actingSlot < 3) {
					for (int i = 0; i < this.squadIds.length; i++) {
						if (this.squadIds[i] != 0) {
							Unit unit = this.game.controller.findUnitByKind(this.squadIds[i], this.metrics);
							this.activeUnits.addElement(unit);
						}
					}
					for (int i = 0; i < this.enemySquad.members.size(); i++) {
						Unit unit = (Unit) this.enemySquad.members.elementAt(i);
						this.activeUnits.addElement(unit);
					}
				} else {
					for (int i = 0; i < this.enemySquad.members.size(); i++) {
						Unit unit = (Unit) this.enemySquad.members.elementAt(i);
						this.activeUnits.addElement(unit);
					}
					for (int i = 0; i < this.squadIds.length; i++) {
						if (this.squadIds[i] != 0) {
							Unit unit = this.game.controller.findUnitByKind(this.squadIds[i], this.metrics);
							this.activeUnits.addElement(unit);
						}
					}
				}
			}
			this.game.repaintNow();
		}
		return false;
	}

	int nextScriptKey() {
		int key = 0;
		// Replays queued input: while replay runs, real keys are cleared, and each time the delay
		// reaches 0 the first entry is turned into a key code and removed; an empty queue sets the
		// delay back to -1.
		if (this.scriptQueue.size() > 0 && this.scriptDelay >= 0) {
			this.game.clearKey();
			if (this.scriptDelay > 0) {
				this.scriptDelay--;
			}
			if (this.scriptDelay == 0) {
				key = keyCodeFor(((byte[]) ((Vector) this.scriptQueue.elementAt(0)).elementAt(0))[0]);
				this.scriptDelay = this.scriptTotal;
				this.scriptQueue.removeElementAt(0);
				if (this.scriptQueue.size() == 0) {
					this.scriptDelay = -1;
				}
			}
		}
		return key;
	}

	int nextScriptCommand() {
		int key = 0;
		if (this.scriptQueue.size() > 0 && this.scriptDelay >= 0) {
			this.game.clearKey();
			if (this.scriptDelay > 0) {
				this.scriptDelay--;
			}
			if (this.scriptDelay == 0) {
				Vector command = (Vector) this.scriptQueue.elementAt(0);
				byte type = ((byte[]) command.elementAt(0))[0];
				String text = "";
				// Types 15 to 30 carry a text: 15 only shows it, 16 to 30 show it with option
				// type-16 and also return that key. Type 18 shows option 2 and returns
				// keyCodeFor(2), 50.
				if (type >= 15 && type <= 30) {
					text = (String) command.elementAt(1);
				}
				if (type == 15) {
					Dialog.of(this).show(text, null, 2);
				} else {
					if (type >= 16 && type <= 30) {
						Dialog.of(this).show(text, null, 13, type - 16);
						type -= 16;
					}
					key = keyCodeFor(type);
				}
				this.scriptDelay = this.scriptTotal;
				this.scriptQueue.removeElementAt(0);
				if (this.scriptQueue.size() == 0) {
					this.scriptDelay = -1;
				}
			}
		}
		return key;
	}

	void updateCastEffect() {
		if (this.casting) {
			this.hintState = 2;
			// The cast animation starts only when no other effect animation is running.
			if (this.effectAnims.size() == 0) {
				this.castTimer = 10;
				addAnimation(this.castAnimId, 0, this.metrics.values[0] + this.viewport[6],
						this.metrics.values[1] + this.viewport[7], 1, 0, 0, 1, -1);
				this.lastAnimId = this.castAnimId;
				this.lastAnimAction = 0;
			}
			emitSparks(this.hintState);
			if (this.castTimer > 0) {
				this.castTimer--;
				// Ten frames into the cast the player's state attributes[7] becomes attributes[11]
				// plus 8.
				if (this.castTimer == 0) {
					this.metrics.attributes[7] = (byte) (this.metrics.attributes[11] + 8);
				}
			}
			if (removeFinishedAnimation(this.lastAnimId, this.lastAnimAction)) {
				removeAnimation(this.lastAnimId, this.lastAnimAction);
				this.casting = false;
				this.hintState = 0;
			}
		}
	}

	/** 脚本按键编号转换为键值 */
	int keyCodeFor(byte index) {
		// 0 to 9 map to the key codes 48 to 57 of the digit keys, 10 to 42 (*), 11 to 35 (#), 12
		// to -6, and 13 and 14 both to -7; anything else gives 0, meaning no key.
		int key = 0;
		switch (index) {
		case 0:
			key = 48;
			break;
		case 1:
			key = 49;
			break;
		case 2:
			key = 50;
			break;
		case 3:
			key = 51;
			break;
		case 4:
			key = 52;
			break;
		case 5:
			key = 53;
			break;
		case 6:
			key = 54;
			break;
		case 7:
			key = 55;
			break;
		case 8:
			key = 56;
			break;
		case 9:
			key = 57;
			break;
		case 10:
			key = 42;
			break;
		case 11:
			key = 35;
			break;
		case 12:
			key = -6;
			break;
		case 13:
			key = -7;
			break;
		case 14:
			key = -7;
			break;
		default:
			break;
		}
		return key;
	}

	private void updateBattleScene() {
		if (this.sceneMode < 2) {
			return;
		}
	}

	private void checkLives() {
		// Runs each frame, so the dialog is requested on every call while lifeCount is 0.
		if (this.game.lifeCount == 0) {
			Dialog.of(this).show(this.game.getText(4, 16), null, 2);
		}
	}

	private void updateCountdown() {
		if (this.game.countdown > 0) {
			this.game.countdown--;
			if (this.game.countdown == 0) {
				this.timeUp = true;
			}
		}
		// Once timeUp is set the dialog is requested on every later call.
		if (this.timeUp) {
			Dialog.of(this).show(this.strings[55], null, 2);
		}
	}

	private void startIntroDialog() {
		// Stage 4 is written before the script starts so play continues normally after it; an
		// exception only prints its trace.
		progressValue(0, 4, true);
		try {
			this.scriptRunner.startDialog(this.sceneScripts[1], 12, sceneFlag(-1, 1, 0, false), sceneFlag(-1, 0, 0, false),
					this.sceneTexts[1], null);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	boolean isCutsceneScene(int id) {
		for (int i = 0; i < this.game.cutsceneIds.size(); i++) {
			if (id == ((byte[]) this.game.cutsceneIds.elementAt(i))[0]) {
				return true;
			}
		}
		return false;
	}

	boolean isDarkScene(byte id) {
		for (int i = 0; i < this.game.darkSceneIds.size(); i++) {
			if (id == ((byte[]) this.game.darkSceneIds.elementAt(i))[0]) {
				return true;
			}
		}
		return false;
	}

	boolean isSpecialId(byte id) {
		for (int i = 0; i < this.specialIds.length; i++) {
			if (id == this.specialIds[i]) {
				return true;
			}
		}
		return false;
	}

	public void nextTurn() {
		// The turn advances only while the battle goes on; when it ends, checkBattleEnd has
		// already set the result.
		if (checkBattleEnd()) {
			this.turnIndex++;
			if (this.turnIndex >= this.turnTotal) {
				this.turnIndex = -1;
			}
			this.turnPending = true;
			startTurn();
		}
	}

	/** 一方全灭时处理胜负，战斗继续返回true */
	private boolean checkBattleEnd() {
		boolean enemiesDown = true;
		for (int i = 0; i < this.enemySquad.members.size(); i++) {
			if (((Unit) this.enemySquad.members.elementAt(i)).vitals[0] > 0) {
				enemiesDown = false;
				break;
			}
		}
		if (enemiesDown) {
			// With menuMode 1 the panel ends the turn instead of deciding the battle.
			if (this.menuMode == 1) {
				this.menuMode = 0;
				((BattlePanel) this.panels.elementAt(0)).endTurn();
			} else {
				this.battleFinished = true;
				this.resultState = 0;
				playVictoryPoses();
			}
			return false;
		}
		boolean partyDown = true;
		for (int i = 0; i < this.battleParty.size(); i++) {
			if (((Unit) this.battleParty.elementAt(i)).vitals[0] > 0) {
				partyDown = false;
				break;
			}
		}
		if (partyDown) {
			if (this.menuMode == 1) {
				this.menuMode = 0;
				((BattlePanel) this.panels.elementAt(0)).endTurn();
				return false;
			}
			this.game.setPauseState(1);
			// With settings[12] at 0 a wiped-out party is revived to full vitals and the battle
			// goes on; a tip is shown the first time, tracked in shownTips[3].
			if (this.game.settings[12] == 0) {
				if (this.game.shownTips[3] == 0) {
					Dialog.of(this).show(
							"\u8bd5\u73a9\u7248\u672c\uff0c\u60a8\u5df2\u76f4\u63a5\u514d\u8d39\u590d\u6d3b\uff0c\u5728\u8d2d\u4e70\u6b63\u7248\u6fc0\u6d3b\u540e\u514d\u8d39\u590d\u6d3b\u529f\u80fd\u5c06\u53d6\u6d88",
							null, 2);
					this.game.shownTips[3] = 1;
				}
				for (int i = 0; i < this.metrics.members.size(); i++) {
					Unit unit = (Unit) this.metrics.members.elementAt(i);
					unit.setState(0, 0, 0);
					unit.vitals[0] = unit.vitals[2];
					unit.vitals[1] = unit.vitals[3];
				}
				this.game.setPauseState(0);
				return true;
			}
			// Otherwise the current state is kept in stateTimer, state 16 is queued and the panel
			// shows the defeat screen.
			this.stateTimer = this.pendingState;
			this.pendingState = 16;
			((BattlePanel) this.panels.elementAt(0)).showDefeat(2);
			return false;
		}
		return true;
	}

	void playVictoryPoses() {
		for (int i = 0; i < this.battleParty.size(); i++) {
			Unit unit = (Unit) this.battleParty.elementAt(i);
			// Only living party members switch to the victory pose.
			if (!unit.isDead()) {
				unit.setState(0, 0, 10);
			}
		}
	}

	private void startTurn() {
		if (!this.turnPending) {
			return;
		}
		// A round starts with a fresh turn order and its first entry acts without the dead-unit
		// check.
		if (this.turnIndex == -1) {
			buildTurnOrder();
			this.turnIndex = 0;
			this.actingSlot = (byte) ((int[]) this.turnOrder.elementAt(0))[1];
		} else {
			// turnDelay holds the round after a field effect drained the party, 6 calls for the
			// values buildTurnOrder uses.
			if (this.turnDelay > 0) {
				this.turnDelay--;
				return;
			}
			boolean skip = true;
			// Skips entries whose unit cannot act: enemies need HP above 0 and attributes[7] not
			// -1, party members need HP above 0, slots 6 and up always act; a missing enemy unit
			// is skipped as well.
			while (skip) {
				this.actingSlot = (byte) ((int[]) this.turnOrder.elementAt(this.turnIndex))[1];
				if (this.actingSlot >= 6) {
					skip = false;
				} else if (this.actingSlot < 3) {
					Unit unit = this.game.controller.findUnitBySlot(this.actingSlot, this.enemySquad);
					if (unit != null) {
						if (unit.vitals[0] != 0 && unit.attributes[7] != -1) {
							skip = false;
						} else {
							skip = true;
						}
					}
				} else {
					Unit unit = this.game.controller.findUnitBySlot(this.actingSlot, this.metrics);
					if (unit != null && unit.vitals[0] > 0) {
						skip = false;
					}
				}
				if (skip) {
					this.turnIndex++;
					if (this.turnIndex >= this.turnTotal) {
						skip = false;
					}
				}
			}
			// Running past the end starts a new round right away by recursion.
			if (this.turnIndex >= this.turnTotal) {
				this.turnIndex = -1;
				this.turnPending = true;
				startTurn();
				return;
			}
		}
		if (this.actingSlot > 2 && this.actingSlot < 7) {
			this.pendingState = 0;
		}
		Unit unit;
		if (this.actingSlot > 2) {
			unit = this.game.controller.findUnitBySlot(this.actingSlot, this.metrics);
		} else {
			unit = this.game.controller.findUnitBySlot(this.actingSlot, this.enemySquad);
		}
		// Status 1 costs 7 to 10 percent of max HP per turn, or 3 percent when attributes[20] is
		// above 6, never below 1 HP: max 200 with a roll of 8 costs 16, but at 10 HP only 9.
		// Status 2 skips the turn; status 3 attacks the first living member of the other side.
		if (unit.attributes[56] == 1) {
			int loss;
			if (unit.attributes[20] <= 6) {
				loss = unit.vitals[2] * randomInRange(7, 10) / 100;
			} else {
				loss = unit.vitals[2] * 3 / 100;
			}
			if (unit.vitals[0] - loss <= 0) {
				loss = unit.vitals[0] - 1;
			}
			if (loss > 0) {
				unit.applyDamage(unit, loss, 0);
			}
		} else if (unit.attributes[56] == 2) {
			this.actingSlot = -2;
			this.pendingState = -1;
			this.resetTimer = 1;
		} else if (unit.attributes[56] == 3) {
			BattlePanel battle = (BattlePanel) this.panels.elementAt(0);
			if (this.actingSlot > 2) {
				for (int i = 0; i < this.enemySquad.members.size(); i++) {
					if (!((Unit) this.enemySquad.members.elementAt(i)).isDead()) {
						battle.targetIndex = (byte) i;
						break;
					}
				}
				battle.attack(unit, ((Unit) this.enemySquad.members.elementAt(battle.targetIndex)).values[12]);
			} else {
				for (int i = 0; i < this.battleParty.size(); i++) {
					if (!((Unit) this.battleParty.elementAt(i)).isDead()) {
						battle.targetIndex = (byte) i;
						break;
					}
				}
				battle.attack(unit, ((Unit) this.battleParty.elementAt(battle.targetIndex)).values[12]);
			}
		}
		// Low-HP scene scripts are skipped when the first strike is forced or dialogs are
		// disabled.
		if (!this.forceFirstStrike && !this.dialogsDisabled) {
			triggerEnemyDialog();
			triggerPartyDialog();
		}
		handleAutoAttack(unit);
		this.ready = false;
		this.turnPending = false;
	}

	private void triggerEnemyDialog() {
		int i = 0;
		while (i < this.enemySquad.members.size()) {
			Unit unit = (Unit) this.enemySquad.members.elementAt(i);
			// The first enemy in the acting slot whose HP is at or below attributes[58] percent of
			// its max, with a scene script index in attributes[59], starts that script: 30 percent
			// of 500 means at most 150 HP.
			if (unit.attributes[58] <= 0 || unit.attributes[59] <= 0 || unit.values[12] != this.actingSlot
					|| unit.vitals[0] > unit.attributes[58] * unit.vitals[2] / 100) {
				i++;
				continue;
			}
			this.scriptRunner.startDialog(this.sceneScripts[unit.attributes[59]], 13, sceneFlag(-1, unit.attributes[59], 0, false),
					sceneFlag(-1, 0, 0, false), this.sceneTexts[unit.attributes[59]], unit);
			break;
		}
	}

	private void triggerPartyDialog() {
		int i = 0;
		while (i < this.battleParty.size()) {
			Unit unit = (Unit) this.battleParty.elementAt(i);
			// Same rule as triggerEnemyDialog, checked over the battle party.
			if (unit.attributes[58] <= 0 || unit.attributes[59] <= 0 || unit.values[12] != this.actingSlot
					|| unit.vitals[0] > unit.attributes[58] * unit.vitals[2] / 100) {
				i++;
				continue;
			}
			this.scriptRunner.startDialog(this.sceneScripts[unit.attributes[59]], 13, sceneFlag(-1, unit.attributes[59], 0, false),
					sceneFlag(-1, 0, 0, false), this.sceneTexts[unit.attributes[59]], unit);
			break;
		}
	}

	void handleAutoAttack(Unit unit) {
		if (!this.autoBattle) {
			return;
		}
		this.pendingState = -1;
		// Only party slots 3 to 5 attack automatically, choosing the first living enemy whose
		// attributes[7] is not -1; if none is found, the panel's previous targetIndex is used.
		if (this.actingSlot >= 3 && this.actingSlot < 6) {
			BattlePanel battle = (BattlePanel) this.panels.elementAt(0);
			for (int i = 0; i < this.enemySquad.members.size(); i++) {
				if (!((Unit) this.enemySquad.members.elementAt(i)).isDead()
						&& ((Unit) this.enemySquad.members.elementAt(i)).attributes[7] != -1) {
					battle.targetIndex = (byte) i;
					break;
				}
			}
			battle.attack(unit, ((Unit) this.enemySquad.members.elementAt(battle.targetIndex)).values[12]);
			return;
		}
	}

	/** 按速度排出本回合的行动顺序 */
	private void buildTurnOrder() {
		// A pending announcement shows strings[248 + lastBeat - 1] once, when rewardIndex is 1,
		// and decrements rewardIndex.
		if (this.game.dialogId == -1 && this.game.scriptId == -1 && this.lastBeat > 0 && this.rewardIndex == 1) {
			this.announcing = true;
			Dialog.of(this).show(this.strings[248 + this.lastBeat - 1], null, 2);
			this.announcing = false;
			this.rewardIndex--;
		}
		if (this.fieldEffectTurns > 0) {
			this.fieldEffectTurns--;
			if (this.fieldEffectTurns == 0) {
				this.fieldEffect = 0;
				((Panel) this.panels.elementAt(0)).refreshStatus(0);
			}
		}
		byte count = 0;
		Vector order = new Vector();
		this.turnOrder.removeAllElements();
		for (int i = 0; i < this.enemySquad.members.size(); i++) {
			Unit unit = (Unit) this.enemySquad.members.elementAt(i);
			// Living enemies without status 2 get an entry of scaled speed, slot and list index;
			// tickStatus runs for every enemy, living or not.
			if (unit.vitals[0] > 0 && unit.attributes[56] != 2) {
				int[] entry = new int[3];
				entry[0] = unit.values[8] * (100 + randomSigned(this.speedVariance)) / 100;
				entry[1] = unit.values[12];
				entry[2] = i;
				order.addElement(entry);
				count++;
			}
			tickStatus(unit);
		}
		int bonus = 0;
		// The first strike is rolled once per battle when escapeMode is 0, or forced: odds are 15
		// plus twice the level gap between the first party member and the first enemy, so levels
		// 12 against 8 give 23 percent, and success adds 500 to every party speed.
		if (!this.firstStrikeRolled && this.escapeMode == 0 || this.forceFirstStrike) {
			int odds = 15 + (((Unit) this.battleParty.elementAt(0)).attributes[5]
					- ((Unit) this.enemySquad.members.elementAt(0)).attributes[5]) * 2;
			if (odds > 0 && chance(odds)) {
				bonus = 500;
			}
			if (this.forceFirstStrike) {
				bonus = 500;
				this.firstStrikeRolled = false;
			}
			if (!this.forceFirstStrike) {
				this.firstStrikeRolled = true;
				this.forceFirstStrike = false;
			}
			if (bonus == 500) {
				addAnimation(6, 9, GameCanvas.screenWidth / 2, bannerY + 30, 0, 0, 0, 0, -1);
			}
		}
		for (int i = 0; i < this.battleParty.size(); i++) {
			Unit unit = (Unit) this.battleParty.elementAt(i);
			if (unit.vitals[0] > 0 && unit.attributes[56] != 2) {
				int[] entry = new int[3];
				int extra = 0;
				if (this.preemptiveId == unit.attributes[20]) {
					entry[0] = 60000;
					this.preemptiveId = -1;
				} else {
					entry[0] = (unit.values[8] + extra) * (100 + randomSigned(this.speedVariance)) / 100 + bonus;
				}
				entry[1] = unit.values[12];
				entry[2] = i;
				order.addElement(entry);
				count++;
			}
			tickStatus(unit);
		}
		// Selection sort from fastest to slowest; the strict comparison keeps the earlier entry on
		// ties, so enemies win ties against party members.
		while (order.size() > 0) {
			int best = -1000;
			int slot = 0;
			int bestIndex = 0;
			int index = 0;
			for (int i = 0; i < order.size(); i++) {
				if (((int[]) order.elementAt(i))[0] > best) {
					best = ((int[]) order.elementAt(i))[0];
					slot = ((int[]) order.elementAt(i))[1];
					index = ((int[]) order.elementAt(i))[2];
					bestIndex = i;
				}
			}
			order.removeElementAt(bestIndex);
			int[] entry = new int[3];
			entry[0] = best;
			entry[1] = slot;
			entry[2] = index;
			this.turnOrder.addElement(entry);
		}
		this.turnTotal = count;
		// Effects 29 and 30 drain each living member 3 to 8 percent of max HP or of the other
		// vital, never below 1, and delay the round by 6 calls.
		if (this.fieldEffect == 29 || this.fieldEffect == 30) {
			this.turnDelay = 6;
			for (int i = 0; i < this.battleParty.size(); i++) {
				Unit unit = (Unit) this.battleParty.elementAt(i);
				if (unit.vitals[0] > 0) {
					int loss = (this.fieldEffect == 29 ? unit.vitals[2] : unit.vitals[3]) * randomInRange(3, 8) / 100;
					if (this.fieldEffect == 29) {
						if (unit.vitals[0] - loss <= 0) {
							loss = unit.vitals[0] - 1;
						}
					} else if (unit.vitals[1] - loss <= 0) {
						loss = unit.vitals[1] - 1;
					}
					unit.applyDamage(unit, loss, this.fieldEffect == 29 ? 0 : 1);
				}
			}
		}
	}

	private void tickStatus(Unit unit) {
		// Three status pairs hold a value and the rounds it lasts (53/54, 56/57, 65/66); each
		// counts down once per round and both are cleared at 0.
		if (unit.attributes[53] > 0) {
			unit.attributes[54]--;
			if (unit.attributes[54] == 0) {
				unit.attributes[53] = 0;
				unit.attributes[54] = 0;
				((Panel) this.panels.elementAt(0)).refreshStatus(1);
			}
		}
		if (unit.attributes[56] > 0) {
			unit.attributes[57]--;
			if (unit.attributes[57] == 0) {
				unit.attributes[56] = 0;
				unit.attributes[57] = 0;
			}
		}
		if (unit.attributes[65] > 0) {
			unit.attributes[66]--;
			if (unit.attributes[66] == 0) {
				unit.attributes[65] = 0;
				unit.attributes[66] = 0;
			}
		}
	}

	void updateUnits(byte event, int frame) {
		// The loop condition calls update on each member until one returns true, which stops that
		// side's loop; the enemy side is then handled the same way.
		for (int i = 0; i < this.metrics.members.size() && (((Unit) this.metrics.members.elementAt(i)).animation == null
				|| !((Unit) this.metrics.members.elementAt(i)).update(event, frame)); i++) {
		}
		for (int i = 0; i < this.enemySquad.members.size()
				&& (((Unit) this.enemySquad.members.elementAt(i)).animation == null
						|| !((Unit) this.enemySquad.members.elementAt(i)).update(event, frame)); i++) {
		}
	}

	protected void addAllUnitsToDrawList() {
		for (int i = 0; i < this.allUnits.size(); i++) {
			addToDrawList((Effect) this.allUnits.elementAt(i));
		}
	}

	protected boolean isBusy() {
		// Idle means stage 4 on a map with no script, dialog, loading, battle panel, menu state 1
		// or wave; paint draws the corner softkey glyphs and reward timer only then.
		if (progressValue(0, 0, false) == 4 && this.sceneMode != 2 && this.game.scriptId <= -1
				&& this.game.dialogId <= -1 && this.game.loadingTimer <= 0 && BattlePanel.activeType <= -1
				&& this.game.menuState != 1 && !this.usesWave) {
			return false;
		}
		return true;
	}

	boolean newGame() {
		// Resets settings, squad, crystals, inventory and scene flags, then sets stage 12 so the
		// next update plays the intro.
		this.game.settings[3] = 6;
		this.game.settings[6] = 1;
		this.game.settings[8] = 0;
		this.game.settings[9] = 0;
		this.game.settings[10] = 0;
		this.game.settings[11] = 0;
		this.crystalLevels = new short[60][2];
		this.unitStats = new byte[5];
		this.squadIds = new byte[5];
		this.game.inventory.removeAllElements();
		this.sceneMode = 0;
		this.selectedId = -1;
		moveMode = 0;
		debugMode = false;
		for (int i = 0; i < this.stateMaps.length; i++) {
			this.stateMaps[i] = null;
		}
		for (int i = 0; i < this.flags.length; i++) {
			this.flags[i] = 0;
		}
		this.isStarting = false;
		progressValue(0, 12, true);
		this.game.countdown = 0;
		// resetPanels creates the new script runner that setMode uses at the end, so it must run
		// first.
		resetPanels();
		this.game.controller.reset();
		loadRewardTable();
		resetRewardTimer();
		this.metrics = null;
		this.enemySquad = null;
		this.metrics = new Metrics(this);
		this.metrics.init(1, 1);
		this.metrics.attributes[30] = 1;
		this.metrics.attributes[22] = 6;
		this.tempUnit = new Effect(this);
		this.tempUnit.setType(0);
		this.tempUnit.isTemp = true;
		this.unitPool = new Effect[3];
		this.game.controller.addSprite(this.metrics.members, 1, 1, 0, 0, true, 0);
		this.scriptRunner.setMode(0, false);
		Metrics.stepCounter = 0;
		return true;
	}

	private void loadRewardTable() {
		this.rewardTable = null;
		// strings[18] lists rewards separated by '/' with fields separated by '%': "5%3%2%1" means
		// 5 minutes, kind 3, id 2, count 1. More than four fields throw an index exception.
		String[] entries = GameCanvas.split(this.strings[18], '/');
		this.rewardTable = new int[entries.length][4];
		for (int i = 0; i < entries.length; i++) {
			String[] parts = GameCanvas.split(entries[i], '%');
			for (int j = 0; j < parts.length; j++) {
				this.rewardTable[i][j] = Integer.parseInt(parts[j]);
			}
		}
		this.rewardTimer = 0;
		this.rewardStage = 0;
	}

	void tickRewardTimer() {
		// Ticks only while unitStats[2] is nonzero, and stops at 0.
		if (this.unitStats[2] == 0) {
			return;
		}
		if (this.rewardTimer > 0) {
			this.rewardTimer--;
		}
	}

	void resetRewardTimer() {
		if (this.rewardStage >= this.rewardTable.length) {
			return;
		}
		// Minutes times 60 seconds times 17 frames: 5 minutes gives 5100 frames.
		this.rewardTimer = this.rewardTable[this.rewardStage][0] * 60 * 17;
	}

	void claimReward() {
		// Past the last stage or before the timer ends only a notice is shown; otherwise the
		// reward text is built from the kind, the item granted, the stage advanced and the timer
		// restarted.
		if (this.rewardStage >= this.rewardTable.length) {
			Dialog.of(this).show(this.rewardTexts[0], null, 2);
		} else if (this.rewardTimer > 0) {
			Dialog.of(this).show(this.rewardTexts[1], null, 2);
		}
		if (this.rewardStage < this.rewardTable.length && this.rewardTimer <= 0) {
			String[] name = { "" };
			String text = "";
			switch (this.rewardTable[this.rewardStage][1]) {
			case 0:
			case 1:
			case 2:
				GameCanvas.readField(this.game.weaponTable, this.rewardTable[this.rewardStage][2], 0, 0, name, false);
				text = this.strings[88] + this.sepChar + 1 + name[0] + this.starChar + 'x'
						+ this.rewardTable[this.rewardStage][3];
				break;
			case 3:
				GameCanvas.readField(this.game.crystalTable, this.rewardTable[this.rewardStage][2], 0, 0, name, false);
				text = this.strings[89] + this.sepChar + 1 + name[0] + this.starChar;
				break;
			case 4:
			case 5:
			case 7:
				GameCanvas.readField(this.game.itemTable, this.rewardTable[this.rewardStage][2], 0, 0, name, false);
				text = this.strings[90] + this.sepChar + 1 + name[0] + this.starChar + 'x'
						+ this.rewardTable[this.rewardStage][3];
				break;
			case 8:
				text = this.strings[91] + this.sepChar + 1 + this.rewardTable[this.rewardStage][3] + this.starChar
						+ this.strings[116];
				break;
			case 9:
				// Kind 9 shows ten times the stored count; kinds not listed leave the text empty
				// but still grant the item.
				text = this.strings[91] + this.sepChar + 1 + this.rewardTable[this.rewardStage][3] * 10
						+ this.starChar + this.strings[126];
				break;
			default:
				break;
			}
			Dialog.of(this).show(text, null, 2);
			this.metrics.addItem(this.rewardTable[this.rewardStage][2], this.rewardTable[this.rewardStage][1],
					this.rewardTable[this.rewardStage][3], 0);
			this.rewardStage++;
			resetRewardTimer();
			return;
		}
	}

	void drawRewardTimer(Graphics graphics) {
		if (this.rewardStage < this.rewardTable.length && this.sceneMode != 2 && this.unitStats[2] != 0) {
			graphics.setColor(16711680);
			// 17 frames make a second: 2040 frames show 2 minutes 0 seconds, with glyph 11 between
			// the two numbers.
			int minutes = this.rewardTimer / 17 / 60;
			int seconds = this.rewardTimer / 17 % 60;
			if (this.rewardTimer > 0) {
				this.game.controller.drawNumber(graphics, this.game.uiSprites, 0, 6, minutes,
						GameCanvas.screenWidth - 4 - 18, 5, 1, 1, 2, null);
				this.game.controller.drawNumber(graphics, this.game.uiSprites, 1, 6, 11, GameCanvas.screenWidth - 4 - 18, 5,
						1, 0, 0, null);
				this.game.controller.drawNumber(graphics, this.game.uiSprites, 0, 6, seconds,
						GameCanvas.screenWidth - 4 - 12, 5, 1, 0, 2, null);
			} else {
				short[] size = this.game.controller.computeBounds(null, this.game.uiSprites, GameCanvas.screenWidth / 2,
						GameCanvas.screenHeight / 2, 7, 4);
				short[] blinkSize = this.game.controller.computeBounds(null, this.game.uiSprites,
						GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, 7, 5);
				this.game.drawGlyph(graphics, this.game.uiSprites, GameCanvas.screenWidth - size[0] / 2,
						5 + size[1] / 2, 7, 4, null);
				// Once the timer reaches 0 a second glyph blinks, visible when frameCount/2 mod 7
				// is 4, 5 or 6.
				if (this.game.frameCount / 2 % 7 > 3) {
					this.game.drawGlyph(graphics, this.game.uiSprites, GameCanvas.screenWidth - blinkSize[0] / 2,
							5 + blinkSize[1] / 2, 7, 5, null);
				}
			}
			return;
		}
	}

	void resetPanels() {
		// A fresh GameController replaces the script runner, dropping any running script along
		// with the panels.
		this.scriptRunner = new GameController(this);
		this.introScene = 0;
		this.introLine = 0;
		this.introFrame = 0;
		this.panels.removeAllElements();
		BattlePanel.activeType = -1;
	}

	void clearPanels() {
		if (this.panels != null) {
			this.panels.removeAllElements();
		}
		BattlePanel.activeType = -1;
		this.levelDone = false;
		this.usesWave = false;
	}

	/**
	 * The renderer must be released before it is cleared; after this call renderer is null.
	 */
	boolean unloadScene() {
		this.renderer.release();
		this.renderer = null;
		this.game.sceneData = null;
		this.game.controller.clearState(this);
		this.game.releaseResource(this.game.battleBackground, 2);
		this.game.releaseResource(this.game.mapTiles, 2);
		return true;
	}

	protected int randomAbs(int bound) {
		// A bound of 0 or below skips the modulo and returns the full value.
		int abs = Math.abs(this.random.nextInt());
		if (bound > 0) {
			abs %= bound;
		}
		return abs;
	}

	protected int randomSigned(int bound) {
		// The result keeps the sign of nextInt, so bound 20 gives -19 to 19.
		return this.random.nextInt() % bound;
	}

	void paint(Graphics graphics) {
		if (this.needsReload) {
			return;
		}
		// Checks run in priority order: credits, cutscene, then the scene, the level-up panel, the
		// crystal detail, battle panels and scene 0 extras; dirtyFlags is cleared only on the last
		// path, so early returns keep pending flags.
		if (this.showingCredits) {
			graphics.setColor(0);
			graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
			graphics.setColor(16777215);
			for (int i = 0; i < this.creditLines.length; i++) {
				graphics.drawString(this.creditLines[i], GameCanvas.screenWidth / 2,
						GameCanvas.screenHeight + i * GameCanvas.lineHeight + this.creditsScroll, 17);
			}
			return;
		}
		if (isCutsceneScene(this.selectedId) && this.game.dialogId == -1) {
			this.game.softKeyMode = 43;
			if (this.introScene < this.game.animations[this.animationIds[0][0]].length) {
				graphics.setColor(0);
				graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
				if (this.introScene >= 0) {
					if (this.animationIds[0].length >= 2) {
						this.game.drawFrame(graphics, this.game.animations[this.animationIds[0][1]][0],
								GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, this.introFrame, -1, null);
					}
					// Cutscenes draw over black with black bars on the top and bottom 20 percent;
					// a negative introScene shows a white screen instead.
					int barHeight = GameCanvas.screenHeight * 20 / 100;
					this.game.drawFrame(graphics, this.game.animations[this.animationIds[0][0]][this.introScene],
							GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, this.introFrame, -1, null);
					graphics.setColor(0);
					graphics.fillRect(0, 0, GameCanvas.screenWidth, barHeight);
					graphics.fillRect(0, GameCanvas.screenHeight - barHeight, GameCanvas.screenWidth, barHeight);
				} else {
					graphics.setColor(16777215);
					graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
				}
			}
			if (isCutsceneScene(this.selectedId)) {
				this.game.controller.drawMask(graphics, GameCanvas.screenWidth, GameCanvas.screenHeight, 50, 14995073, null);
			}
			return;
		}
		if ((this.dirtyFlags & 3) != 0 && this.renderer != null) {
			paintScene(graphics);
		}
		if (this.selecting && BattlePanel.activeType == -1 && this.sceneMode != 2) {
			this.game.drawLevelUp(graphics, this.currentIndex);
			this.game.drawPanelFrame(graphics, 0, 0, Panel.panelX, Panel.panelY, Panel.panelWidth, Panel.panelHeight);
			return;
		}
		if (this.showingDetail && BattlePanel.activeType == -1 && this.sceneMode != 2) {
			this.game.drawPanel(graphics, -2, 0, 0, Panel.panelX, Panel.panelY, Panel.panelWidth, Panel.panelHeight, null,
					false);
			drawCrystalDetail(graphics, this.detailItem, this.detailLevel, Panel.panelX, Panel.panelY, Panel.panelWidth,
					Panel.panelHeight);
			return;
		}
		if (BattlePanel.activeType != -1) {
			if (this.panels != null && this.panels.size() != 0) {
				if (this.selecting) {
					this.game.drawLevelUp(graphics, this.currentIndex);
					this.game.drawPanelFrame(graphics, 0, 0, Panel.panelX, Panel.panelY, Panel.panelWidth,
							Panel.panelHeight);
					return;
				}
				switch (BattlePanel.activeType) {
				case 2:
					((BattlePanel) this.panels.elementAt(0)).paint(graphics, BattlePanel.activeType);
					break;
				case 3:
					((BattlePanel) this.panels.elementAt(0)).paint(graphics, BattlePanel.activeType);
					break;
				case 7:
					((BattlePanel) this.panels.elementAt(0)).paint(graphics, BattlePanel.activeType);
					break;
				default:
					break;
				}
			}
			return;
		}
		if (this.selectedId == 0 && this.game.dialogId == -1) {
			if (this.panels != null && this.panels.size() != 0) {
				((BattlePanel) this.panels.elementAt(0)).paint(graphics, BattlePanel.activeType);
			}
			if (this.selecting) {
				this.game.drawLevelUp(graphics, this.currentIndex);
				this.game.drawPanelFrame(graphics, 0, 0, Panel.panelX, Panel.panelY, Panel.panelWidth, Panel.panelHeight);
				return;
			}
			for (int i = 0; i < this.spawnList.size(); i++) {
				if (((Effect) this.spawnList.elementAt(i)).attributes[7] != -1) {
					((Effect) this.spawnList.elementAt(i)).draw(graphics, null);
				}
			}
		}
		this.dirtyFlags = 0;
	}

	/** 水晶详情面板 */
	void drawCrystalDetail(Graphics graphics, byte item, byte level, int x, int y, int width, int height) {
		// 208-pixel-high screens move the panel up 5 pixels.
		if (GameCanvas.screenHeight == 208) {
			y -= 5;
		}
		this.game.softKeyMode = 20;
		String[] name = { "" };
		GameCanvas.readField(this.game.crystalTable, item, 0, 0, name, false);
		String[] value = { "" };
		GameCanvas.readField(this.game.crystalTable, item, 1, 0, value, false);
		String[] extra = { "" };
		GameCanvas.readField(this.game.crystalTable, item, 8, 0, extra, false);
		int icon = GameCanvas.readField(this.game.crystalTable, item, 2, 0, null, false);
		graphics.setColor(15447671);
		graphics.fillRect(x + 25, y + 18, 125, 176);
		this.game.drawGlyph(graphics, this.game.uiSprites, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2 - 3, 4,
				35, null);
		this.game.drawGlyph(graphics, this.game.uiSprites, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2 - 3, 4,
				36, null);
		// The crystal name is drawn one character at a time, spaced by the line height.
		for (int i = 0; i < name[0].length(); i++) {
			String letter = "" + name[0].charAt(i);
			GameCanvas.drawOutlinedString(letter, GameCanvas.screenWidth / 2 - 15 + GameCanvas.lineHeight * i, y + 25,
					graphics, 16545536, 2626337, 1, 17);
		}
		String description = BattlePanel.describeCrystal(item, this.crystalLevels[item][0] + 1, level, false, false);
		int owner = GameCanvas.readField(this.game.crystalTable, item, 15, 0, null, false);
		String text;
		// A positive owner field appends the owning character's name from infoTexts[51 + owner];
		// otherwise a text that the crystal suits everyone follows.
		if (owner > 0) {
			text = description + "\u8be5\u6c34\u6676\u4e13\u5c5e\u4e8e" + this.infoTexts[51 + owner];
		} else {
			text = description + "\u8be5\u6c34\u6676\u9002\u7528\u4e8e\u6240\u6709\u4eba";
		}
		short[] clip = { (short) (x + 45), (short) (y + 24 + 20), 95, 124 };
		int lines = 125 / GameCanvas.lineHeight;
		GameCanvas.drawOutlinedString(value[0], x + 47 + 35 + 20, y + 174, graphics, 16545536, 2626337, 1, 17);
		this.game.drawGlyph(graphics, this.game.uiSprites, x + 35 + 20, y + 172, 6, 58 + icon, null);
		BattlePanel.drawText(graphics, text, x + 45, y + 45, 90, 140, 3, false, lines, clip, false);
		// Level glyphs come in pairs, 38 + 2*level and the next one.
		this.game.drawGlyph(graphics, this.game.uiSprites, GameCanvas.screenWidth / 2 + 60,
				GameCanvas.screenHeight / 2 - 12 + 95, 4, 38 + level * 2, null);
		this.game.drawGlyph(graphics, this.game.uiSprites, GameCanvas.screenWidth / 2 + 60,
				GameCanvas.screenHeight / 2 - 12 + 95, 4, 39 + level * 2, null);
	}

	void paintScene(Graphics graphics) {
		this.renderer.drawBackground(graphics);
		// A loading or transition screen replaces the whole scene; otherwise layers are drawn back
		// to front and the HUD last.
		if (!this.renderer.drawLoading(graphics) && !this.renderer.drawTransition(graphics)) {
			drawBackgroundLayers(graphics);
			if (this.sceneMode < 2) {
				// Scenes not in the dark list draw the tile map on black; dark scenes draw
				// animation 7 at the camera offset with shake and keep requesting repaints.
				if (!isDarkScene(this.selectedId)) {
					graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
					graphics.setColor(0);
					graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
					this.renderer.drawMap(graphics);
				} else {
					if (this.backgroundAnim == -1 && !hasParticles()) {
						graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
						graphics.setColor(0);
						graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
					}
					short originX = this.viewport[6];
					short originY = this.viewport[7];
					this.game.drawFrame(graphics, this.game.animations[this.animationIds[1][7]][0],
							originX + this.renderer.shakeX, originY + this.renderer.shakeY, this.game.frameCount / 2, -1, null);
					this.dirtyFlags |= 1;
				}
			} else {
				paintBattleBackground(graphics);
			}
			this.renderer.drawUnits(graphics);
			if (this.casting) {
				drawAnimations(graphics, null, 0);
			}
			drawPopups(graphics);
			int[] area = null;
			for (int i = 0; i < this.fogAreas.size(); i++) {
				if (this.selectedId == ((int[]) this.fogAreas.elementAt(i))[0]) {
					area = (int[]) this.fogAreas.elementAt(i);
					break;
				}
			}
			if (area != null) {
				int stepX = 50;
				int stepY = 16;
				short[] clip = null;
				// Fog area tiles become pixels at the camera offset and are covered with sprites
				// every 50 pixels across and 16 down, each jittered by its fogOffsets value, times
				// 1.5 horizontally.
				int startX = area[1] * tileMetrics[10] + this.viewport[6];
				int drawY = area[2] * tileMetrics[11] + this.viewport[7];
				int cols = area[3] * tileMetrics[10] / stepX;
				int rows = area[4] * tileMetrics[11] / stepY;
				if (this.fogOffsets == null) {
					this.fogOffsets = randomGrid(cols + 2, rows + 2);
				}
				for (int r = 0; r <= rows; r++) {
					int drawX = startX;
					for (int c = 0; c <= cols; c++) {
						this.game.drawGlyph(graphics, this.game.uiSprites, drawX + this.fogOffsets[r][c] * 3 / 2,
								drawY + this.fogOffsets[r][c], 4, 3, clip);
						drawX += stepX;
					}
					drawY += stepY;
				}
			}
			this.renderer.drawOverlay(graphics);
			if (!isBusy() && this.renderer.loadState == 0 && Panel.activeType == -1) {
				this.game.drawGlyph(graphics, this.game.uiSprites, 0, GameCanvas.screenHeight, 7, 0, null);
				this.game.drawGlyph(graphics, this.game.uiSprites, GameCanvas.screenWidth - 58, GameCanvas.screenHeight, 7,
						1, null);
			}
			if (this.renderer.flashTimer > 0) {
				this.renderer.flashTimer--;
			}
			for (int i = 0; i < this.spawnList.size(); i++) {
				if (((Effect) this.spawnList.elementAt(i)).attributes[7] != -1) {
					((Effect) this.spawnList.elementAt(i)).draw(graphics, null);
				}
			}
			if (!isBusy() && this.renderer.loadState == 0 && Panel.activeType == -1) {
				drawRewardTimer(graphics);
			}
			if (!this.message.equals("") && BattlePanel.activeType == -1) {
				int shift = 0;
				int textX = GameCanvas.screenWidth / 2 - GameCanvas.font.stringWidth(this.message) / 2;
				int top = 0;
				if (textX < 5) {
					textX = 5;
				}
				// A negative timer moves the text left 3 pixels per frame; above 35 the banner is
				// raised, fully above the screen at 40 and in place at 35.
				if (this.messageTimer < 0) {
					shift = this.messageTimer * 3;
				}
				if (this.messageTimer > 35) {
					top = (GameCanvas.lineHeight + 14) * (35 - this.messageTimer) / 5;
				}
				String[] text = { "" };
				text[0] = this.message;
				this.game.fillRoundPanel(graphics, -10, top, GameCanvas.screenWidth + 30, GameCanvas.lineHeight + 14, -1,
						16774320, 0);
				if (this.game.messageIcon != 0) {
					this.game.drawFrame(graphics,
							this.game.animations[this.animationIds[1][this.game.messageIconSet]][this.game.messageIcon - 1],
							textX + shift + 5, top + 8 + 8, this.game.frameCount / 5, -1, null);
				}
				graphics.setColor(4722696);
				graphics.drawString(text[0], textX + shift + 10 + 5, top + 8, 20);
			}
			this.renderer.drawMiniMap(graphics);
			this.renderer.drawTop(graphics);
			this.renderer.drawHud(graphics);
			return;
		}
	}

	private byte[][] randomGrid(int cols, int rows) {
		byte[][] grid = new byte[rows][cols];
		for (int r = 0; r < grid.length; r++) {
			for (int c = 0; c < grid[0].length; c++) {
				// Each entry is -9 to 9 pixels.
				grid[r][c] = (byte) randomSigned(10);
			}
		}
		return grid;
	}

	protected void paintBattleBackground(Graphics graphics) {
		graphics.setColor(0);
		graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
		// While flashTimer runs, every even value fills the screen red instead of the background.
		if (this.flashTimer > 0) {
			this.flashTimer--;
		}
		if (this.flashTimer > 0 && this.flashTimer % 2 == 0) {
			graphics.setColor(16711680);
			graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
			return;
		}
		if (!this.darkScene) {
			this.game.drawGlyph(graphics, this.game.battleBackground, GameCanvas.screenWidth / 2 + this.renderer.shakeX,
					GameCanvas.screenHeight / 2 + this.renderer.shakeY, 0, -1, null);
		} else {
			graphics.setColor(0);
			graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
			// In dark scenes fadeTimer 104 to 110 paints grey and above 110 white.
			if (this.fadeTimer >= 104 && this.fadeTimer <= 110) {
				graphics.setColor(13816530);
				graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
			} else if (this.fadeTimer >= 110) {
				graphics.setColor(16777215);
				graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
			}
		}
		if (this.bossActive || this.confused || this.hasBonus && !this.sliding) {
			this.game.dimScreen(graphics, 120);
		}
		// A slide moves slideOffset 40 pixels per frame; at the last step slideTarget sets
		// darkScene, and a forward slide starts a 100-frame blackout.
		if (this.sliding && this.slideSteps > 0) {
			this.slideSteps--;
			if (this.slideBack) {
				this.slideOffset -= 40;
				if (this.slideSteps == 0) {
					this.slideOffset = 0;
				}
			} else {
				this.slideOffset += 40;
				if (this.slideSteps == 0) {
					this.slideOffset = 0;
					this.blackoutTimer = 100;
				}
			}
			if (this.slideSteps == 0) {
				if (this.slideTarget == 0) {
					this.darkScene = false;
				} else {
					this.darkScene = true;
				}
			}
		}
		if (this.blackoutTimer > 0) {
			this.blackoutTimer--;
			graphics.setColor(0);
			graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
		}
	}

	void startSlide(int offset, int steps, int target, boolean back) {
		this.slideOffset = (short) offset;
		this.slideSteps = (byte) steps;
		this.slideTarget = (byte) target;
		this.slideBack = back;
		this.blackoutTimer = 0;
	}

	/** 读写场景标志，场景数据不存在时返回7 */
	byte sceneFlag(int scene, int index, int value, boolean write) {
		if (scene < 0) {
			// A negative scene means the current one, the third byte of flags[1].
			scene = progressValue(2, 0, false);
		}
		byte[] data = this.stateMaps[scene];
		// Returns 7 for a scene without data or an index out of range; a write returns 0.
		if (data == null) {
			return 7;
		}
		if (index >= 0 && index < data.length) {
			if (data == null) {
				return 0;
			}
			if (write) {
				data[index] = (byte) value;
				return 0;
			}
			return data[index];
		}
		return 7;
	}

	/** 读写压缩在flags里的进度值 */
	int progressValue(int index, int value, boolean write) {
		int result = 0;
		if (write) {
			// Indexes 0 to 3 are bytes of flags[1]. Java masks int shifts to five bits, so index 4
			// shifts by 0 and index 5 by 16: the low and high halves of flags[2]. Values are not
			// masked, so a value wider than its field overwrites the next one.
			if (index < 4) {
				int shift = index * 8;
				this.flags[1] &= ~(255 << shift);
				this.flags[1] |= value << shift;
			} else {
				int shift = index * 16;
				this.flags[2] &= ~(65535 << shift);
				this.flags[2] |= value << shift;
			}
		} else if (index < 4) {
			result = this.flags[1] >> index * 8 & 0xff;
		} else {
			result = this.flags[2] >> index * 16 & 0xffff;
		}
		return result;
	}

	byte itemCount(int id, boolean owned, int type) {
		byte count = 0;
		// Owned counts come from the player's command list, matching id and type, and are 0 when
		// absent; otherwise the count is strategies[id][2].
		if (owned) {
			for (int i = 0; i < this.metrics.commands.size(); i++) {
				byte[] entry = (byte[]) this.metrics.commands.elementAt(i);
				if (id == entry[0] && type == entry[1]) {
					return entry[2];
				}
			}
			return count;
		}
		count = this.metrics.strategies[id][2];
		return count;
	}

	public boolean purchase(int id) {
		return sendPurchase(id);
	}

	public boolean sendPurchase(int id) {
		this.game.clearKey();
		this.game.setSoftKeys(-1, this.game.rightSoftKey);
		// purchaseId must be set before buildPurchaseText, which reads it to compute smsRemaining.
		this.game.purchaseId = (byte) id;
		GameCanvas.paymentDone = false;
		String[] text;
		if (GameCanvas.twoPageText) {
			text = buildPurchaseText(id, GameCanvas.twoPageText);
		} else {
			text = buildPurchaseText(id, GameCanvas.twoPageText);
		}
		String content;
		// The SMS body is the command, "BY", the channel id, a space, game code, payment version,
		// device code and purchaseCode.
		if (GameCanvas.appendSmsCode) {
			content = new StringBuffer().append(GameCanvas.smsCommand).append("BY").append(GameCanvas.channelId())
					.append(" ").append(GameCanvas.gameCode).append(SmsPayment.version).append(GameCanvas.deviceCode)
					.append(purchaseCode(id)).toString();
		} else {
			content = GameCanvas.smsCommand;
		}
		boolean sent = SmsPayment.of(this.game).send(0, GameCanvas.smsNumber, content, text, smsRemaining);
		this.game.setSoftKeys(this.game.leftSoftKey, this.game.rightSoftKey);
		// The cooldown is set to 15000 only when no flag is set and none is running; a set flag is
		// cleared instead.
		if (this.purchaseFlag == 0) {
			if (this.purchaseCooldown == 0) {
				this.purchaseCooldown = 15000;
			}
		} else {
			this.purchaseFlag = 0;
		}
		return sent;
	}

	/** 拼出计费提示文字并替换价格等占位符 */
	public String[] buildPurchaseText(int id, boolean twoPages) {
		String[] parts = GameCanvas.split(GameCanvas.billingTexts[1], '\n');
		// Purchase 17 needs two messages minus those already sent.
		smsRemaining = 1;
		if (this.game.purchaseId == 17) {
			smsRemaining = 2;
			if (this.game.purchaseCounts[this.game.purchaseId] > 0) {
				smsRemaining -= this.game.purchaseCounts[this.game.purchaseId];
			} else {
				smsRemaining = 2;
			}
		}
		String[] result;
		if (GameCanvas.twoPageText) {
			result = new String[2];
			result[0] = "";
			result[1] = "";
			String entry = GameCanvas.split(GameCanvas.billingTexts[0], '\n')[id];
			// Two-page mode splits the template on '$' into pages; each '/' token is a line number
			// in billingTexts[1] or a negative total message count.
			String[] pages = GameCanvas.split(entry, '$');
			for (int p = 0; p < 2; p++) {
				String[] tokens = GameCanvas.split(pages[p], '/');
				for (int t = 0; t < tokens.length; t++) {
					if (!tokens[t].equals("")) {
						// "#a" tokens count only while free sends remain and "#b" tokens only with
						// money above 0; other "#" tokens are dropped.
						if (tokens[t].charAt(0) == '#') {
							tokens[t] = tokens[t].substring(1);
							if (tokens[t].charAt(0) == 'a' && SmsPayment.freeRemaining > 0) {
								tokens[t] = tokens[t].substring(1);
							} else {
								if (tokens[t].charAt(0) != 'b') {
									continue;
								}
								if (GameCanvas.money <= 0) {
									continue;
								}
								tokens[t] = tokens[t].substring(1);
							}
						}
						int index = Integer.valueOf(tokens[t]).intValue();
						if (index >= 0) {
							int textIndex = Integer.valueOf(tokens[t]).intValue();
							if (result[p] == null) {
								result[p] = parts[textIndex];
							} else {
								result[p] = new StringBuffer().append(result[p]).append(parts[textIndex]).toString();
							}
						} else {
							// A negative token -n sets smsRemaining to n minus messages already
							// sent, adding a progress notice when some were sent: -3 with one sent
							// leaves 2.
							int total = Math.abs(index);
							if (this.game.purchaseCounts[id] > 0) {
								result[p] = new StringBuffer().append(result[p]).append("\u60a8\u5df2\u53d1\u9001")
										.append(this.game.purchaseCounts[id])
										.append("\u6761\u77ed\u4fe1\uff0c\u8fd8\u9700\u53d1\u9001")
										.append(total - this.game.purchaseCounts[id]).append("\u6761\u77ed\u4fe1\u3002")
										.toString();
							}
							smsRemaining = total - this.game.purchaseCounts[id];
						}
					}
				}
			}
			// Total price is unitPrice times messages over 10: unitPrice 20 and 2 messages give 4.
			String totalPrice = Integer.toString(GameCanvas.unitPrice * smsRemaining / 10);
			String price = GameCanvas.priceString(false);
			if (usePlaceholderPrice && this.game.purchaseId == 16) {
				price = "4";
				totalPrice = "4";
			}
			for (int p = 0; p < 2; p++) {
				result[p] = replace(result[p], "[TOTAL_PRICE]", totalPrice);
				result[p] = replace(result[p], "[PRICE]", price);
				result[p] = replace(result[p], "[TOTAL_FREENUM]",
						new StringBuffer().append("").append(GameCanvas.freeCount).toString());
				result[p] = replace(result[p], "[FREENUM]",
						new StringBuffer().append("").append(SmsPayment.freeRemaining).toString());
				result[p] = replace(result[p], "[TOTAL_MONEY]",
						new StringBuffer().append("").append(GameCanvas.money).toString());
				// [MONEY] shows the price times purchaseMultiplier, limited to the money
				// available.
				int cost = Integer.valueOf(GameCanvas.priceString(false)).intValue() * this.game.purchaseMultiplier;
				result[p] = replace(result[p], "[MONEY]",
						new StringBuffer().append("").append(Math.min(cost, GameCanvas.money)).toString());
			}
		} else {
			result = new String[1];
			result[0] = "";
			String entry = GameCanvas.split(GameCanvas.billingTexts[0], '\n')[id];
			String[] tokens = GameCanvas.split(entry, '/');
			for (int t = 0; t < tokens.length; t++) {
				if (tokens[t].charAt(0) == '$') {
					tokens[t] = tokens[t].substring(1);
				}
				if (tokens[t].charAt(0) == '#') {
					tokens[t] = tokens[t].substring(1);
					if (tokens[t].charAt(0) == 'a' && SmsPayment.freeRemaining > 0) {
						tokens[t] = tokens[t].substring(1);
					} else {
						if (tokens[t].charAt(0) != 'b') {
							continue;
						}
						if (GameCanvas.money <= 0) {
							continue;
						}
						tokens[t] = tokens[t].substring(1);
					}
				}
				int index = Integer.valueOf(tokens[t]).intValue();
				if (index >= 0) {
					int textIndex = Integer.valueOf(tokens[t]).intValue();
					if (result[0] == null) {
						result[0] = parts[textIndex];
					} else {
						result[0] = new StringBuffer().append(result[0]).append(parts[textIndex]).toString();
					}
				} else {
					int total = Math.abs(index);
					if (this.game.purchaseCounts[id] > 0) {
						result[0] = new StringBuffer().append(result[0]).append("\u60a8\u5df2\u53d1\u9001")
								.append(this.game.purchaseCounts[id])
								.append("\u6761\u77ed\u4fe1\uff0c\u8fd8\u9700\u53d1\u9001")
								.append(total - this.game.purchaseCounts[id]).append("\u6761\u77ed\u4fe1\u3002").toString();
					}
					smsRemaining = total - this.game.purchaseCounts[id];
				}
			}
			// For purchase 17 the count is set again after parsing, overriding any negative token.
			if (this.game.purchaseId == 17) {
				smsRemaining = 2;
				if (this.game.purchaseCounts[this.game.purchaseId] > 0) {
					smsRemaining -= this.game.purchaseCounts[this.game.purchaseId];
				} else {
					smsRemaining = 2;
				}
			}
			String totalPrice = Integer.toString(GameCanvas.unitPrice * smsRemaining / 10);
			String price = GameCanvas.priceString(false);
			if (usePlaceholderPrice && this.game.purchaseId == 16) {
				price = "4";
				totalPrice = "4";
			}
			result[0] = replace(result[0], "[TOTAL_PRICE]", totalPrice);
			result[0] = replace(result[0], "[PRICE]", price);
			result[0] = replace(result[0], "[TOTAL_FREENUM]",
					new StringBuffer().append("").append(GameCanvas.freeCount).toString());
			result[0] = replace(result[0], "[FREENUM]",
					new StringBuffer().append("").append(SmsPayment.freeRemaining).toString());
			result[0] = replace(result[0], "[TOTAL_MONEY]",
					new StringBuffer().append("").append(GameCanvas.money).toString());
			int cost = Integer.valueOf(GameCanvas.priceString(false)).intValue() * this.game.purchaseMultiplier;
			result[0] = replace(result[0], "[MONEY]",
					new StringBuffer().append("").append(Math.min(cost, GameCanvas.money)).toString());
			// Fixed texts for purchase 17 are then swapped to match the two-message form.
			if (this.game.purchaseId == 17) {
				if (this.game.purchaseCounts[this.game.purchaseId] > 0) {
					result[0] = new StringBuffer().append(result[0]).append(
							"\u60a8\u5df2\u53d1\u90011\u6761\u77ed\u4fe1\uff0c\u8fd8\u9700\u53d1\u90011\u6761\u77ed\u4fe1\u3002")
							.toString();
					result[0] = replace(result[0],
							"\u9700\u652f\u4ed8\u4fe1\u606f\u8d392\u5143\uff0c\u9700\u53d1\u90011\u6761\u77ed\u4fe1\uff0c2\u5143/\u6761\uff08\u4e0d\u542b\u901a\u4fe1\u8d39\uff09",
							"\u9700\u652f\u4ed8\u4fe1\u606f\u8d394\u5143\uff0c\u9700\u53d1\u90012\u6761\u77ed\u4fe1\uff0c2\u5143/\u6761\uff08\u4e0d\u542b\u901a\u4fe1\u8d39\uff09");
				} else {
					result[0] = replace(result[0], "1\u6761", "2\u6761");
				}
			}
		}
		return result;
	}

	public static String replace(String source, String target, String replacement) {
		String rest = source;
		if (target == replacement) {
			return source;
		}
		int index = rest.indexOf(target);
		String done = "";
		// Replaces every non-overlapping occurrence from left to right: replace("a[P]b[P]", "[P]",
		// "4") gives "a4b4".
		for (; index >= 0; index = rest.indexOf(target)) {
			String head = rest.substring(0, index);
			done += head + replacement;
			int next = index + target.length();
			if (next >= source.length()) {
				rest = "";
				break;
			}
			rest = rest.substring(next);
		}
		return done + rest;
	}

	private String purchaseCode(int id) {
		// id 3 gives " IF4".
		return new StringBuffer().append(" IF").append(id + 1).toString();
	}

	/** 计算双方三个站位的坐标，0-2敌方，3-5我方 */
	protected void layoutFormation(int offset, byte mode) {
		// With 24-pixel tiles baseX is 296; on a 240-wide screen formationOffset is 48 and
		// rowOffset 24, so slots 1, 0, 2 sit at x 248, 224, 212 and mirrored slots 4, 3, 5 at 344,
		// 368, 380.
		int baseX = 24 * tileSize[0] / 2 + 8;
		int baseY = offset + 24 * tileSize[0] / 2 + tileSize[0] / 2;
		if (GameCanvas.screenWidth <= 208) {
			// On screens 208 or narrower rowHeight changes here and keeps the new value
			// afterwards.
			this.rowHeight = GameCanvas.screenHeight / 7 + 4;
		}
		this.slotPositions = null;
		this.slotPositions = new short[8][2];
		int spacing = this.formationOffset;
		int shift = this.rowOffset;
		int base = 0;
		for (int side = 0; side < 2; side++) {
			if (side == 1) {
				base = 3;
				spacing = -this.formationOffset;
				shift = -this.rowOffset;
			}
			this.slotPositions[1 + base][0] = (short) (baseX - spacing);
			this.slotPositions[1 + base][1] = (short) baseY;
			this.slotPositions[0 + base][0] = (short) (this.slotPositions[1 + base][0] - shift);
			// Slot 0 sits 0.9 rows above the middle slot and slot 2 one row below it.
			this.slotPositions[0 + base][1] = (short) (baseY - this.rowHeight * 9 / 10);
			this.slotPositions[2 + base][0] = (short) (this.slotPositions[1 + base][0] - shift * 15 / 10);
			this.slotPositions[2 + base][1] = (short) (baseY + this.rowHeight);
		}
	}

	protected void adjustPartyHp(int type, int mode, int percent) {
		// mode 1 subtracts the percentage; each change is that percent of the member's max HP: 10
		// percent of 300 is 30.
		if (mode == 1) {
			percent = -percent;
		}
		for (int i = 0; i < this.metrics.members.size(); i++) {
			Unit unit = (Unit) this.metrics.members.elementAt(i);
			int delta = percent * unit.vitals[2] / 100;
			unit.vitals[0] += delta;
			// HP is capped at the max, and a negative result becomes 1.
			if (unit.vitals[0] > unit.vitals[2]) {
				unit.vitals[0] = unit.vitals[2];
			} else if (unit.vitals[0] < 0) {
				unit.vitals[0] = 1;
			}
		}
	}

	protected void changeSquad(int id, int level, int mode) {
		// Level 0 means the level of the first member.
		if (level == 0 && this.metrics.members.size() > 0) {
			level = ((Unit) this.metrics.members.elementAt(0)).attributes[5];
		}
		if (mode == 0) {
			this.game.controller.addSprite(this.metrics.members, id, level, 0, 0, true, 0);
		} else if (mode == 1) {
			// Removing one member strips its equipment and frees its slot; if the front slots are
			// left empty, the first filled later slot moves to slot 0.
			if (id > 0) {
				Unit unit = this.game.controller.findUnitByKind(id, this.metrics);
				for (int i = 0; i < this.squadIds.length; i++) {
					if (this.squadIds[i] == id) {
						this.squadIds[i] = 0;
						break;
					}
				}
				this.game.controller.swapEquipment(unit, -1, -1);
				this.metrics.members.removeElement(unit);
				boolean hasFront = false;
				for (int i = 0; i < this.partySize; i++) {
					if (this.squadIds[i] > 0) {
						hasFront = true;
					}
				}
				if (!hasFront) {
					for (int i = 0; i < this.squadIds.length; i++) {
						if (this.squadIds[i] > 0) {
							this.squadIds[0] = this.squadIds[i];
							this.squadIds[i] = 0;
							return;
						}
					}
					return;
				}
				return;
			}
			// An id of 0 or below removes every member and strips all equipment.
			for (int i = 0; i < this.squadIds.length; i++) {
				this.squadIds[i] = 0;
			}
			for (int i = 0; i < this.metrics.members.size(); i++) {
				Unit unit = (Unit) this.metrics.members.elementAt(i);
				this.game.controller.swapEquipment(unit, -1, -1);
			}
			this.metrics.members.removeAllElements();
		}
	}

	public void placeBattleUnits() {
		for (int i = 0; i < this.battleParty.size(); i++) {
			Unit unit = (Unit) this.battleParty.elementAt(i);
			// Units take the pixel position of their slot in values[12], so layoutFormation must
			// have run first.
			unit.values[0] = this.slotPositions[unit.values[12]][0];
			unit.values[1] = this.slotPositions[unit.values[12]][1];
		}
		for (int i = 0; i < this.enemySquad.members.size(); i++) {
			Unit unit = (Unit) this.enemySquad.members.elementAt(i);
			unit.values[0] = this.slotPositions[unit.values[12]][0];
			unit.values[1] = this.slotPositions[unit.values[12]][1];
		}
	}

	public boolean useItem(byte item, Unit unit, boolean consume) {
		int amount = 0;
		// Item table fields 1 to 4 give kind, effect, percent and flat value.
		int kind = GameCanvas.readField(this.game.itemTable, item, 1, 0, null, false);
		int effect = GameCanvas.readField(this.game.itemTable, item, 2, 0, null, false);
		int percent = GameCanvas.readField(this.game.itemTable, item, 3, 0, null, false);
		int value = GameCanvas.readField(this.game.itemTable, item, 4, 0, null, false);
		if (kind == 4) {
			switch (effect) {
			case 1:
				unit.vitals[0] += value;
				amount = value;
				break;
			case 2:
				// Effect 2 heals the flat value plus a percent of max HP: value 50, 20 percent,
				// max 400 gives 130.
				amount = value + unit.vitals[2] * percent / 100;
				unit.vitals[0] += amount;
				break;
			case 3:
				unit.vitals[1] += value;
				amount = value;
				break;
			case 4:
				amount = value + unit.vitals[3] * percent / 100;
				unit.vitals[1] += amount;
				break;
			// Effect 8 restores the same percent of both vitals; the popup shows the second
			// amount.
			case 8: {
				int hp = unit.vitals[2] * percent / 100;
				unit.vitals[0] += hp;
				amount = unit.vitals[3] * percent / 100;
				unit.vitals[1] += amount;
				break;
			}
			default:
				break;
			}
			if (this.sceneMode == 2) {
				addPopup(0, (short) amount, (short) (unit.values[0] + this.viewport[6]),
						(short) (unit.values[1] + this.viewport[7] - unit.heightOffset));
			}
			// Both vitals are capped at their max after the popup, so the popup shows the full
			// amount even when capped.
			if (unit.vitals[0] > unit.vitals[2]) {
				unit.vitals[0] = unit.vitals[2];
			}
			if (unit.vitals[1] > unit.vitals[3]) {
				unit.vitals[1] = unit.vitals[3];
			}
			if (consume) {
				this.metrics.addItem(item, 4, -1, 0);
			}
			unit.attributes[48] = 3;
		} else if (kind == 5) {
			// Kind 5 items are always spent; effect 20 with percent 0 or 1 starts a 10-turn boost
			// or fast mode. Any item returns true.
			this.metrics.addItem(item, 5, -1, 0);
			if (effect == 20) {
				if (percent == 0) {
					this.boostTurns = 10;
				} else if (percent == 1) {
					this.fastTurns = 10;
				}
			}
		}
		return true;
	}

	public void addCrystalExp(int index) {
		// A positive settings[1] raises the gain per call above 1.
		if (this.game.settings[1] > 0) {
			this.crystalLevels[index][1] += this.game.settings[1];
		} else {
			this.crystalLevels[index][1]++;
		}
		// Needed experience is 10 + 30 times level squared: 10, 40, 130, 280 for levels 0 to 3; at
		// level 4 experience keeps growing without a level-up.
		int needed = 10 + this.crystalLevels[index][0] * this.crystalLevels[index][0] * 30;
		if (this.crystalLevels[index][1] >= needed) {
			if (this.crystalLevels[index][0] == 4) {
				return;
			}
			this.crystalLevels[index][0]++;
			this.crystalLevels[index][1] = 0;
		}
	}

	public void setupTempUnit(Effect source, boolean atSource, byte[] data) {
		this.tempUnit.values[12] = source.values[12];
		this.tempUnit.vitals[3] = source.vitals[3];
		this.tempUnit.vitals[0] = 10;
		this.tempUnit.battleActive = true;
		this.tempUnit.isTemp = true;
		this.tempUnit.actionDelay = 6;
		this.tempUnit.team = source.team;
		this.tempUnit.facingLeft = source.facingLeft;
		// The animation is the first whose type bits match data[14], falling back to index 0.
		int index = 0;
		byte type = data[14];
		for (int i = 0; i < this.game.animationFlags.length; i++) {
			if (type == (this.game.animationFlags[i] >> 4 & 0x3f)) {
				index = i;
				break;
			}
		}
		int animFlags = this.game.animationFlags[index];
		short[][] frames = this.game.animations[index];
		short[] tile = new short[2];
		screenToTile(source.values[0], source.values[1], tile, true);
		this.tempUnit.setAnimation(tile[0], tile[1], frames, animFlags, type, type);
		this.tempUnit.attributes[22] = (byte) (this.game.animationFlags[index] >> 10 & 0x3f);
		// At the source it follows its owner; otherwise it takes spawnSlot's position, or slot 1
		// or 4 by fromLeft when spawnSlot is negative, and hidden overrides both.
		if (atSource) {
			this.tempUnit.values[0] = source.values[0];
			this.tempUnit.values[1] = source.values[1];
			this.tempUnit.followsOwner = true;
		} else {
			if (this.spawnSlot < 0) {
				if (this.fromLeft) {
					this.tempUnit.values[0] = this.slotPositions[1][0];
					this.tempUnit.values[1] = this.slotPositions[1][1];
				} else {
					this.tempUnit.values[0] = this.slotPositions[4][0];
					this.tempUnit.values[1] = this.slotPositions[4][1];
				}
			} else {
				this.tempUnit.values[0] = this.slotPositions[this.spawnSlot][0];
				this.tempUnit.values[1] = this.slotPositions[this.spawnSlot][1];
			}
			this.tempUnit.followsOwner = false;
		}
		if (this.hidden) {
			this.tempUnit.values[0] = (short) (this.slotPositions[1][0] + this.formationOffset);
			this.tempUnit.values[1] = this.slotPositions[1][1];
		}
		byte action = data[15];
		this.tempUnit.setAction(0, 0, action);
		// Enemy slots below 3 face 1, party slots face 3.
		if (this.tempUnit.values[12] < 3) {
			this.tempUnit.attributes[9] = 1;
		} else {
			this.tempUnit.attributes[9] = 3;
		}
	}

	boolean chance(int percent) {
		boolean hit = false;
		// Rolls 1 to 100, so percent 15 hits on rolls 1 to 15; 0 or below never hits, 100 or more
		// always does.
		if (randomInRange(1, 100) <= percent) {
			hit = true;
		}
		return hit;
	}

	protected void loadPayConfig() {
		// Slots 2 and 3 take the default text only when no saved value has been loaded into them.
		saveSlots[0] = this.strings[7] + this.strings[8];
		saveSlots[1] = this.strings[7] + this.strings[9];
		if (saveSlots[2] == null) {
			saveSlots[2] = this.strings[16];
		}
		if (saveSlots[3] == null) {
			saveSlots[3] = this.strings[16];
		}
		this.payConfig = new PayConfig(CatMID.instance);
		// Mode 0 sets a single code pair and service details; mode 1 loads four code pairs and
		// turns on the fixed price for purchase 16.
		switch (this.payConfig.getMode()) {
		case 0: {
			usePlaceholderPrice = false;
			String[] pair = this.payConfig.getPair(2);
			PayInfo.smsCode = pair[0];
			PayInfo.smsText = pair[1];
			PayInfo.channelId = this.payConfig.getChannelId();
			PayInfo.productName = this.payConfig.getProductName();
			PayInfo.providerName = this.payConfig.getProviderName();
			PayInfo.serviceId = this.payConfig.getServiceId();
			PayInfo.feeId = this.payConfig.getFeeId();
			break;
		}
		case 1: {
			usePlaceholderPrice = true;
			PayInfo.smsCodes = new String[4];
			PayInfo.smsTexts = new String[4];
			for (int i = 1; i < 5; i++) {
				String[] entry = this.payConfig.getEntry(i, 8);
				PayInfo.smsCodes[i - 1] = entry[0];
				PayInfo.smsTexts[i - 1] = entry[1];
			}
			break;
		}
		default:
			break;
		}
	}

	boolean saveSettings() {
		boolean saved = false;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		try {
			try {
				// Field order must match loadSettings exactly; the settings length is written as a
				// byte, so it must stay below 128.
				for (int i = 0; i < saveSlots.length; i++) {
					out.writeUTF(saveSlots[i]);
				}
				out.writeByte(this.game.settings.length);
				out.write(this.game.settings);
				out.write(this.game.purchaseCounts);
				out.writeInt(this.game.countdown);
				out.writeInt(this.game.purchaseMultiplier);
				out.writeInt(this.purchaseCooldown);
				// Deleting the old store inside the inner try lets a missing store only print a
				// trace before the fresh store is written.
				RecordStore.deleteRecordStore(this.recordName);
			} catch (Exception e) {
				e.printStackTrace();
			}
			out.close();
			byte[] data = bytes.toByteArray();
			RecordStore store = RecordStore.openRecordStore(this.recordName, true);
			store.addRecord(data, 0, data.length);
			store.closeRecordStore();
			// saved is true only once the record was added and the store closed.
			saved = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return saved;
	}

	void loadSettings() {
		try {
			RecordStore store = RecordStore.openRecordStore(this.recordName, true);
			// Every record is read in turn and each overwrites the same fields, so the last one
			// wins.
			for (int id = 1; id < store.getNextRecordID(); id++) {
				if (store.getRecordSize(id) > 0) {
					byte[] record = store.getRecord(id);
					if (record != null) {
						ByteArrayInputStream bytes = new ByteArrayInputStream(record, 0, record.length);
						DataInputStream in = new DataInputStream(bytes);
						try {
							for (int i = 0; i < saveSlots.length; i++) {
								saveSlots[i] = in.readUTF();
							}
							byte length = in.readByte();
							this.game.settings = new byte[length];
							in.read(this.game.settings);
							// purchaseCounts is read into the existing array, so its length must
							// match the one saved.
							in.read(this.game.purchaseCounts);
							this.game.countdown = in.readInt();
							this.game.purchaseMultiplier = in.readInt();
							this.purchaseCooldown = in.readInt();
						} catch (Exception e) {
							e.printStackTrace();
						}
						in.close();
					}
				}
			}
			store.closeRecordStore();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** erase为true时删除存档，否则读档 */
	byte loadGame(boolean erase) {
		byte oldState = GameCanvas.state;
		this.game.saveSlot = 0;
		if (erase) {
			boolean done = false;
			// The save slot is fixed at 0, so the description is saveSlots[2] and the controller
			// loads slot 1.
			if (saveSlots[this.game.saveSlot + 2].length() > 3) {
				// Erasing a save asks for confirmation: yes or no save returns 2, declining
				// returns 0.
				if (Dialog.of(this).confirm(this.game.getText(4, 6), 2)) {
					done = true;
					saveSlots[this.game.saveSlot + 2] = this.strings[16];
					saveSettings();
				}
			} else {
				done = true;
			}
			if (done) {
				GameCanvas.state = oldState;
				this.game.clearKey();
				this.game.saveSlot = 0;
				return 2;
			}
			return 0;
		}
		if (saveSlots[this.game.saveSlot + 2].length() > 3) {
			this.game.loading = true;
			int result;
			// A failed load returns 1 with isStarting set when not started from state 100, or
			// shows a message and returns 2; success rebuilds the temporary unit and pool, enters
			// state 101 and stage 4.
			if (!this.game.controller.loadGame(this.game.saveSlot + 1)) {
				if (oldState != 100) {
					this.isStarting = true;
					return 1;
				}
				Dialog.of(this).show(this.game.getField(this.game.texts[4], 2), null, 2);
				result = 2;
				GameCanvas.state = oldState;
			} else {
				result = 1;
				this.tempUnit = new Effect(this);
				this.tempUnit.setType(0);
				this.tempUnit.isTemp = true;
				this.unitPool = new Effect[3];
				GameCanvas.state = 101;
				progressValue(0, 4, true);
			}
			this.game.loading = false;
			this.game.clearKey();
			this.game.saveSlot = 0;
			return (byte) result;
		}
		Dialog.of(this).show(this.game.getField(this.game.texts[4], 10), null, 2);
		return 2;
	}

	void drawSelectionLines(Graphics graphics, int startX, int y, int endX) {
		// Two horizontal lines lineInset pixels inside a line-height band centred on the font
		// height.
		int centerY = y + GameCanvas.font.getHeight() / 2;
		graphics.setColor(13948116);
		int top = centerY - GameCanvas.lineHeight / 2 + this.lineInset;
		graphics.drawLine(startX, top, endX, centerY - GameCanvas.lineHeight / 2 + this.lineInset);
		int bottom = centerY + GameCanvas.lineHeight / 2 - this.lineInset;
		graphics.drawLine(startX, bottom, endX, centerY + GameCanvas.lineHeight / 2 - this.lineInset);
	}

	boolean isVisited(byte id) {
		return this.stateMaps[id] != null;
	}

	/** 地图比屏幕小时，bounds要缩到地图大小并居中 */
	boolean needsResize() {
		// True when bounds differ from the smaller of map and screen size on either axis.
		return this.bounds[2] - this.bounds[0] != Math.min(this.viewport[8], GameCanvas.screenWidth)
				|| this.bounds[3] - this.bounds[1] != Math.min(this.viewport[9], GameCanvas.screenHeight);
	}

	void resizeMap(short width, short height) {
		int w = Math.min(width, GameCanvas.screenWidth);
		int h = Math.min(height, GameCanvas.screenHeight);
		// A 192x480 map on a 240x320 screen gives bounds 24 to 216 across and 0 to 320 down.
		this.bounds[0] = (short) ((GameCanvas.screenWidth - w) / 2);
		this.bounds[1] = (short) ((GameCanvas.screenHeight - h) / 2);
		this.bounds[2] = (short) (this.bounds[0] + w);
		this.bounds[3] = (short) (this.bounds[1] + h);
	}

	/** 读档前清掉当前局面，像新游戏一样备好奖励表 */
	void prepareLoad() {
		resetPanels();
		this.game.unlocked.removeAllElements();
		loadRewardTable();
		resetRewardTimer();
		for (int i = 0; i < this.stateMaps.length; i++) {
			this.stateMaps[i] = null;
		}
		this.isStarting = false;
	}

	/** 场景载入后：场景0为战斗，有粒子的场景撒满粒子，每次都运行场景自己的第0段脚本（雾区），镜头对准玩家，全部重画 */
	void refresh() {
		this.sceneMode = (byte) (this.selectedId == 0 ? 2 : 0);
		this.particles.removeAllElements();
		if (hasParticles()) {
			spawnParticles(this.viewport[8], this.viewport[9]);
		}
		this.fogAreas.removeAllElements();
		// fogAreas is cleared before the scene's script 0 runs, so the areas it sets are the only
		// ones.
		this.scriptRunner.startDialog(this.sceneScripts[0], 12, sceneFlag(-1, 0, 0, false), sceneFlag(-1, 0, 0, false),
				this.sceneTexts[0], null);
		// Clearing the grid makes the next fog draw build one sized to the new scene's area.
		this.fogOffsets = null;
		this.dirtyFlags = 127;
		centerCamera(this.metrics.values[0], this.metrics.values[1], false, true);
	}

	int expForLevel(int level, int discount) {
		// Twelve times level squared, reduced by the discount percent: level 5 with discount 20
		// gives 300 * 80 / 100 = 240.
		return (10 * level * level + 2 * level * level) * (100 - discount) / 100;
	}
}
