/*
 * Callback interface through which an AppWindowList is handed to a receiver.
 */
package com.cymeren.protocol.messages.incoming.listeners;

import com.cymeren.protocol.messages.incoming.AppWindowList;

public interface AppWindowListListener {
	public void onWindowListReceived(AppWindowList appWindowList);
}
