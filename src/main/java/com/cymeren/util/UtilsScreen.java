/*
 * Reads the screen-size class from the configuration, so callers can compare it with SCREEN_LARGE.
 */
package com.cymeren.util;

import android.app.Activity;
import android.content.res.Configuration;

public class UtilsScreen {
	public static final int SCREEN_LARGE = Configuration.SCREENLAYOUT_SIZE_LARGE;

	/**
	 * The screen-size class of the device: small 1, normal 2, large 3, xlarge 4.
	 */
	public static int getScreenSize(Activity activity) {
		// The mask drops the other screenLayout flags, such as the long-screen and
		// layout-direction bits.
		return activity.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
	}
}
