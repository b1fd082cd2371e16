import javax.microedition.midlet.MIDlet;

/**
 * Stand-in for the billing SDK's PayConfig (not the real SDK): reads its values from the MIDlet's
 * application properties; without a "Pay-Mode" property the mode is -1 and nothing is configured.
 */
public class PayConfig {
	MIDlet midlet;

	public PayConfig(MIDlet midlet) {
		this.midlet = midlet;
	}

	String property(String name) {
		String value = this.midlet == null ? null : this.midlet.getAppProperty(name);
		return value == null ? "" : value;
	}

	public int getMode() {
		String mode = property("Pay-Mode");
		return mode.equals("") ? -1 : Integer.parseInt(mode);
	}

	public String[] getPair(int index) {
		return new String[] { property("Pay-Code-" + index), property("Pay-Text-" + index) };
	}

	public String[] getEntry(int index, int fee) {
		return new String[] { property("Pay-Code-" + index + "-" + fee), property("Pay-Text-" + index + "-" + fee) };
	}

	public String getChannelId() {
		return property("Pay-Channel");
	}

	public String getProductName() {
		return property("Pay-Product");
	}

	public String getProviderName() {
		return property("Pay-Provider");
	}

	public String getServiceId() {
		return property("Pay-Service");
	}

	public String getFeeId() {
		return property("Pay-Fee");
	}
}
