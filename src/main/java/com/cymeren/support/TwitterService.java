package com.cymeren.support;

import com.cymeren.pref.Options;

import twitter4j.TwitterException;

public class TwitterService {
	public void setOptions(Options options) { throw new UnsupportedOperationException("TODO"); }
	public String getAuthorizationURL() throws TwitterException { throw new UnsupportedOperationException("TODO"); }
	public void requestAccessToken(String pin) throws TwitterException { throw new UnsupportedOperationException("TODO"); }
	public void tweet(String text) throws TwitterException { throw new UnsupportedOperationException("TODO"); }
	public void follow(String screenName) throws TwitterException { throw new UnsupportedOperationException("TODO"); }
}
