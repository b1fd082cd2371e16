import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BattleTest {
	static Unit hero(GameState session) {
		return (Unit) session.metrics.members.elementAt(0);
	}

	/** Attacks until the battle is won, confirming the level-up and closing the result. */
	static void fightToTheEnd(GameState session) throws Exception {
		for (int i = 0; i < 60 && session.selectedId == 0; i++) {
			Emulator.press(53);
			Thread.sleep(150);
		}
		Thread.sleep(500);
	}

	@Test
	public void aWonBattleGivesExperienceAndGoldAndReturnsToTheMap() throws Exception {
		GameState session = Emulator.toBattle();
		assertEquals(0, session.selectedId);
		assertEquals(2, session.sceneMode);
		assertEquals(2, session.lastId);
		Thread.sleep(200);
		assertEquals(GameCanvas.screenWidth / 2 - GameState.battleCenterX, session.viewport[6]);
		short x = session.metrics.values[0];
		Unit slime = (Unit) session.enemySquad.members.elementAt(0);
		assertEquals("\u53f2\u83b1\u59c6", slime.name);
		fightToTheEnd(session);
		assertEquals(2, session.selectedId);
		assertEquals(x, session.metrics.values[0]);
		assertTrue(hero(session).attributes[5] >= 2);
		assertEquals(20, Metrics.score);
	}

	@Test
	public void autoBattleFightsOnItsOwn() throws Exception {
		GameState session = Emulator.toBattle();
		awaitHero(session);
		Emulator.press(50);
		Emulator.press(53);
		assertTrue(session.autoBattle);
		for (int i = 0; i < 100 && !session.selecting && session.selectedId == 0; i++) {
			Thread.sleep(100);
		}
		assertTrue(session.enemySquad.members.size() > 0);
		fightToTheEnd(session);
		assertEquals(2, session.selectedId);
		assertFalse(session.autoBattle);
	}

	/** With the hero at 1 HP, attacks whenever his menu is up until a dialog opens. */
	static void fall(GameState session) throws Exception {
		hero(session).vitals[0] = 1;
		for (int i = 0; i < 60 && session.game.dialogId == -1; i++) {
			if (session.pendingState == 0) {
				Emulator.press(53);
				Emulator.press(53);
			}
			Thread.sleep(100);
		}
	}

	@Test
	public void aLostBattleRevivesThePartyOnlyWhileTheGameIsNotBought() throws Exception {
		GameState session = Emulator.toBattle();
		session.game.shownTips[3] = 0;
		assertEquals(0, session.game.settings[12]);
		Unit hero = hero(session);
		hero.values[5] = 0;
		fall(session);
		assertTrue(Dialog.current.text.startsWith("\u8bd5\u73a9\u7248\u672c"));
		Emulator.closeDialogs();
		assertEquals(1, session.game.shownTips[3]);
		assertEquals(hero.vitals[2], hero.vitals[0]);
		assertEquals(0, session.selectedId);
		// Bought, the next loss shows the defeat screen, and no turn starts after it.
		session.game.settings[12] = 1;
		try {
			fall(session);
			assertTrue(Dialog.current.text.startsWith("\u5168\u519b\u8986\u6ca1"));
			byte turn = session.turnIndex;
			Emulator.closeDialogs();
			Thread.sleep(300);
			assertEquals(turn, session.turnIndex);
			assertEquals(100, GameCanvas.state);
		} finally {
			session.game.settings[12] = 0;
		}
	}

	/** Waits until the hero's command menu is up. */
	static void awaitHero(GameState session) throws Exception {
		Thread.sleep(100);
		for (int i = 0; i < 100 && (session.pendingState != 0 || session.turnPending); i++) {
			Thread.sleep(50);
		}
	}

	/**
	 * The hero fells the slime with the wolf after it, then with the wolf before it: the wolf
	 * still acts, and the turn after the wrap costs the hero's poison once.
	 */
	@Test
	public void aUnitFelledMidRoundIsPassedOver() throws Exception {
		GameState session = Emulator.toForest();
		Unit hero = hero(session);
		for (int wolfFirst = 0; wolfFirst < 2; wolfFirst++) {
			GameState.encounterCount = (byte) 129;
			Emulator.encounter();
			awaitHero(session);
			Unit slime = (Unit) session.enemySquad.members.elementAt(0);
			Unit wolf = (Unit) session.enemySquad.members.elementAt(1);
			slime.values[8] = (short) (hero.values[8] - 1 - wolfFirst);
			wolf.values[8] = (short) (hero.values[8] - 2 + wolfFirst);
			session.speedVariance = 1;
			session.firstStrikeRolled = true;
			session.turnIndex = -1;
			session.turnPending = true;
			awaitHero(session);
			hero.attributes[56] = (byte) wolfFirst;
			hero.attributes[57] = 9;
			hero.vitals[2] = 1000;
			hero.vitals[0] = 1000;
			wolf.values[4] = 0;
			slime.vitals[0] = 1;
			Emulator.press(53);
			Emulator.press(53);
			awaitHero(session);
			int lost = 1000 - hero.vitals[0];
			assertTrue(lost >= 1);
			assertTrue(lost <= 101);
			fightToTheEnd(session);
		}
	}

	/** Past 127 encounters the byte count wraps, and the enemy group still comes from the table. */
	@Test
	public void theEnemyGroupStaysInTheTablePastTheByteCount() throws Exception {
		GameState session = Emulator.toForest();
		GameState.encounterCount = (byte) 129;
		Emulator.encounter();
		assertEquals(0, session.selectedId);
		assertEquals(1, GameState.lastLevel);
		assertEquals(2, session.enemySquad.members.size());
		fightToTheEnd(session);
	}

	/** Without speed variance the order is by speed; a forced first strike puts the party ahead. */
	@Test
	public void turnOrderFollowsSpeedAndFirstStrikeAndDamageHasAFloor() throws Exception {
		GameState session = Emulator.toBattle();
		session.speedVariance = 1;
		Unit hero = hero(session);
		Unit slime = (Unit) session.enemySquad.members.elementAt(0);
		slime.values[8] = (short) (hero.values[8] + 1);
		session.firstStrikeRolled = true;
		session.turnIndex = -1;
		session.turnPending = true;
		Thread.sleep(300);
		assertEquals(slime.values[12], ((int[]) session.turnOrder.elementAt(0))[1]);
		session.forceFirstStrike = true;
		session.turnIndex = -1;
		session.turnPending = true;
		Thread.sleep(300);
		assertEquals(hero.values[12], ((int[]) session.turnOrder.elementAt(0))[1]);
		assertEquals(hero.values[8] + 500, ((int[]) session.turnOrder.elementAt(0))[0]);
		int hp = hero.vitals[0];
		slime.values[4] = 0;
		((BattlePanel) session.panels.elementAt(0)).attack(slime, hero.values[12]);
		assertEquals(hp - 1, hero.vitals[0]);
		fightToTheEnd(session);
	}
}
