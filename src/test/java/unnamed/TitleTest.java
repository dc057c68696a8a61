/*
 * Exercises each title menu entry in the emulator: new game, continue with and without a save,
 * volume and connection settings, the help and about pages, the more-games entry and exit.
 * Settings tests change a value, leave through entry 6 and restart to show the value was kept. A
 * static listener collects the text of every host message so the more-games test can look for the
 * address handed to the host.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;
import org.microemu.app.ui.Message;

public class TitleTest extends GameTestCase {
    /**
     * Shared by all tests in the class and never cleared, so it also holds messages from earlier
     * tests.
     */
    private static final Vector<String> hostMessages = new Vector<>();

    static {
        // Registered once, when the class is initialized.
        Message.addListener((level, title, text, throwable) -> hostMessages.add(text));
    }

    @Test
    public void newGameReachesTheMapWithTheHero() throws Exception {
        newGame();
        assertEquals(1, game().party.size());
        assertEquals(0, game().sceneId);
        int x = hero().cellX;
        // One step RIGHT must move the hero exactly one cell along x.
        step(RIGHT);
        assertEquals(x + 1, hero().cellX);
    }

    @Test
    public void continueWithoutASaveShowsTheError() throws Exception {
        chooseTitleEntry(1);
        assertEquals("无效存档", dialogText());
        assertEquals(0, layer());
        // The party stays empty, showing nothing was loaded.
        assertEquals(0, game().party.size());
    }

    @Test
    public void continueEntersTheSceneSavedByTheGame() throws Exception {
        newGame();
        // Eight steps up, four left and one more up reach the save trigger, so the continued game
        // puts the hero at (8, 6).
        walk(UP, 8);
        walk(LEFT, 4);
        step(UP);
        assertEquals("存档成功", dialogText());
        game().stop();
        restart();
        chooseTitleEntry(1);
        waitFor("saved scene", () -> layer() == 4 && hero() != null, 10000);
        assertEquals(0, game().sceneId);
        assertEquals(8, hero().cellX);
        assertEquals(6, hero().cellY);
        assertEquals(1, game().party.size());
    }

    @Test
    public void volumeChangeSurvivesARestart() throws Exception {
        chooseTitleEntry(2);
        // The settings entry opens list 3 on value 2; two UP presses and FIRE set volumeLevel to
        // 0.
        assertEquals(3, titleList().getListId(titleList().depth));
        assertEquals(2, titleList().getValue(titleList().depth));
        press(UP, 2);
        press(FIRE);
        assertEquals(0, GameCanvas.volumeLevel);
        frames(2);
        // Entry 6 exits the game before the restart reads the setting back.
        chooseTitleEntry(6);
        restart();
        assertEquals(0, GameCanvas.volumeLevel);
        // Changing the volume must not turn sound off.
        assertTrue(GameCanvas.soundOn);
    }

    @Test
    public void connectionChangeSurvivesARestart() throws Exception {
        chooseTitleEntry(3);
        // List 4 starts on value 1; one UP and FIRE turn soundOn off while the volume stays 2.
        assertEquals(4, titleList().getListId(titleList().depth));
        assertEquals(1, titleList().getValue(titleList().depth));
        press(UP);
        press(FIRE);
        assertFalse(GameCanvas.soundOn);
        frames(2);
        chooseTitleEntry(6);
        restart();
        assertFalse(GameCanvas.soundOn);
        assertEquals(2, GameCanvas.volumeLevel);
    }

    @Test
    public void helpAndAboutPagesOpenAndScroll() throws Exception {
        chooseTitleEntry(4);
        assertEquals(2, titleList().getListId(titleList().depth));
        press(DOWN, 3);
        // A negative scrollOffset after three DOWN presses shows the help text moved; FIRE then
        // returns to depth 0.
        assertTrue((Integer) field(title(), "scrollOffset") < 0);
        press(FIRE);
        frames(2);
        assertEquals(0, titleList().depth);
        chooseTitleEntry(7);
        assertEquals(5, titleList().getListId(titleList().depth));
        press(DOWN, 3);
        // The about page scrolls through scrollOffsetX instead.
        assertTrue((Integer) field(title(), "scrollOffsetX") < 0);
    }

    @Test
    public void moreGamesHandsTheAddressToTheHostAndStaysOnTheTitle() throws Exception {
        chooseTitleEntry(5);
        waitFor("host shows the address", () -> hostMessages.toString().contains("http://localhost/"), 5000);
        frames(4);
        // After the host call the game must still be on the title and not destroyed.
        assertEquals(0, layer());
        assertFalse(destroyed());
    }

    @Test
    public void exitDestroysTheMIDlet() throws Exception {
        chooseTitleEntry(6);
        // Passes only if destroyed turns true before the wait runs out.
        waitFor("MIDlet destroyed", this::destroyed, 5000);
    }
}
