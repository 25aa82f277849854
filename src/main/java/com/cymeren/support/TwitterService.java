/*
 * Sign-in takes two calls, in order, on the same instance. getAuthorizationURL fetches a request
 * token and keeps it inside the Twitter client; requestAccessToken then trades it, with the user's
 * PIN, for an access token that it saves. setOptions must come before requestAccessToken, which
 * writes through the stored Options.
 */
package com.cymeren.support;

import android.content.SharedPreferences;

import com.cymeren.pref.Options;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;
import twitter4j.conf.Configuration;
import twitter4j.conf.ConfigurationBuilder;

/**
 * Signs in to Twitter with a PIN (OAuth), then tweets and follows. The access token is kept in
 * Options, so it survives a restart. Without one, tweet and follow throw IllegalStateException
 * (twitter4j refuses calls that need authentication).
 */
public class TwitterService {

	private static final String CONSUMER_KEY = "YOUR_TWITTER_CONSUMER_KEY";
	private static final String CONSUMER_SECRET = "YOUR_TWITTER_CONSUMER_SECRET";

	// ConfigurationBuilder also reads twitter4j's own "twitter4j.*" system properties.
	private Configuration configuration = new ConfigurationBuilder()
			.setOAuthConsumerKey(CONSUMER_KEY)
			.setOAuthConsumerSecret(CONSUMER_SECRET)
			.build();
	/**
	 * One client holds both the pending request token and the access token in use.
	 */
	private Twitter twitter = new TwitterFactory(configuration).getInstance();

	private Options options;

	/**
	 * Restores the access token saved by an earlier sign-in, if any.
	 */
	public void setOptions(Options options) {
		this.options = options;
		String token = options.getString(Options.TWITTER_TOKEN, Options.TOKEN_DEFAULT);
		String tokenSecret = options.getString(Options.TWITTER_TOKEN_SECRET, Options.TOKEN_DEFAULT);
		// Token and secret are saved together, so only the token is tested against the default.
		if (!Options.TOKEN_DEFAULT.equals(token)) {
			twitter.setOAuthAccessToken(new AccessToken(token, tokenSecret));
		}
	}

	/**
	 * Gets a request token and returns the page where the user authorizes it and reads the PIN.
	 */
	public String getAuthorizationURL() throws TwitterException {
		// RequestToken.getAuthorizationURL() would take the URL from twitter4j's first-read
		// global configuration instead of this one.
		return configuration.getOAuthAuthorizationURL() + "?oauth_token=" + twitter.getOAuthRequestToken("oob").getToken();
	}

	/**
	 * Trades the request token and the PIN for the access token and saves it.
	 */
	public void requestAccessToken(String pin) throws TwitterException {
		// Uses the request token kept by getAuthorizationURL, so the PIN must come from the page
		// at that URL.
		AccessToken accessToken = twitter.getOAuthAccessToken(pin);
		SharedPreferences.Editor edit = options.edit();
		// Saved so that setOptions restores the session on the next start.
		edit.putString(Options.TWITTER_TOKEN, accessToken.getToken());
		edit.putString(Options.TWITTER_TOKEN_SECRET, accessToken.getTokenSecret());
		edit.commit();
	}

	public void tweet(String text) throws TwitterException {
		twitter.updateStatus(text);
	}

	public void follow(String screenName) throws TwitterException {
		twitter.createFriendship(screenName);
	}
}
