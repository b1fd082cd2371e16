import javax.microedition.lcdui.Graphics;

/** 战斗场景（场景0）的面板：选择指令与目标 */
public class BattlePanel extends Panel {
	public static int resumeStep = 0;
	public byte targetIndex = 0;

	public BattlePanel(GameState session) {
		super(session);
	}

	public void setType(int type) {
		activeType = type;
	}

	public void update(int frame, int stage) {
	}

	public void paint(Graphics g, int type) {
	}

	public void attack(Unit unit, int targetSlot) {
	}

	public void endTurn() {
		activeType = -1;
	}

	public void showDefeat(int type) {
		setType(type);
	}

	public void resume() {
	}

	public static String describeCrystal(byte item, int level, byte detail, boolean brief, boolean owned) {
		return "";
	}

	public static void drawText(Graphics g, String text, int x, int y, int width, int height, int gap,
			boolean center, int lines, short[] clip, boolean scroll) {
	}
}
