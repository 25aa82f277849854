/*
 * Callback that IncomingMessageHandler invokes with each parsed APPLIST message.
 */
package com.cymeren.protocol;

import com.cymeren.protocol.messages.incoming.AppList;

public interface AppListListener {

	public void handleAppList(AppList appList);
	
}
