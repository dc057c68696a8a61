/*
 * Plays whole battles through key presses, reached either by walking the hero onto a map trigger
 * or by pacing until a random encounter starts. Each turn goes through toCommand, which confirms
 * dialogs and drains the battle log, and then command, which picks a menu entry and its
 * sub-entries; this pair repeats until the battle layer 3 is left. Results are then read back from
 * the game's private fields by reflection. A scripted fight refuses flight and, once won, pays
 * money, gives an item and raises a level.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

public class BattleTest extends LaneTestCase {
    private BattleScreen battle() {
        return (BattleScreen) field(game(), "battleUI");
    }

    /**
     * Returns the first unit in the turn ring whose isEnemy flag is set, or null when there is
     * none; the scripted tests face a single slime, so the first enemy is that slime.
     */
    private Fighter enemy() {
        RingBuffer units = (RingBuffer) field(battle(), "units");
        for (int i = 0; i < units.size; i++) {
            if (((Fighter) units.peek(i)).isEnemy) {
                return (Fighter) units.peek(i);
            }
        }
        return null;
    }

    /** Confirms messages and the battle log until a party member may choose a command, or the battle is left. */
    private void toCommand() throws Exception {
        waitFor("a command or the battle's end", () -> {
            // Stops when the battle layer is gone, or when a party member is active with no dialog
            // open, which is the state command needs before it chooses.
            if (layer() != 3 || field(battle(), "activeUnit") != null && game().dialog.isClosed()) {
                return true;
            }
            if (!game().dialog.isClosed() || ((RingBuffer) field(battle(), "battleLog")).size > 0) {
                // When the revive question is open with its cursor on the first answer, the cursor
                // is moved right before FIRE, so a lost fight never starts a paid revive.
                if ("是否复活？".equals(field(game().dialog, "text")) && (Integer) field(game().dialog, "selected") == 0) {
                    press(RIGHT);       // 取消: no paid revive
                }
                press(FIRE);
            }
            // Returning false lets waitFor poll again after 50 ms, so each round confirms at most
            // one message.
            return false;
        }, 20000);
    }

    /** Chooses command i on the horizontal battle menu, then confirms the entries of the lists it opens. */
    private void command(int i, int... downs) throws Exception {
        toCommand();
        assertEquals(3, layer());
        MenuList menu = (MenuList) field(battle(), "menu");
        // Steps toward entry i at most 8 times, so a menu without that entry fails the assertion
        // below instead of looping forever.
        for (int n = 0; n < 8 && menu.getValue(0) != i; n++) {
            press(menu.getValue(0) < i ? RIGHT : LEFT);
        }
        assertEquals(i, menu.getValue(0));
        press(FIRE);
        // Each value in downs moves down that many rows in the list just opened and then confirms;
        // command(1, 0, 0) picks the first skill and then the first target.
        for (int d : downs) {
            press(DOWN, d);
            press(FIRE);
        }
    }

    private void scriptedSlimeFight() throws Exception {
        newGame();
        walkTo(2, 7);
        step(DOWN);
        waitFor("battle", () -> layer() == 3, 5000);
        assertEquals(0, game().battleMode);
    }

    @Test
    public void scriptedFightAttackWinsRewardsAndLevelsUp() throws Exception {
        scriptedSlimeFight();
        Fighter hero = member(0), slime = enemy();
        // The slime starts with 18 in stat row 3, column 0, and the fight below must lower it.
        assertEquals(18, slime.getStatAt(3, 0));
        int herbs = GameData.getItem(1).count;
        while (layer() == 3) {
            command(0, 0);
            toCommand();
        }
        assertTrue(slime.getStatAt(3, 0) < 18);
        assertEquals(1, game().battleResult);
        assertEquals("胜利", dialogText());
        // The 100 starting money plus the 15 this fight pays out.
        assertEquals(100 + 15, game().money);
        assertEquals(herbs + 1, GameData.getItem(1).count);
        assertEquals(2, hero.getStatAt(0, 0));
        assertEquals(110, hero.getStatAt(2, 3));
        assertEquals(35, hero.getStatAt(4, 3));
        assertTrue(java.util.Arrays.toString(hero.skills).contains("41"));
    }

    @Test
    public void skillSpendsMpItemIsUsedUpAndFleeIsRefused() throws Exception {
        scriptedSlimeFight();
        Fighter hero = member(0);
        command(1, 0, 0);           // magic: 治疗术 on the hero
        toCommand();
        // 30 in stat row 5 minus the skill's cost of 5.
        assertEquals(30 - 5, hero.getStatAt(5, 0));
        int herbs = GameData.getItem(1).count;
        command(2, 0, 0);           // item: 草药 on the hero
        toCommand();
        assertEquals(herbs - 1, GameData.getItem(1).count);
        // A refused flee keeps layer 3 open with the hero still the active unit four frames later.
        command(3);                 // flee: not in a scripted fight
        frames(4);
        assertEquals(3, layer());
        assertSame(hero, field(battle(), "activeUnit"));
    }

    @Test
    public void encounterOpensBattleAndFleeLeaves() throws Exception {
        newGame();
        walkTo(2, 7);
        step(UP);
        waitFor("scene 1", () -> game().stage.findSprite(0).cellY == 17, 5000);
        // Paces up and down, at most 40 steps, until a random encounter replaces the map layer 4.
        for (int i = 0; i < 40 && layer() == 4; i++) {
            step(i % 2 == 0 ? UP : DOWN);
        }
        waitFor("battle", () -> layer() == 3, 5000);
        assertEquals(1, game().battleMode);
        // Fleeing can fail, so the loop retries every turn until the battle is left; a
        // battleResult of 0 here differs from the 1 a win leaves.
        while (layer() == 3) {
            command(3);
            toCommand();
        }
        assertEquals(4, layer());
        assertEquals(0, game().battleResult);
    }

    @Test
    public void lossAndClearEndScreensReturnToTitle() throws Exception {
        newGame();
        walkTo(8, 7);
        step(DOWN);                 // stage 0 2 with the party standing
        waitFor("end screen", () -> worldScreen() instanceof EndScreen, 5000);
        // The first end screen carries result 1, and the loss further down leaves result 0.
        assertEquals(1, field(worldScreen(), "result"));
        waitFor("title", () -> title() != null, 30000);
        newGame();
        walkTo(5, 7);
        step(DOWN);                 // the boss fight that cannot be won
        waitFor("battle", () -> layer() == 3, 5000);
        // toCommand runs before each check of the layer, so the condition sees the state after all
        // pending messages; the attacks go on until the party falls.
        for (toCommand(); layer() == 3; toCommand()) {
            command(0, 0);
        }
        waitFor("end screen", () -> worldScreen() instanceof EndScreen, 5000);
        assertEquals(0, field(worldScreen(), "result"));
        assertTrue(member(0).defeated);
        waitFor("title", () -> title() != null, 30000);
    }
}
