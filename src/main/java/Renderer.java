/*
 * Paints a scene from GameState in layers: black fill, tile map with portals and traps, units,
 * overlay animations and particles, minimap, scene name and party HP line. drawLoading and
 * drawTransition return true on the frames they draw, and both set dirty bit 1 so painting
 * continues until they finish. follow runs with the player to move the camera and decide whether
 * to redraw. The shake offsets move only the map tiles.
 */
import javax.microedition.lcdui.Graphics;

/** 场景的绘制：地图格与标记、单位、顶栏与状态栏；图块按 stageList 的帧画出 */
public class Renderer {
	GameState session;
	/**
	 * Frames left on the loading screen; each drawLoading call uses one.
	 */
	public int loadState = 0;
	public int shakeX = 0;
	public int shakeY = 0;
	public int flashTimer = 0;
	/**
	 * Whether a message showed last frame, so one more redraw follows after it clears.
	 */
	boolean banner = false;

	public Renderer(GameState session) {
		this.session = session;
	}

	public void reset() {
		this.loadState = 0;
		this.shakeX = 0;
		this.shakeY = 0;
		this.flashTimer = 0;
		this.session.game.clearKey();
	}

	public void release() {
		this.session.game.releaseResource(this.session.game.stageList, 2);
	}

	/** 地图上镜头跟着玩家（战斗的镜头不动）；有粒子、横幅消息滑动时和它消失后的一帧都要重画 */
	public void follow(Metrics player) {
		// Modes below 2 follow the player; mode 2 leaves the camera alone.
		if (this.session.sceneMode < 2) {
			this.session.centerCamera(player.values[0], player.values[1], false, false);
		}
		// banner still holds last frame's value here, so the frame a message empties is redrawn
		// once more.
		if (this.banner || !this.session.message.equals("") || this.session.particles.size() > 0) {
			this.session.dirtyFlags |= 1;
		}
		this.banner = !this.session.message.equals("");
	}

	public void drawBackground(Graphics g) {
		g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
		g.setColor(0);
		g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
	}

	/** 载入中画进度并返回true */
	public boolean drawLoading(Graphics g) {
		if (this.loadState <= 0) {
			return false;
		}
		// Example: loadState 3 shows the scene name for three calls, then returns false.
		this.loadState--;
		GameCanvas.drawOutlinedString(this.session.levelName, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, g,
				16777215, 0, 1, 17);
		this.session.dirtyFlags |= 1;
		return true;
	}

	/** 换场时黑幕从上往下拉开，拉开前返回true */
	public boolean drawTransition(Graphics g) {
		if (!this.session.transitionFlag) {
			return false;
		}
		// Example: step 40 blacks out the top 60% of the screen; once step reaches 100, flag and
		// step are reset before the fill.
		this.session.transitionStep += this.session.transitionSpeed;
		if (this.session.transitionStep >= 100) {
			this.session.transitionFlag = false;
			this.session.transitionStep = 0;
		}
		g.setColor(0);
		g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight * (100 - this.session.transitionStep) / 100);
		this.session.dirtyFlags |= 1;
		return true;
	}

	public void drawMap(Graphics g) {
		short[] view = this.session.viewport;
		short[] point = new short[2];
		// viewport[2..5] bound the visible columns and rows (end exclusive); viewport[6..7] shift
		// tile positions onto the screen.
		for (int row = view[3]; row < view[5]; row++) {
			for (int col = view[2]; col < view[4]; col++) {
				// The tile index is the cell value shifted right by tileMetrics[1], masked with
				// tileIndexMap[0].
				int tile = GameState.mapData[row][col] >> GameState.tileMetrics[1] & GameState.tileIndexMap[0];
				this.session.tileToScreen(col, row, point);
				this.session.game.drawGlyph(g, this.session.game.stageList, point[0] + view[6] + this.shakeX,
						point[1] + view[7] + this.shakeY, tile, -1, null);
			}
		}
		// Portals and traps come after every tile so they draw on top.
		for (int i = 0; i < this.session.portals.size(); i++) {
			((Effect) this.session.portals.elementAt(i)).draw(g, null);
		}
		for (int i = 0; i < this.session.traps.size(); i++) {
			((Effect) this.session.traps.elementAt(i)).draw(g, null);
		}
	}

	public void drawUnits(Graphics g) {
		for (int i = 0; i < this.session.activeUnits.size(); i++) {
			((Effect) this.session.activeUnits.elementAt(i)).draw(g, null);
		}
	}

	/** 第1层的动画和飘着的粒子 */
	public void drawOverlay(Graphics g) {
		this.session.drawAnimations(g, null, 1);
		g.setColor(13421721);
		for (int i = 0; i < this.session.particles.size(); i++) {
			int[] particle = (int[]) this.session.particles.elementAt(i);
			g.fillRect(particle[0] + this.session.viewport[6], particle[1] + this.session.viewport[7], 2, 2);
		}
	}

	/** 右上角的小地图，玩家为白点 */
	public boolean drawMiniMap(Graphics g) {
		// Not drawn in mode 2 or when viewport[10] is 0; each map cell becomes 2 by 2 pixels.
		if (this.session.sceneMode == 2 || this.session.viewport[10] == 0) {
			return false;
		}
		// Example: viewport[10] = 30 on a 240-pixel screen puts the map at x = 240 - 60 - 4 = 176.
		int x = GameCanvas.screenWidth - this.session.viewport[10] * 2 - 4;
		g.setColor(4210752);
		g.fillRect(x, 24, this.session.viewport[10] * 2, this.session.viewport[11] * 2);
		g.setColor(16777215);
		g.fillRect(x + this.session.metrics.attributes[0] * 2, 24 + this.session.metrics.attributes[1] * 2, 2, 2);
		return true;
	}

	public void drawTop(Graphics g) {
		// Anchor 20 is TOP | LEFT.
		if (this.session.sceneMode < 2 && this.session.levelName != null) {
			GameCanvas.drawOutlinedString(this.session.levelName, 4, 4, g, 16777215, 0, 1, 20);
		}
	}

	/** 底部显示每个队员的名字和HP */
	public void drawHud(Graphics g) {
		// Each member takes half the screen width, so a third member starts past the right edge.
		int y = GameCanvas.screenHeight - GameCanvas.lineHeight - 2;
		for (int i = 0; i < this.session.metrics.members.size(); i++) {
			Unit unit = (Unit) this.session.metrics.members.elementAt(i);
			GameCanvas.drawOutlinedString(unit.name + " " + unit.vitals[0] + "/" + unit.vitals[2],
					4 + i * (GameCanvas.screenWidth / 2), y, g, 16777215, 0, 1, 20);
		}
	}
}
