/*
 * Base for the app's screens: each subclass supplies a content view, and populateView wires that
 * view by running initVariables and then initActions.
 */
package com.cymeren.views;

import android.app.Activity;
import android.view.View;

public abstract class AbstractView {
	protected Activity activity;
	
	public Activity getActivity() {
		return activity;
	}

	public AbstractView(Activity activity) {
		this.activity = activity;
	}
	
	protected abstract void initVariables();
	
	protected abstract void initActions();
	
	public abstract View getContentView();
	
	public void saveView() {}
	
	public void notifyHide() {}
	
	public void populateView() {
		initVariables();
		initActions();
	}
}
