/*
 * Incoming message carrying a window list type string and its window entries, whose list the
 * constructor creates empty.
 */
package com.cymeren.protocol.messages.incoming;

import java.util.ArrayList;
import java.util.List;

public class AppWindowList extends ServerMessage{
	public String windowListType;
	public List<WindowListEntry> entries;
	
	public AppWindowList() {
		entries = new ArrayList<WindowListEntry>();
	}
	
	@Override
	public String toString(){
		return "AppWindowList -- type = " + windowListType + " Entries: " + entries.toString();
	}
}
