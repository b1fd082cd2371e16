#!/usr/bin/env python3
"""Writes the game's binary data into src/main/resources: the scene files resmap0-2.bin in the
layout GameController.loadLevel reads, blank placeholder images img0-7.png, and sprites.txt.
Run it after changing the tables below; its output is committed."""
import os, struct, zlib

OUT = os.path.join(os.path.dirname(__file__), "..", "src", "main", "resources")


def png(path, w, h, rgb):
    row = b"\0" + bytes(rgb) * w
    raw = zlib.compress(row * h)
    def chunk(kind, data):
        return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data))
    with open(path, "wb") as f:
        f.write(b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", w, h, 8, 2, 0, 0, 0))
                + chunk(b"IDAT", raw) + chunk(b"IEND", b""))


# Placeholder images: one flat colour each, no art.
IMAGES = [(0x2e, 0x5e, 0x2e), (0x70, 0x70, 0x70), (0x30, 0x60, 0xe0), (0xe0, 0xa0, 0x30),
          (0xc0, 0x30, 0x30), (0x90, 0x40, 0xc0), (0xd0, 0xc8, 0xa0), (0xff, 0xff, 0xff), (0x10, 0x28, 0x18), (0x28, 0x20, 0x30)]

# Regions: image, x, y, width, height, transform.
COORDS = [(0, 0, 0, 24, 24, 0), (1, 0, 0, 24, 24, 0), (2, 0, 0, 16, 22, 0), (3, 0, 0, 16, 22, 0),
          (4, 0, 0, 28, 28, 0), (5, 0, 0, 20, 20, 0), (6, 0, 0, 64, 14, 0), (6, 0, 0, 10, 10, 0),
          (7, 0, 0, 6, 9, 0), (8, 0, 0, 288, 384, 0), (9, 0, 0, 240, 320, 0)]

# Frames: lists of (region, x offset, y offset).
SHAPES = [
    [(0, 0, 0)],                      # 0 floor
    [(1, 0, 0)],                      # 1 wall
    [(2, 0, -6)],                     # 2 player
    [(3, 0, -6)],                     # 3 villager
    [(4, 0, -10)],                    # 4 enemy
    [(5, 0, 0)],                      # 5 portal
    [(6, 0, -70)] + [(7, -60, -30 + 20 * i) for i in range(4)] + [(6, 0, -30), (6, 0, -10), (6, 0, 10)]
    + [(7, 0, 0)] * 3,                # 6 title: parts 1-4 mark the four choices
    [(8, 0, 0)] * 64,                 # 7 glyph strip, one part per glyph
    [(8, 7 * i, 0) for i in range(8)],  # 8 number: one part per digit place
    [(9, 144, 192)],                  # 9 the dark forest, drawn from the map's corner
    [(7, 0, 0)],                      # 10 spark
    [(10, 0, 0)],                     # 11 battle background
]

# Lists: id and frames (GameCanvas.fillList).
LISTS = {1: [7] * 8, 4: [6] * 12, 5: [7, 7], 7: [8] * 15, 9: [1, 0, 1], 11: [11]}

# Animations: flags (bits 0-3 frame time, 4-9 type, 16-23 marker list, 24-31 portal target) and
# frames per action.
ANIMS = [
    (3, [[2], [2], [2], [2]]),        # 0 player, one action per facing
    (4, [[3]]),                       # 1 villager
    (2 << 24, [[5]]),                 # 2 portal to scene 2
    (1 << 24, [[5]]),                 # 3 portal to scene 1
    (3, [[4], [4], [4], [4]]),        # 4 enemy
    (0, [[9]]),                       # 5 dark scene picture
    (2, [[2, 3, 2], [4, 5, 4]]),      # 6 prologue, one action per line of text
    (1, [[10]] * 10),                 # 7 battle effects: sparks, the first-strike banner
]

FLOOR, WALL = 1, 2


def utf(s):
    b = s.encode("utf-8")
    return struct.pack(">H", len(b)) + b


def strings(items):
    return struct.pack(">h", len(items)) + b"".join(utf(s) for s in items)


def ints(items, count=True):
    return (struct.pack(">h", len(items)) if count else b"") + b"".join(struct.pack(">i", v) for v in items)


def shorts(items):
    return struct.pack(">h", len(items)) + b"".join(struct.pack(">h", v) for v in items)


def scene(name, images, intro, blocks, ids, cells, markers=None, objects=None):
    """cells: rows of tile indexes; markers/objects: {(col, row): 1-based id}; objects may carry an
    event as (id, event)."""
    rows, cols = len(cells), len(cells[0])
    out = utf(name) + shorts(images) + strings(intro[0]) + ints(intro[1])
    out += bytes([0, 0, 8, 16, 24, 0, 24, 0, 24, 0, 24, 24])
    out += ints([0xff, 0xff, 0xff, 0x7f, 0], count=False)
    flags = [0, 31 << 4 | 31 << 10, 0, 15 | 31 << 4 | 31 << 10]
    out += struct.pack(">h", len(flags) // 2) + b"".join(struct.pack(">h", v) for v in flags)
    for group in ids:
        out += struct.pack(">h", len(group)) + bytes(group)
    out += struct.pack(">h", len(blocks))
    for texts, codes in blocks:
        out += strings(texts) + ints(codes)
    out += bytes([cols, rows])
    for r in range(rows):
        words = []
        for c in range(cols):
            w = cells[r][c]
            w |= (markers or {}).get((c, r), 0) << 8
            obj = (objects or {}).get((c, r), (0, 0))
            w |= obj[0] << 16 | obj[1] << 24
            words.append(w)
        out += ints(words, count=False)
    return out


def room(cols, rows, walls=()):
    cells = [[FLOOR] * cols for _ in range(rows)]
    for r in range(rows):
        for c in range(cols):
            if r in (0, rows - 1) or c in (0, cols - 1) or (c, r) in walls:
                cells[r][c] = WALL
    return cells


def main():
    for i, rgb in enumerate(IMAGES):
        w, h = {8: (288, 384), 9: (240, 320)}.get(i, (64, 64))
        png(os.path.join(OUT, "img%d.png" % i), w, h, rgb)
    with open(os.path.join(OUT, "sprites.txt"), "w") as f:
        for c in COORDS:
            f.write("C %d %d %d %d %d %d\n" % c)
        for s in SHAPES:
            f.write("S " + " ".join("%d,%d,%d" % p for p in s) + "\n")
        for k in sorted(LISTS):
            f.write("L %d %s\n" % (k, " ".join(map(str, LISTS[k]))))
        for flags, actions in ANIMS:
            f.write("A %d | %s\n" % (flags, " ; ".join(" ".join(map(str, a)) for a in actions)))
    # Scene 0: the base tables and the battle scene; its rows are enemy groups (kind, value) x 3.
    battle_rows = ["10\n0\n0\n0\n0\n0", "10\n0\n11\n0\n0\n0"]
    wolf = ["\u91ce\u72fc\uff1a\u55f7\u545c\u2014\u2014\uff01"]
    base = scene("\u6218\u6597", list(range(10)), (battle_rows, []), [([], []), ([], []), (wolf, [1, 0, 4, 3, 0, 0])],
                 [[2], [0, 1, 2, 3, 4, 4, 7, 4]], room(10, 10))
    with open(os.path.join(OUT, "resmap0.bin"), "wb") as f:
        f.write(base)
    # Blocks from 1 on: (texts, codes); see GameController.startDialog for the codes.
    village = scene("\u6751\u5e84", [], ([], []),
                    [(["\u6b22\u8fce\u6765\u5230\u6751\u5e84\uff01"], [1, 0, 4, 1, 0, 0]),
                     ([], []),
                     (["\u6751\u6c11\uff1a\u4f60\u597d\uff0c\u52c7\u58eb\u3002",
                       "\u6751\u6c11\uff1a\u4e1c\u5357\u89d2\u6709\u901a\u5f80\u6811\u6797\u7684\u8def\u3002",
                       "\u8ba9\u5c0f\u96e8\u548c\u4f60\u540c\u884c\u5417\uff1f",
                       "\u5c0f\u96e8\u52a0\u5165\u4e86\u961f\u4f0d\u3002",
                       "\u6751\u6c11\uff1a\u90a3\u5c31\u4e0b\u6b21\u5427\u3002",
                       "\u6751\u6c11\uff1a\u5148\u4f11\u606f\u4e00\u4e0b\u5427\u3002",
                       "\u4efb\u52a1\uff1a\u53bb\u6811\u6797\u770b\u770b\u3002"],
                      [1, 0, 8, 0, 100, 1, 5, 1, 1, 9, 1, 6, 2, 2, 24, 5, 2, 0, 6, 3, 4, 3, 0, 0, 1, 4, 0])],
                    [[2], [0, 1]], room(10, 14, walls=[(4, 7), (5, 7), (6, 7)]),
                    markers={(8, 11): 1}, objects={(5, 4): (2, 3)})
    with open(os.path.join(OUT, "resmap1.bin"), "wb") as f:
        f.write(village)
    # Block 0 runs each time a scene is shown: the forest's fog area.
    forest = scene("\u6811\u6797", [], ([], [11, 6, 12, 3, 2, 0]),
                   [(["\u6811\u6797\u91cc\u5f88\u6697\uff0c\u5c0f\u5fc3\u811a\u4e0b\u3002",
                      "\u4efb\u52a1\uff1a\u7a7f\u8fc7\u6811\u6797\u3002"],
                     [1, 0, 9, 1, 1, 7, 3, 8, -1, 7, 3, 8, -1, 4, 1, 0, 0]), ([], [])],
                   [[3], [0, 1, 1, 1, 1, 1, 1, 5]],
                   room(12, 16, walls=[(3, 5), (4, 5), (8, 9), (8, 10)]), markers={(1, 1): 1})
    with open(os.path.join(OUT, "resmap2.bin"), "wb") as f:
        f.write(forest)
    # Scene 3, the prologue: a cutscene whose lines follow its animation's actions; block 2 goes on
    # to the village.
    prologue = scene("\u5e8f\u5e55", [], (["\u5f88\u4e45\u4ee5\u524d\u2026\u2026\n\u6751\u5e84\u5f88\u5e73\u9759\u3002",
                                            "\u76f4\u5230\u6709\u4e00\u5929\u2026\u2026"], []),
                     [([], []), ([], [3, 1, 3, 4, 0])], [[6], [0]], room(10, 14))
    with open(os.path.join(OUT, "resmap3.bin"), "wb") as f:
        f.write(prologue)


if __name__ == "__main__":
    main()
