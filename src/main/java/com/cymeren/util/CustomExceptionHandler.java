package com.cymeren.util;

import android.app.Activity;

public class CustomExceptionHandler implements Thread.UncaughtExceptionHandler {
	public CustomExceptionHandler(Activity activity) { throw new UnsupportedOperationException("TODO"); }
	public void uncaughtException(Thread thread, Throwable throwable) { throw new UnsupportedOperationException("TODO"); }
}
