import static org.junit.Assert.*;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

/**
 * Job 11: the dialogue player 51 and its preparation 52 (portraits 11, new characters 12): pages,
 * the [Q choice, the [z message 34 (+69). Script 207 (pause menu, contact) is
 * "[N5]_[P0]T7S207 % % % %_[z1T7S207]T7S207"; 210 is "[QT7S210:Yes:No]".
 */
public class Job11DialogueTest {
   /** On the map: pause menu, contact (item 3), the first character: script 207 starts. */
   static void contact() {
      // On the map, -7 opens the pause menu 27; up to 10 frames are waited for it.
      Harness.press(-7);
      Harness.until(27, 10);
      // Three presses of -2 take the cursor from item 0 to item 3, contact.
      Harness.press(-2, 3);
      // The first select picks contact, the second the first character.
      Harness.press(-5);
      Harness.press(-5);
      // 51 sits at stack index 3, above 0, 6 and 9; at most 5 frames are waited.
      for (int i = 0; i < 5 && GameCanvas.screenStack[3] != 51; i++)
         Harness.frames(1);
      assertEquals(207, MidletGame.scriptId);
   }

   @Test
   public void contactScriptShowsPortraitPagesMessageAndBringsACharacter() {
      Harness.restart();
      Harness.newGame(0);
      // place 2: its two paths are free, so [N5] can place character 5
      Harness.travel(2);
      contact();
      Set<Integer> seen = new HashSet<Integer>();
      // Every screen that comes on top is recorded until 51 is ready, so the short-lived 52, 11
      // and 12 are caught; 50 frames at most.
      for (int i = 0; i < 50 && !(Harness.top() == 51 && MidletGame.ready); i++) {
         seen.add(Harness.top());
         Harness.frames(1);
      }
      assertTrue(seen.toString(), seen.contains(52) && seen.contains(11) && seen.contains(12));
      // 12 placed character 5 at path 0's start and turned the empty page [N5]
      assertEquals(1, GameCanvas.unitState[5]);
      assertEquals(40, GameCanvas.unitX[5]);
      assertEquals(118, GameCanvas.unitY[5]);
      Harness.frames(20);
      assertEquals(1, MidletGame.pageIndex);
      // Page 1 is the second part of the script, its % marks filled from scriptArgs in order and
      // joined by spaces.
      assertEquals("T7S207 " + String.join(" ", MidletGame.scriptArgs), MidletGame.pages[1]);
      // [P0]: the player's portrait at the left, the text box narrowed beside it
      assertNotNull(MidletGame.portraits[Minigames.currentLevel]);
      assertSame(MidletGame.portraits[Minigames.currentLevel], MidletGame.speakerPortrait);
      assertEquals(21, MidletGame.textX);
      assertEquals(80, MidletGame.textMax);
      // the next page opens the message of character 1; 69 loads its portrait first
      Harness.press(-5);
      Harness.until(34, 5);
      assertEquals(1, App.messageUnit);
      assertEquals("T7S207", App.messageBody);
      // Three frames let 69 load character 1's portrait.
      Harness.frames(3);
      assertNotNull(MidletGame.portraits[1]);
      // 34 sits above 51, so the dialogue goes on at page 2 when the message closes.
      assertEquals("0 6 9 51 34 ", Harness.stack());
      Harness.press(-5);
      Harness.until(51, 5);
      assertEquals(2, MidletGame.pageIndex);
      assertEquals("T7S207", MidletGame.pages[2]);
      // The 20 frames let page 2 become ready; its select ends the script and returns to 9.
      Harness.frames(20);
      Harness.press(-5);
      Harness.until(9, 5);
   }

   /** Puts `text` in place of script `id` (string table 7, NUL-terminated entries up to their end offsets). */
   static void script(int id, String text) {
      // Entry id spans bytes ends[id - 1] to ends[id]; the short offsets are read unsigned, so
      // they reach up to 65535.
      byte[] old = RhythmGame.stringBytes[7];
      short[] ends = RhythmGame.stringOffsets[7];
      // grow counts the NUL: a 6-character text over a 10-byte entry gives 6 + 1 - 10 = -3.
      int from = ends[id - 1] & 0xFFFF, to = ends[id] & 0xFFFF, grow = text.length() + 1 - (to - from);
      byte[] b = new byte[old.length + grow];
      System.arraycopy(old, 0, b, 0, from);
      System.arraycopy(text.getBytes(), 0, b, from, text.length());
      // The byte after the text stays 0 from the new array and ends the entry; the tail moves by
      // grow.
      System.arraycopy(old, to, b, from + text.length() + 1, old.length - to);
      // Entry id's own end and every later one shift by grow; earlier entries keep their offsets.
      for (int i = id; i < ends.length; i++)
         ends[i] += grow;
      RhythmGame.stringBytes[7] = b;
   }

   @Test
   public void aKeyTextSendsTheCharacterItBroughtAwayAtItsEnd() {
      Harness.restart();
      Harness.newGame(0);
      Harness.travel(2);
      // [K]: the character that [N6] brings, who cannot reach the place, stays for the text only
      script(207, "[K][N6]_T7S207");
      contact();
      for (int i = 0; i < 50 && !(Harness.top() == 51 && MidletGame.ready); i++)
         Harness.frames(1);
      // While the text runs, character 6 keeps flag 2 although it is not at this place.
      assertTrue(GameCanvas.hasUnitFlag(6, 2));
      assertFalse(GameCanvas.isAtLocation(6, Engine.location));
      Harness.frames(20);
      Harness.press(-5);
      Harness.until(9, 5);
      assertFalse(GameCanvas.hasUnitFlag(6, 2));
   }

   @Test
   public void backSkipsTheRestAndTheChoiceDecidesTheAction() {
      Harness.restart();
      Harness.newGame(0);
      // back on the first text page: the remaining pages' commands still run (the message), then
      // the script ends
      contact();
      Harness.until(51, 30);
      Harness.frames(10);
      assertEquals(1, MidletGame.pageIndex);
      // Back on page 1 still lets page 2's message 34 open; the second back closes it and ends the
      // script.
      Harness.press(-7);
      Harness.until(34, 10);
      Harness.press(-7);
      Harness.until(9, 10);

      // 22:00 at place 1: action 1 would end after 23:00, so 25 asks with script 210
      Harness.travel(1);
      Harness.live(() -> GameCanvas.currentHour >= 22, 1440 + 22 * 60);
      // t shows that the refused action spends almost no time.
      int t = GameCanvas.gameTime;
      Harness.walkTo(8);
      Harness.press(-5);
      Harness.until(51, 10);
      Harness.frames(10);
      assertEquals(210, MidletGame.scriptId);
      assertTrue(MidletGame.waiting);
      assertArrayEquals(new String[] {"Yes", "No"}, GameCanvas.menuOptions);
      assertEquals("T7S210", MidletGame.pages[0]);
      // No: 25 drops the action
      Harness.press(-2);
      Harness.press(-5);
      Harness.until(9, 5);
      // Still the $15 of a new game.
      assertEquals(15, GameCanvas.gold);
      assertEquals(0, GameCanvas.actionRepeats[1]);
      assertTrue(GameCanvas.gameTime - t < 5);
      // Yes: the action runs to its result
      Harness.press(-5);
      Harness.until(51, 10);
      Harness.frames(10);
      Harness.press(-5);
      // Yes runs the action to its panel 49 within 200 frames; $15 + $10 = $25.
      Harness.until(49, 200);
      Harness.until(9, 100);
      assertEquals(25, GameCanvas.gold);
      assertEquals(1, GameCanvas.actionRepeats[1]);
   }
}
