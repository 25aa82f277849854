/*
 * Callback interface through which a ConnectedMessage is handed to a receiver.
 */
package com.cymeren.protocol.messages.incoming.listeners;

import com.cymeren.protocol.messages.incoming.ConnectedMessage;

public interface ConnectListener {
	public void handleConnect(ConnectedMessage message);
}
