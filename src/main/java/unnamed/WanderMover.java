package unnamed;

// Wander mover: alternates between idling and walking a random distance in a random direction,
// limited to moveRange around the tile the mover was assigned at.
public final class WanderMover extends SpriteMover {
    public WanderMover(GameEngine engine) {
        super(engine);
    }

    @Override
    public final void onMoveStart(Actor actor) {
        // 4 means idle, so turns alternate between idling and walking in a random direction from 0
        // to 3.
        actor.direction = (byte) (actor.direction == 4 ? GameUtil.nextRandom(4) : 4);
        actor.moving = true;
        actor.moveDistance = (byte) (GameUtil.nextRandom(4) + 1);
        if (actor.direction == 4) {
            // Idle lasts 2 to 8, walks 1 to 4.
            actor.moveDistance *= 2;
            actor.setVariant((byte) 0);
            return;
        }
        actor.setCategory(actor.direction);
        int room;
        if (actor.direction == 1 || actor.direction == 3) {
            int sign = actor.direction == 1 ? 1 : -1;
            // This is the offset from home after the move; any excess over moveRange is cut from
            // the distance. With range 3, standing 2 right of home and moving right 4, the offset
            // is 6, so the distance becomes 1.
            room = actor.moveRange - Math.abs(sign * actor.moveDistance + actor.cellX - actor.homeX);
        } else {
            int sign = actor.direction == 0 ? -1 : 1;
            room = actor.moveRange - Math.abs(sign * actor.moveDistance + actor.cellY - actor.homeY);
        }
        if (room < 0) actor.moveDistance += room;
        actor.setVariant((byte) 1);
    }
}
