import org.microemu.app.Headless;

/** Starts the game once per JVM the way a phone does: MicroEmulator loads CatMID. */
public class Emulator {
	static GameCanvas game;
	/** The state the game showed once it had started. */
	static byte startState;

	static synchronized GameCanvas start() throws Exception {
		if (game == null) {
			Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "--resizableDevice", "240",
					"320", "CatMID" });
			for (int i = 0; i < 200 && (CatMID.instance == null || CatMID.instance.canvas == null); i++) {
				Thread.sleep(50);
			}
			game = CatMID.instance.canvas;
			Thread.sleep(200);
			startState = GameCanvas.state;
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

	/** Presses a key n times, a frame apart. */
	static void walk(int key, int n) throws Exception {
		for (int i = 0; i < n; i++) {
			press(key);
			Thread.sleep(70);
		}
	}

	/** Closes open dialogs, picks the new game from the record list, skips the prologue with -7 and closes the welcome. */
	static GameState newGame() throws Exception {
		start();
		closeDialogs();
		if (!game.titleDone) {
			game.menuChoice = 0;
			press(53);
		}
		game.returnToMenu();
		Thread.sleep(150);
		game.focusIndex = 0;
		press(53);
		Thread.sleep(300);
		for (int i = 0; i < 20 && game.session.selectedId != 1; i++) {
			press(-7);
			Thread.sleep(200);
		}
		Thread.sleep(500);
		closeDialogs();
		return game.session;
	}

	/** Back to the record list with a new session, as when the phone starts the game again. */
	static GameState restart() throws Exception {
		start();
		closeDialogs();
		game.returnToMenu();
		Thread.sleep(150);
		game.resetGame();
		return game.session;
	}

	/** From the village start to the forest, past its opening and queued steps. */
	static GameState toForest() throws Exception {
		GameState session = newGame();
		walk(56, 28);
		walk(54, 22);
		closeDialogs();
		Thread.sleep(800);
		return session;
	}

	/** From the village start into a battle in the forest. */
	static GameState toBattle() throws Exception {
		GameState session = toForest();
		encounter();
		return session;
	}

	/** One step after the 39th starts the next encounter. */
	static void encounter() throws Exception {
		Metrics.stepCounter = 39;
		walk(54, 1);
		Thread.sleep(300);
	}

	static void closeDialogs() throws Exception {
		for (int i = 0; i < 20 && game.dialogId != -1; i++) {
			press(53);
			Thread.sleep(100);
		}
	}
}
