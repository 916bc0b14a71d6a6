#!/usr/bin/env python3
"""Writes the binary data files of /res/ from the plain text sources beside this script.

strings.txt -> t15.tb (UI strings)      tables.txt -> t1.tb .. t14.tb      font.txt -> word1.dat
maps.txt -> w<id>.map, b<id>.map        placeholder art: *.spk, *.png      s.dt, res_time.dat, lk.txt
Run it after editing a source: python3 build_res.py (the generated files are committed; the build
does not run Python). Formats: see the readers named at each writer below.
"""
import os, re, struct, zlib

HERE = os.path.dirname(os.path.abspath(__file__))
LE = lambda fmt, *v: struct.pack('<' + fmt, *v)
BE = lambda fmt, *v: struct.pack('>' + fmt, *v)

def out(name, data):
    with open(os.path.join(HERE, name), 'wb') as f:
        f.write(data)

def lines(name):
    for line in open(os.path.join(HERE, name), encoding='utf-8').read().split('\n'):
        if line and not line.startswith('#'):
            yield line

# ---- record tables (RecordTable, TableRecord.create, each record class's load(); LE) ----
SCHEMAS = {
    1: 'spriteId:H partSpriteId:H kind:B fillStyle:B alignment:B shadowMode:B outlineMode:B blendMode:B visibility:B '
       'label:S baseHp:I hpGrowth:H baseDefence:H defenceGrowth:H baseDamage:H spacingX:H spacingY:H flags:B soundId:I scale:H '
       'rotation:B originX:H originY:H timeout:I strokeWidth:H wrapMode:B lineSpacing:H wrapWidth:H repeatCount:I '
       'shapeId:H strokeMode:B strokeX:H strokeY:H duration:I extraId:H extraMode:B extraX:H extraY:H paddingRight:H '
       'paddingTop:H marginRight:H marginBottom:H marginLeft:H paddingBottom:H marginTop:H paddingLeft:H caption:S',
    2: 'name:S kind:H rank:H tag:S experience:I limit:I speed:H duration:I mode:H coins:I turns:I description:S',
    3: 'name:S spriteId:H spritePack:H taskIdText:S lineIdText:S shop:B valueH:I fieldL:I fieldM:I flagB:B valueI:I fieldN:I '
       'fieldO:I flagC:B valueJ:I fieldP:I fieldQ:I',
    4: 'nameText:S kind:B gender:B statLayoutText:S bindState:B reqLevel:H flagB:B reqVitality:H reqStrength:H boundsA:H '
       'reqEndurance:H stats15:H stats16:H bgIndex:H fgIndex:H musicId:H ambientId:H mode:B colCount:B iconFrame:H '
       'durability:H tileSize:H stats10:B gravity:H stats8:H score:H hazardLevel:B volume:H rowCount:B speedA:B '
       'extra:H maxPower:B tier:B flagA:B exitMode:B cooldownGroup:H timer:B stats9:H stats12:H stats11:H stats13:H '
       'stats14:B stats0:H stats1:H stats2:H stats3:H stats4:H stats5:H stats6:H stats7:H cooldown:I flagC:B '
       'seed:I descText:S',
    5: 'label:S cost:H markerId:B category:B templateId:I subcategory:B tier:B height:H width:H posY:B duration:I rank:B',
    6: 'title:S itemIdText:S frontImage:H backImage:H tag:S level:H variant:I description:S',
    7: 'name:S slot:B effectValue:H effectType:B iconFrame:H armor:B price:I effectCount:B rarity:B kind:B level:B stackLimit:H '
       'reserved:I hpBonus:I atkBonus:I cooldown:I flagsByte:B defBonus:I description:S',
    8: 'titleName:S minLevel:H headerCount:I headerA:B headerB:B headerC:I headerFlag:B headerD:H subtitleName:S '
       'headerE:H noteName:S captionName:S objectiveCount:B '
       + ' '.join('objective%dKind:B objective%dId:H objective%dTargetId:I objective%dCount:I objective%dMode:H '
                  'objective%dDelay:I objective%dSpeed:I objective%dName:S objective%dLevel:H objective%dTail:B'
                  % ((n,) * 10) for n in (1, 2, 3))
       + ' footerName:S mapId:H theme:B expReward:I goldReward:I extVersion:B '
       + ' '.join('ext%dFlag:B ext%dCount:I ext%dKind:H ext%dLevel:I ext%dA:I ext%dB:I ext%dName:S' % ((n,) * 7)
                  for n in (1, 2, 3))
       + ' trailerFlag:B',
    9: 'targetMapId:I kind:B label:S',
    10: 'title:S lineIndex:I lineCount:I footer:S',
    11: 'itemKind:B itemId:I baseValue:I secondaryValue:I primaryValue:I itemGrade:B valueG:I valueH:I',
    12: 'label:S frontImage:H backImage:H',
    13: 'statIndex:B labels:5S iconIds:5H table:20H title:S',
    14: 'name:S',
    15: 'value:S',
}

def field(t, v):
    if t == 'S':
        b = v.encode('utf-8')
        return LE('h', len(b)) + b           # GameUtil.readStringCounted: length 0 reads back as null
    return LE({'B': 'b', 'H': 'h', 'I': 'i'}[t], int(v or 0))

def record(tid, values):
    data = b''
    for spec in SCHEMAS[tid].split():
        name, t = spec.split(':')
        m = re.match(r'(objective|ext)(\d)', name)
        if m and int(values.get('objectiveCount' if m.group(1) == 'objective' else 'extVersion', 0)) < int(m.group(2)):
            continue                          # LevelRecord reads objective n / ext n only up to its objectiveCount / extVersion
        v = values.get(name, '')
        if t[0].isdigit():
            parts = v.split(',') if v else []
            data += b''.join(field(t[-1], parts[i] if i < len(parts) else '') for i in range(int(t[:-1])))
        else:
            data += field(t, v)
    return data

def table(tid, records, version=1):
    n = max(records) + 1 if records else 0
    index, body = b'', b''
    for r in range(n):
        if r in records:                      # the offset counts from the end of its own index entry
            index += LE('i', 4 * n + len(body) - 4 * (r + 1))
            body += records[r]
        else:
            index += LE('i', -1)
    return LE('iiii', n, tid, version, 0) + index + body

def build_tables():
    recs = {t: {} for t in range(1, 16)}
    for line in lines('strings.txt'):
        rid, text = line.split('\t', 1)
        recs[15][int(rid)] = record(15, {'value': text})
    for line in lines('tables.txt'):
        cols = line.split('\t')
        recs[int(cols[0])][int(cols[1])] = record(int(cols[0]), dict(c.split('=', 1) for c in cols[2:]))
    for t in range(1, 16):
        out('t%d.tb' % t, table(t, recs[t]))   # names: GameUtil.tableNames

# ---- pictures: the "PNG-lite" that GameUtil.decodePng turns back into a PNG (BE) ----
def png_lite(w, h, pixels):
    """pixels: rows of RGB tuples, None = transparent. Palette image, transparent colour last."""
    colours = sorted(set(p for row in pixels for p in row if p is not None))
    clear = any(p is None for row in pixels for p in row)
    pal = colours + ([(255, 0, 255)] if clear else [])
    idx = {c: i for i, c in enumerate(colours)}
    raw = b''.join(b'\0' + bytes(len(colours) if p is None else idx[p] for p in row) for row in pixels)
    idat = zlib.compress(raw, 9)
    trns = len(pal) if clear else -1          # k: entries 0..k-2 opaque, entry k-1 transparent (1: entry 0)
    size = 33 + 12 + 3 * len(pal) + (0 if trns == -1 else 13 if trns == 1 else 12 + trns) + 12 + len(idat) + 12
    key = b'1245'
    head = BE('i?', size, True) + bytes([(w >> 8) ^ key[0], (w & 255) ^ key[1], (h >> 8) ^ key[2], (h & 255) ^ key[3], 8, 3])
    head += BE('?h', False, len(pal)) + b''.join(bytes(c) for c in pal) + BE('h', trns)
    return head + BE('i', len(idat) + 4) + idat + BE('I', zlib.crc32(b'IDAT' + idat) & 0xffffffff)

def box(w, h, colour):
    return png_lite(w, h, [[colour] * w for _ in range(h)])

CLEAR = png_lite(1, 1, [[None]])

# ---- sprites (Sprite.readSprite; BE): 64 frames, 128 sequences, 64 pictures ----
def sprite(first=CLEAR, rect=(0, 0, 16, 16), pictures=None, tile=(0, 0), slices=(), long=(), length=6, point=(0, 0),
           own=None, nodes=()):
    """Frame f shows picture `shown` (the first that is no slice); sequence s plays frame s % 64.
    slices: pictures that are part anchors (AnimationPlayer.setPartSprite indexes them).
    long: sequences that play their frame `length` times (an action that does something on a later frame).
    point: the frames' points (a battle unit's gun: its shells leave from there).
    own: {frame: (w, h, colour)}: frame f shows picture f, a box centred on where it is drawn; the other frames nothing.
    nodes: frame 0's points, each drawn as picture 1, a dot (the world map's nodes)."""
    n = 64
    shown = min(set(range(n)) - set(slices))
    frames = b''
    for f in range(n):
        k = n if f == 0 else 4               # rects and points; frame 0 carries most (layouts, map nodes)
        if f == 0 and nodes:
            frames += BE('Bbb', len(nodes), k, k) + b''.join(BE('hhhb', 1, x - 2, y - 2, 0) for x, y in nodes)
        elif own:
            w, h, _ = own.get(f, (0, 0, 0))
            frames += BE('Bbbhhhb', 1, k, k, f, -(w // 2), -(h // 2), 0)
        else:
            frames += BE('Bbbhhhb', 1, k, k, shown, tile[0], tile[1], 0)
        pts = list(nodes) + [(0, 0)] * (k - len(nodes)) if f == 0 and nodes else [point] * k
        frames += BE('hhhh', *rect) * k + b''.join(BE('hh', *p) for p in pts)
    seqs = b''.join(BE('bb', length if s in long else 1, 0) + BE('h', s % n) * (length if s in long else 1) for s in range(2 * n))
    if own:
        pictures = [box(*own[f]) if f in own else CLEAR for f in range(n)]
    pics = pictures or [CLEAR] * shown + [first] + [CLEAR] * (n - 1 - shown)
    return (b'spkT' + BE('hh', n, n) + frames + BE('h', 2 * n) + seqs + BE('?hh', False, n, len(slices))
            + b''.join(b'\2' + BE('hh', 0, 0) if i in slices else b'\1' + p for i, p in enumerate(pics)))

ACTOR = dict(rect=(-8, -30, 16, 30), tile=(-8, -30))      # feet at the actor's position
PARTS = [0, 2, 3, 4] + list(range(9, 16)) + list(range(29, 37)) + list(range(38, 42))   # Actor.readFrom
FIRING = [7] + list(range(18, 27))   # a player's firing actions: BattleUnit.tick releases the shot on their frame 4
LONG = {'phantom': dict(long=range(128), length=16)}   # Shell.draw: a trail of up to 8 shadows, 2 frames each
BLAST = {'rocket': (20, 0), 'bullet_model': (20, 0)}   # Shell: a shell's blast radius (px) is the x of its first point
SLICES = {'rocket': (0, 1, 2), 'bullet_model': (0,)}                       # Shell: parts drawn from bullet.spk
SHELL = dict(first=box(6, 6, (40, 40, 40)), tile=(-3, -3))   # Shell.draw: a shell in flight, drawn on its position
# the battle's panel (BattleScene.drawBattle, frame 0 at 0,0): below the field's 227 rows (GameMap.loadMap), under the soft keys
# the arena's picture (BattleScene: a duel's intro in the arena, sequence 0 at 120, 60)
SHOWN = {'bullet_model': SHELL, 'rocket': SHELL, 'war_panel': dict(first=box(240, 93, (245, 224, 183)), tile=(0, 227)),
         'arena': dict(first=box(120, 24, (200, 150, 40)), tile=(-60, -12))}
SPRITES = ('loading pk_lv ui face hair cap armor arm war_effect effect num_menu num_black num_white '
           'ui_module ui_frame cons weapon glass turn_walk turn_war balance aim burst def convey show_word phantom '
           'bullet rocket bullet_model ui_module_war in_war arena ui_module_walk world_map mini_role war_panel '
           'middle0 front0').split()                  # back0: the sky below
ACTORS = {'playerboy': (40, 90, 220), 'playergirl': (220, 80, 160), 'npc1': (40, 160, 60), 'npc2': (120, 180, 40),
          'enemy1': (200, 40, 40), 'enemy2': (170, 90, 30), 'door': (130, 80, 40)}

# ui_module: the cursor (frame and picture 0: menus, GameCanvas.drawCenter; the world map's choice) and the world
# map's "you are here" (15)
OWN = {'ui_module': {0: (6, 6, (220, 30, 30)), 15: (12, 12, (250, 220, 0))}}
DIGITS = {'cons': (0, 0, 0), 'num_menu': (0, 0, 0), 'num_black': (0, 0, 0), 'num_white': (255, 255, 255)}

def world_nodes(step=48):
    """The points of GameUtil.gridLinks' nodes ({up, right, down, left, map}), each placed from the first one
    reached (breadth first) one step its way; a place taken already moves it on by a third of a step."""
    src = open(os.path.join(HERE, '..', '..', 'java', 'GameUtil.java')).read()
    links = [[int(v) for v in t.split(',')] for t in
             re.findall(r'\{([-\d, ]+)\}', re.search(r'gridLinks = new short\[\]\[\]\{(.*?)\};', src, re.S).group(1))]
    at, todo = {0: (0, 0)}, [0]
    for a in todo:
        for way, b in enumerate(links[a][:4]):
            if b >= 0 and b not in at:
                x, y = at[a][0] + (0, step, 0, -step)[way], at[a][1] + (-step, 0, step, 0)[way]
                while (x, y) in at.values():
                    x, y = x + step // 3, y + step // 3
                at[b] = (x, y)
                todo.append(b)
    return [at[i] for i in range(len(links))]

def digit_pictures(colour):
    """Pictures 0-9: the font's digits shrunk to the 3x5 cells GameUtil.drawDigits fills (columns 1, 2|3, 4 and
    rows 1-6 but the 4th of word1's glyph) at (1, 1) of a 5x7 picture; 10: the minus, one row of 3."""
    font = dict((int(c, 16), [int(h[i:i + 2], 16) for i in range(0, 18, 2)]) for c, h in (l.split() for l in lines('font.txt')))
    bit = lambda row, x: row >> (5 - x) & 1
    pics = []
    for d in '0123456789':
        rows = [r for i, r in enumerate(font[ord(d)][1:7]) if i != 3]
        cells = [[bit(r, 1), bit(r, 2) | bit(r, 3), bit(r, 4)] for r in rows]
        pics.append(png_lite(5, 7, [[colour if 0 < y < 6 and 0 < x < 4 and cells[y - 1][x - 1] else None
                                     for x in range(5)] for y in range(7)]))
    return pics + [png_lite(5, 3, [[colour if y == 1 and 0 < x < 4 else None for x in range(5)] for y in range(3)])] + [CLEAR] * 53

def build_art():
    for name in SPRITES:
        pictures = digit_pictures(DIGITS[name]) if name in DIGITS else None
        nodes = world_nodes() if name == 'world_map' else ()
        if nodes:
            pictures = [CLEAR, box(5, 5, (90, 60, 30))] + [CLEAR] * 62
        out(name + '.spk', sprite(slices=SLICES.get(name, ()), point=BLAST.get(name, (0, 0)), pictures=pictures,
                                  own=OWN.get(name), nodes=nodes, **SHOWN.get(name, LONG.get(name, {}))))
    out('back0.spk', sprite(box(240, 320, (150, 200, 240))))   # one sky layer (GameMap.drawLayers)
    for name, colour in ACTORS.items():
        slices = PARTS if name.startswith('player') else ()
        gun = (0, -15) if name.startswith(('player', 'enemy')) else (0, 0)   # mid-body, inside its hit box
        out(name + '.spk', sprite(box(16, 30, colour), slices=slices, long=FIRING if slices else (), point=gun, **ACTOR))
    icons = [CLEAR] + [box(16, 16, (110, 150, 200))] * 63
    out('icon.spk', sprite(pictures=icons))
    for name in 'logo_0 logo_1 logo_2 matter add_point gpic npic'.split():
        out(name + '.png', CLEAR)
    # the chat's 9 emoticons #1-#9, 20x20 each side by side (GameUtil.iconWidth, iconHeight)
    out('face.png', box(180, 20, (230, 190, 60)))
    dirt, grass, key = (120, 80, 40), (60, 160, 50), (255, 0, 255)   # tile 0 is never drawn; tiles 1 and 2 one colour each
    out('tile0.png', png_lite(48, 16, [[key] * 16 + [dirt] * 16 + [grass] * 16 for y in range(16)]))

# ---- word1.dat (GameUtil.loadWordData / drawGlyph; BE) ----
def segments(rows):
    """Covers the set pixels with lines (vertical, horizontal, diagonal), each packed y1 x1 y2 x2, x2 >= x1."""
    on = {(x + 1, y) for y, r in enumerate(rows) for x in range(6) if r >> (5 - x) & 1}   # column 0 is the gap
    todo, segs = set(on), []
    while todo:
        best = None
        for (x, y) in sorted(todo):
            for dx, dy in ((0, 1), (1, 0), (1, 1), (1, -1)):
                a = (x, y)
                while (a[0] - dx, a[1] - dy) in on:
                    a = (a[0] - dx, a[1] - dy)
                run = [a]
                while (run[-1][0] + dx, run[-1][1] + dy) in on:
                    run.append((run[-1][0] + dx, run[-1][1] + dy))
                gain = len(set(run) & todo)
                if not best or gain > best[0]:
                    best = (gain, run)
        run = best[1]
        todo -= set(run)
        (x1, y1), (x2, y2) = run[0], run[-1]
        segs.append(y1 << 12 | x1 << 8 | y2 << 4 | x2)
    return segs

def build_font():
    glyphs = []
    for line in lines('font.txt'):
        code, hexrows = line.split()
        glyphs.append((int(code, 16), segments([int(hexrows[i:i + 2], 16) for i in range(0, 18, 2)])))
    start, body = [], b''
    for bucket in range(8193):
        start.append(sum(1 for c, _ in glyphs if (c & 0x1fff) < bucket))
    for c, segs in sorted(glyphs, key=lambda g: g[0] & 0x1fff):
        body += BE('bh', len(segs) + 1, c) + b''.join(BE('H', s) for s in segs)
    out('word1.dat', BE('%dh' % 8193, *start) + BE('h', len(glyphs)) + body)

# ---- maps (GameMap.loadMap; BE): tile layer, then collision layer ----
CHECKSUM = 0       # what GameMap.loadMap compares the collision layer's XOR with (GameUtil.checksum)
CELLS = {'.': (0, 0), '#': (1, 2), '=': (2, 2), '-': (2, 1)}

def build_maps():
    maps, name = {}, None
    for line in open(os.path.join(HERE, 'maps.txt')).read().split('\n'):
        if not line or line.startswith('# '):      # rows start with '#' too, comments with '# '
            continue
        if line.startswith('= '):
            name = line[2:].strip()
            maps[name] = []
        else:
            maps[name].append(line)
    for name, rows in maps.items():
        tiles, solid = b'', b''
        for row in rows:
            for ch in row:
                t, s = CELLS.get(ch, (-(ord(ch) - 64), 0))   # A.. = marker -1..
                tiles += BE('b', t)
                solid += BE('b', s)
        lanes = [0] * 4
        for i, v in enumerate(struct.unpack('%db' % len(solid), solid)):
            lanes[i % 4] ^= v
        check = lanes[0] << 24 | lanes[1] << 16 | lanes[2] << 8 | lanes[3]
        assert check == CHECKSUM, '%s: collision checksum %d, GameMap wants %d' % (name, check, CHECKSUM)
        out(name + '.map', BE('hh?', len(rows[0]), len(rows), False) + tiles + solid)

if __name__ == '__main__':
    build_tables()
    build_art()
    build_font()
    build_maps()
    out('s.dt', LE('iii', 0, 0, 0))                        # GameUtil.loadSettings
    out('res_time.dat', LE('i', 1))                        # ResourceCache: version of the jar's resources
    out('lk.txt', '\ufeffplaceholder data\n'.encode('utf-16-be'))   # GameUtil.readFirstLine
