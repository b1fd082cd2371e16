/*
 * Checks the title menu of the running game: the state right after start, how 6, 4 and -4 move
 * menuChoice over four choices that wrap, and that choosing one builds a new session.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;

import org.junit.Test;

public class StartTest {
	@Test
	public void startShowsTheMenuAndKeysMoveTheChoice() throws Exception {
		GameCanvas game = Emulator.start();
		assertEquals(100, Emulator.startState);
		Emulator.closeDialogs();
		game.titleDone = false;
		GameCanvas.state = 100;
		game.menuChoice = 0;
		Thread.sleep(200);
		assertNotNull(game.session.strings);
		assertEquals(3, game.startMap);
		Emulator.press(54);
		assertEquals(1, game.menuChoice);
		Emulator.press(52);
		// From 1, two presses of 4 go to 0 and then wrap to 3.
		Emulator.press(52);
		assertEquals(3, game.menuChoice);
		Emulator.press(-4);
		assertEquals(0, game.menuChoice);
		GameState old = game.session;
		Emulator.press(52);
		Emulator.press(53);
		Thread.sleep(200);
		assertNotSame(old, game.session);
		assertEquals(1, game.focusIndex);
	}
}
