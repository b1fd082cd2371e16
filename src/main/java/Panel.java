/** 面板位置与当前面板类型，-1为没有面板 */
public class Panel {
	public static short panelX;
	public static short panelY;
	public static short panelWidth;
	public static short panelHeight;
	public static int activeType = -1;
	public static byte[] message = new byte[10];
	protected GameState session;

	public Panel(GameState session) {
		this.session = session;
	}

	/** 状态变化后重画 */
	public void refreshStatus(int reason) {
		this.session.dirtyFlags |= 1;
	}
}
