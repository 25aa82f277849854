/*
 * A callback without arguments, so a listener reads the changed app list itself.
 */
package com.cymeren.listeners;

public interface AppListChangedListener {
	void onAppListChanged();
}
