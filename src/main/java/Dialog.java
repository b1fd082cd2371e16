/*
 * Shows text in a box at the bottom of the screen and blocks until a closing key. waitKey loops on
 * the game's single key slot and repaints, while dialogId tells GameCanvas.paint to draw this box.
 * confirm adds a Yes/No toggle kept in answer. drawMarkup draws text one character at a time, with
 * colour codes and wrapping at the given width. drawList draws the highlighted menu lists used by
 * other screens.
 */
import javax.microedition.lcdui.Graphics;

/**
 * 对话框：show 显示一段话并等按键，confirm 问是否。文字里 '&' 加一位数字换颜色，'*' 恢复，'\n' 换行。
 */
public class Dialog {
	static Dialog current;
	static final int[] colors = { 16777215, 16768256, 65280, 16737380 };
	GameState session;
	String text = "";
	Unit speaker;
	boolean asking = false;
	boolean answer = true;

	public static Dialog of(GameState session) {
		// One shared instance, replaced when the session changes, as after resetGame builds a new
		// GameState.
		if (current == null || current.session != session) {
			current = new Dialog();
			current.session = session;
		}
		return current;
	}

	public void show(String text, Unit speaker, int mode) {
		show(text, speaker, mode, -1);
	}

	/** 等5、确认键或左右软键后关闭；右软键留给调用者看（如跳过开场） */
	public void show(String text, Unit speaker, int mode, int option) {
		this.text = text;
		this.speaker = speaker;
		this.asking = false;
		waitKey(mode);
	}

	/** 4/6或左右键切换是否，5或确认键选定，右软键为否 */
	public boolean confirm(String text, int mode) {
		this.text = text;
		this.speaker = null;
		this.asking = true;
		this.answer = true;
		int key = waitKey(mode);
		this.asking = false;
		return key != -7 && this.answer;
	}

	/**
	 * Blocks the calling thread, polling every 50 ms and repainting. A scripted key from
	 * nextScriptKey takes priority over the pressed one, and the loop also ends when the game
	 * stops running.
	 */
	int waitKey(int mode) {
		GameCanvas game = this.session.game;
		int oldId = game.dialogId;
		// While dialogId is not -1 GameCanvas.paint draws this dialog; the previous value is
		// restored afterwards.
		game.dialogId = mode;
		game.clearKey();
		int key = 0;
		while (game.running) {
			int scripted = this.session.nextScriptKey();
			key = scripted != 0 ? scripted : game.getKey();
			game.clearKey();
			if (this.asking && (key == 52 || key == 54 || key == -3 || key == -4)) {
				this.answer = !this.answer;
			}
			if (key == 53 || key == -5 || key == -6 || key == -7) {
				break;
			}
			game.repaintNow();
			game.sleep(50);
		}
		game.dialogId = oldId;
		if (key == -7) {
			game.key = -7;
		}
		this.session.dirtyFlags |= 3;
		return key;
	}

	public void paint(Graphics g) {
		int height = GameCanvas.lineHeight * 4 + 12;
		int y = GameCanvas.screenHeight - height - 4;
		this.session.game.drawBox(g, 4, y, GameCanvas.screenWidth - 8, height, 2105376, 16545536, 8);
		int top = y + 6;
		if (this.speaker != null) {
			GameCanvas.drawOutlinedString(this.speaker.name, 10, y - GameCanvas.lineHeight, g, 16768256, 0, 1, 20);
		}
		drawMarkup(g, this.text, 10, top, GameCanvas.screenWidth - 20);
		if (this.asking) {
			String[] labels = { "\u662f", "\u5426" };
			for (int i = 0; i < 2; i++) {
				boolean focus = this.answer == (i == 0);
				g.setColor(focus ? 16768256 : 8421504);
				g.drawString(labels[i], GameCanvas.screenWidth / 2 + (i == 0 ? -40 : 40),
						y + height - GameCanvas.lineHeight - 2, 17);
			}
		}
	}

	/** 逐字画出，超出宽度时折行 */
	static void drawMarkup(Graphics g, String text, int x, int y, int width) {
		int cx = x;
		g.setFont(GameCanvas.font);
		g.setColor(colors[0]);
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (c == '&' && i + 1 < text.length()) {
				// The next character must be a digit: '&2' picks colors[2] and '&5' wraps to
				// colors[1]. A '&' at the very end is drawn as plain text.
				g.setColor(colors[(text.charAt(++i) - '0') % colors.length]);
				continue;
			}
			if (c == '*') {
				g.setColor(colors[0]);
				continue;
			}
			int w = GameCanvas.font.charWidth(c);
			// Wraps before a character that would cross x + width; '\n' only moves down a line and
			// is not drawn.
			if (c == '\n' || cx + w > x + width) {
				cx = x;
				y += GameCanvas.lineHeight;
			}
			if (c != '\n') {
				g.drawChar(c, cx, y, 20);
				cx += w;
			}
		}
	}

	/** 列表，焦点行高亮 */
	public void drawList(Graphics g, int x, int y, int width, int height, String[] labels, int focus, short[] clip) {
		this.session.game.drawBox(g, x - 4, y - 4, width + 8, height + 8, 2105376, 16545536, 8);
		for (int i = 0; i < labels.length; i++) {
			int rowY = y + i * (GameCanvas.lineHeight + 4);
			if (i == focus) {
				g.setColor(4722696);
				g.fillRect(x, rowY, width, GameCanvas.lineHeight + 2);
			}
			GameCanvas.drawOutlinedString(labels[i], x + width / 2, rowY + 1, g, 16777215, 0, 1, 17);
		}
	}
}
