import static org.junit.Assert.*;

import org.junit.Test;

/** Job 2: music and vibration toggled in the main menu; the options record keeps them for the next start. */
public class Job02SettingsTest {
   @Test
   public void musicAndVibrationToggleAndSurviveARestart() {
      Harness.toMainMenu();
      assertTrue(Engine.musicEnabled);
      assertTrue(Engine.vibrationEnabled);
      Harness.press(-2);
      Harness.press(-5); // music (type 2)
      assertFalse(Engine.musicEnabled);
      Harness.press(-2);
      Harness.press(-5); // vibration (type 3)
      assertFalse(Engine.vibrationEnabled);
      Harness.press(-5);
      assertTrue(Engine.vibrationEnabled);
      Harness.press(-5);
      assertEquals(1, Harness.top());
      // the record is written with a game save or at the end: save a game
      Harness.press(-1, 2);
      Harness.newGame(0);
      Harness.saveToMenu();

      // Set back to the defaults, so the asserts below pass only if the loader reads the record.
      Engine.musicEnabled = true;
      Engine.vibrationEnabled = true;
      GameCanvas.stackTop = 0; // the next start
      Harness.boot();
      // read back by the loader; the sound prompt offers the saved answer, No
      assertFalse(Engine.vibrationEnabled);
      // Row 1 is No, the saved music answer.
      assertEquals(1, GameCanvas.cursorRows[GameCanvas.stackTop]);
      Harness.press(-5);
      Harness.press(-5);
      Harness.until(1, 200);
      assertFalse(Engine.musicEnabled);
      assertFalse(Engine.vibrationEnabled);
   }
}
