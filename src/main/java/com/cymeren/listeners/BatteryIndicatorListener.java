/*
 * Callback through which BatteryIndicatorManager delivers the battery charge as a whole percent.
 */
package com.cymeren.listeners;

public interface BatteryIndicatorListener {
	void onBatteryChanged(int percent);
}
