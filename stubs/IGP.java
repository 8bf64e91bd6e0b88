import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Stand-in for the promotions service that the phone build links in (it cannot be had here).
 * It draws a plain page of placeholder entries, moves its cursor on the action keys, opens the
 * entry under the cursor on select and closes it on back, and lets the game's back key return to
 * the menu.
 */
public final class IGP {
	public static boolean exitOnBack;
	private static int cursor;
	private static String loading;
	private static int held;
	/** The entry opened with select, or -1 while the list shows. */
	private static int opened = -1;

	public static void initialize() {
		exitOnBack = true;
		cursor = 0;
	}

	/** Each visit starts here, on the list. */
	public static void showLoading(String text) {
		loading = text;
		opened = -1;
	}

	/** 0 none, 1 up, 2 down, 3 left, 4 right, 5 select, 6 back: the key held this frame (a move per press). */
	public static void handleAction(int action) {
		if (action == held)
			return;
		held = action;
		if (action != 0)
			loading = null;
		if (action == 1 || action == 3)
			cursor = (cursor + 2) % 3;
		else if (action == 2 || action == 4)
			cursor = (cursor + 1) % 3;
		else if (action == 5)
			opened = cursor;
		else if (action == 6)
			opened = -1;
	}

	public static void paint(Graphics g) {
		g.setColor(0xffffff);
		g.fillRect(0, 0, 128, 160);
		g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
		g.setColor(0);
		if (loading != null) {
			g.drawString(loading, 64, 70, Graphics.TOP | Graphics.HCENTER);
			return;
		}
		if (opened >= 0) {
			g.setColor(0x0000c0);
			g.fillRect(0, 0, 128, 160);
			g.setColor(0xffffff);
			g.drawString("IGP " + opened, 64, 70, Graphics.TOP | Graphics.HCENTER);
			return;
		}
		for (int i = 0; i < 3; i++) {
			g.setColor(i == cursor ? 0x0000c0 : 0xc0c0c0);
			g.fillRect(14, 30 + i * 30, 100, 22);
			g.setColor(0xffffff);
			g.drawString("IGP " + i, 64, 34 + i * 30, Graphics.TOP | Graphics.HCENTER);
		}
	}
}
