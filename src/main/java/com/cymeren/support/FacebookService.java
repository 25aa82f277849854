package com.cymeren.support;

import android.app.Activity;

import com.cymeren.pref.Options;

public class FacebookService {
	public void setOptions(Options options) { throw new UnsupportedOperationException("TODO"); }
	public void login(Activity activity) { throw new UnsupportedOperationException("TODO"); }
	public boolean isConnected() { throw new UnsupportedOperationException("TODO"); }
	public void shareMessage(String message) throws Exception { throw new UnsupportedOperationException("TODO"); }
}
