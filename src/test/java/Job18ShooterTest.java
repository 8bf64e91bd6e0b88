import static org.junit.Assert.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Job 18: the rock shooter (loader 16, game 23) from the day's action 11, its target-reached menu, then practice. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class Job18ShooterTest {
   /** One frame: turn to where the cheapest rock will be when a bullet gets there; fire, or thrust into it (ram). */
   static void play(boolean ram) {
      // best stays at MAX_VALUE when no whole rock is left; the frame then sends key 0, so nothing
      // is held.
      double best = Double.MAX_VALUE;
      int turn = 0;
      for (int a = 0; a < 20; a++) {
         // Empty slots (size 0) and rocks already breaking up (frame not 0) are never aimed at.
         if (GameCanvas.asteroidSize[a] == 0 || GameCanvas.asteroidFrame[a] != 0)
            continue;
         double x = GameCanvas.asteroidX[a] - GameCanvas.shipX, y = GameCanvas.asteroidY[a] - GameCanvas.shipY;
         // Flight time in ticks at 3 << 12 a tick: a rock 48 << 12 away takes 16 ticks.
         double t = Math.hypot(x, y) / (3 << 12);
         // Lead the rock by t ticks of its own velocity, so the aim is where it will be, not where
         // it is.
         x += t * GameCanvas.asteroidVX[a];
         y += t * GameCanvas.asteroidVY[a];
         // angle 0 points along +x and grows clockwise (MidletGame.getCos)
         int d = (((int) Math.toDegrees(Math.atan2(y, x)) - GameCanvas.shipA) % 360 + 540) % 360 - 180;
         // d lies in -180..179: aim 350 with the ship at 10 gives 340 + 540 = 880, which is 160
         // after % 360, so d = -20. The + 540 keeps Java's negative remainder from going below
         // -180. The cost is distance in pixels plus a third of the turn, cut to an integer, so a
         // 30 degree turn weighs as much as 10 pixels.
         double cost = Math.hypot(x, y) / 4096 + Math.abs(d) / 3;
         if (cost < best) {
            best = cost;
            turn = d;
         }
      }
      // More than 5 degrees off turns the ship (-4 for d > 5, -3 for d < -5); within that band it
      // fires (-5), or thrusts (-1) to ram.
      int key = best == Double.MAX_VALUE ? 0 : turn > 5 ? -4 : turn < -5 ? -3 : ram ? -1 : -5;
      // The key is held for exactly one frame, so every call starts with no key down.
      Harness.canvas.keyPressed(key);
      Harness.frames(1);
      Harness.canvas.keyReleased(key);
   }

   /** Select: loader 16, title; select, then play until the target menu (true) or a crash. */
   static boolean toTarget() {
      Harness.press(-5);
      Harness.until(16, 20);
      Harness.until(23, 100);
      // Mode 0 is the title, before select starts play.
      assertEquals(0, GameCanvas.shooterMode);
      Harness.press(-5);
      // Up to 6000 frames in mode 1. The loop ends on 2 (exploding) or 4 (the target menu).
      for (int i = 0; i < 6000 && GameCanvas.shooterMode == 1; i++)
         play(false);
      // The explosion (mode 2) runs for at most 100 frames before the results.
      for (int i = 0; i < 100 && GameCanvas.shooterMode == 2; i++)
         Harness.frames(1);
      // 4 is the target menu. Anything else here is a crash.
      return GameCanvas.shooterMode == 4;
   }

   /**
    * NAME_ASCENDING runs this test before b_, which reuses its canvas when there is one.
    */
   @Test
   public void a_shooterFromTheDayIsWonLostFromAScriptAndWonInPractice() {
      Harness.toMainMenu();
      // a fixed seed: the rocks fly the same way on every run
      GameCanvas.randomSeed = 1;
      Harness.newGame(0);
      // place 2: its object 0 (slot 8) offers action 11
      Harness.travel(2);
      Harness.walkTo(8);
      // a player tries again after a crash: lost, back on the map with no result panel, no cost
      for (int n = 0; n < 8 && !toTarget(); n++) {
         assertFalse(GameCanvas.minigameWon);
         Harness.press(-5);
         Harness.until(9, 100);
         Harness.frames(5);
         assertEquals(15, GameCanvas.gold);
      }
      // the first wave's 3 rocks and their pieces are worth 7200, the target of difficulty 0
      assertEquals(4, GameCanvas.shooterMode);
      // second option: end the game as won (only the left soft key confirms here)
      Harness.press(-2);
      // -2 moved to the second option; select (-5) would not choose it here.
      Harness.press(-6);
      assertEquals(3, GameCanvas.shooterMode);
      assertTrue(GameCanvas.minigameWon);
      int t = GameCanvas.gameTime;
      Harness.press(-5);
      Harness.until(49, 20);
      assertEquals(1, GameCanvas.achievements[3]);
      assertTrue(GameCanvas.gameTime >= t + 60);
      Harness.until(9, 200);
      assertEquals(10, GameCanvas.gold);

      // a script's tag 71 launches it from the map with win/lose scripts: rammed, 9 runs the lose script
      GameCanvas.winScript = 200;
      GameCanvas.loseScript = 203;
      GameCanvas.pendingMinigame = 3;
      GameCanvas.minigameDifficulty = 0;
      GameCanvas.minigamePending = true;
      Harness.until(16, 20);
      Harness.until(23, 100);
      Harness.press(-5);
      // play(true) thrusts into rocks until the ship crashes (mode 3).
      for (int i = 0; i < 6000 && GameCanvas.shooterMode != 3; i++)
         play(true);
      // exploding (2), then the results: lost, short of the target
      assertEquals(3, GameCanvas.shooterMode);
      assertFalse(GameCanvas.minigameWon);
      Harness.press(-5);
      assertTrue(Harness.stack().startsWith("0 6 9 51 "));
      assertEquals(203, MidletGame.scriptId);
      Harness.until(51, 100);
      Harness.press(-5);
      Harness.until(9, 100);

      // practice: to the target, first option (play on), then rammed: still won, shown by 75
      Harness.toPractice();
      assertEquals(1, GameCanvas.menuOptions.length);
      for (int n = 0; n < 8 && !toTarget(); n++) {
         Harness.press(-5);
         Harness.press(-5);
      }
      assertEquals(4, GameCanvas.shooterMode);
      // The first option, play on, returns to mode 1.
      Harness.press(-6);
      assertEquals(1, GameCanvas.shooterMode);
      for (int i = 0; i < 6000 && GameCanvas.shooterMode != 3; i++)
         play(true);
      // Still won: the target was reached before the crash.
      assertTrue(GameCanvas.minigameWon);
      Harness.press(-5);
      assertEquals("0 1 5 23 75 ", Harness.stack());
      Harness.press(-5);
      assertEquals("0 1 5 ", Harness.stack());
      // Practice costs nothing: the gold is the 10 left after the story win.
      assertEquals(10, GameCanvas.gold);
   }

   @Test
   public void b_rocksSpawnAtTheBordersWrapSplitAndScoreToTheTarget() {
      // Run alone, this test needs the harness to build the canvas first.
      if (Harness.canvas == null)
         Harness.toMainMenu();
      GameCanvas.minigameDifficulty = 0;
      // Practice, so results go to 75 and not to a story exit.
      GameCanvas.practiceMode = true;
      GameCanvas.pushScreen(23);
      Harness.until(16, 5);
      Harness.until(23, 100);
      // a wave: 3 big rocks on the borders, each aimed at the centre (56,56), 112 ticks away
      assertEquals(3, GameCanvas.asteroidCount);
      for (int a = 0; a < 3; a++) {
         assertEquals(12 << 12, GameCanvas.asteroidSize[a]);
         // The delta of 1 << 12 allows one pixel of rounding.
         assertEquals(56 << 12, GameCanvas.asteroidX[a] + 112 * GameCanvas.asteroidVX[a], 1 << 12);
         assertEquals(56 << 12, GameCanvas.asteroidY[a] + 112 * GameCanvas.asteroidVY[a], 1 << 12);
      }
      // Select starts play, so the frames below move rocks.
      Harness.press(-5);
      // one rock past the right edge of the 113 x 132 field comes back on the left
      for (int a = 1; a < 20; a++)
         GameCanvas.asteroidSize[a] = 0;
      GameCanvas.asteroidCount = 1;
      // 112.5 pixels moving 1 pixel a tick passes 113 and comes back near 0.
      GameCanvas.asteroidX[0] = (112 << 12) + 2048;
      GameCanvas.asteroidY[0] = 10 << 12;
      GameCanvas.asteroidVX[0] = 4096;
      GameCanvas.asteroidVY[0] = 0;
      Harness.frames(1);
      assertTrue(GameCanvas.asteroidX[0] < 4096);
      // a bullet on it: shrapnel, two rocks of half size one level down, 200 points
      GameCanvas.bulletX[0] = GameCanvas.asteroidX[0];
      GameCanvas.bulletY[0] = GameCanvas.asteroidY[0];
      GameCanvas.bulletEnabled[0] = true;
      Harness.frames(1);
      assertEquals(200, GameCanvas.score);
      assertTrue(GameCanvas.asteroidFrame[0] > 0);
      // The broken rock keeps its slot while it explodes; its two pieces take two more.
      assertEquals(3, GameCanvas.asteroidCount);
      assertEquals(1, GameCanvas.asteroidLevel[1]);
      assertEquals(6 << 12, GameCanvas.asteroidSize[2]);
      // a hit that reaches the target opens the menu, where fire does not choose
      GameCanvas.score = 7000;
      GameCanvas.bulletX[0] = GameCanvas.asteroidX[1];
      GameCanvas.bulletY[0] = GameCanvas.asteroidY[1];
      GameCanvas.bulletEnabled[0] = true;
      Harness.frames(2);
      assertEquals(7300, GameCanvas.score);
      assertEquals(4, GameCanvas.shooterMode);
      Harness.press(-5);
      assertEquals(4, GameCanvas.shooterMode);
   }
}
