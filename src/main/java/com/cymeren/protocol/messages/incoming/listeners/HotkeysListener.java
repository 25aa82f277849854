/*
 * Callback interface through which a Hotkeys message is handed to a receiver.
 */
package com.cymeren.protocol.messages.incoming.listeners;

import com.cymeren.protocol.messages.incoming.Hotkeys;

public interface HotkeysListener {
	public void handleHotkeys(Hotkeys hotkeys);
}
