/*
 * Runs the game inside MicroEmulator's headless host in the test JVM and gives the tests a small
 * driver for it. launch empties the file record stores and starts a fresh MIDlet; press, step and
 * tap send key and pointer events through the emulator's display access; frames and waitFor block
 * until the game loop has painted or a condition holds. Game state is read straight from private
 * fields through field, so every helper depends on those field names. The input helpers wait for
 * painted frames after pressing and after releasing, so the game's update loop sees both events.
 */
package unnamed;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

import javax.microedition.midlet.MIDlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Config;
import org.microemu.app.Headless;

import engine.GameMIDlet20100909202133359;

/**
 * Starts the MIDlet in MicroEmulator's headless host with the README's arguments, record stores
 * kept in files under a temporary home folder and emptied before each test, and drives it with the device's key codes.
 */
public abstract class GameTestCase {
    /**
     * Key codes as the emulated device reports them: negative numbers for the four arrows, fire
     * and the two soft keys.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT1 = -6, SOFT2 = -7;

    protected MIDlet midlet;
    protected GameCanvas canvas;

    @Before
    public void launch() throws Exception {
        // The home folder moves to a new temporary folder only once per JVM; later tests find
        // rpg-home in the path already and keep the same folder.
        if (!System.getProperty("user.home").contains("rpg-home")) {
            System.setProperty("user.home", Files.createTempDirectory("rpg-home").toString());
        }
        // Deletes every file inside each folder under the config path, so no save from an earlier
        // test survives; a null listing, when there is no config folder yet, skips the loop.
        File[] suites = Config.getConfigPath().listFiles();
        for (int i = 0; suites != null && i < suites.length; i++) {
            for (File store : suites[i].listFiles()) {
                store.delete();
            }
        }
        start();
    }

    @After
    public void shutDown() throws Exception {
        // Stops the game only if it still runs; waiting for it to be destroyed keeps the next
        // test's start from taking the old MIDlet as the current one.
        if (midlet != null && !destroyed()) {
            game().stop();
            waitFor("MIDlet destroyed", this::destroyed, 5000);
        }
    }

    /** Starts the game in the running JVM, with the game's statics as a new VM has them. */
    protected void start() throws Exception {
        // Without these resets a second test in the same JVM would inherit the first test's
        // started flags, sound settings and loaded data.
        GameCanvas.started = false;
        GameCanvas.volumeLevel = 2;
        GameCanvas.soundOn = true;
        MenuScreen.started = false;
        GameData.clearAll();
        FaceCache.clearFaceCache();
        // The previous MIDlet is kept so the wait below can tell the new instance apart from a
        // leftover one.
        MIDlet before = MIDletBridge.getCurrentMIDlet();
        // Launches on a 240 by 320 resizable device, using the system class loader, the properties
        // of the built JAD and file-backed record stores; the waits below poll until the MIDlet,
        // its canvas and the title appear.
        Headless.main(new String[] {"--resizableDevice", "240", "320", "--appclassloader", "system",
                "--propertiesjad", new File("target/classes/game.jad").getAbsolutePath(), "--rms", "file",
                GameMIDlet20100909202133359.class.getName()});
        waitFor("MIDlet started", () -> MIDletBridge.getCurrentMIDlet() != before
                && MIDletBridge.getCurrentMIDlet() != null, 10000);
        midlet = MIDletBridge.getCurrentMIDlet();
        // The assignment inside the condition stores the canvas once gameScreen is set; until then
        // field returns null and polling goes on.
        waitFor("canvas", () -> (canvas = (GameCanvas) field(midlet, "gameScreen")) != null, 10000);
        waitFor("title menu", () -> title() != null, 30000);
        // switchLayer releases all keys right after the title is set up
        frames(1);
    }

    protected GameEngine game() {
        return (GameEngine) field(canvas, "gameScene");
    }

    protected boolean destroyed() {
        // Counts as destroyed only when both hold: the canvas's alive flag is off and the emulator
        // no longer reports this MIDlet as current.
        return !(Boolean) field(canvas, "alive") && MIDletBridge.getCurrentMIDlet() != midlet;
    }

    /** The active layer: 0 world (intro, title, end), 1 menu, 2 shop, 3 battle, 4 map. */
    protected int layer() {
        // Gives -1 while no game scene exists yet, as during start-up.
        return game() == null ? -1 : (Integer) field(game(), "activeLayer");
    }

    protected Object worldScreen() {
        Object switcher = field(game(), "worldUI");
        // The world screen counts only while layer 0 is active; any other layer gives null even if
        // the switcher still holds a screen.
        return layer() == 0 ? field(switcher, "current") : null;
    }

    protected MenuScreen title() {
        Object screen = game() == null ? null : worldScreen();
        return screen instanceof MenuScreen ? (MenuScreen) screen : null;
    }

    /** Waits for the MIDlet to be destroyed, then starts it again. */
    protected void restart() throws Exception {
        waitFor("MIDlet destroyed", this::destroyed, 5000);
        start();
    }

    /** Answers the sound prompt that opens the first title menu. */
    protected void answerSoundPrompt() throws Exception {
        // start resets started to false, so the prompt has to be answered after every launch; up
        // to five presses are tried before the assertion fails.
        for (int i = 0; i < 5 && !MenuScreen.started; i++) {
            press(FIRE);
            try {
                waitFor("sound prompt answered", () -> MenuScreen.started, 3000);
            } catch (AssertionError missed) {
                // the press fell between two updates of a busy frame; press again
            }
        }
        assertTrue(MenuScreen.started);
    }

    protected MenuList titleList() {
        return (MenuList) field(title(), "optionList");
    }

    /** Moves the title menu's cursor to an entry and confirms it. */
    protected void chooseTitleEntry(int index) throws Exception {
        answerSoundPrompt();
        MenuList list = titleList();
        // Moves down or up toward index, giving up after 8 presses so a missing entry fails the
        // assertion.
        for (int i = 0; i < 8 && list.getValue(0) != index; i++) {
            press(list.getValue(0) < index ? DOWN : UP);
        }
        assertEquals(index, list.getValue(0));
        press(FIRE);
    }

    /** Starts a new game from the title and waits for the hero on the first map. */
    protected void newGame() throws Exception {
        chooseTitleEntry(0);
        // Also waits for lockCount to reach 0, the state every test treats as the hero being free
        // to move.
        waitFor("hero on the map", () -> layer() == 4 && hero() != null && game().lockCount == 0, 10000);
    }

    protected Fighter member(int index) {
        return (Fighter) game().party.elementAt(index);
    }

    protected Actor hero() {
        // Sprite 0 on the stage is the hero.
        return game().stage.findSprite(0);
    }

    /** Holds a direction key until the hero has left his tile (or is blocked), then lets go. */
    protected void step(int key) throws Exception {
        Actor hero = hero();
        // The start tile is saved so a finished move still counts even if moving has gone false
        // again before the first poll.
        int x = hero.cellX, y = hero.cellY;
        DisplayAccess display = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
        display.keyPressed(key);
        try {
            // The hero gets only 500 ms to start moving; a timeout means the way is blocked and is
            // not treated as an error.
            waitFor("step", () -> hero.moving || hero.cellX != x || hero.cellY != y, 500);
        } catch (AssertionError blocked) {
            // a wall or a sprite is in the way
        } finally {
            display.keyReleased(key);
        }
        // Waits for the move to finish, then one more frame, so the next key goes to a hero at
        // rest.
        waitFor("step ends", () -> !hero.moving, 2000);
        frames(1);
    }

    protected void walk(int key, int steps) throws Exception {
        for (int i = 0; i < steps; i++) {
            step(key);
        }
    }

    /** Waits for a dialog or notice to open and returns its text. */
    protected String dialogText() throws Exception {
        waitFor("dialog", () -> !game().dialog.isClosed(), 5000);
        return (String) field(game().dialog, "text");
    }

    /** Holds a key for two painted frames and 150 ms, as a person's short press, then lets go. */
    protected void press(int keyCode) {
        DisplayAccess display = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
        display.keyPressed(keyCode);
        // The 150 ms sleep and two frames keep the key down across at least two updates, and the
        // two frames after release let the game see the key let go before any next press.
        sleep(150);
        frames(2);
        display.keyReleased(keyCode);
        frames(2);
    }

    /** Waits until the game loop has painted n more frames. */
    protected void frames(int n) {
        for (int i = 0; i < n; i++) {
            // Each frame waits at most 10 seconds and then moves on without failing, so a stalled
            // game loop slows a test instead of hanging it.
            int frame = (Integer) field(canvas, "frameCount");
            long end = System.currentTimeMillis() + 10000;
            while ((Integer) field(canvas, "frameCount") == frame && System.currentTimeMillis() < end) {
                sleep(5);
            }
        }
    }

    protected void press(int keyCode, int times) {
        for (int i = 0; i < times; i++) {
            press(keyCode);
        }
    }

    protected void tap(int x, int y) {
        DisplayAccess display = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
        display.pointerPressed(x, y);
        // Unlike press there is no 150 ms hold: two frames down, then two frames up.
        frames(2);
        display.pointerReleased(x, y);
        frames(2);
    }

    protected interface Condition {
        boolean holds() throws Exception;
    }

    /**
     * Polls every 50 ms until the condition holds; a RuntimeException thrown by the condition,
     * such as a missing field during start-up, counts as not yet. The condition is checked once
     * more before the deadline is tested, so with millis 5000 there are about 100 polls before the
     * AssertionError naming what.
     */
    protected static void waitFor(String what, Condition condition, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            try {
                if (condition.holds()) {
                    return;
                }
            } catch (RuntimeException e) {
                // not ready yet
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            sleep(50);
        }
    }

    protected static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // An interrupt is rethrown unchecked, so an interrupted test ends instead of sleeping
            // on.
            throw new RuntimeException(e);
        }
    }

    /**
     * Looks the field up only on the object's own runtime class and not on its superclasses, so
     * inherited fields fail; every failure becomes a RuntimeException, which waitFor treats as not
     * ready yet.
     */
    protected static Object field(Object owner, String name) {
        try {
            Field field = owner.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }
}
