#!/usr/bin/env python3
"""Writes every resource file the game reads into src/main/resources/ (standard library only).

Run:  python3 tools/gendata.py        (from anywhere; output goes next to this tools/ folder)

Formats: ../shared/formats.md (the Java code under src/main/java/unnamed is the truth).
All art is a flat-colour placeholder PNG, all music a silent MIDI file.

=============================================================================================
DESIGN (what the tests can rely on)
=============================================================================================
Coordinates are tiles (x = column, y = row), (0,0) top-left.  Directions: 0 up 1 right 2 down 3 left.

Keys (/device.bin; verified in microemu-javase-2.0.4.jar,
org/microemu/device/impl/ButtonDetaultDeviceKeyCodes static init, used by the default and
the resizable device, whose device.xml files define no key codes of their own):
  UP -1, DOWN -2, LEFT -3, RIGHT -4, SELECT(fire) -5, SOFT1(left soft) -6, SOFT2(right soft) -7.
  keyPrimary = -6, keySecondary = -7, mirrorLayout = false, so:
    confirm (slot 6) = fire -5, right soft -7 (exact slot 0) or digit 5/3
    back / in-game menu (slot 7) = left soft -6 (exact slot 1) or digit 1
  (the SMS pay dialog confirms only with slot 0 = right soft -7, cancels with slot 1 = left soft -6)
Touch: touchEnabled, /touch.png (a 240x4 strip, so it hides no text) drawn at the bottom.  Hotspots
  (hit when x1 < x < x2 and y1 < y < y2, each sends the key code through keyPressed's mapping):
    left soft -6: (0,280)-(34,320)      left  -3: (34,280)-(68,320)    up    -1: (68,280)-(102,320)
    fire      -5: (102,280)-(136,320)   down  -2: (136,280)-(170,320)  right -4: (170,280)-(204,320)
    right soft -7: (204,280)-(238,320)  -- everything above y 280 and x >= 238 hits nothing.

Title menu (cfg entries, icons chosen with LEFT/RIGHT, confirm = fire):
  index name    offset action  effect
  0  新游戏     -1   1   new game (trigger 0)
  1  继续游戏   -1   2   load save record 1 directly (info "无效存档" if none). Preselected when a save exists.
  2  音量设置    3   3   list 关闭/较小/较大
  3  联网设置    4   7   list 直连/代理
  4  游戏帮助    2   9   help page (cfg title, 32 lines, UP/DOWN scroll, confirm returns)
  5  更多游戏   -1  10   platformRequest("http://localhost/") then exit
  6  退出游戏   -1  11   exit
  7  关于        5  12   about page (exdata extraText, 32 lines)
  "continue" deliberately has offset -1: every MenuScreen construction (one per visit to the
  title) rewrites the first remaining offset 1 into -1, so offset 1 would only work until
  then; with -1 the entry behaves the same every time.  The save-slot list (column 1) is
  therefore not reachable from the title; slots are loaded through action 2 (record 1) and
  the in-game menu tab 读档.

Party / monsters (/event.bin, fighterIndex == fighterId for party members):
  1 勇者 (hero)   lv1 HP100 MP30 ATK20 ACC10 DEF5 SPD10 crit0 evade0, skills [40]
  2 伙伴 (mate)   lv1 HP80  MP40 ATK15 ACC10 DEF4 SPD8,  skills [40]   joins at trigger (20,8)
  5 史莱姆 slime  HP18 ATK5 DEF0 SPD5, exp 10, gold 15, drop item 1 (100%) -> one hit kills it,
                  one win levels the hero 1 -> 2 (learns skill 41 at level 2 via cfg frames)
  6 魔王 boss     HP9999 ATK300 DEF200 SPD50, exp 0 -> one hit kills any member
  Growth (cfg sequences, both members): start level 1, level L needs 10*L exp, per level
  +10 HP +5 MP +2 ATK +1 ACC +1 DEF.  Level caps ids = 21, 36 (battles stop at 20, 35).

Items (/item.bin; file order per record: buffs SLIST first, then effects SLIST):
  1 草药 type0 heal 30 HP (price 10)        2 群疗药 type1 all allies +20 HP (30)
  3 还魂丹 type2 revive one, 50% HP (50)    4 全体还魂 type3 revive all, full (200; cfg reviveSkillId)
  5 魔法水 type0 +20 MP (20)                6 飞镖 type4 30 damage to one enemy (15)
  10 木剑 type10 ATK+5 (60; effects[1] 1: hero only)  11 布衣 type11 DEF+3 (50)  12 护符 type12 maxHP+10 (40)
  13 腰带 type13 DEF+1 (20)  14 布鞋 type14 SPD+2 (30)
  15 钥匙 type15 key item    30 信件 type30 key item
  40 治疗术 skill type20, MP 5, heals one ally 40 HP
  41 火球术 skill type24, MP 5, ~24 damage to one enemy (learned at level 2)
  101 避怪符 type0: using it from the menu disables random fights in the scene
  Battle effect ids: items 1, skills 12.  /effect.bin defines sets 1..12 (attack sets 2..5 for
  fighterIndex 1,2; 10/11 enemy attacks) with no effect pictures.

Flags (/property.bin: id, locked(repeatable), visible(set), script):
  0 new game: aplayer 1;splayer 1;money 100;item 1 3;item 10 1;stage 4 0;scene 0 12 15 2;
  4, 5 level-cap flags (unset), 6 debug flag (exists, no script), 8 mission accepted (no script).
  -> a new game starts with 100 money, 3x item 1, 1x item 10, party [1].

Scenes.  Mappic 0 (/mappic/0.png, 4 tiles).  Mapdata 0 = scene 0 (24x30), mapdata 1 = 15x20
room used by scenes 1 and 2 and as the battle background of every fight.
Scene 0 (24 cols x 30 rows, scrolls; saveAllowed 1; encounters "1 5 100 100 100" but events
  "nofight;in;" so no random fights; start of a new game at (12,15) facing down).
  Walls: border (x 0, x 23, y 0, y 29); pen A box x 2..8 / y 11..17 (interior 3..7 / 12..16);
  pen B box x 15..21 / y 11..13 (interior 16..20 / 12).  Everything else is walkable.
  Safe walking: rows 7 ("north lane") and 23 ("south lane") and column 12 hold no trigger;
  every trigger is one step above/below a lane cell.  Border walls never make the player
  slide around a corner.
  North lane y 7, triggers at y 6 (press UP from (x,7)) and y 8 (press DOWN from (x,7)):
    (2,6)  door -> scene 1 at (7,17) facing up
    (5,6)  door -> scene 2 at (7,17) facing up
    (8,6)  save point: asave (info 存档成功)
    (11,6) shop buy: shop 0 1 1 5 10 11 12 13 14
    (14,6) shop sell: shop 1
    (17,6) heal: state -1 -1;info 体力全满
    (20,6) scene effects (see script below; ends with item 5 +120 capped at 99 with a notice,
           money +50, mission 2 added)
    (2,8)  scripted fight vs 1 slime, opening texts 战斗开始/小心史莱姆, closing text 战斗结束;
           then info 胜利 (result=1) or 失败 (result=0); lose=0
    (5,8)  losing fight vs boss 6 (lose=1): party wipe -> paid revive offer (cfg paymentEnabled,
           messages[0], 是否复活？ 复活|取消; 取消 ends it) -> end screen 游戏结束 -> title
    (8,8)  end screen: stage 0 2 (游戏通关 while party[0] stands) -> title
    (11,8) level up: levelup 1 (every member +1 level, with messages)
    (14,8) choice: choose -1 3 请选择奖励 金钱|草药 ; choice 0 -> money +100, info 获得金钱;
           choice 1 -> item 1 +1, info 获得草药
    (17,8) mission: 1st time amission 1 寻找宝物 + flag 8 + info 接受任务;
           later smission 1 2 + item 15 +1 + info 任务完成
    (20,8) recruit: aplayer 2;info 伙伴加入队伍
  South lane y 23, triggers at y 22 (press UP from (x,23)):
    (2,22)  payment: payment 0 2 0;delay 1; if (pay=1) money +1000, info 付费成功;
            if (pay=0) info 付费失败
    (5,22)  prepay 2;info 预付费完成
    (8,22)  psave;info 延续存档完成
    (11,22) pload;info 延续读档完成
    (14,22) below NPC 1 (at (14,21)): a two-page say, say 1 3 村里的路很长。沿着北边的小路一直走，
            可以找到商店、存档点和许多等你去发现的东西。  (one line in the data)
  NPCs: 1 村长 still at (14,21) facing down, sprite 2, talk script = same say;
        2 小狗 auto (WanderMover) in pen A at (5,14), moveRange 2, sprite 3;
        3 卫兵 serial in pen B at (16,12), path xmove 2;wait 4;xmove -2;wait 4; sprite 4.
  Effects script at (20,6): fadeout;fadein;image /other/61.png 0 0;black 24 黑屏测试 第二行;image;
    film 1;delay 12;film 0;movie 1;delay 12;movie 0;flash 4 255 255 255;mask 3;delay 12;mask 0;
    text 文字面板 第二行;delay 12;text;mark 1 31 19 5;mark 60 31 21 5;delay 12;mark 1;mark 60;
    show 1 0;delay 8;show 1 1;cserial 1 xmove,1/wait,4/xmove,-1/wait,4/;caction 2 info,你好/;
    csprite 40 甲 20 4 2 0 2 2 4*2*3 5 still 1 0 2 18 32;csprite 41 18 3 6 0 0;msprite 41 17 3 2;
    push 40;delay 8;saction 40 2;sserial 40 1;control 40 serial;delay 16;control 40 still;
    dsprite 40;dsprite 41;item 5 120;delay 30;money 50;amission 2 特效任务;smission 2 1;
    say 0 11 特效测试完毕。;say -2 3 0;info 特效结束
Scene 1 (15x20 room, border walls, saveAllowed 1, random encounters "1 5 100 100 100":
  13..18 plain steps start a fight with 1..3 slimes, fight mode 1, lose=1).
  (7,18) door -> scene 0 at (2,7) facing down.
Scene 2 (15x20 room, saveAllowed 0, no encounters).
  (7,10) asave -> refused (info 此场景不能);  (7,18) door -> scene 0 at (5,7) facing down.

Images: every /other/*.png of formats.md §3.1 (+ /other/61.png for the "image" command),
/sprite/1..4.png and /sprite/5.png (54x128, 18x32 grid), /sprite/6.png (16x24, csprite short
form), /face/1,2 (menu portraits), /face/21,22 (battle HUD), /face/3,11 (dialog faces),
/face/31 (marker, 3 cols), /fighter/1,2 (party, 3 cols), /fighter/5,6 (enemy, 2 cols),
/mappic/0.png, /touch.png.  Audio /audio/0..4.mid (silent).
"""
import os
import struct
import zlib

OUT = os.path.join(os.path.dirname(os.path.dirname(os.path.abspath(__file__))), "src", "main", "resources")

# ------------------------------------------------------------------------------ primitives


def i8(v):
    return struct.pack(">b", v)


def u8(v):
    return struct.pack(">B", v)


def bo(v):
    return b"\x01" if v else b"\x00"


def i16(v):
    return struct.pack(">h", v)


def i32(v):
    return struct.pack(">i", v)


def utf(s):
    """DataOutputStream.writeUTF (BMP text without U+0000 = plain UTF-8)."""
    assert all(0 < ord(c) < 0x10000 for c in s), s
    b = s.encode("utf-8")
    assert len(b) < 65536
    return struct.pack(">H", len(b)) + b


def string(s):
    """GameUtil.readString: u8 len (1..254), or 0xFF + little-endian u16 len; None/"" -> 00."""
    if not s:
        return b"\x00"
    b = s.encode("utf-8")
    assert len(b) < 40960, len(b)
    if len(b) <= 254:
        return u8(len(b)) + b
    return b"\xff" + struct.pack("<H", len(b)) + b


def check_token(t):
    assert t and not any(c in t for c in ' ;$#"\t\r\n'), repr(t)
    return t


def script(*cmds):
    """TOK text: commands (strings 'cmd a b') -> 'cmd a b;cmd c;'.  Checks tokens and if/end."""
    depth = 0
    for c in cmds:
        toks = c.split(" ")
        for t in toks:
            check_token(t)
        if toks[0] == "if":
            depth += 1
            assert len(toks) == 2
        elif toks[0] == "end":
            depth -= 1
            assert depth >= 0
    assert depth == 0, cmds
    return "".join(c + ";" for c in cmds)


def slist(*vals):
    return string(" ".join(str(v) for v in vals) + ";") if vals else b"\x00"


def mask(payload):
    key = b"ChanKuo"
    return i32(len(payload)) + bytes(b ^ key[i % len(key)] for i, b in enumerate(payload))


def write(path, data):
    full = os.path.join(OUT, path.lstrip("/"))
    os.makedirs(os.path.dirname(full), exist_ok=True)
    with open(full, "wb") as f:
        f.write(data)


# ------------------------------------------------------------------------------ PNG / MIDI


def png(w, h, name, clear=False):
    """One flat colour, 8-bit palette PNG with a single IDAT; clear: the colour is fully transparent."""
    hsh = zlib.crc32(name.encode())
    rgb = bytes((0x40 + (hsh >> s) % 0xA0) for s in (0, 8, 16))

    def chunk(t, d):
        return struct.pack(">I", len(d)) + t + d + struct.pack(">I", zlib.crc32(t + d))

    raw = (b"\x00" + b"\x00" * w) * h
    data = (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", w, h, 8, 3, 0, 0, 0))
            + chunk(b"PLTE", rgb) + (chunk(b"tRNS", b"\x00") if clear else b"")
            + chunk(b"IDAT", zlib.compress(raw, 9)) + chunk(b"IEND", b""))
    assert len(data) < 40960
    return data


def image(path, w, h, clear=False):
    write(path, png(w, h, path, clear))


def silent_midi():
    track = b"\x60\xff\x2f\x00"  # delta 96 ticks, end of track
    return (b"MThd" + struct.pack(">IHHH", 6, 0, 1, 96)
            + b"MTrk" + struct.pack(">I", len(track)) + track)


# ------------------------------------------------------------------------------ device.bin

KEY_UP, KEY_DOWN, KEY_LEFT, KEY_RIGHT, KEY_FIRE, KEY_SOFT1, KEY_SOFT2 = -1, -2, -3, -4, -5, -6, -7
HOTSPOTS = [(0, KEY_SOFT1), (34, KEY_LEFT), (68, KEY_UP), (102, KEY_FIRE), (136, KEY_DOWN),
            (170, KEY_RIGHT), (204, KEY_SOFT2)]


def device_bin():
    d = i32(0) + i32(240) + i32(320) + i32(0) + i32(0) + i32(240) + i32(320)
    d += bo(False) + i8(1)                    # no scaling (factor 1)
    d += i8(2) + i8(9) + i8(14) + i8(16)      # medium font, narrowCharWidth 9, padding 14, wideCharWidth 16
    d += i8(1) + i8(0)                        # keyGroupCount 1, default digit codes
    d += b"".join(i8(k) for k in (KEY_UP, KEY_DOWN, KEY_LEFT, KEY_RIGHT, KEY_FIRE, KEY_SOFT1, KEY_SOFT2))
    d += bo(False)                            # mirrorLayout
    d += bo(True) + bo(True)                  # touchEnabled, touchImageVisible
    d += u8(len(HOTSPOTS))
    for x, key in HOTSPOTS:
        d += i16(x) + i16(280) + i16(x + 34) + i16(320) + i16(key)
    d += i8(5)                                # gcIntervalSeconds
    return d


# ------------------------------------------------------------------------------ cfg.bin / exdata.bin

TITLE = [("新游戏", -1, 1), ("继续游戏", -1, 2), ("音量设置", 3, 3), ("联网设置", 4, 7),
         ("游戏帮助", 2, 9), ("更多游戏", -1, 10), ("退出游戏", -1, 11), ("关于", 5, 12)]


def long_text(head, n):
    return "(" + head + ")|" + "|".join("第%d行：这是占位说明文字。" % i for i in range(1, n + 1))


def cfg_payload():
    msgs = ["队伍全灭。付费可就地复活，体力法力全满。", "提示信息。",
            "角色已达20级上限。付费可突破上限。", "角色已达35级上限。付费可突破上限。",
            "已突破20级上限。", "已突破35级上限。"]
    d = i32(len(msgs)) + b"".join(utf(m) for m in msgs)
    d += i32(1) + utf("这是一条标签文字。")              # labels (say -2 <face> 0)
    d += i32(len(TITLE)) + b"".join(utf(n) + i32(o) + i32(a) for n, o, a in TITLE)
    learn = [2, 41]                                     # (level, skill id) pairs
    d += i32(2) + b"".join(i32(len(learn)) + b"".join(i16(v) for v in learn) for _ in (1, 2))
    d += i32(0)                                         # stringTable
    growth = []
    for lv in range(1, 41):
        growth += [10 * lv, 10, 5, 2, 1, 1, 0, 0]
    seq = i32(1) + i32(1) + i32(len(growth)) + b"".join(i32(v) for v in growth)
    d += i32(2) + seq + seq                             # one growth table per party member
    d += utf("1") + utf("0") + utf("0")                 # baseUrl, serverName, serverPath
    d += i8(1) + utf("sms://10086") + utf("TEST") + i32(1) + bo(False)
    d += bo(False) + i32(100)                           # paused (trial cap off), delay
    d += bo(False) + utf("") + bo(False)                # fullScreen, locale, soundEnabled
    d += i32(0) + i32(0) + i32(0)                       # speed, volume, level
    d += utf("http://localhost/")                       # version (more-games address)
    d += utf(long_text("游戏帮助", 32))                  # title = help page text
    d += i8(0)                                          # args
    d += bo(False)                                      # debugMode
    d += i32(2) + i32(4) + bo(True)                     # revivePrice, reviveSkillId, paymentEnabled
    d += i32(2) + i32(21) + i32(36)                     # ids: level caps (first level not reached)
    d += i32(2)                                         # idCount (cap-break price)
    return d


def exdata_payload():
    values = list(range(len(TITLE)))
    return utf(long_text("关于本游戏", 32)) + i8(len(values)) + bytes(values) + u8(1)


# ------------------------------------------------------------------------------ event / property / item


def fighter(fid, name, stats, items=(), drops=()):
    assert len(stats) == 21
    return i32(fid) + string(name) + string(" ".join(map(str, stats)) + ";") + slist(*items) + slist(*drops) + b"\x00"


def stats(fid, hp, mp, atk, acc, df, spd, exp=0, gold=0, flee=0):
    #       id  lvl  r0 r1   r2  r3  r4  r5  r6   r7   r8 r9 r10  r11 r12 r13 14..17   r18
    return [fid, 1, 1, exp, hp, hp, mp, mp, atk, acc, df, 0, spd, 0, 0, flee, 0, 0, 0, 0, gold]


def event_bin():
    recs = [fighter(1, "勇者", stats(1, 100, 30, 20, 10, 5, 10, flee=50), items=[40]),
            fighter(2, "伙伴", stats(2, 80, 40, 15, 10, 4, 8, flee=50), items=[40]),
            fighter(5, "史莱姆", stats(5, 18, 0, 5, 0, 0, 5, exp=10, gold=15), drops=[1, 100]),
            fighter(6, "魔王", stats(6, 9999, 0, 300, 50, 200, 50))]
    return i32(len(recs)) + b"".join(recs)


NEW_GAME = script("aplayer 1", "splayer 1", "money 100", "item 1 3", "item 10 1", "stage 4 0",
                  "scene 0 12 15 2")


def property_bin():
    flags = [(0, False, False, NEW_GAME), (4, False, False, None), (5, False, False, None),
             (6, False, False, None), (8, False, False, None)]
    return i32(len(flags)) + b"".join(i32(i) + bo(a) + bo(b) + string(s) for i, a, b, s in flags)


ITEMS = [  # id, type, name, description, price, buffs, effects
    (1, 0, "草药", "恢复30点体力", 10, [], [0, 1, 1, 30, 1, 0]),
    (2, 1, "群疗药", "全体恢复20点体力", 30, [], [1, 1, 1, 20, 1, 0]),
    (3, 2, "还魂丹", "复活一人", 50, [], [2, 1, 2, 50, 1, 0]),
    (4, 3, "全体还魂", "复活全体", 200, [], [3, 1, 2, 100, 2, 100]),
    (5, 0, "魔法水", "恢复20点法力", 20, [], [4, 1, 1, 0, 1, 20]),
    (6, 4, "飞镖", "对一个敌人造成30点伤害", 15, [], [5, 1, 1, -30, 1, 0]),
    (10, 10, "木剑", "攻击+5", 60, [], [10, 1, 0, 6, 1, 5]),
    (11, 11, "布衣", "防御+3", 50, [], [11, 0, 0, 8, 1, 3]),
    (12, 12, "护符", "体力上限+10", 40, [], [12, 0, 0, 2, 1, 10]),
    (13, 13, "腰带", "防御+1", 20, [], [13, 0, 0, 8, 1, 1]),
    (14, 14, "布鞋", "速度+2", 30, [], [14, 0, 0, 10, 1, 2]),
    (15, 15, "钥匙", "任务物品", 0, [], [15, 1, 1, 0, 1, 0]),
    (30, 30, "信件", "任务物品", 0, [], [16, 1, 1, 0, 1, 0]),
    (40, 20, "治疗术", "恢复一人40点体力", 0, [], [20, 12, 5, 0, 1, 40, 1, 0]),
    (41, 24, "火球术", "攻击一个敌人", 0, [], [21, 12, 5, 0, 2, 100, 1, 0]),
    (101, 0, "避怪符", "本场景不再遇敌", 10, [], [17, 1, 1, 0, 1, 0]),
]


def item_bin():
    d = i32(len(ITEMS))
    for iid, typ, name, desc, price, buffs, effects in ITEMS:
        d += i32(iid) + i8(typ) + string(name) + string(desc) + i16(price) + slist(*buffs) + slist(*effects)
    return d


EFFECT_SETS = 12


def effect_bin():
    d = i16(0) + i16(0) + i16(EFFECT_SETS)
    for _ in range(EFFECT_SETS):
        d += i16(2) + i16(3) + b"\x00\x00\x00" + i16(0)   # header [mode 0, side 0, step 0], empty step
    return d


# ------------------------------------------------------------------------------ maps and scenes


class Grid:
    def __init__(self, cols, rows):
        self.cols, self.rows = cols, rows
        self.ground = [[1] * cols for _ in range(rows)]
        self.obj = [[0] * cols for _ in range(rows)]

    def wall(self, x, y):
        self.ground[y][x] = 2
        self.obj[y][x] = 7

    def box(self, x1, y1, x2, y2):
        for x in range(x1, x2 + 1):
            self.wall(x, y1)
            self.wall(x, y2)
        for y in range(y1, y2 + 1):
            self.wall(x1, y)
            self.wall(x2, y)

    def data(self):
        flat = lambda layer: bytes(v for row in layer for v in row)
        return i32(self.cols) + i32(self.rows) + i8(2) + flat(self.ground) + flat(self.obj) + i8(0)


def trigger_text(triggers):
    rows = []
    for (x, y), cmds in triggers:
        rows.append("%d,%d/#%s$" % (x, y, script(*cmds)))
    return "".join(rows)


def spawn(sid, label, x, y, d, variant, speed, anim, table, sprite, mover, path=None, rng=0, talk=None):
    return (i8(sid) + string(label) + i16(x) + i16(y) + i8(d) + i8(variant) + i8(speed) + i8(anim)
            + string(table) + string(sprite) + string(mover) + string(path) + i8(rng) + string(talk))


def scene(mappic, mapdata, encounters, save_ok, triggers, events, spawns):
    return (u8(mappic) + u8(mapdata) + slist(*encounters) + bo(save_ok) + string(trigger_text(triggers))
            + string(events) + i32(len(spawns)) + b"".join(spawns))


TALK = "say 1 3 你好，勇者。欢迎来到测试村。"

EFFECTS = [
    "fadeout", "fadein", "image /other/61.png 0 0", "black 24 黑屏测试 第二行", "image",
    "film 1", "delay 12", "film 0", "movie 1", "delay 12", "movie 0", "flash 4 255 255 255",
    "mask 3", "delay 12", "mask 0", "text 文字面板 第二行", "delay 12", "text",
    "mark 1 31 19 5", "mark 60 31 21 5", "delay 12", "mark 1", "mark 60",
    "show 1 0", "delay 8", "show 1 1",
    "cserial 1 xmove,1/wait,4/xmove,-1/wait,4/", "caction 2 info,你好/",
    "csprite 40 甲 20 4 2 0 2 2 4*2*3 5 still 1 0 2 18 32", "csprite 41 18 3 6 0 0",
    "msprite 41 17 3 2", "push 40", "delay 8", "saction 40 2", "sserial 40 1", "control 40 serial",
    "delay 16", "control 40 still", "dsprite 40", "dsprite 41",
    "item 5 120", "delay 30", "money 50", "amission 2 特效任务", "smission 2 1",
    "say 0 11 特效测试完毕。", "say -2 3 0", "info 特效结束",
]

SCENE0_TRIGGERS = [
    ((2, 6), ["scene 1 7 17 0"]),
    ((5, 6), ["scene 2 7 17 0"]),
    ((8, 6), ["asave"]),
    ((11, 6), ["shop 0 1 1 5 10 11 12 13 14"]),
    ((14, 6), ["shop 1"]),
    ((17, 6), ["state -1 -1", "info 体力全满"]),
    ((20, 6), EFFECTS),
    ((2, 8), ["fight 0 0 1 1 5 战斗开始@小心史莱姆&战斗结束&",
              "if (result=1)", "info 胜利", "end", "if (result=0)", "info 失败", "end"]),
    ((5, 8), ["fight 0 1 1 1 6"]),
    ((8, 8), ["stage 0 2"]),
    ((11, 8), ["levelup 1"]),
    ((14, 8), ["choose -1 3 请选择奖励 金钱|草药",
               "if (choice=0)", "money 100", "info 获得金钱", "end",
               "if (choice=1)", "item 1 1", "info 获得草药", "end"]),
    ((17, 8), ["if event[8]", "smission 1 2", "item 15 1", "info 任务完成", "end",
               "if !event[8]", "amission 1 寻找宝物", "trigger 8", "info 接受任务", "end"]),
    ((20, 8), ["aplayer 2", "info 伙伴加入队伍"]),
    ((2, 22), ["payment 0 2 0", "delay 1", "if (pay=1)", "money 1000", "info 付费成功", "end",
               "if (pay=0)", "info 付费失败", "end"]),
    ((5, 22), ["prepay 2", "info 预付费完成"]),
    ((8, 22), ["psave", "info 延续存档完成"]),
    ((11, 22), ["pload", "info 延续读档完成"]),
    ((14, 22), ["say 1 3 村里的路很长。沿着北边的小路一直走，可以找到商店、存档点和许多等你去发现的东西。"]),
]


def map0():
    g = Grid(24, 30)
    g.box(0, 0, 23, 29)
    g.box(2, 11, 8, 17)     # pen A (wandering NPC)
    g.box(15, 11, 21, 13)   # pen B (serial NPC)
    for (x, y), _ in SCENE0_TRIGGERS:
        assert g.obj[y][x] == 0
        g.ground[y][x] = 3
    return g


def room():
    g = Grid(15, 20)
    g.box(0, 0, 14, 19)
    return g


def scene0():
    spawns = [
        spawn(1, "村长", 14, 21, 2, 0, 2, 2, "4*2*3", "2", "still", talk=script(TALK)),
        spawn(2, "小狗", 5, 14, 2, 0, 1, 2, "4*2*3", "3", "auto", rng=2),
        spawn(3, "卫兵", 16, 12, 1, 1, 1, 2, "4*2*3", "4", "serial",
              path=script("xmove 2", "wait 4", "xmove -2", "wait 4")),
    ]
    return scene(0, 0, [1, 5, 100, 100, 100], True, SCENE0_TRIGGERS, script("nofight", "in"), spawns)


def scene1():
    return scene(0, 1, [1, 5, 100, 100, 100], True, [((7, 18), ["scene 0 2 7 2"])], script("in"), [])


def scene2():
    return scene(0, 1, [], False, [((7, 10), ["asave"]), ((7, 18), ["scene 0 5 7 2"])], script("in"), [])


# ------------------------------------------------------------------------------ images

OTHER = {  # file number: (width, height)   (see formats.md §3.1 for the frame grids)
    0: (120, 40), 1: (120, 40), 2: (120, 40), 3: (240, 320), 4: (64, 16), 5: (64, 16),
    6: (24 * 2 * len(TITLE), 24), 7: (240, 40), 11: (48, 24), 19: (10, 8), 20: (256, 128),
    21: (112, 16), 22: (38, 112), 23: (32, 16), 24: (64, 16), 25: (64, 20), 26: (8, 20),
    27: (76, 20), 28: (64, 48), 29: (32, 16), 30: (16, 8), 31: (64, 16), 33: (32, 16),
    34: (80, 11), 35: (56, 56), 36: (80, 11), 37: (66, 8), 38: (136, 36), 39: (210, 16),
    40: (144, 252), 41: (88, 11), 42: (80, 11), 43: (80, 11), 44: (80, 11), 45: (80, 11),
    46: (80, 11), 47: (16, 16), 50: (40, 36), 51: (256, 16), 52: (32, 16), 60: (32, 32),
    61: (64, 64),
}


def images():
    for n, (w, h) in OTHER.items():
        image("/other/%d.png" % n, w, h, n == 50)  # 50: dialog corners, drawn over text
    for n in (1, 2, 3, 4, 5):
        image("/sprite/%d.png" % n, 54, 128)      # 18x32 grid, 12 frames
    image("/sprite/6.png", 16, 24)                # csprite short form (whole image)
    for n in (1, 2, 3, 11):
        image("/face/%d.png" % n, 48, 48)         # portraits / dialog faces (untiled)
    for n in (21, 22):
        image("/face/%d.png" % n, 32, 32)         # battle HUD (untiled)
    image("/face/31.png", 48, 16)                 # marker, 3 columns
    for n in (1, 2):
        image("/fighter/%d.png" % n, 96, 32)      # party: 3 columns
    for n in (5, 6):
        image("/fighter/%d.png" % n, 64, 32)      # enemy: 2 columns
    image("/mappic/0.png", 64, 16)                # tiles 0..3
    image("/touch.png", 240, 4)


JAD = """MIDlet-Name: RPG
MIDlet-Vendor: RPG
MIDlet-Version: 1.0.0
MIDlet-1: RPG, , engine.GameMIDlet20100909202133359
MicroEdition-Profile: MIDP-2.0
MicroEdition-Configuration: CLDC-1.1
"""


def main():
    write("/device.bin", device_bin())
    write("/cfg.bin", mask(cfg_payload()))
    write("/exdata.bin", mask(exdata_payload()))
    write("/sms.bin", i32(0) + utf("【测试】") + utf("【结束】"))
    write("/event.bin", event_bin())
    write("/property.bin", property_bin())
    write("/item.bin", item_bin())
    write("/effect.bin", effect_bin())
    write("/mapdata/0.map", map0().data())
    write("/mapdata/1.map", room().data())
    write("/scene/0.sce", scene0())
    write("/scene/1.sce", scene1())
    write("/scene/2.sce", scene2())
    images()
    for n in range(5):
        write("/audio/%d.mid" % n, silent_midi())
    write("/game.jad", JAD.encode("ascii"))


if __name__ == "__main__":
    main()
