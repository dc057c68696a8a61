/*
 * Drives the in-game menu that the left soft key opens: openTab picks one of the seven tabs,
 * chooseItem moves through the top list to an item id, and each test then checks the party, the
 * item counts or the game state that the choice changed. MenuList keeps a depth for the list
 * currently open, and getValue, getListId and getItemObject read the active list and entry at that
 * depth.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MenuTest extends LaneTestCase {
    private MenuList menu() {
        return (MenuList) field(field(game(), "menuUI"), "menu");
    }

    /** Opens the in-game menu from the map with the left soft key and confirms a tab. */
    private void openTab(int tab) throws Exception {
        press(SOFT1);
        waitFor("in-game menu", () -> layer() == 1, 3000);
        // At most 7 DOWN presses reach a tab; the tests use 0 for missions, 1 status, 2 equipment,
        // 3 magic, 4 items, 5 load and 6 exit.
        for (int i = 0; i < 7 && menu().getValue(0) != tab; i++) {
            press(DOWN);
        }
        assertEquals(tab, menu().getValue(0));
        press(FIRE);
        frames(2);
    }

    /** Moves the cursor of the top list to the entry holding an item and confirms it. */
    private void chooseItem(int id) throws Exception {
        // Reads the item at the current depth on every round, and after at most 8 presses the
        // assertion names the item actually reached.
        for (int i = 0; i < 8 && ((Item) menu().getItemObject(menu().depth)).id != id; i++) {
            press(DOWN);
        }
        assertEquals(id, ((Item) menu().getItemObject(menu().depth)).id);
        press(FIRE);
        frames(2);
    }

    @Test
    public void missionsListTheAcceptedMissionWithItsState() throws Exception {
        newGame();
        enterNorthTrigger(17, 1);         // amission 1 寻找宝物
        assertEquals("接受任务", dialogText());
        closeDialog();
        openTab(0);
        assertEquals(8, menu().getListId(menu().depth));
        assertEquals("# (寻找宝物)", field(field(game(), "menuUI"), "helpText"));
    }

    @Test
    public void statusPagesThroughEachMember() throws Exception {
        newGame();
        enterNorthTrigger(20, 1);         // aplayer 2
        closeDialog();
        openTab(1);
        assertEquals(7, menu().getListId(menu().depth));
        press(RIGHT);
        assertEquals(1, field(field(game(), "menuUI"), "panelIndex"));
        assertEquals(1, layer());
    }

    @Test
    public void equipmentEquipsAndUnequipsThroughApplyItem() throws Exception {
        newGame();
        Fighter hero = member(0);
        // Stat row 6, column 3 is read before equipping; the sword adds 5, and unequipping must
        // bring the value back.
        int attack = hero.getStatAt(6, 3);
        openTab(2);
        press(FIRE);                       // weapon slot: candidates 卸下 / 木剑 (hero only)
        chooseItem(10);
        // equippedIds[0] is the weapon slot, and it holds 0 once the slot is emptied.
        assertEquals(10, hero.equippedIds[0]);
        assertEquals(attack + 5, hero.getStatAt(6, 3));
        assertEquals(1, GameData.getItem(10).equippedCount);
        press(FIRE);                       // weapon slot again, then the unequip entry
        press(FIRE);
        assertEquals(0, hero.equippedIds[0]);
        assertEquals(attack, hero.getStatAt(6, 3));
    }

    @Test
    public void magicHealsAMemberAndSpendsMp() throws Exception {
        newGame();
        Fighter hero = member(0);
        // HP is set to 20 first, so the heal of 40 shows up as 60.
        hero.setStat(3, 0, 20, true);
        int mp = hero.getStatAt(5, 0);
        openTab(3);
        chooseItem(40);                    // 治疗术, MP 5, heals 40
        press(FIRE);                       // the hero
        assertEquals(mp - 5, hero.getStatAt(5, 0));
        assertEquals(60, hero.getStatAt(3, 0));
    }

    @Test
    public void itemsUseAConsumableOnAMember() throws Exception {
        newGame();
        Fighter hero = member(0);
        // From 20 HP the herb's 30 gives 50, and the stock falls from 3 to 2.
        hero.setStat(3, 0, 20, true);
        openTab(4);
        chooseItem(1);                     // 草药, heals 30
        press(FIRE);
        assertEquals(2, GameData.getItem(1).count);
        assertEquals(50, hero.getStatAt(3, 0));
    }

    @Test
    public void loadReadsTheSaveSlotBack() throws Exception {
        newGame();
        enterNorthTrigger(8, -1);         // asave at (8,6)
        assertEquals("存档成功", dialogText());
        closeDialog();
        // Walking away from the save tile makes the loaded position differ from the hero's
        // position at the moment of loading.
        walkTo(8, 7);
        walkTo(12, 7);
        openTab(5);
        press(FIRE);                       // 确定
        waitFor("saved place", () -> layer() == 4 && hero() != null && hero().cellX == 8 && hero().cellY == 6, 10000);
        assertEquals(0, game().stage.levelId);
    }

    @Test
    public void exitStopsTheGame() throws Exception {
        newGame();
        openTab(6);
        press(FIRE);                       // 确定
        waitFor("MIDlet destroyed", this::destroyed, 5000);
    }

    @Test
    public void leftSoftKeyBacksOutAndClosesTheMenu() throws Exception {
        newGame();
        openTab(0);
        // The first soft key press backs out of the tab to depth 0; the second leaves the menu for
        // the map.
        press(SOFT1);
        assertEquals(0, menu().depth);
        press(SOFT1);
        waitFor("map", () -> layer() == 4, 3000);
        assertTrue(game().dialog.isClosed());
    }
}
