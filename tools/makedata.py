#!/usr/bin/env python3
"""Writes the game's resources (placeholder content) under src/main/resources.

Run: python3 tools/makedata.py   (standard library only; output is byte-for-byte deterministic)

The real art, sound and wording are not available. Every image is a flat placeholder, every
sound a short MIDI file, and every text is its own id written as decimal digits ("35"), so screens
can be told apart. The formats follow the parsers: ResourceStream (/index, /df0_0), Factory
(fonts, /hdr, /t_en), TileRenderer (9, 10, 44), TileLayer (52-54), GameScreen (76, PNGs),
GameScene (73, 75, 77), DayPlanner (74), MenuScene (56, 57-62), MediaNode (132, 133).
The game reads each resource with single read() calls, so the jar must store them uncompressed.
"""
import os
import struct
import zlib

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
OUT = os.path.join(ROOT, 'src', 'main', 'resources')
TEXT_COUNT = 2000          # text ids 0..TEXT_COUNT-1 exist
IMAGE_IDS = [11, 68, 42, 78, 67, 34, 33, 105, 20, 41, 63, 12, 19, 13, 14, 15, 16, 17, 18, 93, 129,
            123, 27, 82, 128, 122, 26, 95, 131, 125, 29, 21, 22, 23, 45, 46, 47, 43, 49, 50, 72,
            48, 51, 31, 35, 32, 40, 36, 37, 38, 39, 70, 66, 69, 24, 71, 30, 80, 83, 84, 85, 86,
            87, 88, 89, 90, 91, 120, 126, 96, 97, 98, 99, 100, 101, 102, 103, 104, 106, 107, 109,
            111, 108, 110, 112, 114, 116, 113, 115, 117, 119, 55, 25, 28, 81, 94, 64, 65, 121,
            124, 127, 130, 118, 79, 92]   # InputListener.IMAGE_IDS (slot = position)


def pk(fmt, *v):
    """Big-endian pack, as DataInputStream reads it (b=s8, B=u8, h=s16, i=s32)."""
    return struct.pack('>' + fmt, *v)


# ---------------------------------------------------------------- PNG (stored deflate: exact)
def png(w, h, depth, pal, rows):
    """Paletted PNG (colour type 3). rows: list of h lists of palette indexes."""
    raw = b''
    for r in rows:
        line = bytes(r) if depth == 8 else bytes((r[i] << 4) | (r[i + 1] if i + 1 < w else 0)
                                                 for i in range(0, w, 2))
        raw += b'\0' + line
    z = b'\x78\x01'
    for i in range(0, max(len(raw), 1), 65535):
        blk = raw[i:i + 65535]
        z += bytes([1 if i + 65535 >= len(raw) else 0]) + struct.pack('<HH', len(blk), len(blk) ^ 0xFFFF) + blk
    z += pk('I', zlib.adler32(raw))

    def chunk(t, d):
        return pk('I', len(d)) + t + d + pk('I', zlib.crc32(t + d))
    plte = b''.join(bytes(c) for c in pal)
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', pk('IIBBBBB', w, h, depth, 3, 0, 0, 0))
            + chunk(b'PLTE', plte) + chunk(b'IDAT', z) + chunk(b'IEND', b''))


def flat_png(w, h, colour, extra=()):
    return png(w, h, 4, [colour] + list(extra), [[0] * w for _ in range(h)])


# ---------------------------------------------------------------- fonts (Factory.parseFont)
# 3x5 pixel shapes (drawn at 2x) for digits, A-Z and a few signs; other printable ASCII is a box.
SHAPES = {'0': '111101101101111', '1': '010110010010111', '2': '111001111100111',
          '3': '111001111001111', '4': '101101111001001', '5': '111100111001111',
          '6': '111100111101111', '7': '111001001001001', '8': '111101111101111',
          '9': '111101111001111', '.': '000000000000010', ':': '000010000010000',
          '-': '000000111000000', '/': '001001010100100', ',': '000000000010100', ' ': '0' * 15,
          'A': '010101111101101', 'B': '110101110101110', 'C': '011100100100011', 'D': '110101101101110',
          'E': '111100110100111', 'F': '111100110100100', 'G': '011100101101011', 'H': '101101111101101',
          'I': '111010010010111', 'J': '001001001101010', 'K': '101101110101101', 'L': '100100100100111',
          'M': '101111111101101', 'N': '110101101101101', 'O': '010101101101010', 'P': '110101110100100',
          'Q': '010101101110011', 'R': '110101110101101', 'S': '011100010001110', 'T': '111010010010010',
          'U': '101101101101111', 'V': '101101101101010', 'W': '101101111111101', 'X': '101101010101101',
          'Y': '101101010010010', 'Z': '111001010100111'}


def font(colour):
    """Sheet of 16 x 6 cells (6x10 px) for ASCII 32..126, one part per glyph, advance 6+2."""
    cols, cw, ch = 16, 6, 10
    sheet = [[0] * (cols * cw) for _ in range(6 * ch)]
    codes = list(range(32, 127))
    for n, c in enumerate(codes):
        bits = SHAPES.get(chr(c), '111101111101101' if chr(c).isalpha() else '111101101101111')
        for p, b in enumerate(bits):
            for d in range(4 if b == '1' else 0):
                sheet[(n // cols) * ch + (p // 3) * 2 + d // 2][(n % cols) * cw + (p % 3) * 2 + d % 2] = 1
    image = png(cols * cw, 6 * ch, 4, [(0, 0, 0), colour], sheet)
    trns = pk('I', 1) + b'tRNS\x00' + pk('I', zlib.crc32(b'tRNS\x00'))   # entry 0 transparent
    i = image.index(b'IDAT') - 4
    image = image[:i] + trns + image[i:]
    glyphs, offsets = b'', []
    for n, c in enumerate(codes):
        offsets.append(len(glyphs))
        if c == 32:
            glyphs += pk('BB', 6, 0)
        else:   # width, 1 part: srcX, srcY, left, top, w, h (drawn at pen.y + ascent - top - h)
            glyphs += pk('BBBBbbBB', 6, 1, (n % cols) * cw, (n // cols) * ch, 0, 0, cw, ch)
    # flags, dir 1, orient 2, baseline 0, ascent 10, descent 2, default width 6, padding 2,
    # keyCount, partCount; line height = 12
    desc = pk('BBBbBBBBHH', 0, 1, 2, 0, 10, 2, 6, 2, len(codes), len(codes) - 1)
    desc += b''.join(pk('H', c) for c in codes) + b''.join(pk('H', o) for o in offsets) + glyphs
    return image, desc


# ---------------------------------------------------------------- texts (/hdr, /t_en)
def texts():
    head = ['0', '1', '2', '3']                       # header strings (ids 0..3), UTF-16BE
    block = b''.join(s.encode('utf-16-be') for s in head)
    offs, p = [], 0
    for s in head:
        offs.append(p)
        p += 2 * len(s)
    offs.append(p)
    body = [str(i).encode('ascii') for i in range(len(head), TEXT_COUNT)]   # entry 1, 8-bit
    body[74 - len(head)] = b'74 \\0'                 # About: GameScreen.loadRowText puts MIDlet-Version at \0
    # Texts the code formats (Effect.format: \0, \1, \2 take the arguments): 10 every number
    # (GameScreen.appendNumber, text 11 its thousands separator); one name or value: 199, 816,
    # 825, 827, 828, 1230; two: 200, 440, 1206, 1263; three: 653, 654, 656 (DayPlanner job notice).
    # The notices table 74 names (1870-1885, 1900-1903) are action labels there too: left plain.
    for i in (10, 199, 816, 825, 827, 828, 1230):
        body[i - len(head)] = b'%d \\0' % i
    for i in (200, 440, 1206, 1263):
        body[i - len(head)] = b'%d \\0 \\1' % i
    for i in (653, 654, 656):
        body[i - len(head)] = b'%d \\0 \\1 \\2' % i
    body[11 - len(head)] = b','
    hdr = pk('BBBBBHBBB', 0, 0, 0, 0, 0, len(head), 1, 2, 2)
    hdr += b'en   ' + pk('BB', 1, 12) + b''.join(pk('H', o) for o in offs) + block
    text = b''.join(body)
    hdr += pk('BHH', 1, len(body), len(text)) + pk('BHH', 2, 0, 0)
    t = b''
    p = 0
    for s in body + [b'']:
        t += pk('H', p)
        p += len(s)
    t += text + pk('H', 0)                           # entry 2: no strings
    return hdr, t


# ---------------------------------------------------------------- sound (MediaNode: 'M' = MIDI)
def midi(note, ticks):
    trk = bytes([0, 0xC0, 0, 0, 0x90, note, 0x50, ticks, 0x80, note, 0, 0, 0xFF, 0x2F, 0])
    return b'MThd' + pk('IHHH', 6, 0, 1, 96) + b'MTrk' + pk('I', len(trk)) + trk


# ---------------------------------------------------------------- object data (TileRenderer)
# Backdrops and bars, filled at the size the code draws them: (object, frame): colour, x, y, w, h
# (op 5 fills w-1 x h-1; two op 8 lines fill the last row and column, keeping the measured size).
# Full canvas about the centre: MenuScreen.drawHeader/drawPanel (1260 frame 6), drawOptions (35);
# above the bottom bar about (120, 183): MenuScene screenMode 19 dialogs (57); full width at the bottom
# edge: GameScreen.drawBottomBar (1421); at (120, 366), the band the board leaves above the bottom
# bar (MenuScene: height less 1309 + 1308): drawHudBar (1309), drawDragBar (1308, its
# halves 1306/1307 clipped to the value); bars clipped to their width: Scene.drawFrame's title
# strip (1303: corners 0 and 2, middle 1) and type 4 box (1298, Scene.drawBorderBox: corners 0, 2,
# 4, 6, edges 1, 5 across and 3, 7 down), paintGauge (1402 empty, 1403 filled; info tab 18).
FILLS = {(1260, 6): (46, -120, -200, 240, 400), (35, 0): (47, -120, -200, 240, 400),
         (57, 0): (46, -120, -183, 240, 366), (1421, 0): (0, 0, -34, 240, 34),
         (1309, 0): (92, -120, -34, 240, 20), (1308, 0): (46, -120, -14, 240, 14),
         (1306, 0): (47, 0, -11, 120, 8), (1307, 0): (42, -120, -11, 120, 8),
         (1303, 0): (47, 0, 0, 16, 16), (1303, 1): (47, 0, 0, 240, 16), (1303, 2): (47, 0, 0, 16, 16),
         (1402, 0): (42, 0, 0, 240, 9), (1403, 0): (1, 0, 0, 240, 9)}
FILLS.update({(1298, f): (46, 0, 0, (16, 240, 16, 16)[f % 4], (16, 16, 16, 400)[f % 4]) for f in range(8)})
# Minigame kind 0's bar icons (1333 chosen, 1334 below 75, 1335 from 75): MenuScene.draw clips each to
# the bar's filled share of 1333's height, measured up from the cell's anchor, so they stand above it.
FILLS.update({(obj, f): (c, -8, -48, 16, 48) for obj, c in ((1333, 42), (1334, 92), (1335, 1)) for f in range(16)})
# The minigame time bar (MenuScene.paintPanel): 1378 the ground, 1379 the time used (clipped to it), 200 px from
# x 20, ending at y 17; kind 0's chosen cell 1331 filled (1332 the others' outline, the same 16 px).
FILLS.update({(1378, 0): (42, 0, 0, 200, 8), (1331, 0): (86, 0, 0, 16, 16)})
FILLS.update({(1379, f): (16, 0, 0, 200, 8) for f in range(16)})
# Kind 1's track 1343 (knob range and height from its anchor box, op 2) and the knob's icon 1341 from
# 90 %; kind 4's gauge 1349 (its fill 1350 clipped to the bar's share of the anchor box's width).
FILLS.update({(1343, 0): (92, -100, 0, 200, 6), (1349, 0): (46, 0, 0, 160, 10), (1350, 0): (1, 0, 0, 156, 6)})
FILLS.update({(1341, f): (1, 0, 0, 16, 16) for f in range(16)})
# Kinds 2, 3, 5, 6 (MenuScene.draw): boards (tiles 1358, 1324, 1352, 1370) dark over the lot's stripes;
# pieces centred on their points. Kind 2: start posts 1362, track segments 1366 (frame = step code,
# drawn from the step's start; codes 1/2, the turn, bend down/up at their end as the pieces go: BENDS),
# the lane-end marker 1359/1360 (drawn half a lane above the lane's start y: at its end y, 24 below),
# pieces from the start 1361, sent back 1363, met 1364. Kinds 3/5: cursor 1326/1355 (1325/1354 while
# FIRE holds it), targets 1327/1356 (4 frames, smaller as each wears down), used up 1328/1357.
# Kind 6: the cursor bar 1371/1372 at the chosen path's end y, pieces 1369 / sent back 1377 / met 1375.
FILLS.update({(obj, f): c for obj, c in ((1358, (92, 0, 0, 16, 16)), (1370, (92, 0, 0, 16, 16)),
              (1324, (92, 0, 0, 32, 32)), (1352, (92, 0, 0, 32, 32)), (1362, (1, -2, -6, 4, 12)),
              (1359, (86, 0, 18, 12, 12)), (1360, (1, 0, 18, 12, 12)), (1361, (16, -5, -5, 10, 10)),
              (1363, (37, -5, -5, 10, 10)), (1364, (86, -6, -6, 12, 12)), (1326, (1, -3, -3, 6, 6)),
              (1325, (86, -3, -3, 6, 6)), (1355, (1, -3, -3, 6, 6)), (1354, (86, -3, -3, 6, 6)),
              (1328, (42, -6, -6, 12, 12)), (1357, (42, -6, -6, 12, 12)), (1371, (1, -30, -2, 60, 4)),
              (1372, (86, -30, -2, 60, 4)), (1369, (16, -4, -4, 8, 8)), (1377, (37, -4, -4, 8, 8)),
              (1375, (86, -5, -5, 10, 10))) for f in range(16)})
FILLS.update({(obj, f): (c, -6 + f, -6 + f, 12 - 2 * f, 12 - 2 * f) for obj, c in ((1327, 16), (1356, 37)) for f in range(4)})
FILLS.update({(1366, code): (42, x, y, w, h) for code, x, y, w, h in ((0, 0, -1, 16, 3), (1, 0, -1, 16, 3),
              (2, 0, -1, 16, 3), (3, -1, -16, 3, 17), (4, -1, 0, 3, 17), (7, 0, -1, 8, 3))})
BENDS = {(1366, 1): (14, -1, 3, 10), (1366, 2): (14, -8, 3, 10)}
ANCHORS = {1343: (-100, 0, 200, 6), 1349: (2, 2, 156, 6)}
# Position markers (op 7, read from frame 0): the clock 1317 at (240, -10) takes the time (right
# edge), weekday (left edge) and state icon (2-4) at MenuScene.drawScreen; the money 1380 at
# (120, 400) its number (right edge) at MenuScene.drawStatusBar, between the soft keys; the event
# cards 76, 80, 81 and 96 their two lines (MenuScene.drawStatusBar(g, sprite, ...)), one above the other.
MARKERS = {1317: [(-5, 13), (-95, 13), (-22, 26), (-22, 26), (-22, 26)], 1380: [(30, -23)]}
MARKERS.update({obj: [(8, -30), (8, 24)] for obj in (76, 80, 81, 96)})
# Characters: the frames of stances 0-9 (700-709, animations 100-109 in 77's overlay rows) stand on
# the feet, 16x48, so a tap on the figure or the cursor on it lies within MenuScene.findNearTarget's
# 30 px of Entity.getPixelPos's hit point (38 px above the feet on a lot, 7 on the map); the shadow
# 44 (Unit.render) lies flat under the feet.
BOXES = {obj: (-8, -48, 16, 48) for obj in range(700, 710)}
BOXES[44] = (-8, -3, 16, 6)
# Level bars, MenuScene.paintFrame: caps 2 px, the middle as wide as the widest bar, clipped to the
# value. Needs (paintLevels, 17 px rows): 1409/1410 caps, 1408 middle; frame 0 empty, 1 filled, 2
# filled below 35. Relationships (paintSlot, the name drawn over it): 1400/1401 caps, 1399 middle;
# frame 0 empty, 1-3 full by the state's flags, 4-6 the same filled to the value (not 47, the selected row's box).
FILLS.update({(obj, f): (c, 0, 0, 240 if obj == 1408 else 2, 8) for obj in (1408, 1409, 1410)
              for f, c in enumerate((42, 29, 16))})
FILLS.update({(obj, f): (c, 0, 0, 240 if obj == 1399 else 2, 12) for obj in (1399, 1400, 1401)
              for f, c in enumerate((42, 29, 8, 16, 29, 8, 16))})


def objects():
    out = b''
    for obj in range(1466):
        # MenuScreen.drawOptions: one frame per ITEM_IDS row; the minigame knob 1340: four bands (MenuScene.draw);
        # the targets 1327/1356: four wear stages, one per FIRE with the cursor on them (MenuScene.updateCursorGameA/B)
        n = 13 if obj in (1443, 1444) else 4 if obj in (1340, 1327, 1356) else 16
        out += pk('B', n)
        for f in range(n):   # frame: 40 ms, palette colour, 16x16 outline (op 10, op 3) or fill (op 5), markers
            c, x, y, w, h = FILLS.get((obj, f), (100 + obj % 100,) + BOXES.get(obj, (0, 0, 16, 16)))
            ops = [pk('BB', 10, c), pk('Bhhhh', 3, x, y, w, h)]
            if (obj, f) in FILLS:
                ops[1:] = [op for x, y, w, h in [(x, y, w, h)] + ([BENDS[obj, f]] if (obj, f) in BENDS else [])
                           for op in (pk('Bhhhh', 5, x, y, w, h), pk('Bhhhh', 8, x, y + h - 1, x + w - 1, y + h - 1),
                                      pk('Bhhhh', 8, x + w - 1, y, x + w - 1, y + h - 1))]
            ops += [pk('Bhh', 7, *m) for m in MARKERS.get(obj, [])]
            ops += [pk('Bhhhh', 2, *ANCHORS[obj])] if obj in ANCHORS and f == 0 else []
            out += pk('hB', 40, len(ops)) + b''.join(ops)
    return out


def frame_table():     # 3258 x [u8 image slot, s16 x, y, w, h], all inside a 16x16 image
    return b''.join(pk('Bhhhh', i % 105, 0, 0, 16, 16) for i in range(3258))


def palette():
    pal = bytearray()
    for i in range(256):
        pal += bytes(((i * 97 + 40) % 200 + 40, (i * 57 + 90) % 200 + 40, (i * 31 + 150) % 200 + 40))
    for i, c in {0: (0, 0, 0), 1: (255, 255, 255), 42: (128, 128, 128), 46: (28, 40, 90),
                 47: (50, 70, 140), 92: (40, 46, 56)}.items():
        pal[i * 3:i * 3 + 3] = bytes(c)
    return bytes(pal)


def tileset(seed):     # 8 x 32 tiles of 16x8 px; tile t has colour 1 + t % 14 and a dark edge
    pal = [(0, 0, 0)] + [((seed + k * 53) % 200 + 40, (k * 71) % 200 + 40, (seed * 3 + k * 29) % 200 + 40)
                         for k in range(14)] + [(20, 20, 20)]
    rows = []
    for y in range(256):
        rows.append([15 if (x % 16 == 0 or y % 8 == 0) else 1 + ((y // 8) * 8 + x // 16) % 14
                     for x in range(128)])
    return png(128, 256, 4, pal, rows)


def tilemap(w, h, tiles, attrs=(), banks=()):
    """TileLayer.loadTiles: u8 skip, u8 w, u8 h, u8, u8, w*h ids, u8 n + n*(s16 x3), u8 m + ..."""
    out = pk('BBBBB', 0, w, h, 0, 0) + bytes(tiles)
    out += pk('B', len(attrs)) + b''.join(pk('hhh', *a) for a in attrs)
    return out + pk('B', len(banks)) + b''.join(pk('hhh', *a) for a in banks)


# ---------------------------------------------------------------- tables (DataInputStream)
def lst(fmt_count, items, fmt_item=None):
    """A count (pack format fmt_count) followed by the packed items."""
    return pk(fmt_count, len(items)) + b''.join(pk(fmt_item, *i) if fmt_item else i for i in items)


NTYPES = 240          # object types (77); 100..139 furniture, 150..152 buildings on the town map
FURNITURE = range(100, 140)
NATTR = 240           # actions (74 attrs); each furniture type offers six of them
KIND = {2: 2, 3: 3, 9: 9, 11: 11, 18: 18, 23: 23, 51: 10}   # 51: the lot's door (kind 10, Entity.place adds its 52)
# Action rows of the home-lot objects 100 and 101 and the workplace
# (152); other furniture gets six generic rows. Steps (table 74, Unit.runAction): 27-32/45 start
# MenuScene.startFrame kinds 0-5/6 (28/29/30 need item 2/1/0, sold in the shop; 31 needs a job, so
# only the own workplace offers it: rule bit 0x1000); 119 ends in the build catalogue, 183 in the
# shop (goods of the object's type), 135 sleeps until the wake time (step 38), 177 naps (step 37,
# at most 120 minutes); both end in MenuScene.handleState -> applyWakeUp. 220: step 64, the house
# upgrade (MenuScene.emitBranchIfEmpty; offered from day 3, DayPlanner.pickRankAction).
# On the town map the home (150), the neighbour (151) and the workplace (152) offer 197: step 62,
# MenuScene.interactWith, enters the lot of table75 whose id is the building's type. The workplace
# also offers a job, 196: step 48 offers the career whose workplace type it is (DayPlanner.findGroup),
# and to its employee the job's info and quitting, 195: step 63 (MenuScene.openStepInfo).
# Step 62 on the catalogue's object 132 (197) opens venue 52, on a character (6, 7) venue 54 with it: 6, 7 are no
# talk (no cost, no meeting: 0x200000, no reply), so no relationship notice takes the place of the question
# before the trip (MenuScene.beginAction) and the other does not turn step 62 back on the player.
ROWS = {100: [120, 205, 206, 207, 208], 101: [119, 183, 135, 177, 215, 216, 220], 132: [197], 150: [197], 151: [197],
        152: [214, 196, 195, 197]}
STEPS = {0: [15], 6: [16, 17, 62], 7: [16, 17, 62], 118: [16], 187: [16, 44], 135: [16, 17, 38], 177: [16, 17, 37], 195: [16, 17, 63],
         196: [16, 17, 48], 197: [16, 17, 62],
         205: [16, 17, 27], 206: [16, 17, 28], 207: [16, 17, 29], 208: [16, 17, 30],
         214: [16, 17, 31], 215: [16, 17, 32], 216: [16, 17, 45], 220: [16, 17, 64]}


def table77():        # GameScene.loadTables
    out = pk('h', NTYPES)
    for t in range(NTYPES):
        flags = 16384 | 0x800000 if t in (0, 1) else 8192   # characters: one claim per side (Entity.claimSlot)
        if t in (0, 1, 150, 151, 152):
            flags |= 1 | (0x800800 if t >= 150 else 0)   # characters, the buildings on the map can be selected too (MenuScene.findNearTarget);
            # the residents walk to the buildings (2048, MenuScene.findFlaggedBlock), one a use point (0x800000, Entity.claimSlot)
        if t in (0, 1, 2, 3, 4):
            flags |= 0x80000                     # units, start / entry markers: no footprint (Entity.updateBounds)
        if t in (2, 10, 11):
            flags |= 0x4                         # free furniture spot: build mode offers it (GameScene.applyLayerEffects); its markers 10/11 go with MenuScene.clearHighlights
        if t in FURNITURE:
            flags |= 0x780 | (0x10000000 if t >= 135 else 0) | 3   # four rotations; 135+ locked until rank 1 (GameScene.isTileBlocked); 1 = selectable, 2 = build mode picks it (MenuScene.findNearTarget)
        rows = ROWS.get(t, [(t * 6 + k) % NATTR for k in range(6)] if t in FURNITURE else [])
        # kind, needs served (Unit.advance: visitors use the first row of furniture; not 100/101: 119 opens build mode), x offset, flags, resale value (-1: not sellable), catalogue price (-1: not in
        # the catalogue), name (text id), footprint 1x1, default animation; then variants, use
        # points, action rows (GameScene.loadTables: tileStates, tileFlags, nameIds, ...)
        out += pk('bhhihhhbbh', KIND.get(t, 0), 16 if t in FURNITURE and t not in ROWS else 0, 0, flags, 50 + 5 * (t - 100) if t in FURNITURE else -1,
                  100 + 10 * (t - 100) if t in FURNITURE else -1, 1300 + t, 1, 1, 0)
        # use points: beside the thing (+x); a character's four sides, so it can be met from any (one claim a side);
        # a building's eight round it, so the residents and the player all find one, none on its drawn box (a tap
        # there picks the building) and each with the +x side free for one who comes to talk
        uses = [(-1, -1), (-1, 1), (-1, -2), (-1, 2), (1, -1), (1, -2), (-3, 0), (-3, -1)] if t in (150, 151, 152) else [(1, 0), (0, 1), (-1, 0), (0, -1)] if t < 2 else [(1, 0)]
        out += lst('b', [(0,)], 'h') + lst('b', uses, 'bb') + lst('b', [(r,) for r in rows], 'h')
    out += pk('h', NTYPES) + b''.join(pk('hhhh', *([600 + t] * 4 if 100 <= t < 110 else [600 + t % 600, 0, 0, 0]))
                                      for t in range(NTYPES))   # the characters' animations 100-109: their frame in every facing
    out += lst('b', [pk('b', 4) + pk('8h', *[100 + a] * 8) for a in range(120)])   # anim anchors (animation ids < NTYPES)
    out += pk('bb', 0, 0)
    own = {48: 240, 52: 241, 56: 242}   # GameScene.buildScene writes tiles 48/52/56 itself: in no mask
    masks = [bytes(own.get((k * 6 + j) % 250, (k * 6 + j) % 250) for j in range(6)) for k in range(40)]
    out += pk('b', len(masks)) + b''.join(pk('b', len(m)) + m for m in masks)
    cats = [32768, 16384, 65536, 131072, 262144]
    out += lst('b', [(100 + t, 800 + t, cats[t % 5] | 0x1000 | (32768 if t < 3 else 0), 1, 1, 5)
                     for t in range(67)], 'hhihhb')   # items 0-2 (minigame steps 30/29/28): in the shop of 101;
    # every item the code adds is here: the catch of minigame kind 1 (46-51), 48/21 (a card), 66 (a mark)
    out += lst('b', [pk('bbb', k % 40, 20 + k, 0) for k in range(60)])          # shop goods
    out += lst('b', [pk('bbb', k, k, 0) for k in range(4)])                    # npc types
    return out


def lot(rooms, doors, objs):
    """One 75 entry: rooms (x,y,w,d,floor,wall), doors (x,y,len), objects (x,y,type,rot)."""
    return (lst('b', rooms, 'bbbbhh') + lst('b', doors, 'bbb') + lst('b', objs, 'bbhh'))


def table75():        # GameScene.loadAuxTables: slots 0-2 home levels, 3 neighbour, 4 workplace
    out = pk('b', 5)
    for slot in range(5):
        size = 8 + 2 * min(slot, 2)
        objs = [(-3 + k, -3, 2, 0) for k in range(4)] + [(-3 + size, -1, 51, 0), (0, 0, 3, 0)]
        objs += [(-4 + (k % 2) * 2, -4 + (k // 2) * 2, t, 0) if slot < 3 else (-4 + (k % 4) * 2, -1 + (k // 4) * 2, t, 0)
                 for k, t in enumerate(range(100, 106))]   # home: use points (x + 1, y) clear of the front walls
        if slot >= 3:   # other lots: 100, 101, where residents stand on arrival (type 2, GameScene.buildScene)
            # and come in later (type 4, MenuScene.tickFlags), all where the player can reach them
            objs = objs[4:8] + [(-3 + k % 2 * 2, 1 + k // 2 * 2, 2, 0) for k in range(4)] + [(-3 + size, -2, 4, 0)]
        out += pk('h', 150 + max(slot - 2, 0)) + lot([(-4, -4, size, size, 1, 1)], [(-4 + size, -2, 2)], objs)
    return out


def table73():        # GameScene.loadSpriteTables: colour rows, then appearance byte tables
    # four shades per row: MenuScreen.drawOptions paints a swatch from colours 1-3 of its row
    rows = [[0x102030 + r * 0x010101 + s * 0x080808 for s in range(4)] for r in range(35)] \
        + [[0x804020 + k * 0x000813 + s * 0x080808 for s in range(4)] for k in range(80)]
    out = lst('b', [pk('b', len(r)) + b''.join(pk('i', c) for c in r) for r in rows])
    return out + lst('b', [pk('b', 10) + bytes(35 + k * 10 + v for v in range(10)) for k in range(8)])


def table74():        # DayPlanner.loadTables; text ids used as labels come from 1600 up
    o = lst('b', [pk('h', 1600 + k) + pk('hhh', 0, 0, 0) + pk('iiiii', *[16384] * 5)
                  + pk('hhhhhh', *range(6)) for k in range(7)])                       # skills
    steps = [pk('hhhhh', 100 + 50 * s, 10 + s, 0x1FC, 900, 1700) + pk('hbhb', -1, 0, -1, 0) for s in range(3)]
    o += lst('b', [pk('hhhbhhhb', 1610 + g, 1, 152, 1, 0, 0, 1615 + g, 3) + b''.join(steps)
                   for g in range(3)])                                                 # careers
    o += lst('b', [(1630 + k, 1640 + k, 1, 0x10000 << k) for k in range(6)], 'hhhi')  # aspirations
    o += lst('b', [(1650 + k, (0x10000 << (k % 6)) | (0 if 6 <= k < 12 else 1 << (k % 3)))
                   for k in range(120)], 'hi')                                      # goals
    o += lst('b', [(1780 + k, 80 << 16, -2048, 16, 35 << 16, 1300 + k, 1310 + k)   # penalty bits: 16 = furniture (not 0x101: work, Unit.advance)
                   for k in range(8)], 'hiihihh')                                       # needs
    o += pk('b', 8) + bytes(range(8))
    o += lst('b', [pk('hibbbbbb', 1800 + k, 60, -1, 0, 8, 0, 0, 0) for k in range(40)])  # cards
    o += lst('b', [(1840 + k, -1) for k in range(20)], 'hb')                          # traits
    # states: 0 (not met) goes to 1 on the first talk (DayPlanner.tryPickCard: axis 0 at 1, each talk adds 1)
    o += pk('b', 4) + lst('b', [pk('hbhhB', 1850 + k, 0, 0, 1870 + k, int(k == 0)) + (pk('bbh', 1, 0, 1) if k == 0 else b'')
                                for k in range(16)])
    chars = []
    for c in range(8):
        looks = [c % 2, 1, c % 9, 2, 3, 1, 2, 0, 1, 2]
        own = [] if c == 0 else [0, 1, 2]
        home, hint = {0: (0, 0), 1: (3, 1), 2: (4, 2), 3: (3, 0), 4: (3, 0)}.get(c, (4, 0))   # hint: the figure's image layer (0-3) on the town map (Unit.chooseStance)
        chars.append(pk('hb', 1890 + c, hint) + bytes(looks) + pk('hbbbb', home, 0, -1, -1, 0)
                     + pk('b', len(own)) + bytes(own) + pk('b', len(own)) + bytes(own))
    o += lst('b', chars)
    o += lst('b', [bytes([p % 2] + [(p + k) % 4 for k in range(1, 10)] + [0, 0]) for p in range(4)])  # presets
    o += lst('b', [(1900 + k,) for k in range(4)], 'h')
    attrs = []
    for a in range(NATTR):
        social = a < 60                     # actions 0-59 are offered on other characters
        # a talk raises axis 0 by 1 (cost); 1-7 are offered in every state, 8-59 seven to a state
        # from 1 up (rule mask = DayPlanner.findRule's state bit), so a list holds at most 14; 111
        # (asking the boss, 0x4000) offers the promotion (rule flag 8); odd ones (flag 4) to a character its
        # schedule holds by day, even ones otherwise (DayPlanner.collectFrom); replies 10 and 11 are not
        # answered (0x80000, no rule code: DayPlanner.applyCard)
        mask = 0 if not 8 <= a < 60 else [4, 32, 0x400, 0x800, 8, 64, 128, 16][(a - 8) // 7]
        attrs.append(pk('hhiih', 1700 + a % 300 if a != 4 else 1699, 4 if social else 0,
                        0x40002 if a in (0, 118) else 1 | 4 * (a % 2) | 0x200000 * (a in (6, 7)) | 0x80000 * (a in (10, 11)) if social else 0x4001 if a == 111 else 0x1000 if a in (195, 214) else 0, 0, a)   # idle 0, walk 118: never queued (0x40000, MenuScene.trimQueue)
                     + pk('b', 1) + pk('bbiibbbbh', -1, -1, mask if social else 0, 8 if a == 111 else 0,
                                       int(social or a == 111) if a not in (6, 7) else 0, 0, 0, 0, -1 if a in (6, 7, 10, 11) else a)   # cost, ..., reply: 6, 7, 10, 11 none
                     + lst('b', [(c,) for c in STEPS.get(a, [16, 17, 21])], 'b'))   # default: walk, face, 2 s act
    o += pk('h', NATTR) + b''.join(attrs)
    # chance cards (DayPlanner.rollChance: yes gives column 0 on rolls below the first threshold, else 1; no
    # 2 below the second, else 3), each column an action (applyDeckAction: 1 promote, 2 demote, 3 end the job,
    # 4 an item, 5 money) and a text (1950 up); pickFinalCard skips a card that would demote at level 0 or
    # promote at the top: card 0 has neither, and at level 0 (the only card then) yes brings money or an item
    o += lst('b', [pk('hbb', 1910 + k, 50, 50) + b''.join(pk('bh', a, 1950 + 4 * k + c) for c, a in enumerate(acts))
                   for k, acts in enumerate([(5, 4, 3, 5), (1, 5, 2, 3), (4, 5, 2, 4), (1, 4, 2, 5)])])
    o += lst('b', [pk('bhhhhhb', 0, k, 0, 200 + k, -1, 0, 0) for k in range(4)])
    # schedule maps 0-2 belong to characters 1, 3, 4 (home: the neighbour's lot), so meeting them
    # completes goals 1, 0, 2 (DayPlanner.setCardState); one step each, no rows, no links
    o += lst('B', [pk('hhhBhhB', 1920 + m, 0, 1930 + m, c, 1800, 2300, 1) + pk('hhihiBB', 1940 + m, -1, 0, -1, 0, 0, 0)
                   for m, c in enumerate((1, 3, 4))])
    return o + pk('B', 0)                    # no rule sets


FRAME, TITLE = (4, -13), (11, -13)      # Scene.layoutItem: type 4 = titled frame, slot -13 = title
LAYOUTS = {0: [(25, 40), TITLE], 1: [FRAME, (16, 3)], 2: [FRAME, (28, 0)],
           3: [FRAME, (20, 0), (28, 0)], 4: [(4, 43), (9, -14), (15, 0), (12, -15), (15, 0), (27, 2)],
           19: [(4, -1), (16, 1), (27, 0), (30, 0)],
           20: [(4, -1), (16, 1), (27, 1)]}   # 19/20: MenuScreen states 11/12, title = row text 1264/1265
# Text items (types 9-14) take no height: each line is label left (9) / value right (10), then a
# row gap (15). Title = slot 1 (-14), row text (16) = the text bindLabel/loadRowText loaded.
LINE = lambda a, b: [(9, a), (10, b), (15, 0)]
LINES = lambda t, n: sum([[(t, -14 - k), (15, 0)] for k in range(n)], [])   # slots 1..n, one a line
# Info tabs (screenMode 8, MenuScene.handleMode): style 2 frame (tab arrows), titled with the action
# menu entry that opens the tab (0: 102, 2: 103, 3: 104, 4: 105, 5: 106, 6: 108); list kind and
# row size as handleMode resets them.
LAYOUTS.update({15: [(2, 102), (27, 7)],                            # tab 0: people, rows 16
                18: [(2, 103)] + [(34, k) for k in range(7)] + [(22, 1)],  # tab 2: gauges
                12: [(2, 104), (16, 1), (27, 8)],                   # tab 3: offer text 559/560/562, slots
                11: [(2, 105)] + LINES(9, 4) + [(27, 3)],           # tab 4: slots 1-4, levels rows 17
                17: [(2, 106)] + LINES(9, 2) + [(27, 4)],           # tab 5: slots 1-2, goals rows 27
                13: [(2, 108), (27, 5)],                            # tab 6: inventory rows 36
                16: [(6, 0)] + LINES(11, 6),                        # phase 9 (person): slots 1-6
                14: [(6, 0)] + LINES(11, 1) + [(16, 1), (27, 6)]})   # phase 10: slot 1, row text, options rows 36
JOB = [(4, -14), (11, -15), (15, 0)] + LINE(-16, -17) + LINE(-18, -19)   # MenuScene.paintItem slots 1-8
LAYOUTS.update({6: [(2, -14), (22, 1)],                            # info tab 1 (style 2: tab arrows), no job: title 101
                7: [(2, -14)] + JOB[1:] + [(9, -20), (15, 0)] + LINE(-21, -22) + [(22, 1)],   # tab 1 job, + weekdays
                9: JOB + [(9, -20), (15, 0), (9, -21), (15, 0), (16, 1)],   # job offer (screenMode 10): + 650-652
                21: [(4, -14), (16, 1)] + LINE(-15, -16),          # pay (screenMode 11), locked step, build prices
                22: [(4, -14), (16, 1)] + LINE(-15, -16) + LINE(-17, -18),   # locked step, two hints
                23: [(4, -14), (27, 9)] + LINE(-15, -16) + LINE(-17, -18) + [(10, -19), (15, 0)],  # shop
                24: [(4, -1), (27, 10), (10, -14), (15, 0)],       # build catalogue + price
                25: [(4, -1), (16, 1)],                            # goal offer (screenMode 14): 559/560
                26: [FRAME, (38, 0), (16, 1)]})                    # item obtained (screenMode 15)


def table76():        # GameScreen.loadMenuTables: layouts, then the image table (id, maskA, maskB)
    out = lst('b', [lst('b', LAYOUTS.get(n, [(6, 0), TITLE]), 'bh') for n in range(40)])
    # every image loads at boot (maskA 1); 126-131 also load recoloured per character (maskB)
    return out + lst('b', [(i, 1, 255 if i >= 126 else 0) for i in IMAGE_IDS], 'hii')


def minigames():      # 56: four rows of step codes 0-7 and a lane order; 57-62: block patterns
    # Pieces go along x to the turn (x after the last code 1 or 2), along y to the end's y, then on to the
    # end's x: each path turns once, between start and end, and ends at another y. Kind 2's rows are 11
    # units long (the lane-end marker is drawn at 11 units); kind 6's paths end on their own side of the middle.
    track = b''.join(lst('b', [(c,) for c in (0, 1, 0, 0, 0, 7)], 'b') for _ in range(4))   # no row count: the reader takes 4
    track += bytes([0, 1, 2, 3])
    blocks = []
    for n in range(6):
        bl = [(4 + 6 * k, 1 if k % 2 == 0 else 255, [0, 1, 4, 0, 0, 0]) for k in range(4)]
        b = pk('B', len(bl)) + b''.join(pk('BBB', o, s, len(c)) + bytes(c) for o, s, c in bl)
        b += pk('B', 2) + bytes([2, 0, 10 + n, 1, 2, 2, 20, 2]) + bytes(len(bl))
        blocks.append(b)
    return track, blocks


def build():
    res = [b''] * 134
    for k, colour in enumerate([(255, 255, 255), (255, 255, 160), (200, 255, 255)]):
        res[2 * k], res[2 * k + 1] = font(colour)
    res[6], res[7], res[8] = tileset(11), tileset(97), tileset(173)
    res[9], res[10], res[44] = objects(), palette(), frame_table()
    res[73], res[74], res[75], res[76], res[77] = table73(), table74(), table75(), table76(), table77()
    w, h = 64, 66           # maps: 16x8 px tiles; (512, 264) px is tile (0, 0) of the iso grid
    res[52] = tilemap(w, h, [1] * (w * h), [(3, 512, 264), (2, 480, 264), (4, 544, 264)])   # 4: visitors come in (MenuScene.tickHighlights)
    res[54] = tilemap(w, h, [9] * (w * h), [(3, 512, 264), (2, 544, 264), (4, 480, 264)])
    res[53] = tilemap(w, h, [204] * (w * h), [(150, 448, 264), (151, 576, 264), (152, 512, 200)],
                      [(185, 512, 330)])
    res[56], res[57:63] = minigames()
    for i in IMAGE_IDS:      # flat placeholders; palette 1-4 = colours of rows 0, 5, 11, 20 of 73
        res[i] = flat_png(16, 16, ((i * 67) % 256, (i * 131) % 256, (i * 29) % 256),
                          [(0x10 + r, 0x20 + r, 0x30 + r) for r in (0, 5, 11, 20)])
    res[132], res[133] = midi(60, 96), midi(72, 12)
    pack, offs = b''.join(res), []
    for r in res:
        offs.append(sum(len(x) for x in res[:len(offs)]))
    # /index: u8, u16 packs, u8 value width, u8 columns; pack: u16 last index, end, trailer;
    # u16 rows; per row its start offset (all little-endian)
    index = struct.pack('<BHBBHIIH', 0, 1, 4, 0, 133, len(pack), 0, 134)
    index += b''.join(struct.pack('<I', o) for o in offs)
    hdr, t = texts()
    files = {'index': index, 'df0_0': pack, 'hdr': hdr, 't_en': t, 'moregames': b''}
    os.makedirs(OUT, exist_ok=True)
    for name, data in files.items():
        with open(os.path.join(OUT, name), 'wb') as f:
            f.write(data)
        print('%-10s %7d bytes' % (name, len(data)))


if __name__ == '__main__':
    build()
