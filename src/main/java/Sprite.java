import java.util.Vector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A sprite: an animation of a sheet drawn at x,y. Flag 1 mirrors it, flag 65536 hides it; the
 * other flags are only kept. A font is a sprite whose sheet holds glyphs; with none it draws
 * with the system font in the colour of its style. Text anchors are the Graphics bits.
 */
public final class Sprite {
	// sprites built with register set: advanced by updateAll, drawn by paintAll
	private static Vector registry = new Vector();
	private static final Font FONT = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	// system font colour by style: 0 shadows and the text on black screens (credits, loaders), 1 light, 2 dim
	private static final int[] COLOURS = {0xA0A0A0, 0xFFFFFF, 0x606060};

	public static byte[] entryData;

	public SpriteSheet data;
	public int x;
	public int y;
	public int width;
	public int height;
	public int animation;
	// tick of the animation
	public int frame;
	public int flags;
	public int heading;
	public int type;
	public int style;
	private int offsetX;
	private int offsetY;

	public Sprite() {
	}

	public Sprite(int e) {
		this(e, false, false);
	}

	public Sprite(int e, boolean b) {
		this(e, b, false);
	}

	// e is an entry of the open pack
	public Sprite(int e, boolean b, boolean register) {
		type = e;
		data = new SpriteSheet();
		data.load(e, null);
		if (register)
			registry.addElement(this);
	}

	public static void updateAll() {
		for (int i = 0; i < registry.size(); i++)
			((Sprite) registry.elementAt(i)).update();
	}

	public static void paintAll(Graphics g) {
		sortByY();
		for (int i = 0; i < registry.size(); i++)
			((Sprite) registry.elementAt(i)).paint(g);
	}

	// Sorts the registry by y, so that lower sprites are drawn over higher ones.
	public static void sortByY() {
		// Stable insertion sort: sprites of equal y keep their registry order, so the one
		// registered later is drawn on top.
		for (int i = 1; i < registry.size(); i++) {
			Sprite s = (Sprite) registry.elementAt(i);
			int j = i;
			for (; j > 0 && ((Sprite) registry.elementAt(j - 1)).y > s.y; j--)
				registry.setElementAt(registry.elementAt(j - 1), j);
			registry.setElementAt(s, j);
		}
	}

	public void setPosition(int x, int y) {
		this.x = x;
		this.y = y;
		offsetX = offsetY = 0;
	}

	public void setOffset(int dx, int dy) {
		offsetX = dx;
		offsetY = dy;
	}

	// Selects animation id and rewinds it; the id is kept even when the sheet lacks it.
	public void setAnimation(int id) {
		animation = id;
		frame = 0;
		current();
	}

	public void restart() {
		frame = 0;
		current();
	}

	// Advances one tick: a looping animation wraps, any other stays on its last frame.
	public void update() {
		// With 0 or 1 ticks the frame stays at 0; loops is read only when the animation exists.
		int n = data == null ? 0 : data.length(animation);
		if (frame < n - 1)
			frame++;
		else if (n > 0 && data.loops[animation])
			frame = 0;
		current();
	}

	// True on the last tick, and at once for a blank or missing animation.
	public boolean isFinished() {
		// A blank animation has length 0, and frame >= -1 always holds.
		return frame >= (data == null ? 0 : data.length(animation)) - 1;
	}

	public void setFlag(int mask, boolean on) {
		flags = on ? flags | mask : flags & ~mask;
	}

	public boolean hasFlag(int mask) {
		return (flags & mask) != 0;
	}

	// The frame shown now (-1 for none); sets width and height to its size.
	private int current() {
		int f = data == null ? -1 : data.frameAt(animation, frame);
		width = f < 0 ? 0 : data.size(f, 2);
		height = f < 0 ? 0 : data.size(f, 3);
		return f;
	}

	// {left, right, top, bottom} of the frame shown now
	public int[] getBounds() {
		// current refreshes width and height for the frame shown now.
		int f = current();
		int l = x + offsetX;
		int t = y + offsetY;
		if (f >= 0 && width > 0) {
			// Mirrored, the offset is taken from the right: x 50, dx 3 and width 10 span 37..47
			// instead of 53..63.
			l += (flags & 1) != 0 ? -data.frames[f * 6 + 4] - width : data.frames[f * 6 + 4];
			t += data.frames[f * 6 + 5];
		}
		return new int[] {l, l + width, t, t + height};
	}

	public void paint(Graphics g) {
		int[] b = getBounds();
		// A hidden sprite is still measured, just not drawn.
		if ((flags & 65536) == 0 && data != null)
			data.drawFrame(g, current(), b[0], b[2], (flags & 1) != 0);
	}

	public void release() {
		// A released sprite draws nothing, even if something still holds it.
		data = null;
		registry.removeElement(this);
	}

	// ---- fonts ----

	public int charWidth(char c) {
		// Glyph c - 32: a char below 32 or past the sheet's frames is 0 wide.
		return data.image == null ? FONT.charWidth(c) : data.size(c - 32, 2);
	}

	public int stringWidth(String s) {
		int w = 0;
		for (int i = 0; i < s.length(); i++)
			w += charWidth(s.charAt(i)) + data.padX;
		return w;
	}

	private int textHeight() {
		return data.image == null ? FONT.getHeight() : data.lineHeight;
	}

	// Keeps the width of s in the sheet's advance.
	public void setText(String s) {
		data.advance = stringWidth(s);
	}

	public void drawString(Graphics g, String s, int x, int y, int unused, int anchor) {
		if ((anchor & Graphics.HCENTER) != 0)
			x -= stringWidth(s) >> 1;
		else if ((anchor & Graphics.RIGHT) != 0)
			x -= stringWidth(s);
		if ((anchor & Graphics.VCENTER) != 0)
			y -= textHeight() >> 1;
		else if ((anchor & Graphics.BOTTOM) != 0)
			y -= textHeight();
		if (data.image == null) {
			g.setFont(FONT);
			// style must be 0..2, the indexes of COLOURS.
			g.setColor(COLOURS[style]);
		}
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (data.image == null)
				g.drawChar(c, x, y, Graphics.TOP | Graphics.LEFT);
			else
				data.drawFrame(g, c - 32, x, y, false);
			x += charWidth(c) + data.padX;
		}
	}

	// Word-wraps s to width w ('|' breaks a line) and draws the block by anchor; pitch 0 is the
	// font's own, height h > 0 drops lines below it, anchor bit 0x10000 only counts. Returns the
	// line count.
	public int drawWrapped(Graphics g, String s, int x, int y, int w, int h, int pitch, int anchor) {
		return drawFlowText(g, s, new int[] {x}, y, new int[] {w}, h, pitch, anchor);
	}

	// As drawWrapped, with line i at xs[i] and ws[i] wide (the last pair for the lines after).
	public int drawFlowText(Graphics g, String s, int[] xs, int y, int[] ws, int h, int pitch, int anchor) {
		return layout(g, s, xs, y, ws, h, pitch, anchor, -1);
	}

	// Draws line only of s laid out as drawWrapped(g, s, 64, y, 128, 0, pitch, HCENTER).
	public void drawLine(Graphics g, String s, int y, int pitch, int line) {
		layout(g, s, new int[] {64}, y, new int[] {128}, 0, pitch, Graphics.HCENTER, line);
	}

	private int layout(Graphics g, String s, int[] xs, int y, int[] ws, int h, int pitch, int anchor, int only) {
		Vector lines = new Vector();
		String line = "";
		// i runs up to s.length() so the last word is taken; an empty string or a trailing '|'
		// gives an empty last line.
		for (int i = 0, j; i <= s.length(); i = j + 1) {
			for (j = i; j < s.length() && s.charAt(j) != ' ' && s.charAt(j) != '|'; j++)
				;
			String word = s.substring(i, j);
			String joined = line.length() == 0 ? word : line + " " + word;
			// The limit is the width of the line being filled. A line is never broken before its
			// first word, so a word wider than the limit stands alone and overflows.
			if (line.length() > 0 && stringWidth(joined) > ws[Math.min(lines.size(), ws.length - 1)]) {
				lines.addElement(line);
				joined = word;
			}
			line = joined;
			if (j == s.length() || s.charAt(j) == '|') {
				lines.addElement(line);
				line = "";
			}
		}
		if (pitch == 0)
			pitch = data.lineHeight + data.padY;
		// Block height is the gaps between lines plus one text height: 3 lines at pitch 12 with
		// height 10 span 34, and VCENTER lifts the block by 17.
		int block = (lines.size() - 1) * pitch + textHeight();
		if ((anchor & Graphics.VCENTER) != 0)
			y -= block >> 1;
		else if ((anchor & Graphics.BOTTOM) != 0)
			y -= block;
		for (int i = 0; i < lines.size() && g != null && (anchor & 0x10000) == 0; i++)
			if ((only < 0 || i == only) && (h == 0 || i * pitch < h))
				drawString(g, (String) lines.elementAt(i), xs[Math.min(i, xs.length - 1)], y + i * pitch, 0, anchor & (Graphics.HCENTER | Graphics.LEFT | Graphics.RIGHT));
		return lines.size();
	}
}
