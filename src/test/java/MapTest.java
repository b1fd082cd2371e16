/*
 * Checks the map layer through the shared emulator: what a new game loads, how walking meets the
 * villager and crosses the portals between map 1 and map 2, and what checkCollision and
 * checkTileCollision return. Each test starts from Emulator.newGame, but the game object and
 * static tables such as tileFlags last for the whole JVM. Tests that change them put them back in
 * a finally block.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MapTest {
	@Test
	public void newGameOpensTheStartMapAtTheStartPoint() throws Exception {
		GameState session = Emulator.newGame();
		assertEquals(101, GameCanvas.state);
		assertEquals(1, session.selectedId);
		assertEquals(4, session.progressValue(0, 0, false));
		assertEquals(3, session.metrics.attributes[0]);
		assertEquals(4, session.metrics.attributes[1]);
		assertEquals(1, session.metrics.members.size());
		assertEquals(1, session.allUnits.size());
		assertTrue(session.activeUnits.contains(session.metrics));
	}

	@Test
	public void walkingStopsAtTheVillagerAndPortalsLinkTheMaps() throws Exception {
		GameState session = Emulator.newGame();
		Emulator.walk(54, 10);
		assertTrue(session.touchedNpc);
		assertEquals(114, session.metrics.values[0]);
		Emulator.walk(50, 8);
		Emulator.walk(54, 30);
		Emulator.walk(56, 40);
		assertEquals(2, session.selectedId);
		Emulator.closeDialogs();
		Thread.sleep(800);
		// Setting the step counter far below 39 stops encounter, which fires one step after the
		// 39th, from starting a battle during the long walks below.
		Metrics.stepCounter = -1000;
		int cameraX = session.viewport[6];
		Emulator.walk(54, 30);
		assertTrue(session.viewport[6] < cameraX);
		Emulator.walk(52, 45);
		// Steps up one at a time, at most 14 times, until the portal switches selectedId back to
		// 1.
		for (int i = 0; i < 14 && session.selectedId == 2; i++) {
			Emulator.walk(50, 1);
		}
		Thread.sleep(800);
		Emulator.closeDialogs();
		assertEquals(1, session.selectedId);
		// Coming back through the portal places the player at (8, 12), not at the (3, 4) of a new
		// game.
		assertEquals(8, session.metrics.attributes[0]);
		assertEquals(12, session.metrics.attributes[1]);
	}

	/** The village: walls round the edge and at (4..6, 7), the villager at (5, 4). */
	@Test
	public void collisionBlocksEdgesWallsAreasAndTheVillager() throws Exception {
		GameState session = Emulator.newGame();
		Metrics player = session.metrics;
		// A blocked move returns the mover itself, a free move returns null, and a move into a
		// unit returns that unit; here x 4 minus 6 runs past the left edge.
		assertSame(player, session.checkCollision(4, 60, -6, 0, player, true, null, 3));
		assertSame(player, session.checkCollision(108, 180, 0, 6, player, true, null, 3));
		assertNull(session.checkCollision(60, 60, 6, 0, player, true, null, 3));
		Effect villager = (Effect) session.allUnits.elementAt(0);
		assertSame(villager, session.checkCollision(120, 108, 6, 0, player, true, null, 3));
		// A fog area blocks the same move at (60, 60) that was free just above.
		session.fogAreas.addElement(new int[] { 1, 2, 2, 1, 1 });
		assertSame(player, session.checkCollision(60, 60, 6, 0, player, true, null, 3));
		session.fogAreas.removeAllElements();
		// While dialogId is not -1 no collision is reported, even at the edge.
		session.game.dialogId = 2;
		assertNull(session.checkCollision(4, 60, -6, 0, player, true, null, 3));
		session.game.dialogId = -1;
	}

	@Test
	public void aQuadrantFlagBlocksOnlyItsQuarterOfTheTile() throws Exception {
		GameState session = Emulator.newGame();
		Metrics player = session.metrics;
		player.hitbox = new byte[] { 0, 0, 1, 1 };
		short wall = GameState.tileFlags[3];
		// Keeps the upper bits of tile 3's flags and sets only bit 1 of the low four, so only one
		// quarter of the tile blocks.
		GameState.tileFlags[3] = (short) (wall & ~0xf | 1);
		try {
			assertNotNull(session.checkTileCollision(2, 0, 6, 100, 171, player));
			assertNull(session.checkTileCollision(2, 0, 6, 116, 181, player));
		} finally {
			// Both changes must be undone, since the same game and static table serve every later
			// test.
			GameState.tileFlags[3] = wall;
			player.hitbox = new byte[] { -8, -4, 8, 8 };
		}
	}
}
