/*
 * Runs the game on a MIDP canvas. run() is the game loop: each tick updates either the payment
 * flow or the scene, forces a synchronous repaint, then sleeps out a 16 fps budget. paint() draws
 * either straight to the screen or, when scaling is on, into an off-screen buffer that flushBuffer
 * enlarges onto the screen. Input goes to TouchControls unless the canvas is hidden. Volume and
 * the sound flag are static, read in the constructor and saved to the "config" record by stop().
 */
package unnamed;

import engine.GameMIDlet20100909202133359;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
  private GameMIDlet20100909202133359 midlet;
  
  /**
   * alive keeps run() looping. hidden is set from hideNotify to showNotify, and while it is set,
   * input and updates are blocked.
   */
  private boolean alive;
  private boolean loading;
  private boolean hidden;
  
  private int frameCount;
  private int fps = 16;
  /**
   * Set by hideNotify and cleared only in run() by key 6, so it outlasts showNotify.
   */
  private boolean paused = false;
  
  private GameEngine gameScene;
  
  public static int volumeLevel = 2;
  public static boolean soundOn = true;
  
  /**
   * Allocated only when DeviceConfig.scaleEnabled. The frame is drawn into backBuffer at region
   * size, pixels holds its RGB copy, and scaledPixels holds the enlarged copy with four times as
   * many entries.
   */
  private Image backBuffer;
  private Graphics bufferGraphics;
  private Graphics screenGraphics;
  private int[] pixels;
  private int[] scaledPixels;

  public static boolean started;

  /**
   * initSms reads DeviceConfig and GameData fields, so both are loaded before it. The volume is
   * set after loadConfig so the saved level applies: level 2 gives volume 80.
   */
  public GameCanvas(GameMIDlet20100909202133359 midlet) {
    this.midlet = midlet;
    setFullScreenMode(true);
    DeviceConfig.loadDeviceConfig();
    GameUtil.initImages();
    GameData.loadConfig();
    SmsPayment.initSms(midlet);
    alive = true;
    loadConfig();
    AudioPlayer.getInstance().setVolume(volumeLevel * 40);
  }

  /**
   * With scaling on, this builds the buffer on first use and keeps the real screen Graphics for
   * flushBuffer. Otherwise it shifts the screen origin to the region's corner times scaleFactor.
   */
  private Graphics prepareGraphics(Graphics g) {
    g.setFont(DeviceConfig.font);
    if (DeviceConfig.scaleEnabled) {
      if (DeviceConfig.scaleEnabled && backBuffer == null) {
        backBuffer = Image.createImage(DeviceConfig.regionWidth, DeviceConfig.regionHeight);
        pixels = new int[DeviceConfig.regionWidth * DeviceConfig.regionHeight];
        scaledPixels = new int[DeviceConfig.regionWidth * 2 * DeviceConfig.regionHeight * 2];
        bufferGraphics = backBuffer.getGraphics();
      }
      bufferGraphics.setFont(DeviceConfig.font);
      screenGraphics = g;
      return bufferGraphics;
    } else {
      g.translate(DeviceConfig.regionLeft*DeviceConfig.scaleFactor, DeviceConfig.regionTop*DeviceConfig.scaleFactor);
      return g;
    }
  }

  /**
   * Must follow prepareGraphics in the same paint. It returns the Graphics that overlays are drawn
   * on. When DeviceConfig.scaled is set, that Graphics is moved back to screen origin so the black
   * fills cover the margins around the region.
   */
  private Graphics flushBuffer(Graphics output) {
    Graphics g;
    if (DeviceConfig.scaleEnabled) {
      backBuffer.getRGB(pixels, 0, DeviceConfig.regionWidth, 0, 0, DeviceConfig.regionWidth, DeviceConfig.regionHeight);
      int srcPos = 0;
      int dstPos = 0;
      // 每个像素复制为2x2块
      for (int y=0; y<DeviceConfig.regionHeight; y++) {
        // dstRowPos starts one output row below dstColPos. Example: regionWidth 120 and
        // scaleFactor 2 give a 240-entry output row, and dstPos advances 480 per source row,
        // skipping the row filled through dstRowPos.
        int dstRowPos = dstPos+DeviceConfig.regionWidth*DeviceConfig.scaleFactor;
        int dstColPos = dstPos;
        for (int x=0; x<DeviceConfig.regionWidth; x++) {
          int rgb = pixels[srcPos+x];
          scaledPixels[dstColPos++] = rgb;
          scaledPixels[dstColPos++] = rgb;
          scaledPixels[dstRowPos++] = rgb;
          scaledPixels[dstRowPos++] = rgb;
        }
        dstPos += DeviceConfig.regionWidth*DeviceConfig.scaleFactor*2;
        srcPos += DeviceConfig.regionWidth;
      }
      screenGraphics.translate(DeviceConfig.regionLeft, DeviceConfig.regionTop);
      screenGraphics.drawRGB(scaledPixels, 0, DeviceConfig.regionWidth*DeviceConfig.scaleFactor, 0, 0, DeviceConfig.regionWidth*DeviceConfig.scaleFactor, DeviceConfig.regionHeight*DeviceConfig.scaleFactor, false);
      g = screenGraphics;
    } else {
      g = output;
    }
    if (DeviceConfig.scaled) {
      g.translate(-DeviceConfig.regionLeft, -DeviceConfig.regionTop);
      g.setClip(0, 0, DeviceConfig.screenWidth, DeviceConfig.screenHeight);
      g.setColor(0x000000);
      g.fillRect(0, 0, DeviceConfig.regionLeft, DeviceConfig.screenHeight);
      g.fillRect(DeviceConfig.regionRight, 0, DeviceConfig.screenWidth, DeviceConfig.screenHeight);
      g.fillRect(0, 0, DeviceConfig.screenWidth, DeviceConfig.regionTop);
      g.fillRect(0, DeviceConfig.regionBottom, DeviceConfig.screenWidth, DeviceConfig.screenHeight);
    }
    return g;
  }
  
  /**
   * Writes two bytes, the volume level and then 1 or 0 for soundOn; loadConfig reads back the same
   * layout.
   */
  private static void saveConfig() {
    final byte[] data = new byte[2];
    data[0] = (byte) volumeLevel;
    data[1] = (byte) (soundOn ? 1 : 0);
    GameUtil.saveRecord("config", data, data.length);
  }

  private void drawGame(Graphics g) {
    if (!loading && gameScene != null) {
      // While SMSLib shows a payment, it paints instead of the scene.
      if (!SmsPayment.paintPay(g)) {
        gameScene.paint(g);
      }
    } else {
      // Also shown before the first tick creates gameScene. The text sits three wide characters
      // plus 3 px from the right edge and one line plus 3 px from the bottom.
      g.setColor(0x000000);
      g.fillRect(0, 0, DeviceConfig.regionWidth, DeviceConfig.regionHeight);
      g.setColor(0xFFFFFF);
      g.drawString("读取中", DeviceConfig.regionWidth - DeviceConfig.wideCharWidth*3-3, DeviceConfig.regionHeight-DeviceConfig.lineSpacing-3, 0);
    }
  }

  private static void loadConfig() {
    final byte[] data = GameUtil.loadRecord("config");
    if (data != null && data.length > 0) {
      volumeLevel = data[0];
      soundOn = data[1]!=0;
    }
  }

  private void drawPauseScreen(Graphics g) {
    g.setColor(0x000000);
    g.fillRect(0, 0, DeviceConfig.regionWidth, DeviceConfig.regionHeight);
    g.setColor(0xFFFFFF);
    final int startY = (DeviceConfig.regionHeight-DeviceConfig.lineSpacing*2)/2;
    final int hintWidth = GameUtil.textWidth("按(\"5\")键继续");
    if (gameScene != null) {
      GameUtil.drawText("游戏暂停", 0, 0, 1, g, (DeviceConfig.regionWidth-DeviceConfig.wideCharWidth*4)/2, startY);
      GameUtil.drawText("按(\"5\")键继续", 0, 0, 1, g, (DeviceConfig.regionWidth-hintWidth)/2, startY+DeviceConfig.lineSpacing);
    }
  }

  /**
   * run() builds a new GameEngine on its next visible tick because gameScene is now null.
   */
  public final void release() {
    GameData.clearAll();
    FaceCache.clearFaceCache();
    gameScene = null;
    System.gc();
  }
  
  /**
   * Turning loading on paints synchronously, so the loading screen is up before this returns.
   */
  public final void setLoading(boolean on) {
    loading = on;
    if (on) {
      repaint();
      serviceRepaints();
    }
  }

  public final boolean platformRequest(final String url) {
    boolean result = false;
    try {
      result = midlet.platformRequest(url);
    } catch (Exception e) {}
    return result;
  }

  /**
   * run() leaves its loop after the current tick and then destroys the MIDlet.
   */
  public final void stop() {
    alive = false;
    saveConfig();
  }

  @Override
  public final void hideNotify() {
    hidden = true;
    // Keeps a key held at hide time from staying pressed on return.
    TouchControls.releaseAllKeys();
    AudioPlayer.getInstance().pause();
    paused = true;
  }

  @Override
  public final void keyPressed(int keyCode) {
    if (!hidden) {
      TouchControls.setKeyState(true, keyCode);
    }
  }

  @Override
  public final void keyReleased(int keyCode) {
    if (!hidden) {
      TouchControls.setKeyState(false, keyCode);
    }
  }

  @Override
  public final void paint(Graphics g) {
    final Graphics target = prepareGraphics(g);
    if (paused) {
      drawPauseScreen(target);
      flushBuffer(target);
    } else {
      drawGame(target);
      TouchControls.drawTouchHint(flushBuffer(target));
      // Example: at 16 fps with gcIntervalSeconds of 5, System.gc runs every 80 unpaused frames.
      frameCount++;
      if (frameCount == fps * DeviceConfig.gcIntervalSeconds) { // 间隔时间清理一次内存
        frameCount = 0;
        System.gc();
      }
    }
  }

  @Override
  public final void pointerPressed(final int x, final int y) {
    if (!hidden) {
      TouchControls.handlePointerEvent(x, y, true);
    }
  }

  @Override
  public final void pointerReleased(int x, int y) {
    if (!hidden) {
      TouchControls.handlePointerEvent(x, y, false);
    }
  }
  
  @Override
  public final void run() {
    try {
      while (alive) {
        if (!hidden) {
          final long startTime = System.currentTimeMillis();
          // The scene is built on the game thread at the first visible tick.
          if (gameScene == null) {
            gameScene = new GameEngine(this);
          }
          if (paused) {
            if (TouchControls.isKeyPressed(6)) {
              paused = false;
              TouchControls.releaseAllKeys();
              AudioPlayer.getInstance().resume();
            }
          } else if (!SmsPayment.updatePay()) {
            gameScene.update();
          }
          repaint();
          serviceRepaints();
          // The budget is 1000/16 = 62 ms with 7 ms held back. A tick that took 20 ms sleeps 35
          // ms, and one over 55 ms does not sleep.
          final long delta = (1000/fps) - (System.currentTimeMillis()-startTime);
          if (delta-7 > 0) {
            try {
              Thread.sleep(delta-7);
            } catch (Exception e) {}
          }
        } else {
          try {
            Thread.sleep(100);
          } catch (Exception e) {}
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
    // Reached when alive goes false or an exception escapes the loop.
    midlet.notifyDestroyed();
    midlet.destroyApp(true);
  }

  @Override
  public final void showNotify() {
    hidden = false;
    TouchControls.releaseAllKeys();
  }
}
