package com.cymeren.protocol.messages.incoming;

public class AppIconEntry {
	public String appKey;
	public String appName;
	public String base64Data;
	
	public String toString(){
		return "[IconEntry:" + appName + ":" + appKey.substring(0, 10) + "...:" + base64Data.substring(0, 5) + "]";
	}
	
	/**
	 * Entries are equal when appKey matches. Name and image data are ignored.
	 */
	public boolean equals(Object o){
		AppIconEntry entry = (AppIconEntry)o;
		
		return appKey.equals(entry.appKey);
	}
}
