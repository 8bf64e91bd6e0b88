import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/**
 * Job 19: the result screen 75 over a mini-game played in practice (main menu, 5): the falling
 * notes, once played in the story, won then lost in practice; 75 shows the outcome, touches
 * nothing of the story, and a key (select or back) returns to the list 5.
 */
public class Job19PracticeResultTest {
   /**
    * Select on list 5 opens the notes (21) with the practice flag set.
    */
   static void playInPractice(boolean win) {
      Harness.press(-5);
      Harness.until(21, 50);
      assertTrue(GameCanvas.practiceMode);
      Harness.frames(10);
      Harness.press(-5);
      Harness.playNotes(win);
      assertEquals(win, RhythmGame.notesWon);
      Harness.press(-5);
      // recordResult(2), then 75 over the game instead of its story exit (pop, selectOption)
      assertEquals("0 1 5 21 75 ", Harness.stack());
      assertEquals(win, GameCanvas.minigameWon);
   }

   @Test
   public void notesPlayedInTheStoryAreWonThenLostInPractice() throws Exception {
      Harness.toMainMenu();
      Harness.newGame(0);
      Harness.travel(3);
      Harness.walkTo(8);
      Harness.press(-5);
      Harness.until(21, 100);
      Harness.frames(10);
      Harness.press(-5);
      Harness.playNotes(false);
      Harness.press(-5);
      Harness.until(9, 200);
      // the way to the menu writes the options record: the notes' byte (kind 2) is 1
      Harness.toPractice();
      // Record 1 keeps one byte per kind from index 6, so kind 2 is byte 8.
      RecordStore store = RecordStore.openRecordStore("TheOCOptions", false);
      byte[] options = store.getRecord(1);
      store.closeRecordStore();
      assertArrayEquals(new byte[] {0, 0, 1, 0, 0}, java.util.Arrays.copyOfRange(options, 6, 11));
      assertArrayEquals(new String[] {RhythmGame.getString(4, 3)}, GameCanvas.menuOptions);
      // Taken before practice and compared at the end: practice moves neither the clock nor the
      // gold.
      int t = GameCanvas.gameTime, gold = GameCanvas.gold;

      playInPractice(true);
      // select leaves 75 and the game, back to the list with the practice flag cleared
      Harness.frames(5);
      Harness.press(-5);
      assertEquals("0 1 5 ", Harness.stack());
      // The flag is cleared here, so the second playInPractice checks that it is set again.
      assertFalse(GameCanvas.practiceMode);

      playInPractice(false);
      // the back key leaves 75 too
      Harness.press(-7);
      assertEquals("0 1 5 ", Harness.stack());
      assertEquals(t, GameCanvas.gameTime);
      assertEquals(gold, GameCanvas.gold);
      // A second back leaves the list 5 for the main menu.
      Harness.press(-7);
      assertEquals("0 1 ", Harness.stack());
   }
}
