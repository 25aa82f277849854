/*
 * Incoming message carrying labels for custom media keys, initially empty.
 */
package com.cymeren.protocol.messages.incoming;

import java.util.ArrayList;
import java.util.List;

public class CustomMediaKeys extends ServerMessage {
	public List<String> customKeyLabels = new ArrayList<String>();
}
