import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable {
  private static final int HP_MIN = -99;
  private static final int GOLD_MAX = 9999;
  public static Strings textData;
  public static GameData gameData;
  public static Stage stage;
  public static GameState gameState;
  public static int keyState;
  public static int heldKeys;
  public static int timer;
  public static volatile boolean running = false;
  public static volatile boolean paused = false;
  public static boolean backPressed = false;
  public static Graphics graphics;
  public static int counter;
  public static int[] actionCodes = new int[8];
  public static int actionId = 0;
  public static String message;
  public static boolean loaded = false;
  public static short[] baseStats;
  public static Sprite cursorSprite;
  public static boolean frozen;
  public static boolean busy;
  public static boolean dirty;
  public static boolean refresh;
  public static boolean repaintAll;
  public static boolean alertActive;
  public static boolean allowInput;
  public static boolean autoSave2;
  public static boolean updated;
  public static boolean ready;
  public static boolean disabled;
  public static boolean visible;
  public static int lastPage;
  public static int clockX;
  public static int clockY;
  public static int scrollPos;
  public static byte actionCode;
  public static int homeX;
  public static int homeY;
  public static Sprite currentSprite;
  public static int delay;
  public static byte[] scriptData;
  public static boolean hitFlag;
  public static int retryCount;
  public static int retryLimit;
  public static int stepCount;
  public static int itemCount = 0;
  public static byte[] itemList = new byte[8];
  public static boolean autoSave;
  public static int menuState;
  public static boolean drawFlag;
  public static boolean levelDone;
  public static boolean blockedFlag;
  public static int[] cooldowns = new int[7];
  public static boolean hintShown;
  public static boolean pendingRedraw = false;
  public static boolean scheduleDirty;
  public static boolean pendingCue;
  public static boolean showWarning;
  public static boolean forceAttack;
  public static int nextEncounter;
  public static boolean healthLow;
  public static int alarmTime;
  public static boolean wasRetry;
  public static int lastChoice;
  public static int clockMinutes;
  public static boolean introShown;
  public static boolean introShown2;
  public static boolean cutscene;
  public static int lastShift;
  public static int flashCount;
  public static int[] tempValues;
  public static short[] iconXs = {59, 48, 62, 5, 106, 47, 103};
  public static int gameTime;
  public static int currentHour;
  public static int currentDay;
  public static int[][] eventTable;
  public static byte dayPhase;
  public static byte chosenSlot;
  public static byte currentSlot;
  public static byte dayCount;
  public static int nextEventTime;
  public static boolean gridDrawn;
  public static boolean moneyChanged;
  public static boolean ticketChanged;
  public static boolean hpChanged;
  public static int lastRankShown;
  public static int lastLevelShown;
  public static short lastGold;
  public static short[] statBonus = new short[4];
  public static short gold;
  public static byte[] hpDelta = new byte[8];
  public static int[] lastDoneTime = new int[8];
  public static byte[] fatigue = new byte[8];
  public static boolean chargeDone = false;
  public static Sprite[] actorSprites = new Sprite[8];
  public static int[] unitX = new int[8];
  public static int[] unitY = new int[8];
  public static int[] targetXs = new int[8];
  public static int[] targetYs = new int[8];
  public static boolean autoMode;

  private static void resetBattle() {
    byte scriptValue;
    if (actionCodes[actionId] != 27 && ((scriptValue = scriptData[actionCode]) != -1)) {
      currentSprite.setAnimation(scriptValue);
      currentSprite.setFlag(524288, hitFlag);
    }
    actorSprites[0].setFlag(65536, false);
    actorSprites[0].setFlag(1, false);
    unitX[0] = homeX;
    unitY[0] = homeY;
    actorSprites[0].setAnimation(3);
    clearVelocity(0);
  }

  /**
   * Builds a stat change. For id 20 and skill 1 it adds a bonus from statBonus[2], and a skill
   * matching either pairTable entry for the current level adds 1. The sum is then halved (shift -
   * 1) times.
   */
  private static byte calcStatDelta(int skill, int delta, int shift, int id) {
    int result = delta;
    if (id == 20 && skill == 1) {
      // Integer division, so statBonus[2] below 20 adds nothing.
      result += statBonus[2] / 20;
    }
    // The bonus is added only for a non-zero delta, so a zero change stays zero unless the id 20
    // bonus applied.
    if (delta != 0 && (GameData.pairTable[(Stage.currentLevel << 1) + 0] == skill
            || GameData.pairTable[(Stage.currentLevel << 1) + 1] == skill)) {
      result++;
    }
    // A shift of 0 or 1 leaves the value unhalved. Example: a result of 12 with shift 3 becomes 12
    // >> 2 = 3.
    for (int pass = 0; pass < shift - 1; pass++) {
      result >>= 1;
    }
    // a non-zero delta never rounds down to zero
    if (result == 0) {
      // The fallback sign comes from the raw delta rather than the boosted result.
      if (delta < 0) {
        result = -1;
      } else if (delta > 0) {
        result = 1;
      }
    }
    return (byte) result;
  }

  private static int getSkillLevel(int skill) {
    int level = baseStats[skill];
    if (skill == 20) {
      level += statBonus[2] / 10;
    }
    if (skill == 13) {
      // Adds two thirds of statBonus[0], truncated. Example: 50 * 40 / 60 = 33.
      level += statBonus[0] * 40 / 60;
    }
    return level;
  }

  public static byte applyClampedDelta(int delta, int index) {
    int sum;
    // Clamps statBonus[index] + delta into 0..99 and returns only the part of delta that still
    // fits. Example: bonus 95, delta 10 gives sum 105, clamped 99, result 10 - 6 = 4.
    int min = Math.min(Math.max(sum = statBonus[index] + delta, 0), 99);
    return (byte) (delta - (sum - min));
  }

  /**
   * Same halving and sign floor as calcStatDelta, without the bonuses. Example: delta 5 with shift
   * 4 gives 5 >> 3 = 0, which is floored to 1.
   */
  private static byte scaleDelta(int delta, int shift) {
    int value = delta;
    for (int pass = 0; pass < shift - 1; pass++) {
      value >>= 1;
    }
    if (value == 0) {
      if (delta < 0) {
        value = -1;
      } else if (delta > 0) {
        value = 1;
      }
    }
    return (byte) value;
  }

  /**
   * Kind 3 ignores modifierBase and yields 12, -1 or 0 from the counter and flags. Other kinds
   * halve the base once for each counter use after the first, never reaching zero from a non-zero
   * base.
   */
  public static byte getModifier(int index, int kind) {
    int value = GameData.modifierBase[kind];
    if (kind == 5) {
      int adjust;
      // Half the fatigue is subtracted. When that comes to zero, a bonus of 1 is given instead.
      if ((adjust = -(fatigue[index] >> 1)) == 0) {
        adjust = 1;
      }
      value += adjust;
    }
    if (kind == 3) {
      if (GameData.counters[index][kind] == 0 && !disabled) {
        value = (Stage.hitFlag) ? 12 : -1;
      } else {
        value = 0;
      }
    } else {
      int base = value;
      for (int step = 0; step < GameData.counters[index][kind] - 1; step++) {
        value >>= 1;
      }
      // The sign fallback checks the value before halving, which for kind 5 already includes the
      // fatigue adjustment.
      if (value == 0) {
        if (base < 0) {
          value = -1;
        } else if (base > 0) {
          value = 1;
        }
      }
    }
    return (byte) value;
  }

  public static byte applyHpDelta(int delta, int index) {
    int total;
    // The result is capped to -99 below and getUnitLimit(index) above, and only the part of delta
    // that fits is returned. Example: hpDelta -95, delta -10 gives total -105, clamped -99, result
    // -10 - (-6) = -4.
    int min = Math.min(Math.max(total = hpDelta[index] + delta, HP_MIN), getUnitLimit(index));
    return (byte) (delta - (total - min));
  }

  // returns the part of the delta that still fits below GOLD_MAX
  public static short adjustGold(int delta) {
    int total;
    // The only cap here is GOLD_MAX and there is no lower bound, so a large negative delta passes
    // through unchanged. Example: gold 9990, delta 25 gives 10015, min 9999, result 25 - 16 = 9.
    int min = Math.min(total = gold + delta, GOLD_MAX);
    return (short) (delta - (total - min));
  }

  /**
   * Action 0 advances a retry sequence: step 2 loads resource 8, step 3 loads the sprite, step 4
   * closes it and ends the turn. retryCount is reset only by action 2.
   */
  private static void onPageAction(int action, int id) {
    if (action == 0) {
      dispatchMenu(id - 1, 0);
      if (id == actionId) {
        retryCount++;
        if (retryCount == 2) {
          GameData.loadResource(8, false);
          return;
        }
        if (retryCount == 3) {
          GameData.loadSprite(retryLimit, false);
          return;
        }
        if (retryCount == 4) {
          GameData.closeResource();
          GameData.applyLayout();
          advanceTurn();
          return;
        }
      }
    } else if (action == 1) {
      dispatchMenu(id - 1, 1);
      if (id == actionId) {
        drawStatusBar2();
        return;
      }
    } else if (action == 2) {
      retryCount = 0;
      GameData.redraw = false;
      frozen = true;
      GameState.setFrozen(true);
      return;
    } else if (action == 3) {
      GameData.redraw = true;
      frozen = false;
      GameState.setFrozen(false);
      resumeAfterMenu();
      return;
    }
  }

  /**
   * Adds an item at most once. itemList is fixed at 8 entries, so a ninth distinct item overflows
   * the array. Item 0 counts as already present, because unused slots hold 0.
   */
  public static void addItem(int item) {
    int found = 0;
    for (int idx = 0; idx < itemList.length; idx++) {
      if (itemList[idx] == item) {
        found = 1;
        break;
      }
    }
    if (found == 0) {
      itemList[itemCount++] = (byte) item;
    }
  }

  private static void onSelectAction(int action, int id) {
    if (action == 0) {
      dispatchMenu(id - 1, 0);
      if (id == actionId) {
        stepCount++;
        if (stepCount >= 2) {
          // Steps start counting from 2, so step 2 spawns itemList[0], and so on.
          byte slot = itemList[stepCount - 2];
          int target;
          if ((target = GameState.findTarget()) >= 0) {
            setUnitState(slot, 1);
            initUnit(slot, target);
            if (GameData.active) {
              // When GameData.active is set, the unit and its target both start at the clock
              // position.
              targetXs[slot] = unitX[slot] = clockX;
              targetYs[slot] = unitY[slot] = clockY;
            }
            actorSprites[slot].setFlag(65536, autoSave);
          }
        }
        // Ends after one step per listed item plus the initial step. The list is then cleared so
        // the next selection starts empty.
        if (stepCount == itemCount + 2 - 1) {
          itemCount = 0;
          itemList = new byte[8];
          advanceTurn();
          return;
        }
      }
    } else if (action == 1) {
      dispatchMenu(id - 1, 1);
      if (id == actionId) {
        drawStatusBar2();
        return;
      }
    } else if (action == 2) {
      stepCount = 0;
      GameApp.mainScreen = true;
      pauseGame();
      return;
    } else if (action == 3) {
      resumeGame();
      GameData.pendingSkip = true;
      resumeAfterMenu();
      return;
    }
  }

  public static void selectOption(int option) {
    // Negative options and 206 are ignored.
    if (option >= 0 && option != 206) {
      GameData.scriptPos = option;
      triggerEvent(51);
    }
  }

  private static void updateMainMenu(int action, int id) {
    if (action == 0) {
      dispatchMenu(id - 1, 0);
      if (drawFlag) {
        // Runs at most once per page visit. The stored cooldown is cleared before it fires, so it
        // triggers only once.
        if (!pendingRedraw && actionCodes[actionId] == 9 && !backPressed) {
          pendingRedraw = true;
          int cooldown = cooldowns[lastPage];
          cooldowns[lastPage] = 0;
          if (cooldown != 0) {
            selectOption(cooldown);
          }
        }
        GameState.update();
      }
      Sprite.updateAll();
      if (id == actionId) {
        if (!drawFlag) {
          triggerEvent(10);
          return;
        }
        if (GameState.pageChanged) {
          if (GameData.pageActions[GameState.currentPage] != -1) {
            GameState.trigger(GameData.pageActions[GameState.currentPage], false);
          }
          GameState.pageChanged = false;
        }
        if (blockedFlag) {
          showPendingDialog();
          return;
        }
        if (GameApp.cheatsEnabled) {
          if ((keyState & 0x400) != 0) {
            setTime(gameTime + 60);
          } else if ((keyState & 0x800) != 0) {
            setGold(gold + 25);
          }
        }
        if (levelDone && !hintShown) {
          startScreen(37);
          return;
        }
        if (hintShown && drawFlag && GameState.currentPage == GameData.homePages[Stage.currentLevel - 1]) {
          GameState.prepareMessage();
          if (Stage.currentLevel == 4) {
            GameState.showMessage(15, -1, 0);
          } else {
            GameState.showMessage(14, 1, GameState.indexOf(GameData.levelTargets[Stage.currentLevel - 1]));
          }
          initUnitState(0, 3);
          return;
        }
        Stage.advanceStage();
        updateSchedule();
        if (scheduleDirty) {
          triggerEvent(49);
          scheduleDirty = false;
          return;
        }
        if (pendingCue) {
          triggerEvent(32);
          pendingCue = false;
          return;
        }
        if (showWarning) {
          triggerEvent(31);
          showWarning = false;
          return;
        }
        if (forceAttack) {
          autoSave = false;
          triggerEvent(12);
          forceAttack = false;
          return;
        }
        // The main simulation runs unless key 0x4000 is held or an alarm is due. An active
        // cutscene forces it to run anyway.
        if (((heldKeys & 0x4000) == 0 && (gameTime < alarmTime || alarmTime <= 0)) || cutscene) {
          if (GameData.lastActor >= 0) {
            GameData.currentIndex = GameData.lastActor;
            selectOption(209);
            GameData.lastActor = -1;
            return;
          }
          // Greets at most one other level per pass, and only if 180 minutes have passed since the
          // last greeting. Each level can be greeted again only after 2880 minutes.
          if (allOwned() && gameTime - lastShift > 180) {
            for (int idx = 1; idx <= 6; idx++) {
              if (idx != Stage.currentLevel && gameTime - lastDoneTime[idx] > 2880) {
                lastDoneTime[idx] = gameTime;
                lastShift = gameTime;
                GameState.postMessage(GameData.levelGreetings[idx - 1], idx, 1);
                break;
              }
            }
          }
          if (dayPhase == 1 && dayCount <= 1 && nextEventTime <= gameTime) {
            dayPhase = 0;
            alertActive = false;
            alarmTime = -1;
          }
          if (dayPhase == 1 && (dayCount == 1 || dayCount == 5 || dayCount == 3)) {
            scheduleAlert();
          }
          // healthLow has hysteresis. It is set when any hpDelta drops below -10 and cleared only
          // when none is negative, and each change posts its own message.
          if (healthLow) {
            healthLow = false;
            for (int idx = 0; idx < 8; idx++) {
              if (hpDelta[idx] < 0) {
                healthLow = true;
                break;
              }
            }
            if (!healthLow) {
              GameState.postMessage(36, GameData.levelSlots[Stage.currentLevel - 1], 0);
            }
          } else {
            healthLow = false;
            for (int idx = 0; idx < 8; idx++) {
              if (hpDelta[idx] < -10) {
                healthLow = true;
                break;
              }
            }
            if (healthLow) {
              GameState.postMessage(35, GameData.levelSlots[Stage.currentLevel - 1], 0);
            }
          }
          if (gameTime >= nextEncounter && !healthLow) {
            GameState.postMessage(34, GameData.levelSlots[Stage.currentLevel - 1], 2);
            nextEncounter = toAbsoluteMinutes(3, 720);
          }
          // Schedules the next stage once, using the per-stage delay. A pendingStage of -1 means
          // none is scheduled.
          if (Stage.isStageReady() && !Stage.stageActive && !Stage.allStagesFinished
                  && Stage.pendingStage < 0) {
            Stage.pendingStage = gameTime + Stage.stageFlags[Stage.currentStage];
          }
          if (Stage.pendingStage > 0 && gameTime >= Stage.pendingStage) {
            Stage.stageActive = true;
            Stage.pendingStage = -1;
            switch (Stage.stageTypes[Stage.currentStage]) {
              case 0: {
                selectOption(Stage.stageIds[Stage.currentStage]);
                return;
              }
              case 1: {
                scheduleAlert();
                break;
              }
            }
          }
          int hour;
          // The 22:00 intro is shown once, guarded by introShown2.
          if ((hour = currentHour) >= 22 && hour < 23 && !introShown2) {
            selectOption(200);
            introShown2 = true;
            return;
          }
          // From 8 to 22 the day proceeds. Outside that range, turns are forced back to action
          // code 9 and the player is sent home.
          if (hour < 23 && hour >= 8) {
            if (hour >= 8 && hour < 23 && introShown) {
              int minutesLeft = toAbsoluteMinutes(-1, 1380);
              // Converts the remaining minutes into whole hours plus 1. The negated value is
              // stored in battleData[1].
              int idx = (clockMinutes - minutesLeft) / 60 + 1;
              byte[] battleData;
              (battleData = new byte[4])[1] = (byte) (idx * -1);
              GameData.setBattleData(battleData, null, -5, Strings.getString(0, 64));
              scheduleDirty = true;
              introShown = false;
            }
          } else {
            // Loops until action code 9 is current. This assumes advanceTurn eventually reaches
            // it.
            while (actionCodes[actionId] != 9) {
              advanceTurn();
            }
            if (!hintShown) {
              // Pages 0 and 5 are treated as the same home page.
              if (GameState.currentPage != GameData.homePages[Stage.currentLevel - 1]
                      && (GameState.currentPage != 5
                              || GameData.homePages[Stage.currentLevel - 1] != 0)
                      && (GameState.currentPage != 0
                              || GameData.homePages[Stage.currentLevel - 1] != 5)) {
                selectOption(205);
              } else {
                introShown = true;
                selectOption(204);
              }
              hintShown = true;
              return;
            } else if (allowInput) {
              if (GameState.currentPage != GameData.homePages[Stage.currentLevel - 1]) {
                lastPage = GameData.homePages[Stage.currentLevel - 1];
                drawFlag = false;
                pendingRedraw = false;
              }
              return;
            }
          }
          if (GameState.pendingCount > 0) {
            scheduleAlert();
          }
          if (Stage.itemStates != null) {
            for (int idx = 0; idx < Stage.itemStates[Stage.currentStage].length; idx++) {
              if (!Stage.stageDone[idx]) {
                switch (Stage.itemStates[Stage.currentStage][idx][0]) {
                  case 2: {
                    byte kind = Stage.itemStates[Stage.currentStage][idx][1];
                    byte threshold = Stage.itemStates[Stage.currentStage][idx][2];
                    if (hpDelta[kind] >= threshold) {
                      Stage.markStageDone(idx);
                    }
                    break;
                  }
                  case 3: {
                    byte kind = Stage.itemStates[Stage.currentStage][idx][1];
                    byte threshold = Stage.itemStates[Stage.currentStage][idx][2];
                    if (statBonus[kind] >= threshold) {
                      Stage.markStageDone(idx);
                    }
                    break;
                  }
                }
              }
            }
          }
          allowInput = false;
          autoSave2 = false;
          cutscene = false;
          return;
        }
        // routed stays 1 until an alert handler consumes this frame, so only one alert fires per
        // pass.
        int routed = 1;
        if (alertActive) {
          if (Stage.stageActive && Stage.stageTypes[Stage.currentStage] == 1) {
            selectOption(Stage.stageIds[Stage.currentStage]);
            routed = 0;
          }
          if (routed != 0 && dayPhase == 1) {
            // dayCount moves 1→2, 3→4 and 5→6 as each stage of the day event is handled.
            if (dayCount == 5) {
              selectOption(eventTable[currentSlot][3]);
              dayCount = 6;
              chosenSlot = currentSlot;
              routed = 0;
            } else if (dayCount == 1) {
              selectOption(eventTable[currentSlot][1]);
              dayCount = 2;
              routed = 0;
              actorSprites[0].setAnimation(23);
            }
          }
          if (routed != 0) {
            int flag = 0;
            if (dayPhase == 1 && dayCount == 3) {
              dayCount = 4;
              flag = 1;
            }
            if (flag != 0) {
              triggerEvent(31);
              routed = 0;
            }
          }
          if (routed != 0 && GameState.pendingCount > 0) {
            int[] rewards = GameState.popReward();
            GameApp.graphics = Strings.getString(0, rewards[0]);
            GameApp.bonusValue = rewards[1];
            triggerEvent(34);
            routed = 0;
          }
          alertActive = false;
          alarmTime = -1;
        }
        if (routed != 0 && (heldKeys & 0x4000) != 0) {
          triggerEvent(27);
        }
        return;
      }
    } else if (action == 1) {
      if (id != actionId) {
        if (actionCodes[actionId] == 21) {
          if (Strings.playerSprite) {
            graphics.setClip(87, 0, 41, 160);
          } else {
            graphics.setClip(87, 0, 41, 135);
          }
        } else if (actionCodes[actionId] == 20) {
          if (gridDrawn) {
            graphics.setClip(0, 0, 128, 80);
          } else {
            graphics.setClip(0, 13, 128, 67);
          }
        } else if (actionCodes[actionId] == 22) {
          graphics.setClip(0, 0, 128, 85);
        } else {
          graphics.setClip(0, 0, 128, 160);
        }
      } else if (GameState.selectionCount > 0 && id == actionId) {
        busy = false;
        graphics.setClip(0, 30, 128, 130);
      } else {
        if (wasRetry) {
          gridDrawn = true;
          wasRetry = false;
        }
        // The full status area is redrawn when time, day or gold has changed since the last draw.
        // Otherwise the clip skips the top 13 rows.
        moneyChanged = gameTime != lastRankShown;
        ticketChanged = currentDay != lastLevelShown;
        hpChanged = gold != lastGold;
        gridDrawn = gridDrawn || moneyChanged || ticketChanged || hpChanged;
        if (gridDrawn) {
          graphics.setClip(0, 0, 128, 160);
        } else {
          graphics.setClip(0, 13, 128, 147);
        }
        busy = true;
      }
      dispatchMenu(id - 1, 1);
      Sprite.paintAll(graphics);
      if (GameState.selectionCount > 0 && !autoMode && id == actionId) {
        int unitIndex;
        drawCursorFocus(unitIndex = GameState.selectedIndex());
      }
      graphics.setClip(0, 0, 128, 160);
      drawStatusBar();
      if (id == actionId) {
        if (flashCount >= 0) {
          graphics.setColor(0xffffff);
          graphics.fillRect(0, 150, 70, 11);
          GameApp.menuScreen.drawText(graphics,
                  Strings.getString(0, 17), 35, 154, 0, 3);
          flashCount--;
        }
        if (GameState.selectionCount > 0) {
          int unitIndex = GameState.selectedIndex();
          // The item info panel is redrawn only when the selection changes or after a retry has
          // been cleared. Returning here skips nothing else, because this is the last step.
          int changed = lastChoice != GameState.entries[unitIndex][0] ? 1 : 0;
          if (!wasRetry || changed != 0) {
            drawItemInfo(unitIndex);
            wasRetry = true;
            return;
          }
        }
      }
    } else if (action == 2) {
      // Resets every per-screen flag on entry so that the previous visit leaves no state behind.
      int flag = 0;
      drawFlag = false;
      levelDone = false;
      blockedFlag = false;
      if (cursorSprite != null) {
        cursorSprite.setAnimation(0);
      }
      GameState.setFrozen(false);
      autoMode = false;
      frozen = false;
      pendingRedraw = false;
      GameData.state = 0;
      forceAttack = false;
      cutscene = false;
      gridDrawn = true;
      wasRetry = false;
      flashCount = -1;
      GameState.confirmed = false;
      return;
    } else if (action == 3) {
      GameState.close();
      levelDone = false;
      blockedFlag = false;
      return;
    } else if (action == 4) {
      gridDrawn = true;
      wasRetry = false;
      cutscene = true;
      return;
    }
  }

  private static void scheduleAlert() {
    // Only sets the alarm if none is pending, so repeated calls do not push it back.
    if (alarmTime == -1) {
      alarmTime = gameTime + 5;
    }
    // The trigger and flush run only on the first activation.
    if (!alertActive) {
      GameState.trigger(1, false);
      if (!GameState.silent) {
        flushAlerts();
      }
    }
    alertActive = true;
  }

  private static void showPendingDialog() {
    // Clears the blocking flags before dispatching, so the dialog is not re-entered. An unknown
    // menuState just clears them.
    blockedFlag = false;
    chargeDone = false;
    disabled = false;
    switch (menuState) {
      case 0: {
        startScreen(19);
        return;
      }
      case 1: {
        triggerEvent(20);
        return;
      }
      case 2: {
        triggerEvent(21);
        return;
      }
      case 3: {
        triggerEvent(23);
        return;
      }
      case 4: {
        triggerEvent(22);
        return;
      }
    }
  }

}
