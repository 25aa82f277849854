/*
 * Plain data for one listed app; toString needs an appKey of ten or more characters.
 */
package com.cymeren.protocol.messages.incoming;

public class AppListEntry {
	public String appKey;
	public String appName;
	public boolean appIsRunning;
	public String appProcessId;

	public String toString() {
		return "[" + appName + ":" + appIsRunning + ":" + appKey.substring(0, 10) + "..." + ":" + appProcessId + "]";
	}
}
