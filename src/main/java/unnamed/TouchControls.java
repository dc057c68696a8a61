/*
 * Tracks twelve pressed flags for game actions, fed by key codes and by touches mapped to key
 * codes through hotspot rectangles from DeviceConfig. setKeyState sorts each key into a slot by
 * testing direction keys, soft keys and digit groups in a fixed order; callers then poll a slot or
 * ask for the lowest pressed one.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TouchControls
{
  private static boolean[] pressed = new boolean[12];
  private static Image touchImage = null;
  private static boolean imageLoadable = true;

  public static byte findFirstPressedKey()
  {
    // Scans from slot 0, so the lowest pressed slot wins; -1 means none is down.
    for (byte index = 0; index < pressed.length; ++index)
    {
      if (pressed[index])
      {
        return index;
      }
    }

    return -1;
  }

  public static void handlePointerEvent(int x, int y, boolean down)
  {
    if (DeviceConfig.touchEnabled)
    {
      int key = findHotspotKey(x, y);

      // A touch outside every hotspot yields 0 and is ignored.
      if (key != 0)
      {
        setKeyState(down, key);
      }
    }
  }

  public static void drawTouchHint(Graphics g)
  {
    if (DeviceConfig.touchImageVisible && imageLoadable)
    {
      // The image loads once; a failed load clears imageLoadable so later calls skip drawing
      // without retrying.
      if (touchImage == null && imageLoadable)
      {
        try
        {
          touchImage = Image.createImage("/touch.png");
        }
        catch (Exception e)
        {
          imageLoadable = false;

          return;
        }
      }

      // Centred horizontally and aligned with the bottom screen edge.
      g.drawImage(touchImage, (DeviceConfig.screenWidth - touchImage.getWidth()) / 2, DeviceConfig.screenHeight - touchImage.getHeight(), 0);
    }
  }

  public static void setKeyState(boolean down, int keyCode)
  {
    int slot = -1;

    // Tests run as up, down, left, right, confirm (including fire and digit 5), back, then digits
    // 7, 9 and 0; a code in several groups takes the first match, and unmatched codes change
    // nothing.
    if (!isInDigitGroup(2, keyCode) && keyCode != DeviceConfig.keyUp)
    {
      if (keyCode == DeviceConfig.keyDown || isInDigitGroup(8, keyCode))
      {
        slot = 3;
      }
      else if (keyCode != DeviceConfig.keyLeft && !isInDigitGroup(4, keyCode))
      {
        if (keyCode == DeviceConfig.keyRight || isInDigitGroup(6, keyCode))
        {
          slot = 5;
        }
        else if (keyCode != DeviceConfig.confirmSoftKey && !isInDigitGroup(DeviceConfig.confirmDigit, keyCode) && !isInDigitGroup(5, keyCode) && keyCode != DeviceConfig.keyFire)
        {
          if (keyCode == DeviceConfig.backSoftKey || isInDigitGroup(DeviceConfig.backDigit, keyCode))
          {
            // The back soft key also sets slot 1, as the confirm soft key sets slot 0, so these
            // keys update two slots while their digit aliases update one.
            if (keyCode == DeviceConfig.backSoftKey)
            {
              pressed[1] = down;
            }

            slot = 7;
          }
          else if (isInDigitGroup(7, keyCode))
          {
            slot = 8;
          }
          else if (isInDigitGroup(9, keyCode))
          {
            slot = 9;
          }
          else if (isInDigitGroup(0, keyCode))
          {
            slot = 10;
          }

        }
        else
        {
          if (keyCode == DeviceConfig.confirmSoftKey)
          {
            pressed[0] = down;
          }

          slot = 6;
        }

      }
      else
      {
        slot = 4;
      }

    }
    else
    {
      slot = 2;
    }

    if (slot >= 0)
    {
      pressed[slot] = down;
    }
  }

  public static boolean isKeyPressed(int slot)
  {
    return pressed[slot];
  }

  private static boolean isInDigitGroup(int group, int keyCode)
  {
    boolean found = false;

    for (int i = 0; i < DeviceConfig.keyGroupCount; ++i)
    {
      // Digit group d occupies keyGroupCount consecutive entries starting at keyGroupCount * d.
      if (keyCode == DeviceConfig.digitKeys[DeviceConfig.keyGroupCount * group + i])
      {
        found = true;

        break;
      }
    }

    return found;
  }

  private static int findHotspotKey(int x, int y)
  {
    short[] rects = DeviceConfig.hotspotRects;
    int length = rects.length;

    for (int i = 0; i < length; i += 5)
    {
      if (GameUtil.inRect(x, y, rects[i], rects[i + 1], rects[i + 2], rects[i + 3]))
      {
        return rects[i + 4];
      }
    }

    return 0;
  }

  public static void releaseAllKeys()
  {
    for (int i = 0; i < 12; ++i)
    {
      pressed[i] = false;
    }

  }
}
