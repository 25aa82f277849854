/*
 * Wraps one Facebook client. setOptions must come first: it gives login a place to save the
 * session token, and it restores a saved one. isConnected then reflects the restored or new
 * session.
 */
package com.cymeren.support;

import android.app.Activity;
import android.content.SharedPreferences;

import com.cymeren.Container;
import com.cymeren.pref.Options;
import com.facebook.android.Facebook;

/**
 * Signs in to Facebook and posts to the user's feed. The session token is kept in Options, so it
 * survives a restart.
 */
public class FacebookService {

	private Facebook facebook = new Facebook(Options.APPLICATION_ID);

	private Options options;

	/**
	 * Restores the session token saved by an earlier login, if any.
	 */
	public void setOptions(Options options) {
		this.options = options;
		String token = options.getString(Options.FACEBOOK_TOKEN, Options.TOKEN_DEFAULT);
		// The default value means no token was ever saved, so nothing is restored.
		if (!Options.TOKEN_DEFAULT.equals(token)) {
			facebook.setAccessToken(token);
		}
	}

	/**
	 * Signs in, saves the session token and switches the Facebook view's buttons.
	 */
	public void login(Activity activity) {
		// Whatever authorize returns is saved, so the next setOptions restores it.
		String token = facebook.authorize(activity, Options.PERMISSIONS);
		SharedPreferences.Editor edit = options.edit();
		edit.putString(Options.FACEBOOK_TOKEN, token);
		edit.commit();
		// Refreshes the Facebook view so its buttons match the new sign-in state.
		Container.instance().getViewContainer().getFacebookView().updateButtonState();
	}

	public boolean isConnected() {
		return facebook.isSessionValid();
	}

	/**
	 * Posts the message to the user's feed. Throws when not signed in or when the post fails.
	 */
	public void shareMessage(String message) throws Exception {
		if (!isConnected()) {
			throw new IllegalStateException("Not signed in to Facebook.");
		}
		facebook.postToFeed(message);
	}
}
