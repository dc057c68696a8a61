/*
 * Loads display, font, key and touch settings from the /device.bin resource into static fields
 * read by the rest of the game, so loadDeviceConfig must run before they are used. Values are read
 * in one fixed order, so the file layout and this sequence of reads must change together. Any
 * failure prints its trace and is rethrown as a RuntimeException.
 */
package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Font;

public final class DeviceConfig
{
  public static boolean scaled = false;
  public static int gcIntervalSeconds;
  public static int readBufferSize;
  public static int regionWidth;
  public static int regionHeight;
  public static int screenWidth;
  public static int screenHeight;
  public static int regionLeft;
  public static int regionTop;
  public static int regionRight;
  public static int regionBottom;
  public static boolean scaleEnabled;
  public static int scaleFactor;
  public static int padding;
  public static int narrowCharWidth;
  public static int wideCharWidth;
  public static int lineSpacing;
  public static Font font;
  public static int[] digitKeys;
  public static int keyGroupCount;
  public static int keyUp;
  public static int keyDown;
  public static int keyLeft;
  public static int keyRight;
  public static int keyFire;
  public static int keyPrimary;
  public static int keySecondary;
  public static boolean mirrorLayout;
  public static int confirmSoftKey;
  public static int backSoftKey;
  public static int confirmDigit;
  public static int backDigit;
  public static boolean touchEnabled;
  public static boolean touchImageVisible;
  public static short[] hotspotRects;
  public static final byte[] stepSizes = { 0, 2, 4, 8, 16 };
  public static final byte[] frameDelays = { 0, 1, 2, 3, 4 };

  public static final void loadDeviceConfig()
  {
    try
    {
      GameUtil.openResource("/device.bin", -1);
      DataInputStream reader = GameUtil.reader;

      // The first int is read and discarded to keep later reads aligned.
      reader.readInt();
      screenWidth = reader.readInt();
      screenHeight = reader.readInt();
      regionLeft = reader.readInt();
      regionTop = reader.readInt();
      regionRight = reader.readInt();
      regionBottom = reader.readInt();

      regionWidth = regionRight - regionLeft;
      regionHeight = regionBottom - regionTop;

      // Scaling is flagged when the drawing region differs from the screen in either dimension,
      // decided before the scale factor divides the region.
      scaled = regionWidth != screenWidth || regionHeight != screenHeight;

      scaleEnabled = reader.readBoolean();
      scaleFactor = reader.readByte();

      if (scaleEnabled)
      {
        // For example, a 240 by 320 region with factor 2 becomes 120 by 160; a zero factor with
        // scaling on throws ArithmeticException, which ends in the catch.
        regionWidth /= scaleFactor;
        regionHeight /= scaleFactor;
      }

      // Codes other than 1, 2 and 3 leave font as it was, null unless set earlier.
      switch (reader.readByte())
      {
      default: 
        break;
      case 2: 
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);

        break;
      case 1: 
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);

        break;
      case 3: 
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
      }

      narrowCharWidth = reader.readByte();
      padding = reader.readByte();
      wideCharWidth = reader.readByte();
      lineSpacing = padding + 2;

      keyGroupCount = reader.readByte();

      int customKeys = reader.readByte();

      // A zero or negative count keeps the built-in digit codes instead of reading keyGroupCount *
      // 10 bytes.
      if (customKeys <= 0)
      {
        // Layout is keyGroupCount entries per digit, with digit d starting at index keyGroupCount
        // * d. The defaults fill only the first entry of each digit.
        digitKeys = new int[keyGroupCount * 10];

        // Default key codes for '0'..'9'
        digitKeys[keyGroupCount * 0] = 48;
        digitKeys[keyGroupCount * 1] = 49;
        digitKeys[keyGroupCount * 2] = 50;
        digitKeys[keyGroupCount * 3] = 51;
        digitKeys[keyGroupCount * 4] = 52;
        digitKeys[keyGroupCount * 5] = 53;
        digitKeys[keyGroupCount * 6] = 54;
        digitKeys[keyGroupCount * 7] = 55;
        digitKeys[keyGroupCount * 8] = 56;
        digitKeys[keyGroupCount * 9] = 57;
      }
      else
      {
        digitKeys = new int[keyGroupCount * 10];

        for (int keyIndex = 0; keyIndex < keyGroupCount * 10; ++keyIndex)
        {
          // readByte is signed, so key codes stored in the file range from -128 to 127.
          digitKeys[keyIndex] = reader.readByte();
        }
      }

      keyUp = reader.readByte();
      keyDown = reader.readByte();
      keyLeft = reader.readByte();
      keyRight = reader.readByte();
      keyFire = reader.readByte();

      keyPrimary = reader.readByte();
      keySecondary = reader.readByte();
      mirrorLayout = reader.readBoolean();

      // mirrorLayout swaps which soft key confirms and which goes back, together with the digit
      // groups 1 and 3 that TouchControls tests for them.
      if (mirrorLayout)
      {
        confirmSoftKey = keyPrimary;
        backSoftKey = keySecondary;
        confirmDigit = 1;
        backDigit = 3;
      }
      else
      {
        confirmSoftKey = keySecondary;
        backSoftKey = keyPrimary;
        confirmDigit = 3;
        backDigit = 1;
      }

      touchEnabled = reader.readBoolean();
      touchImageVisible = reader.readBoolean();

      // Read unsigned so up to 255 hotspots can be listed; with zero, hotspotRects keeps its
      // previous value, null on first load.
      int hotspotCount = reader.readUnsignedByte();

      if (hotspotCount > 0)
      {
        // Each hotspot: four rectangle values followed by its key code
        hotspotRects = new short[hotspotCount * 5];

        for (int hotspot = 0; hotspot < hotspotCount; ++hotspot)
        {
          hotspotRects[hotspot * 5] = reader.readShort();
          hotspotRects[hotspot * 5 + 1] = reader.readShort();
          hotspotRects[hotspot * 5 + 2] = reader.readShort();
          hotspotRects[hotspot * 5 + 3] = reader.readShort();
          hotspotRects[hotspot * 5 + 4] = reader.readShort();
        }
      }

      gcIntervalSeconds = reader.readByte();
      // The buffer size is fixed rather than read from the file.
      readBufferSize = 40960;
    }
    catch (Exception e)
    {
      e.printStackTrace();
      throw new RuntimeException();
    }
  }
}
