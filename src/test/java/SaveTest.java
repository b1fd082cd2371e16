/*
 * Round-trips saves through the emulator's in-memory record store. A game is saved from the menu,
 * the emulator restarts with a new session, and the slot is loaded from the record list before the
 * saved fields are compared. In the list, focusIndex 0 starts a new game, 1 asks to delete and 2
 * loads slot 1. Because restart replaces the session, loaded values are read from
 * session.game.session, and units are fetched again instead of using the objects held before
 * saving.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SaveTest {
	/** Saves from the game menu, starts the game again and loads slot 1 from the record list. */
	static GameState saveAndLoad(GameState session) throws Exception {
		Emulator.press(-6);
		Emulator.walk(50, 3);
		Emulator.press(53);
		Emulator.closeDialogs();
		Emulator.press(-7);
		// Clearing the label means the value checked after loading must come from the load, not
		// from the save.
		GameState.saveSlots[2] = "";
		Emulator.restart();
		session.game.focusIndex = 2;
		Emulator.press(53);
		// Waits up to 5 seconds (100 × 50 ms) for state 101, the state a new game reaches.
		for (int i = 0; i < 100 && GameCanvas.state != 101; i++) {
			Thread.sleep(50);
		}
		return session.game.session;
	}

	@Test
	public void aGameSavedInTheForestLoadsBackThere() throws Exception {
		GameState session = Emulator.toForest();
		Unit hero = (Unit) session.metrics.members.elementAt(0);
		// Filling experience to its threshold lets levelUp take the hero to level 2, which
		// attributes[5] and the slot label then show.
		hero.experience[0] = hero.experience[1];
		hero.levelUp();
		hero.vitals[0] = 77;
		session.metrics.addItem(2, 4, 3, 0);
		short x = session.metrics.values[0];
		session = saveAndLoad(session);
		assertEquals("\u8bb0\u5f55 \u4eba\u7269\uff1a2\u7ea7", GameState.saveSlots[2]);
		assertEquals(101, GameCanvas.state);
		assertEquals(2, session.selectedId);
		hero = (Unit) session.metrics.members.elementAt(0);
		assertEquals(2, hero.attributes[5]);
		assertEquals(77, hero.vitals[0]);
		assertEquals(3, session.itemCount(2, true, 4));
		// The player's x and the forest's single fog area come back as saved.
		assertEquals(x, session.metrics.values[0]);
		assertTrue(session.activeUnits.contains(session.metrics));
		assertEquals(1, session.fogAreas.size());
		assertArrayEquals(new int[] { 2, 6, 12, 3, 2 }, (int[]) session.fogAreas.elementAt(0));
	}

	@Test
	public void everyFieldSavedIsReadBack() throws Exception {
		GameState session = Emulator.newGame();
		session.changeSquad(2, 0, 0);
		session.game.controller.putEntry(3, "x");
		session.crystalLevels[5][0] = 2;
		session.metrics.addItem(5, 3, 2, 1);
		// Each value is changed before saving so the checks after loading can see it survive.
		session.switchStates[4] = 9;
		GameState.lastLevel = 1;
		GameState.startX = 4;
		GameState.musicOn = true;
		GameCanvas.money = 12;
		session.chapter = 2;
		Metrics.score = 345;
		session.game.cursorRow = 2;
		session.stateMaps[1][2] = 0;
		Unit rain = (Unit) session.metrics.members.elementAt(1);
		rain.cells[1][0] = 5;
		// Copies are taken before saving because loading replaces these objects.
		String[] notes = new String[session.game.notes.size()];
		session.game.notes.copyInto(notes);
		int[] flags = (int[]) session.flags.clone();
		byte[] squad = (byte[]) session.squadIds.clone();
		byte[] village = (byte[]) session.stateMaps[1].clone();
		session = saveAndLoad(session);
		String[] loaded = new String[session.game.notes.size()];
		session.game.notes.copyInto(loaded);
		assertArrayEquals(notes, loaded);
		assertArrayEquals(squad, session.squadIds);
		assertArrayEquals(village, session.stateMaps[1]);
		assertEquals(flags[1], session.flags[1]);
		assertEquals(2, session.crystalLevels[5][0]);
		assertEquals(2, session.itemCount(5, false, 3));
		assertEquals(9, session.switchStates[4]);
		assertEquals(1, GameState.lastLevel);
		assertEquals(4, GameState.startX);
		assertTrue(GameState.musicOn);
		assertEquals(12, GameCanvas.money);
		assertEquals(2, session.chapter);
		assertEquals(345, Metrics.score);
		assertEquals(2, session.game.cursorRow);
		// allUnits still holds one unit after loading, as in a new game.
		assertEquals(1, session.allUnits.size());
		rain = (Unit) session.metrics.members.elementAt(1);
		assertEquals("\u5c0f\u96e8", rain.name);
		assertEquals(5, rain.cells[1][0]);
		assertEquals(4, session.progressValue(0, 0, false));
	}

	@Test
	public void deletingAsksFirstAndEmptiesTheSlot() throws Exception {
		GameState session = Emulator.newGame();
		// Fills slot 1 with a label so the delete has something to clear.
		GameState.saveSlots[2] = "\u8bb0\u5f55 \u4eba\u7269\uff1a1\u7ea7";
		session.game.returnToMenu();
		Thread.sleep(150);
		session.game.focusIndex = 1;
		Emulator.press(53);
		Thread.sleep(150);
		assertEquals(session.game.getText(4, 6), Dialog.current.text);
		// Answering no with the right soft key keeps the slot. Pressing 5 twice then reopens the
		// question and answers yes, which sets the slot to strings[16].
		Emulator.press(-7);
		Thread.sleep(150);
		assertEquals("\u8bb0\u5f55 \u4eba\u7269\uff1a1\u7ea7", GameState.saveSlots[2]);
		Emulator.press(53);
		Thread.sleep(150);
		Emulator.press(53);
		Thread.sleep(150);
		assertEquals(session.strings[16], GameState.saveSlots[2]);
		session.game.focusIndex = 2;
		// Loading the emptied slot shows the getText(4, 10) message instead of starting a game.
		Emulator.press(53);
		Thread.sleep(150);
		assertEquals(session.game.getText(4, 10), Dialog.current.text);
		Emulator.closeDialogs();
	}

	@Test
	public void settingsSurviveInTheRecordStore() throws Exception {
		GameState session = Emulator.restart();
		GameCanvas game = session.game;
		game.settings[3] = 9;
		game.purchaseCounts[2] = 1;
		game.countdown = 70;
		game.purchaseMultiplier = 3;
		GameState.saveSlots[3] = "\u8bb0\u5f55";
		// saveSettings writes the settings, purchase counts, countdown, multiplier and slot
		// labels. Each is then wiped, and loadSettings must restore it.
		assertTrue(session.saveSettings());
		game.settings = new byte[16];
		game.purchaseCounts[2] = 0;
		game.countdown = 0;
		game.purchaseMultiplier = 1;
		GameState.saveSlots[3] = "";
		session.loadSettings();
		assertEquals(9, game.settings[3]);
		assertEquals(1, game.purchaseCounts[2]);
		assertEquals(70, game.countdown);
		assertEquals(3, game.purchaseMultiplier);
		assertEquals("\u8bb0\u5f55", GameState.saveSlots[3]);
		// The record store lasts for the whole JVM, so the countdown and purchase count are saved
		// again as 0 for later tests.
		game.countdown = 0;
		game.purchaseCounts[2] = 0;
		session.saveSettings();
	}
}
