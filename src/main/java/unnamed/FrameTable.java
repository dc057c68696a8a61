/*
 * Maps each actor's category*100+variant key to a frame row, and uses that row both to draw the
 * actor's current frame and to step its frame counter. The constructor fills the table from a
 * fixed set per layout name, eight rows covering categories 0 to 3 and variants 0 and 1; an
 * unknown layout leaves the table empty, so drawFrame and advance do nothing. Actor calls advance
 * on each update and drawFrame on each draw, and both work on the actor's frameIndex, frameTick
 * and frameStep fields.
 */
package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;

// FrameTable: the animation table for one sprite layout.
// Each entry is { category, variant, frameCount, firstFrame, pingPong }, keyed by ItemRef(category * 100 + variant).
public final class FrameTable {
    private Hashtable frames = new Hashtable();
    public String layout;

    public FrameTable(String layout) {
        this.layout = layout;
        if (layout.equals("1*1*1")) {
            this.addFrame(new short[]{0, 0, 1, 0, 0});
            this.addFrame(new short[]{1, 0, 1, 0, 0});
            this.addFrame(new short[]{2, 0, 1, 0, 0});
            this.addFrame(new short[]{3, 0, 1, 0, 0});
            this.addFrame(new short[]{0, 1, 1, 0, 0});
            this.addFrame(new short[]{1, 1, 1, 0, 0});
            this.addFrame(new short[]{2, 1, 1, 0, 0});
            this.addFrame(new short[]{3, 1, 1, 0, 0});
        } else if (layout.equals("1*1*2")) {
            this.addFrame(new short[]{0, 0, 2, 0, 0});
            this.addFrame(new short[]{1, 0, 2, 0, 0});
            this.addFrame(new short[]{2, 0, 2, 0, 0});
            this.addFrame(new short[]{3, 0, 2, 0, 0});
            this.addFrame(new short[]{0, 1, 2, 0, 0});
            this.addFrame(new short[]{1, 1, 2, 0, 0});
            this.addFrame(new short[]{2, 1, 2, 0, 0});
            this.addFrame(new short[]{3, 1, 2, 0, 0});
        } else if (layout.equals("4*1*1")) {
            this.addFrame(new short[]{0, 0, 1, 0, 0});
            this.addFrame(new short[]{1, 0, 1, 1, 0});
            this.addFrame(new short[]{2, 0, 1, 2, 0});
            this.addFrame(new short[]{3, 0, 1, 3, 0});
            this.addFrame(new short[]{0, 1, 1, 0, 0});
            this.addFrame(new short[]{1, 1, 1, 1, 0});
            this.addFrame(new short[]{2, 1, 1, 2, 0});
            this.addFrame(new short[]{3, 1, 1, 3, 0});
        } else if (layout.equals("4*2*2")) {
            this.addFrame(new short[]{0, 0, 2, 0, 0});
            this.addFrame(new short[]{1, 0, 2, 2, 0});
            this.addFrame(new short[]{2, 0, 2, 4, 0});
            this.addFrame(new short[]{3, 0, 2, 6, 0});
            this.addFrame(new short[]{0, 1, 2, 0, 0});
            this.addFrame(new short[]{1, 1, 2, 2, 0});
            this.addFrame(new short[]{2, 1, 2, 4, 0});
            this.addFrame(new short[]{3, 1, 2, 6, 0});
        } else if (layout.equals("4*2*3")) {
            // Variant 0 shows the middle frame of each three-frame group as a still (frames 1, 4,
            // 7, 10); variant 1 ping-pongs through the three frames of that group.
            this.addFrame(new short[]{0, 0, 1, 1, 0});
            this.addFrame(new short[]{1, 0, 1, 4, 0});
            this.addFrame(new short[]{2, 0, 1, 7, 0});
            this.addFrame(new short[]{3, 0, 1, 10, 0});
            this.addFrame(new short[]{0, 1, 3, 0, 1});
            this.addFrame(new short[]{1, 1, 3, 3, 1});
            this.addFrame(new short[]{2, 1, 3, 6, 1});
            this.addFrame(new short[]{3, 1, 3, 9, 1});
        }
    }

    private void addFrame(short[] data) {
        // Same formula as Actor.resetAnimation, so the actor's state key finds this row.
        ItemRef key = new ItemRef(data[0] * 100 + data[1]);
        this.frames.put(key, data);
    }

    public final void drawFrame(Graphics g, int screenX, int screenY, Actor actor) {
        short[] data = (short[]) this.frames.get(actor.state);
        SpriteSheet sheet = GameData.getMedia(actor.imageName);
        if (data == null || sheet == null) return;
        // The 1*1*1 layout shows the fixed frame given by frameDelay.
        int frameIndex = this.layout.equals("1*1*1") ? actor.frameDelay - 1 : data[3] + actor.frameIndex;
        // Centres the frame on a 16 px tile and aligns its bottom with the tile's bottom: a 24x32
        // frame is drawn 4 px left and 16 px up.
        sheet.drawFrame(g, frameIndex, screenX - (sheet.getFrameWidth() - 16) / 2, screenY - sheet.getFrameHeight() + 16);
    }

    public final void advance(Actor actor) {
        short[] data = (short[]) this.frames.get(actor.state);
        if (data == null || data[2] <= 1) return; // frame count <=1 doesn't animate
        actor.frameTick++;
        // The frame moves on every frameDelay-th call; with a delay of 1 or less it moves on every
        // call.
        if (actor.frameTick < actor.frameDelay) return;
        actor.frameTick = 0;
        actor.frameIndex += actor.frameStep;
        // With 3 frames the index runs 0, 1, 2, 1, 0, 1, ...: reaching the last frame turns the
        // step to -1, and reaching 0 turns it back to +1.
        if (data[4] != 0) { // ping-pong
            if (actor.frameIndex >= data[2] - 1) {
                actor.frameIndex = (byte) (data[2] - 1);
                actor.frameStep = -1;
            }
            if (actor.frameIndex > 0) return;
            actor.frameIndex = 0;
        } else if (actor.frameIndex >= data[2]) {
            actor.frameIndex = 0;
        }
        actor.frameStep = 1;
    }
}
