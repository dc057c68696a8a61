/*
 * Keeps one mission-log entry and writes or reads it as an int id, an int value and a modified-UTF
 * text, always in that order.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * One mission-log entry. value 0 shows "???", 1 the running text, 2 the finished text.
 */
public final class Message {
    public int id;
    public int value = 1;
    public String text;

    public Message(int id, String text) {
        this.id = id;
        this.text = text;
    }

    public final void save(DataOutputStream out) throws IOException {
        out.writeInt(this.id);
        out.writeInt(this.value);
        out.writeUTF(this.text);
    }

    /**
     * Reads the fields in the same order save writes them, so a stream written any other way
     * misreads this entry and every later one.
     */
    public final void load(DataInputStream in) throws IOException {
        this.id = in.readInt();
        this.value = in.readInt();
        this.text = in.readUTF();
    }
}
