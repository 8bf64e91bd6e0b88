import java.util.Hashtable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The art of a sprite or the glyphs of a font, read from one entry of the open pack.
 * Entry layout (multi-byte values big-endian):
 *   u16 n, n bytes of PNG                     (n = 0: no image)
 *   u8 frames, frames x {u16 x, u16 y, u8 w, u8 h, s8 dx, s8 dy}
 *                                             (a region of the image, drawn dx,dy from the sprite's x,y)
 *   u8 anims, anims x {u8 n (bit 7: loops), (n & 127) x u8 frame}
 *                                             (one frame per tick of 83 ms)
 * In a font, frame c - 32 is the glyph of char c (dx, dy unused). An empty or missing entry
 * gives a blank sheet: sprites draw nothing and fonts use the system font.
 */
public final class SpriteSheet {
	// entries kept by preload, by pack << 8 | entry
	private static Hashtable kept = new Hashtable();

	public Image image;
	public int[] frames = {};
	public byte[][] anims = {};
	public boolean[] loops;
	public int lineHeight;
	public int padX;
	public int padY;
	public int advance;
	public int flag;

	// Keeps entry e of the open pack, so that a later load of e finds it after the pack is closed.
	public static void preload(int e) {
		byte[] b = MidletGame.readEntry(e);
		// The key gives the entry 8 bits, so entries past 255 would share keys.
		if (b != null)
			kept.put(new Integer(MidletGame.loadedResource << 8 | e), b);
	}

	public void load(int e, short[][] pal) {
		byte[] b = MidletGame.readEntry(e);
		if (b == null)
			b = (byte[]) kept.get(new Integer(MidletGame.loadedResource << 8 | e));
		// A missing entry leaves a blank sheet: no image, no frames, no animations, and loops
		// null. Readers check length first.
		if (b == null)
			return;
		int n = MidletGame.readU16(b, 0);
		if (n > 0)
			image = Image.createImage(b, 2, n);
		int p = 2 + n;
		frames = new int[6 * (b[p++] & 255)];
		for (int i = 0; i < frames.length; i += 6, p += 8) {
			frames[i] = MidletGame.readU16(b, p);
			frames[i + 1] = MidletGame.readU16(b, p + 2);
			frames[i + 2] = b[p + 4] & 255;
			frames[i + 3] = b[p + 5] & 255;
			// dx and dy stay signed; the other fields are unsigned.
			frames[i + 4] = b[p + 6];
			frames[i + 5] = b[p + 7];
		}
		anims = new byte[b[p++] & 255][];
		loops = new boolean[anims.length];
		for (int a = 0; a < anims.length; a++) {
			// Bit 7 is set exactly when the byte is negative.
			loops[a] = b[p] < 0;
			anims[a] = new byte[b[p++] & 127];
			System.arraycopy(b, p, anims[a], 0, anims[a].length);
			p += anims[a].length;
		}
	}

	// Glyph sheets are drawn in their own colours, so there is no colour variant to build.
	public void remap(int style, int from, int to, int x) {
	}

	public void buildCache() {
	}

	// Field k of frame f (2 width, 3 height), 0 when the sheet has no image or no such frame.
	int size(int f, int k) {
		// Without an image every frame counts as 0 by 0, so nothing draws.
		return image == null || f < 0 || f * 6 >= frames.length ? 0 : frames[f * 6 + k];
	}

	// Number of ticks of animation a, 0 when the sheet lacks it.
	int length(int a) {
		return a >= 0 && a < anims.length ? anims[a].length : 0;
	}

	// The frame shown at tick step of animation a, -1 when the sheet lacks the animation.
	int frameAt(int a, int step) {
		int n = length(a);
		// Steps past the end hold the last frame.
		return n == 0 ? -1 : anims[a][Math.max(0, Math.min(step, n - 1))] & 255;
	}

	void drawFrame(Graphics g, int f, int left, int top, boolean mirror) {
		// Transform 2 is TRANS_MIRROR and anchor 20 is TOP | LEFT; empty frames are skipped.
		if (size(f, 2) > 0 && size(f, 3) > 0)
			g.drawRegion(image, frames[f * 6], frames[f * 6 + 1], frames[f * 6 + 2], frames[f * 6 + 3], mirror ? 2 : 0, left, top, 20);
	}

	public int getWidth() {
		return size(0, 2);
	}

	public int getHeight() {
		return size(0, 3);
	}

	public int getWidth(int anim, int step) {
		return size(frameAt(anim, step), 2);
	}
}
