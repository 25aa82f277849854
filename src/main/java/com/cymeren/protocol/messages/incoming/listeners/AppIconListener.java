/*
 * Callback interface through which an AppIcon message is handed to a receiver.
 */
package com.cymeren.protocol.messages.incoming.listeners;

import com.cymeren.protocol.messages.incoming.AppIcon;

public interface AppIconListener {
	public void handleAppIcon(AppIcon appIcon);
}
