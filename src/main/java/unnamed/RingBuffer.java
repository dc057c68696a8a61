/*
 * Fixed-capacity circular queue: push writes at tail, pop takes from head, and both indexes wrap
 * modulo the array length while size counts stored items. next walks the stored items in order
 * with its own cursor, leaving the queue untouched.
 */
package unnamed;

public final class RingBuffer {
    private int head;
    private int tail;
    private int cursor;
    private Object[] items;
    public int size;

    public RingBuffer(final int capacity) {
        if (capacity < 1) {
            throw new RuntimeException();
        }
        this.items = new Object[capacity];
    }

    /**
     * Wraps the given array as a full queue; head and tail both start at 0.
     */
    public RingBuffer(final Object[] items) {
        if (items == null) {
            throw new RuntimeException();
        }
        this.items = items;
        this.size = items.length;
    }

    public final Object pop() {
        final int nextHead = (this.head + 1) % this.items.length;
        if (this.size <= 0) {
            throw new RuntimeException();
        }
        final Object item = this.items[this.head];
        // Clears the slot so the buffer keeps no reference to a removed item.
        this.items[this.head] = null;
        this.head = nextHead;
        --this.size;
        return item;
    }

    public final Object peek(final int offset) {
        // offset counts from the head and is not checked against size.
        return this.items[(this.head + offset) % this.items.length];
    }

    public final void push(final Object item) {
        final int nextTail = (this.tail + 1) % this.items.length;
        if (this.size < this.items.length) {
            this.items[this.tail] = item;
            this.tail = nextTail;
            ++this.size;
            return;
        }
        throw new RuntimeException();
    }

    public final void clear() {
        while (this.size > 0) {
            this.pop();
        }
        this.size = 0;
        this.cursor = 0;
        this.tail = 0;
        this.head = 0;
    }

    // Cycles through the stored items without removing them.
    public final Object next() {
        final Object item = this.items[(this.head + this.cursor) % this.items.length];
        this.cursor = (this.cursor + 1) % this.items.length;
        // The cursor wraps at size, not capacity, so only stored items are visited.
        if (this.cursor > this.size - 1) {
            this.cursor = 0;
        }
        return item;
    }
}
