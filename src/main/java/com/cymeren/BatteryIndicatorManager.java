package com.cymeren;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.cymeren.listeners.BatteryIndicatorListener;

public class BatteryIndicatorManager extends BroadcastReceiver {
	public static IntentFilter getBatterychangedfilter() { throw new UnsupportedOperationException("TODO"); }
	public void setBatteryIndicatorListener(BatteryIndicatorListener listener) { throw new UnsupportedOperationException("TODO"); }
	@Override
	public void onReceive(Context context, Intent intent) { throw new UnsupportedOperationException("TODO"); }
}
