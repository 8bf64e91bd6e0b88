#!/usr/bin/env python3
"""Writes the data packs b i j k l m t v w to src/main/resources (the jar root).

Pack layout (MidletGame.loadResource): u16 LE N = entries + 1, N x u32 LE offsets, then the
entries back to back. Entry i is [off[i], off[i+1]); an empty entry reads as null. Fields inside
the entries are big-endian (MidletGame.readU16/readI32).
Art and sounds are empty entries (blank sheets, silent clips). Text is placeholder text
"T<table>S<id>"; a '%' stands only where the caller passes an argument.
"""
import os
import struct

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'resources')
EMPTY = b''


def pack(entries):
    offsets = [0]
    for e in entries:
        offsets.append(offsets[-1] + len(e))
    head = struct.pack('<H', len(offsets)) + b''.join(struct.pack('<I', o) for o in offsets)
    return head + b''.join(entries)


def sbytes(values):
    return struct.pack('>%db' % len(values), *values)


def counted(values):
    # u8 count, then that many bytes (MidletGame.readByteArray)
    return bytes([len(values)]) + sbytes(values)


def i32s(values):
    return struct.pack('>%di' % len(values), *values)


def u16s(values):
    return struct.pack('>%dH' % len(values), *values)


# ---- string tables (RhythmGame.loadStrings: NUL-terminated strings, no offsets entry) ----

def strings(table, count, args=None, texts=None):
    """count strings "T<table>S<id>"; args: id -> number of '%' the caller fills; texts: id -> own text."""
    out = b''
    for i in range(count):
        s = (texts or {}).get(i, 'T%dS%d' % (table, i) + ' %' * (args or {}).get(i, 0))
        out += s.encode('ascii') + b'\0'
    return out


# Script ids held by the tables below (string table 7)
EVENT_TITLE, EVENT_INVITE, EVENT_SCRIPT, EVENT_MISSED = 212, 213, 214, 215
OBJECTIVE, ENDING = 216, 217

# Dialogue scripts (MidletGame dialogue player, screen 51). A plain text is one page that ends on
# the select key. [Qquestion:yes:no] is a two-way choice; [P0] shows the player's portrait;
# '_' starts a page; [z1text] opens the message viewer (34) for unit 1; [m2] starts the ending (71).
SCRIPTS = {
    201: '[QT7S201:Yes:No]',        # the action would overlap the event: go on?
    202: 'T7S202 % %',              # scriptArgs: stat label, unit name (MidletGame handleResultPanel)
    # contact a character (App passes 4 options); it also shows a portrait, two pages, a message;
    # its empty first page [N5] brings unit 5 onto the map (52 -> 12), then turns by itself
    207: '[N5]_[P0]T7S207 % % % %_[z1T7S207]T7S207',
    # night away from home: page 2's [G0] starts the run home (19); 206 206 = no win/lose script
    205: 'T7S205_[G0 206206]',
    210: '[QT7S210:Yes:No]',        # the action would end at night: go on?
    # yes runs the event: the clock skips, then page 2's [G4] plays the memory game (22), whose
    # end (won or lost) closes the event (updateEvents); 206 206 = no win/lose script
    EVENT_SCRIPT: '[QT7S214:Yes:No]_[G4 206206]',
    ENDING: 'T7S217[m2]',           # the level step's script: the ending
}


def string_tables():
    """Tables 0-7; table 0 goes to b, the others to v."""
    return {
        0: strings(0, 112, args={74: 1, 75: 1}),      # shop: item name, price (RhythmGame)
        1: strings(1, 8),                             # unit names
        2: strings(2, 7),                             # day names
        3: strings(3, 14),                            # credits 1-11, loading notes 12-13
        4: strings(4, 8),                             # sound question, mini-game names, panel 59, help (Engine)
        5: strings(5, 116, args={38: 1, 39: 1, 49: 1, 50: 1}),  # menu labels with On/Off (App)
        6: strings(6, 67),                            # random hints
        7: strings(7, ENDING + 1, texts=SCRIPTS),     # dialogue scripts and event/objective titles
    }


# ---- w: the game tables ----

def actions_w0():
    """loadActionTable: u8 header, then per action 0-22: u16 minutes, s16 money, 4 x s8 stat gain, u16 x, u16 y."""
    out = b'\0'
    for a in range(23):
        minutes, money, gain = 60, -5, [0, 0, 0, 0]
        gain[a % 4] = 2
        if a == 0:                      # talk
            minutes, money, gain = 30, 0, [0, 0, 0, 0]
        elif a in (3, 14, 15, 22):      # travel, sleep, action 22: no time, no cost
            minutes, money, gain = 0, 0, [0, 0, 0, 0]
        elif a == 1:                    # earns money
            money = 10
        elif a == 2:                    # costs more than the 15 the game starts with
            money = -20
        out += struct.pack('>Hh4bHH', minutes, money, *gain, 0, 0)
    return out


def units_w1():
    # initUnits: per unit 0-7: u8 (0 sets flag 16), then 4 x target map per quarter of the day
    return bytes(8 * 5)


def schedule_w2():
    """loadEvents: u16 count, per event 23 bytes slotData, then 6 x i32 eventTable."""
    slot = [0] * 23
    slot[0] = 5          # member unit
    slot[1] = 1          # area (map id): place 1, where the memory game's machine stands
    slot[2] = 0          # kind 0: between 12:00 and 17:00
    slot[3 + 2 * (5 - 1)] = 5   # unit 5 gains 5 (bytes 3,5..13: units 1-6)
    slot[15] = 5         # stat 0 gains 5 (bytes 15,17,19,21: stats 0-3)
    table = [EVENT_TITLE, EVENT_INVITE, EVENT_SCRIPT, EVENT_MISSED,
             60,         # minutes the clock skips when the event is accepted
             1440]       # lead: the invitation comes a day ahead, so on the first day
    return struct.pack('>H', 1) + sbytes(slot) + i32s(table)


def patterns_w3():
    # loadPatterns: u8 easy count, u8 hard count (equal), per pattern 6 x type (-1 none) + 6 x speed
    one = sbytes([0, -1, -1, -1, -1, -1] + [0] * 6)   # one obstacle of type 0 in the left lane
    return bytes([1, 1]) + one + one


PRICES = [0] * 32           # itemPrices: items 0, 13 cheap, items 1, 14 dear
ITEM_SLOTS = [0] * 32       # itemSlots: 0 keeps the item out of the shop
# items 2 and 15 cheap too: two purchases from the starting $15, and the dear one refused between
for item, price, slot in ((0, 10, 1), (1, 50, 2), (2, 5, 2), (13, 10, 1), (14, 50, 2), (15, 5, 2)):
    PRICES[item], ITEM_SLOTS[item] = price, slot
TALK_GAIN = [5, 5, 5, 0, 5, 5]  # talkGains, per talk action 0-5
TALK_COSTS = [0, 0, 0, 0, 5, 0]  # costs: money per talk action 0-5


def data_w4():
    """loadData, in read order. Several tables that nothing reads repeat the values of a read table
    of the same length."""
    d = counted(TALK_GAIN)              # data1
    d += bytes(3)                       # three int arrays, skipped: empty
    d += counted(TALK_COSTS)            # costs
    d += counted(TALK_GAIN)             # talkGains
    d += counted([0] * 16)              # statPairs: two stat ids per unit 0-7
    d += counted([-1] * 23) * 3         # actionActorAnims, actionObjectAnims, actionObjectEndAnims: -1 = none
    d += bytes(16)                      # startStats 4x4
    d += bytes(4) + bytes(4)            # slots, homeLocations
    d += bytes(6) + bytes(6)            # talkAnimsA, talkAnimsB
    d += i32s([0] * 8) + bytes(8)       # values1, bytes2
    d += sbytes([-1] * 7)               # locationSounds: -1 = none
    d += i32s(PRICES)                   # itemPrices
    d += sbytes(ITEM_SLOTS)             # itemSlots
    d += u16s(PRICES)                   # shorts1
    d += sbytes(ITEM_SLOTS)             # bytes4
    d += u16s([0] * 12) + u16s([0] * 4)  # cells3 2x3x2, shorts3 2x2
    d += sbytes(ITEM_SLOTS)             # bytes6
    d += bytes(12)                      # tables 4x3
    d += u16s(PRICES)                   # shorts2
    d += counted([])                    # bytes5
    d += sbytes([-1] * 7) + bytes(4)    # bytes7, bytes8
    d += i32s([9] * 4) + i32s([0] * 4)  # bedObjectTypes (9), ints2
    d += i32s(TALK_GAIN)                # greetingNotices
    d += bytes(28)                      # startStamina 4x7
    d += bytes(range(7))                # portraitSpriteIds 1-7: entries 0-6 of pack i
    return d


def level_script():
    """Minigames.loadScript: u8 steps, u8 start location; per step: u8 nActions, per action i32 text id,
    u8 type (+args), u8 nPairs (+pairs), i32 script id, u8 mode, u8 delay minutes, u8 nUnlocks."""
    # step 0: no objective, no pairs, no script; mode 2 at once (delay 0): opens places 1-6
    first = bytes([0, 0]) + i32s([-1]) + bytes([2, 0, 6, 1, 2, 3, 4, 5, 6])
    step = bytes([1]) + i32s([OBJECTIVE]) + bytes([4])   # one objective: type 4, buy in the shop
    step += bytes([0])                                   # no pairs
    step += i32s([ENDING]) + bytes([0, 60, 0])           # mode 0: run the script 60 min after
    return bytes([2, 0]) + first + step


# ---- w/5-12: Engine's entries ----
def engine_entries():
    """The entries Engine reads, stored as w/5-12 (at most 8; the rest are left empty).
    w/5 (Engine.setup, layout at the top of Engine.java): u8 places, then per place u8 rows, cols,
    x, y, wallHeight, startX, startY, doorX, doorY; rows x cols cells (0 floor, >0 blocked);
    u8 objects x {type, action, x, y}; u8 paths x {start, points, points x {x, y, delay s}}.
    Every place is one 8x8 room whose floor's top corner is at (64, 72); a cell is 16x8 on screen,
    cell (r, c) has its top corner at (64 + 8(c - r), 72 + 4(r + c))."""
    spots = [(1, 2), (2, 6), (5, 1)]    # cells of a place's objects
    # objects per place: (type = entry of pack m, action); 3 leaves the place (56), 14 sleeps,
    # 22 opens 59, 9 the memory game (type 13), 11 the shooter, 13 the falling notes
    objects = [[(9, 14), (10, 3), (11, 22)], [(12, 1), (10, 3), (13, 9)], [(12, 11), (10, 3)],
               [(12, 13), (10, 3)], [(12, 2), (10, 3)], [(12, 4), (10, 3)], [(10, 3)]]
    paths = [(0, [(40, 118, 2), (56, 104, 3), (80, 100, 2)]),
             (0, [(72, 120, 2), (84, 112, 3), (60, 112, 2)])]
    out = bytes([len(objects)])
    for place in objects:
        cells = [[0] * 8 for _ in range(8)]
        out += bytes([8, 8, 64, 24, 40, 64, 116, 40, 118])
        body = b''
        for (kind, action), (r, c) in zip(place, spots):
            cells[r][c] = 1
            body += bytes([kind, action, 64 + 8 * (c - r), 76 + 4 * (r + c)])
        out += bytes(sum(cells, [])) + bytes([len(place)]) + body + bytes([len(paths)])
        for start, points in paths:
            out += bytes([start, len(points)]) + bytes(sum(map(list, points), []))
    return [out]


def w_entries():
    engine = engine_entries()
    assert len(engine) <= 8, 'w/13-16 are fixed (MidletGame.loadData)'
    engine += [EMPTY] * (8 - len(engine))
    return ([actions_w0(), units_w1(), schedule_w2(), patterns_w3(), data_w4()]
            + engine + [level_script()] * 4)


def main():
    t = string_tables()
    background = bytes([0, 0, 8, 0, 0, 0, 0, 0, 0])   # l/2: 1x1, 8-bit, one black colour
    packs = {
        'b': ([EMPTY] * 5 + [t[0], EMPTY], 'splash, fonts (empty), string table 0'),
        'i': ([EMPTY] * 7, 'portraits (empty)'),
        'j': ([EMPTY] * 21, 'mini-game sprites (empty)'),
        'k': ([EMPTY] * 12, 'icons and HUD sprites (empty)'),
        'l': ([EMPTY, EMPTY, background], 'map overlay and pieces (empty), 1x1 background'),
        'm': ([EMPTY] * 14, 'Engine: characters 0-7, shop icons 8, room objects 9-13 (empty)'),
        't': ([EMPTY] * 20, 'sounds 0-19 (empty)'),
        'v': ([t[n] for n in (1, 3, 4, 6, 2, 5, 7)] + [EMPTY] * 10,
              'string tables 1,3,4,6,2,5,7; menu, box and overlay sprites (empty)'),
        'w': (w_entries(), 'tables, units, schedule, patterns, data, Engine 5-12, level scripts'),
    }
    os.makedirs(OUT, exist_ok=True)
    for name, (entries, what) in packs.items():
        data = pack(entries)
        with open(os.path.join(OUT, name), 'wb') as f:
            f.write(data)
        print('%s: %2d entries, %5d bytes: %s' % (name, len(entries), len(data), what))


if __name__ == '__main__':
    main()
