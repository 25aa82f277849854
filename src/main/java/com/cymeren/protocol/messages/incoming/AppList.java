/*
 * Incoming app list message whose entries list folds an entry that shares an appKey into the
 * existing one instead of storing it twice.
 */
package com.cymeren.protocol.messages.incoming;

import java.util.ArrayList;
import java.util.List;

public class AppList extends ServerMessage {
	public List<AppListEntry> entries = new ArrayList<AppListEntry>() {
		private static final long serialVersionUID = -3268154443710389052L;

		// For example, an existing entry K that is not running with pid "0", then add of K running
		// with pid " 42 ", leaves one K running with pid " 42 ", untrimmed; a later add never
		// resets running to false.
		@Override
		public boolean add(AppListEntry appListEntry) {
			boolean result = false;
			for (int i = 0; i < size(); i++) {
				if (get(i).appKey.equals(appListEntry.appKey)) {
					if (appListEntry.appIsRunning)
						get(i).appIsRunning = true;
					if (!appListEntry.appProcessId.trim().equals("0"))
						get(i).appProcessId = appListEntry.appProcessId;
					result = true;
					break;
				}
			}
			
			// a duplicate only updates the existing entry and is not added
			if (result)
				return false;
			return super.add(appListEntry);
		}
	};

	public String toString() {
		return "(AppList: " + entries.toString() + ")";
	}
}
