/*
 * Static payment state machine driven by the host loop: the host calls input, then update, then
 * paint each frame. init loads layout, the persisted balance, the config and the prefix and suffix
 * text. prePay builds the notice and queues SMS triples, and pay opens the confirm screen.
 * Confirming moves to sending one message per update, then to a result screen that settles the
 * balance. The flow then ends and returns to idle. balance carries money already sent but not yet
 * charged, and persists across runs under the key "balance".
 */
package com.zenravio.lib;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;

public class SMSLib{
	private static SmsSender smsSender;
	private static PayConfig payConfig;
	/**
	 * Holds the fee notice that pay() wraps with prefix and suffix.
	 */
	private static StringBuffer msgBuffer;
	private static String prefix=" ";
	private static String suffix=" ";
	private static int state    = 0;
	private static final int STATE_CONFIRM = 1;
	private static final int STATE_SENDING = 2;
	private static final int STATE_ANYKEY  = 3;
	private static final int STATE_END     = 4;
	private static boolean insufficientBalance = false;

	private static int balance = 0;
	/**
	 * Flat list of triples: address, message text, Integer price, one triple per SMS.
	 */
	private static java.util.Vector pendingItems = null;

	private static int itemIndex = 0;
	private static int payCode = 0;
	private static int chargeAmount = 0;
	private static int keyInput = -1;
	private static int tickCount = 0;

	public static boolean inPay(){
		return state != 0;
	}

	public static void init(MIDlet ma, String[] cfg, int w, int h, int lineGap,int rowGap, boolean ok){
		PayDialog.setLayout(w,h,lineGap, rowGap, ok);
		String s = PayDialog.loadString("balance");
		balance = (s != null ) ? Integer.parseInt(s) : 0;
		msgBuffer = new StringBuffer();
		pendingItems = new java.util.Vector();

		smsSender = new SmsSender();
		payConfig = new PayConfig(ma, cfg);
		try {
			// The leading int of sms.bin is read and discarded. Any read failure aborts init with
			// a RuntimeException.
			DataInputStream dis = new DataInputStream( MIDletBridge.getResourceAsStream("".getClass(), "/sms.bin"));
			dis.readInt();
			prefix = dis.readUTF();
			suffix = dis.readUTF();
			dis.close();
		}catch(Exception ex){
			ex.printStackTrace();
			throw new RuntimeException();
		}
	}

	public static void input(int gamekey){
		keyInput = gamekey;
	}

	public static void paint(Graphics g){
		switch(state){
		case STATE_CONFIRM: PayDialog.drawConfirm(g); break;
		case STATE_ANYKEY:  PayDialog.drawAnyKeyHint(g); break;
		case STATE_SENDING: PayDialog.drawMessage(g); break;
		}
	}

	public static void pay(){
		state = STATE_CONFIRM;
		PayDialog.setText(prefix +  msgBuffer.toString() + suffix);
	}

	public static int paycode(){ return payCode; }

	public static void prePay(int price, int status, boolean nonLimitRandom){
		payCode = 0;
		state   = 0;
		chargeAmount = price;
		// Resets everything pay() and update() read from a previous charge. However, itemIndex is
		// only reset in STATE_END.
		msgBuffer.delete(0, msgBuffer.length());
		int leftovers= chargeAmount;
		msgBuffer.append("信息费共计"+price+"元，");

		insufficientBalance = false;
		// Stored balance offsets the charge. For example, with balance 2 and price 5, only 3 is
		// queued. With balance 5 and price 5, nothing is sent, and the flag skips queuing.
		if (balance > 0) {
			if (leftovers > balance) {
				msgBuffer.append("扣除已发送的" + balance + "元短信")
						 .append("，");
				leftovers -= balance;
			}else{
				msgBuffer.append("扣除已发送的" + balance + "元短信")
						 .append("，本次不需要发送短信!");
				insufficientBalance = true;
			}
		}

		if (insufficientBalance == false) {
				msgBuffer.append("发送");
				pendingItems.removeAllElements();
				int[] config = PayDialog.splitAmount(leftovers, nonLimitRandom, payConfig.prices);
				int[] prices = payConfig.prices;
				for (int k = 0; k < config.length/3; ++k) {
					String[] smsData = new String[2];
					int idx = config[k*3];
					smsData[0] = payConfig.addresses[idx];
					smsData[1] = payConfig.texts[idx];
					if( payConfig.enabled[idx] ){// append version, status and channel info to the text
						String s = smsData[1];
						s += ":" + payConfig.midlet.getAppProperty("MIDlet-Version").substring(0,1);
						s += ":" + status;
						s += ":" + payConfig.channelId;
						s += ":" + payConfig.channelTag;
						smsData[1] = s;
					}
					// A price used n times queues n identical triples.
					for(int n=0; n<config[k*3+2]; ++n){
						pendingItems.addElement(smsData[0]);
						pendingItems.addElement(smsData[1]);
						pendingItems.addElement(new Integer(prices[config[k*3]]));
					}
					msgBuffer.append(config[k*3+2]+"条短信，")
							.append(prices[config[k*3]]+"元/条");
				}
				msgBuffer.append("（不含通讯费）。");
		}
	}

	public static void update(){
		switch(state){
		case STATE_CONFIRM:
			switch(keyInput){
			case  0:// 确定
				// When the balance already covers the charge, the flow goes straight to the result
				// screen with payCode 1.
				if( insufficientBalance ){
					state = STATE_ANYKEY;
					payCode = 1;
				}else{
					state = STATE_SENDING;
					insufficientBalance = false;
					PayDialog.setText("发送中|第" + (itemIndex +1) + "条发送中...");
				}
				break;
			case  1: // 取消
				insufficientBalance = true;
				state = STATE_END;
				payCode = 0;
				break;
			}
			// Forwards every key while confirming, so the direction keys scroll the notice.
			PayDialog.handleKey(keyInput);
			break;
		case STATE_SENDING: // 发送短信
			if( pendingItems.size() > 0){
				String[]  data  = new String[2];
				Integer   price = null;
				data[0] = (String) pendingItems.elementAt(3*itemIndex);
				data[1] = (String) pendingItems.elementAt(3*itemIndex+1);
				price   = (Integer)pendingItems.elementAt(3*itemIndex+2);
				if( smsSender.sendSms(data) ){
					// Each confirmed send is credited at once, so a partial failure still leaves a
					// balance for the next charge.
					balance += price.intValue();
					if (++itemIndex >= pendingItems.size()/3) {
						PayDialog.setText("发送成功。");
						insufficientBalance = true;
						state = STATE_ANYKEY;
						payCode = 1;
					}else{
						PayDialog.setText("发送中|第" + (itemIndex +1) + "条发送中...");
					}
				}else{
					PayDialog.setText("发送失败! 本次成功发送" +itemIndex+ "条短信。");
					insufficientBalance = true;
					state = STATE_ANYKEY;
				}
			}else{
				PayDialog.setText("发送失败。");
				payCode = 0;
				state = STATE_ANYKEY;
			}
			break;
		case STATE_ANYKEY:
			if( chargeAmount > 0 ){
				// Settles the charge once, against the credited sends, and clamps at 0. Zeroing
				// chargeAmount afterwards keeps later frames on this screen from charging again.
				balance -= chargeAmount;
				if( balance < 0 ) balance=0;
				if( !PayDialog.saveString(String.valueOf(balance), "balance") ){
					// A failed save turns payCode 0 into 2 and payCode 1 into 3.
					if (payCode == 0) {
						payCode = 2;
						PayDialog.appendText("|保存余额失败！");
					}else{
						payCode = 3;
						PayDialog.appendText("|保存余额失败！");
					}
				}
				else if (balance > 0) {
					PayDialog.appendText("|当前余额" + balance + "元");
				}
				chargeAmount = 0;
			}
			// A key ends the screen only after at least 36 updates.
			if( ++tickCount >= 36 ){
				if( keyInput >= 0 ){
					state = STATE_END;
					tickCount = 0;
				}
			}
			break;
		case STATE_END:
			state = 0;
			pendingItems.removeAllElements();
			itemIndex   = 0;
			chargeAmount= 0;
			break;
		}
		// Clearing keyInput means each key press is seen by exactly one update.
		keyInput = -1;
	}
}
