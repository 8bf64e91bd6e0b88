import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
  private final static int GAME_TIME_LIMIT = (int) 7200;
  private final static int NIGHT_FAIL_TIME = (int) 10000;
  private final static int MORNING_EVENT_TIME = 480;

  public static GameCanvas instance;

  public static RhythmGame strings;

  public static MidletGame gameData;

  public static Minigames mapRenderer;

  public static int keysPressed;
  public static int pauseTicks;

  public static volatile boolean running2 = false;
  public static boolean backPressed = false;

  public static Graphics graphics;

  public static int frame;

  public static int[] actionCodes = new int[8];
  public static int actionId = 0;

  public static String hintText;
  public static String message;
  public static boolean hintLocked = false;
  public static boolean blinkPhase2 = false;

  public static Sprite leftSprite;
  public static Sprite[] sprites;
  public static int difficulty;

  public static byte[] itemLevels;
  public static short[] itemTimes;
  public static short[] baseStats;
  public static byte[][] itemStats;
  public static short[][] positions;

  public static Image backgroundImage;
  public static Sprite cursorSprite;
  public static boolean paused;
  public static Sprite cursorSprite2;
  public static boolean pendingAutoRoll;
  public static boolean overlayShown;
  public static boolean firing;
  public static boolean forceTimeUpdate;

  public static int viewportX = 0;
  public static int viewportY = 0;
  public static int viewportWidth = 128;
  public static int viewportHeight = 160;

  public static int gameTime;

  public static boolean statIncreased;
  public static boolean allowInput;
  public static boolean autoSave2;
  public static boolean busy;
  public static boolean disabled;

  public static int difficulty2;
  public static int menuIndexA;
  public static int menuIndexB;
  public static int currentStateCache;
  public static int waitTicks;
  public static int introStep;
  public static int cursorY;
  public static int cursorIndex;
  public static int lastAction;

  public static boolean showResult;
  public static boolean canAct;
  public static boolean skipAction;
  public static boolean actionChecked2;
  public static boolean messagePending;

  public static byte currentAction;
  public static short energy;

  public static int prevUnitX;
  public static int prevUnitY;

  public static Sprite actionSprite;

  public static int actionEndTime;

  public static String statusText;

  public static boolean actionStarted;

  public static byte[] actionParams;
  public static byte[] actionParams2;

  public static int wakeTime;

  public static boolean sleepRefused;

  public static byte[] histGold;
  public static byte[] histItems;
  public static short histScore;

  public static boolean hitFlag;

  public static byte[] currentScript;

  public static boolean busyWithEvent;

  public static int pendingEventId;
  public static int eventParam;

  public static boolean drawFlag;
  public static boolean actionDeferred;
  public static boolean blockedFlag;
  public static boolean freeActions;
  public static boolean hintShown;

  public static int sleepStartTime;

  public static int[] difficultyTimes = {
          GAME_TIME_LIMIT, NIGHT_FAIL_TIME, 0
  };

  public static int[] extraTimes;

  public static int boxX;
  public static int boxY;
  public static int boxWidth;
  public static int boxHeight;
  public static String messageText;

  public static int scriptResult;

  public static int currentHour;

  public static byte dayPhase;

  public static byte chosenSlot;

  public static byte dayCount;

  public static int nextEventTime;

  public static boolean updateMoveCursor = false;
  public static boolean directionInput = false;

  public static int[] selectedIndex = new int[8];

  public static short gold;

  public static byte[] flagGroups = new byte[7];

  public static int[] unitLastTime = new int[8];

  public static boolean chargeDone = false;

  public static Sprite[] actorSprites = new Sprite[8];
  public static int[] unitX = new int[8];
  public static int[] unitY = new int[8];
  public static int[] unitEvents = new int[8];
  public static byte[] unitSlots = new byte[8];
  public static int[] unitStates = new int[8];

  public static boolean autoMode;

  public static int[] slotActive = new int[8];

  public static void showHint() {
    // Action code 40 always shows its own hint. Otherwise the pending message is shown and
    // consumed, unless the hint is locked.
    if (actionCodes[actionId] == 40) {
      hintText = RhythmGame.getString(0, 102);
    } else if (!hintLocked) {

      hintText = message;
    }
    if (!hintLocked) {
      message = null;
    }
    App.needsRedraw = true;
  }

  public static void clearHint() {
    hintText = null;
  }

  public static void toggleBlink() {
    // The two phases alternate between pools of string ids: 0..14 and 15..66 in group 6, assuming
    // randomInRange includes both ends.
    if (blinkPhase2) {
      message = RhythmGame.getString(6, 0 + randomInRange(0, 14));
    } else {
      message = RhythmGame.getString(6, 15 + randomInRange(0, 51));
    }
    blinkPhase2 = !blinkPhase2;
  }

  /*
   * ********************************Item Selection Menu***********************************
   */

  private static void runItemsStep(int updatePhase, int screenId) {

    if (updatePhase == 0) {
      // Input is handled only while this screen is the active action.
      if (screenId != actionId) return;
      sprites[selectedIndex[screenId]].reset();
      switch (difficulty) {
        case 0:
          // A result of -1 means cancel; zero or above is the chosen stage index. Other negative
          // values mean nothing was chosen yet.
          final int moveCursor = moveCursor(App.stageIds.length, screenId, 524304, 1048640, -1);
          if (moveCursor == -1) {
            App.resetScreen();
            break;
          }
          if (moveCursor >= 0) {
            Minigames.currentLevel = App.stageIds[moveCursor];
            difficulty = 1;

            sprites[selectedIndex[screenId]].setFrame(27);
            sprites[selectedIndex[screenId]].setFlag(0x1, true);
          }
          break;
        case 1:
          // The next step waits for the selection animation to finish.
          if (!sprites[selectedIndex[screenId]].isFinished()) {
            break;
          }
          blockedFlag = false;
          Engine.sceneTarget = -1;
          hintLocked = true;
          final String enterSrt = RhythmGame.getString(0, 103);
          final String keyNameSrt = Minigames.currentLevel == 1 ? RhythmGame.getString(0, 105) : RhythmGame.getString(0, 104);
          final String clickSrt = RhythmGame.getString(0, 106);

          hintText = message = new StringBuffer().append(enterSrt).append(keyNameSrt).append(clickSrt).toString();
          startSequence(41);
          break;
        default:
          break;
      }
      return;
    }
    if (updatePhase == 1) {
      final byte id = App.stageIds[selectedIndex[screenId]];

      // The full panel is repainted only when something changed. The sprite area below is redrawn
      // on every update.
      if (App.needsRedraw || updateMoveCursor || directionInput) {
        graphics.setColor(16777215);
        graphics.fillRect(0, 0, 128, 160);
        drawBadge(0, 0);

        App.panelRenderer.drawPanel(graphics, RhythmGame.getString(0, 55), 126, 21, 70, 0, 0, 40);
        graphics.setColor(545965);
        graphics.fillRect(0, 38, 76, 112);
        int n3 = 53;
        for (int i = 0; i < 4; ++i) {
          App.iconSprite.setFrame(i);
          App.iconSprite.setPosition(11, n3);
          App.iconSprite.draw(graphics);
          n3 += 27;
        }
        int n5 = 46;
        for (int j = 0; j < 4; ++j) {
          App.textRenderer.drawText(graphics, MidletGame.labels[j], 22, n5, 0, 0);
          // Each stage id has two entries in pairTable, at 2*id and 2*id+1. Labels that match
          // either entry get a marker.
          if (MidletGame.pairTable[(id << 1) + 0] == j || MidletGame.pairTable[(id << 1) + 1] == j) {
            final int textWidth = App.textRenderer.textWidth(MidletGame.labels[j]);
            App.markerSprite.setFrame(4);
            App.markerSprite.setFlag(0x1, false);
            App.markerSprite.setPosition(22 + textWidth + 4, n5 + 1);
            App.markerSprite.draw(graphics);
          }
          n5 += 27;
        }
        int n6 = 55;
        for (int k = 0; k < 4; ++k) {
          // The tiles table is indexed from stage id 1, hence the id - 1.
          App.textRenderer.drawText(graphics, new StringBuffer().append("").append(MidletGame.tiles[id - 1][k]).toString(), 25, n6, 0, 0);
          n6 += 27;
        }
        graphics.setColor(2065407);
        graphics.fillRect(0, 26, 128, 10);
        App.textRenderer.drawText(graphics, MidletGame.unitNames[id], 64, 31, 0, 3);

        App.markerSprite.setFrame(5);
        App.markerSprite.setFlag(0x1, false);
        App.markerSprite.setPosition(14, 29);
        App.markerSprite.draw(graphics);
        App.markerSprite.setFlag(0x1, true);
        App.markerSprite.setPosition(114, 29);
        App.markerSprite.draw(graphics);

        graphics.setClip(77, 38, 50, 58);
        leftSprite.setPosition(77, 38);
        leftSprite.draw(graphics);
        final Sprite sprite2 = MidletGame.sprites[id];

        sprite2.setPosition(77, 96);
        sprite2.draw(graphics);
        graphics.setClip(0, 0, 128, 160);

        drawItems(0, 2, 0);
        App.markerSprite.setFrame(4);
        App.markerSprite.setFlag(0x1, false);
        App.markerSprite.setPosition(33, 150);
        App.markerSprite.draw(graphics);
        App.textRenderer.drawText(graphics, RhythmGame.getString(0, 54), 43, 151, 0, 0);
        App.needsRedraw = false;
      }
      if (difficulty == 1) {
        drawItems(-1, -1, 0);
      }
      graphics.setClip(77, 98, 50, 51);
      graphics.setColor(2065407);
      graphics.fillRect(77, 98, 50, 51);

      sprites[selectedIndex[screenId]].setPosition(103, 141);
      sprites[selectedIndex[screenId]].draw(graphics);
      graphics.setClip(0, 0, 128, 160);
      return;
    }
    if (updatePhase == 2) {
      App.needsRedraw = true;
      selectedIndex[screenId] = 0;
      difficulty = 0;
      for (int l = 0; l < sprites.length; ++l) {
        sprites[l].setFrame(3);
      }
    } else if (updatePhase == 3) {
      if (leftSprite != null) {
        leftSprite.dispose();
        leftSprite = null;
      }
      // Sprites are disposed and set to null, so this cleanup tolerates being run twice.
      for (int n18 = 0; n18 < sprites.length; ++n18) {
        if (sprites[n18] != null) {
          sprites[n18].dispose();
          sprites[n18] = null;
        }
      }
      App.stageIds = null;
    }
  }

  private static void runIntroStep(int updatePhase) {
    if (updatePhase == 0) {
      // Loading is spread across updates, one resource per update, in this order: steps 1-4 create
      // sprites; steps 5-8 load from resource 8, which is opened at step 5 and closed at step 8;
      // step 9 loads the left sprite; step 10 starts the sequence.
      if (introStep >= 1 && introStep <= 4) {
        final int n2 = introStep - 1;
        sprites[n2] = Engine.createSprite(App.stageIds[n2], true, true);
      } else if (introStep >= 5 && introStep <= 8) {
        if (introStep == 5) {
          MidletGame.loadResource(8, true);
        }
        final int n3 = introStep - 5;

        MidletGame.loadSprite(App.stageIds[n3], false);
        if (introStep == 8) {
          MidletGame.closeResource();
        }
      } else if (introStep == 9) {
        MidletGame.loadResource(10, false);

        leftSprite = new Sprite(9, false);

        MidletGame.closeResource();
      } else if (introStep == 10) {
        startSequence(39);
      }
      ++introStep;
      return;
    }
    if (updatePhase == 1) {
      runSequence(introStep, 10);
      return;
    }
    if (updatePhase == 2) {
      introStep = 0;
      // The stage list must be set before the intro steps run, because they index into it.
      App.stageIds = new byte[] {
              1, 4, 2, 3
      };

      sprites = new Sprite[App.stageIds.length];

      Engine.clearScene();

      showHint();
      return;
    }
    if (updatePhase == 3) {
      clearHint();

      clearScreen();

      return;
    }
    if (updatePhase == 4) {
      App.needsRedraw = true;
      runSequence(introStep, 10);
    }

  }

  public static void initStates() {
    itemLevels = new byte[23];
  }

  public static void loadTables() {

    itemLevels = new byte[23];
    // Each of the 23 records is 12 bytes after a one-byte header: time (2), base stat (2), four
    // stat bytes, then x (2) and y (2).
    byte[] data = MidletGame.loadData(0);
    int offset = 0;
    // the first byte is a header
    offset++;

    itemTimes = new short[23];
    baseStats = new short[23];
    itemStats = new byte[23][4];
    positions = new short[23][2];
    for (int i = 0; i < 23; i++) {
      itemTimes[i] = (short) MidletGame.readShort(data, offset);
      offset += 2;
      baseStats[i] = (short) MidletGame.readShort(data, offset);
      offset += 2;
      for (int k = 0; k < 4; k++) {
        itemStats[i][k] = (byte) MidletGame.readByte(data, offset++);
      }
      positions[i][0] = (short) MidletGame.readShort(data, offset);
      offset += 2;
      positions[i][1] = (short) MidletGame.readShort(data, offset);
      positions[i][1] += 0;
      offset += 2;
    }
    // The raw data is released once it has been parsed.
    MidletGame.dataFiles[0] = null;
  }

  // 游戏玩法界面初始化与清理。
  private static void runMenuStep(int updatePhase, int screenId) {
    if (updatePhase == 0) {
      if (backPressed) {
        // Back queues event 27 unless that event is already the current one. The back press is
        // consumed either way.
        if (actionCodes[actionId] != 27) {
          queueEvent(27);
        }
        backPressed = false;
        return;
      }
      // the clock advances one step each time the countdown runs out
      if (!paused) {
        // Each update removes 83 from the countdown; once it goes negative a 1500 refill is added
        // and the clock steps forward one unit. A forced update folds the remainder into 0..1499
        // and then adds 1500, so the countdown restarts between 1500 and 2999.
        gameTime -= 83;
        if (gameTime < 0 || forceTimeUpdate) {
          if (gameTime < 0) {
            gameTime += 1500;
          } else {
            gameTime %= 1500;
            gameTime += 1500;
          }
          // This runs at most once per update, however far below zero the countdown fell.
          setTime((scriptResult + 1));
        }
        // The force flag is cleared on every unpaused update, so a request made in phase 3 of the
        // game step is spent on the next one.
        forceTimeUpdate = false;
      }
      if (screenId == actionId) {
        if (Engine.currentScene == 6) {
          queueEvent(62);
        } else {
          queueEvent(9);
        }

        return;
      }
    } else if (updatePhase == 1) {
      if (backgroundImage != null) {
        graphics.drawImage(backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
      }
      return;
    } else if (updatePhase == 2) {
      currentStateCache = Engine.currentScene;
      MidletGame.loadResource(10, false);

      cursorSprite = new Sprite(0, true);
      cursorSprite2 = new Sprite(2, true);

      MidletGame.closeResource();

      cursorSprite2.setPosition(108, 160);
      cursorSprite2.setFrame(0);

      cursorSprite.setFrame(0);

      viewportX = 0;
      viewportY = 0;
      viewportWidth = 128;
      viewportHeight = 160;

      chosenSlot = -1;

    } else if (updatePhase == 3) {
      Engine.resetCamera();
      releaseUnit(0);
      MidletGame.releaseSprites(true);
    }
  }

  public static void pauseGame() {
    paused = true;
    Engine.setInputEnabled(true);
    firing = true;
    autoMode = true;
  }

  public static void resumeGame() {
    paused = false;
    Engine.setInputEnabled(false);
    firing = false;
    autoMode = false;
  }

  private static void runTitleStep(int updatePhase, int screenId) {

    if (updatePhase == 0) {
      if (screenId != actionId) return;
      // Step 0 starts the transition, and step 1 waits for it to be ready. waitTicks counts the
      // waiting updates and drives the drawing progress.
      switch (introStep) {
        case 0:
          Engine.beginTransition();
          introStep++;
          break;
        case 1:
          if (Engine.isReady()) {
            if (autoSave2) finishTransition();
            introStep++;
          }
          waitTicks++;
          break;
        default:
          break;
      }

      if (introStep == 2) {
        clearMessage();
      }

    } else if (updatePhase == 1) {
      int clearX = cursorY;
      runSequence(waitTicks + 6, clearX + 6);
      return;
    } else if (updatePhase == 2) {
      Engine.resetCamera();
      introStep = 0;
      waitTicks = 0;
      cursorIndex = 0;
      cursorY = 35;
      lastAction = 0;
      showHint();

    } else {
      if (updatePhase == 3) {
        drawFlag = true;
        if (unitX[0] < 64) {
          actorSprites[0].setFrame(0);
        } else {
          actorSprites[0].setFrame(2);
        }
        actorSprites[0].setPosition(unitX[0], unitY[0]);

        clearHint();
        hintLocked = false;
        toggleBlink();
        clearScreen();
      }
    }
  }

  private static void applyScript(int slot) {
    currentScript = Engine.scripts[slot];
    currentAction = currentScript[0];
    if (currentScript[1] == 1) {
      actionSprite = Engine.objectSprites[currentScript[2]];
    }
    boolean hasEvent = false;
    if (currentAction == 0) {
      MidletGame.selectedUnit = currentScript[2];
      int unit = MidletGame.selectedUnit;
      hasEvent = unitEvents[unit] >= 0;
    }
    // Neither check runs for action 0 when the selected unit has an event, or for actions with a
    // zero or negative time.
    if (!hasEvent && itemTimes[currentAction] > 0) {
      int endTime = scriptResult + itemTimes[currentAction];
      // On day phase 1, for day counts 2 to 4, an action whose end reaches nextEventTime is
      // replaced by event 201. The night check below can overwrite this with 210.
      if (dayPhase == 1 && dayCount >= 2 && dayCount < 5 && endTime >= nextEventTime) {
        busyWithEvent = true;
        pendingEventId = 201;
      }
      // an action that starts by day but would end at night is refused
      int hour = currentHour;
      // Times are in minutes, so endTime % 1440 / 60 is the hour of day. For example, 1000 + 500 =
      // 1500 gives 1500 % 1440 = 60, which is hour 1.
      int endHour = endTime % 1440 / 60;
      // Only starts from hours 9 to 22 are checked. The action is refused when it would end at
      // hour 23 or later, or before hour 8.
      if (hour < 23 && hour > 8 && (endHour >= 23 || endHour < 8)) {
        busyWithEvent = true;
        pendingEventId = 210;
      }
    }
  }

  private static void runGameStep(int updatePhase, int screenId) {
    if (updatePhase == 0) {
      onStepEvent(screenId - 1, 0);
      Engine.setInputEnabled(true);
      if (screenId != actionId) return;
      // Key bit 0x4000 leaves the screen at once through event 27.
      if ((keysPressed & 0x4000) != 0) {
        queueEvent(27);
        return;
      }
      if (currentScript == null) {
        applyScript(Engine.pickSlot());
      }
      if (busyWithEvent) {
        // While an event is pending, its option dialog is shown until input is allowed again. If
        // the choice is declined, the action is dropped.
        if (!allowInput) {
          selectOption(pendingEventId);
          return;
        }
        allowInput = false;
        busyWithEvent = false;
        if (!MidletGame.choice) {
          clearMessage();
          return;
        }
      }
      // While an action is waiting to begin, the clock moves forward two units per update until it
      // reaches the end time of the previous action.
      if (!actionStarted && canAct && !skipAction && scriptResult < actionEndTime) {
        setTime((scriptResult + 2));
      }
      if (!actionStarted) {
        paused = true;
        if (!actionChecked2) {
          // Check that the action is affordable
          canAct = canAfford();
          actionChecked2 = true;
          if (!canAct) {
            flagGroups[2] = 1;
          }
        }
        if (canAct && !skipAction) {
          switch (currentAction) {
            case 0: {
              int unit = MidletGame.selectedUnit;
              if (unitEvents[unit] >= 0) {
                if (unitSlots[unit] >= 0) {
                  chosenSlot = unitSlots[unit];
                }
                selectOption(unitEvents[unit]);
              } else {
                queueEvent(26);
              }
              actionStarted = true;
              break;
            }
            case 3:
              if (Engine.currentScene == 0 && flagGroups[5] == 1 || Engine.currentScene == 5 && flagGroups[0] == 1 || Engine.currentScene == 5 && Minigames.currentLevel == 4) {
                triggerEvent(56);
                actionStarted = true;
                break;
              }
              actionDeferred = true;
              actionStarted = true;
              break;
            case 9:
            case 11:
            case 12:
            case 13:
            case 17:
              // In these cases startAction returns false on every call after the first. The action
              // is completed only when autoSave2 is set.
              if (!startAction(actionParams2[currentAction], actionParams[currentAction])) {
                if (autoSave2) {
                  completeAction();

                  // When disabled, the time is not advanced and the level increment from
                  // completeAction is undone, so the attempt leaves no lasting progress.
                  if (!disabled) {
                    setTime(scriptResult + itemTimes[currentAction]);
                  } else {
                    itemLevels[currentAction]--;
                  }
                  if (currentAction == 12) {
                    unitLastTime[currentScript[2]] = scriptResult;
                  }
                }
                break;
              }
              menuIndexA = -1;
              menuIndexB = -1;
              difficulty2 = 0;
              chargeDone = false;
              disabled = false;

              if (currentAction == 17 || currentAction == 13) {
                queueEvent(21);
              }
              if (currentAction == 9) {
                queueEvent(22);
              }
              if (currentAction != 12 && currentAction != 11) {
                break;
              }
              queueEvent(23);
              break;
            case 14:
            case 15: {
              int hour;
              // Sleep is refused from hour 8 up to 20. From hour 21 onward and before hour 8,
              // active units are sent to state 2 first.
              if ((hour = currentHour) < 21 && hour >= 8) {
                sleepRefused = true;
                actionStarted = true;
                showResult = true;
                break;
              }
              for (int i = 0; i < Engine.unitCount; i++) {
                int unit = Engine.unitIds[i];
                if (slotActive[unit] == 1) {
                  unitStates[unit] = -1;
                  moveUnit(unit, 2, false);
                  setUnitState(unit, 2);
                }
              }
              queueEvent(68);
              break;
            }
            case 22:
              clearMessage();
              triggerEvent(59);
              break;
            default:
              // The action is completed on the first update where the clock has reached the end
              // time set in startAction.
              if (!startAction(actionParams2[currentAction], actionParams[currentAction])) {
                if (scriptResult >= actionEndTime) {
                  completeAction();
                }
                break;
              }
              if (currentAction == 7) {
                Engine.playAnimation(18, false);
                break;
              }
              if (currentAction != 4 && currentAction != 5 && currentAction != 6 && currentAction != 8) {
                Engine.playAnimation(17, false);
                break;
              }
              Engine.playAnimation(15, false);
              break;
          }
        }
      } else if (messagePending) {
        statusText = "";
        messagePending = false;
      } else if (!showResult) {
        clearMessage();
      }
      if (showResult) {
        if (sleepRefused) {
          selectOption(208);
          showResult = false;
          return;
        }
        if (!canAct) {
          boxWidth = 100;
          boxHeight = 50;
          // The box is centred on the 128x160 screen, so a 100x50 box sits at (14,55).
          boxX = 64 - (boxWidth >> 1);
          boxY = 80 - (boxHeight >> 1);
          messageText = statusText;
          queueEvent(50);
          showResult = false;
          return;
        }
        if (currentAction == 14 || currentAction == 15 || currentAction == 22) {
          showResult = false;
          return;
        }
        // Results for these actions are shown only when a stat was actually increased.
        if ((currentAction == 17 || currentAction == 11 || currentAction == 12 || currentAction == 9 || currentAction == 13 || currentAction == 21) && !statIncreased) {
          showResult = false;
          return;
        }
        if (MidletGame.dialogState == 0) {
          MidletGame.showResults(histGold, histItems, histScore);
          queueEvent(49);
          showResult = false;
          return;
        }
      }
    } else if (updatePhase == 1) {
      onStepEvent(screenId - 1, 1);
      if (screenId == actionId) {
        showItems(3, -1);
        return;
      }
    } else {
      if (updatePhase == 2) {
        actionStarted = false;
        actionChecked2 = false;
        skipAction = false;
        messagePending = false;
        energy = 90;
        actionEndTime = 0;
        statusText = "";
        firing = true;
        pendingAutoRoll = true;
        sleepRefused = false;
        busyWithEvent = false;
        return;
      }
      // Setting actionEndTime to the current time, together with the force flag, keeps the menu
      // step from advancing the clock for time that was already spent.
      if (updatePhase == 3) {
        slotActive[0] = 0;
        paused = false;
        actorSprites[0].setFlag(1 << 16, false);
        Engine.setInputEnabled(false);
        actionSprite = null;
        firing = false;
        actionEndTime = scriptResult;
        forceTimeUpdate = true;
        histGold = null;
        histItems = null;
        // Clearing the script makes the next entry pick a new slot.
        currentScript = null;
      }
    }
  }

  private static boolean canAfford() {

    if (freeActions) return true;

    // Affordability means gold plus the action's base stat stays at zero or above, so a negative
    // base stat is the cost.
    if (gold + baseStats[currentAction] < 0) {
      statusText = RhythmGame.getString(0, 50);
      actionStarted = true;
      showResult = true;
      return false;
    }
    return true;
  }

  public static boolean startAction(int unit, int facing) {
    // Energy starts at 90 in phase 2 and is decremented on every call, so setup only happens on
    // the first call after entering the screen. Every later call returns false, and callers treat
    // that as "already started, check for completion".
    if (energy == 90) {
      if (unit != -1) {
        actionSprite.setFrame(unit);
        hitFlag = actionSprite.hasFlag(1 << 19);
        actionSprite.setFlag(1 << 19, true);
        Engine.layoutDirty = true;
      }
      // The position is saved before the actor can be moved, so it can be put back later.
      prevUnitX = unitX[0];
      prevUnitY = unitY[0];
      // A stored position of (0,0) means the actor stays where it is. Any other value moves it,
      // and the actor's frame is then taken from the tile two rows below the new spot.
      if (positions[currentAction][0] == 0 && positions[currentAction][1] == 0) {
        actorSprites[0].setPosition(unitX[0], unitY[0]);
      } else {
        unitX[0] = positions[currentAction][0];
        unitY[0] = positions[currentAction][1];
        actorSprites[0].setPosition(unitX[0], unitY[0]);
        actorSprites[0].frame = Engine.tileIndexAt(unitX[0], 2 + unitY[0]) - 1;
        Sprite.resetAll();
        Engine.rebuildLayout();
      }
      if (facing >= 0) {
        actorSprites[0].setFrame(facing);
      }
      // The end time is set from the action's duration only at start, so a time change made
      // afterwards moves the completion point relative to it.
      actionEndTime = scriptResult + itemTimes[currentAction];
      energy--;
      if (facing == 0) {
        actorSprites[0].setFlag(1 << 16, true);
      } else {
        actorSprites[0].setFlag(1 << 16, false);
      }
      if (currentAction == 14 || currentAction == 15) {
        // Sleep wakes at minute 480 of the next day if started after hour 8, and of the same day
        // if started at hour 8 or earlier.
        if (currentHour > 8) {
          wakeTime = toAbsoluteMinutes(1, MORNING_EVENT_TIME);
        } else {
          wakeTime = toAbsoluteMinutes(0, MORNING_EVENT_TIME);
        }
        sleepStartTime = scriptResult;
      }
      return true;
    }
    energy--;
    return false;
  }

  public static final void completeAction() {

    actionStarted = true;
    resetBattle();
    showResult = true;
    hintShown = false;
    Engine.layoutDirty = false;
    statusText = " ";

    histGold = new byte[4];
    for (int i = 0; i < 4; ++i) {
      histGold[i] = calcStatDelta(i, itemStats[currentAction][i], itemLevels[currentAction], currentAction);
    }
    histScore = (short) getSkillLevel(currentAction);
    if (currentAction == 12) {
      histItems = new byte[8];

      byte unit = currentScript[2];
      histItems[unit] = scaleDelta(5, itemLevels[currentAction]);
    } else {
      histItems = null;
    }

    // The level is raised after the deltas above are computed, so the first completion uses level
    // 0.
    itemLevels[currentAction]++;

    // Actions 18 and 19 can stand in for each other when matching a mission's target action.
    if (Minigames.itemStates != null) {
      for (int mission = 0; mission < Minigames.itemStates[Minigames.currentStage].length; ++mission) {
        // Is this mission still incomplete?
        if (!Minigames.stageDone[mission] && Minigames.itemStates[Minigames.currentStage][mission][0] == 1) {
          // 根据动作判断任务是否完成
          if (Minigames.itemStates[Minigames.currentStage][mission][1] == currentAction || ((Minigames.itemStates[Minigames.currentStage][mission][1] == 18 || Minigames.itemStates[Minigames.currentStage][mission][1] == 19) && (currentAction == 18 || currentAction == 19))) {
            // Actions 0 and 9 count toward a mission only when a stat went up. Every other
            // matching action always counts.
            if ((currentAction == 9 && statIncreased) || (currentAction == 0 && statIncreased) || (currentAction != 9 && currentAction != 0)) {
              Minigames.markStageDone(mission);
            }
          }
        }
      }
    }
  }
}
