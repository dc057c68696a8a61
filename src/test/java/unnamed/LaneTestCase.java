/*
 * Adds map navigation to the game driver: walkTo reaches a tile by single steps, enterNorthTrigger
 * reaches a trigger by way of row 7, and closeDialog confirms the open dialog and waits until it
 * is closed.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

/** Helpers of the shop, menu, save and battle tests: walks along the lanes of scene 0. */
public abstract class LaneTestCase extends GameTestCase {
    /** Walks rows first, then columns, stepping until the hero stands on (x,y). */
    void walkTo(int x, int y) throws Exception {
        // Each axis gets at most 40 steps, so a blocked path ends the loop and the assertions
        // below report the tile actually reached.
        for (int i = 0; i < 40 && hero().cellY != y; i++) {
            step(hero().cellY > y ? UP : DOWN);
        }
        for (int i = 0; i < 40 && hero().cellX != x; i++) {
            step(hero().cellX > x ? LEFT : RIGHT);
        }
        assertEquals(x, hero().cellX);
        assertEquals(y, hero().cellY);
    }

    /** From the new-game start along the north lane (row 7) onto the trigger above (dy -1) or below (dy 1). */
    void enterNorthTrigger(int x, int dy) throws Exception {
        walkTo(x, 7);
        walkTo(x, 7 + dy);
    }

    void closeDialog() throws Exception {
        press(FIRE);
        waitFor("dialog closed", () -> game().dialog.isClosed(), 3000);
    }
}
