package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

public final class GameData {

    public static boolean debugMode;
    public static int screenWidth;
    public static int screenHeight;
    public static int[] ids;
    public static int idCount;
    public static String extraText;
    public static int[] extraValues;
    public static int extraFlag;
    public static String[] resourceNames;
    public static int[] resourceOffsets;
    public static int[] resourceSizes;
    public static String title;
    public static String version;
    public static byte itemCount;
    public static String[] itemNames;
    public static String[] itemValues;
    public static int[] itemIds;
    public static boolean[] itemFlags;
    public static boolean fullScreen;
    public static String locale;
    public static boolean soundEnabled;
    public static int speed;
    public static int volume;
    public static int level;
    public static String baseUrl;
    public static String serverName;
    public static String serverPath;
    public static short[][] frames;
    public static String[] stringTable;
    public static int[][] sequences;
    public static String[] labels;
    public static String[] messages;
    public static boolean paused;
    public static int delay;


    public static void loadConfig() {
        try {
            // The same key bytes are used for /exdata.bin; getBytes uses the platform default
            // charset.
            byte[] key = "ChanKuo".getBytes();
            GameUtil.openResource("/cfg.bin", -1);
            // The file starts with an int byte count; the rest is the XOR-masked payload.
            byte[] data = new byte[GameUtil.reader.readInt()];
            GameUtil.reader.read(data);
            GameUtil.reader.close();
            xorBytes(data, key);
            DataInputStream stream = new DataInputStream(new ByteArrayInputStream(data));
            // readTables must run before readConfig, which rewrites messages and labels and would
            // throw if they were still null.
            readTables(stream);
            readConfig(stream);
            loadExtraData();
        } catch (Exception e) {
            e.printStackTrace();
            // Any read or format failure becomes a RuntimeException without the original cause;
            // the trace is only printed.
            throw new RuntimeException();
        }
    }

    private static void readConfig(DataInputStream stream)throws IOException {
        baseUrl = stream.readUTF();
        serverName = stream.readUTF();
        GameData.serverPath = stream.readUTF();
        // This is a signed byte: zero or more than 127 entries leaves the item arrays untouched.
        itemCount = stream.readByte();
        if (itemCount > 0) {
            itemNames = new String[itemCount];
            itemValues = new String[itemCount];
            GameData.itemIds = new int[itemCount];
            itemFlags = new boolean[itemCount];
            for (int i = 0; i < itemCount; i++) {
                itemNames[i] = stream.readUTF();
                itemValues[i] = stream.readUTF();
                GameData.itemIds[i] = stream.readInt();
                itemFlags[i] = stream.readBoolean();
            }
        }
        paused = stream.readBoolean();
        delay = stream.readInt();
        fullScreen = stream.readBoolean();
        locale = stream.readUTF();
        soundEnabled = stream.readBoolean();
        speed = stream.readInt();
        volume = stream.readInt();
        level = stream.readInt();
        version = stream.readUTF();
        title = stream.readUTF();
        // This is also signed, so a count above 127 skips substitution entirely.
        byte argCount = stream.readByte();
        if (argCount > 0) {
            String[] args = new String[argCount];
            for (int i = 0; i < argCount; i++) {
                args[i] = stream.readUTF();
            }
            // Replace the first "$[n]" placeholder in each text with the n-th argument
            int messageCount = messages.length;
            for (int i = 0; i < messageCount; i++) {
                String text = messages[i];
                for (int n = 1; n <= argCount; n++) {
                    if (text != null && text.indexOf(new StringBuffer().append("$[").append(n).append("]").toString()) >= 0) {
                        int indexOf = text.indexOf(new StringBuffer().append("$[").append(n).append("]").toString());
                        // The fixed +4 skips exactly the marker length of "$[n]" for a
                        // single-digit n.
                        String tail = text.substring(indexOf + 4);
                        String head = text.substring(0, indexOf);
                        text = new StringBuffer().append(head).append(args[n - 1]).append(tail).toString();
                    }
                }
                messages[i] = text;
            }
            int labelCount = labels.length;
            for (int i = 0; i < labelCount; i++) {
                String text = labels[i];
                for (int n = 1; n <= argCount; n++) {
                    if (text != null && text.indexOf(new StringBuffer().append("$[").append(n).append("]").toString()) >= 0) {
                        int indexOf = text.indexOf(new StringBuffer().append("$[").append(n).append("]").toString());
                        String tail = text.substring(indexOf + 4);
                        String head = text.substring(0, indexOf);
                        text = new StringBuffer().append(head).append(args[n - 1]).append(tail).toString();
                    }
                }
                labels[i] = text;
            }
        }
        debugMode = stream.readBoolean();
        System.out.println(debugMode);
        screenWidth = stream.readInt();
        screenHeight = stream.readInt();
        // This flag is read only to keep the stream aligned; its value is discarded.
        stream.readBoolean();
        ids = new int[stream.readInt()];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = stream.readInt();
        }
        idCount = stream.readInt();
    }

    // Repeating-key XOR, applied in place
    private static void xorBytes(byte[] data, byte[] key) {
        int dataLength = data.length;
        int keyLength = key.length;
        int keyIndex = 0;
        for (int idx = 0; idx < dataLength; idx++) {
            data[idx] ^= key[keyIndex];
            if (++keyIndex == keyLength) {
                keyIndex = 0;
            }
        }
    }

    private static void loadExtraData()throws Exception {
        byte[] key = "ChanKuo".getBytes();
        GameUtil.openResource("/exdata.bin", -1);
        byte[] data = new byte[GameUtil.reader.readInt()];
        GameUtil.reader.read(data);
        GameUtil.reader.close();
        xorBytes(data, key);
        DataInputStream stream = new DataInputStream(new ByteArrayInputStream(data));
        extraText = stream.readUTF();
        byte count = stream.readByte();
        // A negative count throws NegativeArraySizeException.
        extraValues = new int[count];
        for (int i = 0; i < count; i++) {
            // These values are read unsigned, so each is in 0..255.
            extraValues[i] = stream.readUnsignedByte();
        }
        extraFlag = stream.readUnsignedByte();
    }

    private static void readTables(DataInputStream stream)throws IOException {
        int resourceCount = stream.readInt();
        messages = new String[resourceCount];
        for (int i = 0; i < resourceCount; i++) {
            messages[i] = stream.readUTF();
        }
        int labelCount = stream.readInt();
        labels = new String[labelCount];
        for (int i = 0; i < labelCount; i++) {
            labels[i] = stream.readUTF();
        }
        int stringCount = stream.readInt();
        resourceNames = new String[stringCount];
        resourceOffsets = new int[stringCount];
        resourceSizes = new int[stringCount];
        for (int i = 0; i < stringCount; i++) {
            resourceNames[i] = stream.readUTF();
            resourceOffsets[i] = stream.readInt();
            resourceSizes[i] = stream.readInt();
            System.out.println(resourceNames[i]);
        }
        // Index 0 stays unused; entries start at 1
        int frameTotal = stream.readInt() + 1;
        frames = new short[frameTotal][];
        for (int f = 1; f < frameTotal; f++) {
            short[] shorts = new short[stream.readInt()];
            for (int s = 0; s < shorts.length; s++) {
                shorts[s] = stream.readShort();
            }
            frames[f] = shorts;
        }
        int stringTableSize = stream.readInt() + 1;
        stringTable = new String[stringTableSize];
        stringTable[0] = "";
        for (int s = 1; s < stringTableSize; s++) {
            stringTable[s] = stream.readUTF();
        }
        int sequenceCount = stream.readInt();
        sequences = new int[sequenceCount][];
        for (int q = 0; q < sequenceCount; q++) {
            // Each sequence is a list of segments. Only the first segment carries an extra leading
            // value before its counted entries.
            int[][] segments = new int[stream.readInt()][];
            int total = 0;
            for (int k = 0; k < segments.length; k++) {
                int[] part;
                int start;
                if (k == 0) {
                    int firstValue = stream.readInt();
                    // The +1 makes room for firstValue, so a count of 0 still yields a one-element
                    // part.
                    part = new int[stream.readInt() + 1];
                    part[0] = firstValue;
                    start = 1;
                } else {
                    part = new int[stream.readInt()];
                    start = 0;
                }
                for (; start < part.length; start++) {
                    part[start] = stream.readInt();
                }
                segments[k] = part;
                total += part.length;
            }
            // Flatten all segments into one array
            int[] flat = new int[total];
            int pos = 0;
            for (int m = 0; m < segments.length; m++) {
                int n = 0;
                while (n < segments[m].length) {
                    flat[pos] = segments[m][n];
                    n++;
                    pos++;
                }
            }
            sequences[q] = flat;
        }
    }
}
