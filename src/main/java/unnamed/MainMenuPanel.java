/*
 * Runs the game's menu screen: a root list of seven labels leading to a mission log, a party stat
 * page, equipment slots with a candidate picker, a skill list, an item list, a party target list
 * and yes/no confirmations. A MenuList owns nine entry vectors. update reads the input result and
 * the id of the list at the current depth, refills the vectors the next level needs, and applies
 * equip, item, skill, load or exit actions. The drawPart, drawItem and drawItemSuffix overrides
 * choose what to draw by that same list id, reading the shared vectors and index fields. Assets
 * are loaded when the panel becomes active and released when it goes inactive, so drawing depends
 * on being active.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class MainMenuPanel extends BaseScreen {
    /**
     * Panel size in pixels. paint translates by (32, 50) and fills this area, and the layout
     * coordinates below are relative to that origin.
     */
    private int width;
    private int height;
    /**
     * Frame counter, advanced once per update and reset on each activation. It drives the bobbing
     * arrows (tick / 4 % 2), the selector sway (tick / 3 % 3) and the background scroll in paint.
     */
    private int tick;
    /**
     * These nine vectors go to MenuList in the order menuItems, equipList, groupItems,
     * inventoryItems, candidateItems, targetItems, confirmOptions, headerItems, spareItems. The
     * list ids 0 to 8 used by update and the draw hooks follow that order, so id 4 is the
     * candidate list and id 5 holds Fighter objects.
     */
    private Vector menuItems;
    private Vector headerItems;
    private Vector equipList;
    private Vector groupItems;
    private Vector inventoryItems;
    private Vector candidateItems;
    private Vector targetItems;
    private Vector confirmOptions;
    private Vector spareItems;
    /**
     * Help-text scrolling state. scrollOffset is the zero-or-negative start passed to drawText and
     * scrollStep is the direction set by update. scrollHold gates the step, because drawScrollList
     * only applies it once update has raised scrollHold above 3.
     */
    private int scrollOffset;
    private int scrollStep;
    private int scrollHold;
    private int scrollTimer;
    private String helpText;
    /**
     * Owns depth, selection and the per-list layout rows. Every draw method also writes its itemY
     * or compact flags.
     */
    private MenuList menu;
    /**
     * One group of item types per tab drawn by drawTabs, selected with slotIndex. filterGroupItems
     * passes the selected row to GameData.collectItems.
     */
    private short[][] slotGroups;
    /**
     * One row per equipment slot, in the same order as slotLabels. fillSlotCandidates collects the
     * item types in row detailSlot.
     */
    private short[][] slotTypes;
    /**
     * Shared placeholder for empty slots. drawItem compares against it by identity to skip the
     * icon, so an equal copy would not be recognised.
     */
    private Item emptyItem;
    private String unequipLabel;
    /**
     * Always placed first in the candidate list. drawItemSuffix recognises it by unequipLabel. Its
     * effects array has one element, so the stat loops in drawStatPanel, which start at index 3,
     * read nothing and compare against all zeros.
     */
    private Item unequipItem;
    private String[] slotLabels;
    /**
     * Party indexes for the stat page (panelIndex), the equipment pages (charIndex) and the skill
     * pages (casterIndex). Each is cycled with keys 4 and 5, wrapping at both ends, and is clamped
     * to the party size on activation.
     */
    private int panelIndex;
    /**
     * Equipment slot 0 to 4 picked in list 1. drawStatPanel and the equip branch of update read it
     * to find the item currently worn there.
     */
    private int detailSlot;
    private int charIndex;
    private String[] tabLabels;
    /**
     * Selected tab in slotGroups, cycled with wrap-around in list 2.
     */
    private int slotIndex;
    private int casterIndex;
    /**
     * Scratch arrays of 19 stat values, rebuilt on every drawStatPanel call: the worn item's
     * bonuses and the highlighted candidate's. Stat indexes inside an item's effects must be below
     * 19.
     */
    private int[] equipStats;
    private int[] compareStats;

    /**
     * Builds only the list structure and fixed entries. Media and the help text wait for
     * onActiveChanged(true).
     */
    public MainMenuPanel(GameEngine game) {
        super(game);
        this.width = 176;
        this.height = 220;
        this.menuItems = new Vector();
        this.headerItems = new Vector();
        this.equipList = new Vector();
        this.groupItems = new Vector();
        this.inventoryItems = new Vector();
        this.candidateItems = new Vector();
        this.targetItems = new Vector();
        this.confirmOptions = new Vector();
        this.spareItems = new Vector();
        // The second argument holds one layout row per vector, in the same order as the vector
        // array.
        this.menu = new MenuList(new Vector[]{this.menuItems, this.equipList, this.groupItems, this.inventoryItems, this.candidateItems, this.targetItems, this.confirmOptions, this.headerItems, this.spareItems}, new short[][]{{33, 7, 0, 1, 1, 4, 12}, {152, 4, 2, 1, 0, -1, -1}, {152, 4, 2, 1, 0, -1, -1}, {152, 4, 2, 1, 0, -1, -1}, {152, 4, 2, 0, 0, -1, -1}, {119, 3, 0, 0, 0, -1, -1}, {48, 2, 0, 0, 1, -1, -1}, {48, 1, 0, 0, 1, -1, -1}, {0, 1, 0, 0, 0, -1, -1}});
        this.slotGroups = new short[][]{{0, 1, 2, 3}, {10, 11, 12, 13, 14}, {15}, {30}};
        this.slotTypes = new short[][]{{10}, {11}, {12}, {13}, {14}};
        this.emptyItem = new Item(0, (byte) 0, "", "", (short) 0, null, null);
        this.unequipLabel = "\u5378\u4e0b\u5f53\u524d\u7684\u88c5\u5907";
        this.unequipItem = new Item(0, (byte) 0, this.unequipLabel, "", (short) 0, null, new short[]{120});
        this.slotLabels = new String[]{"(\u6b66\u5668)", "(\u8863\u7269)", "(\u9996\u9970)", "(\u8170\u5e26)", "(\u978b\u5177)"};
        this.detailSlot = 0;
        this.tabLabels = new String[]{"\u4efb\u52a1", "\u5c5e\u6027", "\u88c5\u5907", "\u9b54\u6cd5", "\u9053\u5177", "\u8bfb\u6863", "\u9000\u51fa"};
        this.equipStats = new int[19];
        this.compareStats = new int[19];
        // update compares the selected value with 2, 3 and 4 at the root and with 5 in the confirm
        // branch. Reordering these labels therefore changes which list is rebuilt and which
        // confirmation loads a record.
        GameUtil.fillMenu(this.menuItems, this.tabLabels, null, new int[]{8, 7, 1, 3, 2, 6, 6});
        // Two confirm options. update treats value 0 as yes and any other value as cancel.
        GameUtil.fillMenu(this.confirmOptions, new String[]{"\u786e\u5b9a", "\u53d6\u6d88"}, null, null);
        GameUtil.fillMenu(this.headerItems, new String[]{""}, null, new int[]{-1});
        // drawScrollList derives its text box from this padding. With 5, the box starts at (11,
        // 7).
        this.menu.padding = 5;
        this.enabled = false;
    }

    /**
     * Rebuilds list 1. It is called on entering the equipment entry, when charIndex changes, after
     * an equip or unequip, and when list 4 is left with action 3, so the slots always show the
     * current fighter.
     */
    private void fillEquipSlots(Fighter fighter) {
        this.equipList.removeAllElements();

        // Five slots, matching slotLabels and the rows of slotTypes. A positive equippedIds entry
        // is used as the item id.
        for (int slot = 0; slot < 5; ++slot) {
            Item item = this.emptyItem;
            if (fighter.equippedIds[slot] > 0) {
                item = GameData.getItem(fighter.equippedIds[slot]);
            }

            // The same emptyItem instance fills every empty slot. drawItem relies on this identity
            // to skip the icon. Shared item objects get category 4 written into them here.
            item.category = 4;
            this.equipList.addElement(item);
        }

    }

    /**
     * Rebuilds list 4 for one slot in three steps: collect by slot types, drop the unusable
     * entries, then put unequipItem in front. Example: three collected items, one locked to
     * another member and one fully equipped, leave one, so the list becomes [unequip, item] and
     * value 0 in update means unequip.
     */
    private void fillSlotCandidates(Fighter fighter, int slot) {
        GameData.collectItems(this.slotTypes[slot], this.candidateItems, -1);

        for (int index = 0; index < this.candidateItems.size(); ++index) {
            Item item = GameData.getItem(((ItemRef) this.candidateItems.elementAt(index)).index);
            short requiredType = item.effects[1];
            // Candidates are dropped when their required member (effects[1], 0 meaning any)
            // differs from the fighter's index, or when count equals equippedCount.
            if (requiredType != 0 && requiredType != fighter.fighterIndex || item.count == item.equippedCount) {
                this.candidateItems.removeElementAt(index);
                // Stepping index back keeps the element that shifted into the removed position
                // from being skipped.
                --index;
            }
        }

        this.candidateItems.insertElementAt(this.unequipItem, 0);
    }

    @Override
    public final void onActiveChanged(boolean active) {
        if (active) {
            this.menu.reset();
            this.menu.largeLayout = true;
            // The party may have shrunk since the menu was last open, so stored indexes are pulled
            // back to the last member.
            int partySize = this.owner.party.size();
            if (this.panelIndex >= partySize) {
                this.panelIndex = partySize - 1;
            }

            if (this.charIndex >= partySize) {
                this.charIndex = partySize - 1;
            }

            if (this.casterIndex >= partySize) {
                this.casterIndex = partySize - 1;
            }

            // Each name loaded here is removed in the else branch. The draw methods fetch these by
            // name, so a new asset needs an entry in both lists.
            GameData.loadMediaWithColumns("/other/51.png", "itemface", 8);
            GameData.loadMedia("/other/28.png", "mainback");
            GameData.loadMediaWithColumns("/other/29.png", "mainflag", 2);
            GameData.loadMediaWithParams("/other/31.png", "statebar", 64, 8);
            GameData.loadMediaWithColumns("/other/41.png", "statenum", 11);
            GameData.loadMediaWithParams("/other/21.png", "menuflag", 16, 16);
            GameData.loadMediaWithParams("/other/39.png", "mainfont", 30, 16);
            GameData.loadMediaWithParams("/other/22.png", "property", 38, 16);
            GameData.loadMediaWithColumns("/other/33.png", "menuselect", 2);
            GameData.loadMediaWithColumns("/other/34.png", "menunumber", 10);
            GameData.loadMedia("/other/35.png", "faceback");
            GameData.loadMedia("/other/47.png", "gold");
            GameData.loadMediaWithColumns("/other/30.png", "udarrow", 2);
            GameData.loadMedia("/other/6.png", "menuborder");
            // Rebuilt on each activation, so mission changes made outside the menu appear the next
            // time it opens.
            this.buildHelpText();
        } else {
            this.menu.largeLayout = false;
            GameData.removeMedia("itemface");
            GameData.removeMedia("mainback");
            GameData.removeMedia("mainflag");
            GameData.removeMedia("statebar");
            GameData.removeMedia("statenum");
            GameData.removeMedia("menuflag");
            GameData.removeMedia("mainfont");
            GameData.removeMedia("property");
            GameData.removeMedia("menuselect");
            GameData.removeMedia("menunumber");
            GameData.removeMedia("faceback");
            GameData.removeMedia("gold");
            GameData.removeMedia("udarrow");
            GameData.removeMedia("menuborder");
            this.helpText = null;
        }

        // Restarts the animations for both activation and deactivation.
        this.tick = 0;
    }

    /**
     * Joins the missions in reverse vector order. Each entry starts with "# ", and entries are
     * separated by "|" with none after the last. Example: missions [A (value 1, text "x"), B
     * (value 2, text "y")] give "# [y]|# (x)". Values other than 0, 1 and 2 add only the "# "
     * prefix.
     */
    private void buildHelpText() {
        StringBuffer buffer = new StringBuffer();
        Vector messages = this.owner.missions;

        for (int index = messages.size() - 1; index >= 0; --index) {
            Message message = (Message) messages.elementAt(index);
            buffer.append("# ");
            switch (message.value) {
                case 0:
                    buffer.append("???");
                    break;
                case 1:
                    buffer.append('(');
                    buffer.append(message.text);
                    buffer.append(')');
                    break;
                case 2:
                    buffer.append('[');
                    buffer.append(message.text);
                    buffer.append(']');
            }

            if (index > 0) {
                buffer.append("|");
            }
        }

        this.helpText = buffer.toString();
    }

    /**
     * Rebuilds list 2 for the given tab. Fully equipped entries are removed, and entries whose
     * type is above 4 stay listed but get category -1.
     */
    private void filterGroupItems(int group) {
        GameData.collectItems(this.slotGroups[group], this.groupItems, 5);

        for (int index = 0; index < this.groupItems.size(); ++index) {
            Item item = GameData.getItem(((ItemRef) this.groupItems.elementAt(index)).index);
            // Entries whose count equals equippedCount are removed; index is stepped back so the
            // shifted element is not skipped.
            if (item.count == item.equippedCount) {
                this.groupItems.removeElementAt(index);
                --index;
            } else if (item.type > 4) {
                item.category = -1;
            }
        }

    }

    /**
     * Rebuilds list 3 from the fighter's skills. Unlike the other filters it removes nothing and
     * only marks entries with category -1.
     */
    private void filterInventory(Fighter fighter) {
        GameData.collectItems(fighter.skills, this.inventoryItems, 5);

        for (int index = 0; index < this.inventoryItems.size(); ++index) {
            Item item = GameData.getItem(((ItemRef) this.inventoryItems.elementAt(index)).index);
            // Skills costing more than the fighter's current stat 5 are marked -1. defeated or a
            // category above 23 marks every affected entry as well.
            if (item.effects[2] > fighter.getStatAt(5, 0)) {
                item.category = -1;
            }

            if (fighter.defeated || item.type > 23) {
                item.category = -1;
            }
        }

    }

    /**
     * Background for the root list: a strip on the left for the labels and, on the right, one
     * 70-pixel block per member at y = index * 70 + 6 (6, 76, 146). Separator lines are drawn only
     * under the first two blocks, and the money count sits at the bottom.
     */
    private void drawMainPanel(Graphics g) {
        MenuList.drawShadow(g, 4, 2, 33, 154, 0);
        MenuList.drawFrame(g, 4, 2, 33, 154, 0, 1);
        MenuList.drawShadow(g, 45, 2, 127, this.height - 5, 0);
        MenuList.drawBorder(g, 45, 2, 127, this.height - 5, 0);

        for (int index = 0; index < this.owner.party.size(); ++index) {
            Fighter fighter = (Fighter) this.owner.party.elementAt(index);
            int y = index * 70 + 6;
            GameData.getMedia("faceback").draw(g, 45, y);
            FaceCache.loadFace(fighter.fighterId).draw(g, 45, y + 4);
            GameData.getMedia("mainback").draw(g, 103, y + 4);
            SpriteSheet sprite = GameData.getMedia("mainflag");
            sprite.drawFrame(g, 0, 103, y - 2);
            sprite.drawFrame(g, 1, 103, y + 12);
            sprite = GameData.getMedia("menunumber");
            GameUtil.drawNumber(fighter.getStatAt(0, 0), 0, sprite, g, 135, y + 1);
            // The second number is stat 1 column 0 minus stat 1 column 4, as in drawMenuPanel.
            GameUtil.drawNumber(fighter.getStatAt(1, 0) - fighter.getStatAt(1, 4), 0, sprite, g, 135, y + 15);
            sprite = GameData.getMedia("statebar");
            sprite.drawFrame(g, 0, 103, y + 36);
            sprite.drawFrame(g, 1, 103, y + 53);
            GameUtil.drawGauge(fighter, true, g, 115, y + 38, 50, 2);
            GameUtil.drawGauge(fighter, false, g, 115, y + 55, 50, 2);
            sprite = GameData.getMedia("statenum");
            GameUtil.drawLabeledValue(fighter, true, false, g, sprite, 129, y + 27);
            GameUtil.drawLabeledValue(fighter, false, false, g, sprite, 129, y + 44);
            if (index < 2) {
                g.setColor(4408867);
                g.drawLine(44, y + 70 - 4, 172, y + 70 - 4);
            }
        }

        GameData.getMedia("gold").draw(g, 8, this.height - 30);
        SpriteSheet numbers = GameData.getMedia("statenum");
        GameUtil.drawNumber(this.owner.money, 2, numbers, g, 38, this.height - 14);
        // Resets the clip to the whole panel before MenuList draws on top.
        g.setClip(0, 0, this.width, this.height);
    }

    /**
     * Background for list 4. It shows the chosen fighter's stats with an arrow per stat comparing
     * the item worn in detailSlot against the candidate highlighted at this level.
     */
    private void drawStatPanel(Graphics g, int level) {
        this.menu.itemY = 80;
        MenuList.drawShadow(g, 4, 2, this.width - 8, this.height - 5, 0);
        g.setColor(13227940);
        GameUtil.drawBox(g, 76, 7, 91, 63);
        GameUtil.drawBox(g, 8, 76, this.width - 17, this.height - 76 - 8);
        Fighter fighter = (Fighter) this.owner.party.elementAt(this.charIndex);
        // For an empty slot the id passed is 0. The null check below lets a null result leave
        // equipStats at zero.
        Item item = GameData.getItem(fighter.equippedIds[this.detailSlot]);

        int i;
        for (i = 0; i < this.equipStats.length; ++i) {
            this.equipStats[i] = 0;
        }

        if (item != null) {
            short[] attributes = item.effects;

            // effects is read in triplets from index 3: effects[i] is the stat index and effects[i
            // + 2] its value, and effects[i + 1] is skipped. A later triplet for the same stat
            // overwrites an earlier one.
            for (i = 3; attributes != null && i < attributes.length; i += 3) {
                this.equipStats[attributes[i]] = attributes[i + 2];
            }
        }

        // The highlighted candidate. For the unequip entry all compare values stay zero, so each
        // stat the worn item raises shows frame 1.
        item = (Item) this.menu.getItemObject(level);

        for (i = 0; i < this.compareStats.length; ++i) {
            this.compareStats[i] = 0;
        }

        if (item != null) {
            short[] attributes = item.effects;

            for (i = 3; attributes != null && i < attributes.length; i += 3) {
                this.compareStats[attributes[i]] = attributes[i + 2];
            }
        }

        GameData.getMedia("faceback").draw(g, 11, 8);
        FaceCache.loadFace(fighter.fighterId).draw(g, 11, 12);
        SpriteSheet arrows = GameData.getMedia("udarrow");
        SpriteSheet flags = GameData.getMedia("menuflag");
        SpriteSheet numbers = GameData.getMedia("statenum");
        int y = 7;

        // Seven stats in two columns (x 80 and 122). y grows by 16 after each odd row, so the rows
        // sit at y 7, 7, 23, 23, 39, 39, 55.
        for (int row = 0; row < 7; ++row) {
            int x;
            if (row % 2 == 0) {
                x = 80;
            } else {
                x = 122;
            }

            flags.drawFrame(g, row, x, y);
            int statIndex;
            int arrowFrame;
            // Rows 0 and 1 map to stats 2 and 4 (row * 2 + 2). Rows 2 to 6 map to stats 6, 7, 8,
            // 12, 10, with row 5 replaced by 12.
            if (row > 1) {
                if (row == 5) {
                    statIndex = 12;
                } else {
                    statIndex = row + 4;
                }

                GameUtil.drawNumber(fighter.getStatAt(statIndex, 3), 0, numbers, g, x + 18, y + 5);
                // Example: worn +5 and candidate +8 gives frame 0, candidate +3 gives frame 1, and
                // an equal value gives frame 2.
                if (this.equipStats[statIndex] == this.compareStats[statIndex]) {
                    arrowFrame = 2;
                } else {
                    arrowFrame = 0;
                }

                if (this.equipStats[statIndex] > this.compareStats[statIndex]) {
                    arrowFrame = 1;
                }
            } else {
                statIndex = row * 2 + 2;
                GameUtil.drawNumber(fighter.getStatAt(statIndex, 3), 0, numbers, g, x + 18, y + 5);
                if (this.equipStats[statIndex] == this.compareStats[statIndex]) {
                    arrowFrame = 2;
                } else {
                    arrowFrame = 0;
                }

                if (this.equipStats[statIndex] > this.compareStats[statIndex]) {
                    arrowFrame = 1;
                }
            }

            // frame 2 means the stat does not change, so no arrow is drawn
            if (arrowFrame < 2) {
                arrows.drawFrame(g, arrowFrame, x + 35, y + 4 + this.tick / 4 % 2);
            }

            if (row % 2 == 1) {
                y += 16;
            }
        }

        // Restores the full device clip before the separator lines and frame.
        g.setClip(0, 0, DeviceConfig.regionWidth, DeviceConfig.regionHeight);
        g.setColor(9414277);
        g.drawLine(7, 159, this.width - 9, 159);
        g.drawLine(7, 160, this.width - 9, 160);
        MenuList.drawFrame(g, 4, 2, this.width - 8, this.height - 5, 0, 2);
    }

    /**
     * Rebuilds list 5 from the party. Mode 0 takes every member, 1 only those with defeated clear,
     * 2 only those with defeated set. update uses only modes 1 and 2.
     */
    private void filterTargets(int mode) {
        this.targetItems.removeAllElements();

        for (int index = 0; index < this.owner.party.size(); ++index) {
            Fighter fighter = (Fighter) this.owner.party.elementAt(index);
            if (mode == 0
                    || mode == 1 && !fighter.defeated
                    || mode == 2 && fighter.defeated) {
                fighter.type = -1;
                this.targetItems.addElement(fighter);
            }
        }

    }

    /**
     * Background for list 7. It shows the member at panelIndex with face, name, two numbers and
     * seven stat rows.
     */
    private void drawMenuPanel(Graphics g) {
        MenuList.drawShadow(g, 4, 2, this.width - 8, this.height - 5, 0);
        g.setColor(13227940);
        GameUtil.drawBox(g, 76, 7, 91, 63);
        GameUtil.drawBox(g, 8, 76, this.width - 17, this.height - 76 - 8);
        Fighter fighter = (Fighter) this.owner.party.elementAt(this.panelIndex);
        GameData.getMedia("faceback").draw(g, 11, 8);
        FaceCache.loadFace(fighter.fighterId).draw(g, 11, 12);
        SpriteSheet select = GameData.getMedia("menuselect");
        // offset cycles 0, 1, 2 every three ticks, and the two selector frames move in opposite
        // directions.
        int offset = this.tick / 3 % 3;
        select.drawFrame(g, 0, 6 - offset, 35);
        select.drawFrame(g, 1, offset + 66, 35);
        GameUtil.drawText(fighter.name, 100, 0, 1, g, 84, 15);
        SpriteSheet mainFlag = GameData.getMedia("mainflag");
        mainFlag.drawFrame(g, 0, 84, 39);
        mainFlag.drawFrame(g, 1, 84, 53);
        SpriteSheet menuNumber = GameData.getMedia("menunumber");
        GameUtil.drawNumber(fighter.getStatAt(0, 0), 0, menuNumber, g, 114, 43);
        GameUtil.drawNumber(fighter.getStatAt(1, 0) - fighter.getStatAt(1, 4), 0, menuNumber, g, 114, 57);
        MenuList.drawFrame(g, 4, 2, this.width - 8, this.height - 5, 0, 2);
        SpriteSheet flags = GameData.getMedia("menuflag");
        SpriteSheet properties = GameData.getMedia("property");
        SpriteSheet numbers = GameData.getMedia("statenum");
        int row = 0;

        // Rows are 17 pixels apart from y 80. Rows 0 and 1 use drawLabeledValue with true then
        // false, and rows 2 to 6 use the same stat mapping as drawStatPanel.
        for (int y = 80; row < 7; y += 17) {
            flags.drawFrame(g, row, 14, y + 1);
            properties.drawFrame(g, row, 38, y + 2);
            if (row > 1) {
                GameUtil.drawNumber(fighter.getStatAt(row == 5 ? 12 : row + 4, 3), 0, numbers, g, 84, y + 5);
            } else {
                GameUtil.drawLabeledValue(fighter, row == 0, false, g, numbers, 84, y + 5);
            }

            ++row;
        }

    }

    /**
     * Background for list 3, the skill list. It shows the caster at casterIndex with name and two
     * gauges, because skill costs and uses act on that member.
     */
    private void drawCompare(Graphics g) {
        this.menu.itemY = 81;
        MenuList.drawShadow(g, 4, 2, this.width - 8, this.height - 5, 0);
        g.setColor(13227940);
        GameUtil.drawBox(g, 76, 7, 91, 63);
        GameUtil.drawBox(g, 8, 76, this.width - 17, this.height - 76 - 8);
        Fighter fighter = (Fighter) this.owner.party.elementAt(this.casterIndex);
        GameData.getMedia("faceback").draw(g, 11, 8);
        FaceCache.loadFace(fighter.fighterId).draw(g, 11, 12);
        SpriteSheet sprite = GameData.getMedia("menuselect");
        int offset = this.tick / 3 % 3;
        sprite.drawFrame(g, 0, 6 - offset, 35);
        sprite.drawFrame(g, 1, offset + 66, 35);
        GameUtil.drawText(fighter.name, 100, 0, 1, g, 84, 13);
        sprite = GameData.getMedia("statebar");
        sprite.drawFrame(g, 0, 90, 44);
        sprite.drawFrame(g, 1, 90, 61);
        GameUtil.drawGauge(fighter, true, g, 102, 46, 50, 2);
        GameUtil.drawGauge(fighter, false, g, 102, 63, 50, 2);
        sprite = GameData.getMedia("statenum");
        GameUtil.drawLabeledValue(fighter, true, false, g, sprite, 114, 35);
        GameUtil.drawLabeledValue(fighter, false, false, g, sprite, 114, 52);
        g.setColor(9414277);
        g.drawLine(5, 159, this.width - 9, 159);
        g.drawLine(5, 160, this.width - 9, 160);
        MenuList.drawFrame(g, 4, 2, this.width - 8, this.height - 5, 0, 2);
    }

    /**
     * Background for list 2. It draws four tab faces 40 pixels apart (x 7, 47, 87, 127). The
     * selected tab uses frame tab and the others frame tab + 4, which matches the 8 columns
     * itemface is loaded with.
     */
    private void drawTabs(Graphics g) {
        this.menu.itemY = 65;
        MenuList.drawShadow(g, 4, 2, this.width - 8, 47, 0);
        MenuList.drawShadow(g, 4, 54, this.width - 8, this.height - 57, 0);
        MenuList.drawBorder(g, 4, 54, this.width - 8, this.height - 57, 0);
        g.setColor(13227940);
        GameUtil.drawBox(g, 8, 60, this.width - 17, this.height - 60 - 8);
        SpriteSheet faces = GameData.getMedia("itemface");

        for (int tab = 0; tab < this.slotGroups.length; ++tab) {
            int x = tab * 40 + 7;
            if (tab == this.slotIndex) {
                faces.drawFrame(g, tab, x + 4, 12);
            } else {
                faces.drawFrame(g, tab + 4, x + 4, 12);
            }

            GameData.getMedia("textborder").draw(g, x, 10);
            g.setClip(0, 0, this.width, this.height);
        }

        MenuList.drawFrame(g, 4, 2, this.width - 8, 47, 0, 2);
        g.setColor(9414277);
        g.drawLine(5, 145, this.width - 9, 145);
        g.drawLine(5, 146, this.width - 9, 146);
    }

    /**
     * Background for list 1. It uses the same header and seven-stat layout as drawStatPanel but
     * without arrows, for the fighter at charIndex.
     */
    private void drawDetail(Graphics g) {
        this.menu.itemY = 80;
        MenuList.drawShadow(g, 4, 2, this.width - 8, this.height - 5, 0);
        g.setColor(13227940);
        GameUtil.drawBox(g, 76, 7, 91, 63);
        GameUtil.drawBox(g, 8, 76, this.width - 17, this.height - 76 - 8);
        Fighter fighter = (Fighter) this.owner.party.elementAt(this.charIndex);
        GameData.getMedia("faceback").draw(g, 11, 8);
        FaceCache.loadFace(fighter.fighterId).draw(g, 11, 12);
        SpriteSheet select = GameData.getMedia("menuselect");
        int offset = this.tick / 3 % 3;
        select.drawFrame(g, 0, 6 - offset, 35);
        select.drawFrame(g, 1, offset + 66, 35);
        SpriteSheet flags = GameData.getMedia("menuflag");
        SpriteSheet numbers = GameData.getMedia("statenum");
        int y = 7;

        for (int row = 0; row < 7; ++row) {
            int x;
            if (row % 2 == 0) {
                x = 80;
            } else {
                x = 122;
            }

            flags.drawFrame(g, row, x, y);
            if (row > 1) {
                GameUtil.drawNumber(fighter.getStatAt(row == 5 ? 12 : row + 4, 3), 0, numbers, g, x + 18, y + 5);
            } else {
                GameUtil.drawNumber(fighter.getStatAt(row * 2 + 2, 3), 0, numbers, g, x + 18, y + 5);
            }

            if (row % 2 == 1) {
                y += 16;
            }
        }

        g.setColor(9414277);
        g.drawLine(7, 159, this.width - 9, 159);
        g.drawLine(7, 160, this.width - 9, 160);
        MenuList.drawFrame(g, 4, 2, this.width - 8, this.height - 5, 0, 2);
    }

    /**
     * Draws the mission text for list 8 with a scroll bar. With padding 5: left 11, top 7,
     * innerWidth 176 - 7 - 10 = 159, innerHeight 220 - 7 - 5 = 208, barX 172, and the bar is
     * filled at x 167.
     */
    private void drawScrollList(Graphics g) {
        int left = this.menu.padding + 6;
        int top = this.menu.padding + 2;
        int innerWidth = this.width - 7 - this.menu.padding * 2;
        int innerHeight = this.height - top - this.menu.padding;
        int barX = left + innerWidth + 2;
        int visibleHeight = innerHeight / DeviceConfig.lineSpacing;
        this.scrollTimer = 1;
        int textHeight;
        if (this.scrollTimer == 1) {
            g.setClip(0, 0, this.width, this.height);
            MenuList.drawShadow(g, 4, 2, this.width - 8, this.height - 5, 0);
            textHeight = GameUtil.drawText(this.helpText, innerWidth - 4, -this.scrollOffset, 11, g, left, top + 1);
        } else {
            textHeight = GameUtil.drawText(this.helpText, innerWidth - 4, 99, 11, g, left, top + 1);
        }

        // A step is applied only after update has raised scrollHold to 4. Setting it to 1 here
        // makes update's next pass reset it to 0, and only then can a held key start another step.
        if (this.scrollHold > 3) {
            this.scrollOffset += this.scrollStep;
            // scrollOffset is kept between visibleHeight - textHeight and 0, so the text cannot
            // scroll past its end or above its start.
            if (this.scrollOffset < visibleHeight - textHeight) {
                this.scrollOffset = visibleHeight - textHeight;
            }

            if (this.scrollOffset > 0) {
                this.scrollOffset = 0;
            }

            this.scrollHold = 1;
        }

        if (this.scrollTimer == 1) {
            g.setClip(0, 0, this.width, this.height);
            g.setColor(6710886);
            g.fillRect(barX - 5, top, 3, innerHeight);
            g.setColor(11184810);
            // Example: textHeight 40, visibleHeight 13 and scrollOffset -10 give thumbY 10 * 208 /
            // 40 = 52 and thumbHeight 13 * 208 / 40 = 67.
            int thumbY = -this.scrollOffset * innerHeight / textHeight;
            int thumbHeight = visibleHeight * innerHeight / textHeight;
            // Integer division can leave the thumb a pixel short of the bottom. Within 2 pixels it
            // is stretched to reach innerHeight exactly.
            if (Math.abs(thumbY + thumbHeight - innerHeight) < 2) {
                thumbHeight = innerHeight - thumbY;
            }

            g.fillRect(barX - 5, thumbY + top, 3, thumbHeight > innerHeight ? innerHeight : thumbHeight);
        }

        MenuList.drawBorder(g, 4, 2, this.width - 8, this.height - 5, 0);
        if (this.scrollTimer > 0) {
            --this.scrollTimer;
        }

    }

    /**
     * Input is handled only while no dialog is open, but tick advances on every call, so
     * animations continue behind a message.
     */
    @Override
    public final void update() {
        int index = 0;
        if (this.owner.dialog.isClosed()) {
            int action = this.menu.handleInput();
            int listId = this.menu.getListId(this.menu.depth);
            int value = this.menu.getValue(this.menu.depth);
            Object selected = this.menu.getItemObject(this.menu.depth);
            switch (listId) {
                case 0:
                    // Rebuilds the vector for the entry the selected root value leads to: 2
                    // refills the equip slots, 3 the caster's skills and 4 the current item tab.
                    if (action == 2) {
                        switch (value) {
                            case 2:
                                this.fillEquipSlots((Fighter) this.owner.party.elementAt(this.charIndex));
                                break;
                            case 3:
                                this.filterInventory((Fighter) this.owner.party.elementAt(this.casterIndex));
                                break;
                            case 4:
                                this.filterGroupItems(this.slotIndex);
                                break;
                            default:
                                break;
                        }
                    }

                    // Action 3 at the root leaves the menu through switchLayer(4, 0).
                    if (action == 3) {
                        this.owner.switchLayer(4, 0);
                    }
                    break;
                case 1:
                    boolean charChanged = false;
                    // Keys 4 and 5 cycle charIndex with wrap-around. releaseAllKeys clears the key
                    // state after the step, and the slots are rebuilt for the new fighter.
                    if (TouchControls.isKeyPressed(4)) {
                        --this.charIndex;
                        if (this.charIndex < 0) {
                            this.charIndex = this.owner.party.size() - 1;
                        }

                        charChanged = true;
                    } else if (TouchControls.isKeyPressed(5)) {
                        ++this.charIndex;
                        if (this.charIndex >= this.owner.party.size()) {
                            this.charIndex = 0;
                        }

                        charChanged = true;
                    }

                    if (charChanged) {
                        TouchControls.releaseAllKeys();
                        this.fillEquipSlots((Fighter) this.owner.party.elementAt(this.charIndex));
                    }

                    if (action == 2) {
                        this.detailSlot = value;
                        this.fillSlotCandidates((Fighter) this.owner.party.elementAt(this.charIndex), this.detailSlot);
                    }
                    break;
                case 2:
                    boolean groupChanged = false;
                    if (TouchControls.isKeyPressed(4)) {
                        --this.slotIndex;
                        if (this.slotIndex < 0) {
                            this.slotIndex = this.slotGroups.length - 1;
                        }

                        groupChanged = true;
                    } else if (TouchControls.isKeyPressed(5)) {
                        ++this.slotIndex;
                        if (this.slotIndex >= this.slotGroups.length) {
                            this.slotIndex = 0;
                        }

                        groupChanged = true;
                    }

                    if (groupChanged) {
                        TouchControls.releaseAllKeys();
                        // The item list is replaced, so the selection at this list is reset to the
                        // first row before the refill.
                        this.menu.setItemValue(listId, 0);
                        this.filterGroupItems(this.slotIndex);
                    }

                    if (action == 2) {
                        Item item = (Item) selected;
                        // index is still 0 here, so the flag is true exactly when item.type is
                        // odd. Odd types are also the ones case 5 applies to every target.
                        this.menu.setSelectAll(this.menu.depth + 1, item.type % 2 > 0 ? true : index != 0);
                        // A category of 2 or 3 modulo 4 targets members whose defeated is set;
                        // the rest target members whose defeated is clear.
                        if (item.type % 4 > 1) {
                            this.filterTargets(2);
                        } else {
                            this.filterTargets(1);
                        }

                        // With no member matching the filter, pendingPops asks MenuList to step
                        // back instead of showing an empty target list.
                        if (this.targetItems.size() < 1) {
                            this.menu.pendingPops = 1;
                        }
                    }
                    break;
                case 3:
                    boolean targetChanged = false;
                    if (TouchControls.isKeyPressed(4)) {
                        --this.casterIndex;
                        if (this.casterIndex < 0) {
                            this.casterIndex = this.owner.party.size() - 1;
                        }

                        targetChanged = true;
                    } else if (TouchControls.isKeyPressed(5)) {
                        ++this.casterIndex;
                        if (this.casterIndex >= this.owner.party.size()) {
                            this.casterIndex = 0;
                        }

                        targetChanged = true;
                    }

                    if (targetChanged) {
                        TouchControls.releaseAllKeys();
                        // As in case 2, the selection resets because the skill list is rebuilt for
                        // the new caster.
                        this.menu.setItemValue(listId, 0);
                        this.filterInventory((Fighter) this.owner.party.elementAt(this.casterIndex));
                    }

                    if (action == 2) {
                        Item item = (Item) selected;
                        this.menu.setSelectAll(this.menu.depth + 1, item.type % 2 > 0 ? true : index != 0);
                        if (item.type % 4 > 1) {
                            this.filterTargets(2);
                        } else {
                            this.filterTargets(1);
                        }

                        if (this.targetItems.size() < 1) {
                            this.menu.pendingPops = 1;
                        }
                    }
                    break;
                case 4:
                    Fighter equipOwner = (Fighter) this.owner.party.elementAt(this.charIndex);
                    if (action == 2) {
                        Item item = (Item) selected;
                        if (value > 0) {
                            // value 0 is the unequip entry inserted by fillSlotCandidates. Unequip
                            // only calls setEquipped when the slot actually holds an item.
                            equipOwner.setEquipped(item, true);
                        } else if (equipOwner.equippedIds[this.detailSlot] > 0) {
                            equipOwner.setEquipped(GameData.getItem(equipOwner.equippedIds[this.detailSlot]), false);
                        }

                        // The slots are refreshed from the fighter's new equippedIds before
                        // popping back to list 1.
                        this.fillEquipSlots(equipOwner);
                        this.menu.pendingPops = 1;
                    }

                    // Leaving the candidate list also refreshes the slots.
                    if (action == 3) {
                        this.fillEquipSlots(equipOwner);
                    }
                    break;
                case 5:
                    if (action == 2) {
                        // listId is replaced with the parent level's list, so the branch
                        // depends on whether the target list was reached from the group items (2)
                        // or the skill list (3).
                        listId = this.menu.getListId(this.menu.depth - 1);
                        Item used = (Item) this.menu.getItemObject(this.menu.depth - 1);
                        if (listId == 2) {
                            Fighter member;
                            if (used.type % 2 > 0) {
                                for (; index < this.targetItems.size(); ++index) {
                                    member = (Fighter) this.targetItems.elementAt(index);
                                    member.useItem(used);
                                }
                            } else {
                                member = (Fighter) selected;
                                member.useItem(used);
                            }

                            // One unit is consumed per use, even when an odd-type item is applied
                            // to every target.
                            GameData.addItemCount(used.id, -1);
                            if (used.id == 101) {
                                this.owner.noFight = true;
                            }

                            // Refiltering drops the item once its count reaches equippedCount.
                            this.filterGroupItems(this.slotIndex);
                        } else {
                            Fighter caster = (Fighter) this.owner.party.elementAt(this.casterIndex);
                            // The cost in effects[2] is taken from stat 5 before any effect is
                            // applied. It is the same value filterInventory compares against stat
                            // 5.
                            caster.setStat(5, 0, -used.effects[2], false);
                            if (used.type % 2 > 0) {
                                for (; index < this.targetItems.size(); ++index) {
                                    ((Fighter) this.targetItems.elementAt(index)).applySkill(caster, used);
                                }
                            } else {
                                ((Fighter) selected).applySkill(caster, used);
                            }

                            // Refiltering updates the category -1 marks against the caster's
                            // lowered stat 5.
                            this.filterInventory(caster);
                        }

                        this.menu.pendingPops = 1;
                    }
                    break;
                case 6:
                    if (action == 2) {
                        if (value == 0) {
                            // The parent row value 5 leads to loading a record. Any other parent
                            // (value 6) calls owner.stop().
                            if (this.menu.getValue(this.menu.depth - 1) == 5) {
                                // A null result does nothing and the confirm list stays open. The
                                // matching label string pops back to the parent, and any other
                                // text is shown and followed by the "reset" script.
                                String result = this.owner.readRecord(1, null);
                                if (result != null) {
                                    this.owner.showMessage(-1, 0, result, null, true);
                                    if (result.equals("\u65e0\u6548\u5b58\u6863")) {
                                        this.menu.pendingPops = 1;
                                    } else {
                                        this.owner.pushScript(new String[]{"reset"}, false);
                                    }
                                }
                            } else {
                                this.owner.stop();
                            }
                        } else {
                            // Any option other than the first cancels by popping one level.
                            this.menu.pendingPops = 1;
                        }
                    }
                    break;
                case 7:
                    // Cycles panelIndex with wrap-around. drawMenuPanel reads it on the next
                    // paint.
                    if (TouchControls.isKeyPressed(4)) {
                        --this.panelIndex;
                        if (this.panelIndex < 0) {
                            this.panelIndex = this.owner.party.size() - 1;
                        }

                        TouchControls.releaseAllKeys();
                    } else if (TouchControls.isKeyPressed(5)) {
                        ++this.panelIndex;
                        if (this.panelIndex >= this.owner.party.size()) {
                            this.panelIndex = 0;
                        }

                        TouchControls.releaseAllKeys();
                    }
                    break;
                case 8:
                    // Example while a key is held: update sets step 1 and hold 3, then increments
                    // hold to 4. drawScrollList applies the step and sets hold 1. The next update
                    // sees hold != 0, sets step 0 and hold 0. So one step happens every second
                    // update, given a paint in between.
                    if (TouchControls.isKeyPressed(2) && this.scrollHold == 0) {
                        this.scrollStep = 1;
                        this.scrollHold = 3;
                    } else if (TouchControls.isKeyPressed(3) && this.scrollHold == 0) {
                        this.scrollStep = -1;
                        this.scrollHold = 3;
                    } else {
                        this.scrollStep = 0;
                    }

                    if (this.scrollStep != 0) {
                        ++this.scrollHold;
                        // scrollTimer is reset to 2 on each scroll step, and drawScrollList counts
                        // it down by one per call.
                        this.scrollTimer = 2;
                    } else {
                        this.scrollHold = 0;
                    }

                    // Action 2 closes the mission text.
                    if (action == 2) {
                        this.menu.pendingPops = 1;
                    }
                    break;
                default:
                    break;
            }
        }

        ++this.tick;
    }

    @Override
    public final void paint(Graphics g) {
        g.setClip(0, 0, DeviceConfig.regionWidth, DeviceConfig.regionHeight);
        // The offset tick % 52 - 52 runs from -52 to -1 and repeats every 52 ticks.
        GameUtil.drawBackground(g, this.tick % 52 - 52);
        // The panel is drawn in its own coordinates from (32, 50). The translation is undone after
        // paintItems so later drawing on g is unaffected.
        g.translate(32, 50);
        g.setColor(9414277);
        g.fillRect(0, 0, this.width, this.height);
        this.menu.paintItems(this, g);
        g.translate(-32, -50);
    }

    /**
     * Returns true when a target list (5) is open and the level holds the item or skill list (2 or
     * 3) it came from, or when a confirm list (6) is open and the level is the root. Otherwise it
     * returns true only for the current depth. Example: depth 2 showing list 5 opened from list 3
     * accepts level 1.
     */
    @Override
    public final boolean accepts(int level) {
        int current = this.menu.getListId(this.menu.depth);
        int target = this.menu.getListId(level);
        return target != 2 && target != 3 || current != 5
                ? (target == 0 && current == 6 ? true : level == this.menu.depth)
                : true;
    }

    /**
     * Picks the background for a level by list id and sets compact false only for lists 5 and 6.
     * It returns true only for lists 7 and 8, whose drawing is complete here.
     */
    @Override
    public final boolean drawPart(Graphics g, int level) {
        boolean handled = false;
        int listId = this.menu.getListId(level);
        if (listId == 6 || listId == 5) {
            this.menu.compact = false;
        } else {
            this.menu.compact = true;
        }

        if (listId == 0) {
            this.drawMainPanel(g);
        } else if (listId == 7) {
            this.drawMenuPanel(g);
            handled = true;
        } else if (listId == 1) {
            this.drawDetail(g);
        } else if (listId == 3) {
            this.drawCompare(g);
        } else if (listId == 2) {
            this.drawTabs(g);
        } else if (listId == 4) {
            this.drawStatPanel(g, level);
        } else if (listId == 8) {
            this.drawScrollList(g);
            handled = true;
        }

        return handled;
    }

    /**
     * Takes over row drawing for two lists. Root rows draw the mainfont frame numbered by row, and
     * equipment rows draw the slot label, an icon and the item name. Other lists return false.
     */
    @Override
    public final boolean drawItem(Graphics g, int level, Object entry, int row, int x, int y) {
        boolean handled = false;
        int listId = this.menu.getListId(level);
        if (listId == 0) {
            GameData.getMedia("mainfont").drawFrame(g, row, x - 1, y + 1);
            g.setClip(0, 0, this.width, this.height);
            handled = true;
        } else if (listId == 1) {
            Item item = (Item) entry;
            GameUtil.drawText(this.slotLabels[row], 100, 0, 1, g, x, y);
            g.setColor(16777215);
            // Example: with a wide char width of 12, the name starts 42 pixels in and the icon 30
            // pixels in, past the three-character slot label.
            int nameOffset = DeviceConfig.wideCharWidth * 3 + 6;
            if (item != this.emptyItem) {
                GameData.getMedia("itemicon").drawFrame(g, item.effects[0], x + nameOffset - DeviceConfig.wideCharWidth, y + 1);
                g.setClip(0, 0, this.width, this.height);
            }

            GameUtil.drawText(item.name, 100, 0, 1, g, x + nameOffset, y);
            handled = true;
        }

        return handled;
    }

    /**
     * Draws the right-hand value of a row. Item and candidate rows show remaining units, skill
     * rows show the stat 5 cost, and target rows show the fighter's two gauges.
     */
    @Override
    public final void drawItemSuffix(Graphics g, int level, Object entry, int x, int y) {
        int listId = this.menu.getListId(level);
        if (listId == 2 || listId == 3 || listId == 4) {
            Item item = (Item) entry;
            // remaining is count minus equippedCount. The unequip entry is recognised by its
            // label and shows no number.
            int remaining = item.count - item.equippedCount;
            // The value is right-aligned against the row width minus the scroll bar and a 6-pixel
            // margin.
            int valueOffset = this.menu.itemWidth - this.menu.scrollBarWidth - 6;
            if (listId == 2 || listId == 4) {
                if (!item.name.equals(this.unequipLabel)) {
                    GameUtil.drawSignedNumber(remaining, false, 2, g, x + valueOffset, y);
                }
            } else {
                // For the skill list the suffix shows the stat 5 cost in effects[2].
                GameUtil.drawSignedNumber(item.effects[2], false, 2, g, x + valueOffset, y);
            }
        } else if (listId == 5) {
            // Gauges start three wide characters past x, after the member's name, with the two
            // bars 8 pixels apart.
            int barX = x + DeviceConfig.wideCharWidth * 3 - 2;
            Fighter fighter = (Fighter) entry;
            SpriteSheet stateBar = GameData.getMedia("statebar");
            stateBar.drawFrame(g, 0, barX, y + 1);
            stateBar.drawFrame(g, 1, barX, y + 9);
            GameUtil.drawGauge(fighter, true, g, barX + 12, y + 3, 50, 2);
            GameUtil.drawGauge(fighter, false, g, barX + 12, y + 11, 50, 2);
            g.setColor(16777215);
            g.setClip(0, 0, this.width, this.height);
        }

    }
}
