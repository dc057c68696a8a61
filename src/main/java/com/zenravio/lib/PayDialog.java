/*
 * Static text-panel helpers for the payment flow. setLayout stores screen metrics, setText and
 * appendText replace the message and reset scrolling, and the three draw methods share one routine
 * for background, wrapped text and scroll bar, differing only in their soft-key labels. handleKey
 * arms a one-line scroll step that the next draw applies and clamps. loadString and saveString
 * keep one UTF string in record 1 of a named record store. splitAmount chooses which configured
 * prices make up a charge.
 */
package com.zenravio.lib;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Enumeration;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

public final class PayDialog {
	private static int screenWidth;
	private static int screenHeight;
	private static int lineSpacing;
	private static int rowHeight;
	private static boolean confirmFirst;

	private static int[] scrollTrackColor = { 0 };
	private static int[] scrollThumbColor = { 0x99936D };
	private static int   backgroundColor  = 0x525149;
	private static int   scrollOffset = 0;
	private static int   scrollState  = 0;
	private static int   scrollStep   = 0;


	/**
	 * Breaks lines at '|' or when the next character would pass w, and counts line indices as it
	 * goes. y advances only for lines at or after offset, and glyphs are drawn only for lines in
	 * offset..offset+lineCount-1. x always restarts at 5 regardless of the argument. The return
	 * value is the total line count, which callers use for scroll limits.
	 */
	private final static int drawWrappedText(Graphics g, String s, int x, int y, int w, int charWidth, int lineHeight, int offset, int lineCount) {
		g.setColor(0xffffff);
		x = 5;
		int end= s.length();
		int index = 0;
		for (int i=0; i < end; ++i) {
			char c = s.charAt(i);
			switch (c) {
			case '|':
				x = 5;
				if( index >= offset) y += lineHeight;
				++index;
				break;
			default:
				if (x + charWidth > w) {
					x = 5;
					if( index >= offset) y += lineHeight;
					++index;
				}
				// Spaces and characters on hidden lines are skipped without moving x, so only
				// drawn glyphs consume width.
				if( index >= offset && index <= (offset + lineCount -1) && c != ' '){
					g.drawChar(c, x, y, 0);
					x += charWidth;
				}
			}
		}
		return index+1;
	}

	/**
	 * Returns null when the store does not exist, has no record 1, or holds bytes that readUTF
	 * cannot decode.
	 */
	public final static String loadString(String key) {
		byte aRecord[] = null;
		String s = null;
		try {
			RecordStore rs = RecordStore.openRecordStore(key, false);
			aRecord = rs.getRecord(1);
			rs.closeRecordStore();
			ByteArrayInputStream bais = new ByteArrayInputStream(aRecord);
			s = new DataInputStream(bais).readUTF();
		} catch (Exception _ex) {
		}
		return s;
	}

	/**
	 * Keys 2 and 3 start a scroll only when scrolling is idle.
	 */
	public final static void handleKey(int gameKey) {
		switch (gameKey) {
		case 2:
			if (scrollState == 0) {
				scrollStep = 1;
				scrollState = 3;
			}
			break;
		case 3:
			if (scrollState == 0) {
				scrollStep = -1;
				scrollState = 3;
			}
		default:
			scrollState = 0;
			break;
		}

		// Once scrollState passes 3, the next draw applies scrollStep once and drops scrollState
		// back to 1.
		if (scrollStep != 0) scrollState++;
	}

	private static String text = null;

	public final static void setLayout(int w, int h, int s, int r, boolean ok){
		screenWidth  = w;
		screenHeight = h;
		lineSpacing  = s;
		rowHeight    = r;
		confirmFirst = ok;
	}

	public final static void drawConfirm(Graphics g) {
		g.setColor(backgroundColor);
		g.fillRect(0, 0, screenWidth, screenHeight);

		if( text != null ){
			int textRegionHeight = 0;
			int textVisibleLines = 0;
			int LinesCount = 0;

			g.setColor(0xffffff);
			g.drawString("资费提示", (screenWidth)/ 2, 2, 17);
			int x = 5;
			int y = rowHeight+5;
			// The text region excludes a title row plus margins above and below. For example, with
			// screenHeight 320 and rowHeight 20: y is 25, the region is 320-50-40=230 pixels, and
			// 11 lines are visible.
			textRegionHeight = (screenHeight-y*2-rowHeight*2);
			textVisibleLines = (textRegionHeight)/rowHeight;
			LinesCount = drawWrappedText(g, text, x, y, screenWidth-10, lineSpacing, rowHeight, scrollOffset, textVisibleLines);

			if( LinesCount >= textVisibleLines ){
				drawScrollBar(g, x, y, screenWidth-5, textRegionHeight, scrollOffset, textVisibleLines, LinesCount);
			}

			if ( scrollState > 3) {
				scrollOffset += scrollStep;
				// Clamps the offset to the range visibleLines-totalLines..0. For example, with 11
				// visible and 15 total lines, the offset stays between -4 and 0.
				if (scrollOffset < (textVisibleLines-LinesCount)) scrollOffset = textVisibleLines-LinesCount;
				if (scrollOffset > 0) scrollOffset=0;
				scrollState = 1;
			}
			g.setColor(0xffffff);
			// confirmFirst decides which corner holds the send label and which holds the cancel
			// label.
			if( confirmFirst ){
				g.drawString("发送", 0, screenHeight, Graphics.LEFT | Graphics.BOTTOM);
				g.drawString("取消", screenWidth, screenHeight, Graphics.RIGHT | Graphics.BOTTOM);
			}else{
				g.drawString("取消", 0, screenHeight, Graphics.LEFT | Graphics.BOTTOM);
				g.drawString("发送", screenWidth, screenHeight, Graphics.RIGHT | Graphics.BOTTOM);
			}
		}
	}

	/**
	 * Draws a 2-pixel track at x = w+3, which is screenWidth-2 when w = screenWidth-5. The thumb's
	 * start and length are scaled by h/total. For example, with h=230, visible=11 and total=22,
	 * the thumb is 115 pixels long.
	 */
	private static final void drawScrollBar(Graphics g, int x, int y, int w, int h, int offset, int visible, int total) {
		g.setColor(scrollTrackColor[0]);
		g.fillRect(w+5-2, y, 2, h);
		offset = (offset * h) / total;
		int runLength = (visible * h) / total;
		// If the thumb ends within 2 pixels of the track bottom, it is stretched to reach the
		// bottom exactly, hiding rounding gaps.
		if (Math.abs((offset + runLength) - h) < 2){
			runLength = h - offset;
		}
		g.setColor(scrollThumbColor[0]);
		g.fillRect(w+5-2, offset, 2, runLength);
	}

	public final static boolean saveString(String v, String k) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream(128);
		DataOutputStream dos = new DataOutputStream(baos);
		boolean flag = false;
		try {
			dos.writeUTF(v);
			byte abyte0[] = baos.toByteArray();
			RecordStore rs = RecordStore.openRecordStore(k, true);
			// A fresh store's first record gets id 1, so later saves overwrite that same record.
			// Any exception makes the method return false.
			if (rs.getNumRecords() == 0) rs.addRecord(abyte0, 0, abyte0.length);
			else rs.setRecord(1, abyte0, 0, abyte0.length);
			rs.closeRecordStore();
			flag = true;
		} catch (Exception _ex) {
		}
		return flag;
	}

	private static Random random = new Random();
	/**
	 * Returns triples of price index, unit price and message count. Candidates are prices, scanned
	 * from the last index down, that divide price exactly. A unit price of 1 counts only when
	 * price is 1 or randomSelect is true. For example, with prices {1,2,5}: price 10 has two
	 * candidates, 5 and 2, and one is chosen at random, giving {2,5,2} or {1,2,5}. Price 7 has
	 * none, so the greedy branch yields {2,5,1, 1,2,1}.
	 */
	public static int[] splitAmount(int price, boolean randomSelect, int[] prices) {
		int[] result = null;
		java.util.Vector  priceVector = new java.util.Vector();
		for (int k = prices.length-1; k >=0; --k) {
			if( price >= prices[k] && price%prices[k] == 0 ){
				if( (prices[k] == 1 && price == 1) || prices[k] != 1 || randomSelect ){
					priceVector.addElement(new Integer(k));
				}
			}
		}
		if( priceVector.size() > 1 || (!randomSelect && priceVector.size() > 0) ){
			// Applying % before Math.abs keeps the pick inside 0..size-1.
			int j = ((Integer) priceVector.elementAt(Math.abs(random.nextInt() % priceVector.size()))).intValue();
			int n = price / prices[j];
			result = new int[]{ j,prices[j],n};
		}else{
			priceVector.removeAllElements();
			int remaining = price;
			// Each pass takes the first price, scanning from the last index down, that fits the
			// remainder, then keeps only what that price leaves over.
			while( remaining > 0 ){
				for (int k = prices.length-1; k >=0; --k) {
					if( remaining >= prices[k] ){
						priceVector.addElement(new Integer(k));
						remaining %= prices[k];
						break;
					}
				}
			}
			result = new int[priceVector.size()*3];
			Enumeration e = priceVector.elements();
			int index=0;
			while( e.hasMoreElements() ){
				Integer t = (Integer)e.nextElement();
				result[index++] = t.intValue();
				result[index++] = prices[t.intValue()];
				// Counts are recomputed against the running remainder, so each triple covers only
				// what earlier triples left.
				result[index++] = price / prices[t.intValue()];
				price %= prices[t.intValue()];
			}
		}
		return result;
	}

	public final static void setText(String v){
		text = v;
		// Every new message starts scrolled to the top.
		scrollOffset = 0;
	}

	public final static void drawMessage(Graphics g) {
		g.setColor(backgroundColor);
		g.fillRect(0, 0, screenWidth, screenHeight);

		if( text != null ){
			int textRegionHeight = 0;
			int textVisibleLines = 0;
			int LinesCount = 0;

			int x = 5;
			int y = rowHeight+5;
			textRegionHeight = (screenHeight-y*2-rowHeight*2);
			textVisibleLines = (textRegionHeight)/rowHeight;
			g.setColor(0xffffff);
			LinesCount = drawWrappedText(g, text, x, y, screenWidth-10, lineSpacing, rowHeight, scrollOffset, textVisibleLines);

			if( LinesCount >= textVisibleLines ){
				drawScrollBar(g, x, y, screenWidth-5, textRegionHeight, scrollOffset, textVisibleLines, LinesCount);
			}

			if ( scrollState > 3) {
				scrollOffset += scrollStep;
				if (scrollOffset < (textVisibleLines-LinesCount)) scrollOffset = textVisibleLines-LinesCount;
				if (scrollOffset > 0) scrollOffset=0;
				scrollState = 1;
			}
		}
	}

	public static void appendText(String text){
		setText(PayDialog.text + text);
	}

	public static void drawAnyKeyHint(Graphics g) {
		g.setColor(backgroundColor);
		g.fillRect(0, 0, screenWidth, screenHeight);

		if( text != null ){
			int textRegionHeight = 0;
			int textVisibleLines = 0;
			int LinesCount = 0;

			int x = 5;
			int y = rowHeight+5;
			textRegionHeight = (screenHeight-y*2-rowHeight*2);
			textVisibleLines = (textRegionHeight)/rowHeight;
			g.setColor(0xffffff);
			LinesCount = drawWrappedText(g, text, x, y, screenWidth-10, lineSpacing, rowHeight, scrollOffset, textVisibleLines);

			if( LinesCount >= textVisibleLines ){
				drawScrollBar(g, x, y, screenWidth-5, textRegionHeight, scrollOffset, textVisibleLines, LinesCount);
			}

			if ( scrollState > 3) {
				scrollOffset += scrollStep;
				if (scrollOffset < (textVisibleLines-LinesCount)) scrollOffset = textVisibleLines-LinesCount;
				if (scrollOffset > 0) scrollOffset=0;
				scrollState = 1;
			}
			// Unlike the confirm screen, no title and no soft-key pair are drawn here; only a
			// centred hint for returning with any key.
			g.drawString("任意键返回", screenWidth/2, screenHeight, Graphics.HCENTER | Graphics.BOTTOM);
		}
	}
}
