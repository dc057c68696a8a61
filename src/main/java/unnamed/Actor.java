/*
 * Holds one map entity's pixel position (tile × 16), facing, animation state and the tile map it
 * stands on, and drives it each frame through a SpriteMover and a FrameTable. resetAnimation keeps
 * the state key equal to category*100+variant, which FrameTable uses to pick the frame row, so
 * every change of facing, variant or table goes through it. setMap must run before restoreTile or
 * moveTo, since both write mapData, and a mover must be set before setMap or moveTo call
 * placeSprite. update runs the mover first, then the animation.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

// Actor: a map entity with a position, facing, sprite animation and an optional mover.
public final class Actor {
    public int spriteId;
    public String label;
    /**
     * Pixel position of the tile's top-left corner; the tile coordinate is this divided by 16, as
     * setMover computes it.
     */
    public int pixelXBase;
    public int pixelYBase;
    public short cellX;
    public short cellY;
    /**
     * Tile recorded by setMover; WanderMover keeps walks within moveRange tiles of it along the
     * axis of travel.
     */
    public short homeX;
    public short homeY;
    public byte direction;
    public byte stepSize;
    public byte frameDelay;
    public String imageName;
    public byte moveRange;
    /**
     * Animation row 0 to 3. setCategory drops other values, so a direction of 4, which WanderMover
     * uses for idling, keeps the last facing row.
     */
    public byte category;
    private byte variant;
    private FrameTable animation;
    public byte frameIndex;
    public byte frameTick;
    public byte[] mapData;
    public int mapWidth;
    public int mapHeight;
    public boolean passThrough;
    public RingBuffer commandQueue;
    public boolean detached;
    public boolean backwardPending;
    public Object[] attributes;
    public byte savedDirection;
    public boolean autoWalk;
    public boolean stepHandled;
    public boolean moving;
    public byte moveDistance;
    public short savedTile;
    public short frameOffset;
    public short occupiedX;
    public short occupiedY;
    public short spanX;
    public short spanY;
    public short drawOffsetX;
    public short drawOffsetY;
    public boolean drawable = true;
    public boolean collidable = true;
    public boolean moverEnabled = true;
    /**
     * Either +1 or -1; FrameTable.advance sets -1 while a ping-pong row runs backwards.
     */
    public byte frameStep = 1;
    /**
     * Lookup key into the FrameTable; its index is category*100+variant, for example 201 for
     * category 2 and variant 1.
     */
    public ItemRef state = new ItemRef();
    private SpriteMover mover;
    public boolean eventPending;
    public byte eventFacing;
    public byte prevDirection;

    /**
     * Tiles are 16 px. For the "1*1*1" layout, stepSize and frameDelay are used as given;
     * otherwise they index DeviceConfig tables and must be within range.
     */
    public Actor(int spriteId, String label, int tx, int ty, byte dir,
                 byte variant, byte stepSize, byte frameDelay, FrameTable animation,
                 String imageName, SpriteMover mover, RingBuffer queue,
                 byte moveRange, Object[] attributes) {
        this.spriteId = spriteId;
        this.label = label;
        this.pixelXBase = tx * 16;
        this.pixelYBase = ty * 16;
        this.direction = dir;
        // category starts at 0, so for dir 0 this returns early; setAnimation below resets the key
        // anyway, so state ends up correct in both cases.
        this.setCategory(dir);
        this.setVariant(variant);
        this.setAnimation(animation);
        // animation must be non-null here, since its layout is read without a check.
        if (animation.layout.equals("1*1*1")) {
            this.stepSize = stepSize;
            this.frameDelay = frameDelay;
        } else {
            this.stepSize = DeviceConfig.stepSizes[stepSize];
            this.frameDelay = DeviceConfig.frameDelays[frameDelay];
        }
        this.imageName = imageName;
        // Must run after pixelXBase and pixelYBase are set, because it records the current tile as
        // homeX/homeY, which WanderMover treats as home.
        this.setMover(mover);
        this.setCommandQueue(queue);
        this.moveRange = moveRange;
        this.attributes = attributes;
        this.mover = mover;
    }

    private void resetAnimation() {
        this.state.index = this.category * 100 + this.variant;
        // A new row always starts at frame 0 moving forward, never in the middle of a ping-pong.
        this.frameIndex = 0;
        this.frameStep = 1;
    }

    public final void restoreTile() {
        // Needs setMap first. cellX/cellY index a map cell, and the cast keeps only the low
        // 8 bits of savedTile.
        this.mapData[this.cellY * this.mapWidth + this.cellX] = (byte) this.savedTile;
    }

    public final void setCategory(byte newCategory) {
        // Repeating the current value returns early so the running cycle is not restarted; values
        // outside 0 to 3 are dropped without effect.
        if (newCategory == this.category || newCategory < 0 || newCategory >= 4) return;
        this.category = newCategory;
        this.resetAnimation();
    }

    public final void startEvent(int facing) {
        this.eventPending = true;
        this.eventFacing = (byte) facing;
        this.prevDirection = this.direction;
    }

    public final void moveTo(int destX, int destY, byte newDir) {
        // The saved tile is written back at the old cell before the position changes; placeSprite
        // then sees the new position.
        this.restoreTile();
        this.pixelXBase = destX * 16;
        this.pixelYBase = destY * 16;
        this.mover.placeSprite(this);
        this.direction = newDir;
        this.setCategory(newDir);
    }

    public final void setMap(int mapWidth, int mapHeight, byte[] mapData) {
        this.mapWidth = mapWidth;
        this.mapHeight = mapHeight;
        this.mapData = mapData;
        this.mover.placeSprite(this);
    }

    public final void setCommandQueue(RingBuffer queue) {
        this.commandQueue = queue;
        this.detached = false;
    }

    public final void setMover(SpriteMover mover) {
        this.mover = mover;
        this.homeX = (short) (this.pixelXBase / 16);
        this.homeY = (short) (this.pixelYBase / 16);
        this.moveDistance = 0;
    }

    public final void draw(Graphics g, int scrollX, int scrollY) {
        if (!this.drawable || this.animation == null) return;
        // FrameTable centres the frame on the 16 px tile and aligns its bottom with the tile's
        // bottom.
        this.animation.drawFrame(g, this.pixelXBase + scrollX + this.drawOffsetX, this.pixelYBase + scrollY + this.drawOffsetY, this);
    }

    public final void setAnimation(FrameTable animation) {
        this.animation = animation;
        this.resetAnimation();
    }

    public final void stepBack() {
        this.backwardPending = true;
    }

    public final void setVariant(byte newVariant) {
        // FrameTable only has rows for variants 0 and 1; WanderMover uses 0 while idle and 1 while
        // walking.
        if (newVariant == this.variant || newVariant < 0 || newVariant >= 2) return;
        this.variant = newVariant;
        this.resetAnimation();
    }

    public final void update() {
        if (this.moverEnabled && this.mover != null) {
            // The mover runs first, so the animation steps on the row the mover may just have
            // switched to.
            this.mover.advance(this);
        }
        if (this.animation != null) {
            this.animation.advance(this);
        }
    }
}
