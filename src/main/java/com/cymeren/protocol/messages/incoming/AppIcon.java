/*
 * Incoming message holding a list of app icon entries, starting empty, printed by toString.
 */
package com.cymeren.protocol.messages.incoming;

import java.util.ArrayList;
import java.util.List;

public class AppIcon extends ServerMessage {
	public List<AppIconEntry> entries = new ArrayList<AppIconEntry>();
	
	public String toString(){
		return "(AppIcon: " + entries.toString() + ")";
	}
}
