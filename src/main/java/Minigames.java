/*
 * Runs the level script stepper and three minigames, all as static state on one class. loadScript
 * parses the current level's byte data into per-step arrays, and updateScript moves through those
 * steps, opening locations as each one completes. The three games are a memory game that shows a
 * growing prefix of one random digit sequence for the player to type back, a three-lane run with
 * obstacle patterns, lives, a clock and a distance goal, and a catch game where scored items
 * scroll past three rows. Each game has a screen handler with the mode dispatch that memoryGame
 * documents, plus reset, end and staged load methods. The memory and catch games share tick, score
 * and catcherRow.
 */
import javax.microedition.lcdui.Graphics;

public final class Minigames{
    /**
     * One-based level number: loadScript reads levelScripts[currentLevel - 1], and loadCatchGame
     * picks catcher animation currentLevel - 1.
     */
    public static int currentLevel;
    /**
     * Number of steps, taken from the first byte of the level data; each per-step array below is
     * allocated to this length.
     */
    public static byte stepCount;
    /**
     * Location index read from the second script byte; loadScript opens this location alone.
     */
    public static byte startLocation;
    /**
     * Per step and per action, the 32-bit id read just before that action's type byte.
     */
    public static int stepActionIds[][];
    /**
     * Per step and per action, element 0 holds the action type and the remaining elements hold its
     * one-byte arguments.
     */
    public static byte stepActions[][][];
    /**
     * Per step, flattened pairs: an even index holds a pair's first value and the following odd
     * index its second.
     */
    public static byte stepPairs[][];
    /**
     * Per step, the script id whose end (with stepReady set) lets updateScript advance.
     */
    public static int stepScriptIds[];
    /**
     * Per step mode byte; mode 2 advances without waiting for the script and raises pendingCue.
     */
    public static byte stepModes[];
    public static byte stepDelays[];
    /**
     * Per step, location indices that updateScript opens when the step completes.
     */
    public static byte stepUnlocks[][];
    public static byte currentStep;
    /**
     * One flag per action of the current step; setStep replaces the array, so every flag restarts
     * false.
     */
    public static boolean actionsDone[];
    /**
     * Gate for updateScript: nothing advances until this is true, and it is cleared after each
     * advance.
     */
    public static boolean stepReady;
    public static int stepReadyTime;
    public static boolean scriptFinished;
    // Set by MidletGame when action 3 is taken again after its first use; its counter then advances.
    public static boolean pendingUse;
    /**
     * Starting digit count per difficulty index (0 or 1); the memory game adds one digit per later
     * round.
     */
    public static final int sequenceLengths[] = {3, 4};
    /**
     * Rounds per difficulty. Winning the memory game needs a score of this many, so every round
     * must be correct.
     */
    public static final int roundCounts[] = {3, 3};
    public static Sprite keySprite;
    /**
     * Six slots hold the longest sequence: the hard start of 4 grows by one for each of the two
     * later rounds, giving 6.
     */
    public static byte memoryKeys[];
    public static byte enteredKeys[];
    public static boolean keyCorrect[];
    /**
     * Keys typed correctly in the current attempt; when it falls behind inputIndex, a mistake has
     * been made.
     */
    public static int correctCount;
    /**
     * Zero-based round index; paint shows it as round + 1.
     */
    public static int round;
    public static boolean memoryWon;
    public static boolean memoryLoaded;
    /**
     * Memory game state: 0 waits for the start key, 1 shows the sequence, 3 takes input, 4 pauses
     * on the result of the attempt, 5 shows the outcome. No state 2 is used.
     */
    public static int memoryState;
    /**
     * Position of the next key the player must type; it also counts keys entered in this attempt.
     */
    public static int inputIndex;
    public static int sequenceLength;
    /**
     * Score last drawn in the strip; -1 after reset forces a first draw.
     */
    public static int shownScore;
    /**
     * Round last drawn in the strip; a change marks the strip dirty.
     */
    public static int shownRound;
    /**
     * Load progress counter used by loadMemoryGame; act 2 sets it to -1.
     */
    public static int memoryLoadStep;
    public static Sprite playerSprite;
    /**
     * Four sprites indexed by obstacle type, the same byte stored in patternTypes.
     */
    public static Sprite obstacleSprites[];
    /**
     * Index into patternTypes of the pattern on screen; -1 until updateObstacles picks the first
     * one.
     */
    public static int currentPattern;
    /**
     * Pattern chosen one ahead so its lanes can be warned before it spawns.
     */
    public static int nextPattern;
    public static Sprite roadSprite;
    public static Sprite roadsideSprite;
    public static Sprite gaugeSprite;
    public static Sprite markerSprite;
    public static Sprite indicatorSprite;
    /**
     * Current player x; it eases toward targetX each frame and snaps to it once within 8 pixels.
     */
    public static int playerX;
    public static int playerY;
    /**
     * Hit cooldown: 0 when idle; a frontal hit sets 1, it counts up each frame and returns to 0
     * after 30. Above 6 the player blinks, and no further life is lost while it is nonzero.
     */
    public static int hitTimer;
    /**
     * True once every obstacle of the current pattern has its top at or below screen y 160; the
     * next update then spawns the next pattern.
     */
    public static boolean patternCleared;
    /**
     * Six slots per pattern, lane i % 3 and row i / 3. An obstacle's screen y is distance -
     * obstacleY[i], so the value is a road position.
     */
    public static int obstacleY[];
    /**
     * Spawn offsets of the upcoming pattern's obstacles, used to rank lanes for the warning
     * arrows.
     */
    public static int nextObstacleY[];
    public static int runFrames;
    public static boolean runOver;
    public static boolean runWon;
    /**
     * Starts at 2; the run ends once it reaches 0 and the hit cooldown has finished.
     */
    public static int lives;
    /**
     * Lane index 0..2 into laneX.
     */
    public static int lane;
    public static int targetX;
    /**
     * Speed 1..14 in play, added to distance and scroll each frame; stopRun sets 0.
     */
    public static int speed;
    /**
     * Road tile offset kept in 0..24, one 25-pixel tile.
     */
    public static int scroll;
    /**
     * Road position travelled; starts at 160, and the run is won when it reaches runLengths for
     * the difficulty.
     */
    public static int distance;
    public static boolean runLoaded;
    /**
     * Frames since the last speed increase; a hit sets it to -10 so the next increase comes 10
     * frames later.
     */
    public static int accelTimer;
    /**
     * Set once any obstacle of the current pattern has its lower half below the top screen edge;
     * pattern speeds apply only after that.
     */
    public static boolean patternEntered;
    /**
     * Milliseconds left, starting at 60000 and reduced by 83 each frame.
     */
    public static int timeLeft;
    /**
     * Per pattern, six obstacle types by slot, with -1 for an empty slot.
     */
    public static byte patternTypes[][];
    /**
     * Per pattern and slot, a value added to obstacleY each frame once the pattern has entered.
     * This makes the obstacle move down the screen more slowly than the road scrolls.
     */
    public static byte patternSpeeds[][];
    public static int patternCount;
    /**
     * Lane held before the last lane change; a change blocked by an obstacle snaps back to it.
     */
    public static int previousLane;
    /**
     * Per lane, true when the upcoming pattern has any obstacle in that lane.
     */
    public static boolean laneWarning[];
    /**
     * True once every obstacle of the current pattern is at screen y 140 or lower; warning arrows
     * show only then.
     */
    public static boolean patternPassed;
    /**
     * Frames to wait before the next one-step speed increase, indexed by (speed - 1) * 12 / 14.
     * Speed 8 gives index 6 and a wait of 6 frames, and speed 14 gives index 11.
     */
    public static final byte accelDelays[] = {
        3, 3, 3, 3, 3, 6, 6, 6, 6, 9, 9, 9
    };
    /**
     * Collision box width per obstacle type, centred on the lane x.
     */
    public static short obstacleWidths[] = {
        15, 13, 25, 15
    };
    /**
     * Collision box height per obstacle type, centred on the obstacle's screen y.
     */
    public static short obstacleHeights[] = {
        29, 28, 80, 33
    };
    /**
     * Extra road distance ahead of the player at which a new pattern spawns, per difficulty.
     */
    public static short patternOffsets[] = {
        70, 0
    };
    /**
     * Distance goal per difficulty; it is also the divisor for the progress bar and the marker
     * spacing.
     */
    public static short runLengths[] = {
        8000, 7500
    };
    /**
     * Centre x of each of the three lanes.
     */
    public static final short laneX[] = {
        32, 64, 96
    };
    /**
     * Sprite id loaded for each obstacle type, in type order, by loadRunGame.
     */
    public static final int obstacleSpriteIds[] = {
        1, 7, 0, 8
    };
    /**
     * Slot of the obstacle that caused the last non-damaging contact, or -1. Any value of 0 or
     * more skips the life loss in updateObstacles.
     */
    public static int blockingObstacle = -1;
    /**
     * Lane x whose lower obstacles are held still while blockTimer runs; -1 matches no lane.
     */
    public static int blockingLaneX = -1;
    /**
     * Frames left to hold blocked obstacles; -1 and 0 both let every obstacle move again.
     */
    public static int blockTimer = -1;
    /**
     * Load progress counter for loadRunGame; it runs from -1 to 10.
     */
    public static int runLoadStep;
    /**
     * Next obstacle type to load; loadRunGame steps 6 to 9 each create one sprite.
     */
    public static int obstacleLoadIndex;
    /**
     * Unit 0's x,y during the catch game, one row for each location index 0..6 in Engine.location.
     */
    public static final int catcherPositions[][] = {
        {
            45, 84
        }, {
            90, 94
        }, {
            26, 81
        }, {
            66, 72
        }, {
            24, 84
        }, {
            45, 84
        }, {
            45, 106
        }
    };
    /**
     * Partner unit's x,y during the catch game, per location, set beside unit 0's
     * catcherPositions.
     */
    public static final int partnerPositions[][] = {
        {
            65, 84
        }, {
            109, 94
        }, {
            41, 87
        }, {
            87, 72
        }, {
            45, 84
        }, {
            65, 84
        }, {
            65, 106
        }
    };
    /**
     * Score change per item type: types 0 and 1 add one, types 2 and 3 subtract one and end the
     * game at once.
     */
    public static final byte itemScores[] = {
        1, 1, -1, -1
    };
    /**
     * Catch game length in seconds per difficulty.
     */
    public static final byte catchDurations[] = {
        23, 45
    };
    /**
     * Score that ends and wins the catch game per difficulty.
     */
    public static final int catchTargets[] = {
        25, 50
    };
    /**
     * Number of item columns per difficulty; column col is drawn at x = tick + 36 * col.
     */
    public static final int columnCounts[] = {
        40, 90
    };
    public static Sprite itemSprites[];
    public static Sprite catcherSprite;
    /**
     * Memory game frame counter within a state. In the catch game it is the x of column 0,
     * starting at 132 and decreasing.
     */
    public static int tick;
    /**
     * Items as [column][row] with three rows; -1 marks an empty cell and 0..3 an item type.
     */
    public static byte itemGrid[][];
    /**
     * Catcher row 0..2; its resting y is 102 + 19 * row, so row 1 rests at 121.
     */
    public static int catcherRow;
    public static int catcherY;
    public static int score;
    public static boolean catchWon;
    public static boolean catchLoaded;
    /**
     * 0 when idle, otherwise the frame count 1..15 of the caught item's fly-off animation.
     */
    public static int catchAnim;
    /**
     * Row of the item being animated in column firstColumn, or -1; new catches are checked only
     * while it is -1.
     */
    public static int caughtRow;
    /**
     * Milliseconds left in the catch game, reduced by 83 per frame.
     */
    public static int catchTimeLeft;
    /**
     * Leftmost column not yet scrolled off; the update checks three columns from here, and paint
     * draws five.
     */
    public static int firstColumn;
    /**
     * Catcher y when the last row change began; the glide interpolates from it.
     */
    public static int moveStartY;
    public static int moveFrame;
    /**
     * Catch state: 0 waits for the start key, 1 plays, 2 shows the result.
     */
    public static int catchState;
    /**
     * Scroll rate derived in resetCatchGame; each frame tick drops by scrollSpeed * 72 / 1000
     * pixels.
     */
    public static int scrollSpeed;
    /**
     * Unit index 1..7 that joins the catch scene, or -1 when none has flag 2.
     */
    public static int partnerUnit = -1;
    /**
     * Score last drawn in the catch strip; -1 forces the first draw.
     */
    public static int shownCatchScore;
    /**
     * Whole seconds last drawn; a change triggers a strip redraw.
     */
    public static int shownSeconds;
    public static int catchLoadStep;

    /**
     * Reads the level bytes with i as the cursor, in this order: step count, start location, then
     * for each step the actions, pairs, script id, mode, delay and unlocks. Every count is one
     * unsigned byte and every id is four bytes via readI32. The first byte of data must match the
     * number of steps encoded, or the cursor drifts.
     */
    public static void loadScript(){
        byte data[] = MidletGame.levelScripts[currentLevel - 1];
        int i = 0;
        stepCount = (byte)MidletGame.readU8(data, i++);
        startLocation = (byte)MidletGame.readU8(data, i++);
        stepActionIds = new int[stepCount][];
        stepActions = new byte[stepCount][][];
        stepPairs = new byte[stepCount][];
        stepScriptIds = new int[stepCount];
        stepModes = new byte[stepCount];
        stepDelays = new byte[stepCount];
        stepUnlocks = new byte[stepCount][];
        for(int j = 0; j < stepCount; j++){
            // Each action is a 4-byte id, a type byte and the type's arguments.
            int actionCount = MidletGame.readU8(data, i++);
            stepActionIds[j] = new int[actionCount];
            stepActions[j] = new byte[actionCount][];
            for(int a = 0; a < actionCount; a++){
                stepActionIds[j][a] = MidletGame.readI32(data, i);
                i += 4;
                byte actionType = (byte)MidletGame.readU8(data, i++);
                int argCount = 0;
                // The argument count depends on the type: types 0 and 1 take one byte, 2 and 3
                // take two, and type 4 or any unknown type takes none. An unknown type with
                // arguments would misalign every later read.
                switch(actionType){
                    case 0:
                    case 1:
                        argCount = 1;
                        break;

                    case 2:
                    case 3:
                        argCount = 2;
                        break;

                    case 4:
                        argCount = 0;
                        break;

                    default:
                        break;
                }
                // Type first, so a type 2 action with arguments 5 and 7 is stored as {2, 5, 7}.
                stepActions[j][a] = new byte[argCount + 1];
                stepActions[j][a][0] = actionType;
                for(int k = 0; k < argCount; k++)
                    stepActions[j][a][k + 1] = (byte)MidletGame.readU8(data, i++);
            }

            // The pair count is in pairs, so the loop reads twice that many bytes.
            int pairCount = MidletGame.readU8(data, i++);
            stepPairs[j] = new byte[pairCount * 2];
            for(int k = 0; k < stepPairs[j].length; k++)
                stepPairs[j][k] = (byte)MidletGame.readU8(data, i++);

            // Four-byte script id, then one byte each for mode and delay.
            stepScriptIds[j] = MidletGame.readI32(data, i);
            i += 4;
            stepModes[j] = (byte)MidletGame.readU8(data, i++);
            stepDelays[j] = (byte)MidletGame.readU8(data, i++);
            int unlockCount = MidletGame.readU8(data, i++);
            stepUnlocks[j] = new byte[unlockCount];
            for(int k = 0; k < stepUnlocks[j].length; k++)
                stepUnlocks[j][k] = (byte)MidletGame.readU8(data, i++);

        }

        // Starting at step 0 also allocates actionsDone for that step's actions.
        setStep(0);
        stepReady = false;
        stepReadyTime = -1;
        scriptFinished = false;
        // Only the start location of the seven starts open.
        for(int k = 0; k < 7; k++)
            if(k == startLocation)
                GameCanvas.openLocations[k] = 1;
            else
                GameCanvas.openLocations[k] = 0;

    }

    /**
     * True when every action of the current step is marked; a step with no actions is done at
     * once.
     */
    public static boolean allActionsDone(){
        for(int i = 0; i < actionsDone.length; i++)
            if(!actionsDone[i])
                return false;

        return true;
    }

    /**
     * Returns 1 when the first pair whose first value equals first also has second, and 2 when
     * that pair has another second. With no first match, it returns 2 if any pair's second equals
     * second, else 0. With pairs (3,5),(4,6): (3,5) gives 1, (3,6) gives 2, (7,6) gives 2 and
     * (7,8) gives 0.
     */
    public static int checkPair(int first, int second){
        int count = stepPairs[currentStep].length / 2;
        boolean secondFound = false;
        for(int i = 0; i < count; i++)
            if(stepPairs[currentStep][i * 2 + 0] == first){
                if(stepPairs[currentStep][i * 2 + 1] == second)
                    return 1;
                else
                    return 2;
            } else
            if(stepPairs[currentStep][i * 2 + 1] == second)
                secondFound = true;

        if(secondFound)
            return 2;
        else
            return 0;
    }

    /**
     * Scans pairs in order and returns the first value of the first pair whose second equals
     * second. If a pair with a matching first comes first, or is that same pair, it returns -1.
     * With pairs (3,5),(4,6): (9,6) gives 4, (4,6) gives -1 and (9,8) gives -1.
     */
    public static int findPair(int first, int second){
        int count = stepPairs[currentStep].length / 2;
        for(int i = 0; i < count; i++)
            if(stepPairs[currentStep][i * 2 + 0] == first)
                return -1;
            else
            if(stepPairs[currentStep][i * 2 + 1] == second)
                return stepPairs[currentStep][i * 2 + 0];

        return -1;
    }

    /**
     * Only the first marking of an action raises both objective cue flags; repeat calls leave
     * everything unchanged.
     */
    public static void markActionDone(int index){
        if(!actionsDone[index]){
            App.objectiveCuePending = (GameCanvas.pendingCue = true);
            actionsDone[index] = true;
        }
    }

    public static void updateScript(){
        // A step advances when its script has ended, or at once in mode 2, but only
        // after stepReady is set.
        if((GameCanvas.scriptEnded && MidletGame.scriptId == stepScriptIds[currentStep] || stepModes[currentStep] == 2) && stepReady){
            // Captured before the unlocks so the all-open stamp below fires only on the step that
            // opens the last place.
            boolean allOpenBefore = GameCanvas.allLocationsOpen();
            for(int i = 0; i < stepUnlocks[currentStep].length; i++)
                GameCanvas.openLocations[stepUnlocks[currentStep][i]] = 1;

            // Opening the last of the seven places stamps all eight lastDoneTime entries with the
            // current time.
            if(!allOpenBefore && GameCanvas.allLocationsOpen())
                for(int j = 0; j < 8; j++)
                    GameCanvas.lastDoneTime[j] = GameCanvas.gameTime;

            // Mode 2 steps raise the cue here because no script end signals them.
            if(stepModes[currentStep] == 2)
                GameCanvas.pendingCue = true;
            // The last step stays current and sets scriptFinished instead of advancing.
            if(currentStep + 1 < stepCount){
                setStep(currentStep + 1);
                // On arrival at step index 2, its first action starts out done.
                if(currentStep == 2)
                    actionsDone[0] = true;
            } else{
                scriptFinished = true;
            }
            // Each following step waits for stepReady to be set again.
            stepReady = false;
        }
    }

    /**
     * The step index is stored in a byte, and actionsDone is sized to that step's action count.
     */
    public static void setStep(int step){
        currentStep = (byte)step;
        actionsDone = new boolean[stepActions[currentStep].length];
    }

    // Decodes the palette image in resource 2 into the buffer graphics, one row at a time.
    public static void drawBackground(){
        // Header layout: byte 0 is width - 1, byte 1 is height - 1, byte 2 is bits per pixel, byte
        // 4 is colour count - 1, then RGB triplets, then pixel rows. Byte 3 is not read.
        byte data[] = MidletGame.readEntry(2);
        int width = (data[0] & 0xff) + 1;
        int height = (data[1] & 0xff) + 1;
        byte bits = data[2];
        int colorCount = (data[4] & 0xff) + 1;
        byte rgb[] = new byte[colorCount * 3];
        System.arraycopy(data, 5, rgb, 0, rgb.length);
        int offset = 5 + rgb.length;
        int palette[] = new int[colorCount];
        int pos = 0;
        for(int k = 0; k < colorCount; k++){
            // Opaque ARGB, so a triplet of 0x10, 0x20, 0x30 becomes 0xff102030.
            palette[k] = 0xff000000 | (rgb[pos + 0] & 0xff) << 16 | (rgb[pos + 1] & 0xff) << 8 | (rgb[pos + 2] & 0xff) << 0;
            pos += 3;
        }

        Graphics graphics = GameCanvas.backBuffer;
        // Bytes per row, e.g. width 128 at 4 bits is 64 bytes and at 8 bits is 128.
        byte row[] = new byte[(width * bits) / 8];
        int line[] = new int[width];
        // At most 160 rows are decoded, and the cursor advances only for those rows.
        int rows = Math.min(160, height);
        for(int y = 0; y < rows; y++){
            System.arraycopy(data, offset, row, 0, row.length);
            offset += row.length;
            int index = 0;
            for(int x = 0; x < width; x++){
                // 8-bit rows hold one palette index per byte. Otherwise each byte packs two 4-bit
                // indices, high nibble first, and x is advanced once inside to fill both pixels.
                if(bits == 8){
                    line[x] = palette[row[index++] & 0xff];
                } else{
                    int pair = row[index++] & 0xff;
                    line[x++] = palette[pair >> 4 & 0xf];
                    line[x] = palette[pair & 0xf];
                }
            }
            // The row goes to the back buffer, not to the screen graphics.
            graphics.drawRGB(line, 0, width, 0, y, width, 1, false);
        }

    }

    // Mode 0 updates, 1 paints, 2 starts, 3 frees and 4 resumes the game.
    public static void memoryGame(int mode, int layer){
        // Update path: it returns early if the back action paused the game, keeps the screen below
        // current and runs the state machine only while this layer is on top.
        if(mode == 0){
            if(App.pauseIfBackPressed())
                return;
            // While covered, the screen below is updated once per needsRefresh request, and only
            // after loading.
            if(layer != GameCanvas.stackTop && GameCanvas.needsRefresh && memoryLoaded){
                GameCanvas.dispatchScreenEvent(layer - 1, 0);
                GameCanvas.needsRefresh = false;
            }
            if(layer == GameCanvas.stackTop){
                if(GameCanvas.updateBelow)
                    GameCanvas.dispatchScreenEvent(layer - 1, 0);
                // memoryLoaded is set only by loadMemoryGame's last step, so the first update
                // pushes screen 17 and does nothing else.
                if(!memoryLoaded){
                    GameCanvas.pushScreen(17);
                    return;
                }
                // The screen below keeps updating in every state except input.
                if(memoryState != 3)
                    GameCanvas.updateBelow = true;
                switch(memoryState){
                    case 0:
                        // Any key in mask 0x400020 leaves the intro and starts showing the
                        // sequence.
                        if((GameCanvas.keysPressed & 0x400020) != 0)
                            memoryState = 1;
                        break;

                    case 1:
                        tick++;
                        if(App.debugMode && (GameCanvas.keysPressed & 0x400) != 0){
                            memoryWon = true;
                            endMemoryGame();
                        }
                        // Each key is shown for 12 frames, so a length-3 sequence switches to
                        // input after 36 frames.
                        if(tick == sequenceLength * 12){
                            memoryState = 3;
                            tick = 0;
                            inputIndex = 0;
                        }
                        break;

                    case 3:
                        tick++;
                        // Only the key at inputIndex is tested, so keys from earlier positions
                        // count as wrong.
                        if(inputIndex < sequenceLength){
                            byte key = memoryKeys[inputIndex];
                            // keysPressed holds one bit per key. Keys 0..9 use bits 0..9, and the
                            // expected key is checked by its bit.
                            if((GameCanvas.keysPressed & 1 << key) != 0){
                                correctCount++;
                                keyCorrect[inputIndex] = true;
                            }
                            // Any digit key ends this position. The lowest set digit bit is
                            // recorded, so pressing 3 and 7 together records 3.
                            if((GameCanvas.keysPressed & 0x3ff) != 0){
                                int bit = 0;
                                for(int keys = GameCanvas.keysPressed; (keys & 1) == 0; keys >>= 1)
                                    bit++;

                                enteredKeys[inputIndex] = (byte)bit;
                                inputIndex++;
                            }
                        }
                        // The attempt ends when all keys are in or at the first mistake. With
                        // length 3 and a wrong first key, inputIndex is 1 and correctCount 0, so
                        // it ends at once.
                        if(inputIndex >= sequenceLength || correctCount < inputIndex){
                            // Only a fully correct attempt scores; any mistake vibrates.
                            if(correctCount == sequenceLength)
                                score++;
                            else
                                GameCanvas.vibrate();
                            memoryState = 4;
                            GameCanvas.currentSprite.restart();
                            GameCanvas.actorSprites[0].restart();
                            correctCount = 0;
                            tick = 0;
                            // Clamped so the feedback paint never reads past the sequence.
                            if(inputIndex > sequenceLength)
                                inputIndex = sequenceLength;
                        }
                        if(App.debugMode && (GameCanvas.keysPressed & 0x400) != 0){
                            memoryWon = true;
                            endMemoryGame();
                        }
                        break;

                    case 4:
                        tick++;
                        // After a 20-frame pause the next round starts with one more digit. Keys
                        // are never redrawn, so each round shows a longer prefix of the same six
                        // random digits.
                        if(tick == 20){
                            memoryState = 1;
                            tick = 0;
                            round++;
                            for(int k = 0; k < sequenceLength; k++)
                                keyCorrect[k] = false;

                            inputIndex = 0;
                            sequenceLength++;
                            // After the last round, round and length step back to their last
                            // played values before ending. Otherwise a missed round (score behind
                            // round) ends the game, and round steps back so the strip shows the
                            // failed round. For example, failing round 0 gives round 1 and score
                            // 0, so the game ends and round returns to 0.
                            if(round >= roundCounts[GameCanvas.minigameDifficulty]){
                                round = roundCounts[GameCanvas.minigameDifficulty] - 1;
                                sequenceLength--;
                                endMemoryGame();
                            } else
                            if(score < round){
                                endMemoryGame();
                                round--;
                            }
                        }
                        break;

                    case 5:
                        // The result state plays its cue and waits for a key in mask 0x408020.
                        App.playResultCue();
                        if((GameCanvas.keysPressed & 0x408020) != 0)
                            leaveMemoryGame();
                        break;

                    default:
                        break;
                }
                // Mask 0x4000 pushes screen 27 in every state but the result.
                if(memoryState != 5 && (GameCanvas.keysPressed & 0x4000) != 0){
                    GameCanvas.pushScreen(27);
                    return;
                }
            }
        } else
        if(mode == 1){
            if(memoryLoaded){
                // The screen below is painted first, and on top the clip limits drawing to the
                // game band from y 85.
                GameCanvas.dispatchScreenEvent(layer - 1, 1);
                if(GameCanvas.stackTop == layer)
                    GameCanvas.graphics.setClip(0, 85, 128, 75);
                GameCanvas.graphics.setColor(0x854ad);
                GameCanvas.graphics.fillRect(0, 101, 128, 38);
                GameCanvas.graphics.setColor(0xffffff);
                GameCanvas.graphics.fillRect(0, 85, 128, 1);
                GameCanvas.graphics.fillRect(0, 99, 128, 2);
                GameCanvas.graphics.fillRect(0, 139, 128, 1);
                // The strip repaints only when score or round changed or a caller set
                // scoreStripDirty; the flag is cleared every frame.
                if(score != shownScore)
                    GameCanvas.scoreStripDirty = true;
                if(round != shownRound)
                    GameCanvas.scoreStripDirty = true;
                if(GameCanvas.scoreStripDirty){
                    GameCanvas.graphics.setColor(0x1f83ff);
                    GameCanvas.graphics.fillRect(0, 86, 128, 13);
                    App.mainFont.drawString(GameCanvas.graphics, RhythmGame.getString(0, 65) + score, 3, 90, 0, 0);
                    String s = RhythmGame.getString(0, 66) + roundCounts[GameCanvas.minigameDifficulty];
                    App.mainFont.drawString(GameCanvas.graphics, s, 64, 90, 0, 1);
                    App.mainFont.drawString(GameCanvas.graphics, RhythmGame.getString(0, 68) + (round + 1) + "/" + roundCounts[GameCanvas.minigameDifficulty], 125, 90, 0, 8);
                    shownScore = score;
                    shownRound = round;
                }
                GameCanvas.scoreStripDirty = false;
                switch(memoryState){
                    case 0:
                        GameCanvas.graphics.setColor(0x1f83ff);
                        GameCanvas.graphics.fillRect(0, 140, 128, 12);
                        App.mainFont.drawWrapped(GameCanvas.graphics, RhythmGame.getString(0, 59), 64, 121, 124, 36, 9, 3);
                        // The prompt blinks, showing on 6 of every 8 frames.
                        if((GameCanvas.frameCount & 7) < 6)
                            App.mainFont.drawWrapped(GameCanvas.graphics, RhythmGame.getString(0, 70), 64, 148, 120, 0, 0, 33);
                        break;

                    case 1:
                    case 3:
                    case 4:
                        GameCanvas.graphics.setColor(0x1f83ff);
                        GameCanvas.graphics.fillRect(0, 140, 128, 12);
                        if(memoryState == 1)
                            App.mainFont.drawWrapped(GameCanvas.graphics, RhythmGame.getString(0, 59), 64, 103, 124, 36, 9, 0x11);
                        else
                        if(memoryState == 3)
                            App.mainFont.drawWrapped(GameCanvas.graphics, RhythmGame.getString(0, 60), 64, 103, 124, 36, 9, 0x11);
                        // First key x, centring keys 18 pixels apart; length 3 gives 46, so keys
                        // sit at 46, 64 and 82.
                        int x = 64 - ((18 * (sequenceLength - 1)) >> 1);
                        int start = 0;
                        int shown = 0;
                        int end;
                        // Showing state draws one key: index tick / 12, capped at the last key. At
                        // tick 30 with length 3, end is 3 and key 2 is drawn at x 82.
                        if(memoryState == 1){
                            end = tick / 12 + 1;
                            if(end > sequenceLength)
                                end = sequenceLength;
                            start = end - 1;
                            x += 18 * start;
                        } else
                        if(memoryState == 3){
                            // Input draws every slot; slots not yet typed use animation 10 and
                            // typed ones show the entered key.
                            shown = inputIndex;
                            if(shown >= sequenceLength)
                                shown = sequenceLength;
                            end = sequenceLength;
                        } else{
                            // Feedback draws only the keys entered this attempt.
                            end = inputIndex;
                        }
                        int clipX = GameCanvas.graphics.getClipX();
                        int clipY = GameCanvas.graphics.getClipY();
                        int clipWidth = GameCanvas.graphics.getClipWidth();
                        int clipHeight = GameCanvas.graphics.getClipHeight();
                        // Input stays visible. Feedback blinks on 2 of every 4 frames, and the
                        // showing state hides the last 2 frames of each 12-frame slot so repeated
                        // digits read as separate.
                        if(memoryState == 3 || (memoryState == 4 && (GameCanvas.frameCount & 3) < 2) || (memoryState == 1 && (tick % 12) < 10))
                            for(int k = start; k < end; k++){
                                GameCanvas.graphics.setClip(0, 99, 128, 41);
                                byte key = memoryKeys[k];
                                if(memoryState == 3 && k >= shown)
                                    key = 10;
                                else
                                if(memoryState == 3 || memoryState == 4)
                                    key = enteredKeys[k];
                                keySprite.setAnimation(key);
                                // Flag 1 marks wrongly entered keys; untyped slots during input
                                // stay unmarked.
                                if(memoryState != 1 && !keyCorrect[k] && (memoryState != 3 || k < shown))
                                    keySprite.data.flag = 1;
                                else
                                    keySprite.data.flag = 0;
                                keySprite.setPosition(x, 121);
                                keySprite.paint(GameCanvas.graphics);
                                x += 18;
                            }

                        // The actor reacts to the last entered key: animation 16 if correct, 36 if
                        // wrong, and 2 while nothing is entered or during showing. It restarts
                        // only when the animation changes.
                        if(memoryState == 3)
                            end = shown;
                        if(memoryState != 1 && end > 0){
                            if(keyCorrect[end - 1]){
                                if(GameCanvas.actorSprites[0].animation != 16){
                                    GameCanvas.actorSprites[0].setAnimation(16);
                                    GameCanvas.actorSprites[0].restart();
                                    GameCanvas.currentSprite.restart();
                                }
                            } else
                            if(GameCanvas.actorSprites[0].animation != 36){
                                GameCanvas.actorSprites[0].setAnimation(36);
                                GameCanvas.actorSprites[0].restart();
                                GameCanvas.currentSprite.restart();
                            }
                        } else
                        if(GameCanvas.actorSprites[0].animation != 2){
                            GameCanvas.actorSprites[0].setAnimation(2);
                            GameCanvas.actorSprites[0].restart();
                            GameCanvas.currentSprite.restart();
                        }
                        GameCanvas.actorSprites[0].setFlag(1, false);
                        GameCanvas.actorSprites[0].setFlag(0x100000, true);
                        // The clip saved before the key loop is restored so the footer draws
                        // unclipped.
                        GameCanvas.graphics.setClip(clipX, clipY, clipWidth, clipHeight);
                        break;

                    case 5:
                        GameCanvas.graphics.setColor(0x1f83ff);
                        GameCanvas.graphics.fillRect(0, 140, 128, 12);
                        String s2 = memoryWon ? RhythmGame.getString(0, 62) : RhythmGame.getString(0, 63);
                        App.mainFont.drawString(GameCanvas.graphics, s2, 64, 120, 0, 3);
                        break;

                    default:
                        break;
                }
            }
            GameCanvas.drawFooterBar(0);
            if(layer == GameCanvas.stackTop){
                GameCanvas.graphics.setClip(0, 0, 128, 160);
                if(memoryState == 5)
                    GameCanvas.showSoftkeys(-1, 2);
                else
                    GameCanvas.showSoftkeys(3, -1);
            }
        } else
        if(mode == 2){
            // Clearing memoryLoaded makes the next update push the loader screen.
            memoryLoaded = false;
            resetMemoryGame();
            GameCanvas.pauseGame();
            GameCanvas.clearScreen();
        } else
        if(mode == 3){
            // Freeing releases the key sprite and arrays and moves unit 0 back to the position
            // saved by resetMemoryGame.
            if(keySprite != null){
                keySprite.release();
                keySprite = null;
            }
            GameCanvas.resumeGame();
            memoryKeys = null;
            enteredKeys = null;
            keyCorrect = null;
            GameCanvas.restoreUnitPosition(0);
            GameCanvas.refreshUnit(0);
        } else
        if(mode == 4){
            // On resume the strip is forced to redraw and the screen below updates again.
            GameCanvas.pauseGame();
            GameCanvas.scoreStripDirty = true;
            GameCanvas.updateBelow = true;
        }
    }

    /**
     * Resets score and round, draws a fresh sequence and saves unit 0's position before moving it
     * to actionPositions[9]. shownScore -1 and the dirty flag force a strip redraw.
     */
    public static void resetMemoryGame(){
        GameCanvas.winCuePending = false;
        GameCanvas.lossCuePending = false;
        score = 0;
        correctCount = 0;
        round = 0;
        memoryWon = false;
        tick = 0;
        catcherRow = 1;
        inputIndex = 0;
        newSequence();
        memoryState = 0;
        shownScore = -1;
        GameCanvas.scoreStripDirty = true;
        GameCanvas.updateBelow = true;
        GameCanvas.saveUnitPosition(0);
        GameCanvas.unitX[0] = GameCanvas.actionPositions[9][0];
        GameCanvas.unitY[0] = GameCanvas.actionPositions[9][1];
        GameCanvas.actorSprites[0].setAnimation(2);
        GameCanvas.actorSprites[0].setFlag(0x100000, true);
    }

    public static void endMemoryGame(){
        // A win already set by the debug key is kept; otherwise all rounds must have scored.
        if(!memoryWon)
            memoryWon = score >= roundCounts[GameCanvas.minigameDifficulty];
        // Ending from the intro state marks the game as quit early.
        if(memoryState == 0)
            GameCanvas.quitEarly = true;
        memoryState = 5;
        GameCanvas.actorSprites[0].setFlag(0x100000, false);
        if(memoryWon){
            GameCanvas.winCuePending = true;
            GameCanvas.actorSprites[0].setAnimation(2);
        } else{
            GameCanvas.lossCuePending = true;
            GameCanvas.actorSprites[0].setAnimation(26);
        }
    }

    private static void newSequence(){
        // Six random digits from nextRandom(0, 9), enough for the longest sequence; the length
        // starts from the difficulty table.
        memoryKeys = new byte[6];
        enteredKeys = new byte[6];
        keyCorrect = new boolean[6];
        sequenceLength = sequenceLengths[GameCanvas.minigameDifficulty];
        for(int i = 0; i < 6; i++){
            memoryKeys[i] = (byte)GameCanvas.nextRandom(0, 9);
            keyCorrect[i] = false;
        }

    }

    /**
     * Achievement 4 is recorded with the result. Practice mode pushes screen 75; otherwise the
     * game screen is popped and the win or lose script is selected.
     */
    private static void leaveMemoryGame(){
        GameCanvas.unlockAchievement(4, memoryWon);
        if(GameCanvas.practiceMode){
            GameCanvas.pushScreen(75);
            return;
        }
        GameCanvas.popScreen();
        if(memoryWon){
            GameCanvas.selectOption(GameCanvas.winScript);
            return;
        } else{
            GameCanvas.selectOption(GameCanvas.loseScript);
            return;
        }
    }

    public static void loadMemoryGame(int act){
        // Act 0 does one load step per call: step 0 opens resource 9, step 1 builds the key sprite
        // and picks the first object sprite of type 13, and step 2 closes the resource, marks the
        // game loaded and pops. Act 2 sets the counter to -1, so the first act-0 call only
        // advances it.
        if(act == 0){
            if(memoryLoadStep == 0){
                MidletGame.loadResource(9, true);
            } else
            if(memoryLoadStep == 1){
                keySprite = new Sprite(16, true, true);
                for(int i = 0; i < Engine.objectSprites.length; i++){
                    Sprite sprite = Engine.objectSprites[i];
                    if(sprite.type == 13){
                        GameCanvas.currentSprite = sprite;
                        GameCanvas.currentSprite.setAnimation(1);
                        break;
                    }
                }

            } else
            if(memoryLoadStep == 2){
                MidletGame.closeResource();
                memoryLoaded = true;
                GameCanvas.clearScreen();
                GameCanvas.popScreen();
            }
            memoryLoadStep++;
            return;
        }
        if(act == 1)
            GameCanvas.drawProgress(memoryLoadStep + 1, 3);
        else
        if(act == 2){
            memoryLoadStep = -1;
            GameCanvas.showHint();
        } else
        if(act == 3){
            Engine.playSound(13, true);
            GameCanvas.clearHint();
            GameCanvas.clearScreen();
        }
    }

    public static void runGame(int mode, int layer){
        if(mode == 0){
            if(App.pauseIfBackPressed())
                return;
            // The screen below is updated every frame, covered or not.
            GameCanvas.dispatchScreenEvent(layer - 1, 0);
            if(layer == GameCanvas.stackTop){
                if(!runLoaded){
                    GameCanvas.pushScreen(13);
                    return;
                }
                if(!runOver){
                    // A key in mask 0x100248 moves one lane toward higher x, unless already at
                    // lane 2 or already moving toward higher x.
                    if((GameCanvas.keysPressed & 0x100248) != 0 && lane < 2 && targetX <= playerX){
                        playerSprite.setAnimation(2);
                        previousLane = lane;
                        targetX = laneX[++lane];
                    }
                    // Mask 0x80092 moves one lane toward lower x under the mirrored rules.
                    if((GameCanvas.keysPressed & 0x80092) != 0 && lane > 0 && targetX >= playerX){
                        playerSprite.setAnimation(3);
                        previousLane = lane;
                        targetX = laneX[--lane];
                    }
                    // Releasing the brake keys resets the animation. Otherwise speed 11 or more
                    // plays 4 then 5, and dropping below 11 from 5 plays 6 then returns to 0.
                    if((GameCanvas.keysReleased & 0x200100) != 0)
                        playerSprite.setAnimation(0);
                    else
                    if(speed >= 11){
                        if(playerSprite.animation == 0)
                            playerSprite.setAnimation(4);
                        else
                        if(playerSprite.animation == 4 && playerSprite.isFinished())
                            playerSprite.setAnimation(5);
                    } else
                    if(playerSprite.animation == 5)
                        playerSprite.setAnimation(6);
                    else
                    if(playerSprite.animation == 6 && playerSprite.isFinished())
                        playerSprite.setAnimation(0);
                    // A loss by lives waits until the hit blink has finished.
                    if(lives == 0 && hitTimer == 0){
                        endRunGame();
                        return;
                    }
                    if(playerX != targetX){
                        // Easing divisor falls with speed: 1-6 gives 6, 7-12 gives 5, 13-14 gives
                        // 4. At speed 4, moving from 64 to 96 first steps 32 / 6 = 5 pixels.
                        int divisor = 6 - (speed - 1) / 6;
                        playerX += (targetX - playerX) / divisor;
                        if(Math.abs(targetX - playerX) <= 8){
                            playerX = targetX;
                            playerSprite.setAnimation(0);
                        }
                    }
                    runFrames++;
                    distance += speed;
                    scroll += speed;
                    // scroll wraps at the 25-pixel tile height so the road tiles repeat.
                    if(scroll >= 25)
                        scroll -= 25;
                    updateObstacles();
                    // Holding a brake key drops speed by 2, never below 1, and restarts the
                    // acceleration wait.
                    if((GameCanvas.keysDown & 0x200100) != 0){
                        speed = Math.min(Math.max(speed - 2, 1), 14);
                        accelTimer = 0;
                        if(playerSprite.animation == 5)
                            playerSprite.setAnimation(6);
                        else
                            playerSprite.setAnimation(1);
                    } else{
                        // The wait index comes from accelDelays. While the hit cooldown runs, any
                        // increase that would pass speed 5 is undone.
                        int step = ((speed - 1) * 12) / 14;
                        int oldSpeed = speed;
                        if(accelTimer >= accelDelays[step]){
                            speed = Math.min(Math.max(speed + 1, 1), 14);
                            if(speed > 5 && hitTimer > 0)
                                speed = oldSpeed;
                            accelTimer = 0;
                        } else{
                            accelTimer++;
                        }
                    }
                    // A timeout or reaching the distance goal ends the run; endRunGame decides the
                    // outcome.
                    if(timeLeft <= 0 || distance >= runLengths[GameCanvas.minigameDifficulty]){
                        endRunGame();
                        return;
                    }
                    playerSprite.update();
                    // 83 ms per frame, so 60000 ms lasts about 723 frames.
                    timeLeft -= 83;
                    if(App.debugMode && (GameCanvas.keysDown & 0x400) != 0){
                        runWon = true;
                        stopRun();
                    }
                    if((GameCanvas.keysPressed & 0x4000) != 0){
                        GameCanvas.pushScreen(27);
                        return;
                    }
                } else{
                    App.playResultCue();
                    if((GameCanvas.keysPressed & 0x408020) != 0){
                        // After script 205, an unfinished trip to another location is redirected
                        // to the level's home location, and the loss is recorded.
                        if(MidletGame.scriptId == 205){
                            if(Engine.location != MidletGame.homeLocations[currentLevel - 1]){
                                GameCanvas.targetLocation = MidletGame.homeLocations[currentLevel - 1];
                                GameCanvas.locationLoaded = false;
                                GameCanvas.arrivalScriptChecked = false;
                            }
                            GameCanvas.lastLost = !runWon;
                        }
                        // Outside practice, 20 minutes of game time pass and the arrival script of
                        // targetLocation is set from the result.
                        if(!GameCanvas.practiceMode){
                            GameCanvas.setGameTime(GameCanvas.gameTime + 20);
                            if(runWon)
                                GameCanvas.arrivalScripts[GameCanvas.targetLocation] = GameCanvas.winScript;
                            else
                                GameCanvas.arrivalScripts[GameCanvas.targetLocation] = GameCanvas.loseScript;
                        }
                        GameCanvas.unlockAchievement(0, runWon);
                        if(GameCanvas.practiceMode)
                            GameCanvas.pushScreen(75);
                        else
                            GameCanvas.replaceTop(9);
                    }
                }
            }
        } else
        if(mode == 1){
            if(runLoaded){
                for(int i = 0; i < 7; i++){
                    // Seven road tiles 25 pixels apart, starting one tile above the top, are
                    // shifted down by scroll to animate the road.
                    roadSprite.setPosition(64, scroll + (i - 1) * 25);
                    roadsideSprite.setPosition(64, scroll + (i - 1) * 25);
                    roadSprite.paint(GameCanvas.graphics);
                    roadsideSprite.paint(GameCanvas.graphics);
                }

                playerSprite.setPosition(playerX, 120);
                // During the hit cooldown above frame 6, the player is drawn only on even frames.
                if(hitTimer > 6){
                    if((hitTimer & 1) == 0)
                        playerSprite.paint(GameCanvas.graphics);
                } else
                    playerSprite.paint(GameCanvas.graphics);
                if(currentPattern >= 0){
                    for(int i = 0; i < obstacleY.length; i++){
                        byte type;
                        if((type = patternTypes[currentPattern][i]) != -1){
                            // Obstacle screen y is the distance left to its road position; lane
                            // comes from slot i % 3.
                            int y = distance - obstacleY[i];
                            int laneIndex = i % 3;
                            obstacleSprites[type].setPosition(laneX[laneIndex], y);
                            int bounds[] = obstacleSprites[type].getBounds();
                            if(bounds[3] > 0 && bounds[2] < 160)
                                obstacleSprites[type].paint(GameCanvas.graphics);
                        }
                    }

                }
                // 18 distance markers sit at each 1/19 of the run length, e.g. every 421 units for
                // 8000. They are drawn while their screen y is within 0..188.
                for(int i = 1; i < 19; i++){
                    int y;
                    if((y = distance - i * (runLengths[GameCanvas.minigameDifficulty] / 19)) > 0 && y < 189){
                        markerSprite.setPosition(108, y);
                        markerSprite.paint(GameCanvas.graphics);
                    }
                }

                gaugeSprite.paint(GameCanvas.graphics);
                // Needle angle runs from 140 at speed 0 to 315 at speed 14. getCos returns
                // fixed-point values scaled by 4096, so >>12 gives a radius of 12 pixels.
                int needleX = 116 + ((MidletGame.getCos(140 + (speed * 175) / 14) * 12) >> 12);
                int needleY = 152 + ((MidletGame.getCos(90 - (140 + (speed * 175) / 14)) * 12) >> 12);
                GameCanvas.graphics.setColor(0xfff1e4);
                GameCanvas.graphics.drawLine(116, 152, needleX, needleY);
                GameCanvas.graphics.setColor(0x854ad);
                GameCanvas.graphics.fillRect(104, 122, 20, 9);
                GameCanvas.graphics.setColor(0xffffff);
                GameCanvas.graphics.drawRect(103, 121, 21, 10);
                // Whole seconds left are drawn in the box beside the gauge.
                int seconds = timeLeft / 1000;
                App.mainFont.drawString(GameCanvas.graphics, seconds + "", 114, 126, 0, 3);
                GameCanvas.graphics.setColor(0x854ad);
                GameCanvas.graphics.fillRect(104, 109, 20, 8);
                GameCanvas.graphics.setColor(0xffffff);
                GameCanvas.graphics.drawRect(103, 108, 21, 9);
                App.mainFont.drawString(GameCanvas.graphics, "x " + lives, 114, 113, 0, 3);
                // The progress bar is 120 pixels tall; distance 4000 of 8000 fills 60. The
                // indicator sprite rides its top.
                int progressHeight = (distance * 120) / runLengths[GameCanvas.minigameDifficulty];
                GameCanvas.graphics.setColor(0x25a0ff);
                GameCanvas.graphics.fillRect(4, 130 - progressHeight, 3, progressHeight);
                GameCanvas.graphics.setColor(0x854ad);
                GameCanvas.graphics.fillRect(4, 11, 3, 119 - progressHeight);
                GameCanvas.graphics.setColor(0xffffff);
                GameCanvas.graphics.drawRect(3, 10, 4, 120);
                indicatorSprite.setAnimation(1);
                indicatorSprite.setPosition(5, 130 - progressHeight);
                indicatorSprite.paint(GameCanvas.graphics);
                // Lane arrows blink on 2 of every 4 frames, and only once the current pattern has
                // passed the player.
                if(!runOver && (GameCanvas.frameCount & 3) < 2 && patternPassed){
                    boolean warn[] = new boolean[3];
                    int nearest[] = new int[3];
                    // Per lane, the smallest spawn offset of the upcoming pattern's obstacles,
                    // starting from the run length as a sentinel.
                    for(int k = 0; k < 3; k++){
                        nearest[k] = runLengths[GameCanvas.minigameDifficulty];
                        warn[k] = false;
                    }

                    for(int k = 0; k < 6; k++)
                        if(patternTypes[nextPattern][k] != -1 && nextObstacleY[k] < nearest[k % 3])
                            nearest[k % 3] = nextObstacleY[k];

                    // The two lanes with the nearest obstacles are marked. Lanes still at the
                    // sentinel are never picked, so at most two arrows appear.
                    for(int k = 0; k < 2; k++){
                        int min = runLengths[GameCanvas.minigameDifficulty];
                        int index = -1;
                        for(int j = 0; j < 3; j++)
                            if(nearest[j] < min){
                                index = j;
                                min = nearest[j];
                            }

                        if(index != -1){
                            warn[index] = true;
                            nearest[index] = runLengths[GameCanvas.minigameDifficulty];
                        }
                    }

                    // Arrows are drawn at the top of each marked lane that also holds an upcoming
                    // obstacle.
                    for(int k = 0; k < 3; k++)
                        if(laneWarning[k] && warn[k]){
                            indicatorSprite.setAnimation(0);
                            indicatorSprite.setPosition(laneX[k], 5);
                            indicatorSprite.paint(GameCanvas.graphics);
                        }

                }
            }
            if(layer == GameCanvas.stackTop){
                if(runOver){
                    GameCanvas.drawFrame(35, 62, 58, 36);
                    String s1 = runWon ? RhythmGame.getString(0, 62) : RhythmGame.getString(0, 63);
                    App.mainFont.drawWrapped(GameCanvas.graphics, s1, 64, 80, 50, 0, 0, 3);
                    GameCanvas.showSoftkeys(-1, 2);
                } else{
                    GameCanvas.showSoftkeys(3, -1);
                }
            }
        } else
        if(mode == 2){
            // A reset and a cleared runLoaded flag make the next update push the loader screen.
            resetRunGame();
            runLoaded = false;
            GameCanvas.pauseGame();
            GameCanvas.clearScreen();
        } else
        if(mode == 3){
            // Sprites are released individually. obstacleSprites must already exist from
            // loadRunGame's act 2.
            if(playerSprite != null){
                playerSprite.release();
                playerSprite = null;
            }
            for(int i = 0; i < 4; i++)
                if(obstacleSprites[i] != null){
                    obstacleSprites[i].release();
                    obstacleSprites[i] = null;
                }

            if(roadSprite != null){
                roadSprite.release();
                roadSprite = null;
            }
            if(roadsideSprite != null){
                roadsideSprite.release();
                roadsideSprite = null;
            }
            if(gaugeSprite != null){
                gaugeSprite.release();
                gaugeSprite = null;
            }
            if(indicatorSprite != null){
                indicatorSprite.release();
                indicatorSprite = null;
            }
            if(markerSprite != null){
                markerSprite.release();
                markerSprite = null;
            }
            GameCanvas.resumeGame();
            patternTypes = null;
            patternSpeeds = null;
            laneWarning = null;
        } else
        if(mode == 4)
            GameCanvas.pauseGame();
    }

    /**
     * Starts at distance 160 in the middle lane with 2 lives, speed 4 and 60 seconds, and reloads
     * patterns for the current difficulty. currentPattern -1 with patternCleared true makes the
     * first update spawn a pattern.
     */
    public static void resetRunGame(){
        GameCanvas.winCuePending = false;
        GameCanvas.lossCuePending = false;
        scroll = 0;
        lane = 1;
        targetX = laneX[lane];
        playerX = targetX;
        distance = 160;
        runFrames = 0;
        runOver = false;
        hitTimer = 0;
        currentPattern = -1;
        runWon = false;
        patternCleared = true;
        playerY = 120;
        accelTimer = 0;
        patternEntered = false;
        timeLeft = 60000;
        laneWarning = new boolean[3];
        lives = 2;
        speed = Math.min(Math.max(4, 1), 14);
        loadPatterns();
        if(playerSprite != null)
            playerSprite.setAnimation(0);
    }

    private static void stopRun(){
        // Speed 0 also parks the gauge needle at its start angle.
        speed = 0;
        runOver = true;
    }

    private static void updateObstacles(){
        if(currentPattern >= 0){
            // A pattern enters once any obstacle's lower half crosses the top edge, y + height / 2
            // > 0.
            if(!patternEntered){
                for(int i = 0; i < obstacleY.length; i++){
                    byte type;
                    if((type = patternTypes[currentPattern][i]) != -1){
                        int y = distance - obstacleY[i];
                        if(y + (obstacleHeights[type] >> 1) > 0){
                            patternEntered = true;
                            break;
                        }
                    }
                }

            } else
            if(!patternPassed){
                // Passed is recomputed each frame until every obstacle's screen y reaches 140.
                patternPassed = true;
                for(int i = 0; i < obstacleY.length; i++){
                    if(patternTypes[currentPattern][i] != -1){
                        int y = distance - obstacleY[i];
                        if(y < 140){
                            patternPassed = false;
                            break;
                        }
                    }
                }

            }
        }
        // Cleared is recomputed until every obstacle's top, y - height / 2, is at 160 or more,
        // below the screen.
        if(!patternCleared){
            patternCleared = true;
            for(int i = 0; i < obstacleY.length; i++){
                byte type = patternTypes[currentPattern][i];
                int y = distance - obstacleY[i];
                if(type != -1 && (y - (obstacleHeights[type] >> 1)) < 160){
                    patternCleared = false;
                    break;
                }
            }

        } else{
            // The first pattern is random; after that the pattern drawn as next becomes current,
            // and a new next is drawn.
            if(currentPattern < 0)
                currentPattern = GameCanvas.nextRandom(0, patternCount - 1);
            else
                currentPattern = nextPattern;
            nextPattern = GameCanvas.nextRandom(0, patternCount - 1);
            patternPassed = false;
            for(int i = 0; i < 3; i++)
                laneWarning[i] = false;

            for(int i = 0; i < 6; i++){
                if(patternTypes[nextPattern][i] != -1){
                    int laneIndex = i % 3;
                    laneWarning[laneIndex] = true;
                }
            }

            // Row 0 slots spawn 100 and row 1 slots 50 beyond the difficulty offset. On easy
            // (offset 70) their screen y starts at -170 and -120.
            for(int i = 0; i < obstacleY.length; i++){
                obstacleY[i] = distance + patternOffsets[GameCanvas.minigameDifficulty] + (3 - i / 3 - 1) * 50;
                nextObstacleY[i] = patternOffsets[GameCanvas.minigameDifficulty] + (3 - i / 3 - 1) * 50;
                // Next-pattern offsets add the obstacle height, so taller obstacles rank as nearer
                // for warnings.
                if(patternTypes[nextPattern][i] != -1)
                    nextObstacleY[i] += obstacleHeights[patternTypes[nextPattern][i]];
            }

            patternCleared = false;
            patternEntered = false;
        }
        // The player's box is 16 pixels wide around playerX and spans screen y 102 to 138.
        int left = playerX - 8;
        int right = left + 16;
        for(int i = 0; i < obstacleY.length; i++){
            byte type;
            if((type = patternTypes[currentPattern][i]) != -1){
                int y = distance - obstacleY[i];
                int laneIndex = i % 3;
                int obstacleLeft = laneX[laneIndex] - (obstacleWidths[type] >> 1);
                int obstacleRight = obstacleLeft + obstacleWidths[type];
                int obstacleTop = y - (obstacleHeights[type] >> 1);
                int obstacleBottom = obstacleTop + obstacleHeights[type];
                // The test reduces to interval overlap: right >= obstacleLeft, left <=
                // obstacleRight, obstacleTop <= 138 and obstacleBottom >= 102.
                if((left >= obstacleLeft || right >= obstacleLeft) && (left <= obstacleRight || right <= obstacleRight) && (102 >= obstacleTop || 138 >= obstacleTop) && (102 <= obstacleBottom || 138 <= obstacleBottom)){
                    blockTimer = -1;
                    blockingObstacle = -1;
                    blockingLaneX = -1;
                    // A lane change into an obstacle snaps the player back to the previous lane
                    // with no damage.
                    if(playerX != targetX && laneX[laneIndex] == targetX){
                        playerX = laneX[previousLane];
                        lane = previousLane;
                        targetX = laneX[previousLane];
                        blockingObstacle = i;
                    } else
                    if(102 < obstacleTop){
                        blockingObstacle = i;
                        blockingLaneX = laneX[laneIndex];
                        blockTimer = 15;
                    }
                    // Any other contact is a frontal hit: vibrate, lose a life unless the cooldown
                    // runs, drop to speed 1 and start the cooldown.
                    if(blockingObstacle < 0){
                        GameCanvas.vibrate();
                        if(lives > 0 && hitTimer == 0)
                            lives--;
                        speed = Math.min(Math.max(0, 1), 14);
                        hitTimer = 1;
                        accelTimer = -10;
                    }
                    playerSprite.setAnimation(0);
                    // Only the first overlapping slot is handled each frame.
                    break;
                }
            }
        }

        // Pattern speeds apply once the pattern has entered. While blockTimer is nonzero,
        // non-empty obstacles in the blocking lane at y 102 or below are held still, and all
        // others keep moving.
        if(patternEntered){
            if(blockTimer > 0)
                blockTimer--;
            for(int i = 0; i < obstacleY.length; i++)
                if(blockTimer == 0 || patternTypes[currentPattern][i] == -1 || laneX[i % 3] != blockingLaneX || distance - obstacleY[i] < 102){
                    obstacleY[i] += patternSpeeds[currentPattern][i];
                    // Next-pattern offsets advance at the next pattern's speeds so the warning
                    // order stays current.
                    nextObstacleY[i] += patternSpeeds[nextPattern][i];
                }

        }
        // The cooldown lasts 30 frames after a hit.
        if(hitTimer > 0){
            hitTimer++;
            if(hitTimer > 30)
                hitTimer = 0;
        }
    }

    /**
     * Resource 22, entry 3: an easy count byte, a hard count byte, then patterns of 12 bytes each
     * (six types, then six speeds). For difficulty 1 the cursor first advances 12 bytes for each
     * hard pattern.
     */
    private static void loadPatterns(){
        MidletGame.loadResource(22, false);
        byte data[] = MidletGame.readEntry(3);
        MidletGame.closeResource();
        int i = 0;
        byte easyCount = (byte)MidletGame.readU8(data, i++);
        byte hardCount = (byte)MidletGame.readU8(data, i++);
        if(GameCanvas.minigameDifficulty == 0)
            patternCount = easyCount;
        else{
            patternCount = hardCount;
            i += 12 * patternCount;
        }
        patternTypes = new byte[patternCount][];
        patternSpeeds = new byte[patternCount][];
        for(int j = 0; j < patternCount; j++){
            patternTypes[j] = new byte[6];
            patternSpeeds[j] = new byte[6];
            for(int k = 0; k < 6; k++)
                patternTypes[j][k] = (byte)MidletGame.readU8(data, i++);

            for(int k = 0; k < 6; k++)
                patternSpeeds[j][k] = (byte)MidletGame.readU8(data, i++);

        }

    }

    public static void endRunGame(){
        stopRun();
        // A win set by the debug key stands; otherwise the goal distance with at least one life is
        // needed, so a timeout loses.
        if(!runWon)
            runWon = distance >= runLengths[GameCanvas.minigameDifficulty] && lives != 0;
        if(runWon)
            GameCanvas.winCuePending = true;
        else
            GameCanvas.lossCuePending = true;
    }

    public static void loadRunGame(int act){
        // Act 0 does one step per call: -1 clears the engine, 0 opens resource 9 and the player, 1
        // to 5 build the HUD and road sprites, 6 to 9 each add one obstacle type, and 10 marks the
        // run loaded and pops.
        if(act == 0){
            if(runLoadStep == -1){
                Engine.clear();
            } else
            if(runLoadStep == 0){
                MidletGame.loadResource(9, true);
                playerSprite = new Sprite(6, true);
                playerSprite.setPosition(playerX, playerY);
                playerSprite.setAnimation(0);
                playerSprite.update();
            } else
            if(runLoadStep == 1){
                indicatorSprite = new Sprite(9, true);
            } else
            if(runLoadStep == 2){
                roadSprite = new Sprite(3, true);
                roadSprite.setPosition(64, 0);
                roadSprite.setAnimation(0);
                roadSprite.update();
            } else
            if(runLoadStep == 3){
                markerSprite = new Sprite(4, true);
                markerSprite.setPosition(0, 0);
                markerSprite.setAnimation(0);
                markerSprite.update();
            } else
            if(runLoadStep == 4){
                roadsideSprite = new Sprite(2, true);
                roadsideSprite.setPosition(64, 0);
                roadsideSprite.setAnimation(0);
                roadsideSprite.update();
            } else
            if(runLoadStep == 5){
                gaugeSprite = new Sprite(5, true);
                gaugeSprite.setPosition(128, 0xa0);
                gaugeSprite.setAnimation(0);
                gaugeSprite.update();
            } else
            if(runLoadStep >= 6 && runLoadStep < 10){
                obstacleSprites[obstacleLoadIndex] = new Sprite(obstacleSpriteIds[obstacleLoadIndex], true);
                obstacleSprites[obstacleLoadIndex].setPosition(0, 0);
                obstacleSprites[obstacleLoadIndex].setAnimation(0);
                obstacleSprites[obstacleLoadIndex].update();
                obstacleLoadIndex++;
            } else{
                runLoaded = true;
                GameCanvas.clearScreen();
                GameCanvas.popScreen();
            }
            runLoadStep++;
            return;
        }
        if(act == 1){
            // Progress is shown as step + 1 of 11.
            GameCanvas.drawProgress(runLoadStep + 1, 11);
            return;
        }
        if(act == 2){
            // Arrays are allocated here because load steps and freeing index into them.
            runLoadStep = -1;
            obstacleLoadIndex = 0;
            obstacleY = new int[6];
            nextObstacleY = new int[6];
            obstacleSprites = new Sprite[4];
            GameCanvas.showHint();
            return;
        }
        if(act == 3){
            Engine.playSound(13, true);
            GameCanvas.clearHint();
            GameCanvas.clearScreen();
            // Closes resource 9, opened at step 0.
            MidletGame.closeResource();
            return;
        }
    }

    public static void catchGame(int mode, int layer){
        if(mode == 0){
            if(App.pauseIfBackPressed())
                return;
            // While covered, the screen below updates once per needsRefresh request.
            if(layer != GameCanvas.stackTop && GameCanvas.needsRefresh){
                GameCanvas.dispatchScreenEvent(layer - 1, 0);
                GameCanvas.needsRefresh = false;
            }
            if(layer == GameCanvas.stackTop){
                if(GameCanvas.updateBelow)
                    GameCanvas.dispatchScreenEvent(layer - 1, 0);
                // catchLoaded is set only by loadCatchGame's last step, so until then each update
                // pushes screen 14.
                if(!catchLoaded){
                    GameCanvas.pushScreen(14);
                    return;
                }
                // The screen below keeps updating except during play.
                if(catchState != 1)
                    GameCanvas.updateBelow = true;
                switch(catchState){
                    case 0:
                        if((GameCanvas.keysPressed & 0x400020) != 0){
                            catchState = 1;
                            GameCanvas.fullRedraw = true;
                        }
                        break;

                    case 1:
                        // Play continues while more than one frame's 83 ms remains and the target
                        // score is not reached.
                        if(catchTimeLeft > 83 && score < catchTargets[GameCanvas.minigameDifficulty]){
                            // Easy scrollSpeed 69 gives 69 * 72 / 1000 = 4 pixels per frame, and
                            // hard 75 gives 5.
                            tick -= (scrollSpeed * 72) / 1000;
                            // The fly-off animation lasts 15 frames, then allows new catches.
                            if(catchAnim > 0){
                                catchAnim++;
                                if(catchAnim > 15){
                                    catchAnim = 0;
                                    caughtRow = -1;
                                }
                            }
                            // When the leftmost column's right edge reaches x 0, it drops out and
                            // any animation on it is cancelled.
                            if((tick + 36 * firstColumn + 5) <= 0){
                                firstColumn++;
                                catchAnim = 0;
                                caughtRow = -1;
                            }
                            // Items are checked in the first three columns only while no catch is
                            // animating.
                            if(caughtRow == -1){
                                // Each item is a 10-pixel square around (tick + 36 * col, 102 + 19
                                // * row).
                                int last = Math.min(firstColumn + 3, columnCounts[GameCanvas.minigameDifficulty]);
                                for(int col = firstColumn; col < last; col++){
                                    for(int row = 0; row < 3; row++){
                                        byte item;
                                        if((item = itemGrid[col][row]) == -1)
                                            continue;
                                        // The item is skipped unless it overlaps the catcher box,
                                        // x 7 to 13 and catcherY - 3 to + 3.
                                        if(tick + 36 * col - 5 < 7 && tick + 36 * col + 5 < 7)
                                            continue;
                                        if(tick + 36 * col - 5 > 13 && tick + 36 * col + 5 > 13)
                                            continue;
                                        if(102 + row * 19 - 5 < catcherY - 3 && 102 + row * 19 + 5 < catcherY - 3)
                                            continue;
                                        if(102 + row * 19 - 5 > catcherY + 3 && 102 + row * 19 + 5 > catcherY + 3)
                                            continue;
                                        // A good item starts the fly-off in its row; a bad one
                                        // vibrates and ends the game at once.
                                        score += itemScores[item];
                                        if(itemScores[item] < 0){
                                            GameCanvas.vibrate();
                                            endCatchGame();
                                        } else{
                                            catchAnim = 1;
                                            caughtRow = row;
                                        }
                                        // Stops scanning this column's rows; later columns are
                                        // still checked this frame.
                                        break;
                                    }

                                }

                            }
                            catchTimeLeft -= 83;
                            // Mask 0x40004 moves up a row and mask 0x200100 down, within rows
                            // 0..2. Each move restarts the glide from the current y.
                            if((GameCanvas.keysPressed & 0x40004) != 0){
                                if(catcherRow > 0){
                                    catcherRow--;
                                    moveStartY = catcherY;
                                    moveFrame = 0;
                                }
                            } else
                            if((GameCanvas.keysPressed & 0x200100) != 0 && catcherRow < 2){
                                catcherRow++;
                                moveStartY = catcherY;
                                moveFrame = 0;
                            }
                            if(App.debugMode && (GameCanvas.keysPressed & 0x400) != 0){
                                catchWon = true;
                                endCatchGame();
                            }
                            // The glide takes two frames: from 121 to row 0 (102) gives dy -19,
                            // then y 112, then 102.
                            if(catcherY != 102 + catcherRow * 19){
                                int dy = (102 + catcherRow * 19) - moveStartY;
                                moveFrame++;
                                catcherY = moveStartY + (dy * moveFrame) / 2;
                            }
                        } else{
                            // Time running out or reaching the target both end the game through
                            // endCatchGame.
                            endCatchGame();
                        }
                        break;

                    case 2:
                        App.playResultCue();
                        // On a key in mask 0x408020 the result records achievement 1. Practice
                        // mode pushes screen 75; otherwise the game screen is popped.
                        if((GameCanvas.keysPressed & 0x408020) != 0){
                            GameCanvas.unlockAchievement(1, catchWon);
                            if(GameCanvas.practiceMode){
                                GameCanvas.pushScreen(75);
                                break;
                            }
                            GameCanvas.popScreen();
                            // With screen 26 uncovered, the game returns into that scene: time
                            // passes, both actors animate from the result and the two units face
                            // each other. Otherwise the win or lose script is selected.
                            if(GameCanvas.screenStack[GameCanvas.stackTop] == 26){
                                GameCanvas.setGameTime(GameCanvas.gameTime + GameCanvas.actionMinutes[0]);
                                GameCanvas.actorSprites[MidletGame.slotA].setAnimation(12);
                                if(catchWon){
                                    Engine.playSound(11, false);
                                    GameCanvas.actorSprites[MidletGame.slotB].setAnimation(27);
                                } else
                                if(!GameCanvas.quitEarly){
                                    Engine.playSound(12, false);
                                    GameCanvas.actorSprites[MidletGame.slotB].setAnimation(28);
                                }
                                MidletGame.talkPhase = 2;
                                MidletGame.faceEachOther();
                            } else
                            if(catchWon)
                                GameCanvas.selectOption(GameCanvas.winScript);
                            else
                                GameCanvas.selectOption(GameCanvas.loseScript);
                        }
                        break;

                    default:
                        break;
                }
                if(catchState != 2 && (GameCanvas.keysPressed & 0x4000) != 0){
                    GameCanvas.pushScreen(27);
                    return;
                }
            }
        } else
        if(mode == 1){
            if(catchLoaded){
                // A screen 26 directly below is skipped, and the screen under it is painted
                // instead.
                if(GameCanvas.screenStack[layer - 1] != 26)
                    GameCanvas.dispatchScreenEvent(layer - 1, 1);
                else
                    GameCanvas.dispatchScreenEvent(layer - 2, 1);
                if(GameCanvas.stackTop == layer)
                    GameCanvas.graphics.setClip(0, 80, 128, 80);
                GameCanvas.graphics.setColor(0x854ad);
                GameCanvas.graphics.fillRect(0, 94, 128, 55);
                GameCanvas.graphics.setColor(0xffffff);
                GameCanvas.graphics.fillRect(0, 79, 128, 1);
                GameCanvas.graphics.fillRect(0, 92, 128, 2);
                GameCanvas.graphics.fillRect(0, 149, 128, 1);
                // Whole seconds left drive the timer text; each change of second redraws the
                // strip.
                int seconds = catchTimeLeft / 1000;
                if(score != shownCatchScore)
                    GameCanvas.scoreStripDirty = true;
                if(seconds != shownSeconds)
                    GameCanvas.scoreStripDirty = true;
                if(GameCanvas.scoreStripDirty){
                    GameCanvas.graphics.setColor(0x1f83ff);
                    GameCanvas.graphics.fillRect(0, 80, 128, 12);
                    App.mainFont.drawString(GameCanvas.graphics, RhythmGame.getString(0, 65) + score, 4, 83, 0, 0);
                    String s = RhythmGame.getString(0, 66) + catchTargets[GameCanvas.minigameDifficulty];
                    App.mainFont.drawString(GameCanvas.graphics, s, 64, 83, 0, 1);
                    App.mainFont.drawString(GameCanvas.graphics, RhythmGame.getString(0, 67) + seconds, 124, 83, 0, 8);
                    shownCatchScore = score;
                    shownSeconds = seconds;
                } else{
                    // Without a strip redraw, only the 2-pixel band at y 90 is refreshed.
                    GameCanvas.graphics.setColor(0x1f83ff);
                    GameCanvas.graphics.fillRect(0, 90, 128, 2);
                }
                GameCanvas.scoreStripDirty = false;
                switch(catchState){
                    case 0:
                        App.mainFont.drawWrapped(GameCanvas.graphics, RhythmGame.getString(0, 58), 64, 96, 122, 0, 0, 1);
                        // The start prompt blinks on 2 of every 4 frames.
                        if((GameCanvas.frameCount & 3) < 2)
                            App.mainFont.drawWrapped(GameCanvas.graphics, RhythmGame.getString(0, 70), 64, 147, 112, 0, 0, 33);
                        break;

                    case 1:
                        GameCanvas.graphics.setColor(0x80a4c4);
                        // Separators at y 112 and 131 lie midway between the row centres 102, 121
                        // and 140.
                        int lineY = 112;
                        for(int i = 0; i < 2; i++){
                            GameCanvas.graphics.fillRect(0, lineY, 128, 1);
                            lineY += 19;
                        }

                        int clipX = GameCanvas.graphics.getClipX();
                        int clipY = GameCanvas.graphics.getClipY();
                        int clipWidth = GameCanvas.graphics.getClipWidth();
                        int clipHeight = GameCanvas.graphics.getClipHeight();
                        GameCanvas.graphics.setClip(0, 92, 128, 58);
                        // Five columns from firstColumn are painted, clipped to the play band.
                        int last = Math.min(firstColumn + 5, columnCounts[GameCanvas.minigameDifficulty]);
                        for(int col = firstColumn; col < last; col++){
                            int x = tick + col * 36;
                            for(int row = 0; row < 3; row++){
                                byte item = itemGrid[col][row];
                                int y = 102 + row * 19;
                                if(item == -1)
                                    continue;
                                // The caught item flies off 5 pixels per frame: up for good types
                                // 0-1, down for bad types 2-3.
                                if(col == firstColumn && row == caughtRow){
                                    itemSprites[item].setPosition(x, y);
                                    int offsetY = -(catchAnim * 5);
                                    // Once the column has scrolled left of the catcher, the x
                                    // offset holds the item at x 10; at x 4 the offset is 6.
                                    int offsetX = 10 - x;
                                    if(10 < x)
                                        offsetX = 0;
                                    if(item >= 2)
                                        offsetY = -offsetY;
                                    itemSprites[item].setOffset(offsetX, offsetY);
                                    itemSprites[item].paint(GameCanvas.graphics);
                                } else
                                if(x > -5 && x < 133){
                                    itemSprites[item].setPosition(x, y);
                                    itemSprites[item].paint(GameCanvas.graphics);
                                }
                            }

                        }

                        catcherSprite.setPosition(10, catcherY);
                        catcherSprite.paint(GameCanvas.graphics);
                        GameCanvas.graphics.setClip(clipX, clipY, clipWidth, clipHeight);
                        break;

                    case 2:
                        String s2 = catchWon ? RhythmGame.getString(0, 62) : RhythmGame.getString(0, 63);
                        App.mainFont.drawString(GameCanvas.graphics, s2, 64, 121, 0, 3);
                        break;

                    default:
                        break;
                }
            }
            GameCanvas.drawFooterBar(0);
            if(layer == GameCanvas.stackTop){
                GameCanvas.graphics.setClip(0, 0, 128, 160);
                switch(catchState){
                    case 0:
                    case 1:
                        GameCanvas.showSoftkeys(3, -1);
                        break;

                    case 2:
                        GameCanvas.showSoftkeys(-1, 2);
                        break;

                    default:
                        break;
                }
            }
        } else
        if(mode == 2){
            // itemSprites is allocated here because the load steps fill it.
            catchLoaded = false;
            resetCatchGame();
            itemSprites = new Sprite[4];
            GameCanvas.pauseGame();
            GameCanvas.clearScreen();
            GameCanvas.fullRedraw = true;
        } else
        if(mode == 3){
            // Freeing releases every sprite and returns unit 0, and the partner if any, to their
            // saved positions; partnerUnit goes back to -1.
            for(int i = 0; i < 4; i++)
                if(itemSprites[i] != null){
                    itemSprites[i].release();
                    itemSprites[i] = null;
                }

            if(catcherSprite != null){
                catcherSprite.release();
                catcherSprite = null;
            }
            GameCanvas.resumeGame();
            itemGrid = null;
            GameCanvas.restoreUnitPosition(0);
            GameCanvas.refreshUnit(0);
            if(partnerUnit != -1){
                GameCanvas.restoreUnitPosition(partnerUnit);
                GameCanvas.refreshUnit(partnerUnit);
            }
            partnerUnit = -1;
        } else
        if(mode == 4){
            GameCanvas.pauseGame();
            // On resume the strip, the screen below and the full frame are all redrawn.
            GameCanvas.scoreStripDirty = true;
            GameCanvas.updateBelow = true;
            GameCanvas.fullRedraw = true;
        }
    }

    public static void resetCatchGame(){
        GameCanvas.winCuePending = false;
        GameCanvas.lossCuePending = false;
        catchAnim = 0;
        caughtRow = -1;
        score = 0;
        catchWon = false;
        // Column 0 starts at x 132, just right of the 128-pixel screen.
        tick = 132;
        catcherRow = 1;
        catcherY = 102 + catcherRow * 19;
        catchTimeLeft = catchDurations[GameCanvas.minigameDifficulty] * 1000;
        firstColumn = 0;
        // Track length covers the start gap plus all columns. Easy is 132 + 40 * 36 = 1572, so
        // scrollSpeed is 1572 / 23 + 1 = 69.
        int trackLength = 132 + columnCounts[GameCanvas.minigameDifficulty] * 36;
        scrollSpeed = trackLength / catchDurations[GameCanvas.minigameDifficulty] + 1;
        generateItems();
        catchState = 0;
        shownCatchScore = -1;
        shownSeconds = -1;
        GameCanvas.scoreStripDirty = true;
        GameCanvas.updateBelow = true;
        // The partner is the first unit from 1 to 7 with flag 2; unit 0 is skipped.
        for(int k = 0; k < 8; k++)
            if(k != 0 && GameCanvas.hasUnitFlag(k, 2)){
                partnerUnit = k;
                break;
            }

        GameCanvas.saveUnitPosition(0);
        // Unit 0's position is saved and then set from the table for the current location.
        GameCanvas.unitX[0] = catcherPositions[Engine.location][0];
        GameCanvas.unitY[0] = catcherPositions[Engine.location][1];
        GameCanvas.actorSprites[0].setAnimation(25);
        GameCanvas.actorSprites[0].setFlag(0x100000, true);
        if(partnerUnit != -1){
            GameCanvas.saveUnitPosition(partnerUnit);
            GameCanvas.unitX[partnerUnit] = partnerPositions[Engine.location][0];
            GameCanvas.unitY[partnerUnit] = partnerPositions[Engine.location][1];
            // A partner placed right of unit 0 gets flag 1 set.
            if(GameCanvas.unitX[partnerUnit] > GameCanvas.unitX[0])
                GameCanvas.actorSprites[partnerUnit].setFlag(1, true);
            GameCanvas.actorSprites[partnerUnit].setAnimation(25);
            GameCanvas.actorSprites[partnerUnit].setFlag(0x100000, true);
        }
    }

    public static void endCatchGame(){
        // A debug win stands; otherwise the target score decides the result.
        if(!catchWon)
            catchWon = score >= catchTargets[GameCanvas.minigameDifficulty];
        // Ending from the intro state marks an early quit, which also picks animation 12 on a
        // loss.
        if(catchState == 0)
            GameCanvas.quitEarly = true;
        catchState = 2;
        GameCanvas.actorSprites[0].setFlag(0x100000, false);
        if(catchWon){
            GameCanvas.winCuePending = true;
            GameCanvas.actorSprites[0].setAnimation(12);
            if(partnerUnit != -1)
                GameCanvas.actorSprites[partnerUnit].setAnimation(12);
        } else{
            GameCanvas.lossCuePending = true;
            if(GameCanvas.quitEarly)
                GameCanvas.actorSprites[0].setAnimation(12);
            else
                GameCanvas.actorSprites[0].setAnimation(26);
            if(partnerUnit != -1)
                GameCanvas.actorSprites[partnerUnit].setAnimation(12);
        }
    }

    private static void generateItems(){
        int count = columnCounts[GameCanvas.minigameDifficulty];
        itemGrid = new byte[count][3];
        // Columns below count / 8 hold one item and those below five times that hold two; the rest
        // hold three. Easy 40 gives single columns 0-4, double columns 5-24 and triple columns
        // 25-39.
        int singleColumns = count / 8;
        int doubleColumns = singleColumns * 5;
        int previousRow = 0;
        for(int k = 0; k < count; k++){
            int row = GameCanvas.nextRandom(0, 2);
            // A good item never jumps straight between rows 0 and 2 across neighbouring columns;
            // such a row becomes 1.
            if((row == 0 && previousRow == 2) || (row == 2 && previousRow == 0))
                row = 1;
            if(k < singleColumns){
                // The first five single columns hold only good types 0-1; later ones may hold any
                // type.
                itemGrid[k][row] = k < 5 ? (byte)GameCanvas.nextRandom(0, 1) : (byte)GameCanvas.nextRandom(0, 3);
                for(int j = 0; j < 3; j++)
                    if(j != row)
                        itemGrid[k][j] = -1;

                previousRow = row;
            } else
            if(k < doubleColumns){
                itemGrid[k][row] = (byte)GameCanvas.nextRandom(0, 1);
                int otherRow;
                // A second row equal to the good row shifts to the next row.
                if((otherRow = GameCanvas.nextRandom(0, 2)) == row){
                    otherRow++;
                    otherRow %= 3;
                }
                itemGrid[k][otherRow] = (byte)GameCanvas.nextRandom(2, 3);
                // (6 - row - otherRow) % 3 gives the third row: rows 0 and 2 give 1, rows 1 and 2
                // give 0.
                itemGrid[k][(6 - row - otherRow) % 3] = -1;
                previousRow = row;
            } else{
                // Triple columns put a good item in one row and bad items in both others.
                itemGrid[k][row] = (byte)GameCanvas.nextRandom(0, 1);
                for(int j = 0; j < 3; j++)
                    if(j != row)
                        itemGrid[k][j] = (byte)GameCanvas.nextRandom(2, 3);

                previousRow = row;
            }
        }
    }

    public static void loadCatchGame(int act){
        if(act == 0){
            // Act 2 sets the counter to -1, so the first act-0 call only advances it. Step 0 opens
            // resource 9 and the catcher, steps 1-4 load item sprites 11-14 for types 0-3, and
            // step 5 marks the game loaded.
            if(catchLoadStep != -1){
                if(catchLoadStep == 0){
                    MidletGame.loadResource(9, true);
                    catcherSprite = new Sprite(15, true);
                    catcherSprite.setAnimation(currentLevel - 1);
                } else
                if(catchLoadStep >= 1 && catchLoadStep <= 4){
                    itemSprites[catchLoadStep - 1] = new Sprite(11 + catchLoadStep - 1, true);
                } else{
                    catchLoaded = true;
                    GameCanvas.clearScreen();
                    GameCanvas.popScreen();
                }
            }
            catchLoadStep++;
            return;
        }
        if(act == 1){
            // Progress is shown as step + 1 of 6.
            GameCanvas.drawProgress(catchLoadStep + 1, 6);
            return;
        }
        if(act == 2){
            catchLoadStep = -1;
            GameCanvas.showHint();
            return;
        }
        if(act == 3){
            Engine.playSound(13, true);
            GameCanvas.clearHint();
            GameCanvas.clearScreen();
            // Closes resource 9, opened at step 0.
            MidletGame.closeResource();
            return;
        }
    }
}
