/*
 * Callback that receives a `CustomMediaKeys` message.
 */
package com.cymeren.controllers;

import com.cymeren.protocol.messages.incoming.CustomMediaKeys;

public interface CustomMediaKeyListener {

	public void onCustomKeysReceived(CustomMediaKeys msg);
	
}
