/*
 * Exercises the SMS payment prompts and a few canvas behaviours. A map trigger, the revive offer
 * after a lost fight and the level-cap offer after a win each open the payment dialog. The tests
 * answer that dialog so that sending fails or is cancelled, then check that nothing was unlocked
 * or counted. Pause, resume and touch hotspots are checked at the end. The dialog helpers press
 * FIRE inside their polling conditions, so each poll may send one key until the awaited state
 * appears.
 */
package unnamed;

import static org.junit.Assert.*;

import java.lang.reflect.Field;

import org.junit.Test;
import org.microemu.MIDletBridge;

import com.zenravio.lib.PayDialog;
import com.zenravio.lib.SMSLib;

public class PayTest extends GameTestCase {
    /**
     * The null owner reads a static field, here one of the payment dialog class's private statics.
     */
    private static Object staticField(Class<?> owner, String name) throws Exception {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }

    private String payText() throws Exception {
        return ((String) staticField(PayDialog.class, "text")).trim();
    }

    /** Answers the SMS confirm dialog with SOFT2 (confirm: sending fails) or SOFT1 (cancel), then dismisses it. */
    private void answerPayDialog(int key) throws Exception {
        waitFor("pay dialog", SMSLib::inPay, 5000);
        assertEquals("【测试】信息费共计2元，发送2条短信，1元/条（不含通讯费）。【结束】", payText());
        press(key);
        // Only confirming shows a failure text, and it must appear before the loop below dismisses
        // the dialog.
        if (key == SOFT2) {
            waitFor("sending fails", () -> payText().startsWith("发送失败"), 5000);
        }
        waitFor("pay ends", () -> {
            if (SMSLib.inPay()) {
                press(FIRE);
            }
            return !SMSLib.inPay();
        }, 20000);
    }

    /** Confirms the open dialog until it closes or another one replaces it. */
    private void closeDialog() throws Exception {
        // The text is compared by reference: a new dialog with an equal string still counts as a
        // replacement, and once the text changes the wait ends without another press.
        Object text = dialogText();
        waitFor("dialog closed", () -> {
            if (!game().dialog.isClosed() && field(game().dialog, "text") == text) {
                press(FIRE);
            }
            return game().dialog.isClosed() || field(game().dialog, "text") != text;
        }, 5000);
    }

    /** Confirms the battle's messages and commands (attacks) until a dialog shows the text. */
    private void fightUntil(String text) throws Exception {
        waitFor(text, () -> {
            // FIRE is pressed only during the battle and only before the wanted text shows, so the
            // caller finds the matching dialog still open.
            if (layer() == 3 && !text.equals(field(game().dialog, "text"))) {
                press(FIRE);
            }
            return text.equals(field(game().dialog, "text"));
        }, 20000);
    }

    @Test
    public void scriptPaymentEndsUnpaidConfirmedOrCancelled() throws Exception {
        newGame();
        walk(DOWN, 8);
        walk(LEFT, 10);
        step(UP);                               // payment 0 2 0 at (2,22)
        answerPayDialog(SOFT2);
        assertEquals("付费失败", dialogText());
        // An unsent payment leaves the paid state false, the stored balance at zero and both
        // counters at 0, in memory and in the record store.
        assertFalse(SmsPayment.isPaid());
        assertEquals("0", PayDialog.loadString("balance"));
        assertEquals(0, game().verifyCounter + game().limitCounter);
        assertEquals(0, GameUtil.loadIntRecord("verify") + GameUtil.loadIntRecord("limit"));
        closeDialog();
        // Stepping off the trigger and back on runs the payment script a second time, and this
        // time it is cancelled.
        step(DOWN);
        step(UP);
        answerPayDialog(SOFT1);
        assertEquals("付费失败", dialogText());
        assertEquals(0, game().limitCounter);
    }

    @Test
    public void reviveStaysLockedWhenUnpaid() throws Exception {
        newGame();
        walk(UP, 8);
        walk(LEFT, 7);
        step(DOWN);                             // the boss at (5,8) wipes the party
        fightUntil(GameData.messages[0]);      // the revive offer
        closeDialog();
        assertEquals("是否复活？", dialogText());
        closeDialog();                          // 复活
        answerPayDialog(SOFT2);
        Fighter hero = (Fighter) game().party.elementAt(0);
        // A failed revive payment brings back the same offer, and the hero stays defeated.
        assertEquals(GameData.messages[0], dialogText());
        assertTrue(hero.defeated);
        closeDialog();
        assertEquals("是否复活？", dialogText());
        // RIGHT moves to the cancel answer, so no payment dialog opens and the battle goes on to
        // the end screen.
        press(RIGHT);
        closeDialog();                          // 取消
        frames(4);
        assertFalse(SMSLib.inPay());
        waitFor("end screen", () -> {
            if (layer() == 3) {
                press(FIRE);
            }
            return worldScreen() instanceof EndScreen;
        }, 20000);
        assertTrue(hero.defeated);
        assertEquals(0, game().limitCounter);
    }

    @Test
    public void capBreakStaysLockedWhenUnpaid() throws Exception {
        newGame();
        walk(UP, 8);
        step(LEFT);
        Fighter hero = (Fighter) game().party.elementAt(0);
        // Twenty passes over the level-up trigger would raise a level-1 hero to 21, yet the
        // assertion below expects the level to stop at 20.
        for (int level = 2; level <= 21; level++) {
            step(DOWN);                         // levelup 1 at (11,8)
            waitFor("level-up notices", () -> {
                if (!game().dialog.isClosed()) {
                    press(FIRE);
                }
                return game().dialog.isClosed() && game().lockCount == 0;
            }, 10000);
            step(UP);
        }
        assertEquals(20, hero.getStatAt(0, 0));
        // GameUtil's random source is swapped by reflection for one whose nextInt always returns
        // 4.
        Field random = GameUtil.class.getDeclaredField("random");
        random.setAccessible(true);
        random.set(null, new java.util.Random() {
            @Override
            public int nextInt() {
                return 4;                       // hits land, and the 1-in-4 cap-break offer comes
            }
        });
        walk(LEFT, 9);
        step(DOWN);                             // the slime at (2,8)
        fightUntil(GameData.messages[2]);      // the cap-break offer
        closeDialog();
        assertEquals("是否突破？", dialogText());
        closeDialog();                          // 突破
        answerPayDialog(SOFT2);
        assertEquals("缴费失败", dialogText());
        // When the cap-break payment fails, flag 4 stays off and the level stays at 20.
        assertFalse(GameData.getFlag(4));
        assertEquals(20, hero.getStatAt(0, 0));
    }

    @Test
    public void pauseShowsPauseScreenAndFireResumes() throws Exception {
        newGame();
        // pauseApp through the emulator sets the canvas's paused flag, and a key sent while paused
        // must not show as held in the touch key state.
        MIDletBridge.getMIDletAccess(midlet).pauseApp();
        assertTrue((Boolean) field(canvas, "paused"));
        canvas.keyPressed(RIGHT);
        assertFalse(TouchControls.isKeyPressed(5));
        // Resuming through startApp leaves the pause screen up for at least the 500 ms below; only
        // FIRE leaves it.
        MIDletBridge.getMIDletAccess(midlet).startApp();
        int x = hero().cellX;
        sleep(500);
        assertTrue((Boolean) field(canvas, "paused"));
        press(FIRE);
        waitFor("resumed", () -> !(Boolean) field(canvas, "paused"), 3000);
        step(RIGHT);
        assertEquals(x + 1, hero().cellX);
    }

    @Test
    public void tapOnHotspotActsAsKeyAndElsewhereDoesNothing() throws Exception {
        newGame();
        int x = hero().cellX, y = hero().cellY;
        tap(120, 150);                          // the map, no hotspot
        // Eight frames after the tap on an empty spot give a wrongly started step time to show
        // before the position is checked.
        frames(8);
        assertEquals(x, hero().cellX);
        tap(187, 300);                          // the right-arrow hotspot
        waitFor("step", () -> !hero().moving && hero().cellX == x + 1, 3000);
        assertEquals(y, hero().cellY);
    }
}
