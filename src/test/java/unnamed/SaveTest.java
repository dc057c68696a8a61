/*
 * Drives the game's save and continue paths in the emulator. The first test uses scripted triggers
 * to change the party, equipment, stats, skills, items, money and flags, saves, then stops and
 * restarts on the same record stores and checks that continue from the title brings each value
 * back. Saving in a scene without battles or on a spawn point is refused and leaves record1 empty,
 * and continue with no save shows an error and stays on layer 0. The last test checks that pload
 * brings back a psave snapshot after the party, an item count and money were changed.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SaveTest extends LaneTestCase {
    /**
     * Throws if the index is out of range or the element is not a Fighter.
     */
    private Fighter member(java.util.Vector members, int index) {
        return (Fighter) members.elementAt(index);
    }

    /** The game's own exit, then a new start of the emulator on the same record stores. */
    private void exitAndStartAgain() throws Exception {
        game().stop();
        restart();
    }

    @Test
    public void saveThenContinueInANewStartRestoresTheGame() throws Exception {
        newGame();
        enterNorthTrigger(17, 1);          // amission 1 寻找宝物, flag 8
        closeDialog();
        enterNorthTrigger(20, 1);          // aplayer 2
        closeDialog();
        // The element is copied to reserve before removeElementAt shifts later members down; after
        // continue, reserve element 0 must still be fighter 2.
        game().reserve.addElement(game().party.elementAt(1));
        game().party.removeElementAt(1);
        Fighter hero = member(game().party, 0);
        hero.setEquipped(GameData.getItem(10), true);
        // The 42 written here is read back through getStatAt(3, 0) after continue.
        hero.setStat(3, 0, 42, true);
        game().setPlayerSkill(1, true, 41);
        GameData.addItemCount(5, 2);
        game().money = 321;
        enterNorthTrigger(8, -1);          // asave
        assertEquals("存档成功", dialogText());
        // Values are captured right after the save; timestamps is cloned so the later comparison
        // is against a separate array, not the live one.
        int timer = game().stage.encounterTimer;
        int attack = hero.getStatAt(6, 3);
        long[] times = game().timestamps.clone();
        // Only the first slot is pinned here; the whole array is compared after continue.
        assertEquals(1, times[0]);

        exitAndStartAgain();
        chooseTitleEntry(1);               // 继续游戏
        // Positions are read only once layer 4 has a hero and lockCount is back to 0.
        waitFor("saved place", () -> layer() == 4 && hero() != null && game().lockCount == 0, 10000);
        // Level, cell and facing must match where the asave trigger was entered.
        assertEquals(0, game().stage.levelId);
        assertEquals(8, hero().cellX);
        assertEquals(6, hero().cellY);
        assertEquals(0, hero().direction);
        assertEquals(timer, game().stage.encounterTimer);
        assertTrue(java.util.Arrays.equals(times, game().timestamps));
        assertEquals(1, game().party.size());
        assertEquals(2, member(game().reserve, 0).fighterIndex);
        hero = member(game().party, 0);
        assertEquals(42, hero.getStatAt(3, 0));
        assertEquals(attack, hero.getStatAt(6, 3));
        assertEquals(10, hero.equippedIds[0]);
        assertTrue(java.util.Arrays.toString(hero.skills).contains("41"));
        // Item 10 was equipped once, item 1 keeps its starting 3, and item 5 holds the 2 added
        // before saving.
        assertEquals(1, GameData.getItem(10).equippedCount);
        assertEquals(3, GameData.getItem(1).count);
        assertEquals(2, GameData.getItem(5).count);
        assertEquals(321, game().money);
        assertTrue(GameData.getFlag(8));
        // A size of exactly 1 shows the mission was restored once, not added again on load.
        assertEquals(1, game().missions.size());
        assertEquals("寻找宝物", ((Message) game().missions.elementAt(0)).text);
    }

    @Test
    public void saveIsRefusedInASceneWithoutBattles() throws Exception {
        newGame();
        enterNorthTrigger(5, -1);          // door to scene 2 at (7,17)
        waitFor("scene 2", () -> game().stage.levelId == 2 && hero() != null && game().lockCount == 0, 5000);
        // Stepping onto (7, 10) in scene 2 fires a save that is refused, so nothing is written to
        // record1.
        walkTo(7, 10);
        assertEquals("此场景不能", dialogText());
        assertEquals(null, GameUtil.loadRecord("record1"));
    }

    @Test
    public void saveIsRefusedOnASpawnPoint() throws Exception {
        newGame();
        // Putting the hero on the first spawn coordinates and pushing asave directly tests the
        // position rule without walking there.
        hero().cellX = game().stage.spawnPoints[0];
        hero().cellY = game().stage.spawnPoints[1];
        game().pushScript(new String[] {"asave"}, false);
        assertEquals("此位置不能", dialogText());
        assertEquals(null, GameUtil.loadRecord("record1"));
    }

    @Test
    public void continueWithoutASaveShowsInvalidSave() throws Exception {
        // Chosen straight from the title with no game started, so no record exists.
        chooseTitleEntry(1);
        assertEquals("无效存档", dialogText());
        assertEquals(0, layer());
    }

    @Test
    public void psaveThenPloadRestoresPartyItemsAndMoney() throws Exception {
        newGame();
        // Stepping off to (8, 23) first makes the psave trigger fire when (8, 22) is entered.
        walkTo(8, 23);
        walkTo(8, 22);                     // psave
        assertEquals("延续存档完成", dialogText());
        closeDialog();
        // After psave: a second member, three fewer of item 1 and money 7; pload must give back
        // party size 1, count 3 and money 100.
        game().party.addElement(new Fighter(2, false));
        GameData.addItemCount(1, -3);
        game().money = 7;
        walkTo(8, 23);
        walkTo(11, 23);
        walkTo(11, 22);                    // pload
        assertEquals("延续读档完成", dialogText());
        assertEquals(1, game().party.size());
        assertEquals(3, GameData.getItem(1).count);
        assertEquals(100, game().money);
    }
}
