/*
 * Parses a flat string array into per-item payment settings. Element 0 is the channel id, element
 * 1 the item count and element 2 the channel tag, followed by four entries per item: address,
 * text, price, and an enable flag.
 */
package com.zenravio.lib;

import javax.microedition.midlet.MIDlet;

public final class PayConfig{
	public MIDlet  midlet;
	public String  channelId;
	public String  channelTag;
	private int    count;
	public String[]  addresses;
	public String[]  texts;
	public int[]     prices;
	public boolean[] enabled;
    public PayConfig(MIDlet ma, String[] config){
		midlet    = ma;
		channelId = config[0];
		count  = Integer.parseInt(config[1]);
		channelTag = config[2];
		if( count > 0 ){
			addresses = new String[count];
			texts  = new String[count];
			prices = new int[count];
			enabled= new boolean[count];
		}
		// Item k starts at index 3+4k. For example, item 1 reads entries 7 to 10, and only the
		// exact string "1" enables it. When count is 0, the arrays stay null.
		for(int k=0; k<count; ++k){
			addresses[k] = config[3+(k<<2)];
			texts[k]  = config[4+(k<<2)];
			prices[k] = Integer.parseInt(config[5+(k<<2)]);
			enabled[k]= config[6+(k<<2)].equals("1");
		}
    }
}
