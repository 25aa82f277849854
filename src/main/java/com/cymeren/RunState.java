package com.cymeren;

/**
 * Process-wide static flags. The app starts out counted as being in the background.
 */
public class RunState {

	public static boolean APP_IN_BACKGROUND = true;
	public static long appEnteredBackgroundTime = -1;
	public static boolean MENU_READY = false;
	
	// Is this the first time the user is running the application in this session?
	public static boolean FIRST_RUN = true;

}
