/*
 * Callback interface through which a SwitchModeMessage is handed to a receiver.
 */
package com.cymeren.protocol.messages.incoming.listeners;

import com.cymeren.protocol.messages.incoming.SwitchModeMessage;

public interface SwitchModeListener {
	public void handleSwitchMode(SwitchModeMessage message);
}
