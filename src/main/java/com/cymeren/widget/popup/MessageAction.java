package com.cymeren.widget.popup;

import android.view.View;

public class MessageAction {
	public static void showMessageAction(View view, String message) { throw new UnsupportedOperationException("TODO"); }
	public static void showMessageActionWithProgress(View view, String message) { throw new UnsupportedOperationException("TODO"); }
	public static void hideMessageActionWithProgress() { throw new UnsupportedOperationException("TODO"); }
}
