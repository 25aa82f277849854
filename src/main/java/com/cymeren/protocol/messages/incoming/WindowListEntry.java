/*
 * One window list entry: a title and a handle, both kept as strings.
 */
package com.cymeren.protocol.messages.incoming;

public class WindowListEntry{
	public String windowTitle;
	public String windowHandle;
	
	public String toString(){
		return "WindowListEntry: " + windowTitle + ":" + windowHandle;
	}
}
