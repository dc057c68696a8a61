/*
 * Holds the game's global state in static fields and tables. loadConfig unmasks two XOR-masked
 * resources into text tables and settings, and the load/save pairs move items, active item counts,
 * flags and fighter data through data streams and a saved "item" record. The Hashtables are keyed
 * by ItemRef and probed through one shared lookupKey whose index is set before each get,
 * containsKey or remove. Item lookups search the loaded items first, then the extra items read
 * back from the record. loadEffects fills the effect frame tables that the getFrame accessors
 * read.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public final class GameData {

    public static boolean debugMode;
    public static int revivePrice;
    public static int reviveSkillId;
    public static boolean paymentEnabled;
    public static int[] ids;
    public static int idCount;
    public static String extraText;
    public static int[] titleIcons;
    public static int extraFlag;
    public static String[] titleLabels;
    public static int[] titleLists;
    public static int[] titleActions;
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
    public static short[][] learnableSkills;
    public static String[] stringTable;
    public static int[][] sequences;
    public static String[] labels;
    public static String[] messages;
    public static boolean paused;
    public static int delay;


    /**
     * Reads cfg.bin as an int length followed by that many masked bytes, unmasks them, then parses
     * the tables before the settings. readTables must run first because readConfig substitutes
     * placeholders into the messages and labels it fills. Any failure, including one in
     * exdata.bin, is printed and rethrown as a bare RuntimeException.
     */
    public static void loadConfig() {
        try {
            byte[] key = "ChanKuo".getBytes();
            GameUtil.openResource("/cfg.bin", -1);
            byte[] data = new byte[GameUtil.reader.readInt()];
            GameUtil.reader.readFully(data);
            GameUtil.reader.close();
            xorBytes(data, key);
            DataInputStream stream = new DataInputStream(new ByteArrayInputStream(data));
            readTables(stream);
            readConfig(stream);
            loadExtraData();
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException();
        }
    }

    /**
     * Field order must match the unmasked stream exactly: server strings, item entries, settings,
     * placeholder arguments, then the revive and payment fields and the id list.
     */
    private static void readConfig(DataInputStream stream)throws IOException {
        baseUrl = stream.readUTF();
        serverName = stream.readUTF();
        GameData.serverPath = stream.readUTF();
        // readByte is signed, so a count of zero or below leaves the four item arrays as they were
        // before this call.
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
                for (int argNumber = 1; argNumber <= argCount; argNumber++) {
                    // Example: with text "Hi $[2]!" and argNumber 2, markerIndex is 3, so the tail
                    // starts at 3 + 3 + 1 = 7 and is "!", giving "Hi " + args[1] + "!". A marker
                    // such as "$[1]" never matches inside "$[10]", because the closing bracket
                    // must follow the digits.
                    if (text != null && text.indexOf(new StringBuffer().append("$[").append(argNumber).append("]").toString()) >= 0) {
                        int markerIndex = text.indexOf(new StringBuffer().append("$[").append(argNumber).append("]").toString());
                        // Skips the marker "$[n]": three characters and the digits of argNumber.
                        String tail = text.substring(markerIndex + 3 + String.valueOf(argNumber).length());
                        String head = text.substring(0, markerIndex);
                        text = new StringBuffer().append(head).append(args[argNumber - 1]).append(tail).toString();
                    }
                }
                messages[i] = text;
            }
            int labelCount = labels.length;
            for (int i = 0; i < labelCount; i++) {
                String text = labels[i];
                for (int argNumber = 1; argNumber <= argCount; argNumber++) {
                    if (text != null && text.indexOf(new StringBuffer().append("$[").append(argNumber).append("]").toString()) >= 0) {
                        int markerIndex = text.indexOf(new StringBuffer().append("$[").append(argNumber).append("]").toString());
                        String tail = text.substring(markerIndex + 3 + String.valueOf(argNumber).length());
                        String head = text.substring(0, markerIndex);
                        text = new StringBuffer().append(head).append(args[argNumber - 1]).append(tail).toString();
                    }
                }
                labels[i] = text;
            }
        }
        debugMode = stream.readBoolean();
        System.out.println(debugMode);
        revivePrice = stream.readInt();
        reviveSkillId = stream.readInt();
        paymentEnabled = stream.readBoolean();
        // The id array length comes from the stream; idCount is read separately afterwards and is
        // not tied to that length.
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
        // Applying this twice with the same key restores the data; with key length k, byte k
        // reuses key byte 0.
        for (int idx = 0; idx < dataLength; idx++) {
            data[idx] ^= key[keyIndex];
            if (++keyIndex == keyLength) {
                keyIndex = 0;
            }
        }
    }

    /**
     * Uses the same length-prefixed, XOR-masked layout as cfg.bin. Icon values are read as
     * unsigned bytes, so each lies in 0 to 255.
     */
    private static void loadExtraData()throws Exception {
        byte[] key = "ChanKuo".getBytes();
        GameUtil.openResource("/exdata.bin", -1);
        byte[] data = new byte[GameUtil.reader.readInt()];
        GameUtil.reader.readFully(data);
        GameUtil.reader.close();
        xorBytes(data, key);
        DataInputStream stream = new DataInputStream(new ByteArrayInputStream(data));
        extraText = stream.readUTF();
        byte count = stream.readByte();
        titleIcons = new int[count];
        for (int i = 0; i < count; i++) {
            titleIcons[i] = stream.readUnsignedByte();
        }
        extraFlag = stream.readUnsignedByte();
    }

    /**
     * Reads, in order, messages, labels, title entries (label, list, action), learnable skill
     * lists, the string table and the sequences; every count is an int.
     */
    private static void readTables(DataInputStream stream)throws IOException {
        int messageCount = stream.readInt();
        messages = new String[messageCount];
        for (int i = 0; i < messageCount; i++) {
            messages[i] = stream.readUTF();
        }
        int labelCount = stream.readInt();
        labels = new String[labelCount];
        for (int i = 0; i < labelCount; i++) {
            labels[i] = stream.readUTF();
        }
        int titleCount = stream.readInt();
        titleLabels = new String[titleCount];
        titleLists = new int[titleCount];
        titleActions = new int[titleCount];
        for (int i = 0; i < titleCount; i++) {
            titleLabels[i] = stream.readUTF();
            titleLists[i] = stream.readInt();
            titleActions[i] = stream.readInt();
            System.out.println(titleLabels[i]);
        }
        // Index 0 stays unused; entries start at 1
        int frameTotal = stream.readInt() + 1;
        learnableSkills = new short[frameTotal][];
        for (int f = 1; f < frameTotal; f++) {
            short[] values = new short[stream.readInt()];
            for (int i = 0; i < values.length; i++) {
                values[i] = stream.readShort();
            }
            learnableSkills[f] = values;
        }
        // The stream count excludes slot 0, which is filled here rather than read, so the strings
        // read occupy indexes 1 to count.
        int stringTableSize = stream.readInt() + 1;
        stringTable = new String[stringTableSize];
        stringTable[0] = "";
        for (int i = 1; i < stringTableSize; i++) {
            stringTable[i] = stream.readUTF();
        }
        int sequenceCount = stream.readInt();
        sequences = new int[sequenceCount][];
        for (int seqIndex = 0; seqIndex < sequenceCount; seqIndex++) {
            // Only the first segment carries a leading value ahead of its count. For example, two
            // segments read as 7, 2, a, b and 1, c give parts [7, a, b] and [c], total 4,
            // flattened to [7, a, b, c].
            int[][] segments = new int[stream.readInt()][];
            int total = 0;
            for (int segIndex = 0; segIndex < segments.length; segIndex++) {
                int[] part;
                int start;
                if (segIndex == 0) {
                    int firstValue = stream.readInt();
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
                segments[segIndex] = part;
                total += part.length;
            }
            // Flatten all segments into one array
            int[] flat = new int[total];
            int pos = 0;
            for (int segIndex = 0; segIndex < segments.length; segIndex++) {
                int i = 0;
                while (i < segments[segIndex].length) {
                    flat[pos] = segments[segIndex][i];
                    i++;
                    pos++;
                }
            }
            sequences[seqIndex] = flat;
        }
    }

  public static String[] effectNames;
  public static byte[] effectColumns;
  public static byte[][][] frameData;
  private static Hashtable mediaByName = new Hashtable();
  private static Hashtable scriptsByName = new Hashtable();
  private static Hashtable trackersByName = new Hashtable();
  private static Hashtable fighterDataById = new Hashtable();
  private static Hashtable flagsById = new Hashtable(179);
  private static Hashtable itemsById = new Hashtable();
  private static Hashtable extraItemsById = new Hashtable();
  private static Hashtable activeItemIds = new Hashtable();
  /**
   * Shared probe for every lookup: callers set its index first. Stored keys are always new ItemRef
   * instances, so later probes never alter a key already in a table.
   */
  private static ItemRef lookupKey = new ItemRef();

  public static SpriteSheet getMedia(String name)
  {
    return (SpriteSheet)mediaByName.get(name);
  }

  public static FighterData getFighterData(int id)
  {
    lookupKey.index = id;
    return (FighterData)fighterDataById.get(lookupKey);
  }

  /**
   * Writes only the extra items, not the loaded ones, to the "item" record in the layout
   * loadExtraItems reads back: a count, then per item an id, a type byte, name, description, a
   * price short and the two short arrays.
   */
  public static void saveItems()
    throws Exception
  {
    ByteArrayOutputStream buffer = new ByteArrayOutputStream(10240);
    DataOutputStream out = new DataOutputStream(buffer);

    Enumeration elements = extraItemsById.elements();

    Vector items;

    // Copies the enumeration into a Vector so the count can be written before the entries.
    for (items = new Vector(); elements.hasMoreElements(); items.addElement((Item)elements.nextElement()))
    {
      ;
    }

    out.writeInt(items.size());

    for (int i = 0; i < items.size(); ++i)
    {
      Item item = (Item)items.elementAt(i);
      out.writeInt(item.id);
      out.writeByte(item.type);
      out.writeUTF(item.name);
      out.writeUTF(item.description);
      out.writeShort(item.price);
      GameUtil.writeShortArray(out, item.buffs);
      GameUtil.writeShortArray(out, item.effects);
    }

    byte[] data = buffer.toByteArray();
    GameUtil.saveRecord("item", data, data.length);
  }

  /**
   * The first positive amount for an inactive item resets its count and equippedCount before adding. A
   * count falling below 1 is clamped to 0 and deactivated; for example, count 2 with amount -5
   * ends at 0. The id must exist in one of the item tables.
   */
  public static void addItemCount(int id, int amount)
  {
    // getItem sets lookupKey to the same id again, so the containsKey and remove below still probe
    // this item.
    lookupKey.index = id;
    Item item = getItem(id);

    if (!activeItemIds.containsKey(lookupKey) && amount > 0)
    {
      item.count = 0;
      item.equippedCount = 0;
      activeItemIds.put(new ItemRef(id), "");
    }

    // Example: an active item with count 3 and amount 2 ends at 5 and stays active.
    item.count += amount;

    if (item.count < 1)
    {
      item.count = 0;
      activeItemIds.remove(lookupKey);
    }

  }

  /**
   * Replaces the whole fighter table; each record is an id, a name, an int list and three short
   * lists, all passed to FighterData. An IOException is rethrown as a bare RuntimeException,
   * leaving the entries read so far in place.
   */
  public static void loadFighterData(DataInputStream in)
  {
    fighterDataById.clear();

    try
    {
      int count = in.readInt();

      for (int i = 0; i < count; ++i)
      {
        int id = in.readInt();
        String name = GameUtil.readString(in);
        int[] stats = GameUtil.readIntList(in);
        short[] skills = GameUtil.readShortList(in);
        short[] drops = GameUtil.readShortList(in);
        short[] unused = GameUtil.readShortList(in);

        fighterDataById.put(new ItemRef(id), new FighterData(name, stats, skills, drops, unused));
      }

    }
    catch (IOException e)
    {
      throw new RuntimeException();
    }
  }

  /**
   * Restores only the visible flag of tasks already built by loadFlags, so each saved id must be
   * present there. Unless ignoreCount is set, the saved count must equal the table size, or a
   * RuntimeException is thrown before any task changes.
   */
  public static void loadFlagStates(DataInputStream in, boolean ignoreCount)
    throws Exception
  {
    System.gc();

    int count = in.readInt();

    if (!ignoreCount && count != flagsById.size())
    {
      throw new RuntimeException();
    }

    for (int i = 0; i < count; ++i)
    {
      lookupKey.index = in.readInt();
      ((Task)flagsById.get(lookupKey)).visible = in.readBoolean();
    }

    System.gc();
  }

  /**
   * Writes the loaded item count, which loadActiveItems checks, then the active count and one id,
   * count, equippedCount triple per active item in Hashtable order.
   */
  public static void saveActiveItems(DataOutputStream out)
    throws Exception
  {
    out.writeInt(itemsById.size());
    out.writeInt(activeItemIds.size());

    Enumeration keys = activeItemIds.keys();

    while (keys.hasMoreElements())
    {
      ItemRef ref = (ItemRef)keys.nextElement();
      Item item = getItem(ref.index);

      out.writeInt(item.id);
      // count and equippedCount take one byte each and are read back as signed bytes.
      out.writeByte(item.count);
      out.writeByte(item.equippedCount);
    }

  }

  /**
   * Passing empty writes a zero count, which loadFlagStates accepts only with ignoreCount set or
   * an empty flag table.
   */
  public static void saveFlagStates(DataOutputStream out, boolean empty)
    throws Exception
  {
    if (empty)
    {
      out.writeInt(0);
    }
    else
    {
      out.writeInt(flagsById.size());

      Enumeration elements = flagsById.elements();

      while (elements.hasMoreElements())
      {
        Task task = (Task)elements.nextElement();
        out.writeInt(task.id);
        out.writeBoolean(task.visible);
      }

    }
  }

  /**
   * The first registration of a name wins; later ones are ignored until clearAll empties the
   * table.
   */
  public static void registerTracker(String name, SpriteMover tracker)
  {
    if (!trackersByName.containsKey(name))
    {
      trackersByName.put(name, tracker);
    }
  }

  /**
   * Loads once per name. The number parsed from the name's suffix goes to openResource with the
   * path, the sheet is built from the shared reader and resourceLength, and the reader is closed
   * afterwards.
   */
  public static void loadMedia(String path, String name)
  {
    if (!mediaByName.containsKey(name))
    {
      GameUtil.openResource(path, GameUtil.parseSuffixNumber(name));

      mediaByName.put(name, new SpriteSheet(GameUtil.reader, GameUtil.resourceLength));

      GameUtil.closeReader();
    }
  }

  /**
   * Same once-per-name loading, also passing the column count to the sheet.
   */
  public static void loadMediaWithColumns(String path, String name, int columns)
  {
    if (!mediaByName.containsKey(name))
    {
      GameUtil.openResource(path, GameUtil.parseSuffixNumber(name));

      mediaByName.put(name, new SpriteSheet(GameUtil.reader, GameUtil.resourceLength, columns));

      GameUtil.closeReader();
    }
  }

  /**
   * Same once-per-name loading, also passing the frame width and height to the sheet.
   */
  public static void loadMediaWithParams(String path, String name, int frameWidth, int frameHeight)
  {
    if (!mediaByName.containsKey(name))
    {
      GameUtil.openResource(path, GameUtil.parseSuffixNumber(name));

      mediaByName.put(name, new SpriteSheet(GameUtil.reader, GameUtil.resourceLength, frameWidth, frameHeight));

      GameUtil.closeReader();
    }
  }

  /**
   * As with trackers, a script already stored under the name is kept.
   */
  public static void registerScript(String name, FrameTable script)
  {
    if (!scriptsByName.containsKey(name))
    {
      scriptsByName.put(name, script);
    }
  }

  /**
   * Clears target, then for each positive id tags the item with category and adds a fresh ItemRef.
   * Zero and negative ids are skipped, each positive id must resolve in getItem, and duplicate ids
   * are added once per occurrence.
   */
  public static void collectItems(short[] ids, Vector target, int category)
  {
    target.removeAllElements();

    for (int i = 0; i < ids.length; ++i)
    {
      if (ids[i] > 0)
      {
        getItem(ids[i]).category = (byte)category;
        target.addElement(new ItemRef(ids[i]));
      }
    }

  }

  /**
   * Drops the effect names and frame tables; effectColumns is kept.
   */
  public static void releaseData()
  {
    effectNames = null;
    frameData = null;

    System.gc();
  }

  /**
   * Rebuilds the flag table; each record is an id, the visible and locked booleans, then the
   * tokens from GameUtil.readTokens, kept as the task's args.
   */
  public static void loadFlags(DataInputStream in)
  {
    flagsById.clear();

    try
    {
      int count = in.readInt();

      for (int i = 0; i < count; ++i)
      {
        int id = in.readInt();
        ItemRef ref = new ItemRef(id);

        boolean visible = in.readBoolean();
        boolean locked = in.readBoolean();
        Object[] args = GameUtil.readTokens(in);

        flagsById.put(ref, new Task(id, visible, locked, args));
      }

    }
    catch (IOException e)
    {
      throw new RuntimeException();
    }
  }

  /**
   * The count check runs before activeItemIds is cleared, so a mismatch leaves the current active
   * set intact. Any failure, the mismatch included, surfaces as a bare RuntimeException.
   */
  public static void loadActiveItems(DataInputStream in, boolean ignoreCount)
  {
    System.gc();

    try
    {
      int savedItemCount = in.readInt();

      if (!ignoreCount && savedItemCount != itemsById.size())
      {
        throw new RuntimeException();
      }

      int activeCount = in.readInt();
      activeItemIds.clear();

      for (int i = 0; i < activeCount; ++i)
      {
        Item item = getItem(in.readInt());

        item.count = in.readByte();
        item.equippedCount = in.readByte();

        activeItemIds.put(new ItemRef(item.id), "");
      }

    }
    catch (Exception e)
    {
      throw new RuntimeException();
    }

    System.gc();
  }

  public static void removeMedia(String name)
  {
    mediaByName.remove(name);
  }

  /**
   * Adds each active item whose type appears in types and tags it with category; the break keeps
   * an item from being added twice when types repeats a value. target receives the stored keys
   * themselves, in Hashtable enumeration order.
   */
  public static void collectActiveItems(short[] types, Vector target, int category)
  {
    target.removeAllElements();

    Enumeration keys = activeItemIds.keys();

    while (keys.hasMoreElements())
    {
      ItemRef ref = (ItemRef)keys.nextElement();
      Item item = getItem(ref.index);

      for (int i = 0; i < types.length; ++i)
      {
        if (item.type == types[i])
        {
          item.category = (byte)category;
          target.addElement(ref);

          break;
        }
      }
    }

  }

  /**
   * An unknown id throws. An unlocked task returns args once and becomes visible, after which
   * calls return null. A locked task returns args on every call while its visible flag toggles:
   * locked and visible returns args and turns invisible, and the next call turns it visible again.
   */
  public static Object[] getFlagData(int id)
  {
    lookupKey.index = id;

    Task task = (Task)flagsById.get(lookupKey);

    if (task == null)
    {
      throw new RuntimeException();
    }

    Object[] args;

    if (task.locked || !task.visible)
    {
      args = task.args;

      boolean newVisible;

      if (!task.locked)
      {
        newVisible = true;
      }
      else if (!task.visible)
      {
        newVisible = true;
      }
      else
      {
        newVisible = false;
      }

      task.visible = newVisible;
    }
    else
    {
      args = null;
    }

    return args;
  }

  /**
   * An inactive id gives false for any amount, even 0; an active one needs a count of at least
   * amount.
   */
  public static boolean hasItemCount(int id, int amount)
  {
    lookupKey.index = id;
    return activeItemIds.containsKey(lookupKey) && getItem(id).count >= amount;
  }

  /**
   * Frame 0 of each id is a header: byte 0 is read by getFrameId, byte 1 by getFrameDuration, and
   * the rest by this method with index offset by 2, so index 0 reads header byte 2.
   */
  public static int getFrameValue(int id, int index)
  {
    return frameData[id][0][index + 2];
  }

  public static FrameTable getScript(String name)
  {
    return (FrameTable)scriptsByName.get(name);
  }

  /**
   * Empties every table and releases the effect data, so media, scripts and trackers can be
   * registered again.
   */
  public static void clearAll()
  {
    mediaByName.clear();
    scriptsByName.clear();
    trackersByName.clear();
    itemsById.clear();
    extraItemsById.clear();
    fighterDataById.clear();
    flagsById.clear();
    activeItemIds.clear();

    releaseData();
  }

  /**
   * Replaces the main item table, then reloads the extra items from the saved "item" record; any
   * failure becomes a bare RuntimeException.
   */
  public static void loadItems(DataInputStream in)
  {
    try
    {
      itemsById.clear();

      int count = in.readInt();

      for (int i = 0; i < count; ++i)
      {
        Item item = readItem(in);

        if (item != null)
        {
          itemsById.put(new ItemRef(item.id), item);
        }
      }

      loadExtraItems(null);
    }
    catch (Exception e)
    {
      throw new RuntimeException();
    }
  }

  /**
   * Unknown ids throw; unlike getFlagData, this reads the visible flag without changing it.
   */
  public static boolean getFlag(int id)
  {
    lookupKey.index = id;

    Task task = (Task)flagsById.get(lookupKey);

    if (task == null)
    {
      throw new RuntimeException();
    }

    return task.visible;
  }

  public static SpriteMover getTracker(String name)
  {
    return (SpriteMover)trackersByName.get(name);
  }

  /**
   * Main items take precedence over extra items with the same id; the result is null when neither
   * table holds the id.
   */
  public static Item getItem(int id)
  {
    lookupKey.index = id;

    Item item = (Item)itemsById.get(lookupKey);

    if (item == null)
    {
      item = (Item)extraItemsById.get(lookupKey);
    }

    return item;
  }

  /**
   * Releases old effect data first. Effect ids are read as signed bytes and index both arrays,
   * which are sized by the first short plus one; each name is "effect_" followed by the id.
   */
  public static void loadEffects(DataInputStream in)
  {
    releaseData();

    try
    {
      effectNames = new String[in.readShort() + 1];
      effectColumns = new byte[effectNames.length];

      int effectCount = in.readShort();

      for (int i = 0; i < effectCount; ++i)
      {
        int effectId = in.readByte();
        int columns = in.readByte();
        String effectName = new StringBuffer().append("effect_").append(effectId).toString();

        effectColumns[effectId] = (byte)columns;
        effectNames[effectId] = effectName;
      }

      // Slot 0 stays null; ids 1 to the count each get a frame list, and frames with zero length
      // stay null.
      frameData = new byte[in.readShort() + 1][][];

      for (int id = 1; id < frameData.length; ++id)
      {
        byte[][] frames = new byte[in.readShort()][];

        for (int frame = 0; frame < frames.length; ++frame)
        {
          int length = in.readShort();

          if (length > 0)
          {
            frames[frame] = new byte[length];

            for (int i = 0; i < frames[frame].length; ++i)
            {
              frames[frame][i] = in.readByte();
            }
          }
        }

        frameData[id] = frames;
      }

    }
    catch (Exception e)
    {
      throw new RuntimeException();
    }
  }

  public static byte[] getFrameBytes(int id, int index)
  {
    byte[][] frames = frameData[id];
    // Frames are stored one slot up, so index 0 reads slot 1, just after the header. Example:
    // index 2 reads slot 3; if that holds the single byte 0, slot 1 is returned instead.
    byte[] frame = frames[(index + 1)];

    // A single-byte entry refers to another frame
    return frame == null ? null : frame.length == 1 ? frames[(frame[0] + 1)] : frame;
  }

  public static int getFrameId(int id)
  {
    return frameData[id][0][0];
  }

  /**
   * Uses GameUtil's list readers, unlike loadExtraItems, which reads the saved record with readUTF
   * and readShortArray.
   */
  private static Item readItem(DataInputStream in)
    throws Exception
  {
    int id = in.readInt();
    byte type = in.readByte();
    String name = GameUtil.readString(in);
    String description = GameUtil.readString(in);
    short price = in.readShort();
    short[] buffs = GameUtil.readShortList(in);
    short[] effects = GameUtil.readShortList(in);

    return new Item(id, type, name, description, price, buffs, effects);
  }

  public static int getFrameDuration(int id)
  {
    return frameData[id][0][1];
  }

  /**
   * A null stream means the saved "item" record is read; if no record exists, the extra table
   * stays empty.
   */
  private static void loadExtraItems(DataInputStream in)
    throws Exception
  {
    extraItemsById.clear();

    DataInputStream source;

    if (in == null)
    {
      byte[] record = GameUtil.loadRecord("item");
      if (record == null)
      {
        return;
      }

      source = new DataInputStream(new ByteArrayInputStream(record));
    }
    else
    {
      source = in;
    }

    int count = source.readInt();

    for (int i = 0; i < count; ++i)
    {
      int id = source.readInt();

      byte type = source.readByte();

      String name = source.readUTF();
      String description = source.readUTF();

      short price = source.readShort();

      short[] buffs = GameUtil.readShortArray(source);
      short[] effects = GameUtil.readShortArray(source);

      extraItemsById.put(new ItemRef(id), new Item(id, type, name, description, price, buffs, effects));
    }

  }

  /**
   * Counts the header values after the two leading bytes; for example, a 5-byte header gives 3, so
   * valid getFrameValue indexes are 0 to 2.
   */
  public static int getFrameSubCount(int id)
  {
    return frameData[id][0].length - 2;
  }
}
