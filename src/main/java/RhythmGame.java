/**
 * Keeps up to eight string tables built from byte arrays, and runs a shop screen and a
 * note-catching minigame with its loading screen through static state. Each screen handler takes a
 * mode (0 update, 1 paint, 2 enter, 3 leave, 4 restore) and its layer on the screen stack, and
 * first forwards updates or paints to the layer below. Until the flag shopLoaded or notesLoaded is
 * set, a screen pushes another screen (63 or 15) and waits; shopLoadingScreen and loadNotesGame
 * set those flags after loading step by step, one step per update. The minigame moves through
 * state 0 (the queue drops into the side panel), 1 (waiting for a confirm key), 2 (play), 3
 * (waiting for the player animation to end) and 4 (result). resetNotesGame must run before play,
 * since it allocates the queue arrays that mode 3 later frees.
 */
public final class RhythmGame
{
  /**
   * One byte array per table index 0 to 7; getString returns "" for a table that has none.
   */
  public static byte[][] stringBytes = new byte[8][];
  
  /**
   * End positions per table: string i runs from the previous end (or 0) up to its own end minus
   * one, which leaves room for a one-byte separator.
   */
  public static short[][] stringOffsets = new short[8][];
  
  /**
   * Set by the loading screen once all items are loaded, and cleared on every shop entry, so each
   * visit loads again.
   */
  public static boolean shopLoaded;
  
  /**
   * 0 shows the item list, 1 shows the buy confirmation menu.
   */
  public static int shopPhase;
  
  /**
   * An item id, which is the bit index in Engine.owned, not a list row.
   */
  public static int selectedItem;
  
  /**
   * Set to -1 on entry, so the first update only advances it to 0 before any loading starts.
   */
  public static int notesLoadStep;
  
  /**
   * Lanes are 20 pixels apart and the player moves 10 per frame, so reaching a neighbouring lane
   * takes exactly 2 frames.
   */
  public static final int[] laneX = { 11, 31, 51 };
  
  /**
   * Per-lane start values for fallTimers, staggered so that the lanes pick their notes on
   * different frames.
   */
  public static final byte[] laneStartDelays = { 10, 15, 20 };
  
  /**
   * Queue length for each difficulty; the largest is 5, well below the 12 note values.
   */
  public static final byte[] noteCountByDifficulty = { 4, 5 };
  
  /**
   * spawnCounter is drawn between these bounds; it counts the decoy notes to spawn before the next
   * queued note.
   */
  public static final byte[] spawnMinByDifficulty = { 0, 3 };
  
  public static final byte[] spawnMaxByDifficulty = { 6, 12 };
  
  /**
   * Tempo stays within min and max for the difficulty: 3..15 on difficulty 0 and 0..9 on
   * difficulty 1.
   */
  public static final byte[] tempoMinByDifficulty = { 3, 0 };
  
  public static final byte[] tempoMaxByDifficulty = { 15, 9 };
  
  public static Sprite noteSprite;
  
  public static Sprite playerSprite;
  
  public static Sprite lifeSprite;
  
  /**
   * Counts frames in state 0; every second frame releases one more queue entry.
   */
  public static int releaseTimer;
  
  /**
   * Target lane, 0 to 2; currentLaneX walks toward laneX of this lane.
   */
  public static int laneIndex;
  
  public static int currentLaneX;
  
  public static boolean notesWon;
  
  public static boolean notesLoaded;
  
  public static byte tempo;
  
  /**
   * Per lane, 100 means idle; any other value counts down once per frame, and when it drops below
   * 0 the lane's pending note enters the lane.
   */
  public static byte[] spawnTimers = new byte[3];
  
  /**
   * Per lane, 100 means a note is pending and its spawn timer is running; below 100 the value
   * counts down to the moment the lane picks its next note.
   */
  public static byte[] fallTimers = new byte[3];
  
  /**
   * For each lane, four slots of falling notes; slot 0 is the newest and the highest on screen.
   */
  public static int[][] noteVelocity = new int[3][4];
  
  public static int[][] noteY = new int[3][4];
  
  /**
   * Note value in each slot, -1 for an empty slot.
   */
  public static byte[][] noteKey = new byte[3][4];
  
  /**
   * The note a lane has picked but not yet dropped, -1 for none; it is drawn at the top of the
   * lane while fallTimers is 100.
   */
  public static byte[] laneNote = new byte[3];
  
  /**
   * Notes still to be caught; entries freed by a catch are set to -1 at the tail.
   */
  public static byte[] noteQueue;
  
  public static int livesLeft;
  
  public static boolean redrawLives;
  
  public static boolean redrawNotes;
  
  /**
   * Number of live entries at the front of noteQueue; reaching 0 wins the round.
   */
  public static int queueSize;
  
  public static int spawnCounter;
  
  /**
   * Minigame state 0..4, as driven by the switch in notesGame.
   */
  public static int state;
  
  /**
   * Queue entries from this index up move in state 0; it starts at the last entry and counts down.
   */
  public static int releaseIndex;
  
  /**
   * Y of each queue entry in the side panel, with its falling speed in noteSpeed.
   */
  public static int[] noteTop;
  
  public static int[] noteSpeed;
  
  // The offset table is a little-endian count followed by little-endian end offsets;
  // without it the entries are taken as zero-terminated.
  public static void loadStrings(int table, byte[] data, byte[] offsets)
  {
    // Storing the bytes first lets indexStrings scan them. Example: offset bytes {2,0,5,0,9,0}
    // give a count of 2 with ends 5 and 9, so string 0 is bytes 0..3 and string 1 is bytes 5..7.
    stringBytes[table] = data;
    
    if (offsets == null)
    {
      indexStrings(table);
      return;
    }
    
    int stringCount = (offsets[0] & 0xFF) | ((offsets[1] & 0xFF) << 8);
    
    stringOffsets[table] = new short[stringCount];
    
    for (int i = 0; i < stringCount; i++)
    {
      // Each end is stored as a short but read back with & 0xFFFF, so values up to 65535 work.
      stringOffsets[table][i] = ((short) (
        (offsets[(i * 2 + 2)] & 0xFF) + ((offsets[(i * 2 + 3)] & 0xFF) << 8)));
    }
  }
  
  public static void unloadStrings(int table)
  {
    // Once both arrays are null, getString returns "" for this table until it is loaded again.
    stringOffsets[table] = null;
    stringBytes[table] = null;
    
    System.gc();
  }
  
  /**
   * Scans twice, first counting zero bytes to size the array and then recording the position just
   * after each zero. Example: bytes "ab\0c\0" give ends 3 and 5, so string 0 is "ab" and string 1
   * is "c". Bytes after the last zero are not reachable.
   */
  private static void indexStrings(int table)
  {
    int l = stringBytes[table].length;
    int count = 0;
    
    for (int i = 0; i < l; i++)
    {
      if (stringBytes[table][i] == 0)
      {
        count++;
      }
    }
    
    stringOffsets[table] = new short[count];
    int o = 0;
    
    for (int i = 0; i < l; i++)
    {
      if (stringBytes[table][i] == 0)
      {
        stringOffsets[table][(o++)] = ((short) (i + 1));
      }
    }
  }
  
  /**
   * Returns "" for a table out of range or unloaded, for an index out of range and for an empty
   * entry; a '^' in the text comes back as a double quote.
   */
  public static String getString(int table, int i)
  {
    if ((table < 0) || (table >= 8) || (stringBytes[table] == null))
    {
      return "";
    }
    
    if ((i < 0) || (i >= stringOffsets[table].length))
    {
      return "";
    }
    
    int o = i == 0 ? 0 : stringOffsets[table][(i - 1)] & 0xFFFF;
    
    // Subtracting 1 drops the separator byte. Example: ends {5, 9} with i = 1 give o = 5 and l =
    // 3.
    int l = (stringOffsets[table][i] & 0xFFFF) - o - 1;
    
    if (l == 0)
    {
      return "";
    }
    return 
    
      new String(stringBytes[table], o, l).replace('^', '"');
  }
  
  // Screen handler: type 0 updates, 1 paints, 2 enters, 3 leaves, 4 restores the screen.
  public static void shopScreen(int mode, int layer)
  {
    if (mode == 0)
    {
      // Updates the screen below first; only the top layer reads input.
      GameCanvas.dispatchScreenEvent(layer - 1, 0);
      
      if (layer == GameCanvas.stackTop)
      {
        if (!shopLoaded)
        {
          GameCanvas.pushScreen(63);
          return;
        }
        
        switch (shopPhase)
        {
        case 0: 
          // An empty item list also counts as all owned here.
          boolean allItemsOwned = true;
          
          for (int l = 0; l < App.itemTypes.length; l++)
          {
            if ((Engine.owned & 1 << App.itemTypes[l]) == 0)
            {
              allItemsOwned = false;
              break;
            }
          }
          
          if (allItemsOwned)
          {
            completeShopObjectives();
          }
          
          // menuLocked is forced on only for this menu call and then restored.
          boolean wasLocked = GameCanvas.menuLocked;
          GameCanvas.menuLocked = true;
          
          int index = GameCanvas.moveCursor(App.itemTypes.length, layer, 262148, 2097408, 4);
          
          GameCanvas.menuLocked = wasLocked;
          
          // -1 from moveCursor leaves the shop by replacing it with screen 37; other negative
          // values do nothing.
          if (index == -1)
          {
            GameCanvas.replaceTop(37);
            return;
          }
          
          if (index >= 0)
          {
            selectedItem = App.itemTypes[index];
            
            // Selecting an item that is already owned does nothing.
            if ((Engine.owned & 1 << selectedItem) == 0)
            {
              Engine.playSound(2, false);
              
              if (GameCanvas.gold >= MidletGame.itemPrices[selectedItem])
              {
                shopPhase = 1;
                
                // The cursor starts on option 1, which closes the menu without buying.
                GameCanvas.cursorRows[layer] = 1;
                
                GameCanvas.menuTitle = 
                
                  GameCanvas.formatString(getString(0, 74), 
                  new String[] { 
                  MidletGame.itemNames[selectedItem] });
                
                GameCanvas.menuOptions = new String[2];
                GameCanvas.menuOptions[0] = GameCanvas.formatString(
                  getString(0, 75), 
                  new String[] { 
                  "" + MidletGame.itemPrices[selectedItem] });
                
                GameCanvas.menuOptions[1] = getString(0, 76);
              }
              else
              {
                // The 100 by 50 box is centred on (64, 80), which gives boxX 14 and boxY 55.
                GameCanvas.boxWidth = 100;
                GameCanvas.boxHeight = 50;
                GameCanvas.boxX = (64 - (GameCanvas.boxWidth >> 1));
                GameCanvas.boxY = (80 - (GameCanvas.boxHeight >> 1));
                GameCanvas.messageText = getString(0, 50);
                GameCanvas.pushScreen(50);
              }
            }
          }
          
          break;
        case 1: 
          index = GameCanvas.moveCursor(GameCanvas.menuOptions.length, layer, 262148, 2097408, 
          
            -1);
          boolean done = false;
          
          // -1 and option 1 close without buying. Option 0 buys: it sets the owned bit, takes the
          // price from the gold, records the item in its slot for the current level and completes
          // the step's shop actions.
          switch (index)
          {
          case -1: 
          case 1: 
            done = true;
            break;
          case 0: 
            Engine.owned |= 1 << selectedItem;
            

            GameCanvas.setGold(GameCanvas.gold + -MidletGame.itemPrices[selectedItem]);
            
            Engine.playSound(15, false);
            Engine.slotFlags[(Minigames.currentLevel - 1)][MidletGame.itemSlots[selectedItem]] = ((byte) selectedItem);
            
            completeShopObjectives();
            
            done = true;
          }
          
          
          if (done)
          {
            shopPhase = 0;
            
            // Puts the list cursor back on the row of the item just handled.
            for (int l = 0; l < App.itemTypes.length; l++)
            {
              if (App.itemTypes[l] == selectedItem)
              {
                GameCanvas.cursorRows[layer] = l;
                
                break;
              }
            }
            
          }
          
          break;
        }
        
        
        // Checked after the phase logic so the cue screen opens on top of the updated shop.
        if (GameCanvas.pendingCue)
        {
          GameCanvas.pushScreen(32);
          GameCanvas.pendingCue = false;
        }
      }
    }
    else if (mode == 1)
    {
      if (shopPhase == 0)
      {
        GameCanvas.drawTitleScreen(getString(0, 26), false, 0);
        

        GameCanvas.graphics.setColor(2065407);
        GameCanvas.graphics.fillRect(27, 26, 101, 10);
        
        String str = getString(0, 43) + " $" + String.valueOf(GameCanvas.gold);
        App.mainFont.drawString(
        

          GameCanvas.graphics, str, 77, 29, 0, 1);
        
        GameCanvas.graphics.setColor(545965);
        GameCanvas.graphics.fillRect(27, 37, 101, 112);
        
        int k = 45;
        
        // Shows at most 4 rows from scrollOffset, 25 pixels apart starting at y 45; l is one past
        // the last row shown.
        int l = Math.min(GameCanvas.scrollOffset + 4, App.itemTypes.length);
        

        for (int row = GameCanvas.scrollOffset; row < l; row++)
        {
          if (row == GameCanvas.cursorRows[layer])
          {
            GameCanvas.graphics.setColor(16777215);
            GameCanvas.graphics.fillRect(0, k, 24, 21);
            
            GameCanvas.graphics.setColor(15818778);
            GameCanvas.graphics.fillRect(27, k, 101, 21);
          }
          
          int index = App.itemTypes[row];
          
          // Owned items are drawn in dimFont, with string 44 in place of the price.
          Sprite font = (Engine.owned & 1 << index) != 0 ? App.dimFont : App.mainFont;
          


          String name = MidletGame.itemNames[index];
          font.drawString(GameCanvas.graphics, name, 30, k + 2, 0, 0);
          
          String cost = (Engine.owned & 1 << index) != 0 ? getString(0, 44) : "$" + 
            MidletGame.itemPrices[index];
          font.drawString(GameCanvas.graphics, cost, 30, k + 12, 0, 0);
          

          Engine.drawIcon(3, k, index);
          
          k += 25;
        }
        
        // Middle softkey 2 is shown only when the item under the cursor can still be bought.
        if ((Engine.owned & 1 << App.itemTypes[GameCanvas.cursorRows[layer]]) == 0)
        {
          GameCanvas.drawSoftkeys(0, 2, 0);
        }
        else
        {
          GameCanvas.drawSoftkeys(0, -1, 0);
        }
        
        // Arrows at the top and bottom appear only when more rows lie above or below the visible
        // four.
        if (GameCanvas.scrollOffset > 0)
        {
          App.cursorSprite.setAnimation(5);
          App.cursorSprite.setPosition(77, 41);
          App.cursorSprite.setFlag(4, true);
          App.cursorSprite.paint(GameCanvas.graphics);
          App.cursorSprite.setFlag(4, false);
        }
        
        if (l < App.itemTypes.length)
        {
          App.cursorSprite.setAnimation(5);
          App.cursorSprite.setPosition(77, 147);
          App.cursorSprite.setFlag(7, true);
          App.cursorSprite.paint(GameCanvas.graphics);
          App.cursorSprite.setFlag(7, false);
        }
      }
      else if (shopPhase == 1)
      {
        GameCanvas.drawMenu();
        

        GameCanvas.drawSoftkeys(0, 2, 0);
      }
    } else {
      if (mode == 2)
      {
        GameCanvas.pauseGame();
        GameCanvas.cursorRows[layer] = 0;
        GameCanvas.scrollOffset = 0;
        
        int n = 0;
        
        // Keeps ids 0..12 when the level lacks unit flag 16 and ids 13..31 when it has it, and
        // only ids whose itemSlots entry is non-zero. The first pass counts, the second fills the
        // exact-size array.
        for (int l = 0; l < 32; l++)
        {
          if ((GameCanvas.hasUnitFlag(Minigames.currentLevel, 16) ? false : true) == ((l >= 0) && (l <= 12)))
          {
            if (MidletGame.itemSlots[l] != 0)
            {
              n++;
            }
            
          }
        }
        
        int o = 0;
        
        App.itemTypes = new byte[n];
        
        for (int l = 0; l < 32; l++)
        {
          if ((GameCanvas.hasUnitFlag(Minigames.currentLevel, 16) ? false : true) == ((l >= 0) && (l <= 12)))
          {
            if (MidletGame.itemSlots[l] != 0)
            {
              App.itemTypes[(o++)] = ((byte) l);
            }
            
          }
        }
        
        // Clearing shopLoaded makes the next update push the loading screen.
        shopLoaded = false;
        shopPhase = 0;
      }
      else if (mode == 3)
      {
        GameCanvas.resumeGame();
        App.itemTypes = null;
        GameCanvas.menuTitle = null;
        GameCanvas.menuOptions = null;
        Engine.cache = null;
        
        // Becomes false if the current step still has an unfinished action of type 4; unit 0 is
        // refreshed only when no such action is left.
        boolean shopObjectivesDone = true;
        
        if (Minigames.stepActions != null)
        {
          for (int n = 0; n < Minigames.stepActions[Minigames.currentStep].length; n++)
          {
            if ((!Minigames.actionsDone[n]) && 
              (Minigames.stepActions[Minigames.currentStep][n][0] == 4))
            {
              shopObjectivesDone = Minigames.actionsDone[n];
              
              break;
            }
          }
        }
        
        if (shopObjectivesDone)
        {
          GameCanvas.refreshUnit(0);
        }
        Engine.layoutDirty = true;
      }
      else if (mode == 4)
      {
        GameCanvas.pauseGame();
        
        // With the confirm menu open, the list is painted once behind it: the phase is switched to
        // 0 and the cursor set on the selected item, a paint is dispatched to this layer, and then
        // both are put back.
        if (shopPhase == 1)
        {
          shopPhase = 0;
          
          int prev = GameCanvas.cursorRows[layer];
          
          for (int l = 0; l < App.itemTypes.length; l++)
          {
            if (App.itemTypes[l] == selectedItem)
            {
              GameCanvas.cursorRows[layer] = l;
              
              break;
            }
          }
          
          GameCanvas.dispatchScreenEvent(layer, 1);
          
          GameCanvas.cursorRows[layer] = prev;
          
          shopPhase = 1;
        }
      }
    }
  }
  
  /**
   * Marks each unfinished action of type 4 in the current step as done.
   */
  private static void completeShopObjectives()
  {
    if (Minigames.stepActions != null)
    {
      for (int n = 0; n < Minigames.stepActions[Minigames.currentStep].length; n++)
      {
        if ((!Minigames.actionsDone[n]) && 
          (Minigames.stepActions[Minigames.currentStep][n][0] == 4))
        {
          Minigames.markActionDone(n);
        }
      }
    }
  }
  
  public static void shopLoadingScreen(int mode, int layer)
  {
    if (mode == 0)
    {
      GameCanvas.dispatchScreenEvent(layer - 1, 0);
      
      // Steps 0 and 1 only count. Step 2 builds the cache if it is missing, steps 3..34 load items
      // 0..31, and step 35 closes the resource, sets shopLoaded and pops.
      if (GameCanvas.loadStep == 2)
      {
        if (Engine.cache == null)
        {
          Engine.buildCache();
        }
      }
      else if ((GameCanvas.loadStep >= 3) && ((GameCanvas.loadStep - 3 < 32)))
      {
        Engine.loadItem(GameCanvas.loadStep - 3);
      }
      else if (GameCanvas.loadStep - 3 == 32)
      {
        MidletGame.closeResource();
        shopLoaded = true;
        

        GameCanvas.popScreen();
      }
      
      GameCanvas.loadStep += 1;
    }
    else if (mode == 1)
    {
      // At the last step, 35, the bar reads 41 of 41.
      GameCanvas.drawProgress(GameCanvas.loadStep + 6, 41);
    }
    else if (mode == 2)
    {
      GameCanvas.pauseGame();
      GameCanvas.showHint();
      
      GameCanvas.loadStep = 0;
    }
    else if (mode == 3)
    {
      GameCanvas.resumeGame();
      GameCanvas.clearHint();
      GameCanvas.clearScreen();
      
      GameCanvas.statusBarShown = false;
      GameCanvas.resumeGame();
    }
  }
  
  public static void loadNotesGame(int mode)
  {
    if (mode == 0)
    {
      // Steps 0..4 open resource 9, create the player, note and life sprites, then set notesLoaded
      // and pop; step -1 does nothing.
      if (notesLoadStep != -1)
      {
        if (notesLoadStep == 0)
        {
          MidletGame.loadResource(9, true);
        }
        else if (notesLoadStep == 1)
        {
          playerSprite = new Sprite(19, true);
        }
        else if (notesLoadStep == 2)
        {
          noteSprite = new Sprite(18, true);
          noteSprite.setPosition(20, 150);
          noteSprite.setAnimation(0);
          
          noteSprite.update();
        }
        else if (notesLoadStep == 3)
        {
          lifeSprite = new Sprite(20, true);
        }
        else if (notesLoadStep == 4)
        {
          notesLoaded = true;
          
          GameCanvas.popScreen();
        }
      }
      
      notesLoadStep += 1;
    }
    else if (mode == 1)
    {
      // Five steps, so the bar goes from 0 to 5 of 5.
      GameCanvas.drawProgress(notesLoadStep + 1, 5);
    }
    else if (mode == 2)
    {
      notesLoadStep = -1;
      GameCanvas.showHint();
    }
    else if (mode == 3)
    {
      Engine.playSound(13, true);
      GameCanvas.clearHint();
      GameCanvas.clearScreen();
      
      MidletGame.closeResource();
    }
  }
  
  public static void notesGame(int mode, int layer)
  {
    if (mode == 0)
    {
      if (App.pauseIfBackPressed()) {
        return;
      }
      
      // While covered, the screen below is updated once per needsRefresh request, and only after
      // loading.
      if ((layer != GameCanvas.stackTop) && 
        (GameCanvas.needsRefresh))
      {
        if ((notesLoaded))
        {
          GameCanvas.dispatchScreenEvent(layer - 1, 0);
          GameCanvas.needsRefresh = false;
        }
      }
      
      // Marks the queue panel for repaint, so it is redrawn when this layer is on top again.
      if (layer != GameCanvas.stackTop)
      {
        redrawNotes = true;
        return;
      }
      
      GameCanvas.dispatchScreenEvent(layer - 1, 0);
      
      if (!notesLoaded)
      {
        GameCanvas.pushScreen(15);
        return;
      }
      
      playerSprite.update();
      boolean allCounting;
      
      switch (state)
      {
      case 0: 
        // Each moving entry speeds up by 3 per frame. From y -22 it reaches -19, -13, -4, 8 and
        // then 23, so entry 0 is clamped at 13 on its fifth frame.
        for (int l = releaseIndex; l < queueSize; l++)
        {
          noteSpeed[l] += 3;
          noteTop[l] += noteSpeed[l];
          
          // Queue entry l settles at y 13 + 22*l; entry 2, for example, stops at 57. Entries start
          // moving one by one as releaseIndex counts down every 2 frames. State 1 is reached when
          // entry 0 lands.
          int limit = 13 + 22 * l;
          
          if (noteTop[l] >= limit)
          {
            noteTop[l] = limit;
            
            if (l == 0)
            {
              state = 1;
            }
            else
            {
              redrawNotes = true;
            }
          }
        }
        
        if (releaseIndex > 0)
        {
          releaseTimer += 1;
          
          if (releaseTimer >= 2)
          {
            releaseIndex -= 1;
            releaseTimer = 0;
          }
        }
        
        // A confirm key skips the intro by placing every entry at its resting y.
        if ((GameCanvas.keysPressed & 0x400020) != 0)
        {
          int top = 13;
          
          for (int l = 0; l < queueSize; l++)
          {
            noteTop[l] = top;
            top += 22;
          }
          
          state = 2;
          redrawNotes = true;
        }
        
        break;
      case 1: 
        if ((GameCanvas.keysPressed & 0x400020) != 0)
        {
          state = 2;
          redrawNotes = true;
        }
        
        break;
      case 2: 
        allCounting = true;
        // If no lane has a pending note and lane 0's timer is within 3 of both others, lane 0 is
        // delayed by 5. Example: timers 10, 8 and 12 give differences 2 and -2, so lane 0 becomes
        // 15.
        for (int l = 0; l < 3; l++)
        {
          if (fallTimers[l] >= 100)
          {
            allCounting = false;
            break;
          }
        }
        if (allCounting)
        {
          int diff1 = fallTimers[0] - fallTimers[1];
          int diff2 = fallTimers[0] - fallTimers[2];
          
          if ((Math.abs(diff1) < 4) && (Math.abs(diff2) < 4))
          {
          
            fallTimers[0] += 5;
          }
        }
        
        for (int l = 0; l < 3; l++)
        {
          if (fallTimers[l] < 100)
          {
            fallTimers[l] -= 1;
            
            // Counts lanes whose timers are in 0..4, after this lane's decrement; a lane may pick
            // only when its timer is below 0 and not all three lanes are waiting.
            int waiting = 0;
            
            for (int nt = 0; nt < 3; nt++)
            {
              if ((fallTimers[nt] < 5) && (fallTimers[nt] >= 0))
              {
                waiting++;
              }
            }
            
            if ((fallTimers[l] < 0) && (waiting < 3))
            {
              // When spawnCounter runs out, a queued note is picked and the counter is redrawn.
              // Otherwise a note not in the queue is picked by stepping up mod 12 from a random
              // start; this loop ends because the queue holds at most 5 of the 12 values.
              if (spawnCounter <= 0)
              {
                int index = GameCanvas.nextRandom(0, queueSize - 1);
                
                laneNote[l] = noteQueue[index];
                spawnCounter = GameCanvas.nextRandom(spawnMinByDifficulty[GameCanvas.minigameDifficulty], 
                  spawnMaxByDifficulty[GameCanvas.minigameDifficulty]);
              }
              else
              {
                int n = GameCanvas.nextRandom(0, 11);
                
                while (isQueued(n)) {
                  n = (n + 1) % 12;
                }
                
                laneNote[l] = ((byte) n);
                spawnCounter -= 1;
              }
              
              // The picked note waits tempo frames before it falls, and fallTimers is parked at
              // 100 meanwhile.
              spawnTimers[l] = tempo;
              fallTimers[l] = 100;
            }
          }
          
          if (spawnTimers[l] < 100)
          {
            spawnTimers[l] -= 1;
            
            // When the spawn delay runs out, the lane's four falling notes shift down one slot,
            // dropping the oldest. The new note enters slot 0 at y 15 with zero speed. The lane's
            // fall timer then restarts from its entry in laneStartDelays.
            if (spawnTimers[l] < 0)
            {
              fallTimers[l] = laneStartDelays[l];
              spawnTimers[l] = 100;
              
              for (int nt = 3; nt > 0; nt--)
              {
                noteVelocity[l][nt] = noteVelocity[l][(nt - 1)];
                noteY[l][nt] = noteY[l][(nt - 1)];
                noteKey[l][nt] = noteKey[l][(nt - 1)];
              }
              
              noteKey[l][0] = laneNote[l];
              
              noteVelocity[l][0] = 0;
              noteY[l][0] = 15;
            }
          }
        }
        

        for (int l = 0; l < 3; l++)
        {
          for (int nt = 0; nt < 4; nt++)
          {
            // Each slot speeds up by 2 per frame. A note entering at y 15 reaches 125 after 10
            // frames, 147 after 11 and 171 after 12, so it usually spends one frame in the
            // 132..150 catch window.
            noteVelocity[l][nt] += 2;
            
            noteY[l][nt] += noteVelocity[l][nt];
            
            // Within 5 pixels means the player is on this lane, since lanes are 20 apart.
            if ((Math.abs(currentLaneX - laneX[l]) < 5) && (noteY[l][nt] >= 132) && 
              (noteY[l][nt] <= 150))
            {
              byte key = noteKey[l][nt];
              

              boolean hit = false;
              
              // Finds the first queue entry equal to the note and removes it by shifting later
              // entries down one place; the scan stops at the first -1.
              for (int nq = 0; nq < noteQueue.length; nq++)
              {
                if (hit)
                {
                  noteQueue[(nq - 1)] = noteQueue[nq];
                }
                
                if (noteQueue[nq] == -1)
                {
                  break;
                }
                
                if ((!hit) && (noteQueue[nq] == key))
                {
                  hit = true;
                  
                  // A catch lowers tempo by 3 and a miss raises it by 3, each clamped to the
                  // difficulty's range. On difficulty 0 that range is 3..15 and on 1 it is 0..9. Tempo
                  // is the delay before a chosen note starts to fall.
                  tempo = ((byte) Math.max(Math.min(tempo - 3, 
                    tempoMaxByDifficulty[GameCanvas.minigameDifficulty]), 
                    tempoMinByDifficulty[GameCanvas.minigameDifficulty]));
                  


                  queueSize -= 1;
                  redrawNotes = true;
                  
                  playerSprite.setAnimation(1);
                }
              }
              
              if (hit)
              {
                // Freed tail entry; queueSize has already been lowered.
                noteQueue[queueSize] = -1;
              }
              
              if (!hit)
              {
                tempo = ((byte) Math.max(Math.min(tempo + 3, 
                  tempoMaxByDifficulty[GameCanvas.minigameDifficulty]), 
                  tempoMinByDifficulty[GameCanvas.minigameDifficulty]));
                

                // A slot holding -1 costs no life. A real miss costs one, and if lives remain the
                // queue is refilled with fresh random notes at full length.
                if (key >= 0)
                {
                  livesLeft -= 1;
                  
                  if (livesLeft > 0)
                  {
                    queueSize = noteCountByDifficulty[GameCanvas.minigameDifficulty];
                    
                    for (int nq = 0; nq < queueSize; nq++)
                    {
                      noteQueue[nq] = ((byte) GameCanvas.nextRandom(0, 11));
                    }
                  }
                  
                  redrawLives = true;
                  redrawNotes = true;
                  playerSprite.setAnimation(2);
                  
                  GameCanvas.vibrate();
                }
              }
            }
            
            // Older slots sit further down, so the slots after the first one past y 215 are left
            // unmoved.
            if (noteY[l][nt] > 215) {
              break;
            }
          }
        }
        

        // Left and right keys change the target lane, clamped to 0..2.
        if ((GameCanvas.keysPressed & 0x80010) != 0)
        {
          if (laneIndex > 0)
          {
            laneIndex -= 1;
          }
        }
        else if (((GameCanvas.keysPressed & 0x100040) != 0) && 
          (laneIndex < 2))
        {
          laneIndex += 1;
        }
        

        if ((App.debugMode) && (
          (GameCanvas.keysHeld & 0x400) != 0))
        {
          notesWon = true;
          
          state = 4;
        }
        
        // Moves 10 pixels per frame; since lane x values differ by 20, it lands exactly on the
        // lane.
        if (currentLaneX < laneX[laneIndex])
        {
          currentLaneX += 10;
        }
        else if (currentLaneX > laneX[laneIndex])
        {
          currentLaneX -= 10;
        }
        
        // An empty queue sets notesWon to true. Running out of lives sets it false.
        if (queueSize <= 0)
        {
          notesWon = true;
          
          state = 3;
        }
        else if (livesLeft <= 0)
        {
          notesWon = false;
          
          state = 3;
        }
        
        if (playerSprite.isFinished())
        {
          playerSprite.setAnimation(0);
        }
        
        break;
      case 3: 
        // The ending waits for the catch or miss animation to finish.
        if (playerSprite.isFinished())
        {
          endNotesGame();
        }
        
        break;
      case 4: 
        // In the result state, confirm records achievement 2 with the outcome. Practice mode
        // pushes screen 75; otherwise the screen pops and runs the win or lose script.
        App.playResultCue();
        
        if (((GameCanvas.keysPressed & 0x408020) != 0))
        {
          GameCanvas.unlockAchievement(2, notesWon);
          
          if (GameCanvas.practiceMode)
          {
            redrawNotes = true;
            
            GameCanvas.pushScreen(75);
          }
          else if (notesWon)
          {
            GameCanvas.popScreen();
            GameCanvas.selectOption(GameCanvas.winScript);
          }
          else
          {
            GameCanvas.popScreen();
            GameCanvas.selectOption(GameCanvas.loseScript);
          }
          
        }
        
        break;
      }
      
      // Key 0x4000 pushes screen 27 in every state except the result.
      if (state != 4)
      {
        if ((GameCanvas.keysPressed & 0x4000) != 0)
        {
          GameCanvas.pushScreen(27);
          
          return;
        }
      }
    }
    else if (mode == 1)
    {
      GameCanvas.dispatchScreenEvent(layer - 1, 1);
      


      if (notesLoaded)
      {
        GameCanvas.graphics.setColor(2065407);
        GameCanvas.graphics.fillRect(1, 1, 64, 23);
        
        GameCanvas.graphics.setColor(545965);
        GameCanvas.graphics.fillRect(1, 24, 64, 125);
        GameCanvas.graphics.setColor(545965);
        
        // The queue panel and the lives are repainted only when their redraw flag is set; the
        // flags are cleared after painting.
        if (redrawNotes)
        {
          GameCanvas.graphics.fillRect(66, 1, 20, 158);
        }
        
        GameCanvas.graphics.setColor(16777215);
        GameCanvas.graphics.fillRect(0, 0, 86, 1);
        GameCanvas.graphics.fillRect(1, 149, 87, 1);
        GameCanvas.graphics.fillRect(1, 24, 64, 1);
        GameCanvas.graphics.fillRect(0, 0, 1, 149);
        GameCanvas.graphics.fillRect(86, 0, 1, 159);
        GameCanvas.graphics.fillRect(65, 0, 1, 159);
        GameCanvas.graphics.fillRect(63, 159, 24, 1);
        

        if (redrawLives)
        {
          // Lives are drawn from x 90 in steps of 12, so two lives sit at x 90 and 102.
          int fx = 90;
          
          for (int l = 0; l < livesLeft; l++)
          {
            lifeSprite.setPosition(fx, 135);
            lifeSprite.paint(GameCanvas.graphics);
            fx += 12;
          }
          
          redrawLives = false;
        }
        
        if (redrawNotes)
        {
          for (int l = 0; l < queueSize; l++)
          {
            noteSprite.setAnimation(noteQueue[l]);
            noteSprite.setPosition(76, noteTop[l]);
            noteSprite.paint(GameCanvas.graphics);
          }
          
          redrawNotes = false;
        }
        
        switch (state)
        {
        case 0: 
        case 1: 
          App.mainFont.drawWrapped(
          
            GameCanvas.graphics, getString(0, 57), 
            33, 79, 56, 0, 0, 3);
          
          // Blinks: visible for 2 frames out of every 4.
          if ((GameCanvas.frameCount & 0x3) < 2)
          {
            App.mainFont.drawWrapped(
            
              GameCanvas.graphics, getString(0, 70), 
              33, 145, 56, 0, 0, 33);
          }
          
          break;
        case 2: 
          // Lane dividers at x 21 and 42, still in white.
          GameCanvas.graphics.fillRect(21, 24, 1, 125);
          GameCanvas.graphics.fillRect(42, 24, 1, 125);
          

          for (int l = 0; l < 3; l++)
          {
            if ((laneNote[l] >= 0) && (laneNote[l] > -1) && (fallTimers[l] >= 100))
            {
              noteSprite.setAnimation(laneNote[l]);
              noteSprite.setPosition(laneX[l], 11);
              
              noteSprite.paint(GameCanvas.graphics);
            }
          }
          
          for (int l = 0; l < 3; l++)
          {
            for (int j = 0; j < 4; j++)
            {
              // Drawing of a lane stops at the first slot below y 141, the player's row.
              if (noteY[l][j] > 141) {
                break;
              }
              
              if (noteKey[l][j] > -1)
              {
                noteSprite.setAnimation(noteKey[l][j]);
                noteSprite.setPosition(laneX[l], noteY[l][j]);
                noteSprite.paint(GameCanvas.graphics);
              }
            }
          }
          playerSprite.setPosition(currentLaneX, 141);
          playerSprite.paint(GameCanvas.graphics);
          
          break;
        case 3: 
          playerSprite.setPosition(currentLaneX, 141);
          playerSprite.paint(GameCanvas.graphics);
          
          break;
        case 4: 
          String str = notesWon ? getString(0, 62) : getString(0, 63);
          App.mainFont.drawString(
          
            GameCanvas.graphics, str, 33, 79, 0, 3);
        }
      }
      if (layer == GameCanvas.stackTop)
      {
        switch (state)
        {
        case 0: 
        case 1: 
        case 2: 
        case 3: 
          GameCanvas.drawSoftkeys(3, -1, 0);
          
          break;
        case 4: 
          // The result state sets the panel flag on every paint, so the panel is painted every
          // frame.
          redrawNotes = true;
          
          GameCanvas.drawSoftkeys(-1, 2, 0);
        }
      }
    }
    else if (mode == 2)
    {
      // notesLoaded is cleared so the first update pushes the loading screen; the world is not
      // drawn under the minigame.
      resetNotesGame();
      
      notesLoaded = false;
      
      GameCanvas.pauseGame();
      GameCanvas.drawWorld = false;
    }
    else if (mode == 3)
    {
      // Each sprite is released only if it exists, so leaving before loading finished also works.
      if (noteSprite != null)
      {
        noteSprite.release();
        noteSprite = null;
      }
      
      if (playerSprite != null)
      {
        playerSprite.release();
        playerSprite = null;
      }
      
      if (lifeSprite != null)
      {
        lifeSprite.release();
        lifeSprite = null;
      }
      
      GameCanvas.resumeGame();
      GameCanvas.drawWorld = true;
      
      noteQueue = null;
      noteTop = null;
      noteSpeed = null;
      

      // Undoes resetNotesGame: puts unit 0 back where it was saved and clears flag 65536 on the
      // other actors.
      GameCanvas.restoreUnitPosition(0);
      GameCanvas.refreshUnit(0);
      for (int l = 0; l < 8; l++)
      {
        if (l != 0)
        {
          if (GameCanvas.actorSprites[l] != null)
          {
            GameCanvas.actorSprites[l].setFlag(65536, false);
          }
        }
      }
    }
    else if (mode == 4)
    {
      GameCanvas.pauseGame();
      GameCanvas.drawWorld = false;
      
      // Both areas are painted only on request, so a restored screen must ask for them.
      redrawLives = true;
      redrawNotes = true;
    }
  }
  
  public static void resetNotesGame()
  {
    GameCanvas.winCuePending = false;
    GameCanvas.lossCuePending = false;
    
    // Min of the maximum with itself is the maximum, so tempo starts at 15 on difficulty 0 and 9
    // on difficulty 1.
    tempo = ((byte) Math.max(
      Math.min(tempoMaxByDifficulty[GameCanvas.minigameDifficulty], tempoMaxByDifficulty[GameCanvas.minigameDifficulty]), 
      tempoMinByDifficulty[GameCanvas.minigameDifficulty]));
    
    queueSize = noteCountByDifficulty[GameCanvas.minigameDifficulty];
    
    noteQueue = new byte[queueSize];
    noteTop = new int[queueSize];
    noteSpeed = new int[queueSize];
    
    // The last entry is released first, and entries start at y -22, above the panel.
    releaseIndex = (queueSize - 1);
    
    for (int l = 0; l < queueSize; l++)
    {
      noteQueue[l] = ((byte) GameCanvas.nextRandom(0, 11));
      noteTop[l] = -22;
    }
    
    // Spawn timers start at tempo and fall timers at the staggered lane delays; all lanes and
    // slots start empty with -1.
    for (int l = 0; l < 3; l++)
    {
      spawnTimers[l] = tempo;
      fallTimers[l] = laneStartDelays[l];
      
      laneNote[l] = -1;
      
      for (int o = 0; o < 4; o++)
      {
        noteKey[l][o] = -1;
      }
    }
    
    for (int l = 0; l < 3; l++)
    {
      for (int o = 0; o < 4; o++)
      {
        noteVelocity[l][o] = 0;
        noteY[l][o] = 0;
      }
    }
    
    notesWon = false;
    // The player starts in the middle lane at x 31, with two lives.
    laneIndex = 1;
    currentLaneX = laneX[laneIndex];
    
    livesLeft = 2;
    redrawLives = true;
    redrawNotes = true;
    spawnCounter = GameCanvas.nextRandom(spawnMinByDifficulty[GameCanvas.minigameDifficulty], 
      spawnMaxByDifficulty[GameCanvas.minigameDifficulty]);
    
    // Every actor except 0 gets flag 65536 set for the round; type 3 of notesGame clears it
    // again.
    for (int l = 0; l < 8; l++)
    {
      if (l != 0)
      {
        if (GameCanvas.actorSprites[l] != null)
        {
          GameCanvas.actorSprites[l].setFlag(65536, true);
        }
      }
    }
    // Unit 0's position is saved before it is moved to (98, 105) with animation 19; mode 3 of
    // notesGame restores it.
    GameCanvas.saveUnitPosition(0);
    GameCanvas.unitX[0] = 98;
    GameCanvas.unitY[0] = 105;
    
    GameCanvas.actorSprites[0].setAnimation((
    
      19));
    
    state = 0;
    releaseTimer = 0;
  }
  
  /**
   * Scans the whole array, including freed -1 entries.
   */
  private static boolean isQueued(int n)
  {
    for (int l = 0; l < noteQueue.length; l++)
    {
      if (noteQueue[l] == n)
      {
        return true;
      }
    }
    return false;
  }
  
  /**
   * Skipping before play began is recorded.
   */
  public static void endNotesGame()
  {
    if ((state == 0) || (state == 1))
    {
      GameCanvas.quitEarly = true;
    }
    
    // The result state is set here, and win or loss sets its pending cue and gives unit 0
    // animation 0 or 26.
    state = 4;
    
    if (notesWon)
    {
      GameCanvas.winCuePending = true;
      GameCanvas.actorSprites[0].setAnimation(0);
    }
    else
    {
      GameCanvas.lossCuePending = true;
      
      GameCanvas.actorSprites[0].setAnimation((
      
        26));
    }
  }
}
