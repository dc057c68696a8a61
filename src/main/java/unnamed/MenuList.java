package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Nested menus. stack holds four ints per level: list, index, scroll top, scroll bottom. depth
 * picks the top level. A push or pop is only recorded in pendingAction and is applied at the start
 * of the next handleInput.
 */
public final class MenuList {

  private Vector[] lists;             // 列表，每个列表中可包含值或对象菜单项
  private short[][] listMeta;         // 列表信息， 0宽度， 1行数， 2描述占n, 3是否记住上次选中, 4对齐方式, 5X坐标, 6Y坐标
  private int[] lastSelected;

  public int depth;                   // 当前所在列表的深度
  private int pendingAction;
  private int pendingTarget;
  public int pendingPops;
  private int curList;                // 当前显示的菜单
  private int curIndex;               // 菜单索引号

  private int scrollTop;
  private int scrollBottom;
  
  private int maxOffset = 0;
  
  public boolean fastScroll;

  public int padding = 5;
  public int textOffset = 0;

  private int upRepeat;
  private int downRepeat;
  private int upCount;
  private int downCount;

  /**
   * Room for five levels (depth 0 to 4).
   */
  private int[] stack = new int[5*4];   // 菜单堆栈，每层四个值：列表号 索引号 起始索引 结束索引
  private boolean[] flags = new boolean[5*4]; // 用于标记选中，多个选中界面

  public static int style;
  public int itemWidth;   // 整个列表的宽度
  public int itemHeight;  // 整个列表的高度
  public int itemX;
  public int itemY;
  public int scrollBarWidth;
  public int extraRows;

  /**
   * lists, listMeta and lastSelected share list numbers.
   */
  public MenuList(final Vector[] lists, final short[][] listMeta) {
    this.lists = lists;
    this.listMeta = listMeta;
    lastSelected = new int[lists.length];
    reset();
  }

  /**
   * The bar image is drawn twice side by side and clipped to the width. End caps are drawn at both
   * ends, then the clip is reset to the region.
   */
  public static void drawMenuBar(Graphics g, final int posX, final int posY, final int width) {
    final SpriteSheet bar1 = GameData.getMedia("menub1");
    final SpriteSheet bar2 = GameData.getMedia("menub2");
    final int cy = 20;
    g.setClip(posX-1, posY, width+3, cy);
    g.drawImage(bar1.image, posX, posY, 0);
    g.drawImage(bar1.image, posX+bar1.getFrameWidth(), posY, 0);
    bar2.drawFrame(g, 0, posX-1, posY);
    bar2.drawFrame(g, 1, posX+width, posY);
    g.setClip(0, 0, DeviceConfig.regionWidth, DeviceConfig.regionHeight);
  }

  private static int[] frameColors = {0x424D28, 0xC9D7A4, 0x5E6C39, 0x55572F, 0x3E4018, 0x2C3E26, 0x5E6C39};

  /**
   * Four corner frames of "border". Style 0 uses frames 4-7, style 1 uses 0-3, and other styles
   * use 0, 1, 6, 7.
   */
  public static void drawBorder(Graphics g, final int posX, final int posY, final int width, final int height, final int padding) {
    final SpriteSheet pd = GameData.getMedia("border");
    final int degX = pd.getFrameWidth();
    final int degY = pd.getFrameHeight();
    final int dx = posX-padding, dy = posY-padding;
    final int rw = width+padding*2, rh = height+padding*2;
    int a=0,b=1,c=2,d=3;
    switch (style) {
      case 0: a=4; b=5; c=6; d=7; break;
      case 1: break;
      default: c=6; d=7; break;
    }
    pd.drawFrame(g, a, dx-4, dy-2);
    pd.drawFrame(g, b, dx+rw+4-degX, dy-2);
    pd.drawFrame(g, c, dx-4, dy+rh+3-degY);
    pd.drawFrame(g, d, dx+rw+4-degX, dy+rh+3-degY);
    g.setClip(0, 0, DeviceConfig.regionWidth, DeviceConfig.regionHeight);
  }

  /**
   * Same corners as drawBorder. Type 1 adds seven coloured lines at top and bottom; other types
   * other than 0 add them at the top only.
   */
  public static void drawFrame(Graphics g, final int posX, final int posY, final int width, final int height, final int padding, final int type) {
    final SpriteSheet pd = GameData.getMedia("border");
    final int degX = pd.getFrameWidth();
    final int degY = pd.getFrameHeight();
    final int dx = posX-padding, dy = posY-padding;
    final int rw = width+padding*2, rh = height+padding*2;
    int a=0,b=1,c=2,d=3;
    switch (type) {
      case 0:
        a=4; b=5; c=6; d=7;
        break;
      case 1:
        g.setClip(0, 0, DeviceConfig.regionWidth, DeviceConfig.regionHeight);
        for (int i = 0; i < 7; i++) {
          g.setColor(frameColors[i]);
          g.drawLine(dx, dy-2+i, dx+rw, dy-2+i);
          g.drawLine(dx, dy+rh+2-i, dx+rw, dy+rh+2-i);
        }
      break;
      default:
        g.setClip(0, 0, DeviceConfig.regionWidth, DeviceConfig.regionHeight);
        for (int i = 0; i < 7; i++) {
          g.setColor(frameColors[i]);
          g.drawLine(dx, dy-2+i, dx+rw, dy-2+i);
        }
        d=7; c=6;
      break;
    }
    pd.drawFrame(g, a, dx-4, dy-2);
    pd.drawFrame(g, b, dx+rw+4-degX, dy-2);
    pd.drawFrame(g, c, dx-4, dy+rh+3-degY);
    pd.drawFrame(g, d, dx+rw+4-degX, dy+rh+3-degY);
    g.setClip(0, 0, DeviceConfig.regionWidth, DeviceConfig.regionHeight);
  }

  private static int[] shadowColors = {0x434623, 0x9DBEA0, 0x434623};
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

  /**
   * Wraps around: size 5, index 0, movement -1 gives (0-1+5)%5 = 4. An empty list would divide by
   * zero; handleInput only calls this when the list has items.
   */
  private void moveCursor(final int movement) {
    curIndex = (curIndex + movement + lists[curList].size()) % lists[curList].size();
    clampCursor();
    textOffset = 0;
  }

  /**
   * A push saves the current scroll window into the current level before depth grows. A pop clears
   * the popped level's flag and restores the saved values.
   */
  private void updateHistory() {
    if (pendingAction > 0) {
      if (pendingTarget >= 0) {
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
      setItemFlag(depth, false);
      depth--;
      curList = stack[depth * 4];
      curIndex = stack[depth * 4 + 1];
      scrollTop = stack[depth * 4 + 2];
      scrollBottom = stack[depth * 4 + 3];
    }
    pendingAction = 0;
    textOffset = 0;
  }

  /**
   * Wraps curIndex into range and keeps a window of listMeta[1] rows around it. Example: window 4,
   * scrollTop 0, curIndex 7 gives scrollBottom 8 and scrollTop 4.
   */
  private void clampCursor() {
    final int entryCount = lists[curList].size();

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
    // Pulls the window back when the list has become shorter than its end.
    while (scrollTop > 0 && entryCount < scrollBottom) {
      scrollTop--;
      scrollBottom = scrollTop + listMeta[curList][1];
    }
    if (curIndex < scrollTop) {
      scrollTop = curIndex;
      scrollBottom = scrollTop + listMeta[curList][1];
    }
    if (curIndex >= scrollBottom) {
      scrollBottom = curIndex + 1;
      scrollTop = scrollBottom - listMeta[curList][1];
    }
  }

  private int lastSelectedOf(int num) {
    // Lists whose meta[3] is 0 always open at the first entry.
    return listMeta[num][3] == 0 ? 0 : lastSelected[num];
  }
  
  public final int getItemIndex(final int i) {
    return stack[i * 4];
  }

  public final void reset() {
    curList = 0;
    stack[0] = stack[1] = depth = 0;
    pendingAction = 0;
    pendingPops = 0;
    curIndex = lastSelectedOf(curList);
    scrollTop = 0;
    clampCursor();
  }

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

  public final void setItemFlag(final int list, final boolean flag) {
    flags[list] = flag;
  }

  /**
   * Returns 0 for nothing, 1 for cursor or text moved, 2 for confirm (key 6, push queued) and 3
   * for back (key 7, pop queued unless at root). Each pendingPops adds one more pop after the
   * current action is applied.
   */
  public final int handleInput() {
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
      if (TouchControls.isKeyPressed(2) || (fastScroll && TouchControls.isKeyPressed(4))) {
        // Auto-repeat: a held key moves on frames 1, 7, 10, 13 and so on. upCount is only reset on
        // release.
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
      if (TouchControls.isKeyPressed(3) || (fastScroll && TouchControls.isKeyPressed(5))) {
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
        // Entries must be BattleUnit, CharacterData or ItemRef. Any other type fails the ItemRef
        // cast.
        final Object obj = lists[curList].elementAt(curIndex);
        if (obj instanceof Fighter) {
          pendingTarget = ((Fighter) obj).type;
        } else if (obj instanceof Item) {
          pendingTarget = ((Item) obj).category;
        } else {
          pendingTarget = GameData.getItem(((ItemRef) obj).index).category;
        }
        lastSelected[curList] = curIndex;
        return 2;
      }
    }
    if (TouchControls.isKeyPressed(7)) {
      TouchControls.releaseAllKeys();
      if (depth > 0) {
        pendingAction = -1;
      }
      lastSelected[curList] = curIndex;
      return 3;
    }
    // Key 9 pages the description by meta[2] rows and wraps to 0 at maxOffset.
    if (TouchControls.isKeyPressed(9)) {
      TouchControls.releaseAllKeys();
      if (textOffset+listMeta[curList][2] < maxOffset) {
        textOffset += listMeta[curList][2];
      } else {
        textOffset = 0;
      }
      return 1;
    }
    return 0;
  }
  
  public final Vector getItems(final int i) {
    return lists[stack[i * 4]];
  }

  public final int getValue(final int i) {
    return stack[i * 4 + 1];
  }

  public final Object getItemObject(final int index) {
    final Vector list = lists[stack[index * 4]];
    Object obj = null;
    if (list.size() > 0) {
      obj = list.elementAt(stack[index * 4 + 1]);
      if (obj instanceof ItemRef) {
        obj = GameData.getItem(((ItemRef) obj).index);
      }
    }
    return obj;
  }

  public final int getOffset(final int i) {
    // The top level's scroll window lives in fields and is only copied to stack on a push.
    return i == depth ? scrollTop : stack[i * 4 + 2];
  }

  public final boolean isItemFlag(final int i) {
    return flags[i];
  }

  public boolean compact;
  public boolean largeLayout;

  /**
   * Draws every level from root to top that the listener accepts. The listener may draw a whole
   * level (drawPart) or a single row (drawItem) itself. A meta x or y of -1 means centre.
   * largeLayout centres in 176x220 instead of the region.
   */
  public final void paintItems(final BaseScreen listener, final Graphics g) {
    try {
      final int width;
      final int height;
      if (largeLayout) {
        width = 176;
        height = 220;
      } else {
        width = DeviceConfig.regionWidth;
        height = DeviceConfig.regionHeight;
      }
      for (int i = 0; i <= depth; i++) {
        if (!listener.accepts(i)) {
          continue;
        }
        final int curList = stack[i * 4];
        final int selected = i == depth ? curIndex : stack[i * 4 + 1];
        final int start = i == depth ? scrollTop : stack[i * 4 + 2];
        final int end = i == depth ? scrollBottom : stack[i * 4 + 3];
        final Vector list = lists[curList];
        itemWidth = listMeta[curList][0];
        itemHeight = listMeta[curList][1] * DeviceConfig.lineSpacing;
        extraRows = listMeta[curList][2];
        itemY = listMeta[curList][6];
        if (extraRows != 0) {
          // Adds the description area plus padding on both sides.
          itemHeight += extraRows * DeviceConfig.lineSpacing + padding * 2;
        }
        itemX = listMeta[curList][5];
        if (itemX == -1) {
          itemX = (width - itemWidth) / 2;
        }
        if (itemY == -1) {
          itemY = (height - itemHeight) / 2;
        }
        if (!listener.drawPart(g, i)) {
          if (!compact) {
            drawShadow(g, itemX, itemY, itemWidth, itemHeight, padding);
          }
          // The scrollbar appears only when there are more items than rows.
          scrollBarWidth = list.size() > listMeta[curList][1] ? 5 : 0;
          int ballHeight = 0;
          int balloffset = 0;
          if (scrollBarWidth > 0) {
            final int x = itemX + itemWidth - (compact ? 3 : 0);
            final int h = listMeta[curList][1] * DeviceConfig.lineSpacing;
            g.setColor(0x666666);
            g.fillRect(x, itemY, 3, h);
            g.setColor(0xAAAAAA);
            // Example: 20 items, 5 rows, lineSpacing 16 gives h = 80, thumb height 20, and start
            // 15 gives offset 60. A thumb within 2 px of the bottom snaps to it.
            balloffset = start * h / list.size();
            ballHeight =  listMeta[curList][1] * h / list.size();
            if (Math.abs(balloffset + ballHeight - h) < 2) {
              ballHeight = h-balloffset;
            }
            g.fillRect(x, itemY+balloffset, 3, ballHeight);
          }
          Object curObj = null;
          for (int p = 0, j = start; j < list.size() && j < end; j++,p++) {
            final int py = DeviceConfig.lineSpacing * p+1;
            final int x = itemX + 3;
            final int y = itemY + py;
            Object obj = list.elementAt(j);
            if (obj instanceof ItemRef) {
              obj = GameData.getItem(((ItemRef) obj).index);
            }
            // Flagged levels highlight every row.
            if (selected == j || isItemFlag(i)) {
              drawMenuBar(g, itemX, itemY + py-1, listMeta[curList][0]-scrollBarWidth-2);
              curObj = obj;
            }
            g.setColor(0xFFFFFF);
            if (!listener.drawItem(g, i, obj, j, x, y)) {
              String name;
              if (obj instanceof Item) {
                name = ((Item) obj).name;
              } else {
                // Rows the listener doesn't draw must be CharacterData or BattleUnit.
                name = ((Fighter) obj).name;
              }
              short[] icons = (obj instanceof Item) 
                  ? ((Item) obj).effects : null;
              int addlen = 0;
              if (icons != null) {
                GameData.getMedia("itemicon").drawFrame(g, icons[0], x-1, y+1);
                g.setClip(0, 0, width, height);
                addlen = DeviceConfig.marginY;
              }
              if (listMeta[curList][4] == 0) {
                GameUtil.drawText(name, 999, 0, 99, g, x + addlen, y);
              } else {
                GameUtil.drawText(name, 999, 0, 99, g, (itemWidth - scrollBarWidth - GameUtil.textWidth(name)) / 2 + itemX + 1, y);
              }
            }
            listener.onInput(g, i, obj, x, y);       
          }
          // The description shows only when the selected row is visible.
          if (curObj != null && extraRows > 0) {
            final int y = itemY + listMeta[curList][1] * DeviceConfig.lineSpacing+3;
            if (!compact) {
              g.setColor(0x9DBEA0);
              g.drawLine(itemX-3-1, y+1, itemX+itemWidth+3, y+1);
            }
            final String desc = curObj instanceof Item ? ((Item) curObj).description : null;
            if (desc != null) {
              g.setColor(0xffffff);
              maxOffset = GameUtil.drawText(desc, itemWidth-4, textOffset, extraRows, g, itemX+3, y+6-1);
            }
          }
          if (!compact) {
            drawBorder(g, itemX, itemY, itemWidth, itemHeight, padding);
          }
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }
}
