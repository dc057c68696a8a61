package unnamed;

/**
 * Default sprite movement.
 *
 * <p>Steps a sprite tile by tile over several frames. Subclasses can override the
 * hooks to react to blocked steps and to the start and end of moves.
 */
public class SpriteMover {
    public GameEngine host;
    private int blockingId;
    private boolean keysReleased;

    public SpriteMover(GameEngine engine) {
        host = engine;
    }

    /** Snaps a sprite to its tile and marks that tile as occupied. */
    public boolean placeSprite(Actor sprite) {
        // cellX and cellY hold the sprite's tile, and advance steps them.
        sprite.homeX = (short) (sprite.pixelXBase / 16);
        sprite.homeY = (short) (sprite.pixelYBase / 16);
        sprite.cellX = sprite.homeX;
        sprite.cellY = sprite.homeY;
        sprite.occupiedX = sprite.homeX;
        sprite.occupiedY = sprite.homeY;
        sprite.moving = false;
        sprite.prevDirection = -1;
        // The tile's own value is kept in savedTile and replaced by spriteId + 10, which isWalkable
        // reads as occupied.
        sprite.savedTile = (short) (sprite.mapData[sprite.cellY * sprite.mapWidth + sprite.cellX]);
        sprite.mapData[sprite.cellY * sprite.mapWidth + sprite.cellX] = (byte) (sprite.spriteId + 10);
        return false;
    }

    /** Called when a step is blocked; returning true keeps the remaining move distance. */
    public boolean shouldStop(Actor sprite, int blockerId) {
        return false;
    }

    /** Returns true if the given tile can be moved onto, marking blockingId on block. */
    public final boolean isWalkable(Actor sprite, int x, int y) {
        boolean walkable;

        if (x >= 0 && x < sprite.mapWidth && y >= 0 && y < sprite.mapHeight) {
            // Visible sprites may pass over any tile inside the map bounds.
            if (sprite.passThrough) {
                walkable = true;
            } else {
                int offset = sprite.mapWidth * y + x;

                // Values of 7 and above block. Occupied cells hold spriteId + 10, so blockingId
                // gets the blocking sprite's id; a cell value of 12 gives 2.
                if (sprite.mapData[offset] >= 7) {
                    blockingId = sprite.mapData[offset] - 10;
                    walkable = false;
                } else {
                    walkable = true;
                }
            }
        } else {
            walkable = false;
        }

        return walkable;
    }

    /** Called while a sprite has no distance left to move. */
    public void onMoveStart(Actor sprite) {
    }

    /** Called when a sprite finishes a move. */
    public void onMoveEnd(Actor sprite) {
    }

    /** Advances simulation for one frame of movement. */
    public final boolean advance(Actor sprite) {
        boolean moved = false;

        if (sprite.moving && --sprite.frameOffset < 0) {
            sprite.moving = false;
            onMoveEnd(sprite);
        }

        if (!sprite.moving) {
            // eventPending runs finishMove once and skips movement for this frame.
            if (sprite.eventPending) {
                finishMove(sprite);
                sprite.eventPending = false;
                return false;
            }

            if (sprite.prevDirection != -1) {
                sprite.setCategory(sprite.prevDirection);
                sprite.prevDirection = -1;
            }

            sprite.spanY = sprite.spanX = 0;
            blockingId = -1;

            if (sprite.moveDistance <= 0) {
                onMoveStart(sprite);
                keysReleased = false;
            }

            if (sprite.moveDistance > 0) {
                sprite.moving = true;
                // A step takes 16 / stepSize frames of stepSize pixels each, 16 pixels in all.
                // stepSize 4 gives frameOffset 3 and four frames of 4 pixels.
                sprite.frameOffset = (short) (16 / sprite.stepSize - 1);

                // Direction 0 is up, 1 right, 2 down and 3 left; any other value never moves.
                switch (sprite.direction) {
                    case 0:
                        if (isWalkable(sprite, sprite.cellX, sprite.cellY - 1)) {
                            --sprite.cellY;
                            sprite.spanY = (short) (-sprite.stepSize);
                        }
                        break;

                    case 1:
                        if (isWalkable(sprite, sprite.cellX + 1, sprite.cellY)) {
                            ++sprite.cellX;
                            sprite.spanX = (short) (sprite.stepSize);
                        }
                        break;

                    case 2:
                        if (isWalkable(sprite, sprite.cellX, sprite.cellY + 1)) {
                            ++sprite.cellY;
                            sprite.spanY = (short) (sprite.stepSize);
                        }
                        break;

                    case 3:
                        if (isWalkable(sprite, sprite.cellX - 1, sprite.cellY)) {
                            --sprite.cellX;
                            sprite.spanX = (short) (-sprite.stepSize);
                        }
                        break;
                }

                if (sprite.spanX == 0 && sprite.spanY == 0) {
                    // A blocked step still uses up one unit of distance, unless the direction is 0
                    // to 3 and shouldStop returns true.
                    if (sprite.direction >= 4 || !shouldStop(sprite, blockingId)) {
                        --sprite.moveDistance;
                    }
                } else {
                    // The old cell is restored before the new one is read, so an occupant marker
                    // is never saved as savedTile.
                    sprite.mapData[sprite.occupiedY * sprite.mapWidth + sprite.occupiedX] = (byte) (sprite.savedTile);
                    sprite.savedTile = (short) (sprite.mapData[sprite.cellY * sprite.mapWidth + sprite.cellX]);
                    sprite.mapData[sprite.cellY * sprite.mapWidth + sprite.cellX] =
                            (byte) (sprite.spriteId + 10);

                    sprite.occupiedX = sprite.cellX;
                    sprite.occupiedY = sprite.cellY;

                    --sprite.moveDistance;
                }
            }
        }

        // keysReleased turns true on the first frame with no key pressed. After that, pressing the key
        // for the current direction sets autoWalk.
        if (keysReleased) {
            if (!sprite.autoWalk && TouchControls.findFirstPressedKey() == sprite.direction) {
                sprite.autoWalk = true;
            }
        } else {
            keysReleased = TouchControls.findFirstPressedKey() < 0;
        }

        if (sprite.spanX != 0 || sprite.spanY != 0) {
            sprite.pixelXBase += sprite.spanX;
            sprite.pixelYBase += sprite.spanY;
            moved = true;
        }

        return moved;
    }

    public final void finishMove(Actor sprite) {
        sprite.prevDirection = sprite.direction;

        sprite.setCategory(sprite.eventFacing);
        host.pushScript(sprite.attributes, false);
    }

}
