import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Test helper: gives MicroEmulator's headless device to the MIDP classes, builds the game as
 * GloftOC does and runs its frames one paint at a time, as the game thread does. Each test class
 * runs in a JVM of its own (the game keeps its state in static fields).
 */
public class Harness {
   static GameCanvas canvas;
   static Image screen;
   static Graphics g;

   static {
      try {
         Object headless = new org.microemu.app.Headless();
         // Headless keeps its emulator in a private field, so reflection reaches it to call
         // initParams directly.
         java.lang.reflect.Field f = headless.getClass().getDeclaredField("emulator");
         f.setAccessible(true);
         List args = new ArrayList();
         // With "--rms memory" the record stores live in memory for this JVM only, so a restart in
         // the same test class still finds the saves made before it.
         args.add("--rms");
         args.add("memory");
         ((org.microemu.app.Common) f.get(headless)).initParams(args, new org.microemu.app.util.DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false), org.microemu.device.j2se.J2SEDevice.class);
      } catch (Exception e) {
         // A static initializer cannot throw checked exceptions; wrapping makes a failed device
         // set-up fail the whole class.
         throw new RuntimeException(e);
      }
      // Every frame is painted into this off-screen image, and pixel() and the tests' banner read
      // it back.
      screen = Image.createImage(128, 160);
      g = screen.getGraphics();
   }

   /** Creates the MIDlet and the canvas as GloftOC.startApp does, without the game thread. */
   static void create() {
      new GloftOC();
      // No game thread is started, so frames run only when a test calls paint and each test
      // controls the frame count.
      canvas = new GameCanvas();
      canvas.initScreens();
   }

   /** Boots like the game thread: the loader runs, the startup waits end (startupStage 3), screen 42 shows. */
   static void boot() {
      create();
      // The game thread would run the startup waits up to stage 3; none runs here, so the stage is
      // set to where those waits end.
      GameCanvas.startupStage = 3;
      until(42, 200);
   }

   /** Boots and answers the sound prompt, then leaves the title for the main menu (screen 1). */
   static void toMainMenu() {
      boot();
      // The cursor starts on the stored answer, Yes on a fresh store, so music stays on.
      press(-5);
      until(74, 100);
      press(-5);
      until(1, 200);
      frames(5);
   }

   static void frames(int n) {
      for (int i = 0; i < n; i++)
         canvas.paint(g);
   }

   static int top() {
      return GameCanvas.screenStack[GameCanvas.stackTop];
   }

   /** Runs frames until screen id is on top; fails after max frames. */
   static void until(int id, int max) {
      // The check comes before each frame, so a screen already on top costs no frame.
      for (int i = 0; i < max && top() != id; i++)
         frames(1);
      if (top() != id)
         throw new AssertionError("screen " + id + " not reached; top is " + top() + " stack " + stack());
   }

   static String stack() {
      String s = "";
      // Each id is followed by a space, so tests compare against strings such as "0 1 65 ".
      for (int i = 0; i <= GameCanvas.stackTop; i++)
         s += GameCanvas.screenStack[i] + " ";
      return s;
   }

   /** One key tap: down for a frame, then up, as a player's press. */
   static void press(int keyCode) {
      canvas.keyPressed(keyCode);
      frames(1);
      canvas.keyReleased(keyCode);
      // A tap spans three frames, so press(k, n) advances 3n frames.
      frames(2);
   }

   static void press(int keyCode, int times) {
      for (int i = 0; i < times; i++)
         press(keyCode);
   }

   /** The pixel colour at (x, y) of the last frame. */
   static int pixel(int x, int y) {
      int[] px = new int[1];
      screen.getRGB(px, 0, 1, x, y, 1, 1);
      // getRGB returns ARGB; the mask drops alpha so tests compare plain RGB values.
      return px[0] & 0xffffff;
   }

   /**
    * From the main menu: New game (answering Yes to the overwrite prompt when a save exists), the
    * character `rights` steps right of the first, then the first day until the place is loaded
    * (the objectives panel 32 that may open on arrival is closed).
    */
   static void newGame(int rights) {
      int item = 0;
      // New game's row depends on whether Continue (type 0) is listed. The loop assumes the cursor
      // starts on row 0.
      while (App.itemTypes[item] != 1)
         item++;
      press(-2, item);
      press(-5);
      // 58 is the overwrite prompt. Its cursor starts on No, so up (-1) moves to Yes.
      if (top() == 58) {
         press(-1);
         press(-5);
      }
      until(39, 200);
      press(-4, rights);
      press(-5);
      until(9, 300);
      for (int i = 0; i < 100 && !GameCanvas.locationLoaded; i++)
         frames(1);
      frames(5);
      // -7 closes the objectives panel; it may open again, hence the loop.
      while (top() == 32)
         press(-7);
   }

   /** The next start of the game in the same JVM: the in-memory RecordStore keeps its records. */
   static void restart() {
      // Only the stack is emptied. The other static fields and the in-memory records stay, as on a
      // real next start.
      GameCanvas.stackTop = 0;
      toMainMenu();
   }

   /**
    * On the map: walks the player (digit keys, one frame each, diagonals included) until the
    * place's object `slot - 8` is the nearest in reach (Engine.selectedIndex() == slot).
    */
   static void walkTo(int slot) {
      // Rows from 8 on are the place's objects, so slot 9 is object 1.
      Sprite o = Engine.objectSprites[slot - 8];
      for (int i = 0; i < 300 && Engine.selectedIndex() != slot; i++)
         stepToward(o.x, o.y);
      // Three more frames let the selection settle before the final check.
      frames(3);
      if (Engine.selectedIndex() != slot)
         throw new AssertionError("object " + slot + " not reached");
   }

   /** One walking step of the player toward x, y: a digit key (diagonals included) for one frame. */
   static void stepToward(int x, int y) {
      int dx = x - GameCanvas.unitX[0], dy = y - GameCanvas.unitY[0];
      // Digit keys follow the keypad around '5' (53): +-1 steps a column, +-3 a row. For example
      // dx = 10 and dy = -10 give 53 + 1 - 3 = 51, '3', up and right. Offsets within 3 px count as
      // reached, which avoids stepping back and forth.
      int key = 53 + (dx > 3 ? 1 : dx < -3 ? -1 : 0) + (dy > 3 ? 3 : dy < -3 ? -3 : 0);
      // '5' is not sent, so no step is taken.
      if (key != 53)
         canvas.keyPressed(key);
      frames(1);
      canvas.keyReleased(key);
      frames(1);
   }

   /** On the map: through the door (object 1: 56 at home, 37) and the carousel 8 to `place`. */
   static void travel(int place) {
      walkTo(9);
      press(-5);
      frames(2);
      if (top() == 56)
         press(-5);
      until(8, 300);
      // -4 turns the carousel one place; the cap of 7 stops the loop if `place` never comes up.
      for (int i = 0; i < 7 && GameCanvas.travelLocations[GameCanvas.cursorRows[GameCanvas.stackTop]] != place; i++)
         press(-4);
      press(-5);
      until(9, 300);
      for (int i = 0; i < 100 && !(GameCanvas.locationLoaded && top() == 9 && Engine.location == place); i++)
         frames(1);
      frames(5);
      while (top() == 32)
         press(-7);
   }

   /** In App's current menu: moves the cursor down to the row of item type `type` and selects it. */
   static void pick(int type) {
      int item = 0;
      while (App.itemTypes[item] != type)
         item++;
      for (int i = 0; i < 9 && GameCanvas.cursorRows[GameCanvas.stackTop] != item; i++)
         press(-2);
      press(-5);
   }

   /** On the map: pause menu, Save (item 7), Yes, which returns to the main menu. */
   static void saveToMenu() {
      frames(3);
      press(-7);
      until(27, 20);
      pick(7);
      until(58, 20);
      press(-1);
      press(-5);
      until(1, 300);
      frames(5);
   }

   /** On the map: saves to the main menu, then item 6, the practice list 5. */
   static void toPractice() {
      saveToMenu();
      pick(6);
      until(5, 20);
      frames(2);
   }

   /** On the map: through the door (56 at home) and the carousel to place 6, the shop 62 (after its loader 63). */
   static void toShop() {
      walkTo(9);
      press(-5);
      frames(2);
      if (top() == 56)
         press(-5);
      until(8, 300);
      // There is no limit here: place 6 must be on the carousel, or the loop never ends.
      while (GameCanvas.travelLocations[GameCanvas.cursorRows[GameCanvas.stackTop]] != 6)
         press(-4);
      press(-5);
      until(63, 20);
      until(62, 100);
   }

   /**
    * On the map: lets the day run until `done` holds with the map (9) on top, closing the pages
    * that wait for a key (51, 31, 32, 34, the run home's result); before `skipTo` - 60 the game's
    * debug key '#' (App.debugMode) moves the clock an hour a frame.
    */
   static void live(java.util.function.BooleanSupplier done, int skipTo) {
      for (int i = 0; i < 30000 && !(top() == 9 && done.getAsBoolean()); i++) {
         int t = top();
         // && binds tighter than ||, so 19 counts only once Minigames.runOver is set.
         if (t == 51 || t == 31 || t == 32 || t == 34 || t == 19 && Minigames.runOver) {
            frames(2);
            press(-5);
         } else if (t == 9 && GameCanvas.gameTime < skipTo - 60) {
            // debugMode is on only around the '#' (35) key, so the rest of the frame runs as in
            // play.
            App.debugMode = true;
            canvas.keyPressed(35);
            frames(1);
            canvas.keyReleased(35);
            App.debugMode = false;
            frames(1);
         } else
            frames(1);
      }
      if (!(top() == 9 && done.getAsBoolean()))
         throw new AssertionError("not reached; top " + top() + " time " + GameCanvas.gameTime);
   }

   /**
    * Screen 21 started (state 2): plays the falling notes to their result (state 4). To win, each
    * frame it looks at the notes on screen and heads, one lane key at a time (one frame apart), for
    * the lane whose landings over the next 14 frames catch the most queued keys and no other key;
    * otherwise it stands still in the middle lane, where unqueued keys cost its lives.
    */
   static void playNotes(boolean win) {
      boolean last = false;
      for (int i = 0; i < 3000 && RhythmGame.state < 4; i++) {
         int best = RhythmGame.laneIndex, bestScore = notesScore(best, last);
         // When losing, only the current lane is scored, so the player never moves.
         for (int lane = 0; win && lane < 3; lane++)
            if (notesScore(lane, last) > bestScore) {
               bestScore = notesScore(lane, last);
               best = lane;
            }
         // No key in the frame after a key: lane keys stay one frame apart. -4 moves toward higher
         // lanes, -3 toward lower.
         int key = best == RhythmGame.laneIndex || last ? 0 : best > RhythmGame.laneIndex ? -4 : -3;
         if (key != 0)
            canvas.keyPressed(key);
         frames(1);
         if (key != 0)
            canvas.keyReleased(key);
         last = key != 0;
      }
   }

   // what heading for `target` catches over the next 14 frames: +1 a queued key, -10*(15-k) another
   private static int notesScore(int target, boolean last) {
      int lane = RhythmGame.laneIndex, x = RhythmGame.currentLaneX, score = 0;
      // Copies into local arrays, so the simulation leaves RhythmGame's state untouched.
      int[][] v = new int[3][4], y = new int[3][4];
      for (int k = 1; k <= 14; k++) {
         for (int l = 0; l < 3; l++)
            for (int n = 0; n < 4; n++) {
               // Each frame a note's speed grows by 2 and then its y by that speed. From v 0 and y
               // 100 it is at 102, then 106, then 112.
               v[l][n] = (k == 1 ? RhythmGame.noteVelocity[l][n] : v[l][n]) + 2;
               y[l][n] = (k == 1 ? RhythmGame.noteY[l][n] : y[l][n]) + v[l][n];
               int key = RhythmGame.noteKey[l][n];
               // A note with a key >= 0 counts when its y is in 132..150 and the player's x is
               // within 5 px of its lane.
               if (key >= 0 && Math.abs(x - RhythmGame.laneX[l]) < 5 && y[l][n] >= 132 && y[l][n] <= 150) {
                  boolean queued = false;
                  for (int q = 0; q < RhythmGame.queueSize; q++)
                     queued |= RhythmGame.noteQueue[q] == key;
                  // The penalty is -140 at k = 1 and -10 at k = 14. One wrong key outweighs all
                  // the catches, and an early one more so.
                  score += queued ? 1 : -10 * (15 - k);
               }
            }
         // Mirrors playNotes: a lane change at most every other frame, with x then moving 10 px a
         // frame toward the lane.
         last = lane != target && !last;
         if (last)
            lane += target > lane ? 1 : -1;
         x += Integer.signum(RhythmGame.laneX[lane] - x) * 10;
      }
      return score;
   }
}
