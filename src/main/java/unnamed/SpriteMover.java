package unnamed;

/**
 * Default sprite movement.
 *
 * <p>Steps a sprite tile by tile over several frames. Subclasses can override the
 * hooks to react to blocked steps and to the start and end of moves.
 */
public class SpriteMover {
    public GameEngine host;
    private int pendingTile;
    private boolean wasHeld;

    public SpriteMover(GameEngine engine) {
        host = engine;
    }

    /** Snaps a sprite to its tile and marks that tile as occupied. */
    public boolean placeSprite(Actor sprite) {
        // From here on pixelX and pixelY hold tile coordinates, and advance uses them that way.
        sprite.tileX = (short) (sprite.pixelXBase / 16);
        sprite.tileY = (short) (sprite.pixelYBase / 16);
        sprite.pixelX = sprite.tileX;
        sprite.pixelY = sprite.tileY;
        sprite.homeX = sprite.tileX;
        sprite.homeY = sprite.tileY;
        sprite.moving = false;
        sprite.prevDirection = -1;
        // The tile's own value is kept in tileId and replaced by spriteId + 10, which isWalkable
        // reads as occupied.
        sprite.tileId = (short) (sprite.mapData[sprite.pixelY * sprite.mapWidth + sprite.pixelX]);
        sprite.mapData[sprite.pixelY * sprite.mapWidth + sprite.pixelX] = (byte) (sprite.spriteId + 10);
        return false;
    }

    /** Called when a step is blocked; returning true keeps the remaining move distance. */
    public boolean shouldStop(Actor sprite, int blockerId) {
        return false;
    }

    /** Returns true if the given tile can be moved onto, marking pendingTile on block. */
    public final boolean isWalkable(Actor sprite, int x, int y) {
        boolean walkable;

        if (x >= 0 && x < sprite.mapWidth && y >= 0 && y < sprite.mapHeight) {
            // Visible sprites may pass over any tile inside the map bounds.
            if (sprite.visible) {
                walkable = true;
            } else {
                int offset = sprite.mapWidth * y + x;

                // Values of 7 and above block. Occupied cells hold spriteId + 10, so pendingTile
                // gets the blocking sprite's id; a cell value of 12 gives 2.
                if (sprite.mapData[offset] >= 7) {
                    pendingTile = sprite.mapData[offset] - 10;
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
            // hasHold runs finishMove once and skips movement for this frame.
            if (sprite.hasHold) {
                finishMove(sprite);
                sprite.hasHold = false;
                return false;
            }

            if (sprite.prevDirection != -1) {
                sprite.setCategory(sprite.prevDirection);
                sprite.prevDirection = -1;
            }

            sprite.spanY = sprite.spanX = 0;
            pendingTile = -1;

            if (sprite.moveDistance <= 0) {
                onMoveStart(sprite);
                wasHeld = false;
            }

            if (sprite.moveDistance > 0) {
                sprite.moving = true;
                // A step takes 16 / frameSet frames of frameSet pixels each, 16 pixels in all.
                // frameSet 4 gives frameOffset 3 and four frames of 4 pixels.
                sprite.frameOffset = (short) (16 / sprite.frameSet - 1);

                // Direction 0 is up, 1 right, 2 down and 3 left; any other value never moves.
                switch (sprite.direction) {
                    case 0:
                        if (isWalkable(sprite, sprite.pixelX, sprite.pixelY - 1)) {
                            --sprite.pixelY;
                            sprite.spanY = (short) (-sprite.frameSet);
                        }
                        break;

                    case 1:
                        if (isWalkable(sprite, sprite.pixelX + 1, sprite.pixelY)) {
                            ++sprite.pixelX;
                            sprite.spanX = (short) (sprite.frameSet);
                        }
                        break;

                    case 2:
                        if (isWalkable(sprite, sprite.pixelX, sprite.pixelY + 1)) {
                            ++sprite.pixelY;
                            sprite.spanY = (short) (sprite.frameSet);
                        }
                        break;

                    case 3:
                        if (isWalkable(sprite, sprite.pixelX - 1, sprite.pixelY)) {
                            --sprite.pixelX;
                            sprite.spanX = (short) (-sprite.frameSet);
                        }
                        break;
                }

                if (sprite.spanX == 0 && sprite.spanY == 0) {
                    // A blocked step still uses up one unit of distance, unless the direction is 0
                    // to 3 and shouldStop returns true.
                    if (sprite.direction >= 4 || !shouldStop(sprite, pendingTile)) {
                        --sprite.moveDistance;
                    }
                } else {
                    // The old cell is restored before the new one is read, so an occupant marker
                    // is never saved as tileId.
                    sprite.mapData[sprite.homeY * sprite.mapWidth + sprite.homeX] = (byte) (sprite.tileId);
                    sprite.tileId = (short) (sprite.mapData[sprite.pixelY * sprite.mapWidth + sprite.pixelX]);
                    sprite.mapData[sprite.pixelY * sprite.mapWidth + sprite.pixelX] =
                            (byte) (sprite.spriteId + 10);

                    sprite.homeX = sprite.pixelX;
                    sprite.homeY = sprite.pixelY;

                    --sprite.moveDistance;
                }
            }
        }

        // wasHeld turns true on the first frame with no key pressed. After that, pressing the key
        // for the current direction sets solid.
        if (wasHeld) {
            if (!sprite.solid && TouchControls.findFirstPressedKey() == sprite.direction) {
                sprite.solid = true;
            }
        } else {
            wasHeld = TouchControls.findFirstPressedKey() < 0;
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

        sprite.setCategory(sprite.holdFrames);
        host.pushScript(sprite.attributes, false);
    }

}
