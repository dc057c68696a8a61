package unnamed;

/**
 * Fixed-capacity integer stack.
 *
 */
public final class IntStack {
    /** Current element count (top index). */
    public int top;

    private int[] data;

    /** Creates a stack with the given capacity. */
    public IntStack(int capacity) {
        // Capacity must be at least 1. push on a full stack throws, and so do pop and peek on an
        // empty one.
        if (capacity < 1) {
            throw new RuntimeException();
        }

        data = new int[capacity];
    }

    /** Pushes a value onto the stack top. */
    public final void push(int value) {
        if (top >= data.length) {
            throw new RuntimeException();
        }

        data[top++] = value;
    }

    /** Pops and returns the stack top value. */
    public final int pop() {
        if (top <= 0) {
            throw new RuntimeException();
        }

        return data[--top];
    }

    /** Returns the stack top value without removing it. */
    public final int peek() {
        if (top <= 0) {
            throw new RuntimeException();
        }

        return data[top - 1];
    }

    /** Reads the value at the specified slot. */
    public final int get(int index) {
        // Checked against capacity, not against top, so slots at or above top return their old
        // values or 0.
        if (index < 0 || index >= data.length) {
            throw new RuntimeException();
        }

        return data[index];
    }

    /** Clears the stack contents (sets top to 0). */
    public final void clear() {
        // Only resets top; stored values stay readable through get.
        top = 0;
    }

}
