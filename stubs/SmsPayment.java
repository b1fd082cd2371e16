/**
 * Stand-in for the billing SDK's SmsPayment (not the real SDK): sends nothing and always answers
 * unpaid, so nothing bought is ever applied.
 */
public class SmsPayment {
	public static int freeRemaining = 0;
	public static String version = "0";

	public static SmsPayment of(GameCanvas game) {
		return new SmsPayment();
	}

	public boolean send(int mode, String number, String content, String[] text, int remaining) {
		return false;
	}
}
