/*
 * Runs a stack of nested menus over Vectors of Fighter, Item or ItemRef entries, with each list's
 * layout taken from listMeta. handleInput first applies deferred pushes and pops, then reads
 * TouchControls keys. It returns 0 for nothing, 1 for a move or description page, 2 for confirm
 * and 3 for back. A confirm only records the target list, which the next handleInput call pushes.
 * paintItems draws each level up to depth that the BaseScreen listener accepts, and the listener
 * may take over whole panels or single rows. Static helpers draw shadows, borders and selection
 * bars from GameData sprite sheets.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class MenuList {

  private Vector[] lists;             // 列表，每个列表中可包含值或对象菜单项
  private short[][] listMeta;         // 列表信息， 0宽度， 1行数， 2描述占n, 3是否记住上次选中, 4对齐方式, 5X坐标, 6Y坐标
  /**
   * Per-list index saved on confirm or back. It is reused on entering a list only when
   * listMeta[list][3] is nonzero; otherwise the cursor starts at 0.
   */
  private int[] lastSelected;

  public int depth;                   // 当前所在列表的深度
  /**
   * Positive means push pendingTarget and negative means pop one level; updateHistory applies it
   * and resets it to 0.
   */
  private int pendingAction;
  /**
   * Taken from the confirmed entry's type or category. A negative value confirms without pushing.
   */
  private int pendingTarget;
  /**
   * Pops requested by callers; handleInput turns each into one pop.
   */
  public int pendingPops;
  private int curList;                // 当前显示的菜单
  private int curIndex;               // 菜单索引号

  /**
   * Visible window of the current list, from scrollTop inclusive to scrollBottom exclusive. A push
   * saves it into the parent's stack slots 2 and 3.
   */
  private int scrollTop;
  private int scrollBottom;
  
  /**
   * Last value returned by drawText for the description; key 9 pages textOffset forward while it
   * stays below this.
   */
  private int maxOffset = 0;
  
  /**
   * When set, keys 4 and 5 also move the cursor up and down.
   */
  public boolean horizontalKeys;

  public int padding = 5;
  public int textOffset = 0;

  private int upRepeat;
  private int downRepeat;
  private int upCount;
  private int downCount;

  /**
   * Five levels of four slots, so depth must stay at 4 or below.
   */
  private int[] stack = new int[5*4];   // 菜单堆栈，每层四个值：列表号 索引号 起始索引 结束索引
  /**
   * Indexed by level. When set, paintItems highlights every row at that level, and a pop clears
   * the flag of the level it leaves.
   */
  private boolean[] flags = new boolean[5*4]; // 用于标记选中，多个选中界面

  /**
   * Chooses the corner frames drawBorder uses.
   */
  public static int style;
  public int itemWidth;   // 整个列表的宽度
  public int itemHeight;  // 整个列表的高度
  public int itemX;
  public int itemY;
  public int scrollBarWidth;
  public int extraRows;

  public MenuList(final Vector[] lists, final short[][] listMeta) {
    this.lists = lists;
    this.listMeta = listMeta;
    lastSelected = new int[lists.length];
    reset();
  }

  /**
   * The clip limits the bar to width+3 by 20 px. Two copies of menub1 fill the middle and menub2
   * frames 0 and 1 cap the ends; the clip is then reset to the region.
   */
  public static void drawMenuBar(Graphics g, final int posX, final int posY, final int width) {
    final SpriteSheet bar1 = GameData.getMedia("menub1");
    final SpriteSheet bar2 = GameData.getMedia("menub2");
    final int barHeight = 20;
    g.setClip(posX-1, posY, width+3, barHeight);
    g.drawImage(bar1.image, posX, posY, 0);
    g.drawImage(bar1.image, posX+bar1.getFrameWidth(), posY, 0);
    bar2.drawFrame(g, 0, posX-1, posY);
    bar2.drawFrame(g, 1, posX+width, posY);
    g.setClip(0, 0, DeviceConfig.regionWidth, DeviceConfig.regionHeight);
  }

  private static int[] frameColors = {0x424D28, 0xC9D7A4, 0x5E6C39, 0x55572F, 0x3E4018, 0x2C3E26, 0x5E6C39};

  /**
   * Draws only the four corners. By default they are frames 0 to 3; style 0 uses 4 to 7, and any
   * other style above 1 swaps the bottom corners to 6 and 7. The corners sit 4 px outside the
   * padded box sideways, 2 px above it and 3 px below it.
   */
  public static void drawBorder(Graphics g, final int posX, final int posY, final int width, final int height, final int padding) {
    final SpriteSheet corners = GameData.getMedia("border");
    final int cornerWidth = corners.getFrameWidth();
    final int cornerHeight = corners.getFrameHeight();
    final int left = posX-padding, top = posY-padding;
    final int outerWidth = width+padding*2, outerHeight = height+padding*2;
    int topLeft=0,topRight=1,bottomLeft=2,bottomRight=3;
    switch (style) {
      case 0: topLeft=4; topRight=5; bottomLeft=6; bottomRight=7; break;
      case 1: break;
      default: bottomLeft=6; bottomRight=7; break;
    }
    corners.drawFrame(g, topLeft, left-4, top-2);
    corners.drawFrame(g, topRight, left+outerWidth+4-cornerWidth, top-2);
    corners.drawFrame(g, bottomLeft, left-4, top+outerHeight+3-cornerHeight);
    corners.drawFrame(g, bottomRight, left+outerWidth+4-cornerWidth, top+outerHeight+3-cornerHeight);
    g.setClip(0, 0, DeviceConfig.regionWidth, DeviceConfig.regionHeight);
  }

  /**
   * Type 0 draws corner frames 4 to 7 only. Type 1 adds seven coloured lines along both the top
   * and bottom edges. Any other type draws the top lines only, with bottom corners 6 and 7.
   */
  public static void drawFrame(Graphics g, final int posX, final int posY, final int width, final int height, final int padding, final int type) {
    final SpriteSheet corners = GameData.getMedia("border");
    final int cornerWidth = corners.getFrameWidth();
    final int cornerHeight = corners.getFrameHeight();
    final int left = posX-padding, top = posY-padding;
    final int outerWidth = width+padding*2, outerHeight = height+padding*2;
    int topLeft=0,topRight=1,bottomLeft=2,bottomRight=3;
    switch (type) {
      case 0:
        topLeft=4; topRight=5; bottomLeft=6; bottomRight=7;
        break;
      case 1:
        g.setClip(0, 0, DeviceConfig.regionWidth, DeviceConfig.regionHeight);
        for (int i = 0; i < 7; i++) {
          g.setColor(frameColors[i]);
          g.drawLine(left, top-2+i, left+outerWidth, top-2+i);
          g.drawLine(left, top+outerHeight+2-i, left+outerWidth, top+outerHeight+2-i);
        }
      break;
      default:
        g.setClip(0, 0, DeviceConfig.regionWidth, DeviceConfig.regionHeight);
        for (int i = 0; i < 7; i++) {
          g.setColor(frameColors[i]);
          g.drawLine(left, top-2+i, left+outerWidth, top-2+i);
        }
        bottomRight=7; bottomLeft=6;
      break;
    }
    corners.drawFrame(g, topLeft, left-4, top-2);
    corners.drawFrame(g, topRight, left+outerWidth+4-cornerWidth, top-2);
    corners.drawFrame(g, bottomLeft, left-4, top+outerHeight+3-cornerHeight);
    corners.drawFrame(g, bottomRight, left+outerWidth+4-cornerWidth, top+outerHeight+3-cornerHeight);
    g.setClip(0, 0, DeviceConfig.regionWidth, DeviceConfig.regionHeight);
  }

  private static int[] shadowColors = {0x434623, 0x9DBEA0, 0x434623};
  /**
   * Fills the padded box, then draws three lines outside each side in shadowColors order.
   */
  public static void drawShadow(Graphics g, final int x, final int y, final int width, final int height, final int padding) {
    g.setColor(0x8FA685);
    g.fillRect(x-padding-1, y-padding+1, width+padding*2+2, height+padding*2);
    for (int i = 0; i < 3; i++) {
      g.setColor(shadowColors[i]);
      g.drawLine(x, y-padding-2+i, x+width, y-padding-2+i);
      g.drawLine(x, y+height+padding+2-i, x+width, y+height+padding+2-i);
      g.drawLine(x-4-padding+i, y, x-4-padding+i, y+height);
      g.drawLine(x+width+3+padding-i, y, x+width+3+padding-i, y+height);
    }
  }

  private void moveCursor(final int movement) {
    // Adding size before the modulo keeps the result non-negative. Example: size 4, index 0, move
    // -1 gives (0-1+4)%4 = 3. Only called when the list is non-empty.
    curIndex = (curIndex + movement + lists[curList].size()) % lists[curList].size();
    clampCursor();
    textOffset = 0;
  }

  private void updateHistory() {
    if (pendingAction > 0) {
      if (pendingTarget >= 0) {
        // A push saves the parent's window before depth moves, then fills the child's list and
        // index slots.
        stack[depth * 4 + 2] = scrollTop;
        stack[depth * 4 + 3] = scrollBottom;
        depth++;
        curList = pendingTarget;
        curIndex = lastSelectedOf(curList);
        stack[depth * 4] = curList;
        stack[depth * 4 + 1] = curIndex;
        scrollTop = 0;
        clampCursor();
      }
    }
    if (pendingAction < 0) {
      // A pop clears the select-all flag of the level being left and restores all four saved slots
      // of the parent.
      setSelectAll(depth, false);
      depth--;
      curList = stack[depth * 4];
      curIndex = stack[depth * 4 + 1];
      scrollTop = stack[depth * 4 + 2];
      scrollBottom = stack[depth * 4 + 3];
    }
    pendingAction = 0;
    textOffset = 0;
  }

  private void clampCursor() {
    final int entryCount = lists[curList].size();

    // Indexes out of range wrap to the other end of the list.
    if (curIndex < 0) {
      curIndex = entryCount - 1;
    }
    if (curIndex >= entryCount) {
      curIndex = 0;
    }
    if (scrollTop <= 0) {
      scrollTop = 0;
      scrollBottom = listMeta[curList][1];
    }
    // Pulls the window up when entries were removed. Example: 5 entries, 4 rows, top 2 and bottom
    // 6 become top 1 and bottom 5.
    while (scrollTop > 0 && entryCount < scrollBottom) {
      scrollTop--;
      scrollBottom = scrollTop + listMeta[curList][1];
    }
    if (curIndex < scrollTop) {
      scrollTop = curIndex;
      scrollBottom = scrollTop + listMeta[curList][1];
    }
    // Example: 10 entries, 4 rows, cursor 6 with window 0 to 4 gives bottom 7 and top 3.
    if (curIndex >= scrollBottom) {
      scrollBottom = curIndex + 1;
      scrollTop = scrollBottom - listMeta[curList][1];
    }
  }

  private int lastSelectedOf(int list) {
    return listMeta[list][3] == 0 ? 0 : lastSelected[list];
  }
  
  public final int getListId(final int level) {
    return stack[level * 4];
  }

  /**
   * Returns to list 0 at depth 0 and drops pending pushes and pops.
   */
  public final void reset() {
    curList = 0;
    stack[0] = stack[1] = depth = 0;
    pendingAction = 0;
    pendingPops = 0;
    curIndex = lastSelectedOf(curList);
    scrollTop = 0;
    clampCursor();
  }

  /**
   * Moves the cursor of every stacked level showing that list, and also remembers the value for
   * later entry.
   */
  public final void setItemValue(final int list, final int index) {
    for (int i = 0; i <= depth; i++) {
      if (list == stack[i * 4]) {
        stack[i * 4 + 1] = index;
      }
    }
    lastSelected[list] = index;
    if (curList == list) {
      curIndex = index;
      clampCursor();
    }
  }

  public final void setSelectAll(final int level, final boolean flag) {
    flags[level] = flag;
  }

  public final int handleInput() {
    // Example: pendingPops 2 with no action pending. The first pass changes nothing and arms one
    // pop, the second pops and arms another, and the third pops and ends, so two levels go.
    while (pendingAction != 0 || pendingPops > 0) {
      updateHistory();
      if (pendingPops > 0) {
        pendingAction = -1;
        pendingPops--;
      }
    }
    clampCursor();
    stack[depth * 4 + 1] = curIndex;
    if (lists[curList].size() > 0) {
      if (TouchControls.isKeyPressed(2) || (horizontalKeys && TouchControls.isKeyPressed(4))) {
        // Auto-repeat while held: the counter cycles 0, 1, 2 and moves only on reaching 1. From
        // the first move, the next comes on the 7th tick because upCount must pass 3; after that
        // it moves every 3rd tick.
        if (upRepeat < 2 || ++upCount > 3) {
          upRepeat = (upRepeat + 1) % 3;
        }
        if (upRepeat == 1) {
          moveCursor(-1);
          return 1;
        }
      } else {
        upRepeat = 0;
        upCount = 0;
      }
      if (TouchControls.isKeyPressed(3) || (horizontalKeys && TouchControls.isKeyPressed(5))) {
        if (downRepeat < 2 || ++downCount > 3) {
          downRepeat = (downRepeat + 1) % 3;
        }
        if (downRepeat == 1) {
          moveCursor(1);
          return 1;
        }
      } else {
        downRepeat = 0;
        downCount = 0;
      }
      if (TouchControls.isKeyPressed(6)) {
        TouchControls.releaseAllKeys();
        pendingAction = 1;
        // Entries must be Fighter, Item or ItemRef. Any other type fails the ItemRef
        // cast.
        final Object obj = lists[curList].elementAt(curIndex);
        if (obj instanceof Fighter) {
          pendingTarget = ((Fighter) obj).type;
        } else if (obj instanceof Item) {
          pendingTarget = ((Item) obj).category;
        } else {
          // Caller can read getValue or getItemObject at this level before the next call pushes
          // the target.
          pendingTarget = GameData.getItem(((ItemRef) obj).index).category;
        }
        lastSelected[curList] = curIndex;
        return 2;
      }
    }
    if (TouchControls.isKeyPressed(7)) {
      TouchControls.releaseAllKeys();
      // Returns 3 even at depth 0, where nothing is popped.
      if (depth > 0) {
        pendingAction = -1;
      }
      lastSelected[curList] = curIndex;
      return 3;
    }
    if (TouchControls.isKeyPressed(9)) {
      TouchControls.releaseAllKeys();
      // Example: page size listMeta[2] of 3 and maxOffset 7 step textOffset 0, 3, 6, then back to
      // 0.
      if (textOffset+listMeta[curList][2] < maxOffset) {
        textOffset += listMeta[curList][2];
      } else {
        textOffset = 0;
      }
      return 1;
    }
    return 0;
  }
  
  public final Vector getItems(final int level) {
    return lists[stack[level * 4]];
  }

  public final int getValue(final int level) {
    return stack[level * 4 + 1];
  }

  /**
   * ItemRef entries resolve through GameData; an empty list gives null.
   */
  public final Object getItemObject(final int level) {
    final Vector list = lists[stack[level * 4]];
    Object obj = null;
    if (list.size() > 0) {
      obj = list.elementAt(stack[level * 4 + 1]);
      if (obj instanceof ItemRef) {
        obj = GameData.getItem(((ItemRef) obj).index);
      }
    }
    return obj;
  }

  public final int getOffset(final int level) {
    // The current level uses the live window, and parent levels use their saved slots.
    return level == depth ? scrollTop : stack[level * 4 + 2];
  }

  public final boolean isSelectAll(final int level) {
    return flags[level];
  }

  public boolean compact;
  public boolean largeLayout;

  public final void paintItems(final BaseScreen listener, final Graphics g) {
    try {
      final int width;
      final int height;
      if (largeLayout) {
        // largeLayout centres panels in a fixed 176 by 220 area instead of the region.
        width = 176;
        height = 220;
      } else {
        width = DeviceConfig.regionWidth;
        height = DeviceConfig.regionHeight;
      }
      for (int level = 0; level <= depth; level++) {
        if (!listener.accepts(level)) {
          continue;
        }
        final int listId = stack[level * 4];
        // The deepest level reads the live cursor and window, and parent levels read the stack.
        final int selected = level == depth ? curIndex : stack[level * 4 + 1];
        final int start = level == depth ? scrollTop : stack[level * 4 + 2];
        final int end = level == depth ? scrollBottom : stack[level * 4 + 3];
        final Vector list = lists[listId];
        itemWidth = listMeta[listId][0];
        itemHeight = listMeta[listId][1] * DeviceConfig.lineSpacing;
        extraRows = listMeta[listId][2];
        itemY = listMeta[listId][6];
        if (extraRows != 0) {
          // Example: 5 rows, lineSpacing 16, 2 description rows and padding 5 give 80 + 32 + 10 =
          // 122 px.
          itemHeight += extraRows * DeviceConfig.lineSpacing + padding * 2;
        }
        itemX = listMeta[listId][5];
        // A coordinate of -1 in listMeta centres the panel on that axis.
        if (itemX == -1) {
          itemX = (width - itemWidth) / 2;
        }
        if (itemY == -1) {
          itemY = (height - itemHeight) / 2;
        }
        // A true result means the listener drew this level itself, and shadow, rows and border are
        // skipped.
        if (!listener.drawPart(g, level)) {
          if (!compact) {
            drawShadow(g, itemX, itemY, itemWidth, itemHeight, padding);
          }
          scrollBarWidth = list.size() > listMeta[listId][1] ? 5 : 0;
          int thumbHeight = 0;
          int thumbOffset = 0;
          if (scrollBarWidth > 0) {
            final int barX = itemX + itemWidth - (compact ? 3 : 0);
            final int trackHeight = listMeta[listId][1] * DeviceConfig.lineSpacing;
            g.setColor(0x666666);
            g.fillRect(barX, itemY, 3, trackHeight);
            g.setColor(0xAAAAAA);
            // Example: 20 items, 5 rows, lineSpacing 16 gives track height 80, thumb height 20, and start
            // 15 gives offset 60. A thumb within 2 px of the bottom snaps to it.
            thumbOffset = start * trackHeight / list.size();
            thumbHeight =  listMeta[listId][1] * trackHeight / list.size();
            if (Math.abs(thumbOffset + thumbHeight - trackHeight) < 2) {
              thumbHeight = trackHeight-thumbOffset;
            }
            g.fillRect(barX, itemY+thumbOffset, 3, thumbHeight);
          }
          Object curObj = null;
          for (int row = 0, index = start; index < list.size() && index < end; index++,row++) {
            // Multiplication binds first, so rows start 1 px below each line step.
            final int rowY = DeviceConfig.lineSpacing * row+1;
            final int x = itemX + 3;
            final int y = itemY + rowY;
            Object obj = list.elementAt(index);
            if (obj instanceof ItemRef) {
              obj = GameData.getItem(((ItemRef) obj).index);
            }
            if (selected == index || isSelectAll(level)) {
              // The bar stops short of the scroll bar. With select-all on, curObj ends as the last
              // visible row.
              drawMenuBar(g, itemX, itemY + rowY-1, listMeta[listId][0]-scrollBarWidth-2);
              curObj = obj;
            }
            g.setColor(0xFFFFFF);
            if (!listener.drawItem(g, level, obj, index, x, y)) {
              String name;
              if (obj instanceof Item) {
                name = ((Item) obj).name;
              } else {
                // Rows the listener doesn't draw must be Item or Fighter.
                name = ((Fighter) obj).name;
              }
              // The first effect value picks the icon frame, and the text then shifts right by one
              // wide character.
              short[] icons = (obj instanceof Item) 
                  ? ((Item) obj).effects : null;
              int textIndent = 0;
              if (icons != null) {
                GameData.getMedia("itemicon").drawFrame(g, icons[0], x-1, y+1);
                g.setClip(0, 0, width, height);
                textIndent = DeviceConfig.wideCharWidth;
              }
              if (listMeta[listId][4] == 0) {
                GameUtil.drawText(name, 999, 0, 99, g, x + textIndent, y);
              } else {
                GameUtil.drawText(name, 999, 0, 99, g, (itemWidth - scrollBarWidth - GameUtil.textWidth(name)) / 2 + itemX + 1, y);
              }
            }
            listener.drawItemSuffix(g, level, obj, x, y);       
          }
          // The description shows only when a highlighted row is visible and the list reserves
          // description rows.
          if (curObj != null && extraRows > 0) {
            final int y = itemY + listMeta[listId][1] * DeviceConfig.lineSpacing+3;
            if (!compact) {
              g.setColor(0x9DBEA0);
              g.drawLine(itemX-4, y+1, itemX+itemWidth+3, y+1);
            }
            final String desc = curObj instanceof Item ? ((Item) curObj).description : null;
            if (desc != null) {
              g.setColor(0xffffff);
              maxOffset = GameUtil.drawText(desc, itemWidth-4, textOffset, extraRows, g, itemX+3, y+5);
            }
          }
          if (!compact) {
            drawBorder(g, itemX, itemY, itemWidth, itemHeight, padding);
          }
        }
      }
    } catch (Exception e) {
      // An exception abandons the rest of this frame's drawing.
      e.printStackTrace();
    }
  }
}
