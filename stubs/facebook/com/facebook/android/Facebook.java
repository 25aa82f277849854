/*
 * Stand-in for Facebook's sign-in and feed (the Facebook SDK is not served here). Signing in hands
 * back a session token; a post to the feed of a signed-in session is accepted and logged. It has
 * only the members that com.cymeren.support.FacebookService calls.
 */
package com.facebook.android;

import android.app.Activity;

import java.io.IOException;
import java.util.Arrays;
import java.util.UUID;

public class Facebook {

	private final String appId;
	private String accessToken;
	private int postCount = 0;

	public Facebook(String appId) {
		this.appId = appId;
	}

	/**
	 * Signs the user in for the application with the given permissions and hands back the new
	 * session's token.
	 */
	public String authorize(Activity activity, String[] permissions) {
		// Always succeeds at once with a random token, with none of the sign-in dialog the SDK
		// shows.
		accessToken = UUID.randomUUID().toString();
		System.out.println("Facebook stand-in: " + appId + " signed in with " + Arrays.toString(permissions));
		return accessToken;
	}

	public void setAccessToken(String accessToken) {
		this.accessToken = accessToken;
	}

	public boolean isSessionValid() {
		// Expiry is never checked here, unlike the SDK.
		return accessToken != null;
	}

	/**
	 * Posts the message to the signed-in user's feed and returns the new post's id. The feed
	 * refuses a post without a session or without a message.
	 */
	public String postToFeed(String message) throws IOException {
		if (!isSessionValid()) {
			throw new IOException("Facebook stand-in: no session, sign in first");
		}
		if (message == null || message.length() == 0) {
			throw new IOException("Facebook stand-in: missing message");
		}
		postCount++;
		String postId = accessToken + "_" + postCount;
		System.out.println("Facebook stand-in: posted " + postId + " to the feed: " + message);
		return postId;
	}
}
