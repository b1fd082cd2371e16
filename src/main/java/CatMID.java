/*
 * Entry point: the first startApp creates the GameCanvas, shows it and runs it on its own thread,
 * and later calls reuse it; destroyApp ends that loop by clearing running.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/** 程序入口：显示画布并在线程中运行主循环 */
public class CatMID extends MIDlet {
	public static CatMID instance;
	public GameCanvas canvas;

	public CatMID() {
		instance = this;
	}

	protected void startApp() {
		if (this.canvas == null) {
			this.canvas = new GameCanvas();
			Display.getDisplay(this).setCurrent(this.canvas);
			new Thread(this.canvas).start();
		}
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
		this.canvas.running = false;
	}
}
