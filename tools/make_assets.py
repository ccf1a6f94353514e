#!/usr/bin/env python3
"""Writes the game's placeholder resources and assets (standard library only).

Binary: res/drawable-nodpi/a000NN.png, res/raw/*.wav, assets/**/*.sprite, assets/Magic/k*.png.
Text: assets/Soldier/*.orz, Magic/*.magic, Country/*.jik, Lib/*.info, DES/**, Bash/**.
Each placeholder is solid colour cells; sheet layouts follow the draw and touch code.
Output is deterministic. Run: python3 tools/make_assets.py
"""
import colorsys
import os
import struct
import zlib

MAIN = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main')
RES = os.path.join(MAIN, 'res')
AST = os.path.join(MAIN, 'assets')


def put(path, data):
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with open(path, 'wb') as f:
        f.write(data if isinstance(data, bytes) else data.encode('ascii'))


# ---------------------------------------------------------------- PNG, font, colours

def png(w, h, buf):
    def chunk(t, d):
        return struct.pack('>I', len(d)) + t + d + struct.pack('>I', zlib.crc32(t + d) & 0xffffffff)
    raw = b''.join(b'\0' + bytes(buf[y * w * 3:(y + 1) * w * 3]) for y in range(h))
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 2, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(raw, 9)) + chunk(b'IEND', b''))


# 3x5 glyphs: five octal digits, one per row, bit 4 = left column.
FONT = dict(zip('0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ+-/:$<>!?.*# ', (
    '75557 26227 71747 71717 55711 74717 74757 71111 75757 75717 25755 65656 34443 65556 74647 '
    '74644 34553 55755 72227 11152 55655 44447 57755 65555 25552 65644 25563 65655 34216 72222 '
    '55557 55552 55775 55255 55222 71247 02720 00700 11244 02020 36236 12421 42124 22202 61202 '
    '00002 52725 57575 00000').split()))


class Canvas:
    def __init__(self, w, h, col=(16, 16, 16)):
        self.w, self.h = w, h
        self.buf = bytearray(bytes(col) * (w * h))

    def rect(self, x, y, w, h, col):
        x0, y0, x1, y1 = max(0, x), max(0, y), min(self.w, x + w), min(self.h, y + h)
        if x1 > x0:
            row = bytes(col) * (x1 - x0)
            for yy in range(y0, y1):
                p = (yy * self.w + x0) * 3
                self.buf[p:p + len(row)] = row

    def text(self, x, y, s, col, k):
        for ch in s.upper():
            for r, bits in enumerate(FONT.get(ch, '00000')):
                for c in range(3):
                    if int(bits) & (4 >> c):
                        self.rect(x + c * k, y + r * k, k, k, col)
            x += 4 * k

    def png(self):
        return png(self.w, self.h, self.buf)


def ink(col):
    return (0, 0, 0) if sum(col) > 390 else (255, 255, 255)


def hsv(h, s, v):
    return tuple(int(c * 255) for c in colorsys.hsv_to_rgb(h % 1.0, s, v))


_hue = [0]


def auto():
    _hue[0] += 1
    return hsv(_hue[0] * 0.618034, 0.55, (0.85, 0.6)[_hue[0] % 2])


def centred(canvas, x, y, w, h, s, col, big=2):
    for k in range(big, 0, -1):
        tw = len(s) * 4 * k - k
        if tw <= w - 2 and 5 * k <= h - 2:
            canvas.text(x + (w - tw) // 2, y + (h - 5 * k) // 2, s, col, k)
            return


# ---------------------------------------------------------------- atlases and sheets

class Cell:
    def __init__(self, w, h, col, label, marks):
        self.w, self.h, self.col, self.label, self.marks = w, h, col or auto(), label, marks
        self.x = self.y = None


class Atlas:
    def __init__(self, index):
        self.index, self.cells = index, []

    def cell(self, w, h, col=None, label=None, marks=()):
        c = Cell(w, h, col, label, marks)
        self.cells.append(c)
        return c

    def pack(self):
        order = sorted(range(len(self.cells)), key=lambda i: (-self.cells[i].h, -self.cells[i].w, i))
        for W in (16, 32, 64, 128, 256, 512, 1024):
            x = y = shelf = 0
            for i in order:
                c = self.cells[i]
                if x + c.w + 2 > W:
                    x, y, shelf = 0, y + shelf, 0
                c.x, c.y = x + 1, y + 1
                x, shelf = x + c.w + 2, max(shelf, c.h + 2)
            H = max(16, 1 << (y + shelf - 1).bit_length())
            if all(c.w + 2 <= W for c in self.cells) and H <= W:
                self.size = (W, H)
                return
        raise ValueError('atlas %d does not fit' % self.index)

    def write(self):
        cv = Canvas(*self.size)
        for c in self.cells:
            cv.rect(c.x - 1, c.y - 1, c.w + 2, c.h + 2, c.col)
        for c in self.cells:
            if c.label:
                centred(cv, c.x, c.y, c.w, c.h, c.label, ink(c.col))
            for mx, my, s, k in c.marks:
                cv.text(c.x + mx, c.y + my, s, ink(c.col), k)
        put(os.path.join(RES, 'drawable-nodpi', 'a%05d.png' % self.index), cv.png())


SHEETS = []


class Sheet:
    def __init__(self, name, atlas, count, seqs=None):
        self.name, self.atlas, self.count = name, atlas, count
        self.sprites, self.seqs = {}, seqs or []
        SHEETS.append(self)

    def set(self, i, quads, slots=()):
        """quads: (cell, x, y) or a Cell (at 0,0); slots: (x, y) strips."""
        self.sprites[i] = ([q if isinstance(q, tuple) else (q, 0, 0) for q in
                            (quads if isinstance(quads, list) else [quads])], list(slots))

    def box(self, i, w, h, ox=0, oy=0, col=None, label=None, slots=(), marks=()):
        self.set(i, [(self.atlas.cell(w, h, col, label, marks), ox, oy)], slots)

    def outline(self, i, w, h, t, col):
        a, b = self.atlas.cell(w + 2 * t, t, col), self.atlas.cell(t, h, col)
        self.set(i, [(a, -t, -t), (a, -t, h), (b, -t, 0), (b, w, 0)])

    def fill(self):
        for i in range(self.count):
            if i not in self.sprites:
                self.box(i, 6, 6)

    def build(self):
        rects = []
        for i in range(self.count):
            for c, _, _ in self.sprites[i][0]:
                if c not in rects:
                    rects.append(c)
        b = struct.pack('>iBBi', 0x53505258, 0, 1, len(rects))
        b += b''.join(struct.pack('>hhhh', c.x, c.y, c.w, c.h) for c in rects)
        b += struct.pack('>i', self.count)
        for i in range(self.count):
            quads, slots = self.sprites[i]
            b += struct.pack('>iii', len(quads), len(slots), 0)
            b += struct.pack('>hhhh', min(y for _, _, y in quads), max(y + c.h for c, _, y in quads),
                             min(x for _, x, _ in quads), max(x + c.w for c, x, _ in quads))
            b += b''.join(struct.pack('>hhhh', rects.index(c), x, y, 0) for c, x, y in quads)
            b += b''.join(struct.pack('>hhhh', x, y, 0, 0) for x, y in slots)
        b += struct.pack('>i', len(self.seqs))
        for frames in self.seqs:
            b += struct.pack('>iBi', len(frames), 0, 0) + struct.pack('>%dh' % len(frames), *frames)
        put(os.path.join(AST, self.name), b)


# ---------------------------------------------------------------- game data

NAMES = ('Spearman Swordsman Scout Pikeman Archer Knight Crossbow Mage Rider Lancer Guard '
         'Champion Monk Giant Catapult Berserker Assassin Warlord').split()
# hp, reach, delay ms, speed px/s, damage, supply, card cooldown ms, kind, buy price, points
UNITS = ((60, 24, 900, 36, 8, 2, 2500, 1, 0, 0), (80, 22, 800, 34, 10, 3, 3000, 2, 350, 0),
         (45, 20, 700, 52, 6, 2, 2000, 3, 0, 0), (95, 30, 1000, 30, 11, 3, 3500, 2, 400, 0),
         (50, 90, 1200, 32, 7, 3, 3000, 4, 300, 0), (120, 24, 900, 40, 12, 4, 4000, 5, 450, 0),
         (55, 110, 1400, 30, 10, 3, 3500, 4, 0, 2), (50, 80, 1500, 28, 14, 4, 4500, 6, 500, 0),
         (90, 26, 800, 60, 10, 4, 4000, 3, 0, 3), (110, 30, 900, 56, 13, 5, 4500, 3, 550, 0),
         (140, 22, 1000, 26, 9, 4, 4000, 5, 500, 0), (160, 26, 900, 34, 15, 5, 5000, 8, 600, 0),
         (70, 40, 800, 38, 9, 3, 3000, 7, 600, 0), (220, 30, 1300, 22, 20, 6, 6000, 8, 650, 0),
         (80, 140, 2000, 20, 22, 5, 6000, 7, 0, 4), (100, 24, 600, 44, 12, 4, 4000, 1, 700, 0),
         (65, 22, 500, 58, 14, 3, 3500, 2, 750, 0), (200, 30, 900, 36, 18, 6, 6000, 5, 0, 5))
EQUIP = {6: 1, 12: 2, 14: 3}                       # carried equipment type (header [9])
RELATED = {1: (2, 0), 3: (4, 0), 5: (6, 9), 7: (8, 10), 11: (12, 15), 13: (14, 16), 2: (17, 0), 4: (18, 0)}
SPELL = {2: 'War cry', 4: 'Charge', 6: 'Double volley', 8: 'Arrow rain', 9: 'Stampede', 10: 'Stampede',
         12: 'Rush', 14: 'Frost', 15: 'Quake', 16: 'Shield', 17: 'Haste', 18: 'Heal'}
ITEMS = ('Wall', 'Armor', 'Drill', 'Drums', 'Signal', 'Banner')
ITEM_TEXT = ('+{} supply', '+{} castle HP', 'card cooldown {}%', 'wave bar +{}%', 'wave tick -{} ms',
             'reward +{}%')
ITEM_VAL = ((5, 10, 15, 20), (100, 200, 300, 400), (90, 80, 70, 60), (20, 40, 60, 80),
            (1000, 2000, 3000, 4000), (10, 20, 30, 40))
LEVELS = 4
ORDER = (1, 3, 2, 5, 4, 6, 7, 9, 8, 11, 13, 10, 12, 16, 17, 15, 14, 18)
BR = '<br>'.join


def size(u):
    return 24 + (u % 5) * 2, 28 + (u % 3) * 4


def unit_file(u):
    if u >= 19:                                    # 19 player castle, 20 enemy castle
        head = [0, -35, 0, 70, 320, 0, 1, 0, 3000, -1, 0, 0, 8, 0, 0, 0, 0, 0, 0, 20 if u == 19 else 40, 9]
        row = [500 if u == 19 else 300, 0, 110, 1500, 0, 4, 0, 0, 0]
        rows = [row] * LEVELS
    else:
        t = max(u, 1)
        hp, reach, delay, speed, dmg, sup, cd, kind, price, pts = UNITS[t - 1]
        w, h = size(t)
        rel = RELATED.get(t, (0, 0))
        head = [4, -w // 2, -h, w, h, 0, t, pts, cd, EQUIP.get(t, -1), 0, speed, 8, 0, 0,
                rel[0], 10 if rel[0] else 0, rel[1], 10 if rel[1] else 0, sup, kind]
        rows = [[hp * (4 + k) // 4, (20 + 5 * k) if t in EQUIP else 0, reach, delay, speed,
                 dmg * (5 + k) // 5, 5 + 2 * sup, price if k == 0 else 60 * k + 10 * t * k, hp // 10 + dmg]
                for k in range(LEVELS)]
    return BR(map(str, head)) + '<h>' + '<L>'.join(BR(map(str, r)) for r in rows) + '<h>'


def magic_file(i):
    recs = []
    for k in range(LEVELS):
        if i <= 18:
            name = SPELL.get(i, 'Volley')
            power = {2: 150 + 25 * k, 17: 150 + 20 * k, 18: 20 + 10 * k, 8: 15 + 5 * k,
                     15: 30 + 10 * k}.get(i, 25 + 10 * k)
            f = [0, 0, power, 4000 + 1000 * k, 5000, 0, 0, 0, 0,
                 '%s L%d: tower spell %s' % (NAMES[i - 1], k + 1, name)]
        else:
            j = i - 19
            v = ITEM_VAL[j][k]
            pts = 2 if (i == 24 and k == 0) else 0
            price = 0 if pts else 200 + 50 * j + 50 * k
            f = [0, v, k + 1 if i == 20 else 0, 3000, 5000, 0, pts, price, 0,
                 '%s L%d: %s' % (ITEMS[j], k + 1, ITEM_TEXT[j].format(v))]
        recs.append(BR(map(str, f)))
    return '%d<br>Magic/k%d.png<dr>' % (LEVELS, i) + '<dr>'.join(recs) + '<dr>'


def stage_pool(n):
    return ORDER[:1 + (n - 1) * 17 // 24]


def des_file(n, hard):
    pool = stage_pool(n)
    shown = pool[-6:]
    f = [(n - 1) % 7 + 1, (40 + 20 * hard) * (n - 1) + 100 * hard, 10 * (n // 8), (n - 1) // 5 + hard, 0,
         2 if n in (10, 20) else 1, 90 if n == 1 else 80 + 10 * ((n - 1) % 5), 30, 100 + 20 * n,
         n + 1 if n < 25 else 0, 0, 0, 1, 50 + 10 * n, 6, 1, 2 + n % 4, (20, 1, 1, 5)[n % 4],
         800 + 100 * ((n - 1) // 10)]
    return BR(map(str, f)) + '<h>' + ''.join('%d<br><r>' % u for u in shown)


def bash_file(n, hard):
    pool = stage_pool(n)
    lvl = min(3, (n - 1) // 6 + hard)
    delay = max(3000, 7000 - 150 * (n - 1) - 800 * hard)

    def wave(rule, pct, units, auto=0, preset=0):
        head = [rule, pct, 0, 4000, lvl, 0, auto, preset]
        return (BR(map(str, head)) + '<h>' +
                ''.join(BR(map(str, (u, 100, 0, delay, lvl % 2 if auto else 1))) + '<r>' for u in units) + '<w>')
    if n == 1:
        return wave(0, 0, pool)
    first = wave(4, 50, pool[-4:], 1, n // 8 - 1) if n % 8 == 0 else wave(3, 60, pool[-3:])
    return first + wave(0, 0, pool[-4:])


def write_text():
    for u in range(21):
        put(os.path.join(AST, 'Soldier', 'h%d.orz' % u), unit_file(u))
    for i in range(1, 25):
        put(os.path.join(AST, 'Magic', 'k%d.magic' % i), magic_file(i))
    for d in (1, 2):
        put(os.path.join(AST, 'Country', 'i%d.jik' % d), '20<br>%d<br>1<br>3<br>19<h>' % (400 if d == 1 else 350))
    for u in range(1, 19):
        hp, reach, _, speed, dmg, sup = UNITS[u - 1][:6]
        put(os.path.join(AST, 'Lib', 'h%d.info' % u),
            '%s<br>HP %d, attack %d, reach %d, speed %d, supply %d.<br>' % (NAMES[u - 1], hp, dmg, reach, speed, sup))
    for hard, (dd, p) in enumerate((('Normal_1', 'n'), ('Hard_1', 'h'))):
        for n in range(1, 26):
            put(os.path.join(AST, 'DES', dd, '%s_%d_1.des' % (p, n)), des_file(n, hard))
            put(os.path.join(AST, 'Bash', dd, '%s_%d_1.bash' % (p, n)), bash_file(n, hard))


# ---------------------------------------------------------------- sheet layouts

DARK = (28, 34, 44)
GREY = (120, 120, 120)


def digits(sh, base, w=8, h=12, col=(60, 60, 60)):
    for d in range(10):
        sh.box(base + d, w, h, col=col, label=str(d))


def node(k, hard):
    """World-map stage k (1..25): normal runs left to right from x 60, hard right to left from 847."""
    x = 60 + (k - 1) * 34
    return (907 - x if hard else x), (110, 180, 245)[(k - 1) % 3]


def build_ui():
    A = {i: Atlas(i) for i in (4, 5, 7, 8, 9, 10, 11, 12, 13, 24, 32, 33, 34)}

    ld = Sheet('spx/ui/spx_loading.sprite', A[9], 5, [[1, 2, 3, 4]])
    ld.box(0, 480, 320, col=(20, 30, 60), label='LOADING')
    for i in range(1, 5):
        ld.box(i, 24, 24)

    mm = Sheet('spx/ui/spx_mainmenu.sprite', A[7], 19, [[0]])
    mm.box(0, 480, 320, col=(30, 60, 40))
    for i, s in ((3, 'HELP'), (5, 'CONTINUE'), (7, 'NEW GAME'), (9, 'OPTIONS'), (11, 'SOUND ON'),
                 (12, 'SOUND OFF'), (15, 'DELETE'), (16, 'NO SAVE'), (17, 'BACK')):
        mm.box(i, 100, 48, label=s, col=GREY if i == 16 else None)
        if i in (3, 5, 7, 9, 17):
            mm.box(i + 1, 100, 48, label=s)

    cv = Sheet('spx/ui/cover2.sprite', A[32], 3, [[0], [0], [1, 2], [1, 2]])
    cv.box(0, 300, 50, 90, 30, col=(200, 160, 40), label='TOWER WAR')
    cv.box(1, 200, 20, 140, 70, label='DEFEND YOUR CASTLE')
    cv.box(2, 200, 20, 140, 70, label='DEFEND YOUR CASTLE')

    by = Sheet('spx/ui/buy2.sprite', A[34], 30, [[0]])
    by.box(0, 480, 320, col=(40, 30, 60), marks=[(150, 16, 'EXTRA OFFERS', 3)])
    for i, s in enumerate(('+50000 $', '+150000 $', '+10 PTS', '+25 PTS')):
        by.box(i + 1, 120, 60, -90, -30, label=s)
    by.box(28, 56, 36, 40, 0, label='BACK')
    by.box(29, 56, 36, 40, 0, label='BACK')

    wm = Sheet('spx/ui/spx_worldmap.sprite', A[12], 42, [[4], [5]])
    for hard in (0, 1):
        pts = [node(k, hard) for k in range(1, 26)]
        wm.box(hard, 908, 320, col=((60, 110, 60), (110, 70, 50))[hard], slots=[(0, 0)] + pts,
               marks=[(x - 4 * len(str(k)) + 1, y + 28, str(k), 2) for k, (x, y) in enumerate(pts, 1)])
    wm.box(2, 96, 30, 0, 40, col=(225, 225, 235))
    wm.set(3, [(A[12].cell(86, 33, label='HELP'), 2, 2), (A[12].cell(65, 29, label='SHOP'), 13, 51),
               (A[12].cell(54, 39, label='MENU'), 424, 279)])
    wm.box(4, 50, 50, -25, -25, col=(230, 200, 60), label='GO')
    wm.box(5, 50, 50, -25, -25, col=(240, 140, 50), label='GO')
    wm.box(6, 50, 50, -25, -25, col=(90, 90, 90), label='LOCK')
    for n in (1, 2, 3):
        c = A[12].cell(10, 10, col=(255, 240, 90))
        wm.set(7 + n, [(c, -23 + 12 * j, 13) for j in range(n)])
    wm.box(13, 80, 20, label='STAGE')
    digits(wm, 14, 12, 16)
    wm.box(30, 30, 20, label='$')
    digits(wm, 31, 10, 14)
    wm.box(41, 100, 20, label='REWARD')

    rd = Sheet('spx/ui/spx_ready.sprite', A[10], 47, [[19]])
    for u in range(1, 19):
        rd.box(u - 1, 32, 32, label=str(u))
        rd.box(u + 26, 32, 32, label=str(u))
    rd.box(18, 32, 32, col=(50, 50, 50))
    rd.box(19, 270, 220, 0, -10, col=DARK)
    rd.box(20, 24, 24, col=(90, 90, 90), label='*')
    rd.box(22, 24, 24, col=(255, 220, 60), label='*')
    rd.box(23, 100, 32, -40, -5, label='CANCEL')
    rd.box(25, 96, 30, -30, 3, col=(80, 200, 90), label='GO')
    rd.box(45, 44, 14, label='FIELD')
    rd.box(46, 44, 14, label='GATES')

    sp = Sheet('spx/ui/spx_shop.sprite', A[11], 116, [[96], [1]])
    bar = A[11].cell(480, 72, col=DARK)
    on, off = (90, 150, 220), (60, 70, 90)
    for i, so in ((76, 1), (77, 0)):
        bg = A[11].cell(480, 64, col=((50, 60, 80), (60, 50, 80))[so])
        sp.set(i, [(bg, 0, 64 * j) for j in range(5)] + [
                   (A[11].cell(116, 38, col=on if so else off, label='SOLDIERS'), 0, 0),
                   (A[11].cell(114, 36, col=off if so else on, label='ITEMS'), 122, 0), (bar, 0, 248)])
    item_at = [(10 + 160 * (j % 3), 60 + 70 * (j // 3)) for j in range(6)]
    c = A[11].cell(480, 60, col=(70, 80, 100))
    sp.set(33, [(c, 0, 42 + 60 * j) for j in range(3)], [(0, 0)] * 19 + item_at)
    card_at = [(0, 0)] + [(10 + 160 * (k % 3), 46 + 56 * (k // 3)) for k in range(18)]
    for i in (31, 32):
        c = A[11].cell(480, 50, col=((80, 70, 100), (70, 90, 110))[i - 31])
        sp.set(i, [(c, 0, 40 + 50 * j) for j in range(9)], card_at)
    for u in range(1, 19):
        for base in (95, 33):
            sp.box(base + u, 128, 48, marks=[(4, 4, str(u), 2), (3, 38, NAMES[u - 1], 1)])
    for j in range(6):
        sp.box(52 + j, 128, 48, marks=[(3, 38, ITEMS[j], 1)])
    sp.outline(78, 128, 48, 3, (255, 255, 255))
    sp.outline(1, 128, 48, 3, (255, 230, 0))
    sp.box(6, 20, 12, col=(240, 240, 240), label='LV')
    sp.box(15, 32, 12, col=(255, 210, 0), label='MAX')
    digits(sp, 18, col=(40, 40, 40))
    digits(sp, 83, col=(240, 240, 240))
    sp.box(16, 20, 20, col=(250, 210, 60), label='$')
    sp.box(17, 20, 20, col=(120, 200, 255), label='P')
    sp.box(0, 60, 40, label='BACK')
    sp.box(82, 24, 20, col=(250, 210, 60), label='$')
    sp.box(81, 18, 20, col=(120, 200, 255), label='P')
    sp.box(4, 110, 32, col=(250, 210, 60), label='BUY')
    sp.box(2, 110, 32, col=(120, 200, 255), label='BUY PTS')
    sp.box(79, 480, 24, 0, 222, col=(200, 200, 210),
           marks=[(x, 9, s, 1) for x, s in ((20, 'ATK'), (117, 'HP'), (230, 'SPD'), (327, 'RNG'), (427, 'CD'))])
    sp.box(80, 480, 24, 0, 222, col=(210, 200, 200),
           marks=[(x, 9, s, 1) for x, s in ((58, 'HP'), (190, 'DEF'), (295, 'RNG'), (390, 'CAP'))])
    sp.box(114, 6, 172, col=(40, 40, 40))
    sp.box(115, 4, 4, col=(240, 240, 240))

    ch = Sheet('spx/ui/spx_choose.sprite', A[4], 110, [[5], [6]])
    ch.set(78, [(A[4].cell(480, 320, col=(50, 70, 60)), 30, 0), (A[4].cell(166, 210, col=DARK,
           marks=[(76, 6, 'HP', 1), (76, 26, 'SPD', 1), (76, 46, 'ATK', 1)]), 312, 30)])
    queue = [(217, 0), (8, 26), (56, 26), (104, 26), (152, 26), (273, 26), (321, 26)]
    ch.box(0, 480, 78, 0, -8, col=(40, 50, 70), slots=queue)
    ch.box(1, 60, 12, label='SQUAD')
    ch.box(2, 40, 12, 4, 0, label='PICK')
    ch.box(3, 46, 46, col=(80, 80, 80))
    ch.box(4, 30, 12, 8, 17, col=(80, 80, 80), label='GO')
    ch.box(79, 48, 48, col=(60, 210, 90), label='GO')
    ch.box(5, 52, 52, -2, -2, col=(150, 160, 180))
    ch.box(6, 18, 14, 32, -4, col=(255, 120, 40), label='IN')
    ch.outline(7, 52, 52, 3, (255, 255, 255))
    for u in range(1, 19):
        ch.box(u + 7, 32, 20, label=str(u))
        ch.box(u + 91, 32, 20, label=str(u))
        ch.box(u + 25, 64, 48, label=NAMES[u - 1])
    digits(ch, 44, col=(240, 240, 240))
    for k in range(LEVELS):
        ch.box(67 + k, 36, 12, col=(230, 230, 230), label='L%d' % (k + 1))
    ch.box(76, 36, 12, col=(255, 210, 0), label='MAX')
    ch.box(77, 84, 22, 2, 0, label='BACK')
    ch.box(90, 86, 24, 0, 2, col=(60, 200, 90), label='OK')
    ch.box(91, 86, 24, 0, 2, col=GREY, label='OK')

    gm = Sheet('spx/ui/spx_game.sprite', A[5], 137,
               [[3], [26], [109, 110], [111, 112], [107, 108], list(range(99, 107))])
    hand = [(10, 15), (70, 26), (118, 26), (166, 26), (278, 26), (326, 26), (374, 26)]
    gm.box(0, 480, 70, col=(45, 45, 60), slots=hand)
    gm.box(1, 132, 8, col=(60, 220, 80))
    gm.box(2, 132, 8, col=(230, 60, 60))
    gm.box(3, 4, 4)
    gm.box(26, 4, 4)
    gm.box(4, 53, 53, col=(90, 80, 140))
    gm.box(5, 53, 53, col=(160, 140, 255), label='MAGIC')
    gm.outline(6, 53, 53, 3, (255, 240, 80))
    gm.box(7, 32, 32, col=(20, 20, 20))
    for u in range(1, 19):
        gm.box(u + 7, 32, 30, label=str(u))
        gm.box(u + 118, 32, 30, label=str(u))
        gm.box(u + 26, 32, 32, 10, 10, label='S%d' % u)
    digits(gm, 45, col=(30, 30, 30))
    digits(gm, 57, col=(30, 30, 30))
    digits(gm, 82, col=(200, 30, 30))
    gm.box(55, 6, 12, col=(30, 30, 30), label=':')
    gm.box(56, 8, 12, col=(30, 30, 30), label='/')
    for k in range(LEVELS):
        gm.box(68 + k, 32, 10, 0, 12, col=(230, 230, 230), label='L%d' % (k + 1))
    gm.box(77, 32, 10, 0, 12, col=(255, 210, 0), label='MAX')
    gm.box(78, 165, 44, col=(40, 60, 40))
    gm.box(79, 6, 20, -3, -10, col=(255, 255, 255))
    gm.box(80, 4, 4, -2, -2, col=(80, 160, 255))
    gm.box(81, 4, 4, -2, -2, col=(255, 80, 80))
    gm.set(92, [A[5].cell(210, 260, col=DARK), (A[5].cell(170, 44, label='MENU'), 30, 49),
                (A[5].cell(166, 39, label='MAP'), 31, 104), (A[5].cell(157, 35, label='SETTINGS'), 35, 156),
                (A[5].cell(162, 33, col=(60, 200, 90), label='RESUME'), 35, 207)])
    gm.set(93, [A[5].cell(210, 260, col=(40, 40, 60)), (A[5].cell(90, 24, label='SOUND'), 15, 55),
                (A[5].cell(90, 24, label='MUSIC'), 15, 103), (A[5].cell(90, 24, label='MINIMAP'), 15, 153),
                (A[5].cell(160, 38, label='BACK'), 35, 204)])
    gm.box(94, 70, 28, 0, 4, col=(60, 200, 90), label='ON')
    gm.box(95, 70, 28, 0, 4, col=GREY, label='OFF')
    gm.box(96, 70, 32, col=(60, 200, 90), label='SHOW')
    gm.box(97, 70, 32, col=GREY, label='HIDE')
    gm.box(98, 84, 22, label='PAUSE')
    for j, (x, y) in enumerate(((-4, -4), (22, -4), (49, -4), (49, 22), (49, 49), (22, 49), (-4, 49), (-4, 22))):
        gm.box(99 + j, 8, 8, x, y, col=(255, 255, 120))
    gm.box(107, 40, 6, 0, 32, col=(255, 255, 255))
    gm.box(108, 40, 6, 0, 32, col=(200, 200, 255))
    for j in range(4):
        gm.box(109 + j, 24, 24, -12, -12, label='?')

    bl = Sheet('spx/ui/spx_balance.sprite', A[8], 28, [[27]])
    digits(bl, 0, col=(250, 230, 120))
    digits(bl, 10, col=(240, 240, 240))
    bl.box(27, 300, 200, col=DARK, marks=[(120, 113, 'SCORE', 2), (120, 135, 'TIME', 2), (120, 157, 'BONUS', 2)])
    bl.box(20, 200, 30, label='RESULT')
    bl.box(21, 200, 30, col=(60, 200, 90), label='VICTORY')
    bl.box(22, 200, 30, col=(200, 60, 60), label='DEFEAT')
    bl.box(23, 24, 24, col=(240, 180, 60), label='*')
    bl.box(24, 24, 24, col=(255, 230, 60), label='*')
    bl.box(25, 24, 24, col=(90, 90, 90), label='*')
    bl.box(26, 80, 16, label='REWARD')

    tx = Sheet('spx/ui/spx_texiao.sprite', A[33], 10, [[2 * k, 2 * k + 1] * 2 for k in range(5)])
    for i in range(10):
        tx.box(i, 12, 12, -6, -30)

    bu = Sheet('spx/ui/spx_bullets.sprite', A[13], 8,
               [[0], [1], [4, 5], [4], [6], [6], [6], [6], [7], [2], [3], [4], [5]])
    bu.box(0, 12, 4, -6, -2, col=(240, 240, 200))
    bu.box(1, 12, 4, -6, -2, col=(255, 200, 160))
    bu.box(2, 8, 8, -4, -8, col=(200, 200, 160))
    bu.box(3, 8, 8, -4, -8, col=(220, 160, 140))
    for i in range(4, 8):
        bu.box(i, 8, 8, -4, -4)

    fx = Sheet('spx/ui/spx_allEffects.sprite', A[13], 97,
               [list(range(8)), [13] * 30, [18, 19, 20, 21], [14] * 30, list(range(28, 34)), [15] * 30,
                list(range(22, 28)), [8, 8], [9, 9], [10, 10], [11, 11], [16] * 30, [12, 12], [17] * 30])
    for i in range(8):
        s = 8 + 4 * i
        fx.box(i, s, s, -s // 2, -s, col=hsv(0.08 + i * 0.01, 0.8, 1.0))
    for i, c in zip(range(8, 13), ((255, 140, 40), (140, 230, 255), (150, 230, 60), (190, 110, 240), (250, 250, 250))):
        fx.box(i, 10, 10, -5, -44, col=c)
    for i in range(13, 18):
        fx.box(i, 60, 8, 0, -6)
    for i in range(18, 22):
        fx.box(i, 16, 16, -8, -8, col=hsv(0.15, 0.3 + 0.15 * (i - 18), 1.0))
    for i in range(22, 34):
        s = 12 + 6 * ((i - 22) % 6)
        fx.box(i, s, s, -s // 2, -s, col=hsv(0.02 if i < 28 else 0.6, 0.7, 1.0))
    fx.box(95, 64, 16, -32, 100, col=(170, 230, 255))
    fx.box(96, 64, 16, -32, 100, col=(120, 200, 255))

    for hsheet, team in (('spx/ui/others.sprite', 0), ('spx/ui/spx_equip.sprite', 1)):
        eq = list(range(8, 15))
        seqs = [eq, eq, eq, [4, 5] * 4 + [4], [6, 7] * 4 + [6], [3]]
        if team:
            seqs[1] = seqs[3] = list(range(15, 22))
        o = Sheet(hsheet, A[24], 22 if team else 15, seqs)
        o.box(0, 32, 3, col=(230, 50, 50))
        o.box(1, 32, 3, col=(50, 220, 70))
        o.box(2, 34, 5, -1, -1, col=(20, 20, 20))
        o.box(3, 2, 2, slots=[(12, -18)])
        for i in range(4, 8):
            o.box(i, 10, 10, -5, -5, col=hsv(0.12 + 0.03 * i, 0.8, 1.0))
        for i in range(8, 22 if team else 15):
            o.box(i, 12, 12, -6, -12, label=str((i - 8) % 7 + 1))

    for team, d in ((0, 'e'), (1, 'm')):
        for u in range(1, 19):
            s = Sheet('Soldier/spx_%s/%s%d.sprite' % (d, d, u), A[24], 12,
                      [[0] * 4, [1] * 4, [2] * 4, [3, 8] * 2, [4, 9] * 2, [5] * 6, [6] * 6, [7] * 4,
                       [8] * 2, [9] * 2, [10] * 4, [11] * 4])
            w, h = size(u)
            base = (0.58 + 0.02 * u) if team == 0 else (0.02 * u - 0.1)
            for a in range(12):
                col = (70, 70, 70) if a == 7 else hsv(base + 0.01 * a, 0.35 + 0.05 * (a % 5), 0.95 - 0.04 * (a % 6))
                s.box(a, w, h, -w // 2, -h, col=col, label=str(u))
    return A


def build_castles():
    A = {}
    for d in (0, 1):
        at = A[14 + d] = Atlas(14 + d)
        flags = [at.cell(16, 24, col=c) for c in ((60, 120, 255), (110, 160, 255), (255, 70, 60), (255, 140, 120))]
        gates = [at.cell(16, 110, col=hsv(k / 7.0, 0.3, 0.7)) for k in range(7)]
        keep = [at.cell(60, 170, col=c, label=s) for c, s in
                ((hsv(0.6 + 0.05 * d, 0.5, 0.8), 'YOU'), (hsv(0.0 + 0.05 * d, 0.6, 0.7), 'FOE'))]
        marks = [at.cell(40, 20, col=c) for c in ((80, 220, 80), (240, 220, 60), (240, 60, 60)) * 2]
        cs = Sheet('spx/ui/spx_castle%d.sprite' % d, at, 12, [[0]] * 6 + [[k, k] for k in range(6, 12)])
        cs.set(0, [(keep[0], -30, 100)])
        cs.set(3, [(keep[1], -30, 100)])
        for k in range(6):
            cs.set(6 + k, [(marks[k], -20, 78)])
        if d == 0:
            en = Sheet('spx/ui/spx_ensign.sprite', at, 11,
                       [[0] * 6 + [1] * 6, [2] * 6 + [3] * 6, list(range(4, 11)), list(range(4, 11))])
            for k in range(4):
                en.set(k, [(flags[k], -8, -24)])
            for k in range(7):
                en.set(4 + k, [(gates[k], -8, 0)])
    return A


def build_maps():
    A = {}
    for m in range(1, 8):
        at = A[16 + m] = Atlas(16 + m)
        hue = m / 7.0
        ms = Sheet('spx/map/spx_map%d.sprite' % m, at, 4, [[0], [1], [2], [3]])
        ms.box(0, 544, 320, col=hsv(hue, 0.25, 0.55))
        hill = at.cell(128, 60, col=hsv(hue + 0.1, 0.35, 0.45))
        tree = at.cell(40, 24, col=hsv(hue + 0.3, 0.5, 0.35))
        ground = at.cell(128, 145, col=hsv(hue + 0.2, 0.3, 0.4))
        ms.set(1, [(hill, 128 * i, 75) for i in range(10)])
        ms.set(2, [(tree, 160 * i + 40, 111) for i in range(10)])
        ms.set(3, [(ground, 128 * i, 132) for i in range(12)])
    return A


def write_plain(skip):
    plain = {0: (20, 40, 90), 2: (40, 60, 50), 28: (50, 50, 80), 29: (50, 70, 80), 30: (70, 50, 80),
             31: (60, 70, 50)}
    for i in range(37):
        if i in skip:
            continue
        if i in plain:
            cv = Canvas(480, 320, plain[i])
            if i == 0:
                centred(cv, 0, 0, 480, 320, 'TOWER WAR', (255, 255, 255), 6)
            elif i == 2:
                cv.rect(42, 50, 161, 270, (60, 140, 70))
                cv.rect(282, 50, 168, 270, (150, 60, 60))
                centred(cv, 42, 50, 161, 270, 'NORMAL', (255, 255, 255), 4)
                centred(cv, 282, 50, 168, 270, 'HARD', (255, 255, 255), 4)
            else:
                centred(cv, 60, 100, 360, 120, 'HELP %d' % (i - 27), (255, 255, 255), 6)
                cv.text(440, 10, 'X', (255, 255, 255), 5)
                cv.text(10, 140, '<', (255, 255, 255), 5)
                cv.text(450, 140, '>', (255, 255, 255), 5)
        elif i == 35:
            cv = Canvas(64, 64, (250, 210, 60))
            centred(cv, 0, 34, 64, 30, '+$', (0, 0, 0), 3)
        elif i == 27:
            cv = Canvas(64, 64, (40, 40, 40))
        else:
            cv = Canvas(16, 16, (40, 40, 40))
        put(os.path.join(RES, 'drawable-nodpi', 'a%05d.png' % i), cv.png())
    for i in range(1, 25):
        col = hsv(i / 24.0, 0.6, 0.9)
        cv = Canvas(32, 32, col)
        centred(cv, 0, 0, 32, 32, str(i), ink(col))
        put(os.path.join(AST, 'Magic', 'k%d.png' % i), cv.png())


def write_sounds():
    n = 400
    wav = (b'RIFF' + struct.pack('<I', 36 + 2 * n) + b'WAVEfmt ' + struct.pack('<IHHIIHH', 16, 1, 1, 8000, 16000, 2, 16)
           + b'data' + struct.pack('<I', 2 * n) + bytes(2 * n))
    for s in ('s00 s01 s02 ma_1 ma_2 ma_3 ma_4 s07 win lose timeout cdend boom buy s36 qiang qi quan fa gong '
              'critical s13 bg1 bg2 bg3 bg4 cover').split():
        put(os.path.join(RES, 'raw', s + '.wav'), wav)


def main():
    atlases = {}
    for build in (build_ui, build_castles, build_maps):
        atlases.update(build())
    for s in SHEETS:
        s.fill()
    for a in atlases.values():
        a.pack()
    assert [(c.x, c.y) for c in atlases[14].cells] == [(c.x, c.y) for c in atlases[15].cells]
    for a in atlases.values():
        a.write()
    for s in SHEETS:
        s.build()
    write_plain(atlases)
    write_sounds()
    write_text()


if __name__ == '__main__':
    main()
