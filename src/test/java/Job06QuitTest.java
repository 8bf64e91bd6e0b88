import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** Job 6: Quit from the main menu: the prompt 58 (No and back stay), Yes ends the game loop, which saves options and game and ends the MIDlet through GloftOC.destroyApp. */
public class Job06QuitTest {
   // moves the main-menu cursor to the item of this type and selects it
   static void select(int type) {
      int at = 0;
      while (App.itemTypes[at] != type)
         at++;
      int from = GameCanvas.cursorRows[GameCanvas.stackTop];
      Harness.press(at > from ? -2 : -1, Math.abs(at - from));
      Harness.press(-5);
   }

   @Test
   public void quitSavesOptionsAndGameAndEndsTheMidlet() throws Exception {
      Harness.toMainMenu();
      // the game thread (it paints nothing here): its startup waits (about 17 s) run meanwhile,
      // then its loop spins until the quit ends it
      Thread game = new Thread(Harness.canvas);
      game.start();
      Harness.newGame(0);
      // save from the pause menu: back on the main menu with a game in memory
      Harness.press(-7);
      // Down 7 reaches Save in the pause menu; up then moves to Yes.
      Harness.press(-2, 7);
      Harness.press(-5);
      Harness.press(-1);
      Harness.press(-5);
      Harness.until(1, 100);
      // With both stores gone, the records found after restart can only come from the quit.
      RecordStore.deleteRecordStore("TheOC");
      RecordStore.deleteRecordStore("TheOCOptions");
      select(3); // vibration off
      assertFalse(Engine.vibrationEnabled);

      select(7);
      assertEquals(58, Harness.top());
      assertEquals(RhythmGame.getString(0, 45), GameCanvas.menuTitle);
      // The quit prompt opens on No.
      assertEquals(1, GameCanvas.cursorRows[GameCanvas.stackTop]); // on No
      Harness.press(-7);
      assertEquals(1, Harness.top());
      select(7);
      Harness.press(-5); // No
      assertEquals(1, Harness.top());
      assertTrue(GameCanvas.running);
      select(7);
      Harness.press(-1);
      Harness.press(-5); // Yes
      assertFalse(GameCanvas.running);
      // 40 s covers the about 17 s of startup waits before the loop can end.
      game.join(40000);
      assertFalse(game.isAlive());
      // destroyed is private, so it is read through reflection.
      java.lang.reflect.Field destroyed = GloftOC.class.getDeclaredField("destroyed");
      destroyed.setAccessible(true);
      assertTrue(destroyed.getBoolean(GloftOC.app));

      // the next start: the options and the game are there
      Engine.vibrationEnabled = true;
      Harness.restart();
      assertFalse(Engine.vibrationEnabled);
      assertTrue(GameCanvas.hasSavedGame());
      assertEquals(0, App.itemTypes[0]); // Continue
   }
}
