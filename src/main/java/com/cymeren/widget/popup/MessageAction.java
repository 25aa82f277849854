/*
 * Timed messages are not tracked, so several can be on screen at once. At most one spinner message
 * exists, because each new one first hides the previous one. showOver defers a message whose view
 * has no window yet.
 */
package com.cymeren.widget.popup;

import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.cymeren.Container;
import com.cymeren.R;

/**
 * Short messages over a view: one that goes away by itself, and one with a spinner that stays
 * until it is hidden. Callers may be on any thread: every call is posted to the UI thread, so
 * calls are carried out in the order they were made.
 */
public class MessageAction {

	/**
	 * How long a message without a spinner stays on screen.
	 */
	private static final int MESSAGE_TIME_MS = 2000;

	/**
	 * The message with the spinner that is on screen, or waiting for its view to be attached.
	 * Only touched on the UI thread.
	 */
	private static PopupWindow progressWindow;

	public static void showMessageAction(final View view, final String message) {
		Container.instance().getMasterHandler().post(new Runnable() {
			public void run() {
				// Timed, so it is neither tracked nor removed by hideMessageActionWithProgress.
				showOver(view, createWindow(view, R.layout.message_text, R.id.text, message), true);
			}
		});
	}

	/**
	 * Replaces the message with the spinner that is showing, if any.
	 */
	public static void showMessageActionWithProgress(final View view, final String message) {
		Container.instance().getMasterHandler().post(new Runnable() {
			public void run() {
				hide();
				// Set before showing, so a hide posted later cancels even a show that is still
				// waiting for its view.
				progressWindow = createWindow(view, R.layout.message, R.id.message, message);
				showOver(view, progressWindow, false);
			}
		});
	}

	public static void hideMessageActionWithProgress() {
		Container.instance().getMasterHandler().post(new Runnable() {
			public void run() {
				hide();
			}
		});
	}

	private static void hide() {
		if (progressWindow != null) {
			progressWindow.dismiss();
			progressWindow = null;
		}
	}

	private static PopupWindow createWindow(View view, int layoutId, int textId, String message) {
		View content = LayoutInflater.from(view.getContext()).inflate(layoutId, null);
		((TextView) content.findViewById(textId)).setText(message);
		PopupWindow window = new PopupWindow(content, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		// Touches go through to the mouse view under the message.
		window.setTouchable(false);
		window.setAnimationStyle(R.style.animations_message);
		return window;
	}

	/**
	 * A view that was only just put on screen has no window yet: the message is then shown once
	 * the view is attached, unless a spinner message was hidden or replaced in between. A timed
	 * message is dismissed MESSAGE_TIME_MS after it shows.
	 */
	private static void showOver(final View view, final PopupWindow window, final boolean timed) {
		// No window token means the view is not attached yet; posting to the view runs the retry
		// after it is attached.
		if (view.getWindowToken() == null) {
			view.post(new Runnable() {
				public void run() {
					// A timed message has no such check, so it keeps retrying until the view is
					// attached.
					if (timed || window == progressWindow) {
						showOver(view, window, timed);
					}
				}
			});
			return;
		}
		window.showAtLocation(view, Gravity.CENTER, 0, 0);
		if (timed) {
			// Each timed message dismisses its own window, so a later message does not cut an
			// earlier one short.
			Container.instance().getMasterHandler().postDelayed(new Runnable() {
				public void run() {
					window.dismiss();
				}
			}, MESSAGE_TIME_MS);
		}
	}
}
