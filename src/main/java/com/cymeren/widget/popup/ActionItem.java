/*
 * Holds a button's title and click listener until QuickAction.addActionItem copies both into a
 * button view. A later change to the item does not reach a button already made.
 */
package com.cymeren.widget.popup;

import android.view.View;

/**
 * One button of a QuickAction: its title and what a click on it does.
 */
public class ActionItem {

	private String title;
	private View.OnClickListener listener;

	public void setTitle(String title) {
		this.title = title;
	}

	public String getTitle() {
		return title;
	}

	public void setOnClickListener(View.OnClickListener listener) {
		this.listener = listener;
	}

	public View.OnClickListener getOnClickListener() {
		return listener;
	}
}
