#!/usr/bin/env python3
"""Writes the blank placeholder resources into src/main/resources: flat-colour PNG images of the
sizes the code draws from them, the palettes that recolour the indexed ones, and minimal MIDI files.
Run from the project root: python3 tools/make_placeholders.py"""
import os, struct, zlib

OUT = os.path.join(os.path.dirname(__file__), '..', 'src', 'main', 'resources')

# (first id, count, width, height): frame strips are frames stacked vertically.
IMAGES = [
    (2, 1, 240, 320), (3, 2, 120, 60), (5, 1, 240, 70), (6, 1, 240, 320), (8, 3, 240, 320),
    (11, 1, 10, 30), (12, 1, 17, 36), (13, 1, 42, 76), (14, 2, 42, 38), (16, 1, 7, 56),
    (17, 1, 11, 11), (18, 1, 6, 80), (19, 1, 23, 69), (20, 1, 13, 33), (21, 1, 13, 39),
    (22, 1, 290, 320), (23, 1, 11, 18), (24, 1, 4, 18), (25, 1, 4, 18), (26, 1, 2, 18),
    (27, 6, 48, 48),
    # shop icons, slot (15 wide) and grid (36 wide) per item; items 1, 2, 5, 6 are strips
    (33, 1, 15, 16), (34, 1, 36, 32), (35, 1, 15, 32), (36, 1, 36, 64), (37, 1, 15, 128),
    (38, 1, 36, 256), (39, 1, 15, 16), (40, 1, 36, 32), (41, 1, 15, 16), (42, 1, 36, 32),
    (43, 1, 15, 16), (44, 1, 36, 32), (45, 1, 15, 16), (46, 1, 36, 32), (47, 1, 15, 80),
    (48, 1, 36, 160), (49, 1, 15, 48), (50, 1, 36, 96), (51, 1, 36, 32),
    # drops, 3 frames each but the note (Vehicle size tables)
    (52, 3, 13, 13), (55, 3, 13, 13), (58, 3, 15, 13), (61, 3, 19, 19), (64, 3, 20, 22),
    (67, 3, 27, 27), (70, 1, 11, 21),
    # food (Enemy size tables)
    (71, 3, 9, 7), (74, 3, 10, 10), (77, 3, 10, 7), (80, 3, 16, 15),
    # fish per type (Actor sizes)
    (83, 10, 20, 14), (93, 10, 28, 20), (103, 10, 36, 26), (113, 10, 40, 28), (123, 10, 52, 36),
    # invaders (Monster sizes) and their holes
    (133, 7, 46, 63), (140, 7, 56, 63), (147, 16, 66, 69), (163, 7, 62, 68), (170, 4, 35, 73),
    (174, 5, 24, 30),
    # pets per slot (Effect and Creature sizes)
    (179, 6, 34, 23), (185, 6, 27, 33), (191, 6, 33, 26), (197, 6, 32, 32), (203, 8, 34, 28),
    (211, 6, 33, 28), (217, 6, 24, 34), (223, 9, 34, 22), (232, 8, 36, 36), (240, 3, 23, 33),
    (243, 6, 33, 27), (249, 6, 29, 33),
]
# Recoloured by palettes: indexed PNGs whose PLTE chunk follows IHDR.
INDEXED = set([6] + list(range(83, 133)) + list(range(174, 179)))
# Drawn over other drawings: transparent but for a 1-pixel outline (22 wholly transparent).
OUTLINED = set([14, 15, 30, 31, 32])
CLEAR = set([22])
# The lock and the open cells' backgrounds stand apart from each other and from the pets.
COLOURS = {27: (64, 64, 64), 28: (0, 0, 0), 29: (240, 240, 0)}
PALETTES = [(96, 120, 96), (255, 230, 40), (200, 40, 40), (120, 40, 160), (90, 70, 40), (30, 60, 120)]


def chunk(kind, data):
    return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data) & 0xffffffff)


def colour(idx):
    if idx in COLOURS:
        return COLOURS[idx]
    return ((idx * 67) % 200 + 40, (idx * 131) % 200 + 40, (idx * 199) % 200 + 40)


def png(idx, w, h):
    if idx in INDEXED:
        head = struct.pack('>IIBBBBB', w, h, 8, 3, 0, 0, 0)
        extra = chunk(b'PLTE', bytes(colour(idx)))
        rows = (b'\0' + b'\0' * w) * h
    elif idx in OUTLINED or idx in CLEAR:
        head = struct.pack('>IIBBBBB', w, h, 8, 6, 0, 0, 0)
        extra = b''
        edge = b'\0\0\0\0' if idx in CLEAR else bytes(colour(idx)) + b'\xff'
        full = b'\0' + edge * w
        rows = full + (b'\0' + edge + b'\0\0\0\0' * (w - 2) + edge) * (h - 2) + full
    else:
        head = struct.pack('>IIBBBBB', w, h, 8, 2, 0, 0, 0)
        extra = b''
        rows = (b'\0' + bytes(colour(idx)) * w) * h
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', head) + extra
            + chunk(b'IDAT', zlib.compress(rows)) + chunk(b'IEND', b''))


def midi(note):
    track = bytes([0, 0x90, note, 80, 96, 0x80, note, 0, 0, 0xff, 0x2f, 0])
    return (b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96)
            + b'MTrk' + struct.pack('>I', len(track)) + track)


def write(name, data):
    with open(os.path.join(OUT, name), 'wb') as f:
        f.write(data)


def main():
    os.makedirs(OUT, exist_ok=True)
    for first, count, w, h in IMAGES:
        for idx in range(first, first + count):
            write('%d.png' % idx, png(idx, w, h))
    for number, rgb in enumerate(PALETTES, 1):
        # The PLTE data and its CRC, the bytes that replace those of an image from offset 41.
        data = bytes(rgb)
        write('%d.plt' % number, data + struct.pack('>I', zlib.crc32(b'PLTE' + data) & 0xffffffff))
    for number in range(1, 6):
        write('%d.mid' % number, midi(60 + 2 * number))


if __name__ == '__main__':
    main()
