/*
 * Holds the game's state and runs its script interpreter. It keeps the party, reserve, money,
 * missions and markers, and builds the five screens held in the layers array. Each frame, update()
 * counts down delays and runs queued script lines through runScript() while no lock is held. It
 * also pauses sprite movers while input is locked and then updates the active screens. paint()
 * draws those screens, then the overlays: flash, letterbox bars, light mask, dialog, text box,
 * black screen and fades. Effects such as black, fadeout and fadein raise lockCount and
 * inputLockCount, and paint() lowers them when the effect ends. Saves go through writeRecord and
 * readRecord, which must write and read the same fields in the same order.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class GameEngine {
    /**
     * Direction and encounter timer that readRecord reads alongside sceneId, sceneX and sceneY;
     * only a load from the record store passes them on to enterScene and the stage.
     */
    public int sceneDirection;
    public int sceneEncounterTimer;

    public int fightOffsetX;
    /**
     * Set from token 1 of a fight command; fightHeight comes from token 2.
     */
    public int battleMode;
    public int fightOffsetY;
    public int fightHeight;
    public int cursorPos;
    public int battleResult;

    /**
     * Remembers whether update() has already disabled the stage's movers, so setMoversEnabled is
     * called once per change of inputLockCount between zero and non-zero; enterScene resets it to
     * false.
     */
    private boolean moversPaused;
    /**
     * Recomputed from lockCount at the start of every update(); showMessage sets it too, but only
     * until that next recompute.
     */
    private boolean scriptsBlocked;
    /**
     * Set by triggerEvent so only its first call starts an event; update() clears it each time it
     * runs queued scripts.
     */
    private boolean interactLocked;
    /**
     * Set by runScript for any command other than a skipped if block or an end; runAt returns it.
     */
    private boolean scriptExecuted;

    /**
     * Frames left for the black screen; blackText holds the whole black command, whose text lines
     * start at index 2.
     */
    private int blackFrames;
    private String[] blackText;
    /**
     * While true, filmOffset moves one step per frame toward its limit; while false, it moves back
     * toward zero.
     */
    private boolean filmMode;
    private int filmOffset;
    private boolean movieMode;
    private int flashFrames;
    private int flashRed;
    private int flashGreen;
    private int flashBlue;
    private String imageName;
    private int imageX;
    private int imageY;
    /**
     * Positive values run the stripe fade to black and negative values run the reverse; zero means
     * no fade. paint() moves it one step per frame.
     */
    private int fadeStep;
    /**
     * The whole text command; index 0 is the command word, so paint() draws from index 1. Null
     * hides the box.
     */
    private String[] textLines;
    public GameCanvas host;
    public MapScreen stage;
    private MainMenuPanel menuUI;
    private ScreenSwitcher worldUI;
    private ShopPanel shopUI;
    private BattleScreen battleUI;
    /**
     * Counts running black, fadeout and fadein effects; while it is above zero, update() runs no
     * scripts.
     */
    public int lockCount;
    /**
     * Fighter lists; aplayer adds a fighterIndex only if it is in neither list, and fplayer and
     * jplayer move fighters between the two.
     */
    public Vector party = new Vector();
    public Vector reserve = new Vector();
    /**
     * Frames update() waits before running scripts again; set by the delay command, and to 16 by
     * startFight.
     */
    public int delayFrames;
    /**
     * Raised and lowered together with lockCount; while it is above zero, the stage's movers are
     * disabled.
     */
    public int inputLockCount;
    public String spriteName;
    public int money;
    /**
     * Screens by index: 0 worldUI, 1 menuUI, 2 shopUI, 3 battleUI, 4 stage. Every switchLayer call
     * uses these indexes, and paint() checks activeLayer == 4 for the overlays that appear only on
     * the map.
     */
    private BaseScreen[] layers;
    /**
     * Message list that amission keeps in descending id order.
     */
    public Vector missions = new Vector();
    /**
     * Set by the random command from GameUtil.nextRandom with the given bound.
     */
    public int randomValue;
    public boolean noFight;
    public int sceneId;
    public int sceneX;
    public int sceneY;
    /**
     * Flat list of Integers in groups of four: id, x, y, direction. Cleared on every enterScene.
     */
    public Vector markers = new Vector();
    /**
     * Name of a FrameTable registered in initGame; saved with the game and replaced by sanimation.
     */
    public String playerAnimation = "4*2*3";
    public byte playerSpeed = 2;
    /**
     * Four longs stored in the time record: index 0 holds the last slot written by
     * writeTimestamps, and indexes 1 to 3 hold each slot's save time.
     */
    public long[] timestamps = new long[4];
    /**
     * Ten slots filled by caction (parsed tables) and cserial (RingBuffer command queues), and
     * read by csprite, saction and sserial. Slot 0 is cleared on every switchLayer and enterScene;
     * dserial clears all ten.
     */
    private Object[] scriptValues = new Object[10];
    /**
     * Pending script lines, each a String[] whose first element is the command word; runScript
     * pops them from the front.
     */
    private RingBuffer scriptQueue = new RingBuffer(256);
    /**
     * Reused one-element wrapper that lets pushScript treat a single command like a list of lines.
     */
    private Object[] singleArgs = new Object[1];
    /**
     * -1 until the first switchLayer; after that, the index into layers of the current screen.
     */
    private int activeLayer = -1;
    public DialogBox dialog = new DialogBox(this);
    private ConditionParser condition = new ConditionParser(this);
    /**
     * Light mask around the player; maskRadius counts 16-pixel tiles, and the mask command with 0
     * turns it off.
     */
    public boolean maskEnabled = false;
    public int maskRadius = 6;

    /**
     * Counters kept in integer records of the same names; updateTimers raises verify and limit by
     * the paid amount, and isTrialOver compares limitCounter with GameData.delay.
     */
    public int verifyCounter;
    public int limitCounter;
    public int lastCounter;

    /**
     * Loads the stored counters, builds every screen and queues a single init command, so the data
     * loading in initGame runs on the first update() rather than here. readTimestamps(0) only
     * fills the timestamps array, because a slot of 0 never sets the base time.
     */
    public GameEngine(GameCanvas canvas) {
        GameUtil.readUTFRecord("member");

        /* 读取本地的计数 */
        this.verifyCounter = GameUtil.loadIntRecord("verify");
        this.limitCounter = GameUtil.loadIntRecord("limit");
        this.lastCounter = GameUtil.loadIntRecord("last");
        // host must be set first: setLoading calls into it.
        this.host = canvas;
        SmsPayment.setListener(this);
        setLoading(true, 0);
        this.worldUI = new ScreenSwitcher(this);
        this.menuUI = new MainMenuPanel(this);
        this.shopUI = new ShopPanel(this);
        this.battleUI = new BattleScreen(this);
        this.stage = new MapScreen(this);
        // The array order fixes each screen's layer index and also the order in which paint() and
        // update() visit active screens.
        this.layers = new BaseScreen[]{this.worldUI, this.menuUI, this.shopUI, this.battleUI, this.stage};
        // Clearing first leaves init as the only pending line.
        this.scriptQueue.clear();
        this.scriptQueue.push(new String[]{"init"});
        readTimestamps(0);
        setLoading(false, 0);
    }

    /**
     * Linear search by fighterIndex that returns the position in the vector, or -1 when absent;
     * callers treat -1 as "not in this group".
     */
    private static int indexOfPlayer(Vector fighters, int fighterIndex) {
        int i = 0;
        while (i < fighters.size()) {
            if (((Fighter) fighters.elementAt(i)).fighterIndex == fighterIndex)
                return i;
            ++i;
        }
        return -1;
    }

    /**
     * Returns the first position holding value, or -1; called with value 0, it finds the first
     * free skill slot.
     */
    private static int indexOfShort(short[] values, int value) {
        int i = 0;
        while (i < values.length) {
            if (values[i] == value)
                return i;
            ++i;
        }
        return -1;
    }

    /**
     * Writes party and reserve and, for any slot other than -1, the rest of the game state. With
     * target null, it writes record "record"+slot and returns null on success or an error message
     * string. With a target stream, it writes into that stream and leaves the record store alone.
     * readRecord reads the same fields in the same order, so any change here needs the matching
     * change there.
     */
    private String writeRecord(int slot, DataOutputStream target) {
        DataOutputStream out = target;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream(10240);
        Actor player = this.stage.findSprite(0);
        // Saving to the record store is refused when the map has no battles or the player stands
        // on a spawn point; each refusal returns its own message.
        if (target == null) {
            if (!this.stage.hasBattles) {
                return "\u6b64\u573a\u666f\u4e0d\u80fd";
            }
            int idx = 0;
            // spawnPoints holds x,y pairs, so there are length/2 points, with point idx at 2*idx
            // and 2*idx+1. Example: {3,4,7,1} gives points (3,4) and (7,1).
            while (idx < this.stage.spawnPoints.length / 2) {
                if (player.cellX == this.stage.spawnPoints[idx * 2] && player.cellY == this.stage.spawnPoints[idx * 2 + 1]) {
                    return "\u6b64\u4f4d\u7f6e\u4e0d\u80fd";
                }
                ++idx;
            }
            buffer = new ByteArrayOutputStream(10240);
            out = new DataOutputStream(buffer);
        }
        try {
            // Each group is a count followed, for each fighter, by its fighterIndex and then its
            // own saved data; readRecord builds the Fighter from that index before calling load.
            Vector[] groups = new Vector[]{this.party, this.reserve};
            int idx = 0;
            while (idx < groups.length) {
                out.writeInt(groups[idx].size());
                int j = 0;
                while (j < groups[idx].size()) {
                    Fighter fighter = (Fighter) groups[idx].elementAt(j);
                    out.writeInt(fighter.fighterIndex);
                    fighter.save(out);
                    ++j;
                }
                ++idx;
            }
            if (slot != -1) {
                // The second argument tells saveFlagStates whether the data goes into a caller's
                // stream rather than the record store.
                GameData.saveFlagStates(out, target != null);
                GameData.saveActiveItems(out);
                out.writeInt(this.money);
                out.writeUTF(this.playerAnimation);
                // writeUTF throws on a null spriteName, and the catch then returns the failure
                // message.
                out.writeUTF(this.spriteName);
                out.writeByte(this.playerSpeed);
                // Missions are written as a count, then each Message's own data.
                out.writeInt(this.missions.size());
                int k = 0;
                while (k < this.missions.size()) {
                    ((Message) this.missions.elementAt(k)).save(out);
                    ++k;
                }
                // Position block that readRecord reads back into sceneId, sceneX, sceneY,
                // sceneDirection and sceneEncounterTimer.
                out.writeInt(this.stage.levelId);
                out.writeInt(player.cellX);
                out.writeInt(player.cellY);
                out.writeInt(player.direction);
                out.writeInt(this.stage.encounterTimer);
                if (target == null) {
                    byte[] bytes = buffer.toByteArray();
                    // The time record and item data are written even when the record write fails;
                    // the failure only changes the returned message.
                    boolean saved = GameUtil.saveRecord("record" + slot, bytes, bytes.length);
                    this.writeTimestamps(slot);
                    GameData.saveItems();
                    if (!saved) {
                        return "\u6587\u4ef6\u9519\u8bef";
                    }
                }
            } else {
                GameData.saveActiveItems(out);
                out.writeInt(this.money);
            }
            return null;
        } catch (Exception exception) {
            return "\u5b58\u6863\u5931\u8d25";
        }
    }

    /**
     * Stamps the slot with the current time and stores the slot number in index 0, then writes all
     * four values as longs to the time record. slot must be 0 to 3 to fit the array. Math.abs
     * keeps the stored values non-negative. A write error is swallowed, and whatever bytes were
     * produced are still saved.
     */
    private void writeTimestamps(int slot) {
        this.timestamps[slot] = GameUtil.getTime();
        this.timestamps[0] = slot;
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(output);
        try {
            for (int i = 0; i < this.timestamps.length; ++i) {
                this.timestamps[i] = Math.abs(this.timestamps[i]);
                data.writeLong(this.timestamps[i]);
            }
        } catch (Exception exception) {
        }
        byte[] bytes = output.toByteArray();
        GameUtil.saveRecord("time", bytes, bytes.length);
    }

    /**
     * Loads map sceneId from scene.bin and places the player at (x, y), facing direction. The
     * map's events go to the front of the queue, so they run before lines that were already
     * waiting, and in the same runScript pass when the scene command calls this.
     */
    private void enterScene(int sceneId, int x, int y, int direction) {
        this.setLoading(true, 0);
        this.scriptValues[0] = null;
        // stage.loadMap reads from GameUtil.reader, so the resource must be open here and closed
        // only after loadMap returns.
        GameUtil.openResource("/scene.bin", sceneId);
        this.stage.loadMap(GameUtil.reader, sceneId, x, y, direction);
        this.moversPaused = false;
        if (this.stage.events != null) {
            this.pushScript(this.stage.events, true);
        }
        GameUtil.closeReader();
        System.gc();
        TouchControls.releaseAllKeys();
        this.setLoading(false, 0);
        // 64 makes paint() draw every fade stripe at its full 16 pixels (stripe 15 gets (64-15)*4
        // = 196, capped to 16), so the new map starts hidden. The value only grows from here and
        // passes 17 without releasing a lock; a later fadein or in command replaces it.
        this.fadeStep = 64;
        // Encounters and markers belong to one scene: nofight and all marks are dropped on each
        // scene change.
        this.noFight = false;
        this.markers.removeAllElements();
    }

    /**
     * The second argument is ignored; only the lock flag reaches the host canvas.
     */
    private void setLoading(boolean locked, int unused) {
        this.host.setLoading(locked);
    }

    /**
     * Reads a fight command: [1] battleMode, [2] fightHeight, [3] map id, [4] enemy count n,
     * [5..4+n] monster ids, and an optional [5+n] table of opening and closing lines. Example:
     * fight 1 0 m 2 8 9 adds the party and monsters 8 and 9 with no lines, since its length of 7
     * is not above 2+5.
     */
    private void startFight(String[] args) {
        this.battleMode = Integer.parseInt(args[1]);
        this.fightHeight = Integer.parseInt(args[2]);
        this.battleUI.mapId = args[3];
        // Party members are added before the enemies, in party order.
        int idx = 0;
        while (idx < this.party.size()) {
            this.battleUI.addUnit((Fighter) this.party.elementAt(idx));
            ++idx;
        }
        int enemyCount = Integer.parseInt(args[4]);
        int i = 0;
        while (i < enemyCount) {
            int monsterId = Integer.parseInt(args[i + 5]);
            Fighter enemy = new Fighter(monsterId, true);
            this.battleUI.addUnit(enemy);
            ++i;
        }
        if (args.length > enemyCount + 5) {
            String table = args[enemyCount + 5];
            // The table is split into sections of strings; the first section feeds openingLines
            // and the second, if present, feeds closingLines.
            Object[] sections = GameUtil.parseTable(table, '&', '@');
            String[] opening = (String[]) sections[0];
            int j = 0;
            while (j < opening.length) {
                this.battleUI.openingLines.push(opening[j]);
                ++j;
            }
            if (sections.length > 1) {
                String[] closing = (String[]) sections[1];
                int k = 0;
                while (k < closing.length) {
                    this.battleUI.closingLines.push(closing[k]);
                    ++k;
                }
            }
        }
        // Waits 16 frames before runScript resumes, and shows the battle screen (layer 3).
        this.delayFrames = 16;
        this.switchLayer(3, 0);
    }

    /**
     * Loads the four longs of the time record into timestamps. A missing record changes nothing. A
     * short or broken record resets the base time to 0 and keeps whatever values were already
     * read. Only a slot above 0 applies that slot's saved time as the base time.
     */
    private void readTimestamps(int slot) {
        byte[] data = GameUtil.loadRecord("time");
        if (data != null) {
            ByteArrayInputStream input = new ByteArrayInputStream(data);
            DataInputStream dataInput = new DataInputStream(input);
            try {
                for (int i = 0; i < this.timestamps.length; ++i) {
                    this.timestamps[i] = dataInput.readLong();
                }
            } catch (Exception exception) {
                GameUtil.setBaseTime(0L);
                return;
            }
            if (slot > 0) {
                GameUtil.setBaseTime(this.timestamps[slot]);
            }
        }
    }

    /**
     * For each party member below the level cap, raises the level by one, loads that level's stat
     * row, recomputes the derived columns and learns any skills tied to the new level.
     */
    private void levelUpAll(boolean showMessages) {
        Vector messages = new Vector();
        int idx = 0;
        while (idx < this.party.size()) {
            Fighter fighter = (Fighter) this.party.elementAt(idx);
            // statTable[0] is the first level in the table, and each level after it takes 8
            // entries starting at index 1, so level L reads from (L - statTable[0]) * 8 + 1.
            int level = fighter.getStatAt(0, 0) + 1;
            int[] statTable = GameData.sequences[fighter.fighterIndex - 1];
            int statIdx = (level - statTable[0]) * 8 + 1;
            // The table's own cap. Example: with statTable[0] = 1 and 81 entries there are 10 rows
            // and maxLevel is 10; a fighter rises only while the new level is below 10, so to 9 at
            // most.
            int maxLevel = statTable[0] + (statTable.length - 1) / 8 - 1;
            // While flag 5 is off, the cap is fixed at 36 with flag 4 set or 21 without, whatever
            // the table's size.
            if (!GameData.getFlag(5)) {
                maxLevel = GameData.getFlag(4) ? 36 : 21;
            }
            if (level < maxLevel) {
                // After row 0 takes the level, the eight table entries go to stat rows 1, 2, 4, 6,
                // 7, 8, 12 and 10, in that order.
                fighter.setStat(0, 0, level, true);
                fighter.setStat(1, 0, statTable[statIdx], true);
                fighter.setStat(2, 0, statTable[statIdx + 1], false);
                fighter.setStat(4, 0, statTable[statIdx + 2], false);
                fighter.setStat(6, 0, statTable[statIdx + 3], false);
                fighter.setStat(7, 0, statTable[statIdx + 4], false);
                fighter.setStat(8, 0, statTable[statIdx + 5], false);
                fighter.setStat(12, 0, statTable[statIdx + 6], false);
                fighter.setStat(10, 0, statTable[statIdx + 7], false);
                // Every row from 2 on recomputes column 3 as (column 0 + column 1) * column 2 /
                // 100 with integer division; example: (50 + 10) * 120 / 100 = 72.
                int row = 2;
                while (row < fighter.stats.length) {
                    int[] stats = fighter.stats[row];
                    stats[3] = (stats[0] + stats[1]) * stats[2] / 100;
                    ++row;
                }
                // Rows 3 and 5 are refilled from the recomputed column 3 of rows 2 and 4, the same
                // pairing setPartyState uses to restore both, and the fighter is no longer
                // defeated.
                fighter.setStat(3, 0, fighter.getStatAt(2, 3), true);
                fighter.setStat(5, 0, fighter.getStatAt(4, 3), true);
                fighter.defeated = false;
                messages.addElement(new String[]{"info", fighter.name + "(\u7b49\u7ea7\u63d0\u5347"});
                // learnableSkills, read at fighterIndex, holds pairs of level and item id; every
                // pair matching the new level is learned through setPlayerSkill and adds a
                // message.
                short[] skills = GameData.learnableSkills[fighter.fighterIndex];
                level = fighter.getStatAt(0, 0);
                int i = 0;
                while (i < skills.length) {
                    if (skills[i] == level) {
                        Item item = GameData.getItem(skills[i + 1]);
                        this.setPlayerSkill(fighter.fighterIndex, true, item.id);
                        messages.addElement(new String[]{"info", "\u4e60\u5f97(" + item.name});
                    }
                    i += 2;
                }
            }
            ++idx;
        }
        if (showMessages) {
            // Each message is pushed to the front in reverse order, which leaves them in their
            // original order ahead of any pending lines. When showMessages is false, stats and
            // skills still change but no message is queued.
            int j = messages.size() - 1;
            while (j >= 0) {
                this.pushScript((String[]) messages.elementAt(j), true);
                --j;
            }
        }
    }

    /**
     * shop 0 q ids... opens the shop for buying with quantity q and the listed item ids; example:
     * shop 0 5 3 8 gives quantity 5 and items {3, 8}. Any other mode sets buying false with
     * quantity 1 and leaves itemIndexes as it was. Either way, the shop screen (layer 2) is shown.
     */
    private void handleShop(String[] args) {
        if (Integer.parseInt(args[1]) == 0) {
            this.shopUI.buying = true;
            this.shopUI.quantity = Integer.parseInt(args[2]);
            int[] items = new int[args.length - 3];
            int i = 3;
            while (i < args.length) {
                items[i - 3] = Integer.parseInt(args[i]);
                ++i;
            }
            this.shopUI.itemIndexes = items;
        } else {
            this.shopUI.buying = false;
            this.shopUI.quantity = 1;
        }
        this.switchLayer(2, 0);
    }

    /**
     * Full csprite form, used only when the command has exactly 17 tokens, in this order: id,
     * label, tile x and y, direction, variant, step size, frame delay, a registered FrameTable
     * name, image suffix, mover name, a scriptValues slot with the command queue, move range, a
     * scriptValues slot with the attributes, and two numbers passed with the image to
     * loadMediaWithParams.
     */
    private void createSprite(String[] args) {
        int id = Integer.parseInt(args[1]);
        String label = args[2];
        int tileX = Integer.parseInt(args[3]);
        int tileY = Integer.parseInt(args[4]);
        byte direction = (byte) Integer.parseInt(args[5]);
        byte variant = (byte) Integer.parseInt(args[6]);
        byte stepSize = (byte) Integer.parseInt(args[7]);
        byte frameDelay = (byte) Integer.parseInt(args[8]);
        FrameTable animationTable = GameData.getScript(args[9]);
        String imageName = "sprite_" + args[10];
        SpriteMover mover = GameData.getTracker(args[11]);
        // Commands and attributes come from slots filled earlier by "cserial" and "caction".
        // Unfilled slots give null.
        RingBuffer commands = (RingBuffer) this.scriptValues[Integer.parseInt(args[12])];
        byte moveRange = (byte) Integer.parseInt(args[13]);
        Object[] attributes = (Object[]) this.scriptValues[Integer.parseInt(args[14])];
        // The image name is added to the stage's loadedImages list before the image is loaded.
        this.stage.loadedImages.addElement(imageName);
        GameData.loadMediaWithParams("/sprite.bin", imageName, Integer.parseInt(args[15]), Integer.parseInt(args[16]));
        Actor actor = new Actor(id, label, tileX, tileY, direction, variant, stepSize, frameDelay, animationTable, imageName, mover, commands, moveRange, attributes);
        // The actor needs the map size and object tiles before it is added to the stage.
        actor.setMap(this.stage.cols, this.stage.rows, this.stage.objectTiles);
        this.stage.addSprite(actor);
    }

    /**
     * Applies hp and mp to every party member. A value of 0 or more sets stat 3 or 5 directly, -1
     * restores it from column 3 of row 2 or 4, and any other negative value leaves it unchanged.
     * Example: state -1 5 refills stat 3 and sets stat 5 to 5.
     */
    private void setPartyState(int hp, int mp) {
        int i = 0;
        while (i < this.party.size()) {
            Fighter fighter = (Fighter) this.party.elementAt(i);
            if (hp >= 0) {
                fighter.setStat(3, 0, hp, true);
                // An explicit hp of 0 or more always clears defeated here, including 0.
                fighter.defeated = hp >= 0 ? false : true;
            }
            if (hp == -1) {
                fighter.setStat(3, 0, fighter.getStatAt(2, 3), true);
                fighter.defeated = false;
            }
            if (mp >= 0) {
                fighter.setStat(5, 0, mp, true);
            }
            if (mp == -1) {
                fighter.setStat(5, 0, fighter.getStatAt(4, 3), true);
            }
            ++i;
        }
    }

    /**
     * Short csprite form: id, tile x and y, image suffix, and a draw offset in x and y. It always
     * uses the one-frame table and the still mover registered in initGame, and has no label,
     * command queue or attributes, so triggerEvent starts nothing on it unless saction later gives
     * it attributes.
     */
    private void createSimpleSprite(String[] args) {
        int id = Integer.parseInt(args[1]);
        int tileX = Integer.parseInt(args[2]);
        int tileY = Integer.parseInt(args[3]);
        FrameTable animationTable = GameData.getScript("1*1*1");
        String imageName = "sprite_" + args[4];
        SpriteMover mover = GameData.getTracker("still");
        this.stage.loadedImages.addElement(imageName);
        GameData.loadMediaWithColumns("/sprite.bin", imageName, 1);
        Actor actor = new Actor(id, "", tileX, tileY, (byte) 0, (byte) 0, (byte) 0, (byte) 1, animationTable, imageName, mover, null, (byte) 0, null);
        actor.setMap(this.stage.cols, this.stage.rows, this.stage.objectTiles);
        // The draw offsets are cast to short.
        actor.drawOffsetX = (short) Integer.parseInt(args[5]);
        actor.drawOffsetY = (short) Integer.parseInt(args[6]);
        this.stage.addSprite(actor);
    }

    /**
     * Runs from the queued init command. It registers the animation tables and the four movers
     * that csprite and control look up by name, loads fighter, flag and item data from three
     * binary resources, then loads the interface images and opens layer 0.
     */
    private void initGame() {
        this.setLoading(true, 0);
        // Names registered here are used by createSimpleSprite, by "sanimation" and by the default
        // playerAnimation.
        GameData.registerScript("1*1*1", new FrameTable("1*1*1"));
        GameData.registerScript("1*1*2", new FrameTable("1*1*2"));
        GameData.registerScript("4*1*1", new FrameTable("4*1*1"));
        GameData.registerScript("4*2*2", new FrameTable("4*2*2"));
        GameData.registerScript("4*2*3", new FrameTable("4*2*3"));
        GameData.registerTracker("still", new SpriteMover(this));
        GameData.registerTracker("manual", new WallFollower(this));
        GameData.registerTracker("auto", new WanderMover(this));
        GameData.registerTracker("serial", new ScriptCommands(this));
        // Each resource is opened with -1, read through GameUtil.reader, and closed before the
        // next one opens.
        GameUtil.openResource("/event.bin", -1);
        GameData.loadFighterData(GameUtil.reader);
        GameUtil.closeReader();
        System.gc();
        GameUtil.openResource("/property.bin", -1);
        GameData.loadFlags(GameUtil.reader);
        GameUtil.closeReader();
        System.gc();
        GameUtil.openResource("/item.bin", -1);
        GameData.loadItems(GameUtil.reader);
        GameUtil.closeReader();
        System.gc();
        GameData.loadMediaWithParams("/other/20.png", "itemicon", 16, 16);
        GameData.loadMedia("/other/19.png", "flag");
        GameData.loadMediaWithParams("/other/22.png", "star", 11, 12);
        GameData.loadMediaWithParams("/other/40.png", "ascii", 9, 18);
        GameData.loadMediaWithParams("/other/42.png", "goodsnum", 8, 11);
        GameData.loadMediaWithParams("/other/27.png", "border", 19, 10);
        GameData.loadMedia("/other/25.png", "menub1");
        GameData.loadMediaWithColumns("/other/26.png", "menub2", 2);
        GameData.loadMediaWithParams("/other/50.png", "textborder", 20, 18);
        GameData.loadMediaWithParams("/other/60.png", "mask", 16, 16);
        GameData.loadMediaWithColumns("/other/11.png", "menuicon", 2);
        System.gc();
        this.setLoading(false, 0);
        // GameCanvas.started is static, so only the first initGame in the process opens layer 0
        // with mode 0; later ones use mode 1.
        if (GameCanvas.started) {
            this.switchLayer(0, 1);
        } else {
            this.switchLayer(0, 0);
            GameCanvas.started = true;
        }
    }

    /**
     * Pops and runs script lines until the queue is empty or a command that must wait breaks out;
     * the rest stays queued for a later update(). Waiting commands include say, choose, info,
     * fight, shop, black, fadeout, fadein, delay, levelup, asave and init; halt also empties the
     * queue.
     */
    private void runScript() {
        while (this.scriptQueue.size >= 1) {
            String[] args = (String[]) this.scriptQueue.pop();
            // 条件不成立时跳过到对应的 end
            if (args[0].equals("if") && !this.condition.evaluate(args[1])) {
                // A false if discards lines up to its matching end, counting nested ifs. A true if
                // simply goes on, and its end is later skipped as a no-op.
                int depth = 1;
                do {
                    if ((args = (String[]) this.scriptQueue.pop())[0].equals("if")) {
                        ++depth;
                    }
                    if (!args[0].equals("end")) continue;
                    --depth;
                } while (args != null && depth != 0);
                continue;
            }
            if (args[0].equals("end")) continue;
            // Every command that gets past this point counts as executed for runAt.
            this.scriptExecuted = true;
            if (args[0].equals("halt")) {
                this.scriptQueue.clear();
                break;
            }
            if (args[0].equals("say")) {
                this.showMessage(Integer.parseInt(args[1]), Integer.parseInt(args[2]), args[3], null, false);
                break;
            }
            if (args[0].equals("choose")) {
                this.showMessage(Integer.parseInt(args[1]), Integer.parseInt(args[2]), args[3], args[4], false);
                break;
            }
            if (args[0].equals("info")) {
                this.showMessage(-1, 0, args[1], null, true);
                break;
            }
            if (args[0].equals("fight")) {
                this.startFight(args);
                break;
            }
            if (args[0].equals("trigger")) {
                // The flag's stored lines are added after the pending lines rather than in front
                // of them.
                this.pushScript(GameData.getFlagData(Integer.parseInt(args[1])), false);
                continue;
            }
            if (args[0].equals("item")) {
                int itemId = Integer.parseInt(args[1]);
                int count = Integer.parseInt(args[2]);
                Item item = GameData.getItem(itemId);
                // Counts are capped at 99: holding 95 and adding 10 adds only 4 and opens the
                // limit message. The message does not stop this loop; commands continue until one
                // breaks.
                if (item.count + count > 99) {
                    count = 99 - item.count;
                    this.showMessage(-1, 0, "\u8be5\u7269\u54c1\u5df2\u8fbe\u4e0a\u9650", null, true);
                }
                GameData.addItemCount(itemId, count);
                continue;
            }
            if (args[0].equals("money")) {
                this.money += Integer.parseInt(args[1]);
                // Money never goes below 0.
                if (this.money >= 0) continue;
                this.money = 0;
                continue;
            }
            if (args[0].equals("backward")) {
                this.stage.findSprite(0).stepBack();
                break;
            }
            if (args[0].equals("map")) {
                this.stage.setTile(Integer.parseInt(args[1]), Integer.parseInt(args[2]), Integer.parseInt(args[3]), Integer.parseInt(args[4]));
                continue;
            }
            if (args[0].equals("random")) {
                this.randomValue = GameUtil.nextRandom(Integer.parseInt(args[1]));
                continue;
            }
            // Stores a parsed table in a slot, later read by csprite attributes or saction.
            if (args[0].equals("caction")) {
                this.scriptValues[Integer.parseInt(args[1])] = GameUtil.parseTable(args[2], '/', ',');
                continue;
            }
            if (args[0].equals("saction")) {
                this.stage.findSprite(Integer.parseInt(args[1])).attributes = (Object[]) this.scriptValues[Integer.parseInt(args[2])];
                break;
            }
            // Same parse, wrapped as a RingBuffer command queue.
            if (args[0].equals("cserial")) {
                this.scriptValues[Integer.parseInt(args[1])] = new RingBuffer(GameUtil.parseTable(args[2], '/', ','));
                continue;
            }
            if (args[0].equals("sserial")) {
                this.stage.findSprite(Integer.parseInt(args[1])).setCommandQueue((RingBuffer) this.scriptValues[Integer.parseInt(args[2])]);
                break;
            }
            if (args[0].equals("dserial")) {
                int idx = 0;
                while (idx < this.scriptValues.length) {
                    this.scriptValues[idx] = null;
                    ++idx;
                }
                System.gc();
                continue;
            }
            if (args[0].equals("scenter")) {
                this.stage.focusSprite = this.stage.findSprite(Integer.parseInt(args[1]));
                continue;
            }
            if (args[0].equals("pcenter")) {
                int tileX = Integer.parseInt(args[1]);
                int tileY = Integer.parseInt(args[2]);
                int direction = Integer.parseInt(args[3]);
                // Converts tiles to the pan target in pixels as x*16+9 and y*16+16, so tile (3, 4)
                // pans to (57, 80).
                this.stage.startPan(tileX * 16 + 9, tileY * 16 + 16, direction);
                break;
            }
            if (args[0].equals("csprite")) {
                // Exactly 17 tokens selects the full form; any other length is taken as the short
                // form.
                if (args.length != 17) {
                    this.createSimpleSprite(args);
                    continue;
                }
                this.createSprite(args);
                continue;
            }
            if (args[0].equals("dsprite")) {
                this.stage.removeSprite(Integer.parseInt(args[1]));
                continue;
            }
            if (args[0].equals("control")) {
                this.stage.findSprite(Integer.parseInt(args[1])).setMover(GameData.getTracker(args[2]));
                continue;
            }
            if (args[0].equals("msprite")) {
                int spriteId = Integer.parseInt(args[1]);
                int tileX = Integer.parseInt(args[2]);
                int tileY = Integer.parseInt(args[3]);
                byte movementMode = (byte) Integer.parseInt(args[4]);
                Actor actor = this.stage.findSprite(spriteId);
                actor.moveTo(tileX, tileY, movementMode);
                continue;
            }
            if (args[0].equals("aplayer")) {
                int fighterIndex = Integer.parseInt(args[1]);
                // A fighter already in the party or in reserve is not added again.
                if (indexOfPlayer(this.party, fighterIndex) >= 0) continue;
                if (indexOfPlayer(this.reserve, fighterIndex) >= 0) continue;
                this.party.addElement(new Fighter(fighterIndex, false));
                continue;
            }
            if (args[0].equals("dplayer")) {
                int fighterIndex = Integer.parseInt(args[1]);
                int idx = indexOfPlayer(this.party, fighterIndex);
                if (idx < 0) continue;
                // dplayer only searches the party, so a reserve member is unaffected.
                this.party.removeElementAt(idx);
                continue;
            }
            if (args[0].equals("fplayer")) {
                int fighterIndex = Integer.parseInt(args[1]);
                int idx = indexOfPlayer(this.party, fighterIndex);
                if (idx < 0) continue;
                this.reserve.addElement((Fighter) this.party.elementAt(idx));
                this.party.removeElementAt(idx);
                continue;
            }
            if (args[0].equals("jplayer")) {
                int fighterIndex = Integer.parseInt(args[1]);
                int idx = indexOfPlayer(this.reserve, fighterIndex);
                if (idx < 0) continue;
                // A returning fighter is appended at the end of the party.
                this.party.addElement(this.reserve.elementAt(idx));
                this.reserve.removeElementAt(idx);
                continue;
            }
            if (args[0].equals("sanimation")) {
                FrameTable frameTable = GameData.getScript(args[1]);
                // Unregistered names are ignored, which keeps playerAnimation a registered name
                // when saving.
                if (frameTable == null) continue;
                this.stage.findSprite(0).setAnimation(frameTable);
                this.playerAnimation = args[1];
                continue;
            }
            if (args[0].equals("splayer")) {
                this.spriteName = "sprite_" + args[1];
                this.stage.setPlayerImage(this.spriteName);
                continue;
            }
            if (args[0].equals("state")) {
                this.setPartyState(Integer.parseInt(args[1]), Integer.parseInt(args[2]));
                continue;
            }
            if (args[0].equals("stage")) {
                this.switchLayer(Integer.parseInt(args[1]), Integer.parseInt(args[2]));
                continue;
            }
            if (args[0].equals("scene")) {
                // enterScene pushes the new map's events to the front, so they run next in this
                // same loop.
                this.enterScene(Integer.parseInt(args[1]), Integer.parseInt(args[2]), Integer.parseInt(args[3]), Integer.parseInt(args[4]));
                continue;
            }
            // black n lines... shows n frames of black screen with the text lines from token 2;
            // one lock of each kind is held until paint() counts n down.
            if (args[0].equals("black")) {
                this.blackFrames = Integer.parseInt(args[1]);
                this.blackText = args;
                ++this.lockCount;
                ++this.inputLockCount;
                break;
            }
            if (args[0].equals("shop")) {
                this.handleShop(args);
                break;
            }
            if (args[0].equals("magic")) {
                // Token 1 equal to 1 learns the skill; anything else forgets it. Token 2 is the
                // fighter and token 3 the skill.
                this.setPlayerSkill(Integer.parseInt(args[2]), args[1].equals("1"), Integer.parseInt(args[3]));
                continue;
            }
            if (args[0].equals("equip")) {
                int idx = indexOfPlayer(this.party, Integer.parseInt(args[1]));
                if (idx == -1) continue;
                Fighter fighter = (Fighter) this.party.elementAt(idx);
                Item item = GameData.getItem(Integer.parseInt(args[2]));
                // With no fourth token, or with "1", the item is equipped. Otherwise it is removed
                // only if that item is the one held in its slot; equippedIds is indexed from slot
                // 10.
                if (args.length < 4 || args[3].equals("1")) {
                    fighter.setEquipped(item, true);
                    continue;
                }
                if (fighter.equippedIds[item.type - 10] != item.id) continue;
                fighter.setEquipped(item, false);
                continue;
            }
            if (args[0].equals("psound")) {
                AudioPlayer.getInstance().play(args[1], Integer.parseInt(args[2]));
                continue;
            }
            if (args[0].equals("ssound")) {
                AudioPlayer.getInstance().release();
                continue;
            }
            // fadeout and fadein each take a lock that paint() releases when fadeStep reaches 17
            // or -17; in sets fadeStep to 0 without touching the locks.
            if (args[0].equals("fadeout")) {
                ++this.lockCount;
                ++this.inputLockCount;
                this.fadeStep = 1;
                break;
            }
            if (args[0].equals("fadein")) {
                ++this.lockCount;
                ++this.inputLockCount;
                this.fadeStep = -1;
                break;
            }
            if (args[0].equals("in")) {
                this.fadeStep = 0;
                continue;
            }
            if (args[0].equals("csound")) {
                AudioPlayer.getInstance().setVolume(Integer.parseInt(args[1]));
                continue;
            }
            if (args[0].equals("mark")) {
                // With five tokens, a marker is added as four Integers. With any other count, the
                // first marker with this id is removed, checking every fourth element.
                int markId = Integer.parseInt(args[1]);
                if (args.length == 5) {
                    int x = Integer.parseInt(args[2]);
                    int y = Integer.parseInt(args[3]);
                    int direction = Integer.parseInt(args[4]);
                    this.markers.addElement(new Integer(markId));
                    this.markers.addElement(new Integer(x));
                    this.markers.addElement(new Integer(y));
                    this.markers.addElement(new Integer(direction));
                    continue;
                }
                int idx = 0;
                while (idx < this.markers.size()) {
                    if (((Integer) this.markers.elementAt(idx)).intValue() == markId) {
                        int offset = 0;
                        while (offset < 4) {
                            this.markers.removeElementAt(idx);
                            ++offset;
                        }
                        break;
                    }
                    idx += 4;
                }
                continue;
            }
            if (args[0].equals("delay")) {
                // update() counts delayFrames down once per frame and resumes scripts only at 0.
                this.delayFrames = Integer.parseInt(args[1]);
                break;
            }
            if (args[0].equals("show")) {
                Actor actor = this.stage.findSprite(Integer.parseInt(args[1]));
                actor.drawable = args[2].equals("1");
                continue;
            }
            if (args[0].equals("flash")) {
                // paint() fills the screen with this colour, over the layers, for the next
                // flashFrames frames.
                this.flashFrames = Integer.parseInt(args[1]);
                this.flashRed = Integer.parseInt(args[2]);
                this.flashGreen = Integer.parseInt(args[3]);
                this.flashBlue = Integer.parseInt(args[4]);
                continue;
            }
            if (args[0].equals("film")) {
                this.filmMode = args[1].equals("1");
                continue;
            }
            if (args[0].equals("movie")) {
                this.movieMode = args[1].equals("1");
                continue;
            }
            // endsWith matches any command whose name ends in levelup; token 1 equal to 1 queues
            // the messages.
            if (args[0].endsWith("levelup")) {
                this.levelUpAll(args[1].equals("1"));
                break;
            }
            // Also matched by suffix. Moves the target one cell away from the player, comparing
            // the x axis first and then y; example: player at (2, 5) and target at (3, 5) moves
            // the target to (4, 5). The move happens only if GameUtil.isWalkable allows the new
            // cell.
            if (args[0].endsWith("push")) {
                Actor player = this.stage.findSprite(0);
                Actor target = this.stage.findSprite(Integer.parseInt(args[1]));
                int x = target.cellX;
                int y = target.cellY;
                if (player.cellX < x) {
                    ++x;
                } else if (player.cellX > x) {
                    --x;
                } else if (player.cellY < y) {
                    ++y;
                } else if (player.cellY > y) {
                    --y;
                }
                if (GameUtil.isWalkable(target, x, y)) {
                    target.moveTo(x, y, target.category);
                }
                continue;
            }
            if (args[0].equals("mask")) {
                this.maskRadius = Integer.parseInt(args[1]);
                this.maskEnabled = this.maskRadius != 0;
                continue;
            }
            if (args[0].equals("image")) {
                // image with no arguments drops the current picture. image path x y replaces it,
                // loading the media under its own path as the name. The picture is drawn, at its
                // x, y offset from centre, only during a black screen.
                if (args.length == 1) {
                    if (this.imageName != null) {
                        GameData.removeMedia(this.imageName);
                        this.imageName = null;
                    }
                } else {
                    if (this.imageName != null) {
                        GameData.removeMedia(this.imageName);
                    }
                    GameData.loadMedia(args[1], args[1]);
                    this.imageName = args[1];
                    this.imageX = Integer.parseInt(args[2]);
                    this.imageY = Integer.parseInt(args[3]);
                }
                continue;
            }
            if (args[0].equals("payment")) {
                this.startPay(Integer.parseInt(args[1]) == 1, Integer.parseInt(args[2]), Integer.parseInt(args[3]));
                continue;
            }
            if (args[0].equals("prepay")) {
                SmsPayment.prePay(Integer.parseInt(args[1]), 0, false);
            }
            // Missions are kept sorted by descending id. An existing id only has its value and
            // text replaced. A new mission goes before the first smaller id, or at the end.
            if (args[0].equals("amission")) {
                Message added = new Message(Integer.parseInt(args[1]), args[2]);
                int idx = 0;
                while (idx < this.missions.size()) {
                    Message mission = (Message) this.missions.elementAt(idx);
                    if (added.id == mission.id) {
                        mission.value = added.value;
                        mission.text = added.text;
                        break;
                    }
                    if (added.id > mission.id) {
                        this.missions.insertElementAt(added, idx);
                        break;
                    }
                    ++idx;
                }
                if (idx == this.missions.size()) {
                    this.missions.addElement(added);
                }
                continue;
            }
            if (args[0].equals("smission")) {
                // Every mission with this id gets the new value; amission keeps ids unique, so at
                // most one changes.
                int missionId = Integer.parseInt(args[1]);
                int missionValue = Integer.parseInt(args[2]);
                int idx = 0;
                while (idx < this.missions.size()) {
                    Message mission = (Message) this.missions.elementAt(idx);
                    if (mission.id == missionId) {
                        mission.value = missionValue;
                    }
                    ++idx;
                }
                continue;
            }
            if (args[0].equals("text")) {
                // text with no lines hides the box.
                if (args.length > 1) {
                    this.textLines = args;
                } else {
                    this.textLines = null;
                }
                continue;
            }
            if (args[0].equals("asave")) {
                // asave always writes slot 1 and shows either the success text or the returned
                // error.
                String error = this.writeRecord(1, null);
                this.showMessage(-1, 0, error == null ? "\u5b58\u6863\u6210\u529f" : error, null, true);
                break;
            }
            if (args[0].equals("nofight")) {
                // nofight lasts until the next enterScene; tickEncounter does nothing in the
                // meantime.
                this.noFight = true;
            }
            if (args[0].equals("psave")) {
                // psave writes the short save into the save record; pload restores it.
                this.saveGame();
                continue;
            }
            if (args[0].equals("pload")) {
                this.loadGame();
                continue;
            }
            if (args[0].equals("reset")) {
                // Hands control to the host's release and stops this pass of the loop.
                this.host.release();
                break;
            }
            if (args[0].equals("init")) {
                this.initGame();
                break;
            }
        }
    }

    /**
     * 存档
     */
    private void saveGame() {
        // Refills every party member first, so the saved fighters have stats 3 and 5 at full. The
        // record is a UTF header followed by writeRecord's short form (slot -1): fighters, active
        // items and money. Any failure is caught and ignored, and nothing is reported.
        this.setPartyState(-1, -1);
        ByteArrayOutputStream buffer = new ByteArrayOutputStream(10 * 1024);
        DataOutputStream out = new DataOutputStream(buffer);
        try {
            out.writeUTF("\u5e7b\u60f3\u6218\u56fd\u5ef6\u7eed\u5b58\u6863");
            String error = this.writeRecord(-1, out);
            if (error != null) {
                throw new RuntimeException();
            }
            byte[] bytes = buffer.toByteArray();
            if (!GameUtil.replaceRecord("save", bytes, bytes.length, true)) {
                throw new RuntimeException();
            }
        } catch (Exception e) {
        }
    }

    /**
     * 读档
     */
    private void loadGame() {
        // Reads the record saved by saveGame through loadRecordSlot, skips the UTF header, and
        // restores fighters, active items and money through readRecord with slot -1; the scene is
        // left as it is. GameData.baseUrl must parse as an integer. Any failure is caught, and the
        // state stays as readRecord left it.
        try {
            byte[] data = GameUtil.loadRecordSlot("save", "简乐互动", "幻想战国" + (Integer.parseInt(GameData.baseUrl) - 1));
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            in.readUTF();
            String error = this.readRecord(-1, in);
            if (error != null) {
                throw new RuntimeException();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Reads what writeRecord wrote, from source or, when source is null, from record
     * "record"+slot; returns null on success or an error message. party and reserve are emptied
     * and rebuilt one group at a time, so a failure midway keeps the groups already read. A full
     * load from the record store also shows the map screen, enters the saved scene, and restores
     * the encounter timer and base time.
     */
    public final String readRecord(int slot, DataInputStream source) {
        String result = "\u8bfb\u6863\u5931\u8d25";
        try {
            DataInputStream in;
            if (source != null) {
                in = source;
            } else {
                byte[] bytes = GameUtil.loadRecord("record" + slot);
                // A missing or empty record returns its own message instead of the general failure
                // text.
                if (bytes == null || bytes.length < 1) {
                    return "\u65e0\u6548\u5b58\u6863";
                }
                in = new DataInputStream(new ByteArrayInputStream(bytes));
            }
            Vector[] groups = new Vector[]{this.party, this.reserve};
            int idx = 0;
            while (idx < groups.length) {
                int count = in.readInt();
                groups[idx].removeAllElements();
                int j = 0;
                while (j < count) {
                    Fighter fighter = new Fighter(in.readInt(), false);
                    fighter.load(in);
                    groups[idx].addElement(fighter);
                    ++j;
                }
                ++idx;
            }
            if (slot != -1) {
                // source != null tells the loaders the data comes from a caller's stream, matching
                // the flag writeRecord passed when saving.
                GameData.loadFlagStates(in, source != null);
                GameData.loadActiveItems(in, source != null);
                this.money = in.readInt();
                this.playerAnimation = in.readUTF();
                this.spriteName = in.readUTF();
                this.playerSpeed = in.readByte();
                this.missions = new Vector();
                int count = in.readInt();
                int k = 0;
                while (k < count) {
                    Message msg = new Message(0, null);
                    msg.load(in);
                    this.missions.addElement(msg);
                    ++k;
                }
                // The fields read here mirror what writeRecord writes: level id, x, y, the
                // player's direction and the encounter timer.
                this.sceneId = in.readInt();
                this.sceneX = in.readInt();
                this.sceneY = in.readInt();
                this.sceneDirection = in.readInt();
                this.sceneEncounterTimer = in.readInt();
                // Only a numbered load from the record store moves the player; a stream load just
                // keeps the position fields.
                if (source == null) {
                    this.switchLayer(4, 0);
                    this.enterScene(this.sceneId, this.sceneX, this.sceneY, this.sceneDirection);
                    // Set after enterScene, so the saved timer is the value left on the stage.
                    this.stage.encounterTimer = this.sceneEncounterTimer;
                    this.readTimestamps(slot);
                }
            } else {
                GameData.loadActiveItems(in, source != null);
                this.money = in.readInt();
            }
            result = null;
        } catch (Exception exception) {
        }
        return result;
    }

    public final void stop() {
        this.host.stop();
    }

    /**
     * Deactivates the current screen with mode, then activates layers[layer], storing the same
     * mode in its state, and records it as activeLayer. Loading is held during the switch
     * according to the target screen's enabled flag. Clearing scriptValues slot 0 drops any table
     * parked there, and releasing keys keeps a press from carrying into the new screen.
     */
    public final void switchLayer(int layer, int mode) {
        this.setLoading(this.layers[layer].enabled, 0);
        this.scriptValues[0] = null;
        if (this.activeLayer != -1) {
            this.layers[this.activeLayer].setActive(false, mode);
        }
        this.layers[layer].state = mode;
        this.layers[layer].setActive(true, mode);
        this.activeLayer = layer;
        TouchControls.releaseAllKeys();
        this.setLoading(false, 0);
    }

    /**
     * spriteId 0 or more takes the title from that sprite's label. -2 means text is an index into
     * GameData.labels. Only the first "[$]" is replaced.
     */
    public final void showMessage(int spriteId, int options, String text, String choice, boolean isInfo) {
        String title = spriteId >= 0 ? this.stage.findSprite(spriteId).label : null;
        String message = spriteId == -2 ? GameData.labels[Integer.parseInt(text)] : text;
        // The three-character token "[$]" is replaced with SmsPayment.getBlankCode().
        int flagIndex = message.indexOf("[$]");
        if (flagIndex != -1) {
            String prefix = message.substring(0, flagIndex);
            String suffix = message.substring(flagIndex + 3);
            message = prefix + SmsPayment.getBlankCode() + suffix;
        }
        this.dialog.open(title, options, message, choice, isInfo);
        this.scriptsBlocked = true;
    }

    /**
     * Works on party members only. skills is a short array where 0 marks a free slot. Learning
     * puts skillId in the first free slot unless it is already known, and does nothing when no
     * slot is free; forgetting clears the first slot holding it.
     */
    public final void setPlayerSkill(int fighterIndex, boolean learned, int skillId) {
        int idx = indexOfPlayer(this.party, fighterIndex);
        if (idx != -1) {
            Fighter fighter = (Fighter) this.party.elementAt(idx);
            if (learned) {
                if (GameEngine.indexOfShort(fighter.skills, skillId) < 0) {
                    int slot = GameEngine.indexOfShort(fighter.skills, 0);
                    if (slot >= 0) {
                        fighter.skills[slot] = (short) skillId;
                    }
                }
            } else {
                int slot = GameEngine.indexOfShort(fighter.skills, skillId);
                if (slot >= 0) {
                    fighter.skills[slot] = 0;
                }
            }
        }
    }

    /**
     * Screens paint in array order, so a later active screen draws over an earlier one. The
     * overlays follow in a fixed order, and the fades come last, covering everything.
     */
    public final void paint(Graphics g) {
        int idx = 0;
        while (idx < this.layers.length) {
            if (this.layers[idx] != null && this.layers[idx].active) {
                this.layers[idx].paint(g);
            }
            ++idx;
        }
        // Resets the clip so the overlays can cover the whole region.
        g.setClip(0, 0, DeviceConfig.regionWidth, DeviceConfig.regionHeight);
        if (this.flashFrames > 0) {
            --this.flashFrames;
            g.setColor(this.flashRed, this.flashGreen, this.flashBlue);
            g.fillRect(0, 0, DeviceConfig.regionWidth, DeviceConfig.regionHeight);
        }
        // filmOffset moves by one each frame and is clamped by GameUtil.clamp with limit 7, so the
        // bars slide in or out over several frames.
        this.filmOffset += this.filmMode ? 1 : -1;
        this.filmOffset = GameUtil.clamp(this.filmOffset, 7);
        if (this.filmOffset > 0 && this.activeLayer == 4) {
            // Each step adds 8 pixels of bar on a 240-high region and 3 otherwise; at offset 7,
            // that is 56 or 21 pixels at both top and bottom.
            int barHeight = DeviceConfig.regionHeight == 240 ? this.filmOffset * 8 : this.filmOffset * 3;
            g.setColor(0);
            g.fillRect(0, 0, DeviceConfig.regionWidth, barHeight);
            g.fillRect(0, DeviceConfig.regionHeight - barHeight, DeviceConfig.regionWidth, barHeight);
        }
        if (this.movieMode && this.activeLayer == 4) {
            // The bars leave a 96-pixel band in the middle; on a 320-high region each bar is 112
            // pixels.
            int barHeight = (DeviceConfig.regionHeight - 96) / 2;
            g.setColor(0);
            g.fillRect(0, 0, DeviceConfig.regionWidth, barHeight);
            g.fillRect(0, DeviceConfig.regionHeight - barHeight, DeviceConfig.regionWidth, barHeight);
        }
        if (this.maskEnabled && this.activeLayer == 4) {
            g.setColor(0);
            Actor player = this.stage.findSprite(0);
            // Centre of the player's 16-pixel tile in screen coordinates. The window is a square
            // with side 2*radius*16; example: radius 6 gives 192 pixels, so a centre of (120, 160)
            // spans x 24 to 216 and y 64 to 256.
            int centerX = player.pixelXBase + this.stage.offsetX + 8;
            int centerY = player.pixelYBase + this.stage.offsetY + 8;
            int radiusPx = this.maskRadius * 16;
            int top = centerY - radiusPx;
            int bottom = centerY + radiusPx;
            int left = centerX - radiusPx;
            int right = centerX + radiusPx;
            // The bounds reach at least to the screen edges, so the black fills cover the screen
            // around a window that sits partly off screen.
            int minX = Math.min(0, left);
            int minY = Math.min(0, top);
            int maxX = Math.max(DeviceConfig.regionWidth, right);
            int maxY = Math.max(DeviceConfig.regionHeight, bottom);
            int maskHeight = maxY - minY;
            g.fillRect(minX, minY, left - minX, maskHeight);
            g.fillRect(right, minY, maxX - right, maskHeight);
            g.fillRect(0, minY, maxX, top);
            g.fillRect(0, bottom, maxX, maxY);
            // Four 16-pixel mask frames shape the window's corners: 0 top left, 1 top right, 2
            // bottom left, 3 bottom right.
            SpriteSheet mask = GameData.getMedia("mask");
            mask.drawFrame(g, 0, left, top);
            mask.drawFrame(g, 1, right - 16, top);
            mask.drawFrame(g, 2, left, bottom - 16);
            mask.drawFrame(g, 3, right - 16, bottom - 16);
            g.setClip(0, 0, DeviceConfig.regionWidth, DeviceConfig.regionHeight);
        }
        this.dialog.draw(g);
        // The box sits above the bottom edge, with a height of 6 plus lineSpacing per line. Each
        // line is drawn four times, one pixel off in each direction, in an outline colour, then in
        // white on top.
        if (this.textLines != null) {
            int boxWidth = DeviceConfig.regionWidth - 8;
            int padding = 6;
            int lineHeight = DeviceConfig.lineSpacing * (this.textLines.length - 1);
            int boxHeight = padding + lineHeight;
            int boxX = 4;
            int boxY = DeviceConfig.regionHeight - boxHeight - DeviceConfig.lineSpacing * 2 - 14;
            DialogBox.drawShadowBox(g, boxX, boxY, boxWidth, boxHeight, 0);
            int i = 1;
            while (i < this.textLines.length) {
                String line = this.textLines[i];
                int textX = boxX + 8;
                int textY = boxY + DeviceConfig.lineSpacing * i - 15;
                g.setColor(3226913);
                g.drawString(line, textX, textY + 1, 0);
                g.drawString(line, textX, textY - 1, 0);
                g.drawString(line, textX + 1, textY, 0);
                g.drawString(line, textX - 1, textY, 0);
                g.setColor(16777215);
                g.drawString(line, textX, textY, 0);
                ++i;
            }
            DialogBox.drawBorder(g, boxX, boxY, boxWidth, boxHeight, 0);
        }
        // While blackFrames is above zero, the screen is cleared to black, the optional image is
        // drawn centred plus its offset, and blackText from index 2 is centred line by line. When
        // the count runs out, both locks taken by black are released.
        if (this.blackFrames > 0) {
            g.setColor(0);
            g.fillRect(0, 0, DeviceConfig.regionWidth, DeviceConfig.regionHeight);
            if (this.imageName != null) {
                SpriteSheet imageSheet = GameData.getMedia(this.imageName);
                int centerX = (DeviceConfig.regionWidth - imageSheet.getFrameWidth()) / 2;
                int centerY = (DeviceConfig.regionHeight - imageSheet.getFrameHeight()) / 2;
                imageSheet.draw(g, centerX + this.imageX, centerY + this.imageY);
            }
            g.setColor(16777215);
            int textBlockHeight = DeviceConfig.lineSpacing * (this.blackText.length - 2);
            int i = 2;
            while (i < this.blackText.length) {
                String text = this.blackText[i];
                int textWidth = GameUtil.textWidth(text);
                int textX = (DeviceConfig.regionWidth - textWidth) / 2;
                int textY = (DeviceConfig.regionHeight - textBlockHeight) / 2 + (i - 2) * (DeviceConfig.padding + 5) - 3;
                GameUtil.drawText(text, 999, 0, 0, g, textX, textY);
                ++i;
            }
            --this.blackFrames;
            if (this.blackFrames <= 0) {
                --this.lockCount;
                --this.inputLockCount;
                this.blackText = null;
            }
        }
        // Fades to black in 16 vertical stripes, 16 pixels wide, spanning 256 pixels from x 0.
        // Stripe s is (fadeStep - s) * 4 pixels wide, capped at 16, so the wipe runs left to
        // right; example at fadeStep 5: stripes 0 and 1 are full, stripe 2 is 12, stripe 3 is 8
        // and stripe 4 is 4. The locks drop when fadeStep reaches 17; fadeStep keeps growing after
        // that and the stripes stay drawn.
        if (this.fadeStep > 0) {
            g.setColor(0);
            g.setClip(0, 0, DeviceConfig.regionWidth, DeviceConfig.regionHeight);
            int step = 0;
            while (step < 16) {
                int stripeX = step * 16;
                int stripeWidth = (this.fadeStep - step) * 4;
                if (stripeWidth > 16) {
                    stripeWidth = 16;
                }
                if (stripeWidth > 0) {
                    g.fillRect(stripeX, 0, stripeWidth, DeviceConfig.regionHeight);
                }
                ++step;
            }
            ++this.fadeStep;
            if (this.fadeStep == 17) {
                --this.lockCount;
                --this.inputLockCount;
            }
        }
        // Reverse wipe. Each stripe's black part is the 16 - width pixels at its right end, where
        // width is (-fadeStep - s) * 4 clamped to 0..16. At fadeStep -1, only stripe 0 opens, by 4
        // pixels. At -17, fadeStep is reset to 0 and the locks drop.
        if (this.fadeStep < 0) {
            g.setColor(0);
            g.setClip(0, 0, DeviceConfig.regionWidth, DeviceConfig.regionHeight);
            int step = 0;
            while (step < 16) {
                int baseX = (step + 1) * 16;
                int stripeWidth = (-this.fadeStep - step) * 4;
                if (stripeWidth > 16) {
                    stripeWidth = 16;
                }
                if (stripeWidth < 0) {
                    stripeWidth = 0;
                }
                int gap = 16 - stripeWidth;
                if (gap > 0) {
                    g.fillRect(baseX - gap, 0, gap, DeviceConfig.regionHeight);
                }
                ++step;
            }
            --this.fadeStep;
            if (this.fadeStep == -17) {
                this.fadeStep = 0;
                --this.lockCount;
                --this.inputLockCount;
            }
        }
    }

    /**
     * Acts only while SmsPayment.isPaid(). It adds payAmount to verifyCounter when SMS is enabled,
     * and to limitCounter when isLimit is set, saving each changed counter to its record.
     */
    public final void updateTimers(boolean isLimit) {
        if (SmsPayment.isPaid()) {
            if (SmsPayment.smsEnabled) {
                this.verifyCounter += SmsPayment.payAmount;
                GameUtil.saveIntRecord("verify", this.verifyCounter);
            }
            if (isLimit) {
                this.limitCounter += SmsPayment.payAmount;
                GameUtil.saveIntRecord("limit", this.limitCounter);
            }
        }
    }

    /**
     * When isTrialOver() is true, SmsPayment.setPayState(true) and updateTimers(false) run instead
     * of SmsPayment.startPay; otherwise the three arguments go to startPay.
     */
    public final void startPay(boolean bl, int n, int n2) {
        if (this.isTrialOver()) {
            SmsPayment.setPayState(true);
            this.updateTimers(false);
        } else {
            SmsPayment.startPay(bl, n, n2, false);
        }
    }

    public final boolean platformRequest(String scheme) {
        return this.host.platformRequest(scheme);
    }

    /**
     * Adds lines to the queue. With pushFront, the pending lines are popped, the new ones pushed,
     * and the old ones pushed back after them, so the new lines run first in their own order.
     * Returns false and queues nothing for null or empty input.
     */
    public final boolean pushScript(Object[] scriptLines, boolean pushFront) {
        if (scriptLines == null || scriptLines.length < 1) {
            return false;
        }
        if (scriptLines instanceof String[]) {
            // A single command becomes one line; singleArgs's one element is pushed during this
            // call, so the next call can reuse the array.
            this.singleArgs[0] = scriptLines;
            scriptLines = this.singleArgs;
        }
        Object[] pending = null;
        if (pushFront && this.scriptQueue.size > 0) {
            pending = new Object[this.scriptQueue.size];
            int idx = 0;
            while (idx < pending.length) {
                pending[idx] = this.scriptQueue.pop();
                ++idx;
            }
        }
        int idx = 0;
        while (idx < scriptLines.length) {
            this.scriptQueue.push(scriptLines[idx]);
            ++idx;
        }
        if (pending != null) {
            int j = 0;
            while (j < pending.length) {
                this.scriptQueue.push((String[]) pending[j]);
                ++j;
            }
        }
        return true;
    }

    /**
     * Only the first call between two script runs does anything, because update() clears
     * interactLocked only when it runs the queue. The lock is taken even when the actor has no
     * attributes and no event starts.
     */
    public final void triggerEvent(int actorId, int nextCategory) {
        if (!this.interactLocked) {
            this.interactLocked = true;
            Actor actor = this.stage.findSprite(actorId);
            if (actor.attributes == null || actor.attributes.length <= 0) {
                return;
            }
            actor.startEvent(nextCategory);
        }
    }

    /**
     * True only when GameData.paused is set and limitCounter has reached GameData.delay.
     */
    public final boolean isTrialOver() {
        return GameData.paused && this.limitCounter >= GameData.delay;
    }

    public final void resetEncounterTimer() {
        this.stage.resetEncounterTimer();
    }

    /**
     * Queues the triggers of tile (tileX, tileY) behind any pending lines and runs the queue at
     * once, returning whether some command ran. Lines already waiting run here too, so the result
     * can be true for a tile with no triggers.
     */
    public final boolean runAt(int tileX, int tileY) {
        Object[] scriptLines = this.stage.findTriggers(tileX, tileY);
        this.pushScript(scriptLines, false);
        this.scriptExecuted = false;
        this.runScript();
        return this.scriptExecuted;
    }

    public final int getPlayerTile() {
        Actor player = this.stage.findSprite(0);
        return player.savedTile;
    }

    public final void tickEncounter() {
        if (!this.noFight) {
            this.stage.tickEncounter();
        }
    }

    public final void update() {
        // scriptsBlocked is recomputed from lockCount every frame. Each "black", "fadeout" or
        // "fadein" adds one lock, and paint() removes it when the effect ends.
        this.scriptsBlocked = this.lockCount > 0;
        if (this.delayFrames > 0) {
            --this.delayFrames;
        }
        // Scripts run only with no lock, no delay left and something queued; each such run clears
        // interactLocked, which lets triggerEvent act again.
        if (!this.scriptsBlocked && this.delayFrames == 0 && this.scriptQueue.size > 0) {
            this.interactLocked = false;
            this.runScript();
        }
        // Movers are switched only when inputLockCount changes between zero and non-zero, tracked
        // with moversPaused.
        if (this.inputLockCount > 0 && this.moversPaused == false) {
            this.stage.setMoversEnabled(false);
            this.moversPaused = true;
        }
        if (this.inputLockCount == 0 && this.moversPaused == true) {
            this.stage.setMoversEnabled(true);
            this.moversPaused = false;
        }
        int idx = 0;
        while (idx < this.layers.length) {
            if (this.layers[idx] != null && this.layers[idx].active) {
                this.layers[idx].update();
            }
            ++idx;
        }
        // The dialog updates after every active screen.
        this.dialog.update();
    }
}
