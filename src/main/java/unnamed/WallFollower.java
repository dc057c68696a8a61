package unnamed;

/**
 * Moves the actor by direction keys and turns it at corners. Headings: 0 is y-1, 1 is x+1, 2 is
 * y+1, 3 is x-1.
 */
public final class WallFollower extends SpriteMover {
    public WallFollower(GameEngine owner) {
        super(owner);
    }

    // Returns the one open side turn from the current heading, or -1 when neither or both sides are open
    private static byte nextDirection(Actor actor) {
        int x = actor.cellX;
        int y = actor.cellY;
        int leftDir;
        int rightDir;
        // A side is open only if both the cell beside the actor and the diagonal cell ahead on
        // that side are walkable.
        switch (actor.direction) {
            case 0:
                leftDir = GameUtil.isWalkable(actor, x - 1, y) && GameUtil.isWalkable(actor, x - 1, y - 1) ? 3 : -1;
                rightDir = GameUtil.isWalkable(actor, x + 1, y) && GameUtil.isWalkable(actor, x + 1, y - 1) ? 1 : -1;
                break;
            case 1:
                leftDir = GameUtil.isWalkable(actor, x, y - 1) && GameUtil.isWalkable(actor, x + 1, y - 1) ? 0 : -1;
                rightDir = GameUtil.isWalkable(actor, x, y + 1) && GameUtil.isWalkable(actor, x + 1, y + 1) ? 2 : -1;
                break;
            case 2:
                leftDir = GameUtil.isWalkable(actor, x + 1, y) && GameUtil.isWalkable(actor, x + 1, y + 1) ? 1 : -1;
                rightDir = GameUtil.isWalkable(actor, x - 1, y) && GameUtil.isWalkable(actor, x - 1, y + 1) ? 3 : -1;
                break;
            case 3:
                leftDir = GameUtil.isWalkable(actor, x, y + 1) && GameUtil.isWalkable(actor, x - 1, y + 1) ? 2 : -1;
                rightDir = GameUtil.isWalkable(actor, x, y - 1) && GameUtil.isWalkable(actor, x - 1, y - 1) ? 0 : -1;
                break;
            default:
                leftDir = -1;
                rightDir = -1;
                break;
        }
        // With one side open the other is -1, so max picks the open one.
        return (leftDir >= 0 && rightDir >= 0) ? (byte) -1 : (byte) Math.max(leftDir, rightDir);
    }

    @Override
    public final boolean placeSprite(Actor actor) {
        actor.backwardPending = false;
        // savedDirection -1 means no heading is waiting to be restored by onMoveStart.
        actor.stepHandled = true;
        host.resetEncounterTimer();
        actor.autoWalk = false;
        actor.savedDirection = -1;
        return super.placeSprite(actor);
    }

    @Override
    public final boolean shouldStop(Actor actor, int blockerId) {
        byte dir = -1;
        // Only a negative blockerId can cause an automatic turn. savedDirection keeps the old heading so the
        // next onMoveStart moves one step in it and then clears it.
        if (blockerId < 0) {
            dir = nextDirection(actor);
            if (dir >= 0) {
                actor.savedDirection = actor.direction;
                actor.direction = dir;
                actor.moving = false;
                actor.setCategory(dir);
                return true;
            }
        }
        if (blockerId >= 0 || dir < 0) {
            actor.autoWalk = false;
            actor.stepHandled = true;
            actor.setVariant((byte) 0);
        }
        if (blockerId >= 0 && host.stage.findSprite(blockerId).attributes != null) {
            // The event gets the reverse heading, e.g. heading 1 gives 3.
            host.triggerEvent(blockerId, (actor.direction + 2) % 4);
        }
        return false;
    }

    @Override
    public final void onMoveStart(Actor actor) {
        // An actor with backwardPending set reverses and takes one step, e.g. heading 3 becomes 1.
        if (actor.backwardPending) {
            actor.moveDistance = 1;
            actor.direction = (byte) ((actor.direction + 2) % 4);
            actor.setCategory(actor.direction);
            actor.setVariant((byte) 1);
            actor.backwardPending = false;
            return;
        }
        byte key = TouchControls.findFirstPressedKey();
        byte prevDir = actor.direction;
        actor.moveDistance = 1;
        // Keys 7 or 1 on sprite 0 switch layers instead of moving. Keys 2, 5, 3, 4 set headings 0,
        // 1, 2, 3.
        if ((key == 7 || key == 1) && actor.spriteId == 0) {
            host.switchLayer(1, 0);
            actor.moveDistance = 0;
        } else if (actor.spriteId == 0 && key == 0 && GameData.debugMode) {
            TouchControls.releaseAllKeys();
            host.pushScript(new String[]{"trigger", "6"}, false);
            actor.moveDistance = 0;
        } else if (key == 2) {
            actor.direction = 0;
        } else if (key == 5) {
            actor.direction = 1;
        } else if (key == 3) {
            actor.direction = 2;
        } else if (key == 4) {
            actor.direction = 3;
        } else if (!actor.autoWalk) {
            actor.moveDistance = 0;
        }
        // While autoWalk is set, a key for the reverse heading is cancelled: the old heading is kept and no
        // step is taken.
        if (actor.autoWalk && actor.direction == (prevDir + 2) % 4) {
            actor.autoWalk = false;
            actor.direction = prevDir;
            actor.moveDistance = 0;
            TouchControls.releaseAllKeys();
        }
        // A heading saved by an automatic turn overrides any key pressed.
        if (actor.savedDirection >= 0) {
            actor.direction = actor.savedDirection;
            actor.moveDistance = 1;
            actor.savedDirection = -1;
        }
        if (actor.moveDistance == 0) {
            actor.setVariant((byte) 0);
        } else {
            actor.setVariant((byte) 1);
            actor.setCategory(actor.direction);
            actor.stepHandled = false;
        }
    }

    @Override
    public final void onMoveEnd(Actor actor) {
        // stepHandled makes the end handler run once per step. onMoveStart clears it only when the
        // actor actually moves.
        if (actor.stepHandled) return;
        actor.stepHandled = true;
        if (host.runAt(actor.cellX, actor.cellY)) {
            actor.autoWalk = false;
            actor.savedDirection = -1;
            TouchControls.releaseAllKeys();
        } else {
            host.tickEncounter();
        }
    }
}
