/*
 * Incoming message carrying four caption strings and no other logic.
 */
package com.cymeren.protocol.messages.incoming;

public class Hotkeys extends ServerMessage {

	public String caption1;
	public String caption2;
	public String caption3;
	public String caption4;
}
