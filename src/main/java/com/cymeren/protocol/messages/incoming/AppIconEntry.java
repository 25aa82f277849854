package com.cymeren.protocol.messages.incoming;

public class AppIconEntry {
	public String appKey;
	public String appName;
	public String base64Data;
	
	public String toString(){
		return "[IconEntry:" + appName + ":" + appKey.substring(0, 10) + "...:" + base64Data.substring(0, 5) + "]";
	}
	
	/**
	 * Entries are equal when appKey matches. Name and image data are ignored. Any other object,
	 * or null, is not equal.
	 */
	public boolean equals(Object o){
		if (!(o instanceof AppIconEntry))
			return false;
		AppIconEntry entry = (AppIconEntry)o;
		
		return appKey.equals(entry.appKey);
	}

	public int hashCode(){
		return appKey.hashCode();
	}
}
