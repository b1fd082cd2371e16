/*
 * Drives the map menu with key presses and then reads the session to see each action take effect:
 * using a potion, equipping crystals, the crystal detail, timed rewards, the shop, removing a
 * party member and the notes page. Most tests go through open, which starts a new game and picks a
 * page, and keys, which spaces presses 80 ms apart so each frame takes one before the next.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The game menu on the map: left soft key opens it, 2/8 move, 5 chooses, right soft key goes back. */
public class MenuTest {
	/**
	 * page counts presses of 8 from the first entry, so open(3) chooses the fourth.
	 */
	static GameState open(int page) throws Exception {
		GameState session = Emulator.newGame();
		Emulator.press(-6);
		Emulator.walk(56, page);
		Emulator.press(53);
		return session;
	}

	static void keys(int... keys) throws Exception {
		for (int i = 0; i < keys.length; i++) {
			Emulator.press(keys[i]);
			Thread.sleep(80);
		}
	}

	@Test
	public void aPotionHealsAMemberAndItsCountDrops() throws Exception {
		GameState session = Emulator.newGame();
		session.metrics.addItem(1, 4, 2, 0);
		Unit hero = (Unit) session.metrics.members.elementAt(0);
		hero.vitals[0] = 10;
		Emulator.press(-6);
		keys(53, 53, 53);
		// After one potion is used the hero's hp has gone from 10 to 60 and itemCount reads 1.
		assertEquals(60, hero.vitals[0]);
		assertEquals(1, session.itemCount(1, true, 4));
	}

	/** 装备 first lists the party; the slots of the chosen member follow, an empty one reads "-". */
	@Test
	public void equippingAndUnequippingMovesCrystals() throws Exception {
		Emulator.restart();
		GameState session = open(1);
		Panel menu = session.game.menu;
		assertTrue(menu.labels[0].startsWith("\u6797\u98ce"));
		Unit hero = (Unit) session.metrics.members.elementAt(0);
		// The hero begins with 4 in cells[0][0], which gives equipmentBonus(1) a value of 2.
		assertEquals(4, hero.cells[0][0]);
		assertEquals(2, session.game.controller.equipmentBonus(1));
		// Choosing the member and then the slot takes the crystal off: it goes back to the bag and
		// the bonus drops to 0. Choosing the slot again puts it back.
		keys(53, 53);
		assertEquals(0, hero.cells[0][0]);
		assertEquals(1, session.itemCount(4, false, 3));
		assertEquals(0, session.game.controller.equipmentBonus(1));
		assertEquals("1. -", menu.labels[0]);
		assertEquals("\u6b66\u5668 -", menu.labels[menu.labels.length - 1]);
		keys(53);
		assertEquals(4, hero.cells[0][0]);
		assertEquals(0, session.itemCount(4, false, 3));
	}

	@Test
	public void theCrystalDetailOpensAndCrystalsLevelWithExperience() throws Exception {
		GameState session = Emulator.newGame();
		session.metrics.addItem(5, 3, 1, 0);
		Emulator.press(-6);
		keys(56, 56, 53, 53);
		assertTrue(session.showingDetail);
		assertEquals(5, session.detailItem);
		keys(53);
		assertFalse(session.showingDetail);
		for (int i = 0; i < 10; i++) {
			// Ten calls bring crystal 5 to level 1; once set to 4 it stays there after 500 more
			// calls.
			session.addCrystalExp(5);
		}
		assertEquals(1, session.crystalLevels[5][0]);
		session.crystalLevels[5][0] = 4;
		for (int i = 0; i < 500; i++) {
			session.addCrystalExp(5);
		}
		assertEquals(4, session.crystalLevels[5][0]);
	}

	/** Rewards wait for their timers; the weapon they give is equipped and their points buy 升级1. */
	@Test
	public void theRewardsWaitForTheirTimersAndTheirWeaponAndPointsAreUsed() throws Exception {
		GameState session = open(3);
		assertEquals(session.rewardTexts[1], Dialog.current.text);
		Emulator.closeDialogs();
		assertEquals(0, session.rewardStage);
		// With unitStats[2] at 0 tickRewardTimer leaves the timer as it was, so the test sets the
		// timer to 0 itself before each claim.
		session.unitStats[2] = 0;
		int timer = session.rewardTimer;
		session.tickRewardTimer();
		assertEquals(timer, session.rewardTimer);
		session.rewardTimer = 0;
		keys(53);
		Emulator.closeDialogs();
		assertEquals(1, session.rewardStage);
		assertEquals(100, Metrics.score);
		// The first claim gives 100 score and sets the timer to 60 * 17 = 1020 for the next one.
		assertEquals(60 * 17, session.rewardTimer);
		for (int i = 0; i < 2; i++) {
			session.rewardTimer = 0;
			keys(53);
			Emulator.closeDialogs();
		}
		assertEquals(1, session.itemCount(1, true, 1));
		assertEquals(10, session.game.points);
		Unit hero = (Unit) session.metrics.members.elementAt(0);
		Panel menu = session.game.menu;
		// Equips the weapon the rewards gave: attributes[14] becomes 1 and the last label names
		// it. Pressing 5 again takes it off and returns it to the bag.
		keys(50, 50, 53, 53, 50, 53);
		assertEquals(1, hero.attributes[14]);
		assertEquals("\u6b66\u5668 \u6728\u5251", menu.labels[menu.labels.length - 1]);
		keys(53);
		assertEquals(0, hero.attributes[14]);
		assertEquals(1, session.itemCount(1, true, 1));
		// Backs out to the upgrade entry and spends the reward points, which raises the score by
		// 5000, from 100 to 5100.
		keys(-7, 56, 56, 56, 56, 53, 50, 50, 50, 50, 53);
		assertEquals(5100, Metrics.score);
	}

	@Test
	public void theShopSellsForMoneyAndUpgradesForPoints() throws Exception {
		GameState session = open(4);
		// Without enough score the first buy shows strings[85] and adds nothing. With 100 it costs
		// 30 and adds one, and with points at 0 an upgrade reports needed as 10.
		keys(53);
		assertEquals(session.strings[85], Dialog.current.text);
		Emulator.closeDialogs();
		assertEquals(0, session.itemCount(1, true, 4));
		Metrics.score = 100;
		keys(53);
		assertEquals(70, Metrics.score);
		assertEquals(1, session.itemCount(1, true, 4));
		session.game.points = 0;
		keys(50, 50, 50, 50, 53);
		assertEquals(10, session.game.controller.needed);
		Emulator.closeDialogs();
	}

	@Test
	public void aMemberLeavesThePartyAndHpChangesByPercent() throws Exception {
		GameState session = Emulator.newGame();
		session.changeSquad(2, 0, 0);
		assertEquals(2, session.metrics.members.size());
		Unit rain = (Unit) session.metrics.members.elementAt(1);
		rain.vitals[0] = 50;
		// Mode 1 with 50 takes 50 hp down to 5, and with 100 it stops at 1 instead of 0. Mode 0
		// with 300 stops at the maximum held in vitals[2].
		session.adjustPartyHp(0, 1, 50);
		assertEquals(5, rain.vitals[0]);
		session.adjustPartyHp(0, 1, 100);
		assertEquals(1, rain.vitals[0]);
		session.adjustPartyHp(0, 0, 300);
		assertEquals(rain.vitals[2], rain.vitals[0]);
		Emulator.press(-6);
		// Removes the second member through the menu, after which the squad slot it held reads 0.
		keys(56, 56, 56, 56, 56, 53, 56, 53, 53);
		assertEquals(1, session.metrics.members.size());
		assertEquals(0, session.squadIds[1]);
	}

	@Test
	public void notesKeepOnePerType() throws Exception {
		GameState session = Emulator.newGame();
		session.game.notes.removeAllElements();
		session.game.controller.putEntry(1, "a");
		session.game.controller.putEntry(2, "b");
		// A second putEntry of type 1 replaces the first in place, stored as type/text, while the
		// menu label shows only the text.
		session.game.controller.putEntry(1, "c");
		assertEquals(2, session.game.notes.size());
		assertEquals("1/c", session.game.notes.elementAt(0));
		session.game.controller.removeEntry(1);
		assertEquals(1, session.game.notes.size());
		Emulator.press(-6);
		Emulator.walk(56, 6);
		keys(53);
		assertEquals("b", session.game.menu.labels[0]);
		// Two presses of the right soft key leave the notes page and then the menu, back to
		// menuState 0.
		keys(-7, -7);
		assertEquals(0, session.game.menuState);
	}
}
