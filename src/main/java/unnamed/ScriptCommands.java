/*
 * Runs an actor's scripted command queue as a movement controller. Each onMoveStart call reads
 * commands in order, applying instant ones (speeds, facing, variant, flags, script triggers, lock
 * counting) and continuing. It stops when a wait or move command sets a heading and moveDistance
 * and returns. The loop also ends when the queue is null or an "over" command detaches the actor.
 * shouldStop always answers true.
 */
package unnamed;

public final class ScriptCommands extends SpriteMover {
    public ScriptCommands(GameEngine owner) {
        super(owner);
    }

    @Override
    public final boolean shouldStop(Actor actor, int tile) {
        return true;
    }

    @Override
    public final void onMoveStart(Actor actor) {
        while (actor.commandQueue != null && !actor.detached) {
            String[] args = (String[]) actor.commandQueue.next();
            if (args[0].equals("wait")) {
                int duration = Integer.parseInt(args[1]);
                // A wait uses heading 4 with the duration as its distance, so "wait 5" gives
                // distance 5.
                actor.direction = 4;
                if (actor.collidable) {
                    actor.setVariant((byte) 0);
                }
                actor.moveDistance = (byte) duration;
                return;
            } else if (args[0].equals("xmove") || args[0].equals("xmoveto")) {
                int dx = Integer.parseInt(args[1]);
                if (args[0].equals("xmoveto")) {
                    // Absolute targets become a relative distance, e.g. cellX 10 and target 4
                    // give -6: heading 3, distance 6.
                    dx -= actor.cellX;
                }
                // Zero or negative distances take the negative heading, so dx 0 gives heading 3
                // and distance 0.
                actor.direction = (byte) (dx > 0 ? 1 : 3);
                actor.setVariant((byte) 1);
                if (actor.collidable) {
                    actor.setCategory(actor.direction);
                }
                actor.moveDistance = (byte) Math.abs(dx);
                return;
            } else if (args[0].equals("ymove") || args[0].equals("ymoveto")) {
                int dy = Integer.parseInt(args[1]);
                if (args[0].equals("ymoveto")) {
                    dy -= actor.cellY;
                }
                // Vertical moves use heading 2 for positive dy and 0 otherwise; ymoveto 3 from
                // cellY 7 gives heading 0 and distance 4.
                actor.direction = (byte) (dy > 0 ? 2 : 0);
                actor.setVariant((byte) 1);
                if (actor.collidable) {
                    actor.setCategory(actor.direction);
                }
                actor.moveDistance = (byte) Math.abs(dy);
                return;
            } else if (args[0].equals("trigger")) {
                host.pushScript(GameData.getFlagData(Integer.parseInt(args[1])), false);
            } else if (args[0].equals("cspeed")) {
                actor.stepSize = DeviceConfig.stepSizes[Integer.parseInt(args[1])];
            } else if (args[0].equals("aspeed")) {
                actor.frameDelay = DeviceConfig.frameDelays[Integer.parseInt(args[1])];
            } else if (args[0].equals("turn")) {
                actor.setCategory((byte) Integer.parseInt(args[1]));
            } else if (args[0].equals("state")) {
                actor.setVariant((byte) Integer.parseInt(args[1]));
            } else if (args[0].equals("auto")) {
                // Only the value 1 makes the actor collidable.
                actor.collidable = (byte) Integer.parseInt(args[1]) == 1;
            } else if (args[0].equals("free")) {
                // Any value other than "0" lets the actor pass over any tile.
                actor.passThrough = !args[1].equals("0");
            } else if (args[0].equals("pause")) {
                // pause and continue each change host.lockCount by one, so they must come in pairs
                // to return it to its prior value.
                host.lockCount++;
            } else if (args[0].equals("continue")) {
                host.lockCount--;
            } else if (args[0].equals("action")) {
                actor.setCategory(actor.direction);
            } else if (args[0].equals("over")) {
                // Takes the actor's category as its heading and detaches it, which ends this loop.
                actor.direction = actor.category;
                if (actor.collidable) {
                    actor.setVariant((byte) 0);
                }
                actor.detached = true;
            }
        }
    }
}
