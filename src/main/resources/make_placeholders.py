#!/usr/bin/env python3
"""Writes the blank placeholder art and music beside this script: every image is one flat colour
(no drawing) at the size the code needs, every track a valid MIDI file with no notes.
a0-a5.png are the splash and menu images, data0.dat and data1.dat the image chunks (an int count,
then an int length and the PNG bytes of each entry; ids run on across both files), m0-m8.mid the
music. Run it again after changing a size: python3 make_placeholders.py"""
import os
import struct
import zlib

HERE = os.path.dirname(os.path.abspath(__file__))
FONT_CELLS = 74  # characters in the strip string of GameController.drawBitmapText
FIRST_CHUNK = 112  # data0 holds ids 0-111: everything the menus draw (up to 111)
LAST_ID = 201


def png(width, height, rgb):
    def chunk(kind, data):
        body = kind + data
        return struct.pack('>I', len(data)) + body + struct.pack('>I', zlib.crc32(body) & 0xffffffff)
    row = b'\x00' + bytes(rgb) * width
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', width, height, 8, 2, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(row * height)) + chunk(b'IEND', b''))


def image(i):
    """Size and colour of resource image i, as its callers in the code use it."""
    if i in (0, 1): return 20, 8, (60, 60, 60)            # soft key labels
    if i in (2, 3): return 9, 5, (200, 40, 40)            # menu arrows
    if 4 <= i <= 9: return 6, 7, (250, 250, 250)          # table numbers
    if 10 <= i <= 15: return 42, 30, (150, 90, 40)        # tables: Slot.screenWidth, cellSize
    if i in (16, 17): return 48, 40, (120, 120, 140)      # counters
    if i == 18: return 20, 10, (90, 70, 50)               # table to clear
    if i == 19: return FONT_CELLS * 5 + 6, 6, (0, 0, 0)   # font strip, 5 px cells
    if 20 <= i <= 25: return 6, 8, (255, 220, 0)          # badge digits and 'x'
    if i == 26: return 60, 8, (255, 255, 255)             # digits, 10 cells
    if i in (27, 28): return 66, 8, (255, 255, 255) if i == 27 else (255, 60, 60)  # clock, 11 cells
    if 29 <= i <= 32: return 176, 30, (70 + 30 * (i - 29), 110, 160)  # backgrounds
    if 33 <= i <= 36: return 16, 10, (40, 40, 80)         # top strip tiles
    if 37 <= i <= 40: return 20, 12, (100, 80, 60)        # ceiling and floor pieces
    if 41 <= i <= 52 or 87 <= i <= 98: return 16, 24, (60 + 15 * (i % 12), 160, 90)  # units
    if i == 53: return 160, 24, (40, 60, 200)             # hero walk strip, 10 frames across
    if 54 <= i <= 70 or 99 <= i <= 116:                   # hero, skins 1 and 2
        return 16, 24, (40, 60, 200) if i <= 70 else (200, 60, 160)
    if i == 71: return 60, 10, (200, 40, 40)              # frame title plate
    if 72 <= i <= 79: return 10, 10, (200, 40, 40)        # frame borders and corners
    if i == 80: return 10, 2, (200, 200, 200)             # divider tile
    if 81 <= i <= 86: return 10, 5, (230, 120, 40)        # frame decorations
    if 117 <= i <= 121: return 80, 60, (90, 90, 90)       # level card halves
    if i in (122, 123): return 16, 8, (255, 255, 255)     # speech bubble tails
    if 124 <= i <= 127: return 6, 6, (255, 255, 255)      # speech bubble corners
    if 128 <= i <= 138: return 50, 60, (220, 180, 140)    # portraits
    if i == 139: return 40, 12, (60, 60, 60)              # score bar frame
    if 140 <= i <= 142: return 30, 6, (255, 200, 0)       # score bars
    if i == 145: return 60, 14, (40, 40, 40)              # info panel
    if i == 146: return 60, 16, (80, 80, 80)              # hand tray
    if i == 155 or i == 156: return 24, 20, (255, 255, 255)  # order bubble: timerValue
    if 157 <= i <= 164: return 8, 8, (255, 230, 0)        # mood faces
    if i == 165: return 6, 22, (30, 30, 30)               # patience bar frame
    if i == 166: return 4, 20, (0, 200, 0)                # patience bar: scale 100 / 20
    if i == 167: return 4, 4, (200, 0, 0)                 # order marker
    if 174 <= i <= 198: return 12, 12, (230, 110 + 5 * (i - 174), 60)  # cards and stars
    return 10, 10, (255, 140, 0)                          # icons, signs and arrows


def chunk_file(name, ids):
    data = struct.pack('>i', len(ids))
    for i in ids:
        width, height, rgb = image(i)
        picture = png(width, height, rgb)
        data += struct.pack('>i', len(picture)) + picture
    write(name, data)


def write(name, data):
    with open(os.path.join(HERE, name), 'wb') as out:
        out.write(data)


splash = {0: (120, 80, (240, 180, 40)), 1: (120, 80, (40, 140, 220)), 2: (176, 30, (200, 40, 40)),
          3: (150, 50, (250, 230, 200)), 4: (176, 14, (200, 40, 40)), 5: (16, 16, (120, 30, 30))}
for n, (width, height, rgb) in splash.items():
    write('a%d.png' % n, png(width, height, rgb))
chunk_file('data0.dat', list(range(0, FIRST_CHUNK)))
chunk_file('data1.dat', list(range(FIRST_CHUNK, LAST_ID + 1)))
end_of_track = b'\x00\xff\x2f\x00'
midi = (b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96)
        + b'MTrk' + struct.pack('>I', len(end_of_track)) + end_of_track)
for n in range(9):
    write('m%d.mid' % n, midi)
