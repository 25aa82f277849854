/*
 * A callback without arguments; the listener reads again whichever options it needs.
 */
package com.cymeren.listeners;

public interface OptionsStatusListener {
	void onOptionsChanged();
}
