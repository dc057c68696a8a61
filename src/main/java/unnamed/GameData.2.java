package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Static registry of media, scripts, trackers, items, flags, stages and effect frames. lookupKey
 * is one shared key whose index is overwritten before each lookup, so stored keys are always fresh
 * ItemRef instances and changing lookupKey never alters a key already in a table.
 */
public final class GameData
{
  public static String[] effectNames;
  public static byte[] effectVolumes;
  public static byte[][][] frameData;
  private static Hashtable mediaByName = new Hashtable();
  private static Hashtable scriptsByName = new Hashtable();
  private static Hashtable trackersByName = new Hashtable();
  private static Hashtable stageById = new Hashtable();
  private static Hashtable flagsById = new Hashtable(179);
  private static Hashtable itemsById = new Hashtable();
  private static Hashtable extraItemsById = new Hashtable();
  private static Hashtable activeItemIds = new Hashtable();
  private static ItemRef lookupKey = new ItemRef();

  public static SpriteSheet getMedia(String name)
  {
    return (SpriteSheet)mediaByName.get(name);
  }

  public static FighterData getStage(int id)
  {
    lookupKey.index = id;
    return (FighterData)stageById.get(lookupKey);
  }

  /**
   * Writes only the extra items, in the field order and with the writeUTF and writeShortArray
   * calls that loadExtraItems reads back.
   */
  public static void saveItems()
    throws Exception
  {
    ByteArrayOutputStream buffer = new ByteArrayOutputStream(10240);
    DataOutputStream out = new DataOutputStream(buffer);

    Enumeration elements = extraItemsById.elements();

    Vector items;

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
      GameUtil.writeShortArray(out, item.effects);
      GameUtil.writeShortArray(out, item.requirements);
    }

    byte[] data = buffer.toByteArray();
    GameUtil.saveRecord("item", data, data.length);
  }

  /**
   * The first positive amount for an inactive item resets its count and state before adding. A
   * count falling below 1 is clamped to 0 and deactivated; for example, count 2 with amount -5
   * ends at 0. The id must exist in one of the item tables.
   */
  public static void addItemCount(int id, int amount)
  {
    lookupKey.index = id;
    Item item = getItem(id);

    if (!activeItemIds.containsKey(lookupKey) && amount > 0)
    {
      item.count = 0;
      item.state = 0;
      activeItemIds.put(new ItemRef(id), "");
    }

    item.count += amount;

    if (item.count < 1)
    {
      item.count = 0;
      activeItemIds.remove(lookupKey);
    }

  }

  public static void loadStages(DataInputStream in)
  {
    stageById.clear();

    try
    {
      int count = in.readInt();

      for (int i = 0; i < count; ++i)
      {
        int id = in.readInt();
        String name = GameUtil.readString(in);
        int[] values = GameUtil.readIntList(in);
        short[] firstList = GameUtil.readShortList(in);
        short[] secondList = GameUtil.readShortList(in);
        short[] thirdList = GameUtil.readShortList(in);

        stageById.put(new ItemRef(id), new FighterData(name, values, firstList, secondList, thirdList));
      }

    }
    catch (IOException e)
    {
      throw new RuntimeException();
    }
  }

  /**
   * Requires loadFlags first, and every saved id must be a loaded flag. The count must equal the
   * number of loaded flags unless ignoreCount.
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

  public static void saveActiveItems(DataOutputStream out)
    throws Exception
  {
    // The total item count is written first so loadActiveItems can reject a save made against a
    // different item list.
    out.writeInt(itemsById.size());
    out.writeInt(activeItemIds.size());

    Enumeration keys = activeItemIds.keys();

    while (keys.hasMoreElements())
    {
      ItemRef ref = (ItemRef)keys.nextElement();
      Item item = getItem(ref.index);

      out.writeInt(item.id);
      // Count and state take one byte each and are read back as signed bytes.
      out.writeByte(item.count);
      out.writeByte(item.state);
    }

  }

  public static void saveFlagStates(DataOutputStream out, boolean empty)
    throws Exception
  {
    // With empty only a zero count is written, which loadFlagStates accepts only when ignoreCount
    // is set.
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

  public static void registerTracker(String name, SpriteMover tracker)
  {
    // The first tracker registered under a name wins; later ones are ignored.
    if (!trackersByName.containsKey(name))
    {
      trackersByName.put(name, tracker);
    }
  }

  public static void loadMedia(String path, String name)
  {
    // Each media name is loaded once. The number parsed from the name is passed to openResource.
    if (!mediaByName.containsKey(name))
    {
      GameUtil.openResource(path, GameUtil.parseSuffixNumber(name));

      mediaByName.put(name, new SpriteSheet(GameUtil.reader, GameUtil.readerIndex));

      GameUtil.closeReader();
    }
  }

  public static void loadMediaWithVolume(String path, String name, int volume)
  {
    if (!mediaByName.containsKey(name))
    {
      GameUtil.openResource(path, GameUtil.parseSuffixNumber(name));

      mediaByName.put(name, new SpriteSheet(GameUtil.reader, GameUtil.readerIndex, volume));

      GameUtil.closeReader();
    }
  }

  public static void loadMediaWithParams(String path, String name, int firstParam, int secondParam)
  {
    if (!mediaByName.containsKey(name))
    {
      GameUtil.openResource(path, GameUtil.parseSuffixNumber(name));

      mediaByName.put(name, new SpriteSheet(GameUtil.reader, GameUtil.readerIndex, firstParam, secondParam));

      GameUtil.closeReader();
    }
  }

  public static void registerScript(String name, FrameTable script)
  {
    if (!scriptsByName.containsKey(name))
    {
      scriptsByName.put(name, script);
    }
  }

  public static void collectItems(short[] ids, Vector target, int category)
  {
    // Ids of 0 or below are skipped. Each kept item has its category overwritten.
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

  public static void releaseData()
  {
    effectNames = null;
    frameData = (byte[][][])null;

    System.gc();
  }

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

  public static void loadActiveItems(DataInputStream in, boolean ignoreCount)
  {
    System.gc();

    try
    {
      int itemCount = in.readInt();

      if (!ignoreCount && itemCount != itemsById.size())
      {
        throw new RuntimeException();
      }

      int activeCount = in.readInt();
      activeItemIds.clear();

      for (int i = 0; i < activeCount; ++i)
      {
        Item item = getItem(in.readInt());

        item.count = in.readByte();
        item.state = in.readByte();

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

  public static void collectActiveItems(short[] types, Vector target, int category)
  {
    target.removeAllElements();

    // Result order follows Hashtable enumeration and is not stable between runs.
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
   * Unknown ids throw. Visible unlocked flags return null. A hidden unlocked flag returns its args
   * and becomes visible. A locked flag returns its args on every call and toggles visibility.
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

  public static boolean hasItemCount(int id, int amount)
  {
    lookupKey.index = id;
    // False for an inactive item whatever its stored count.
    return activeItemIds.containsKey(lookupKey) && getItem(id).count >= amount;
  }

  public static int getFrameValue(int id, int index)
  {
    // Entry 0 of each frame set is a header: byte 0 is the id, byte 1 the duration, and values
    // start at byte 2.
    return frameData[id][0][index + 2];
  }

  public static FrameTable getScript(String name)
  {
    return (FrameTable)scriptsByName.get(name);
  }

  public static void clearAll()
  {
    mediaByName.clear();
    scriptsByName.clear();
    trackersByName.clear();
    itemsById.clear();
    extraItemsById.clear();
    stageById.clear();
    flagsById.clear();
    activeItemIds.clear();

    releaseData();
  }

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

      // A null stream makes loadExtraItems read the saved item record. With no record, the extras
      // stay empty.
      loadExtraItems(null);
    }
    catch (Exception e)
    {
      throw new RuntimeException();
    }
  }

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
   * Main items take precedence over extra items with the same id. Returns null when neither table
   * has the id.
   */
  public static Item getItem(int id)
  {
    lookupKey.index = id;

    Item item = (Item)itemsById.get(lookupKey);

    if (item == null)
    {
      Item extraItem = (Item)extraItemsById.get(lookupKey);
      item = extraItem != null ? extraItem : null;
    }

    return item;
  }

  public static void loadEffects(DataInputStream in)
  {
    releaseData();

    try
    {
      // Sized to the largest id plus one so effect ids index directly. Effect ids are signed bytes
      // and must be below that length.
      effectNames = new String[in.readShort() + 1];
      effectVolumes = new byte[effectNames.length];

      int effectCount = in.readShort();

      for (int i = 0; i < effectCount; ++i)
      {
        int effectId = in.readByte();
        int volume = in.readByte();
        String effectName = new StringBuffer().append("effect_").append(effectId).toString();

        effectVolumes[effectId] = (byte)volume;
        effectNames[effectId] = effectName;
      }

      frameData = new byte[in.readShort() + 1][][];

      // frameData[0] is never filled; frame set ids start at 1.
      for (int id = 1; id < frameData.length; ++id)
      {
        byte[][] frames = new byte[in.readShort()][];

        for (int frame = 0; frame < frames.length; ++frame)
        {
          int length = in.readShort();

          // Zero-length frames stay null, and getFrameBytes returns null for them.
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
    // Frames sit at index + 1 because slot 0 holds the header.
    byte[] frame = frames[(index + 1)];

    // A single-byte entry refers to another frame
    return frame == null ? null : frame.length == 1 ? frames[(frame[0] + 1)] : frame;
  }

  public static int getFrameId(int id)
  {
    return frameData[id][0][0];
  }

  private static Item readItem(DataInputStream in)
    throws Exception
  {
    int id = in.readInt();
    byte type = in.readByte();
    String name = GameUtil.readString(in);
    String description = GameUtil.readString(in);
    short price = in.readShort();
    short[] effects = GameUtil.readShortList(in);
    short[] requirements = GameUtil.readShortList(in);

    return new Item(id, type, name, description, price, effects, requirements);
  }

  public static int getFrameDuration(int id)
  {
    return frameData[id][0][1];
  }

  /**
   * Reads the layout written by saveItems.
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

      short[] effects = GameUtil.readShortArray(source);
      short[] requirements = GameUtil.readShortArray(source);

      extraItemsById.put(new ItemRef(id), new Item(id, type, name, description, price, effects, requirements));
    }

  }

  public static int getFrameSubCount(int id)
  {
    // The header's first two bytes are id and duration, so the rest are values.
    return frameData[id][0].length - 2;
  }
}
