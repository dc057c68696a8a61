package unnamed;

/** Helpers of the shop, menu and save tests: a fresh start per test and walks along the lanes of scene 0. */
public abstract class LaneTestCase extends GameTestCase {
    /**
     * Clears the statics a new VM would not have: movers registered first win, so a second start in
     * this JVM would keep the old engine's WallFollower and never run the new map's triggers; and
     * MicroEmulator keeps the first start's home folder, so record stores would outlive the test.
     */
    static void freshVm() throws Exception {
        java.lang.reflect.Field home = org.microemu.app.Config.class.getDeclaredField("meHome");
        home.setAccessible(true);
        home.set(null, null);
        GameData.clearAll();
        GameCanvas.running = false;
        GameCanvas.level = 2;
        GameCanvas.soundOn = true;
        MenuScreen.started = false;
    }

    @Override
    public void launch() throws Exception {
        freshVm();
        super.launch();
    }

    @Override
    protected void restart() throws Exception {
        waitFor("MIDlet destroyed", this::destroyed, 5000);
        freshVm();
        super.restart();
    }

    /** Under load the first press can come before the prompt takes keys; it is pressed again. */
    @Override
    protected void answerSoundPrompt() throws Exception {
        for (int i = 0; i < 3 && !MenuScreen.started; i++) {
            press(FIRE);
            try {
                waitFor("sound prompt answered", () -> MenuScreen.started, 3000);
            } catch (AssertionError notYet) {
                // pressed again below
            }
        }
    }

    /** Walks rows first, then columns, stepping until the hero stands on (x,y). */
    void walkTo(int x, int y) throws Exception {
        for (int i = 0; i < 40 && hero().pixelY != y; i++) {
            step(hero().pixelY > y ? UP : DOWN);
        }
        for (int i = 0; i < 40 && hero().pixelX != x; i++) {
            step(hero().pixelX > x ? LEFT : RIGHT);
        }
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
