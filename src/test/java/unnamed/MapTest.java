/*
 * Checks map play through real key input: walking, scrolling, wall blocking, scene doors, NPC
 * movers, talking, paged dialogs, choices and a script of scene effects. Each test starts a new
 * game and walks the hero onto tiles whose triggers run the scene scripts, then polls the game's
 * private fields until the expected state appears. awaitPage and confirm work as a pair, so FIRE
 * is pressed only once the dialog has stopped revealing its page and each press lands on a page
 * that is fully shown.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MapTest extends GameTestCase {
    /** Waits until the open dialog has shown its page and waits for a key. */
    private void awaitPage() throws Exception {
        waitFor("page shown", () -> !game().dialog.isClosed() && !(Boolean) field(game().dialog, "revealing"), 15000);
    }

    private void confirm() throws Exception {
        awaitPage();
        press(FIRE);
    }

    @Test
    public void heroWalksScrollsAndIsBlockedByWall() throws Exception {
        newGame();
        // The offset is read before walking, so the assertion below shows that the view scrolled
        // with the hero.
        int offsetX = game().stage.offsetX;
        walk(LEFT, 4); // (12,15) -> (9,15), then pen A's wall at x 8
        assertEquals(9, hero().cellX);
        assertEquals(15, hero().cellY);
        assertNotEquals(offsetX, game().stage.offsetX);
    }

    @Test
    public void doorsChangeSceneBothWays() throws Exception {
        newGame();
        walk(UP, 8);
        walk(LEFT, 10);
        step(UP); // trigger (2,6): scene 1 7 17 0
        // The level id, the hero sprite and the unlocked state must all hold before the new
        // position is read.
        waitFor("scene 1", () -> game().stage.levelId == 1 && hero() != null && game().lockCount == 0, 15000);
        assertEquals(7, hero().cellX);
        assertEquals(17, hero().cellY);
        step(DOWN); // trigger (7,18): scene 0 2 7 2
        waitFor("scene 0", () -> game().stage.levelId == 0 && hero() != null && game().lockCount == 0, 15000);
        assertEquals(2, hero().cellX);
        assertEquals(7, hero().cellY);
    }

    @Test
    public void moversMoveTheirNpcs() throws Exception {
        newGame();
        // Sprites 1, 2 and 3 are the standing NPC, the wanderer and the NPC on a fixed path, as
        // scene 0 places them.
        Actor still = game().stage.findSprite(1), wander = game().stage.findSprite(2), serial = game().stage.findSprite(3);
        waitFor("wanderer leaves (5,14)", () -> wander.cellX != 5 || wander.cellY != 14, 15000);
        waitFor("serial NPC walks to (18,12)", () -> serial.cellX == 18 && serial.cellY == 12, 15000);
        // Only cellX is checked on the way back, since this path stays on row 12.
        waitFor("serial NPC walks back to (16,12)", () -> serial.cellX == 16, 15000);
        assertEquals(14, still.cellX);
        assertEquals(21, still.cellY);
    }

    @Test
    public void talkingShowsTheNpcLineWithItsFace() throws Exception {
        newGame();
        walk(DOWN, 6);
        walk(RIGHT, 1); // (13,21), NPC 1 stands at (14,21)
        press(RIGHT);
        String text = dialogText();
        assertTrue(text, text.startsWith("(村长：)你好"));
        // The speaker's face is icon 3, and NPC 1's category 3 marks it as turned to the hero; the
        // wait at the end expects it back at 2 once the dialog closes.
        assertEquals(3, field(game().dialog, "iconId"));
        assertEquals(3, game().stage.findSprite(1).category); // turned to the hero
        assertEquals(13, hero().cellX);
        confirm();
        waitFor("dialog closed and NPC turned back", () -> game().dialog.isClosed() && game().stage.findSprite(1).category == 2, 15000);
    }

    @Test
    public void longTextShowsPageByPage() throws Exception {
        newGame();
        walk(DOWN, 8);
        walk(RIGHT, 2);
        step(UP); // trigger (14,22): a say of two pages
        String text = dialogText();
        awaitPage();
        // The number of characters shown on the first page must equal where the second page
        // starts, which is checked as textStart below.
        int firstPage = (Integer) field(game().dialog, "charsShown");
        assertTrue(firstPage < text.length());
        confirm();
        awaitPage();
        assertEquals(firstPage, field(game().dialog, "textStart"));
        assertEquals(text.length(), field(game().dialog, "charsShown"));
        confirm();
        waitFor("dialog closed", () -> game().dialog.isClosed() && game().lockCount == 0, 15000);
        // 14 wide characters fill a line, so the last of these 29 would start a third line
        game().dialog.open(null, 0, "村里的路很长。沿着北边的小路一直走，可以找到商店、存档点和", null, false);
        awaitPage();
        // Two full lines of 14 fill the first page with 28 characters; the second page holds only
        // the 29th, so charsShown then reaches 29.
        assertEquals(28, field(game().dialog, "charsShown"));
        confirm();
        awaitPage();
        assertEquals(29, field(game().dialog, "charsShown"));
        confirm();
        waitFor("dialog closed", () -> game().dialog.isClosed() && game().lockCount == 0, 15000);
    }

    @Test
    public void choiceTakesTheMatchingBranch() throws Exception {
        newGame();
        walk(UP, 8);
        walk(RIGHT, 2);
        step(DOWN); // trigger (14,8): choose -1 3 请选择奖励 金钱|草药
        assertTrue(dialogText().contains("请选择奖励"));
        int herbs = GameData.getItem(1).count;
        awaitPage();
        // RIGHT moves the choice from the money answer to the herb answer, so cursorPos becomes 1,
        // the herb count rises by one and the money stays at the starting 100.
        press(RIGHT);
        press(FIRE);
        waitFor("notice", () -> "获得草药".equals(field(game().dialog, "text")), 15000);
        assertEquals(1, game().cursorPos);
        assertEquals(herbs + 1, GameData.getItem(1).count);
        assertEquals(100, game().money);
    }

    @Test
    public void sceneEffectCommandsSetTheirState() throws Exception {
        newGame();
        walk(UP, 8);
        walk(RIGHT, 8);
        step(UP); // trigger (20,6): the effects script
        // Each state of the effects script is waited for in turn, because the script runs over
        // time and goes on to the next command.
        waitFor("black with text", () -> field(game(), "blackText") != null && field(game(), "imageName") != null, 15000);
        waitFor("film", () -> (Boolean) field(game(), "filmMode"), 15000);
        waitFor("movie", () -> (Boolean) field(game(), "movieMode"), 15000);
        waitFor("mask", () -> game().maskEnabled && game().maskRadius == 3, 15000);
        waitFor("text", () -> field(game(), "textLines") != null, 15000);
        waitFor("markers", () -> game().markers.size() == 8, 15000);
        waitFor("sprite 40 pushed to (20,3), then on its serial path", () -> game().stage.findSprite(40) != null
                && game().stage.findSprite(40).cellX == 21 && game().stage.findSprite(40).cellY == 3, 15000);
        assertEquals("甲", game().stage.findSprite(40).label);
        assertEquals(17, game().stage.findSprite(41).cellX); // msprite 41 17 3 2
        // Item 5 is already at 99, so the script's gift only brings up the limit notice, and the
        // count is still 99 at the end.
        waitFor("99 cap notice", () -> "该物品已达上限".equals(field(game().dialog, "text")), 15000);
        waitFor("say with a face", () -> ((String) field(game().dialog, "text")).contains("特效测试完毕"), 15000);
        String said = dialogText();
        assertEquals(11, field(game().dialog, "iconId"));
        confirm();
        waitFor("second say", () -> !game().dialog.isClosed() && !said.equals(field(game().dialog, "text")), 15000);
        confirm();
        waitFor("notice", () -> "特效结束".equals(field(game().dialog, "text")), 15000);
        // When the script ends, both test sprites and all markers are gone, 50 money has been
        // added to the starting 100, and the first mission entry now has id 2.
        assertNull(game().stage.findSprite(40));
        assertNull(game().stage.findSprite(41));
        assertEquals(0, game().markers.size());
        assertEquals(99, GameData.getItem(5).count);
        assertEquals(150, game().money);
        assertEquals(2, ((Message) game().missions.elementAt(0)).id);
    }
}
