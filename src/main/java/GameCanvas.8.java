import javax.microedition.lcdui.Canvas;

/**
 * Game canvas. Among the rest of the game it holds the unit logic: per-unit
 * movement and steering, collision checks between units, the per-unit state
 * machine, and saving and restoring unit positions.
 */
public final class GameCanvas extends Canvas implements Runnable
{
    public static Minigames mapRenderer;

    public static int keyState;
    public static int heldKeys;
    public static int gameState2;
    public static boolean busy = false;
    public Thread thread = null;
    public static boolean paused;
    public static int cursorIndex;

    public static int actionCodes[] = new int[8];
    public static int stackTop = 0;
    public static String titleText;
    public static String messageText;
    public static boolean initialized = false;

    public static Sprite cursorSprite;
    public static boolean soundOn = false;
    public static short layoutData[];
    public static boolean menuVisible;
    public static Sprite cursorSprite2;
    public static boolean repaintNeeded;
    public static boolean inputLocked;
    public static boolean dialogOpen;
    public static final int UNIT_CORRECT = 9;

    public static byte keyBuffer[] = new byte[5];

    public static int clockX;
    public static int clockY;
    public static int viewX;
    public static int viewY;
    public static int viewWidth;
    public static int viewHeight;
    public static int scrollX;
    public static int scrollY;
    public static short selectedItem;
    public static boolean forceAttack;
    public static boolean cutscene;

    public static short iconXs[] =
    {
        59,
        48,
        62,
        5,

        106,
        47,
        103
    };

    public static int gameTime;

    private static final int CALL_MAX_DURATION = 5;

    private static final int MAX_UNITS_SIM = 8;
    private static final int KEYPRESS_TIMER_COOLDOWN = 15000;
    private static final int DELAY_FIXED_VLIMIT = 5000;
    private static final int STATE_INIT = 2;

    public static int directionOffsets[] =
    {
        1, 0, 0, -1, -1, 0, 0,
        1
    };
    public static byte DEFAULT_VELOCITIES[] =
    {
        0, 0,
        0, 0,
        0, 0,
        0, 0,
        80, 0,
        0, -80,
        -80, 0,
        0, 80,
        80, 80,
        80, -80,
        -80, -80,
        -80, 80
    };

    public static Sprite unitSprites[] = new Sprite[8];
    public static int slotOwner[] = new int[8];
    public static int x[] = new int[8];
    public static int y[] = new int[8];
    public static int unitSpeedScale[] = new int[8];
    public static int unitVelX[] = new int[8];
    public static int unitVelY[] = new int[8];
    public static int unitGroupA[] = new int[8];
    public static int pendingTimes[] = new int[8];
    public static byte pendingSlots[] = new byte[8];
    public static byte unitDirections[][] = new byte[8][];
    public static boolean unitFrozen[] = new boolean[8];
    public static int unitPriority[] = new int[8];
    public static int unitLastTarget[] = new int[8];
    public static int unitKind[] = new int[8];
    public static int unitDelay[] = new int[8];
    public static int unitDeltaX[] = new int[8];
    public static int unitDeltaY[] = new int[8];
    public static int unitIds[] = new int[8];
    public static int callDeadline[] = new int[8];
    public static int unitSavedX[] = new int[8];
    public static int unitSavedY[] = new int[8];
    public static int unitSavedHeading[] = new int[8];
    public static int unitSavedState[] = new int[8];
    public static boolean unitSaved[] = new boolean[8];
    public static int cachedId;
    public static boolean autoMode;
    public static int spawnTimer;
    public static int attackTimer;
    public static int unitState[] = new int[8];

    /**
     * Moves one active unit: the player from the held keys, other units towards
     * the clock position or along their waypoint path.
     */
    private static void updateUnit(int id)
    {
        int mx, my;
        mx = my = 0;
        if(hasUnitFlag(id, 32))
        {
            steerUnit(id, 0, 0);
            return;
        }
        if(id == 0)
        {
            // Each mask groups several key bits for one direction. Left is tested before right and
            // up before down, so opposite keys do not cancel each other.
            if((keyState & 0x80092) != 0)
                mx--;
            else
            if((keyState & 0x100248) != 0)
                mx++;
            if((keyState & 0x4000e) != 0)
                my--;
            else
            if((keyState & 0x200380) != 0)
                my++;
            steerUnit(id, mx, my);
            return;
        }

        if(hasUnitFlag(id, 4))
        {
            setUnitFacing(id, 0);
            unitDelay[id] = 3000;
            return;
        }

        if(unitIds[id] == -1)
            return;

        // Each update subtracts 83 from the unit's timers, and the other timers in this file work
        // the same way. A stored delay of 3000 lasts about 37 updates.
        unitDelay[id] -= 83;
        if(unitDelay[id] > 0 && !hasUnitFlag(id, 8))
        {
            resetAnimation(id);
            return;
        }
        if(hasUnitFlag(id, 64))
        {
            int tx = clockX;
            int ty = clockY;
            unitDeltaX[id] = tx - x[id];
            unitDeltaY[id] = ty - y[id];
            if(unitDeltaX[id] > 0)
                mx += directionOffsets[0];
            else
                if(unitDeltaX[id] < 0)
                    mx += directionOffsets[4];
            if(unitDeltaY[id] > 0)
                my += directionOffsets[7];
            else
                if(unitDeltaY[id] < 0)
                    my += directionOffsets[3];
            // When the unit is within 4 pixels of the clock position, flag 2 is cleared.
            if(Math.abs(x[id] - tx) <= 4 && Math.abs(y[id] - ty) <= 4)
                setUnitFlag(id, 2, false);
            steerUnit(id, mx, my);
            return;
        }
        if(unitLastTarget[id] != unitKind[id] || hasUnitFlag(id, 512))
        {
            // A negative waypoint index is clamped to 0 before it is used as an array offset.
            if(unitKind[id] < 0)
                unitKind[id] = 0;
            // Paths are stored as triples per waypoint. The first two bytes are read as unsigned x
            // and y, so coordinates run from 0 to 255.
            unitDeltaX[id] = (Engine.paths[unitIds[id]][unitKind[id] * 3 + 0] & 0xff) - x[id];
            unitDeltaY[id] = (Engine.paths[unitIds[id]][unitKind[id] * 3 + 1] & 0xff) - y[id];
            if(unitDeltaX[id] > 0)
                mx += directionOffsets[0];
            else
                if(unitDeltaX[id] < 0)
                    mx += directionOffsets[4];
            if(unitDeltaY[id] > 0)
                my += directionOffsets[7];
            else
                if(unitDeltaY[id] < 0)
                    my += directionOffsets[3];
            // Arriving within 2 pixels marks the waypoint as reached and starts a
            // DELAY_FIXED_VLIMIT wait before the next one is chosen.
            if(Math.abs(x[id] - (Engine.paths[unitIds[id]][unitKind[id] * 3 + 0] & 0xff)) <= 2 && Math.abs(y[id] - (Engine.paths[unitIds[id]][unitKind[id] * 3 + 1] & 0xff)) <= 2)
            {
                unitDelay[id] = DELAY_FIXED_VLIMIT;
                unitLastTarget[id] = unitKind[id];
                setUnitFlag(id, 512, false);
            }
            steerUnit(id, mx, my);
            return;
        }
        int len = Engine.paths[unitIds[id]].length / 3;
        // The unit advances to the next waypoint. At the last one it turns back one step, so a
        // path of one waypoint gives index -1, which is clamped above.
        int next = unitKind[id] != len - 1 ? unitKind[id] + 1 : unitKind[id] - 1;
        if(!hasUnitFlag(id, 8))
        {
            unitKind[id] = next;
            return;
        }
        // With flag 8 set the unit walks its path backwards. At index 0 flag 64 is set, which
        // switches the unit to heading for the clock position.
        if(!hasUnitFlag(id, 64))
        {
            if(unitKind[id] == 0)
                setUnitFlag(id, 64, true);
            else
                unitKind[id]--;
        }
    }

    private static void steerUnit(int id, int mx, int my)
    {
        if(unitFrozen[id])
            return;
        if(mx == 0 && my == 0 && (unitSprites[id].animation == 32 || unitSprites[id].animation == 33))
            return;
        // Animation ids 4-7 are straight moves (right, up, left, down) and 8-11 are diagonals.
        // They match the rows of DEFAULT_VELOCITIES.
        int d = 0;
        if(mx == 0)
        {
            if(my == 0)
                d = unitSprites[id].animation % 4;
            else
                d = my >= 0 ? 7 : 5;
        } else
        if(my == 0)
            d = mx >= 0 ? 4 : 6;
        else
            if(mx < 0)
            {
                if(my < 0)
                    d = 10;
                else
                    d = 11;
            } else
                if(my < 0)
                    d = 9;
                else
                    d = 8;
        // Velocity and animation are only reset when the direction changes, so a held direction
        // does not restart the animation every update.
        if(d != unitSprites[id].animation)
        {
            // The table holds an x,y pair per direction, so index d<<1 is the x value and the next
            // byte the y value. Shifting by 12 and later by 16 divides by 16: 80<<12 = 327680, and
            // 327680>>16 = 5 pixels per update.
            unitVelX[id] = DEFAULT_VELOCITIES[d << 1 + 0] << 12;
            unitVelY[id] = DEFAULT_VELOCITIES[(d << 1) + 1] << 12;
            unitSprites[id].setAnimation(d);
            unitSprites[id].setFrame(1, false);
        }
        mx = unitVelX[id] >> 16;
        my = unitVelY[id] >> 16;
        // Other units move at three quarters of the player's speed
        if(id != 0)
        {
            // For example, 5 pixels becomes 3*5>>2 = 3 pixels.
            mx = 3 * mx >> 2;
            my = 3 * my >> 2;
        }
        // Other units never step past their target
        if(id != 0)
        {
            if(unitDeltaX[id] < 0)
                mx = mx >= unitDeltaX[id] ? mx : unitDeltaX[id];
            else
                mx = mx <= unitDeltaX[id] ? mx : unitDeltaX[id];
            if(unitDeltaY[id] < 0)
                my = my >= unitDeltaY[id] ? my : unitDeltaY[id];
            else
                my = my <= unitDeltaY[id] ? my : unitDeltaY[id];
        }
        // Remember the position to see afterwards whether the unit moved
        if(id != 0)
        {
            unitDeltaX[id] = x[id];
            unitDeltaY[id] = y[id];
        }
        // Equal nonzero x and y steps, such as 5 and 5 from a diagonal velocity, take the diagonal
        // path. Anything else is moved one axis at a time.
        if(mx != 0 && Math.abs(my) == Math.abs(mx))
            moveDiagonal(id, mx, my);
        else
        {
            moveAlongX(id, mx, 0);
            moveAlongY(id, my, 0);
        }
        // unitDeltaX/Y hold the position from before the move here. If the unit did not move it
        // falls back to standing, and it waits 2000 before trying again unless it has just reached
        // its waypoint.
        if(id != 0 && unitDeltaX[id] == x[id] && unitDeltaY[id] == y[id])
        {
            unitSprites[id].setAnimation(unitSprites[id].animation % 4);
            if(unitLastTarget[id] != unitKind[id])
                unitDelay[id] = 2000;
        }
    }

    private static void moveDiagonal(int id, int mx, int my)
    {
        if(mx == 0 || my == 0)
            return;
        int oldx = x[id];
        int oldy = y[id];
        // A diagonal step moves 2 pixels in x for every 1 pixel in y. A y distance above 1 is
        // halved first, so my = 5 gives 2 steps and a total move of 4 in x and 2 in y.
        int nx = mx > 0 ? 2 : -2;
        int ny = my > 0 ? 1 : -1;
        if(Math.abs(my) > 1)
            my >>= 1;
        for(; my != 0; my -= ny)
        {
            // Two probe points are checked: one near the vertical edge on the y side, then one at
            // the leading side in x (5 right or 6 left of the unit's x). The loop stops at the
            // first step that hits a wall or a unit, and the unit keeps the position it had
            // reached.
            int dx = my >= 0 ? oldx + nx : (oldx + nx) - 1;
            int dy = my >= 0 ? (oldy + ny) + 2 : (oldy + ny) - 3;
            if(!Engine.isWalkable(dx, dy))
                break;
            dx = mx >= 0 ? 5 + (oldx + nx) : (oldx + nx) - 6;
            dy = mx >= 0 ? oldy + ny : oldy + ny;
            if(!Engine.isWalkable(dx, dy))
                break;
            if(findBlockingUnit(id, nx, ny) != -1)
                break;
            oldx += nx;
            oldy += ny;
        }

        x[id] = oldx;
        y[id] = oldy;
    }

    /**
     * Moves the unit left/right one pixel at a time while its three collision
     * points stay walkable and no other unit is in the way. The player slides
     * around obstacles and units that stop it.
     */
    private static void moveAlongX(int id, int mx, int turns)
    {
        if(mx == 0)
            return;
        boolean frontFree = true;
        boolean upperFree = true;
        int blocker = -1;
        //Unit Heading Direction
        int step = mx > 0 ? 1 : -1;
        int oldx = x[id];
        for(; mx != 0; mx -= step)
        {
            frontFree = true;
            //Upper, lower and leading collision points, then other units
            if(!(upperFree = Engine.isWalkable((oldx + step) - 1, y[id] - 3))
                    || !Engine.isWalkable(oldx + step, y[id] + 2)
                    || !(frontFree = Engine.isWalkable((mx < 0 ? oldx - 6 : oldx + 5) + step, y[id]))
                    || (blocker = findBlockingUnit(id, step, 0)) != -1)
                break;
            oldx += step;
        }
        /*
         * If the unit cannot move to any new X coordinate four times in a row, stop recursively trying
         * to move it along the X axis.
         */
        if(oldx == x[id])
        {
            if(++turns >= 4)
                return;
        } else
            turns = 0;
        x[id] = oldx;
        //The player was stopped before covering the whole distance
        if(id == 0 && mx != 0)
            if(blocker != -1)
            {
                // The player is nudged one pixel in y away from the blocking unit, then the
                // remaining x distance is retried.
                int cy = y[id] - y[blocker] < 0 ? -1 : 1;
                moveAlongY(id, cy, 4);
                moveAlongX(id, mx, turns);
            } else
            {
                int v;
                if(!frontFree)
                {
                    int ahead = mx < 0 ? oldx - 6 : oldx + 5;
                    // If the tile ahead and the tile one step further have the same high byte, the
                    // diagonal goes against mx's sign, otherwise with it.
                    v = Engine.getTile(ahead + step, y[id]) >> 8 == Engine.getTile(ahead, y[id]) >> 8 ? -mx : mx;
                } else
                if(!upperFree)
                    v = Math.abs(mx);
                else
                    v = -Math.abs(mx);
                // moveDiagonal gets the x direction as its mx and the slide distance v as its my.
                moveDiagonal(id, step, v);
            }
    }

    /**
     * Moves the unit up/down one pixel at a time while its three collision
     * points stay walkable and no other unit is in the way. The player slides
     * around obstacles and units that stop it.
     */
    private static void moveAlongY(int id, int val, int recurse)
    {
        if(val == 0)
            return;
        boolean edgeFree = true;
        boolean leftFree = true;
        int blocker = -1;
        int step = val > 0 ? 1 : -1;
        int oldy = y[id];
        for(; val != 0; val -= step)
        {
            // The left (-6) and right (+5) corners and the leading edge point must all be walkable
            // for each pixel step.
            leftFree = Engine.isWalkable(x[id] - 6, oldy + step);
            boolean rightFree = Engine.isWalkable(x[id] + 5, oldy + step);
            edgeFree = Engine.isWalkable(val < 0 ? x[id] - 1 : x[id], (val < 0 ? oldy - 3 : oldy + 2) + step);
            blocker = findBlockingUnit(id, 0, step);
            if(!leftFree || !rightFree || !edgeFree || blocker != -1)
                break;
            oldy += step;
        }
        if(oldy == y[id])
        {
            if(++recurse >= 4)
                return;
        } else
            recurse = 0;
        y[id] = oldy;
        if(id == 0 && val != 0)
        {
            int nx2;

            if(blocker != -1)
            {
                // Same as the x case with the axes swapped: one pixel along x away from the
                // blocker, then the rest of the y distance again.
                nx2 = x[id] - x[blocker] < 0 ? -1 : 1;
                moveAlongX(id, nx2, 4);
                moveAlongY(id, val, recurse);
            }
            else
            {
                if(!edgeFree)
                {
                    int ex = val < 0 ? x[id] - 1 : x[id];
                    int ey = val < 0 ? oldy - 3 : oldy + 2;
                    if(Engine.getTile(ex, ey + step) >> 8 == Engine.getTile(ex, ey) >> 8)
                        nx2 = val > 0 ? -1 : 1;
                    else
                        nx2 = val > 0 ? 1 : -1;
                } else
                if(!leftFree)
                {
                    nx2 = 1;
                } else
                {
                    nx2 = -1;
                }
                moveDiagonal(id, nx2, val);
            }
        }
    }

    public static void resetAnimation(int id)
    {
        if(unitSprites[id] != null)
            switch(unitSprites[id].animation)
            {
            default:
                break;

            case 4:
            case 5:
            case 8:
            case 9:
                unitSprites[id].setAnimation(0);
                break;

            case 6:
            case 7:
            case 10:
            case 11:
                unitSprites[id].setAnimation(2);
                break;
            }
    }

    public static void saveUnitPosition(int id)
    {
        // Only the first save counts until a restore clears it. Repeated saves do not overwrite
        // the stored position.
        if(!unitSaved[id])
        {
            unitSavedX[id] = x[id];
            unitSavedY[id] = y[id];
            if(unitSprites[id] != null)
                unitSavedHeading[id] = unitSprites[id].heading;
            unitSaved[id] = true;
        }
    }

    public static void restoreUnitPosition(int id)
    {
        if(unitSaved[id])
        {
            x[id] = unitSavedX[id];
            y[id] = unitSavedY[id];
            if(unitSprites[id] != null)
                unitSprites[id].heading = unitSavedHeading[id];
            unitSaved[id] = false;
        }
    }

    public static void clearVelocity(int id)
    {
        unitVelX[id] = 0;
        unitVelY[id] = 0;
    }

    public static void initUnits()
    {
        // Entry 1 holds 5 bytes per unit, 40 in all: a byte that sets flag 16 when it is zero,
        // then the unit's four direction bytes for the day quarters.
        byte data[] = MidletGame.readEntry(1);
        int offset = 0;
        for(int i = 0; i < 8; i++)
        {
            unitSpeedScale[i] = 1;
            unitIds[i] = -1;
            slotOwner[i] = -1;
            unitFrozen[i] = false;
            unitGroupA[i] = -1;
            pendingTimes[i] = -1;
            pendingSlots[i] = -1;
            callDeadline[i] = -1;
            unitSaved[i] = false;
            setUnitFlag(i, 16, data[offset] == 0);
            offset++;
            unitDirections[i] = new byte[4];
            System.arraycopy(data, offset, unitDirections[i], 0, 4);
            offset += unitDirections[i].length;
            initUnitState(i, STATE_INIT);
        }

        // The raw entry is dropped once it has been copied, so initUnits cannot run a second time
        // without the entry being read again.
        MidletGame.entryData[1] = null;
    }

    private static int findBlockingUnit(int unit1, int mx, int my)
    {
        int unit2;
        // The player is checked against every unit with flag 2. Other units are only checked
        // against the player, so they can pass through each other.
        if(unit1 == 0)
        {
            for(unit2 = 0; unit2 < MAX_UNITS_SIM; unit2++)
                if(hasUnitFlag(unit2, 2) && !isBlocked(unit1, unit2, mx, my))
                    return unit2;

        } else
        if(!isBlocked(unit1, unit2 = 0, mx, my))
            return unit2;
        return -1;
    }

    private static boolean isBlocked(int unit1, int unit2, int mx, int my)
    {
        // A return of true here means "no collision". A unit never blocks itself, and a unit with
        // flag 1024 never collides.
        if(unit1 == unit2 || hasUnitFlag(unit1, 1024))
            return true;
        int diffx = (x[unit1] + mx) - x[unit2];
        int diffy = (y[unit1] + my) - y[unit2];
        // wx/wy are true when the step moves away from the other unit on that axis.
        boolean wx = diffx < 0 ? mx < 0 : mx > 0;
        boolean wy = diffy < 0 ? my < 0 : my > 0;
        // A collision needs the moved position within 12 pixels in x and 6 in y, with no movement
        // away on either axis. A unit that is overlapping can still step out.
        if(Math.abs(diffx) <= 12 && Math.abs(diffy) <= 6 && !wx && !wy)
            return false;
        else
            return true;
    }

    public static boolean canReach(int self, int target)
    {
        // The checks run in order and the first one that decides wins. The player always reaches,
        // unit 7 and the unit equal to currentLevel never do, then cachedId, the pair table and
        // the slot state are tried before the timed direction.
        if(self == 0)
            return true;
        if(self == 7 || self == Minigames.currentLevel)
            return false;
        if(cachedId == self)
            return true;
        if(MidletGame.active)
            return false;
        int v = Minigames.comparePair(self, target);
        if(v == 1)
            return true;
        if(v == 2)
            return false;
        v = checkSlotState(self, target);
        if(v == 1)
            return true;
        if(v == 2)
            return false;
        int heading = getDirection(self, gameTime);
        int partner = Minigames.findPairPartner(self, heading);
        int slot = findOtherSlot(self, heading);
        // A pair partner's schedule takes precedence over another slot's. -2 in a schedule matches
        // any target.
        if(partner != -1)
            heading = getDirection(partner, gameTime);
        else
        if(slot != -1)
            heading = getDirection(slot, gameTime);
        if(heading == target || heading == -2)
            return true;
        else
            return false;
    }

    private static int getDirection(int id, int time)
    {
        // The clock wraps every 1440 and is split into four quarters of 360, one for each of the 4
        // bytes in unitDirections. For example, time 1500 wraps to 60, which gives index 0.
        time %= 1440;
        int i = id;
        int t = time;
        return unitDirections[i][t / 360];
    }

    public static int findBestTarget(int id)
    {
        if(hasUnitFlag(id, 2))
            return unitPriority[id];
        // Slot 7 is not tried as a target.
        for(int i = 0; i < MAX_UNITS_SIM - 1; i++)
            if(canReach(id, i))
                return i;

        return -1;
    }

    public static void releaseUnit(int id)
    {
        if(unitSprites[id] != null)
        {
            unitSprites[id].release();
            unitSprites[id] = null;
        }
    }


  /**
   *  Leaves the unit's current state, switches to the given state
   *  and enters it.
   */
  public static void setUnitState(int id, int state)
  {
      // The order matters: the handler of the old state gets "leave" before unitState changes, and
      // the new one gets "enter" after.
      dispatchState(id, 3);
      unitState[id] = state;
      dispatchState(id, 2);
  }

  /**
   * Unlike setUnitState, this sends no "leave" message, so it is used where the current state
   * should not be left first, as in initUnits and when the idle state enters state 3.
   */
  private static void initUnitState(int id, int state)
    {
        unitState[id] = state;
        dispatchState(id, 2);
    }

  /**
   *  Passes a message to the handler of the unit's current state:
   *  0 updates, 2 enters and 3 leaves the state.
   */
  private static void dispatchState(int id, int msg)
    {
        switch(unitState[id])
        {
        default:
            break;

        case 0:
            handleIdleState(id, msg);
            break;

        case 1:
            handleChaseState(id, msg);
            break;

        case 2:
            handleAttackState(id, msg);
            break;

        case 3:
            handleSpawnState(id, msg);
            break;
        }

    }

  private static void handleIdleState(int id, int msg)
    {
        switch(msg)
        {
        default:
            break;

        case 2: // enter
            setUnitFlag(id, 2, true);
            break;

        case 3: // leave
            setUnitFlag(id, 2, false);
            break;

        case 0: // update
            updateUnit(id);
            spawnTimer -= 83;
            if(spawnTimer < 0)
            {
                Engine.spawnEffect(x[id], y[id]);
                spawnTimer = 200;
            }
            // Every active state adds its unit to the render queue each update. The queue has no
            // bound check here.
            Engine.renderQueue[Engine.renderCount++] = id;
            if(!autoMode && (!cutscene) && (heldKeys & 0x408020) != 0 && Engine.actionsLeft > 0)
            {
                    initUnitState(id, 3);
            }
            if(!unitFrozen[id])
            {
                if(keyState != 0)
                {
                    // Any key press restarts the idle countdown. After 15000 without input a
                    // standing unit plays animation 32 or 33, and when that animation finishes the
                    // saved animation returns.
                    attackTimer = KEYPRESS_TIMER_COOLDOWN;
                }
                else
                if(unitSprites[id].animation != 33 && unitSprites[id].animation != 32)
                {
                    attackTimer -= 83;
                    if(attackTimer <= 0)
                    {
                        unitSavedState[id] = unitSprites[id].animation;
                        if (unitSprites[id].animation == 0
                                || unitSprites[id].animation == 1)
                        {
                            unitSprites[id].setAnimation(32);
                            return;
                        }
                        if (unitSprites[id].animation == 2
                                || unitSprites[id].animation == 3)
                        {
                            unitSprites[id].setAnimation(33);
                            return;
                        }
                    }
                } else
                if(unitSprites[id].isFinished())
                {
                    unitSprites[id].setAnimation(unitSavedState[id]);
                    attackTimer = KEYPRESS_TIMER_COOLDOWN;
                }
            }
            break;
        }
    }

  private static void handleChaseState(int id, int msg)
    {
        switch(msg)
        {
        case 0: // update
            updateUnit(id);
            // Flag 1024 is set while any of flags 512, 64 or 8 is set, which excludes the unit
            // from collisions while it is following its path or heading home.
            if(!hasUnitFlag(id, 512) && !hasUnitFlag(id, 64) && !hasUnitFlag(id, 8))
            {
                setUnitFlag(id, 1024, false);
            } else
            {
                setUnitFlag(id, 1024, true);
            }
            // The deadline is CALL_MAX_DURATION game-time units after flag 8 was set.
            if(hasUnitFlag(id, 8) && gameTime >= callDeadline[id]  && actionCodes[stackTop] == UNIT_CORRECT)
            {
                callDeadline[id] = -1;
                setUnitFlag(id, 2, false);
            }
            if(!hasUnitFlag(id, 2))
            {
                setUnitState(id, STATE_INIT);
                return;
            }
            if(!hasUnitFlag(id, 8) && !canReach(id, Engine.currentTarget) && !isBlockingAction(id) && !MidletGame.active)
            {
                setUnitFlag(id, 8, true);
                Engine.renderQueue[Engine.renderCount++] = id;
                setUnitFlag(id, 1024, true);
                // The unit starts heading back and will drop out of the chase once the deadline
                // passes.
                callDeadline[id] = gameTime + CALL_MAX_DURATION;
                return;
            } else
            {
                Engine.renderQueue[Engine.renderCount++] = id;
                return;
            }

        case 2: // enter
            if(unitSprites[id] == null)
                unitSprites[id] = Engine.createSprite(id, true, true);
            setUnitFlag(id, 2, true);
            setUnitFlag(id, 8, false);
            setUnitFlag(id, 64, false);
            unitPriority[id] = Engine.currentTarget;
            break;

        case 3: // leave
            // The path and sprite are released on leave. The enter handler creates the sprite
            // again only when it is null.
            Engine.releasePath(unitIds[id]);
            releaseUnit(id);
            setUnitFlag(id, 512, false);
            break;

        default:
            break;
        }
    }

  private static void handleAttackState(int id, int msg)
    {
        switch(msg)
        {
        case 0: // update
            if(!canReach(id, Engine.currentTarget))
            {
                setUnitFlag(id, 2048, false);
                return;
            }
            if(id == 0)
            {
                setUnitState(id, 0);
                return;
            }
            if(!MidletGame.active)
            {
                // At most two units are active at the same time, and a new request is only taken
                // while fewer are running.
                if(Engine.activeCount() >= 2)
                    return;
                if(Engine.requestPending)
                {
                    int v;
                    if((v = Engine.nextRequest()) >= 0)
                    {
                        setUnitState(id, 1);
                        setGetDirectionTarget(id, v);
                        return;
                    }
                } else
                if(!hasUnitFlag(id, 2048) &&
                        (actionCodes[stackTop] == UNIT_CORRECT))
                {
                    forceAttack = true;
                    addItem(id);
                    setUnitFlag(id, 2048, true);
                    return;
                }
            }
            break;

        case 2: // enter
            setUnitFlag(id, 2, false);
            callDeadline[id] = -1;
            setUnitFlag(id, 2048, false);
            setUnitFlag(id, 512, false);
            break;

        case 3: // leave
            setUnitFlag(id, 2048, false);
            setUnitFlag(id, 512, false);
            break;

        default:
            break;
        }
    }

  private static void handleSpawnState(int id, int msg)
    {
        switch(msg)
        {
        default:
            return;

        case 2: // enter
            updateUnit(id);
            triggerEvent(25);
            return;

        case 0: // update
            Engine.renderQueue[Engine.renderCount++] = id;
            return;
        }
    }
}
