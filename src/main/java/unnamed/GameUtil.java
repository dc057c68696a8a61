/*
 * Collects the static helpers the screens share: measuring and drawing text with inline colour
 * markup, drawing digit strings and stat gauges, parsing length-prefixed strings into tables of
 * space-separated fields, keeping values in record stores and opening resource streams into the
 * shared reader. Several methods reuse static scratch arrays rather than allocating: readString
 * fills readBuffer, the number drawers fill digits, and parseTable fills splitIndexes and
 * subIndexes. initImages must run after DeviceConfig is set, and getTime counts from the last
 * setBaseTime call.
 */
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

public final class GameUtil
{
    /**
     * Current resource stream, replaced by openResource and closed and cleared by closeReader.
     */
    public static DataInputStream reader;
    public static int resourceLength;
    
    /**
     * startTime is the wall-clock moment of the last setBaseTime call; baseTime is the game time
     * that moment maps to.
     */
    private static long startTime;
    
    private static long baseTime;
    
    /**
     * Two region-sized off-screen buffers and their Graphics, created together by initImages.
     */
    public static Image[] images = new Image[2];
    
    public static Graphics[] graphics = new Graphics[2];
    
    /**
     * Scratch for readString; a string longer than this array fails to read and yields null.
     */
    public static byte[] readBuffer = new byte[DeviceConfig.readBufferSize];
    private static Random random = new Random(System.currentTimeMillis());
    /**
     * Separator positions for rows and, separately, for the fields of one row, so splitting a row
     * does not overwrite the row boundaries parseTable is still iterating.
     */
    private static IntStack splitIndexes = new IntStack(256);
    private static IntStack subIndexes = new IntStack(256);
    /**
     * Digit scratch, filled least-significant first by drawNumber and drawSignedNumber.
     */
    private static byte[] digits = new byte[9];

    /**
     * Extra pixels added to DeviceConfig.lineSpacing at each line break in drawText.
     */
    public static int lineGap = 0;
    
    /**
     * Indexed by character code; the static block below sets true for ASCII lowercase letters
     * (97-122), uppercase letters (65-90) and digits (48-57).
     */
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
     * Characters above 256 take the wideCharWidth; all others take narrowCharWidth.
     */
    private static int charWidth(char ch)
    {
        return ch > 256 ? DeviceConfig.wideCharWidth : DeviceConfig.narrowCharWidth;
    }
    
    /**
     * bound must be non-zero. The result lies in [0, bound).
     */
    public static int nextRandom(int bound) {
        return Math.abs(random.nextInt()) % bound;
    }
    
    /**
     * Limits value to the range 0..max.
     */
    public static int clamp(int value, int max)
    {
        if (value < 0) {
            return 0;
        }
        if (value > max) {
            return max;
        }
        return value;
    }
    
    /**
     * Sums charWidth over the text, skipping the '|', '(' and ')' markup characters; null gives 0.
     * With narrowCharWidth 6, "(ab)" measures 12.
     */
    public static int textWidth(String text)
    {
        int width = 0;
        if (text != null) {
            for (int i = 0; i < text.length(); ++i) {
                char ch = text.charAt(i);
                if (ch != '|' && ch != ')' && ch != '(') {
                    width += charWidth(ch);
                }
            }
        }
        return width;
    }
    
    // Records separator positions; separators inside double quotes are skipped when splitting on spaces.
    private static int findSeparators(String text, char sep, int pos, final int end, final IntStack positions) {
        // Positions start with pos - 1 and end with end, so each segment lies strictly between two
        // neighbouring entries; n separators found give n + 2 entries.
        positions.clear();
        positions.push(pos - 1);
        boolean outsideQuotes = true;
        while (pos < end) {
            char ch = text.charAt(pos);
            // Quotes toggle the state only when splitting on spaces; for any other separator they
            // are ordinary characters.
            if (sep == ' ' && ch == '\"') {
                if (!outsideQuotes) {
                    outsideQuotes = true;
                }
                else {
                    outsideQuotes = false;
                }
            }
            if (outsideQuotes && ch == sep) {
                positions.push(pos);
            }
            ++pos;
        }
        positions.push(end);
        return positions.top - 1;
    }
    
    /**
     * Parses the decimal digits in [start, end), with an optional leading '-'. Characters are not
     * checked, so non-digits give wrong values rather than an error.
     */
    public static int parseIntRange(final String text, int start, int end) {
        int sign;
        if (text.charAt(start) == '-') {
            ++start;
            sign = -1;
        }
        else {
            sign = 1;
        }
        int place = 1;
        int value = 0;
        // Digits are read right to left with a growing place value: "-42" over [0, 3) skips the
        // sign, adds 2 * 1 then 4 * 10, and returns -42.
        while (end > start) {
            value += (text.charAt(--end) - '0') * place;
            place *= 10;
        }
        return sign * value;
    }
    
    // '(' highlights, ')' resets the colour, '[' greys out and '|' breaks the line.
    public static int drawText(final String text, int maxWidth, final int firstLine, final int lineCount, final Graphics graphics, final int x, int y) {
        final SpriteSheet glyphs = GameData.getMedia("ascii");
        // A zero maxWidth or lineCount means effectively unlimited and is replaced by 999.
        if (maxWidth == 0) {
            maxWidth = 999;
        }
        final int visibleLines = (lineCount == 0) ? 999 : lineCount;
        int drawX = x;
        int line = 0;
        // Each call starts in the default colour, so colour markup carries no state between calls.
        graphics.setColor(16777215);
        for (int i = 0; i < text.length(); ++i) {
            final char ch = text.charAt(i);
            switch (ch) {
                case '|': {
                    // Lines before firstLine don't move y, so the first visible line is drawn at
                    // the given y.
                    y = ((line < firstLine) ? y : (DeviceConfig.lineSpacing + GameUtil.lineGap + y));
                    ++line;
                    drawX = x;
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
                    // Wraps when the next glyph would pass x + maxWidth; that glyph then starts
                    // the new line.
                    if (charWidth(ch) + drawX > x + maxWidth) {
                        y = ((line < firstLine) ? y : (DeviceConfig.lineSpacing + GameUtil.lineGap + y));
                        ++line;
                        drawX = x;
                    }
                    // Only lines firstLine through firstLine + visibleLines - 1 are drawn; spaces
                    // only advance the pen.
                    if (line >= firstLine && line <= firstLine + visibleLines - 1 && ch != ' ') {
                        // Glyphs above 0xFF use the device font, drawn four times offset by one
                        // pixel in a separate outline colour and then once in the current colour.
                        if (ch > '\u00ff') {
                            graphics.setClip(0, 0, DeviceConfig.regionWidth, DeviceConfig.regionHeight);
                            final int color = graphics.getColor();
                            graphics.setColor(3226913);
                            graphics.drawChar(ch, drawX, y + 1, 0);
                            graphics.drawChar(ch, drawX, y - 1, 0);
                            graphics.drawChar(ch, drawX + 1, y, 0);
                            graphics.drawChar(ch, drawX - 1, y, 0);
                            graphics.setColor(color);
                            graphics.drawChar(ch, drawX, y, 0);
                        }
                        else {
                            // Narrow glyphs come from the "ascii" sheet, where frame 0 is '!', so
                            // 'A' is frame 32.
                            glyphs.drawFrame(graphics, ch - '!', drawX, y);
                        }
                    }
                    drawX += charWidth(ch);
                    continue;
            }
        }
        graphics.setClip(0, 0, DeviceConfig.regionWidth, DeviceConfig.regionHeight);
        // line counts breaks, so one unbroken line returns 1, and lines skipped before firstLine
        // are included.
        return line + 1;
    }
    
    // A length byte of 255 is followed by a byte-swapped 16-bit length.
    public static String readString(final DataInputStream in) {
        String text = null;
        try {
            int length = in.readUnsignedByte();
            // A zero length byte yields null, not an empty string.
            if (length > 0) {
                if (length == 255) {
                    // Stored low byte first: bytes 0x2C 0x01 read as 0x2C01 and swap to 0x012C, a
                    // length of 300.
                    final int swapped = in.readUnsignedShort();
                    length = ((swapped & 0xFF) << 8 | swapped >> 8);
                }
                in.readFully(GameUtil.readBuffer, 0, length);
                text = new String(GameUtil.readBuffer, 0, length, "UTF-8");
            }
            else {
                text = null;
            }
        }
        catch (Exception ex) {}
        return text;
    }
    
    /**
     * Recreates readBuffer so its size follows the current DeviceConfig.readBufferSize. Also creates two
     * region-sized off-screen images that share the device font.
     */
    public static void initImages() {
        // Sizes are read at call time, so DeviceConfig must already hold the region size, font and
        // buffer size.
        GameUtil.readBuffer = new byte[DeviceConfig.readBufferSize];
        GameUtil.images[0] = Image.createImage(DeviceConfig.regionWidth, DeviceConfig.regionHeight);
        GameUtil.images[1] = Image.createImage(DeviceConfig.regionWidth, DeviceConfig.regionHeight);
        GameUtil.graphics[0] = GameUtil.images[0].getGraphics();
        GameUtil.graphics[1] = GameUtil.images[1].getGraphics();
        GameUtil.graphics[0].setFont(DeviceConfig.font);
        GameUtil.graphics[1].setFont(DeviceConfig.font);
    }
    
    /**
     * Draws |value|. align selects the anchor at x: 0 is left, 1 is centre, 2 is right. Digits
     * step by frame width - 1, so 123 with 8-pixel frames steps 7 and shifts left 10 when centred.
     */
    public static void drawNumber(int value, final int align, final SpriteSheet digitSheet, final Graphics graphics, int x, final int y) {
        value = Math.abs(value);
        int digitCount;
        // The sign has been dropped; zero still draws one digit.
        if (value == 0) {
            GameUtil.digits[0] = 0;
            digitCount = 1;
        }
        else {
            int digitIndex;
            // Digits are stored least-significant first and drawn from the end, so the most
            // significant digit lands leftmost.
            for (digitIndex = 0; value > 0; value /= 10, ++digitIndex) {
                GameUtil.digits[digitIndex] = (byte)(value % 10);
            }
            digitCount = digitIndex;
        }
        final int step = digitSheet.getFrameWidth() - 1;
        if (align == 1) {
            x -= step * digitCount / 2;
        }
        else if (align == 2) {
            x -= step * digitCount;
        }
        for (int i = digitCount - 1; i >= 0; --i) {
            digitSheet.drawFrame(graphics, GameUtil.digits[i], x, y);
            x += step;
        }
        graphics.setClip(0, 0, DeviceConfig.regionWidth, DeviceConfig.regionHeight);
    }
    
    /**
     * Returns without drawing when the "ascii" sheet is not loaded. Glyphs come from frame digit +
     * 15 and step by narrowCharWidth.
     */
    public static void drawSignedNumber(int value, final boolean withSign, final int align, final Graphics graphics, int x, final int y) {
        final SpriteSheet glyphs = GameData.getMedia("ascii");
        if (glyphs == null) {
            return;
        }
        // Zero counts as not positive, so with withSign it gets the same sign glyph as a negative
        // value.
        final int positive = (value > 0) ? 1 : 0;
        value = Math.abs(value);
        int digitCount;
        if (value == 0) {
            GameUtil.digits[0] = 0;
            digitCount = 1;
        }
        else {
            int digitIndex;
            for (digitIndex = 0; value > 0; value /= 10, ++digitIndex) {
                GameUtil.digits[digitIndex] = (byte)(value % 10);
            }
            digitCount = digitIndex;
        }
        if (withSign) {
            // The sign takes the slot after the last digit, which is drawn first, so it lands
            // leftmost: -7 with a sign stores [7, 11] and draws frames 26 then 22.
            GameUtil.digits[digitCount++] = (byte)((positive != 0) ? 10 : 11);
        }
        if (align == 1) {
            // Alignment counts the sign glyph as part of the width.
            x -= DeviceConfig.narrowCharWidth * digitCount / 2;
        }
        else if (align == 2) {
            x -= DeviceConfig.narrowCharWidth * digitCount;
        }
        for (int i = digitCount - 1; i >= 0; --i) {
            glyphs.drawFrame(graphics, GameUtil.digits[i] + 15, x, y + 1);
            x += DeviceConfig.narrowCharWidth;
        }
        graphics.setClip(0, 0, DeviceConfig.regionWidth, DeviceConfig.regionHeight);
    }
    
    /**
     * Maps the current moment to the given game time: after setBaseTime(5000), getTime returns
     * 7000 two seconds later.
     */
    public static void setBaseTime(final long baseTime) {
        GameUtil.baseTime = baseTime;
        GameUtil.startTime = System.currentTimeMillis();
    }
    
    /**
     * Fill length is current * width / max, using integer division: 30 of 120 on a 40-pixel bar
     * gives 10. A non-zero value always shows at least one pixel.
     */
    public static void drawBar(final Fighter fighter, final Graphics graphics, final int x, final int y, final int width, final int height) {
        int fill = 0;
        final int current = fighter.getStatAt(3, 0);
        final int max = fighter.getStatAt(2, 3);
        graphics.setClip(0, 0, DeviceConfig.regionWidth, DeviceConfig.regionHeight);
        if (fighter != null) {
            // max must be non-zero, or the division throws.
            fill = current * width / max;
            if (fill < 1 && current != 0) {
                fill = 1;
            }
        }
        graphics.setColor(16170510);
        graphics.fillRect(x, y, fill, 1);
        graphics.setColor(16170510);
        // The body starts one pixel lower and is one pixel wider than the top row, in the same
        // colour.
        graphics.fillRect(x, y + 1, fill + 1, height);
    }
    
    /**
     * showHp picks the HP pair (otherwise MP) and colour set. The bar has a one-pixel top
     * highlight and a body, and a darker lower part is added only when the height is over 1.
     */
    public static void drawGauge(final Fighter fighter, final boolean showHp, final Graphics graphics, final int x, final int y, final int width, final int height) {
        int current;
        int lowerColor;
        int bodyColor;
        int max;
        int topColor;
        if (showHp) {
            // HP takes its pair from stat slots (3, 0) and (2, 3), MP from (5, 0) and (4, 3), the
            // same pairs drawLabeledValue uses.
            current = fighter.getStatAt(3, 0);
            max = fighter.getStatAt(2, 3);
            topColor = 15215383;
            lowerColor = 6233106;
            bodyColor = 10691858;
        }
        else {
            current = fighter.getStatAt(5, 0);
            max = fighter.getStatAt(4, 3);
            topColor = 3968500;
            lowerColor = 2701405;
            bodyColor = 4085133;
        }
        graphics.setClip(0, 0, DeviceConfig.regionWidth, DeviceConfig.regionHeight);
        int fill = 0;
        if (fighter != null) {
            fill = current * width / max;
            if (fill < 1 && current != 0) {
                fill = 1;
            }
        }
        graphics.setColor(topColor);
        graphics.fillRect(x, y, fill, 1);
        graphics.setColor(bodyColor);
        graphics.fillRect(x, y + 1, fill + 1, height);
        if (height > 1) {
            graphics.setColor(lowerColor);
            // The lower part covers the body from y + 2 down, so the body colour shows only on row
            // y + 1.
            graphics.fillRect(x, y + 2, fill + 1, height - 1);
        }
    }
    
    /**
     * Draws the current value. Unless currentOnly is set, it also draws separator frame 10 after a
     * four-digit slot, then the maximum value.
     */
    public static void drawLabeledValue(final Fighter fighter, final boolean showHp, final boolean currentOnly, final Graphics graphics, final SpriteSheet digitSheet, final int x, final int y) {
        int current;
        int max;
        if (showHp) {
            current = fighter.getStatAt(3, 0);
            max = fighter.getStatAt(2, 3);
        }
        else {
            current = fighter.getStatAt(5, 0);
            max = fighter.getStatAt(4, 3);
        }
        drawNumber(current, 0, digitSheet, graphics, x, y);
        if (!currentOnly) {
            final int step = digitSheet.getFrameWidth() - 1;
            // Separator and maximum sit after a fixed four-digit slot: with 8-pixel frames, step 7
            // puts the separator at x + 27 and the maximum at x + 35.
            digitSheet.drawFrame(graphics, 10, step * 4 + x - 1, y);
            drawNumber(max, 0, digitSheet, graphics, x + step * 5, y);
        }
    }
    
    /**
     * Writes a length prefix, -1 for null, then each value; readIntArray reverses this and turns
     * any negative length back into null.
     */
    public static void writeIntArray(final DataOutputStream out, final int[] values) throws Exception {
        if (values == null) {
            out.writeInt(-1);
        }
        else {
            out.writeInt(values.length);
            for (int i = 0; i < values.length; ++i) {
                out.writeInt(values[i]);
            }
        }
    }
    
    /**
     * Same layout as writeIntArray with 16-bit values; readShortArray reads it back.
     */
    public static void writeShortArray(final DataOutputStream out, final short[] values) throws Exception {
        if (values == null) {
            out.writeInt(-1);
        }
        else {
            out.writeInt(values.length);
            for (int i = 0; i < values.length; ++i) {
                out.writeShort((int)values[i]);
            }
        }
    }
    
    /**
     * index == -1 opens path directly. Otherwise the path is built by resourcePath. Either way
     * resourceLength is reset to -1.
     */
    public static void openResource(final String path, final int index) {
        // The previous reader is replaced by the new stream; closeReader releases the current one.
        if (index == -1) {
            GameUtil.reader = new DataInputStream(MIDletBridge.getResourceAsStream(path.getClass(), path));
            GameUtil.resourceLength = -1;
        }
        else {
            final String fullPath = resourcePath(path, index);
            GameUtil.reader = new DataInputStream(MIDletBridge.getResourceAsStream(fullPath.getClass(), fullPath));
            GameUtil.resourceLength = -1;
        }
    }
    
    /**
     * Stores the text in writeUTF form as the store's single record; readUTFRecord reads it back.
     */
    private static void saveUTFRecord(final String name, final String text) {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream(64);
        final DataOutputStream out = new DataOutputStream(bytes);
        try {
            out.writeUTF(text);
        }
        catch (Exception ex) {}
        final byte[] data = bytes.toByteArray();
        saveRecord(name, data, data.length);
    }
    
    /**
     * A null descriptions array gives empty descriptions, and a null categories array gives
     * category -1 (no list to open). Categories are truncated to a byte.
     */
    public static void fillMenu(final Vector items, final String[] labels, final String[] descriptions, final int[] categories) {
        // Clears the list first; non-null descriptions and categories are indexed by label
        // position, so they need at least as many entries as labels.
        items.removeAllElements();
        for (int i = 0; i < labels.length; ++i) {
            final Item item = new Item(0, (byte)0, labels[i], (descriptions == null) ? "" : descriptions[i], (short)0, null, null);
            item.category = (byte)((categories == null) ? -1 : categories[i]);
            items.addElement(item);
        }
    }
    
    /**
     * Draws 15 alternating stripes 26 pixels apart. Each one fills down to the region height and
     * is overdrawn by the next; offsetY shifts them vertically.
     */
    public static void drawBackground(final Graphics graphics, final int offsetY) {
        // With offsetY 0 the stripes start at 0, 26, ..., 364; with a positive offsetY the pixels
        // above it are left unpainted.
        for (int i = 0; i < 15; ++i) {
            graphics.setColor((i % 2 == 0) ? 2759680 : 4469006);
            graphics.fillRect(0, i * 26 + offsetY, DeviceConfig.regionWidth, DeviceConfig.regionHeight);
        }
    }
    
    /**
     * Draws the four edges one pixel short of each corner, then fills the interior, all in the
     * current colour, so the four corner pixels stay unpainted.
     */
    public static void drawBox(final Graphics graphics, final int x, final int y, final int width, final int height) {
        final int right = x + width;
        final int bottom = y + height;
        graphics.drawLine(x + 1, y, right - 1, y);
        graphics.drawLine(x + 1, bottom, right - 1, bottom);
        graphics.drawLine(x, y + 1, x, bottom - 1);
        graphics.drawLine(right, y + 1, right, bottom - 1);
        graphics.fillRect(x + 1, y + 1, width - 1, height - 1);
    }
    
    /**
     * Bounds are exclusive: a point on any edge, such as x == left, is outside.
     */
    public static boolean inRect(final int x, final int y, final short left, final short top, final short right, final short bottom) {
        return x > left && x < right && y > top && y < bottom;
    }
    
    /**
     * Keeps one record per store: writes over record 1 in a store that has records and adds it to
     * an empty one. Returns false on any failure, after trying to close the store.
     */
    public static boolean saveRecord(final String name, final byte[] data, final int length) {
        boolean saved = false;
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(name, true);
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, length);
            }
            else {
                store.setRecord(1, data, 0, length);
            }
            store.closeRecordStore();
            saved = true;
        }
        catch (Exception ex) {
            closeStore(store);
        }
        return saved;
    }
    
    /**
     * Deleting first leaves the new store with this record alone. When shared is true the store is
     * opened with AUTHMODE_ANY and not writable by other suites.
     */
    public static boolean replaceRecord(final String name, final byte[] data, final int length, final boolean shared) {
        // A failed delete, such as for a store that does not exist, is ignored.
        deleteRecord(name);
        boolean saved = false;
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(name, true, shared ? RecordStore.AUTHMODE_ANY : RecordStore.AUTHMODE_PRIVATE, false);
            store.addRecord(data, 0, length);
            store.closeRecordStore();
            saved = true;
        }
        catch (Exception ex) {
            closeStore(store);
        }
        return saved;
    }
    
    /**
     * Map cells are row-major: with mapWidth 10, tile (3, 2) is cell 23. In-bounds cells with a
     * value below 7 count as walkable.
     */
    public static boolean isWalkable(final Actor actor, final int tileX, final int tileY) {
        return tileX >= 0 && tileX <= actor.mapWidth - 1 && tileY >= 0 && tileY <= actor.mapHeight - 1 && (actor.mapWidth * tileY + tileX >= 0 || actor.mapWidth * tileY + tileX < actor.mapData.length) && actor.mapData[actor.mapWidth * tileY + tileX] < 7;
    }
    
    /**
     * Opens another suite's store by vendor and suite name and returns its record 1, or null on
     * any failure.
     */
    public static byte[] loadRecordSlot(final String storeName, final String vendorName, final String suiteName) {
        byte[] record = null;
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(storeName, vendorName, suiteName);
            record = store.getRecord(1);
            store.closeRecordStore();
        }
        catch (Exception ex) {
            closeStore(store);
        }
        return record;
    }
    
    // Splits rows on rowSep and fields on fieldSep, stripping surrounding double quotes from each
    // field.
    public static Object[] parseTable(final String text, final char rowSep, final char fieldSep) {
        // The segment after the last rowSep is dropped, so rows must end with rowSep. "1 2;3 4;"
        // yields two rows.
        final Object[] rows = new Object[findSeparators(text, rowSep, 0, text.length(), GameUtil.splitIndexes) - 1];
        // When rowSep is not a space, quotes are ignored while splitting rows, so a rowSep inside
        // quotes still ends a row.
        for (int i = 0; i < rows.length; ++i) {
            // Fields are split within one row; when fieldSep is a space, quoted spaces stay in the
            // field, so the row a "b c" yields the fields a and b c.
            final String[] fields = new String[findSeparators(text, fieldSep, GameUtil.splitIndexes.get(i) + 1, GameUtil.splitIndexes.get(i + 1), GameUtil.subIndexes)];
            for (int j = 0; j < fields.length; ++j) {
                int start = GameUtil.subIndexes.get(j) + 1;
                // At most one quote is removed at each end, and only when present.
                if (text.charAt(start) == '\"') {
                    ++start;
                }
                int end = GameUtil.subIndexes.get(j + 1);
                if (text.charAt(end - 1) == '\"') {
                    --end;
                }
                fields[j] = text.substring(start, end);
            }
            rows[i] = fields;
        }
        return rows;
    }
    
    public static int sign(final int value) {
        return (value > 0) ? 1 : ((value == 0) ? 0 : -1);
    }
    
    /**
     * Parses the digits after the first underscore: "enemy_12" gives 12, and a name without '_'
     * gives -1.
     */
    public static int parseSuffixNumber(final String name) {
        final int underscore = name.indexOf(95, 0);
        return (underscore < 0) ? -1 : parseIntRange(name, underscore + 1, name.length());
    }
    
    public static void closeReader() {
        // reader is cleared only after a successful close; on IOException it stays set.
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
    private static void closeStore(final RecordStore store) {
        try {
            store.closeRecordStore();
        }
        catch (Exception ex) {}
    }
    
    /**
     * Stores the decimal text of value; loadIntRecord parses it back.
     */
    public static void saveIntRecord(final String name, final int value) {
        saveUTFRecord(name, String.valueOf(value));
    }
    
    /**
     * Before any setBaseTime call both fields are 0, so this returns the plain system time.
     */
    public static long getTime() {
        return System.currentTimeMillis() - GameUtil.startTime + GameUtil.baseTime;
    }
    
    /**
     * path must contain '.'. For example, "/mapdata.bin" with index 3 becomes "/mapdata/3.map".
     */
    private static String resourcePath(final String path, final int index) {
        final StringBuffer sb = new StringBuffer(79);
        sb.append(path.substring(0, path.indexOf("."))).append('/').append(index);
        // The "mapdata" test comes first, so a path containing both names gets ".map"; paths with
        // neither get ".png".
        if (path.indexOf("mapdata") > -1) {
            sb.append(".map");
        }
        else if (path.indexOf("scene") > -1) {
            sb.append(".sce");
        }
        else {
            sb.append(".png");
        }
        return sb.toString();
    }
    
    /**
     * Opens without creating, so a store that does not exist gives null, as does any other
     * failure.
     */
    public static byte[] loadRecord(final String name) {
        byte[] record = null;
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(name, false);
            record = store.getRecord(1);
            store.closeRecordStore();
        }
        catch (Exception ex) {
            closeStore(store);
        }
        return record;
    }
    
    public static String readUTFRecord(final String name) {
        final byte[] record = loadRecord(name);
        // A missing or unreadable record leaves the empty string.
        String text = "";
        try {
            text = new DataInputStream(new ByteArrayInputStream(record)).readUTF();
        }
        catch (Exception ex) {}
        return text;
    }
    
    /**
     * Takes only the first row of the token table: "5 -3 12;" gives 5, -3 and 12, each truncated
     * to 16 bits. Null when the string is absent or empty.
     */
    public static short[] readShortList(final DataInputStream in) {
        short[] values = null;
        final Object[] tokens = readTokens(in);
        if (tokens != null) {
            final String[] fields = (String[])tokens[0];
            values = new short[fields.length];
            for (int i = 0; i < fields.length; ++i) {
                values[i] = (short)Integer.parseInt(fields[i]);
            }
        }
        return values;
    }
    
    public static int loadIntRecord(final String name) {
        final String text = readUTFRecord(name);
        // An empty or missing record reads as 0; other non-numeric text makes parseInt throw.
        return text.equals("") ? 0 : Integer.parseInt(text);
    }
    
    /**
     * Like readShortList but keeps full int values.
     */
    public static int[] readIntList(final DataInputStream in) {
        int[] values = null;
        final Object[] tokens = readTokens(in);
        if (tokens != null) {
            final String[] fields = (String[])tokens[0];
            values = new int[fields.length];
            for (int i = 0; i < fields.length; ++i) {
                values[i] = Integer.parseInt(fields[i]);
            }
        }
        return values;
    }
    
    private static boolean deleteRecord(final String name) {
        boolean deleted = false;
        try {
            RecordStore.deleteRecordStore(name);
            deleted = true;
        }
        catch (Exception ex) {}
        return deleted;
    }
    
    public static short[] readShortArray(final DataInputStream in) throws Exception {
        final int length = in.readInt();
        short[] values;
        if (length < 0) {
            values = null;
        }
        else {
            values = new short[length];
            for (int i = 0; i < values.length; ++i) {
                values[i] = in.readShort();
            }
        }
        return values;
    }
    
    public static int[] readIntArray(final DataInputStream in) throws Exception {
        final int length = in.readInt();
        int[] values;
        if (length < 0) {
            values = null;
        }
        else {
            values = new int[length];
            for (int i = 0; i < values.length; ++i) {
                values[i] = in.readInt();
            }
        }
        return values;
    }
    
    private GameUtil() {
    }
    
    /**
     * Returns one String[] per ';'-terminated row, split on spaces; null for an absent or empty
     * string.
     */
    public static Object[] readTokens(final DataInputStream in) {
        Object[] table = null;
        final String text = readString(in);
        if (text != null && text.length() > 0) {
            table = parseTable(text, ';', ' ');
        }
        return table;
    }
    
    /**
     * Each queued element is one row's String[]; the buffer starts full, so push fails until an
     * element is popped.
     */
    public static RingBuffer readQueue(final DataInputStream in) {
        RingBuffer queue = null;
        final String text = readString(in);
        if (text != null && text.length() > 0) {
            queue = new RingBuffer(parseTable(text, ';', ' '));
        }
        return queue;
    }
}
