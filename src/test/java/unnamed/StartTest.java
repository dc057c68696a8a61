/*
 * Checks that starting the game lands on the title menu at layer 0.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest extends GameTestCase {
    @Test
    public void reachesTitleMenu() throws Exception {
        assertEquals(0, layer());
    }
}
