import static org.junit.Assert.*;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import org.junit.Test;

/** A font (blank sheet: the system font) laid out by its anchor and counting wrapped lines; an animation to its end. */
public class SpriteTest {
   static final int HC = Graphics.HCENTER, VC = Graphics.VCENTER, TOP = Graphics.TOP;

   static void clear() {
      Harness.g.setColor(0);
      Harness.g.fillRect(0, 0, 128, 160);
   }

   /** {left, right, top, bottom} of the lit pixels; right is -1 when none. */
   static int[] lit() {
      int[] px = new int[128 * 160], b = {128, -1, 160, -1};
      // With a scan length of 128, pixel (x, y) lands at px[y * 128 + x], which the loop splits
      // back with % and /.
      Harness.screen.getRGB(px, 0, 128, 0, 0, 128, 160);
      for (int i = 0; i < px.length; i++)
         if ((px[i] & 0xffffff) != 0) {
            b[0] = Math.min(b[0], i % 128); b[1] = Math.max(b[1], i % 128);
            b[2] = Math.min(b[2], i / 128); b[3] = Math.max(b[3], i / 128);
         }
      return b;
   }

   @Test
   public void fontDrawsByAnchorAndCountsLines() {
      Graphics g = Harness.g;
      MidletGame.loadResource(1, true);
      App.initialize();
      Sprite f = App.mainFont;
      String s = "Hello";
      // The sheet draws with the system font, so the small system font's height bounds the glyphs
      // vertically.
      int w = f.stringWidth(s), h = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL).getHeight();
      clear();
      f.drawString(g, s, 64, 20, 0, HC | TOP);
      int[] b = lit();
      // Left plus right within 4 of 128 keeps the ink's centre within 2 pixels of x 64.
      assertTrue(b[1] - b[0] > w / 2 && b[0] >= 64 - w / 2 && b[1] <= 64 + w / 2 && Math.abs(b[0] + b[1] - 128) <= 4);
      assertTrue(b[2] >= 20 && b[3] < 20 + h);
      clear();
      f.drawString(g, s, 120, 100, 0, Graphics.RIGHT | Graphics.BOTTOM);
      b = lit();
      // The right edge must fall within 4 pixels left of the anchor at 120.
      assertTrue(b[0] >= 120 - w && b[1] < 120 && b[1] >= 116 && b[2] >= 100 - h && b[3] < 100);
      clear();
      f.drawString(g, s, 10, 80, 0, VC);
      b = lit();
      // With no horizontal bit the text starts at x 10.
      assertTrue(b[0] >= 10 && b[0] <= 12 && b[2] >= 80 - h / 2 && b[3] < 80 + h - h / 2);

      // wrapping at the width, at '|', both; the 0x10000 bit counts and draws nothing
      int two = f.stringWidth("aa bb");
      // A width equal to the text's own width still fits on one line.
      assertEquals(1, f.drawWrapped(g, "aa bb", 64, 10, two, 0, 0, HC));
      assertEquals(2, f.drawWrapped(g, "aa bb cc", 64, 10, two, 0, 0, HC));
      assertEquals(2, f.drawWrapped(g, "aa|bb", 64, 10, 128, 0, 0, HC));
      assertEquals(3, f.drawWrapped(g, "aa bb cc|dd", 64, 10, two, 0, 0, HC));
      clear();
      assertEquals(2, f.drawWrapped(g, "aa bb cc", 64, 80, two, 0, 12, HC | VC | 0x10000));
      assertEquals(-1, lit()[1]);
      // two lines 12 apart, the block (12 + h high) centred on y 80
      assertEquals(2, f.drawWrapped(g, "aa bb cc", 64, 80, two, 0, 12, HC | VC));
      b = lit();
      // With h of 14, for example, the block is 26 high and spans y 67 to 93.
      assertTrue(b[3] - b[2] > 12 && b[2] >= 80 - (12 + h) / 2 && b[3] < 80 + (12 + h) - (12 + h) / 2);
   }

   @Test
   public void animationRunsToItsEnd() {
      // SpriteSheet layout: no image, 3 frames of 8 bytes, 1 animation of 3 ticks (frames 2, 0, 1)
      byte[] sheet = new byte[2 + 1 + 24 + 1 + 4];
      // Byte 2 is the frame count and the frames fill bytes 3 to 26. The animation count is then
      // at 27, its ticks at 28 and its frames at 29 to 31, with byte 30 left 0 for frame 0.
      sheet[2] = 3;
      sheet[27] = 1;
      sheet[28] = 3;
      sheet[29] = 2; sheet[31] = 1;
      // entry 0 of the open pack, as loadResource leaves a preloaded one
      MidletGame.entryCount = 2;
      MidletGame.offsets = new int[] {0, sheet.length};
      MidletGame.entryData = new byte[][] {sheet, null};
      Sprite s = new Sprite(0), blank = new Sprite(1);
      MidletGame.closeResource();

      s.setAnimation(0);
      // The frame stops at tick 2, the last one, and holds there for ticks 3 and 4.
      for (int tick = 0; tick < 5; tick++, s.update()) {
         assertEquals(Math.min(tick, 2), s.frame);
         assertEquals(sheet[29 + Math.min(tick, 2)], s.data.frameAt(0, s.frame));
         assertEquals(tick >= 2, s.isFinished());
      }
      s.setAnimation(0);
      assertFalse(s.isFinished());
      // Animation 7 is past the sheet's one animation. It ends after one update, and the index is
      // kept.
      s.setAnimation(7);
      s.update();
      assertTrue(s.isFinished());
      assertEquals(7, s.animation);
      blank.setAnimation(0);
      assertTrue(blank.isFinished());
   }
}
