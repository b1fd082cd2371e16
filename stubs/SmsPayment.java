/**
 * Stand-in for the billing SDK's SmsPayment (not the real SDK): shows the purchase text and asks
 * to confirm as the SDK does, but sends nothing and always answers unpaid, so nothing bought is
 * ever applied.
 */
public class SmsPayment {
	public static int freeRemaining = 0;
	public static String version = "0";
	GameCanvas game;

	public static SmsPayment of(GameCanvas game) {
		SmsPayment payment = new SmsPayment();
		payment.game = game;
		return payment;
	}

	public boolean send(int mode, String number, String content, String[] text, int remaining) {
		for (int i = 0; i < text.length; i++) {
			if (!Dialog.of(this.game.session).confirm(text[i], 2)) {
				return false;
			}
		}
		return false;
	}
}
