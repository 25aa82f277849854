/*
 * Holds the mouse screen's modes in static fields with static getters and setters, so every caller
 * in the process shares one copy with no synchronisation. The four enums name the possible values,
 * and printState writes all of them together to standard output.
 */
package com.cymeren.views;

/*
 * Globally track the "state" of the application.
 */
public class MouseScreenState {
	
	public static enum ViewState {
		UTILITIES,
		KEYBOARD;
	};
	
	/**
	 * Public and touched by no setter here, so it starts false.
	 */
	public static boolean landscapeKeyboardShowing;
	
	public static enum KeyboardState {
		LETTER,
		NUMBER,
		FUNCTION;
	}
	
	public static enum UtilityState {
		MEDIA,
		WEB,
		APPTRAY;
	}
	
	public static enum ScreenSize {
		FULL,
		HALF;
	}
	
	/**
	 * Starting state: keyboard view on letters, app tray as the utility, half-size screen.
	 */
	private static ViewState viewState = ViewState.KEYBOARD;
	private static KeyboardState keyboardState = KeyboardState.LETTER;
	private static UtilityState utilityState = UtilityState.APPTRAY;
	private static ScreenSize screenSize = ScreenSize.HALF;
	
	public static ViewState getViewState() {
		return viewState;
	}

	public static void setViewState(ViewState viewState) {
		MouseScreenState.viewState = viewState;
	}

	public static KeyboardState getKeyboardState() {
		return keyboardState;
	}

	public static void setKeyboardState(KeyboardState keyboardState) {
		MouseScreenState.keyboardState = keyboardState;
	}
	
	public static UtilityState getUtilityState() {
		return utilityState;
	}

	public static void setUtilityState(UtilityState utilityState) {
		MouseScreenState.utilityState = utilityState;
	}
	
	public static ScreenSize getScreenSize() {
		return screenSize;
	}

	public static void setScreenSize(ScreenSize screenSize) {
		MouseScreenState.screenSize = screenSize;
	}
	
	/**
	 * Calls toString on each field, so a null passed to any setter makes this throw
	 * NullPointerException.
	 */
	public static void printState() {
		System.out.println("\n\n\n###### [VIEW-STATE: screenSize:" + screenSize.toString() + " mode: " + viewState.toString() + " keyboardMode: " + keyboardState.toString() + " utilityMode: " + utilityState.toString() + "] ######\n\n\n");
	}
}
