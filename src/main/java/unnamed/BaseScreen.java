/*
 * Abstract screen base tied to a GameEngine owner: subclasses implement update and paint and may
 * override the empty hooks to filter menu levels or draw parts and items themselves, while
 * setActive changes activation.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public abstract class BaseScreen {

    public boolean active;
    public int state;
    public boolean enabled = true;
    public GameEngine owner;


    public BaseScreen(GameEngine owner) {
        this.owner = owner;
    }


    public abstract void update();


    public abstract void paint(Graphics graphics);


    public void drawItemSuffix(Graphics graphics, int level, Object item, int x, int y) {
    }


    public void onActiveChanged(boolean active) {
    }


    /**
     * onActiveChanged fires only when the flag actually flips; state is stored on every call, even
     * when the flag is unchanged.
     */
    public final void setActive(boolean active, int state) {
        if (this.active != active) {
            this.active = active;
            onActiveChanged(active);
        }
        this.state = state;
        System.gc();
    }


    /**
     * By default every menu level is accepted. Subclasses override this to filter levels.
     */
    public boolean accepts(int level) {
        return true;
    }


    public boolean drawPart(Graphics graphics, int level) {
        return false;
    }


    public boolean drawItem(Graphics graphics, int level, Object item, int index, int x, int y) {
        return false;
    }
}
