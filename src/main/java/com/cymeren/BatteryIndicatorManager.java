/*
 * Turns battery-changed broadcasts into a whole-number percent for one listener. The receiver is
 * registered with the shared filter from getBatterychangedfilter, and setBatteryIndicatorListener
 * picks who hears each update. Until a listener is set, updates are dropped.
 */
package com.cymeren;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

import com.cymeren.listeners.BatteryIndicatorListener;

/**
 * Receives the battery-changed broadcasts and hands the charge, as a percent, to the listener.
 */
public class BatteryIndicatorManager extends BroadcastReceiver {

	private static final IntentFilter BATTERYCHANGEDFILTER = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);

	private BatteryIndicatorListener listener;

	public static IntentFilter getBatterychangedfilter() {
		return BATTERYCHANGEDFILTER;
	}

	public void setBatteryIndicatorListener(BatteryIndicatorListener listener) {
		this.listener = listener;
	}

	/**
	 * Level counts up to scale, so a level of 30 on a scale of 200 is 15 percent. An intent without
	 * both values is ignored.
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
		int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
		if (listener != null && level >= 0 && scale > 0) {
			// Multiplying before dividing keeps the result exact except for rounding down, so 199
			// of 200 gives 99 rather than 0.
			listener.onBatteryChanged(level * 100 / scale);
		}
	}
}
