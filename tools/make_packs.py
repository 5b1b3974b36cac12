#!/usr/bin/env python3
"""Writes the game's resource packs into src/main/resources: 0.rpk (index), 1.rpk (palettes,
cell frames, tables), 2.rpk (images) and 0.dat (preset levels). The art is placeholder: flat
colours. Edit a table below and run this again (python3 tools/make_packs.py); README.md says
what each section holds."""
import os
import struct
import zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')


def chunk(kind, data):
    return (struct.pack('>I', len(data)) + kind + data
            + struct.pack('>I', zlib.crc32(kind + data) & 0xFFFFFFFF))


def png(w, h, palette, pixels, transparent=None):
    """An 8-bit indexed PNG; PLTE follows IHDR directly, so its data starts at offset 41."""
    raw = b''.join(b'\0' + bytes(pixels[y * w:(y + 1) * w]) for y in range(h))
    out = b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 3, 0, 0, 0))
    out += chunk(b'PLTE', b''.join(struct.pack('>I', c)[1:] for c in palette))
    if transparent is not None:
        out += chunk(b'tRNS', bytes(0 if i == transparent else 255 for i in range(len(palette))))
    return out + chunk(b'IDAT', zlib.compress(raw)) + chunk(b'IEND', b'')


def flat(w, h, color):
    return png(w, h, [color], [0] * (w * h))


def cell(draw, palette, transparent=None):
    """A 22x13 cell; draw(x, y) gives the palette index of each pixel."""
    return png(22, 13, palette, [draw(x, y) for y in range(13) for x in range(22)], transparent)


def edge(x, y):
    return x in (0, 21) or y in (0, 12)


def inner(x, y, size):
    return abs(x - 10.5) <= size * 1.7 and abs(y - 6) <= size


# Colours 0-5: the frames of colour 0 use this palette layout (fill, edge, special mark, lock);
# section 0 holds the same layout for colours 1-5.
COLOURS = [0xE03030, 0x30C040, 0x3060E0, 0xE0C020, 0xC040C0, 0x30C0C0]


def colour_palette(c):
    dark = ((c >> 17 & 0x7F) << 16) | ((c >> 9 & 0x7F) << 8) | (c >> 1 & 0x7F)
    return [c, dark, 0xFFFFFF, 0x707070]


def colour_frame(frame):
    def draw(x, y):
        if edge(x, y):
            return 1
        if frame == 5 and inner(x, y, 2):
            return 2                                   # special: a white mark
        if frame == 6 and (x + y) % 4 == 0:
            return 3                                   # locked: grey hatching
        return 0
    return cell(draw, colour_palette(COLOURS[0]))


def explosion(frame, color):
    return cell(lambda x, y: 1 if inner(x, y, 7 - 2 * frame) else 0, [0, color], transparent=0)


BOMBS = {6: 0xFF8000, 7: 0xFFFFFF, 8: 0xFF4040, 9: 0x40FF40, 10: 0x4080FF, 11: 0xFFFF40}


def bomb_frame(t, frame):
    if 1 <= frame <= 3:
        return explosion(frame, BOMBS[t])
    size = 3 if frame in (0, 4) else 2 if frame % 2 else 4
    return cell(lambda x, y: 1 if edge(x, y) else 2 if inner(x, y, size) else 0,
                [0x202020, 0x606060, BOMBS[t]])


def cell_frames():
    """Section 1, in the order GameEngine.loadCellImages reads them."""
    frames = [explosion(i, 0xFFF0A0) if i < 4 else colour_frame(i) for i in range(1, 14)]
    frames += [bomb_frame(6, i) for i in range(10)]
    for t in range(7, 12):
        frames += [bomb_frame(t, i) for i in range(6)]
    for t, fill in ((12, 0x909090), (13, 0x505050)):
        frames += [cell(lambda x, y: 1 if edge(x, y) or (t == 13 and x in (7, 14)) else 0,
                        [fill, 0x303030]) for _ in (4, 5)]
    frames += [cell(lambda x, y, i=i: 1 if edge(x, y) else 2 if (x + 2 * y + i) % 6 == 0 else 0,
                    [0x602080, 0x301040, 0xE080FF]) for i in range(6)]
    return frames


def images():
    """Section 2: the images GameUtil.loadImage(n) returns, n 0-46."""
    img = {}
    for n, color in enumerate((0x2040A0, 0xFFFFFF, 0x40A040)):
        img[n] = flat(160, 60, color)                         # slides
    img[3] = flat(240, 299, 0x102040)                         # menu background
    img[4] = flat(220, 221, 0x182030)                         # board wall
    for n, color in ((7, 0xE06060), (8, 0x60C060), (9, 0x6080E0)):
        img[n] = flat(100, 100, color)                        # portraits
    img[10] = img[11] = flat(100, 100, 0x404040)              # locked portraits
    for n, color in ((12, 0xFF8080), (13, 0x80FF80), (14, 0x80A0FF)):
        img[n] = flat(26, 26, color)                          # characters
    img[15] = flat(10, 10, 0xFFD000)                          # list arrow
    img[16] = png(240, 60, [0xC5C5C5, 0x2080FF],              # bottom bar with the skill bar
                  [1 if 5 <= x < 80 and 3 <= y < 56 else 0 for y in range(60) for x in range(240)])
    img[17] = flat(75, 53, 0x40FF80)                          # skill bar, full
    img[18] = flat(75, 53, 0xFF9020)                          # skill bar, preset level
    img[19] = png(19, 239, [0xC5C5C5, 0xFFD000],              # side bar with the progress bar
                  [1 if 8 <= x < 15 and 5 <= y < 225 else 0 for y in range(239) for x in range(19)])
    for n, color in ((20, 0xE02020), (21, 0x20C0E0), (22, 0xFF9020), (23, 0xFFE040)):
        img[n] = flat(220, 16, color)                         # top banners
    for n in range(3):
        img[24 + n] = flat(22, 195, (0xFFFF40, 0xFFC020, 0xFF8000)[n])   # drill
    for n in range(8):
        img[27 + n] = flat(20 + 10 * n, 20 + 10 * n, 0x80C0FF)           # skill frames
    img[36] = flat(22, 13, 0xFFFFFF)                          # marked cells
    img[37] = flat(22, 13, 0xFFC0E0)
    img[38] = flat(220, 52, 0xA0E0FF)                         # sweep
    for n in range(5):
        img[39 + n] = flat(60 + 20 * n, 30 + 5 * n, 0x800000 + 0x200000 * n)  # game over
    for n in range(3):                                        # countdown overlays
        img[44 + n] = cell(lambda x, y, n=n: 1 if x < 7 * (n + 1) and y > 9 else 0,
                           [0, 0xFFFFFF], transparent=0)
    for n in (5, 6, 35):
        img[n] = flat(1, 1, 0)                                # unused
    return [img[n] for n in range(47)]


def curve(*triplets):
    """(last level, value at start, value at end) segments, read by GameEngine.interpolate."""
    return bytes(v for t in triplets for v in t)


def weights(intro, start, end, growth):
    """Three curves (before, past one third and past two thirds of a level) to level 64."""
    out = b''
    for j in range(3):
        out += curve(*([(intro - 1, 0, 0)] if intro > 1 else []),
                     (64, start + growth * j, end + growth * j))
    return out


def tables():
    """Section 3: the 30 tables of GameEngine.loadTables."""
    t = [
        curve((16, 8, 6), (40, 6, 4), (64, 4, 3)),    # 0 row interval, x 1380 ms
        curve((7, 0, 0), (64, 3, 12)),                # 1 virus limit (infected cells)
        curve((64, 8, 3)),                            # 2 virus spread delay, x 1200 ms
        curve((64, 8, 14)),                           # 3 chance of bombs and specials in a row
        curve((3, 0, 0), (64, 8, 16)),                # 4 chance of stones and viruses in a row
        curve((8, 2, 3), (64, 3, 8)),                 # 5 cells to clear, x 25
        weights(5, 12, 20, 2),                        # 6 bomb type 8
        weights(7, 10, 18, 2),                        # 7 bomb type 9
        weights(9, 10, 16, 2),                        # 8 bomb type 10
        weights(11, 8, 14, 2),                        # 9 bomb type 11
        weights(4, 50, 35, 0),                        # 10 stone (12)
        weights(6, 25, 35, 5),                        # 11 hard stone (13)
        weights(8, 15, 25, 5),                        # 12 virus (14)
        weights(10, 10, 15, 2),                       # 13 special colour (15)
        curve((5, 8, 6), (20, 5, 3), (127, 3, 2)),    # 14 endless row interval by minute, x 1125 ms
        curve((2, 0, 0), (127, 4, 20)),               # 15 endless virus limit
        curve((127, 8, 3)),                           # 16 endless virus delay, x 1200 ms
        curve((127, 8, 15)),                          # 17 endless bombs and specials
        curve((1, 4, 6), (127, 8, 20)),               # 18 endless stones and viruses
        bytes([15, 12, 10, 8, 45, 25, 20, 12]),       # 19 endless weights: types 8-11, 12-14, 15
        bytes([7, 6, 12, 8, 13, 9, 14, 10, 15, 11]),  # 20 type introduced by levels 2-11
        b'',                                          # 21 unused
        b'',                                          # 22 unused
        bytes([10] * 6 + [20] * 6 + [30, 40, 50]),    # 23 points per type 0-14
        bytes([4, 8, 12, 14, 16]),                    # 24 first five preset bonuses, x 5000
        bytes([6, 6, 5, 5, 5, 5, 4, 4, 4]),           # 25 skill recharge per character level,
        bytes([6, 6, 6, 5, 5, 5, 4, 4, 4]),           # 26   x 15 s (characters 0, 1, 2)
        bytes([7, 7, 7, 6, 6, 5, 5, 4, 3]),           # 27
        bytes([5, 5, 5, 6, 6, 7, 7, 8, 8]),           # 28 drill time per level, s
        bytes([6, 10, 18, 18, 24, 28, 28, 31, 35]),   # 29 storm marking chance per level, %
    ]
    return t


def palettes():
    """Section 0: PLTE data and CRC for colours 1-5, written over colour 0's PNGs at offset 41."""
    out = []
    for c in COLOURS[1:]:
        data = b''.join(struct.pack('>I', v)[1:] for v in colour_palette(c))
        out.append(data + struct.pack('>I', zlib.crc32(b'PLTE' + data) & 0xFFFFFFFF))
    return out


def presets():
    """0.dat: 33 layouts of 14 rows x 10 columns (-1 empty, 15+ special), columns from row 0."""
    out = b''
    for i in range(33):
        rows = 4 + i % 5
        grid = [[-1] * 10 for _ in range(14)]
        for r in range(rows):
            for c in range(10):
                if i % 3 == 0:
                    v = r % 4                         # a colour a row
                elif i % 3 == 1:
                    v = (c // 2 + r) % 4              # steps of two
                else:
                    v = (r + (c // 5) * 2) % 4        # two halves
                grid[r][c] = v
        if i >= 3:
            grid[rows - 1][i % 10] += 15              # one special cell
        if i >= 6:
            grid[0][(i * 3) % 10] = 12                # one stone at the top
        out += bytes(v & 0xFF for row in grid for v in row)
    return out


def main():
    sections = [palettes(), cell_frames(), images(), tables()]
    with open(os.path.join(OUT, '0.rpk'), 'wb') as f:
        for s in sections:
            f.write(struct.pack('>h', len(s)) + b''.join(struct.pack('>h', len(b)) for b in s))
    with open(os.path.join(OUT, '1.rpk'), 'wb') as f:
        for n in (0, 1, 3):
            f.write(b''.join(sections[n]))
    with open(os.path.join(OUT, '2.rpk'), 'wb') as f:
        f.write(b''.join(sections[2]))
    with open(os.path.join(OUT, '0.dat'), 'wb') as f:
        f.write(presets())


if __name__ == '__main__':
    main()
