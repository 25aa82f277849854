package com.cymeren.util;

import android.app.Activity;

public class UtilsScreen {
	public static final int SCREEN_LARGE = 3;
	public static int getScreenSize(Activity activity) { throw new UnsupportedOperationException("TODO"); }
}
