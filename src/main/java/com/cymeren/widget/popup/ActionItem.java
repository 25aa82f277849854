package com.cymeren.widget.popup;

import android.view.View;

public class ActionItem {
	public void setTitle(String title) { throw new UnsupportedOperationException("TODO"); }
	public void setOnClickListener(View.OnClickListener listener) { throw new UnsupportedOperationException("TODO"); }
}
