/*
 * Meant to be installed as the default uncaught-exception handler. It prints the thread name and
 * stack trace, then passes the exception to the earlier handler so the usual crash handling still
 * runs.
 */
package com.cymeren.util;

import android.app.Activity;

/**
 * Logs an uncaught exception and hands it on to the handler that was the default before this one
 * was created.
 */
public class CustomExceptionHandler implements Thread.UncaughtExceptionHandler {

	private Thread.UncaughtExceptionHandler defaultHandler;

	public CustomExceptionHandler(Activity activity) {
		// Read when the object is built, so the instance must be made before it is installed.
		defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
	}

	public void uncaughtException(Thread thread, Throwable throwable) {
		System.out.println("Uncaught exception in thread " + thread.getName() + ": " + throwable);
		throwable.printStackTrace();
		if (defaultHandler != null) {
			defaultHandler.uncaughtException(thread, throwable);
		}
	}
}
