/*
 * Runs scripts through the shared game: the villager's dialog, the effect of script codes passed
 * to startDialog, and the answers Dialog.confirm gives. Emulator waits until the game has taken
 * each key, but confirm blocks until it is answered, so the confirm test calls it from a thread of
 * its own.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ScriptTest {
	/** The villager's block 3 greets, asks whether 小雨 joins, and once she has, runs no more. */
	@Test
	public void talkingToTheVillagerRunsItsScript() throws Exception {
		GameState session = Emulator.newGame();
		Emulator.walk(54, 6);
		Emulator.press(53);
		Thread.sleep(200);
		assertEquals("\u6751\u6c11\uff1a\u4f60\u597d\uff0c\u52c7\u58eb\u3002", Dialog.current.text);
		for (int i = 0; i < 3; i++) {
			Emulator.press(53);
			Thread.sleep(100);
		}
		assertTrue(Dialog.current.asking);
		// 6 moves the choice to the second answer, which turns the offer down and leaves the party
		// at one member.
		Emulator.press(54);
		Emulator.press(53);
		Thread.sleep(100);
		assertEquals("\u6751\u6c11\uff1a\u90a3\u5c31\u4e0b\u6b21\u5427\u3002", Dialog.current.text);
		Emulator.closeDialogs();
		assertEquals(1, session.metrics.members.size());
		// Talking again and accepting adds the member. Flag 3 then reads 0, so a further talk
		// opens no dialog.
		Emulator.press(53);
		Thread.sleep(100);
		for (int i = 0; i < 4; i++) {
			Emulator.press(53);
			Thread.sleep(100);
		}
		Emulator.closeDialogs();
		assertEquals(2, session.metrics.members.size());
		assertEquals("\u5c0f\u96e8\u52a0\u5165\u4e86\u961f\u4f0d\u3002", session.message);
		assertEquals(0, session.sceneFlag(-1, 3, 0, false));
		Emulator.press(53);
		Thread.sleep(200);
		assertEquals(-1, session.game.dialogId);
	}

	@Test
	public void scriptCodesWriteFlagsQueueKeysAndStopWhereTheyShould() throws Exception {
		GameState session = Emulator.newGame();
		session.scriptRunner.startDialog(new int[0], 12, (byte) 1, (byte) 1, new String[0], null);
		session.fogAreas.removeAllElements();
		// After this script flag 2 reads 0 and the fog area {1, 2, 3, 4, 5} exists; the closing 4,
		// 2, 9 leaves no 9 behind.
		session.scriptRunner.startDialog(new int[] { 4, 2, 0, 11, 2, 3, 4, 5, 0, 4, 2, 9 }, 12, (byte) 1, (byte) 1,
				new String[0], null);
		assertEquals(0, session.sceneFlag(-1, 2, 0, false));
		assertArrayEquals(new int[] { 1, 2, 3, 4, 5 }, (int[]) session.fogAreas.elementAt(0));
		session.fogAreas.removeAllElements();
		// With either byte argument at 0 the write of 5 does not happen.
		session.scriptRunner.startDialog(new int[] { 4, 2, 5 }, 12, (byte) 0, (byte) 1, new String[0], null);
		session.scriptRunner.startDialog(new int[] { 4, 2, 5 }, 12, (byte) 1, (byte) 0, new String[0], null);
		assertEquals(0, session.sceneFlag(-1, 2, 0, false));
		int y = session.metrics.values[1];
		// After 600 ms the two code 7 entries have run: the queue is empty, scriptDelay is back at
		// -1 and the player's y has grown by 12.
		session.scriptRunner.startDialog(new int[] { 7, 2, 8, -1, 7, 2, 8, -1 }, 12, (byte) 1, (byte) 1, new String[0], null);
		Thread.sleep(600);
		assertEquals(0, session.scriptQueue.size());
		assertEquals(-1, session.scriptDelay);
		assertEquals(y + 12, session.metrics.values[1]);
	}

	@Test
	public void confirmAnswersYesNoAndTheSoftKeySaysNo() throws Exception {
		final GameState session = Emulator.newGame();
		final boolean[] answers = new boolean[3];
		for (int i = 0; i < 3; i++) {
			final int n = i;
			// confirm blocks until answered, so it runs on its own thread while this one presses
			// the keys.
			Thread asker = new Thread() {
				public void run() {
					answers[n] = Dialog.of(session).confirm("?", 2);
				}
			};
			asker.start();
			Thread.sleep(150);
			if (i == 1) {
				// 4 moves to the second choice before 5, giving false; the right soft key also
				// gives false.
				Emulator.press(52);
			}
			Emulator.press(i == 2 ? -7 : 53);
			// The bounded join keeps a confirm that never returns from hanging the test.
			asker.join(2000);
		}
		assertTrue(answers[0]);
		assertFalse(answers[1]);
		assertFalse(answers[2]);
		// Clears the last key so it does not carry into later tests.
		session.game.clearKey();
	}
}
