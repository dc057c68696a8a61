package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;

/**
 * Shared helpers for text, number and gauge drawing, resource and record-store I/O, and
 * string-table parsing. All state is static, so these helpers are not reentrant.
 */
public final class GameUtil
{
    public static DataInputStream reader;
    public static int readerIndex;
    
    private static long startTime;
    
    private static long baseTime;
    
    public static Image[] images = new Image[2];
    
    public static Graphics[] graphics = new Graphics[2];
    
    /**
     * readString decodes into this buffer, so its length caps string length. A longer string makes
     * readString return null.
     */
    public static byte[] readBuffer = new byte[DeviceConfig.maxTicks];
    private static Random random = new Random(System.currentTimeMillis());
    /**
     * parseTable keeps row boundaries here and field boundaries in subIndexes, so neither may be
     * reused while a parse is running.
     */
    private static IntStack splitIndexes = new IntStack(256);
    private static IntStack subIndexes = new IntStack(256);
    /**
     * Holds the decimal digits of a number, least significant first.
     */
    private static byte[] digits = new byte[9];

    public static int lineGap = 0;
    
    private static boolean[] alnumChars = new boolean[256];
    
    static {
        for (int i = 97; i <= 122; ++i) {
            alnumChars[i] = true;
        }
        for (int j = 65; j <= 90; ++j) {
            alnumChars[j] = true;
        }
        for (int k = 48; k <= 57; ++k) {
            alnumChars[k] = true;
        }
    }
    
    /**
     * Characters above 256 take the marginY width; all others take marginX.
     */
    private static int charWidth(char ch)
    {
        return ch > 256 ? DeviceConfig.marginY : DeviceConfig.marginX;
    }
    
    /**
     * v must be non-zero. The result lies in [0, v).
     */
    public static int nextRandom(int v) {
        return Math.abs(random.nextInt()) % v;
    }
    
    /**
     * Limits v to the range 0..v2.
     */
    public static int clamp(int v, int v2)
    {
        if (v < 0) {
            return 0;
        }
        if (v > v2) {
            return v2;
        }
        return v;
    }
    
    /**
     * The colour markers '(' and ')' and the line break '|' take no width. A null string measures
     * 0.
     */
    public static int textWidth(String s)
    {
        int v2 = 0;
        if (s != null) {
            for (int n = 0; n < s.length(); ++n) {
                char ch = s.charAt(n);
                if (ch != '|' && ch != ')' && ch != '(') {
                    v2 += charWidth(ch);
                }
            }
        }
        return v2;
    }
    
    // Records separator positions; separators inside double quotes are skipped when splitting on spaces.
    private static int findSeparators(String string, char sep, int n2, final int n4, final IntStack intStack) {
        intStack.clear();
        intStack.push(n2 - 1);
        boolean b = true;
        while (n2 < n4) {
            char char1 = string.charAt(n2);
            if (sep == ' ' && char1 == '\"') {
                if (!b) {
                    b = true;
                }
                else {
                    b = false;
                }
            }
            if (b && char1 == sep) {
                intStack.push(n2);
            }
            ++n2;
        }
        intStack.push(n4);
        return intStack.top - 1;
    }
    
    /**
     * Parses the decimal digits in [n, n2), with an optional leading '-'. Characters are not
     * checked, so non-digits give wrong values rather than an error.
     */
    public static int parseIntRange(final String s, int n, int n2) {
        int n3;
        if (s.charAt(n) == '-') {
            ++n;
            n3 = -1;
        }
        else {
            n3 = 1;
        }
        int n4 = 1;
        int n5 = 0;
        while (n2 > n) {
            n5 += (s.charAt(--n2) - '0') * n4;
            n4 *= 10;
        }
        return n3 * n5;
    }
    
    // '(' highlights, ')' resets the colour, '[' greys out and '|' breaks the line.
    public static int drawText(final String s, int n, final int n2, final int n3, final Graphics graphics, final int n4, int n5) {
        final SpriteSheet media = GameData.getMedia("ascii");
        if (n == 0) {
            n = 999;
        }
        final int n6 = (n3 == 0) ? 999 : n3;
        int drawX = n4;
        int n7 = 0;
        graphics.setColor(16777215);
        for (int n8 = 0; n8 < s.length(); ++n8) {
            final char char1 = s.charAt(n8);
            switch (char1) {
                case '|': {
                    // y only advances once the visible lines have started.
                    n5 = ((n7 < n2) ? n5 : (DeviceConfig.lineSpacing + GameUtil.lineGap + n5));
                    ++n7;
                    drawX = n4;
                    continue;
                }
                case '[': {
                    graphics.setColor(12303291);
                    continue;
                }
                case ')': {
                    graphics.setColor(16777215);
                    continue;
                }
                case '(': {
                    graphics.setColor(16773250);
                    continue;
                }
                default:
                    // Wraps before a character that would pass the right edge.
                    if (charWidth(char1) + drawX > n4 + n) {
                        n5 = ((n7 < n2) ? n5 : (DeviceConfig.lineSpacing + GameUtil.lineGap + n5));
                        ++n7;
                        drawX = n4;
                    }
                    if (n7 >= n2 && n7 <= n2 + n6 - 1 && char1 != ' ') {
                        // Characters outside Latin-1 use the device font with a one-pixel outline
                        // drawn in four directions. Others use "ascii" sprite frames, where '!' is
                        // frame 0.
                        if (char1 > '\u00ff') {
                            graphics.setClip(0, 0, DeviceConfig.regionWidth, DeviceConfig.regionHeight);
                            final int color = graphics.getColor();
                            graphics.setColor(3226913);
                            graphics.drawChar(char1, drawX, n5 + 0 + 1, 0);
                            graphics.drawChar(char1, drawX, n5 + 0 - 1, 0);
                            graphics.drawChar(char1, drawX + 1, n5 + 0, 0);
                            graphics.drawChar(char1, drawX - 1, n5 + 0, 0);
                            graphics.setColor(color);
                            graphics.drawChar(char1, drawX, n5 + 0, 0);
                        }
                        else {
                            media.drawFrame(graphics, char1 - '!', drawX, n5);
                        }
                    }
                    drawX += charWidth(char1);
                    continue;
            }
        }
        // Leaves the clip covering the whole region.
        graphics.setClip(0, 0, DeviceConfig.regionWidth, DeviceConfig.regionHeight);
        return n7 + 1;
    }
    
    // A length byte of 255 is followed by a byte-swapped 16-bit length.
    public static String readString(final DataInputStream dataInputStream) {
        String s = null;
        try {
            int unsignedByte = dataInputStream.readUnsignedByte();
            if (unsignedByte > 0) {
                if (unsignedByte == 255) {
                    final int unsignedShort = dataInputStream.readUnsignedShort();
                    unsignedByte = ((unsignedShort & 0xFF) << 8 | unsignedShort >> 8);
                }
                dataInputStream.readFully(GameUtil.readBuffer, 0, unsignedByte);
                s = new String(GameUtil.readBuffer, 0, unsignedByte, "UTF-8");
            }
            else {
                s = null;
            }
        }
        catch (Exception ex) {}
        return s;
    }
    
    /**
     * Recreates readBuffer so its size follows the current DeviceConfig.maxTicks. Also creates two
     * region-sized off-screen images that share the device font.
     */
    public static void initImages() {
        GameUtil.readBuffer = new byte[DeviceConfig.maxTicks];
        GameUtil.images[0] = Image.createImage(DeviceConfig.regionWidth, DeviceConfig.regionHeight);
        GameUtil.images[1] = Image.createImage(DeviceConfig.regionWidth, DeviceConfig.regionHeight);
        GameUtil.graphics[0] = GameUtil.images[0].getGraphics();
        GameUtil.graphics[1] = GameUtil.images[1].getGraphics();
        GameUtil.graphics[0].setFont(DeviceConfig.font);
        GameUtil.graphics[1].setFont(DeviceConfig.font);
    }
    
    /**
     * Draws |abs|. n selects the anchor at n2: 0 is left, 1 is centre, 2 is right. Digits step by
     * frame width - 1, so 123 with 8-pixel frames steps 7 and shifts left 10 when centred.
     */
    public static void drawNumber(int abs, final int n, final SpriteSheet spriteSheet, final Graphics graphics, int n2, final int n3) {
        abs = Math.abs(abs);
        int n4;
        if (abs == 0) {
            GameUtil.digits[0] = 0;
            n4 = 0 + 1;
        }
        else {
            int n5;
            for (n5 = 0; abs > 0; abs /= 10, ++n5) {
                GameUtil.digits[n5] = (byte)(abs % 10);
            }
            n4 = n5;
        }
        final int n6 = spriteSheet.getFrameWidth() - 1;
        if (n == 1) {
            n2 -= n6 * n4 / 2;
        }
        else if (n == 2) {
            n2 -= n6 * n4;
        }
        for (int i = n4 - 1; i >= 0; --i) {
            spriteSheet.drawFrame(graphics, GameUtil.digits[i], n2, n3);
            n2 += n6;
        }
        graphics.setClip(0, 0, DeviceConfig.regionWidth, DeviceConfig.regionHeight);
    }
    
    /**
     * Returns without drawing when the "ascii" sheet is not loaded. Glyphs come from frame digit +
     * 15 and step by marginX.
     */
    public static void drawSignedNumber(int n, final boolean b, final int n2, final Graphics graphics, int n3, final int n4) {
        final SpriteSheet media = GameData.getMedia("ascii");
        if (media == null) {
            return;
        }
        final int n5 = (n > 0) ? 1 : 0;
        n = Math.abs(n);
        int n6;
        if (n == 0) {
            GameUtil.digits[0] = 0;
            n6 = 0 + 1;
        }
        else {
            int n7;
            for (n7 = 0; n > 0; n /= 10, ++n7) {
                GameUtil.digits[n7] = (byte)(n % 10);
            }
            n6 = n7;
        }
        // The sign code is appended after the digits, so the reverse loop draws it leftmost. Zero
        // gets the same code as negative values.
        if (b) {
            GameUtil.digits[n6++] = (byte)((n5 != 0) ? 10 : 11);
        }
        if (n2 == 1) {
            n3 -= DeviceConfig.marginX * n6 / 2;
        }
        else if (n2 == 2) {
            n3 -= DeviceConfig.marginX * n6;
        }
        for (int i = n6 - 1; i >= 0; --i) {
            media.drawFrame(graphics, GameUtil.digits[i] + 15, n3, n4 + 1);
            n3 += DeviceConfig.marginX;
        }
        graphics.setClip(0, 0, DeviceConfig.regionWidth, DeviceConfig.regionHeight);
    }
    
    /**
     * getTime then returns baseTime plus the time elapsed since this call. With baseTime 5000, two
     * seconds later it returns 7000.
     */
    public static void setBaseTime(final long baseTime) {
        GameUtil.baseTime = baseTime;
        GameUtil.startTime = System.currentTimeMillis();
    }
    
    /**
     * Fill length is current * n3 / max, using integer division: 30 of 120 on a 40-pixel bar gives
     * 10. A non-zero value always shows at least one pixel.
     */
    public static void drawBar(final Fighter fighter, final Graphics graphics, final int n, final int n2, final int n3, final int n4) {
        int n5 = 0;
        final int statAt = fighter.getStatAt(3, 0);
        final int statAt2 = fighter.getStatAt(2, 3);
        graphics.setClip(0, 0, DeviceConfig.regionWidth, DeviceConfig.regionHeight);
        if (fighter != null) {
            n5 = statAt * n3 / statAt2;
            if (n5 < 1 && statAt != 0) {
                n5 = 1;
            }
        }
        graphics.setColor(16170510);
        graphics.fillRect(n, n2, n5, 1);
        graphics.setColor(16170510);
        graphics.fillRect(n, n2 + 1, n5 + 1, n4);
    }
    
    /**
     * b picks the stat pair and colour set. The bar has a one-pixel top highlight and a body, and
     * a darker lower part is added only when the height is over 1.
     */
    public static void drawGauge(final Fighter fighter, final boolean b, final Graphics graphics, final int n, final int n2, final int n3, final int n4) {
        int n8;
        int n9;
        int n10;
        int n11;
        int n12;
        if (b) {
            n8 = fighter.getStatAt(3, 0);
            n11 = fighter.getStatAt(2, 3);
            n12 = 15215383;
            n9 = 6233106;
            n10 = 10691858;
        }
        else {
            n8 = fighter.getStatAt(5, 0);
            n11 = fighter.getStatAt(4, 3);
            n12 = 3968500;
            n9 = 2701405;
            n10 = 4085133;
        }
        graphics.setClip(0, 0, DeviceConfig.regionWidth, DeviceConfig.regionHeight);
        int n16 = 0;
        if (fighter != null) {
            n16 = n8 * n3 / n11;
            if (n16 < 1 && n8 != 0) {
                n16 = 1;
            }
        }
        graphics.setColor(n12);
        graphics.fillRect(n, n2, n16, 1);
        graphics.setColor(n10);
        graphics.fillRect(n, n2 + 1, n16 + 1, n4);
        if (n4 > 1) {
            graphics.setColor(n9);
            graphics.fillRect(n, n2 + 2, n16 + 1, n4 - 1);
        }
    }
    
    /**
     * Draws the current value. Unless b2 is set, it also draws separator frame 10 after a
     * four-digit slot, then the maximum value.
     */
    public static void drawLabeledValue(final Fighter fighter, final boolean b, final boolean b2, final Graphics graphics, final SpriteSheet spriteSheet, final int n, final int n2) {
        int statAt;
        int statAt2;
        if (b) {
            statAt = fighter.getStatAt(3, 0);
            statAt2 = fighter.getStatAt(2, 3);
        }
        else {
            statAt = fighter.getStatAt(5, 0);
            statAt2 = fighter.getStatAt(4, 3);
        }
        drawNumber(statAt, 0, spriteSheet, graphics, n, n2);
        if (!b2) {
            final int n3 = spriteSheet.getFrameWidth() - 1;
            spriteSheet.drawFrame(graphics, 10, n3 * 4 + n - 1, n2);
            drawNumber(statAt2, 0, spriteSheet, graphics, n + n3 * 5, n2);
        }
    }
    
    /**
     * A null array is written as length -1, which readIntArray reads back as null.
     */
    public static void writeIntArray(final DataOutputStream dataOutputStream, final int[] array) throws Exception {
        if (array == null) {
            dataOutputStream.writeInt(-1);
        }
        else {
            dataOutputStream.writeInt(array.length);
            for (int i = 0; i < array.length; ++i) {
                dataOutputStream.writeInt(array[i]);
            }
        }
    }
    
    /**
     * Uses the same int length prefix as writeIntArray, with -1 for null, which matches
     * readShortArray.
     */
    public static void writeShortArray(final DataOutputStream dataOutputStream, final short[] array) throws Exception {
        if (array == null) {
            dataOutputStream.writeInt(-1);
        }
        else {
            dataOutputStream.writeInt(array.length);
            for (int i = 0; i < array.length; ++i) {
                dataOutputStream.writeShort((int)array[i]);
            }
        }
    }
    
    /**
     * n == -1 opens s directly. Otherwise the path is built by resourcePath. Either way
     * readerIndex is reset to -1.
     */
    public static void openResource(final String s, final int n) {
        if (n == -1) {
            GameUtil.reader = new DataInputStream(MIDletBridge.getResourceAsStream(s.getClass(), s));
            GameUtil.readerIndex = -1;
        }
        else {
            final String resourcePath = resourcePath(s, n);
            GameUtil.reader = new DataInputStream(MIDletBridge.getResourceAsStream(resourcePath.getClass(), resourcePath));
            GameUtil.readerIndex = -1;
        }
    }
    
    /**
     * writeUTF prefixes the text with a two-byte length, which readUTFRecord expects.
     */
    private static void saveUTFRecord(final String s, final String s2) {
        final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream(64);
        final DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
        try {
            dataOutputStream.writeUTF(s2);
        }
        catch (Exception ex) {}
        final byte[] byteArray = byteArrayOutputStream.toByteArray();
        saveRecord(s, byteArray, byteArray.length);
    }
    
    /**
     * A null array2 gives empty descriptions, and a null array3 gives category -1 (no list to
     * open). Categories are truncated to a byte.
     */
    public static void fillMenu(final Vector vector, final String[] array, final String[] array2, final int[] array3) {
        vector.removeAllElements();
        for (int i = 0; i < array.length; ++i) {
            final Item item = new Item(0, (byte)0, array[i], (array2 == null) ? "" : array2[i], (short)0, null, null);
            item.category = (byte)((array3 == null) ? -1 : array3[i]);
            vector.addElement(item);
        }
    }
    
    /**
     * Draws 15 alternating stripes 26 pixels apart. Each one fills down to the region height and
     * is overdrawn by the next; n shifts them vertically.
     */
    public static void drawBackground(final Graphics graphics, final int n) {
        for (int i = 0; i < 15; ++i) {
            graphics.setColor((i % 2 == 0) ? 2759680 : 4469006);
            graphics.fillRect(0, i * 26 + n, DeviceConfig.regionWidth, DeviceConfig.regionHeight);
        }
    }
    
    /**
     * The four edges stop one pixel short, so the corners stay open. The interior is filled with
     * the current colour.
     */
    public static void drawBox(final Graphics graphics, final int n, final int n2, final int n3, final int n4) {
        final int n5 = n + n3;
        final int n6 = n2 + n4;
        graphics.drawLine(n + 1, n2, n5 - 1, n2);
        graphics.drawLine(n + 1, n6, n5 - 1, n6);
        graphics.drawLine(n, n2 + 1, n, n6 - 1);
        graphics.drawLine(n5, n2 + 1, n5, n6 - 1);
        graphics.fillRect(n + 1, n2 + 1, n3 - 1, n4 - 1);
    }
    
    /**
     * Bounds are strict, so points on an edge are outside.
     */
    public static boolean inRect(final int n, final int n2, final short n3, final short n4, final short n5, final short n6) {
        return n > n3 && n < n5 && n2 > n4 && n2 < n6;
    }
    
    /**
     * Each store holds one record, id 1, which is overwritten on later saves.
     */
    public static boolean saveRecord(final String s, final byte[] array, final int n) {
        boolean b = false;
        RecordStore open = null;
        try {
            open = RecordStore.openRecordStore(s, true);
            if (open.getNumRecords() == 0) {
                open.addRecord(array, 0, n);
            }
            else {
                open.setRecord(1, array, 0, n);
            }
            open.closeRecordStore();
            b = true;
        }
        catch (Exception ex) {
            closeStore(open);
        }
        return b;
    }
    
    /**
     * Deleting first leaves the new store with this record alone. When b is true the store is
     * opened with AUTHMODE_ANY and not writable by other suites.
     */
    public static boolean replaceRecord(final String s, final byte[] array, final int n, final boolean b) {
        deleteRecord(s);
        boolean b2 = false;
        RecordStore open = null;
        try {
            open = RecordStore.openRecordStore(s, true, b ? 1 : 0, false);
            open.addRecord(array, 0, n);
            open.closeRecordStore();
            b2 = true;
        }
        catch (Exception ex) {
            closeStore(open);
        }
        return b2;
    }
    
    /**
     * Coordinates outside the map are not walkable. Inside it, tile values below 7 are walkable.
     */
    public static boolean isWalkable(final Actor actor, final int n, final int n2) {
        return n >= 0 && n <= actor.mapWidth - 1 && n2 >= 0 && n2 <= actor.mapHeight - 1 && (actor.mapWidth * n2 + n >= 0 || actor.mapWidth * n2 + n < actor.mapData.length) && actor.mapData[actor.mapWidth * n2 + n] < 7;
    }
    
    /**
     * Opens a store owned by the named vendor and suite, without creating it. Returns null on any
     * failure.
     */
    public static byte[] loadRecordSlot(final String s, final String s2, final String s3) {
        byte[] record = null;
        RecordStore open = null;
        try {
            open = RecordStore.openRecordStore(s, s2, s3);
            record = open.getRecord(1);
            open.closeRecordStore();
        }
        catch (Exception ex) {
            closeStore(open);
        }
        return record;
    }
    
    // Splits rows on c and fields on c2, stripping surrounding double quotes from each field.
    public static Object[] parseTable(final String s, final char c, final char c2) {
        // The segment after the last c is dropped, so rows must end with c. "1 2;3 4;" yields two
        // rows.
        final Object[] array = new Object[findSeparators(s, c, 0, s.length(), GameUtil.splitIndexes) - 1];
        for (int i = 0; i < array.length; ++i) {
            final String[] array2 = new String[findSeparators(s, c2, GameUtil.splitIndexes.get(i) + 1, GameUtil.splitIndexes.get(i + 1), GameUtil.subIndexes)];
            for (int j = 0; j < array2.length; ++j) {
                // Strips one double quote at each end of a field.
                int n = GameUtil.subIndexes.get(j) + 1;
                if (s.charAt(n) == '\"') {
                    ++n;
                }
                int n2 = GameUtil.subIndexes.get(j + 1);
                if (s.charAt(n2 - 1) == '\"') {
                    --n2;
                }
                array2[j] = s.substring(n, n2);
            }
            array[i] = array2;
        }
        return array;
    }
    
    public static int sign(final int n) {
        return (n > 0) ? 1 : ((n == 0) ? 0 : -1);
    }
    
    /**
     * "item_12" gives 12, and a name with no '_' gives -1.
     */
    public static int parseSuffixNumber(final String s) {
        final int indexOf = s.indexOf(95, 0);
        return (indexOf < 0) ? -1 : parseIntRange(s, indexOf + 1, s.length());
    }
    
    /**
     * The reader is cleared only when close succeeds.
     */
    public static void closeReader() {
        if (GameUtil.reader != null) {
            try {
                GameUtil.reader.close();
                GameUtil.reader = null;
            }
            catch (IOException ex) {
                ex.printStackTrace();
            }
        }
    }
    
    /**
     * Closes a store left open by a failed read or write; a null or already closed store is
     * ignored.
     */
    private static void closeStore(final RecordStore open) {
        try {
            open.closeRecordStore();
        }
        catch (Exception ex) {}
    }
    
    public static void saveIntRecord(final String s, final int n) {
        saveUTFRecord(s, String.valueOf(n));
    }
    
    public static long getTime() {
        return System.currentTimeMillis() - GameUtil.startTime + GameUtil.baseTime;
    }
    
    /**
     * s must contain '.'. For example, "/mapdata.bin" with n = 3 becomes "/mapdata/3.map".
     */
    private static String resourcePath(final String s, final int n) {
        final StringBuffer sb = new StringBuffer(79);
        sb.append(s.substring(0, s.indexOf("."))).append('/').append(n);
        if (s.indexOf("mapdata") > -1) {
            sb.append(".map");
        }
        else if (s.indexOf("scene") > -1) {
            sb.append(".sce");
        }
        else {
            sb.append(".png");
        }
        return sb.toString();
    }
    
    /**
     * Does not create the store. A missing store, or any other failure, returns null.
     */
    public static byte[] loadRecord(final String s) {
        byte[] record = null;
        RecordStore open = null;
        try {
            open = RecordStore.openRecordStore(s, false);
            record = open.getRecord(1);
            open.closeRecordStore();
        }
        catch (Exception ex) {
            closeStore(open);
        }
        return record;
    }
    
    /**
     * A missing or unreadable record gives "".
     */
    public static String readUTFRecord(final String s) {
        final byte[] record = loadRecord(s);
        String utf = "";
        try {
            utf = new DataInputStream(new ByteArrayInputStream(record)).readUTF();
        }
        catch (Exception ex) {}
        return utf;
    }
    
    /**
     * Only the first row of the token table is used. Values are truncated to short.
     */
    public static short[] readShortList(final DataInputStream dataInputStream) {
        short[] array = null;
        final Object[] tokens = readTokens(dataInputStream);
        if (tokens != null) {
            final String[] array2 = (String[])tokens[0];
            array = new short[array2.length];
            for (int i = 0; i < array2.length; ++i) {
                array[i] = (short)Integer.parseInt(array2[i]);
            }
        }
        return array;
    }
    
    /**
     * An absent record reads as 0. Text that is not an integer throws NumberFormatException.
     */
    public static int loadIntRecord(final String s) {
        final String utfRecord = readUTFRecord(s);
        return utfRecord.equals("") ? 0 : Integer.parseInt(utfRecord);
    }
    
    /**
     * Only the first row of the token table is used.
     */
    public static int[] readIntList(final DataInputStream dataInputStream) {
        int[] array = null;
        final Object[] tokens = readTokens(dataInputStream);
        if (tokens != null) {
            final String[] array2 = (String[])tokens[0];
            array = new int[array2.length];
            for (int i = 0; i < array2.length; ++i) {
                array[i] = Integer.parseInt(array2[i]);
            }
        }
        return array;
    }
    
    private static boolean deleteRecord(final String s) {
        boolean b = false;
        try {
            RecordStore.deleteRecordStore(s);
            b = true;
        }
        catch (Exception ex) {}
        return b;
    }
    
    /**
     * A negative length means the array was null when written.
     */
    public static short[] readShortArray(final DataInputStream dataInputStream) throws Exception {
        final int int1 = dataInputStream.readInt();
        short[] array;
        if (int1 < 0) {
            array = null;
        }
        else {
            array = new short[int1];
            for (int i = 0; i < array.length; ++i) {
                array[i] = dataInputStream.readShort();
            }
        }
        return array;
    }
    
    public static int[] readIntArray(final DataInputStream dataInputStream) throws Exception {
        final int int1 = dataInputStream.readInt();
        int[] array;
        if (int1 < 0) {
            array = null;
        }
        else {
            array = new int[int1];
            for (int i = 0; i < array.length; ++i) {
                array[i] = dataInputStream.readInt();
            }
        }
        return array;
    }
    
    private GameUtil() {
    }
    
    /**
     * Rows are split on ';' and fields on spaces, and quoted fields keep their spaces. Empty or
     * unreadable input gives null.
     */
    public static Object[] readTokens(final DataInputStream dataInputStream) {
        Object[] parseTable = null;
        final String string = readString(dataInputStream);
        if (string != null && string.length() > 0) {
            parseTable = parseTable(string, ';', ' ');
        }
        return parseTable;
    }
    
    /**
     * The buffer starts full, holding one String[] per row.
     */
    public static RingBuffer readQueue(final DataInputStream dataInputStream) {
        RingBuffer ringBuffer = null;
        final String string = readString(dataInputStream);
        if (string != null && string.length() > 0) {
            ringBuffer = new RingBuffer(parseTable(string, ';', ' '));
        }
        return ringBuffer;
    }
}
