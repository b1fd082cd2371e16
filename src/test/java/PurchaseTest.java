import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PurchaseTest {
	/** Menu entry 8 lists the purchases; option 2 would raise the level cap by 5. */
	@Test
	public void anUnpaidPurchaseShowsItsTextAndAppliesNothing() throws Exception {
		GameState session = Emulator.newGame();
		// Clearing the cooldown lets the purchase start; after the refused payment it is set to
		// 15000.
		session.purchaseCooldown = 0;
		int cap = session.metrics.levelCap;
		Emulator.press(-6);
		// Moving up twice from the first entry reaches the purchase list, and 8 then picks option
		// 2.
		Emulator.walk(50, 2);
		Emulator.press(53);
		Emulator.press(56);
		Emulator.press(53);
		Thread.sleep(200);
		assertEquals("\u8d2d\u4e70\u672c\u9053\u5177\u9700\u652f\u4ed8\u4fe1\u606f\u8d392\u5143\uff0c2\u5143/\u6761\uff08\u4e0d\u542b\u901a\u4fe1\u8d39\uff09\u3002",
				Dialog.current.text);
		Emulator.press(53);
		Thread.sleep(200);
		assertEquals(cap, session.metrics.levelCap);
		assertEquals(0, session.game.settings[12]);
		assertEquals(15000, session.purchaseCooldown);
		Emulator.press(-7);
		Emulator.press(-7);
	}

	/** '#a' counts only with free uses left, '#b' only with money; -N tells how many messages remain. */
	@Test
	public void thePurchaseTextFillsItsTokens() throws Exception {
		GameState session = Emulator.newGame();
		String[] texts = { GameCanvas.billingTexts[0], GameCanvas.billingTexts[1] };
		try {
			// With purchase count 1 against the total of 3, smsRemaining is 2. [FREENUM] and
			// [MONEY] take freeRemaining and money, and those lines appear only when both are set.
			GameCanvas.billingTexts[0] = "0/#a1/#b2/-3\n";
			GameCanvas.billingTexts[1] = "[PRICE]\n+free[FREENUM]\n+money[MONEY]\n";
			session.game.purchaseId = 0;
			session.game.purchaseCounts[0] = 1;
			SmsPayment.freeRemaining = 0;
			GameCanvas.money = 0;
			String text = session.buildPurchaseText(0, false)[0];
			assertEquals("2\u60a8\u5df2\u53d1\u90011\u6761\u77ed\u4fe1\uff0c\u8fd8\u9700\u53d1\u90012\u6761\u77ed\u4fe1\u3002", text);
			assertEquals(2, GameState.smsRemaining);
			SmsPayment.freeRemaining = 3;
			GameCanvas.money = 1;
			text = session.buildPurchaseText(0, false)[0];
			assertTrue(text.startsWith("2+free3+money1"));
		} finally {
			GameCanvas.billingTexts[0] = texts[0];
			GameCanvas.billingTexts[1] = texts[1];
			session.game.purchaseCounts[0] = 0;
			SmsPayment.freeRemaining = 0;
			GameCanvas.money = 0;
		}
	}

	@Test
	public void theCreditsScrollUntilHashAndReturnToTheMenu() throws Exception {
		GameState session = Emulator.newGame();
		Emulator.press(-6);
		Emulator.walk(50, 1);
		Emulator.press(53);
		Thread.sleep(300);
		assertTrue(session.showingCredits);
		assertTrue(session.creditsScroll < 0);
		// Key 35 is '#', which ends the scroll and returns to the menu at menuState 0.
		Emulator.press(35);
		Thread.sleep(200);
		assertFalse(session.showingCredits);
		assertEquals(100, GameCanvas.state);
		assertEquals(0, session.game.menuState);
	}
}
