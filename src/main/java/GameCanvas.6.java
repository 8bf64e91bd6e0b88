import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
    public static RhythmGame strings;
    public static App assets;
    public static int startTime = (int) System.currentTimeMillis();
    public static int heldKeys;
    public static int gameState;
    public static volatile boolean paused;
    public static volatile boolean running = false;
    public static int frameCounter;
    public static Graphics graphics;
    public static int frame;
    public static int[] actionCodes = new int[8];
    public static int actionId = 0;
    public static String message;
    public static Sprite titleSprite;
    public static int difficulty;
    public static Sprite popupSprite;
    public static boolean initialized;
    public static boolean firing;
    public static boolean confirmed;
    public static boolean dirty;
    public static boolean allowInput;
    public static boolean autoSave;
    public static boolean busy;
    public static int secondaryId;
    public static int tertiaryId;
    public static int rowCount;
    public static int homeX;
    public static int homeY;
    public static String message2;
    public static byte[] actionParams;
    public static byte[] actionParams2;
    public static boolean scheduleDirty;
    public static int[] difficultyTimes = new int[] { 120 * 60, 200 * 50, 0 };
    public static int mode;
    public static boolean hitEdge = false;
    public static Sprite overlaySprite;
    public static int savedClipX, savedClipY, savedClipWidth, savedClipHeight;
    public static int[] palette = new int[] { 12697256, 14740188, 13938572, 13749922, 13749922 };
    public static Image[] images = new Image[3];
    public static int gameTime;
    public static int currentHour;
    public static int currentDay;
    public static short slotCount = 0;
    public static byte[][] slotData;
    public static int[][] eventTable;
    public static int availableMask;
    public static byte dayPhase;
    public static byte chosenSlot;
    public static byte currentSlot;
    public static byte dayCount;
    public static int nextEventTime;
    public static int scoreB;
    public static int lastCompleted;
    public static Sprite itemSprite;
    public static boolean cursorMovedUp = false;
    public static boolean cursorMovedDown = false;
    public static boolean menuLocked = false;
    public static int scrollOffset;
    public static int[] selectedIndex = new int[8];
    public static int[] previousIndex = new int[8];
    public static String statusText;
    public static String[] helpLines;
    public static int[] lastDoneTime = new int[8];
    public static int activeCount;
    public static int[] pendingTimes = new int[8];
    public static byte[] pendingSlots = new byte[8];

    private static void handleState(int state, int step) {
        if (state == 0) {
            setOptionState(step - 1, 0);
            if (step == actionId && (heldKeys & 0x400020) != 0) {
                Engine.setState(2, false);
                setRunState(1);
                playSfx(65);
            }
        } else if (state == 1) {
            if (step == actionId) {
                int topHeight = 56;
                int bottomY = topHeight + 49;
                graphics.setColor(0x1C0201);
                graphics.fillRect(0, 0, 128, topHeight);
                graphics.setColor(0xFE6509);
                graphics.fillRect(0, bottomY, 128, 57);
                overlaySprite.setPosition(64, 80);
                overlaySprite.paint(graphics);
                // blinking prompt
                if ((frameCounter & 15) < 8) {
                    App.font.drawString(graphics, RhythmGame.getString(0, 15), 64, 120, 0, 1);
                }
            }
        } else if (state == 2) {
            Engine.setState(0, false);
        } else if (state == 3) {
            if (overlaySprite != null) {
                overlaySprite.release();
                overlaySprite = null;
            }
        }
    }

    private static void saveClip(Graphics g) {
        savedClipX = g.getClipX();
        savedClipY = g.getClipY();
        savedClipWidth = g.getClipWidth();
        savedClipHeight = g.getClipHeight();
    }

    private static void restoreClip(Graphics g) {
        g.setClip(savedClipX, savedClipY, savedClipWidth, savedClipHeight);
    }

    private static void drawStripes(Graphics g, int color, int height, int start, int pos, int span, boolean vertical,
            boolean reverse) {
        // Both reverse branches give -1, so step is -1 when reversed and 1 otherwise.
        int step = reverse ? (vertical ? -1 : -1) : 1;
        // Vertical strips run right from start; horizontal ones end at start, covering span pixels
        // leftward.
        int from = vertical ? start : start - span + 2;
        int to = vertical ? start + span : start + 2;
        if (!vertical) {
            // Horizontal strips begin half the span lower and climb, so both directions meet at a
            // ridge.
            pos += (span >> 1) - 1;
            step = -step;
        }
        g.setColor(color);
        for (int x = from; x < to; x += 2) {
            g.fillRect(x, pos, 2, height);
            pos += step;
        }
    }

    private static void tileImageStrip(Graphics g, Image image, int length, int start, int offset, int extent,
            boolean vertical, boolean reverse) {
        int from = vertical ? start : start - extent + 2;
        int to = vertical ? start + extent : start + 2;
        int width = image.getWidth();
        // Consecutive rows overlap by half the image width, matching the diagonal offset between
        // columns.
        int tileH = image.getHeight() - (width / 2) + 1;
        int stepY = (reverse ? -width : width) / 2;
        if (!vertical) {
            offset += (extent >> 1) - (width >> 1);
            stepY = -stepY;
        }
        saveClip(g);
        // The clip is limited to the strip's columns and restored afterwards, so tiles spilling
        // past the edge don't draw.
        g.setClip(from, 0, extent, 160);
        for (int x = from; x < to; x += width) {
            int yEnd = offset + length;
            for (int y = offset; y < yEnd; y += tileH) {
                g.drawImage(image, x, y, 0);
            }
            offset += stepY;
        }
        restoreClip(g);
    }

    private static void tileImage(Graphics g, Image image, int x, int y, int w, int h) {
        int width = image.getWidth();
        int height = image.getHeight();
        for (int row = y; row < y + h; row += height) {
            for (int col = x; col < x + w; col += width) {
                g.drawImage(image, col, row, 0);
            }
        }
    }

    public static void drawDialPanel(Graphics graphics, int x, int y, int sizeA, int sizeB) {
        // Sizes are in 16-pixel units halved; e.g. sizeA 4 gives halfA 32.
        int halfA = sizeA * 16 / 2;
        int halfB = sizeB * 16 / 2;
        int topStripH = 6;
        graphics.setColor(0);
        graphics.fillRect(0, 0, 128, 160);
        if (images[0] != null) {
            // The floor is drawn from the texture when loaded, or as a flat block in palette[0]
            // otherwise.
            tileImage(graphics, images[0], x - halfA, y + topStripH + Engine.wallHeight + 2, halfA + halfB,
                    (halfA + halfB) / 2);
        } else {
            fillBlock(graphics, palette[0], x, y, halfA, halfB);
        }
        drawStripes(graphics, 0, halfB, x - halfA - topStripH, y + topStripH +
                Engine.wallHeight + halfA / 2, topStripH + halfB, true, false);
        drawStripes(graphics, 0, halfA, x + halfB + topStripH - 2, y + topStripH +
                Engine.wallHeight + halfB / 2, topStripH + halfA, false, false);
        drawStripes(graphics, palette[4],
                topStripH, x - 2, y, halfB + topStripH, true, false);
        drawStripes(graphics, palette[4],
                topStripH, x - 2, y, halfA + topStripH, false, false);
        if (images[2] != null) {
            tileImageStrip(graphics, images[2],
                    Engine.wallHeight, x, y + topStripH, halfB, true, false);
        } else {
            drawHalfBlock(graphics, palette[2],
                    x, y, halfB, true);
        }
        if (images[1] != null) {
            tileImageStrip(graphics, images[1],
                    Engine.wallHeight, x - 2, y + topStripH, halfA, false, false);
        } else {
            drawHalfBlock(graphics, palette[1],
                    x, y, halfA, false);
        }
        drawStripes(graphics, 0x808080, 2,
                x, y + topStripH + Engine.wallHeight, halfB, true, false);
        drawStripes(graphics, 0x404040, 2,
                x - 2, y + topStripH + Engine.wallHeight, halfA, false, false);
        drawStripes(graphics, 0x808080, topStripH,
                x - halfA - topStripH, y + topStripH + Engine.wallHeight +
                        halfA / 2,
                topStripH + halfB, true, false);
        drawStripes(graphics, 0x404040, topStripH,
                x + halfB + topStripH - 2, y + topStripH + Engine.wallHeight + halfB / 2,
                topStripH + halfA, false, false);
        drawStripes(graphics, palette[4],
                Engine.wallHeight + 2, x - halfA - topStripH, y + topStripH - 2 +
                        halfA / 2,
                topStripH, true, false);
        drawStripes(graphics, palette[4],
                Engine.wallHeight + 2, x + halfB, y + topStripH + halfB / 2, topStripH, true,
                true);
    }

    private static void fillBlock(Graphics g, int color, int x, int y, int half, int extra) {
        g.setColor(color);
        g.fillRect(x - half, 6 + Engine.wallHeight + 2 + y, half + extra, (half + extra) / 2);
    }

    private static void drawHalfBlock(Graphics g, int color, int x, int y, int span, boolean vertical) {
        drawStripes(g, color, Engine.wallHeight, x - 2, y + 6, span, vertical, false);
    }

    public static void setGameTime(int time) {
        gameTime = time;
        // time is counted in minutes; a week has 10080 of them
        currentDay = time % 10080 / 1440;
        currentHour = time % 1440 / 60;
    }

    // absolute time of the given minute of the day that lies dayOffset days after the current one
    private static int timeOnDay(int dayOffset, int minutes) {
        // Whole days elapsed plus dayOffset, converted back to minutes; e.g. gameTime 3000,
        // dayOffset 1, minutes 720 gives (2 + 1) * 1440 + 720 = 5040.
        return (gameTime / 1440 + dayOffset) * 1440 + minutes;
    }

    // part 0: hour on a 12-hour clock, otherwise 1 for PM and 0 for AM
    private static int hourPart(int time, int part) {
        int hour;
        // Zero and the current time both fall back to the cached currentHour instead of
        // recomputing, so a time of exactly 0 is read as "now".
        if (time != 0 && time != gameTime) {
            hour = time % 1440 / 60;
        } else {
            hour = currentHour;
        }
        if (part == 0) {
            // Hours 0 and 12 both show as 12, so the 12-hour clock runs 12, 1 .. 11.
            if (hour % 12 == 0) {
                return 12;
            }
            return hour % 12;
        }
        if (hour >= 12) {
            return 1;
        }
        return 0;
    }

    public static String formatTime(int time) {
        // Minutes come from time % 60 directly, so passing 0 for "now" prints the hour of now but
        // minute 00.
        return new StringBuffer().append(twoDigits(hourPart(time, 0))).append(":").append(twoDigits(time % 60))
                .append(amPmLabel(time)).toString();
    }

    private static String twoDigits(int value) {
        String prefix = "";
        String result;
        // Only 0..99 are handled; a value of 100 or more would put a non-digit character in the
        // tens place.
        if (value < 10) {
            String head = new StringBuffer().append(prefix).append("0").toString();
            // 48 is the code of '0', so adding a single digit gives its character.
            result = new StringBuffer().append(head).append((char) (48 + value)).toString();
        } else {
            String head = new StringBuffer().append(prefix).append((char) (48 + value / 10)).toString();
            result = new StringBuffer().append(head).append((char) (48 + value % 10)).toString();
        }
        return result;
    }

    private static String amPmLabel(int time) {
        if (hourPart(time, 1) == 0) {
            return RhythmGame.getString(0, 18);
        }
        return RhythmGame.getString(0, 19);
    }

    // 0 morning, 1 day, 2 evening, 3 night
    public static int timeOfDay() {
        int hour;
        int period;
        // Hours before 6 and from 21 on are night; 6..8 is morning, 9..18 day, 19..20 evening.
        if ((hour = currentHour) >= 6 && hour < 21) {
            if (hour < 9) {
                period = 0;
            } else if (hour >= 19) {
                period = 2;
            } else {
                period = 1;
            }
        } else {
            period = 3;
        }
        return period;
    }

    public static void loadEvents() {
        // Layout: a 2-byte big-endian slot count, then per slot 23 raw bytes followed by six
        // big-endian 32-bit ints, 47 bytes per slot in all.
        byte[] data = GameData.load(2);
        int pos = 0;
        slotCount = (short) (((data[0] & 0xff) << 8) + (data[1] & 0xff));
        pos += 2;
        slotData = new byte[slotCount][23];
        eventTable = new int[slotCount][6];
        for (int slot = 0; slot < slotCount; slot++) {
            System.arraycopy(data, pos, slotData[slot], 0, 23);
            pos += 23;
            for (int k = 0; k < 6; k++) {
                // big-endian 32-bit values
                eventTable[slot][k] = ((data[pos + 0] & 0xff) << 24) + ((data[pos + 1] & 0xff) << 16)
                        + ((data[pos + 2] & 0xff) << 8) + (data[pos + 3] & 0xff);
                pos += 4;
            }
        }
        // Drops the cached raw block once parsed, since everything needed now lives in slotData
        // and eventTable.
        GameData.cache[2] = null;
    }

    private static void resetEvents() {
        // All bits set means every slot is available; finishEvent clears one bit per completed
        // slot. Only the low 32 slots can be represented.
        availableMask = -1;
        lastCompleted = 0;
        dayPhase = 0;
        chosenSlot = -1;
        dayCount = 0;
    }

    private static void updateEvents() {
        // A new event is only scheduled when none is pending (dayPhase 0) and the party is idle or
        // empty.
        if (dayPhase == 0 && isFreeTime() && activeCount > 0
                && (Party.isIdle() || Party.lists[Party.current].length == 0)) {
            int tries = 0;
            // Starting at a random slot and walking forward, wrapping with % slotCount, gives each
            // slot a chance while still visiting every one at most once.
            byte slot = (byte) randomInt(0, slotCount - 1);
            // look for a slot that is still available and free to be scheduled
            while ((availableMask & 1 << slot) == 0 || slotData[slot][0] == Party.partnerId
                    || Party.conflict(slotData[slot][0], slotData[slot][1]) != 0) {
                slot = (byte) ((slot + 1) % slotCount);
                tries++;
                // After slotCount steps every slot has been rejected, so -1 marks that nothing can
                // be scheduled this time.
                if (tries >= slotCount) {
                    slot = -1;
                    break;
                }
            }
            if (slot >= 0) {
                byte kind;
                // Kind 2 means either time band may be used and is resolved to 0 or 1 at random.
                if ((kind = slotData[slot][2]) == 2) {
                    kind = (byte) randomInt(0, 1);
                }
                int hour;
                if (kind == 0) {
                    // Kind 0 events fall between 12:00 and 17:00, any other kind between 18:00 and
                    // 20:00.
                    hour = randomInt(12, 17);
                } else {
                    hour = randomInt(18, 20);
                }
                int lead = eventTable[slot][5];
                int when = timeOnDay(0, hour * 60);
                // The event is moved to the next day when today's time leaves less than the slot's
                // lead time, and also whenever it is less than 1440 minutes ahead.
                if (when - gameTime < lead || when < gameTime + 1440) {
                    when = timeOnDay(1, hour * 60);
                }
                currentSlot = slot;
                dayCount = 0;
                nextEventTime = when;
                // scoreB is the moment the lead period opens, the event time minus the slot's lead
                // from eventTable column 5.
                scoreB = when - eventTable[slot][5];
                dayPhase = 1;
            }
        }
        if (dayPhase == 1) {
            // Checked before the window test so that an event more than 60 minutes past is forced
            // to stage 5 once.
            if (gameTime >= nextEventTime + 60 && dayCount < 5) {
                dayCount = 5;
            } else if (gameTime >= nextEventTime - 30 && gameTime < nextEventTime + 60 && dayCount < 7) {
                if (slotData[currentSlot][1] == Engine.currentArea) {
                    byte member = slotData[currentSlot][0];
                    pendingTimes[member] = eventTable[currentSlot][2];
                    pendingSlots[member] = currentSlot;
                }
            } else if (dayCount == 2 && gameTime >= nextEventTime - 60) {
                dayCount = 3;
            } else if (dayCount == 0 && gameTime >= scoreB) {
                dayCount = 1;
            }
        }
        if ((allowInput || autoSave) && dayPhase == 1
                && (GameData.currentMap == eventTable[currentSlot][3] || GameData.currentMap == eventTable[currentSlot][2]
                        || GameData.currentMap == secondaryId || GameData.currentMap == tertiaryId)) {
            // With autoSave and stage 7, the outcome depends on dirty: 0 applies stat changes, 1
            // only records completion.
            if (autoSave && dayCount == 7) {
                finishEvent(dirty ? 0 : 1);
                return;
            }
            if (dayCount == 6) {
                finishEvent(2);
            }
        }
    }

    // outcome 0 applies the slot's stat changes; 0 and 1 record the completion time
    private static void finishEvent(int outcome) {
        // Read before the slot state is cleared below, because it indexes the per-member arrays.
        short member = (short) slotData[currentSlot][0];
        if (outcome == 0) {
            byte[] deltas = new byte[4];
            byte[] stats = new byte[8];
            for (int k = 0; k < 4; k++) {
                // Stat deltas come from slot bytes 15, 17, 19 and 21.
                deltas[k] = computeStatChange(k, slotData[currentSlot][15 + (k << 1)], 0, -1);
            }
            for (int k = 1; k <= 6; k++) {
                // Stats 1..6 come from slot bytes 3, 5, .. 13; index 0 and 7 stay zero.
                stats[k] = slotData[currentSlot][3 + ((k - 1) << 1)];
            }
            GameData.applyStats(deltas, stats, 0);
            scheduleDirty = true;
        }
        if (outcome == 0 || outcome == 1) {
            // Outcome 2 clears the pending state without recording a completion time.
            lastDoneTime[member] = gameTime;
        }
        pendingTimes[member] = -1;
        pendingSlots[member] = -1;
        lastCompleted = nextEventTime;
        // The finished slot is removed from the pool, so it is never scheduled again until
        // resetEvents.
        availableMask &= ~(1 << currentSlot);
        dayPhase = 0;
        chosenSlot = -1;
    }

    // 1: the member is at the event's area, 2: only the member or only the area matches, 0: no event now
    private static int eventStatus(int member, int area) {
        // Uses the same window as updateEvents: 30 minutes before to 60 minutes after
        // nextEventTime.
        if (dayPhase == 1 && gameTime >= nextEventTime - 30 && gameTime < nextEventTime + 60) {
            if (member == slotData[currentSlot][0]) {
                if (slotData[currentSlot][1] == area) {
                    return 1;
                }
                return 2;
            }
            if (slotData[currentSlot][1] == area) {
                return 2;
            }
        }
        return 0;
    }

    private static int eventPartnerAt(int member, int area) {
        // Returns the scheduled member only to other members standing in the event's area;
        // otherwise -1.
        if (dayPhase == 1 && gameTime >= nextEventTime - 30 && gameTime < nextEventTime + 60
                && member != slotData[currentSlot][0] && slotData[currentSlot][1] == area) {
            return slotData[currentSlot][0];
        }
        return -1;
    }

    public static void drawItems(int first, int second, int footerColor) {
        if (footerColor >= 0) {
            drawFooterBar(footerColor);
        }
        if (first != -1) {
            drawItemIcon(first, 125, 160);
        }
        if (second != -1) {
            drawItemIcon(second, 3, 160);
        }
    }

    public static void showItems(int first, int second) {
        drawItems(first, second, -1);
    }

    private static void drawItemIcon(int item, int x, int y) {
        itemSprite.setFrame(item);
        itemSprite.setPosition(x, y);
        // x 125 is the right-hand corner, so the icon is shifted left by its own width to end
        // there.
        if (x == 125) {
            int w = itemSprite.frames.getWidth(item, 0);
            itemSprite.setPosition(x - w, y);
        }
        itemSprite.paint(graphics);
    }

    public static void drawFooterBar(int color) {
        graphics.setColor(color);
        graphics.fillRect(0, 149, 128, 11);
    }

    private static int navigate(int count, int index) {
        return moveCursor(count, index, 786452, 3146048, -1);
    }

    // returns the chosen index, -1 when cancelled, -2 while still choosing
    public static int moveCursor(int count, int index, int upMask, int downMask, int visible) {
        cursorMovedUp = false;
        cursorMovedDown = false;
        previousIndex[index] = selectedIndex[index];
        if (visible != -1) {
            // Scrolling is brought in line with the selection before moving, in case the selection
            // changed elsewhere.
            if (selectedIndex[index] < scrollOffset) {
                scrollOffset = selectedIndex[index];
            } else if (selectedIndex[index] >= scrollOffset + visible) {
                scrollOffset = selectedIndex[index] - visible + 1;
            }
        }
        if ((heldKeys & upMask) != 0) {
            cursorMovedUp = true;
            selectedIndex[index]--;
            if (visible != -1 && selectedIndex[index] < scrollOffset) {
                scrollOffset = selectedIndex[index];
            }
            // Moving up from the first entry wraps to the last, with the view scrolled to show it.
            if (selectedIndex[index] < 0) {
                selectedIndex[index] = count - 1;
                if (visible != -1) {
                    scrollOffset = Math.max(selectedIndex[index] - visible + 1, 0);
                }
            }
        } else if ((heldKeys & downMask) != 0) {
            cursorMovedDown = true;
            selectedIndex[index]++;
            if (visible != -1 && selectedIndex[index] >= scrollOffset + visible) {
                scrollOffset = Math.max(selectedIndex[index] - visible + 1, 0);
            }
            // Moving down past the last entry wraps to the first and resets the scroll.
            if (selectedIndex[index] >= count) {
                selectedIndex[index] = 0;
                if (visible != -1) {
                    scrollOffset = 0;
                }
            }
        } else {
            // In mode 4 on action 23 only the 0x8000 key confirms; in every other case any key in
            // 0x408020 does.
            if (((actionCodes[actionId] == 23) &&
                    (mode == 4) &&
                    ((heldKeys & 0x8000) != 0)) ||
                    (((actionCodes[actionId] != 23) ||
                            (mode != 4)) &&
                    ((heldKeys & 0x408020) != 0))) {
                if (!menuLocked) {
                    if (actionCodes[actionId] == 39 && difficulty == 0) {
                        Engine.onConfirm();
                    }
                    Engine.setState(2, false);
                }
                return selectedIndex[index];
            }
            if ((heldKeys & 0x4000) != 0) {
                // Reads the previous action slot, so actionId must be at least 1 when cancelling.
                if ((actionCodes[actionId - 1] == 1) && App.overlayState == 0) {
                    hitEdge = true;
                }
                return -1;
            }
        }
        return -2;
    }

    public static void drawFrame(int x, int y, int w, int h) {
        graphics.setColor(0xF4FFFF);
        graphics.fillRect(x, y, w, h);
        graphics.setColor(18568);
        graphics.fillRect(x + 1, y + 1, w - 2, h - 2);
        graphics.setColor(11862);
        graphics.fillRect(x + 1, y + h, w, 1);
        graphics.fillRect(x + w, y + 1, 1, h);
    }

    public static void drawTitledFrame(int x, int y, int w, int h, String title) {
        graphics.setColor(0xF4FFFF);
        graphics.fillRect(x, y, w, 14);
        graphics.setColor(0x1F83FF);
        graphics.fillRect(x + 1, y + 1, w - 2, 15);
        App.font.drawString(graphics, title, x + 6, y + 1 + 7, 0, 2);
        drawFrame(x, y + 14, w, h - 14);
        graphics.setColor(11862);
        graphics.fillRect(x + 1, y + h, w, 1);
        graphics.fillRect(x + w, y + 1, 1, h);
    }

    public static void drawBadge(int x, int y) {
        graphics.setColor(1052688);
        graphics.fillRect(x, y, 50, 24);
        App.cursorSprite.setFrame(2);
        App.cursorSprite.setPosition(x + 25, y + 12);
        App.cursorSprite.paint(graphics);
    }

    public static void drawMenu() {
        int statusHeight = 0;
        if (statusText != null) {
            statusHeight = App.font.drawWrapped(graphics, statusText, 0, 0, 110, 0, 0,
                    (1 << 16)) * 9 + 4;
        }
        // One 12-pixel row per help line plus 2 pixels of padding; e.g. 3 lines give 12 + 2 + 24 =
        // 38.
        int height = 12 + 2 + (helpLines.length - 1) * 12;
        if (statusText != null) {
            height += statusHeight + 2;
        }
        // Centres the box vertically on the 160-pixel screen.
        int top = 80 - (height >> 1);
        int boxTop = top;
        int left = 4;
        int width = 120;
        graphics.setColor(0xffffff);
        graphics.fillRect(left, top, width, height);
        top++;
        if (statusText != null) {
            graphics.setColor(0x1F83FF);
            graphics.fillRect(left + 1, top, width - 2, statusHeight);
            App.font.drawWrapped(graphics, statusText, 64, top + (statusHeight >> 1), 110, 0, 9, 3);
            top += statusHeight + 2;
        }
        graphics.setColor(0x0854AD);
        graphics.fillRect(left + 1, top, width - 2, (helpLines.length - 1) * 12 + 12);
        top += 6;
        for (int line = 0; line < helpLines.length; line++) {
            // The highlighted row uses the selection stored for the current actionId.
            if (line == selectedIndex[actionId]) {
                graphics.setColor(0xF1601A);
                graphics.fillRect(left + 1, top - 6, width - 2, 12);
                App.cursorSprite.setFrame(5);
                App.cursorSprite.setPosition(left + 9 + 5, top - 6 + 4);
                App.cursorSprite.setFlag(1, true);
                App.cursorSprite.paint(graphics);
                App.cursorSprite.setFlag(1, false);
            }
            App.font.drawString(graphics, helpLines[line], 64, top, 0, 3);
            top += 12;
        }
        graphics.setColor(12636);
        graphics.fillRect(left + 1, boxTop + height, width, 1);
        graphics.fillRect(left + width, boxTop + 1, 1, height - 1);
    }

    public static void drawTitleScreen(String title, boolean framed, int offset) {
        graphics.setColor(0xffffff);
        graphics.fillRect(0, 0, 128, 160);
        drawBadge(0, 0);
        App.titleFont.drawWrapped(graphics, title, 126, 23, 70, 0, 0, 40);
        graphics.setClip(0 - offset, 26, 24, 122);
        App.sideSprite.setPosition(0 - offset, 26);
        App.sideSprite.paint(graphics);
        graphics.setClip(0, 0, 128, 160);
        if (framed) {
            graphics.setColor(0x0854AD);
            graphics.fillRect(26 - offset, 26, 101 + offset + 1, 122);
        }
    }

    public static void drawStatusBar2() {
        graphics.setColor(0xffffff);
        graphics.fillRect(0, 150, 70, 11);
        drawLabel(App.menuScreen, frameCounter, 35, 154, 0, 3);
    }
}
