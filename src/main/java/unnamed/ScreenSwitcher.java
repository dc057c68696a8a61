/*
 * Delegates update and paint to one child screen, chosen on activation from the inherited state
 * value: 0 makes an IntroScreen, 1 a MenuScreen and 2 an EndScreen.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class ScreenSwitcher extends BaseScreen {
    private BaseScreen current;

    public ScreenSwitcher(GameEngine owner) {
        super(owner);
    }

    @Override
    public final void update() {
        if (current != null) {
            current.update();
        }
    }

    @Override
    public final void paint(Graphics g) {
        if (current != null) {
            current.paint(g);
        }
    }

    @Override
    public final void onActiveChanged(boolean active) {
        if (active) {
            switch (state) {
                case 0:
                    current = new IntroScreen(owner);
                    break;
                case 1:
                    current = new MenuScreen(owner);
                    break;
                case 2:
                    current = new EndScreen(owner);
                    break;
            }
            // The child is activated right after it is created. On deactivation it is deactivated
            // and dropped, so each activation builds a fresh screen.
            current.onActiveChanged(true);
        } else {
            current.onActiveChanged(false);
            current = null;
            System.gc();
        }
    }
}
