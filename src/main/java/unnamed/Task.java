/*
 * Holds an id, two flags and an argument array. Equality and hash use only the id, so tasks with
 * the same id match in equals-based lookups whatever their other fields.
 */
package unnamed;

public final class Task {
    public int id;
    public boolean locked;
    public boolean visible;
    public Object[] args;

    public Task(int id, boolean locked, boolean visible, Object[] args) {
        this.id = id;
        this.locked = locked;
        this.visible = visible;
        this.args = args;
    }

    @Override
    public final boolean equals(Object other) {
        return (other instanceof Task) && ((Task) other).id == id;
    }

    @Override
    public final int hashCode() {
        return id;
    }
}
