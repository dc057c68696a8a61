/*
 * Connects the game to SMSLib's purchase flow through static state. startPay rounds the amount to
 * a multiple of GameData.extraFlag and opens the payment UI. While SMSLib.inPay() is true,
 * GameCanvas sends painting to paintPay and ticks to updatePay, which feeds SMSLib the first
 * pressed key. When the flow ends, updatePay stores SMSLib.paycode() once and calls the listener's
 * updateTimers(true).
 */
package unnamed;

import com.zenravio.lib.SMSLib;

import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public final class SmsPayment {
  private static boolean payPending = false;
  private static int payResult = 0;

  public static boolean smsEnabled = false;
  public static int payAmount = 0;

  private static GameEngine gameListener = null;

  public static void prePay(int amount, int goldAmount, boolean showWarning) {
    // Integer division rounds down to whole units, with a minimum of one. Example: extraFlag 10
    // turns 25 into 20 and 5 into 10.
    amount /= GameData.extraFlag;
    if (amount <= 0) {
      amount = 1;
    }
    amount *= GameData.extraFlag;
    SMSLib.prePay(amount, goldAmount, showWarning);
  }

  public static void initSms(final MIDlet midlet) {
    if (GameData.fullScreen) {
      SMSLib.init(midlet, new String[] {
          String.valueOf(GameData.locale)
          }, DeviceConfig.regionWidth, DeviceConfig.regionHeight, DeviceConfig.wideCharWidth, DeviceConfig.lineSpacing, DeviceConfig.mirrorLayout);
    } else {
      if (GameData.soundEnabled) {
        SMSLib.init(midlet, new String[] {
            String.valueOf(GameData.speed),
            String.valueOf(GameData.volume), 
            String.valueOf(GameData.level),
            String.valueOf(60000)
        }, DeviceConfig.regionWidth, DeviceConfig.regionHeight, DeviceConfig.wideCharWidth, DeviceConfig.lineSpacing, DeviceConfig.mirrorLayout);
      } else {
        // Three header entries, then four per item; itemCount 2 gives 11 arguments.
        final String[] args = new String[GameData.itemCount * 4 + 3];
        args[0] = GameData.serverName;
        args[1] = String.valueOf(GameData.itemCount);
        args[2] = GameData.serverPath;
        for (int i = 0; i < GameData.itemCount; i++) {
          args[i * 4 + 3] = GameData.itemNames[i]; 
          args[i * 4 + 4] = GameData.itemValues[i];
          args[i * 4 + 5] = String.valueOf(GameData.itemIds[i]);
          args[i * 4 + 6] = GameData.itemFlags[i] ? "1" : "0";
        }
        SMSLib.init(midlet, args, DeviceConfig.regionWidth, DeviceConfig.regionHeight, DeviceConfig.wideCharWidth, DeviceConfig.lineSpacing, DeviceConfig.mirrorLayout);
      }
    }
  }

  /**
   * Must be set before a payment ends, since updatePay calls it then.
   */
  public static void setListener(final GameEngine listener) {
    gameListener = listener;
  }

  public static void setPayState(final boolean success) {
    payResult = success ? 1 : 0;
  }

  public static void startPay(boolean sms, int amount, int goldAmount, boolean showWarning) {
    payPending = true;
    smsEnabled = sms;
    amount /= GameData.extraFlag;
    if (amount <= 0) {
      amount = 1;
    }
    payAmount = amount * GameData.extraFlag;
    SMSLib.prePay(payAmount, goldAmount, showWarning);
    SMSLib.pay();
  }

  public static boolean isPaid() {
    // Codes 1 and 3 count as paid; setPayState writes only 1 or 0.
    return payResult == 1 || payResult == 3;
  }

  public static boolean paintPay(final Graphics g) {
    if (SMSLib.inPay()) {
      SMSLib.paint(g);
      return true;
    }
    return false;
  }

  public static boolean updatePay() {
    if (SMSLib.inPay()) {
      SMSLib.input(TouchControls.findFirstPressedKey());
      SMSLib.update();
      // Releasing keys after each input makes one press count once.
      TouchControls.releaseAllKeys();
      return true;
    } else {
      if (payPending) {
        payPending = false;
        payResult = SMSLib.paycode();
        gameListener.updateTimers(true);
      }
      return false;
    }
  }

  public static String getBlankCode() {
    return "";
  }
}
