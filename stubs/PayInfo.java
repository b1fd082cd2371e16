/** Stand-in for the billing SDK's PayInfo (not the real SDK): the values loadPayConfig copies in. */
public class PayInfo {
	public static String smsCode;
	public static String smsText;
	public static String channelId;
	public static String productName;
	public static String providerName;
	public static String serviceId;
	public static String feeId;
	public static String[] smsCodes;
	public static String[] smsTexts;
}
