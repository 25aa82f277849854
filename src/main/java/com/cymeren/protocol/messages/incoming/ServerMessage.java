/*
 * Base class for the incoming messages, with a type string defaulting to null.
 */
package com.cymeren.protocol.messages.incoming;

public class ServerMessage {
	public String type = null;
}
