/*
 * Sends one text message through the wireless messaging API. data[0] serves as both the connection
 * URL and the destination address, and data[1] is the body. The method returns false for null
 * input or any exception, closing the connection whenever it was opened.
 */
package com.zenravio.lib;

import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public class SmsSender{
	public boolean sendSms(String[] data) {
		boolean ok = true;
		MessageConnection messageConnection = null;
		if (data == null ) return false;
		try {
			messageConnection = (MessageConnection) Connector.open(data[0]);
			TextMessage message = (TextMessage) messageConnection.newMessage(MessageConnection.TEXT_MESSAGE);
			message.setAddress(data[0]);
			message.setPayloadText(data[1]);
			messageConnection.send(message);
			messageConnection.close();
		} catch (Exception exception) {
			ok = false;
			try {
				messageConnection.close();
			} catch (Exception exception2) {
			}
		}
		return ok;
	}

}
