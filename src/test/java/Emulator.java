import org.microemu.app.Headless;

/** Starts the game once per JVM the way a phone does: MicroEmulator loads CatMID. */
public class Emulator {
	static GameCanvas game;

	static synchronized GameCanvas start() throws Exception {
		if (game == null) {
			Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "--resizableDevice", "240",
					"320", "CatMID" });
			for (int i = 0; i < 200 && (CatMID.instance == null || CatMID.instance.canvas == null); i++) {
				Thread.sleep(50);
			}
			game = CatMID.instance.canvas;
		}
		return game;
	}

	/** Presses a key and waits until the game has taken it. */
	static void press(int key) throws Exception {
		game.keyPressed(key);
		for (int i = 0; i < 100 && game.getKey() == key; i++) {
			Thread.sleep(20);
		}
	}

	/** Waits until the condition's state is reached or two seconds pass. */
	static void waitFor(byte state) throws Exception {
		for (int i = 0; i < 100 && GameCanvas.state != state; i++) {
			Thread.sleep(20);
		}
	}
}
