package com.cymeren.widget.popup;

import android.view.View;
import android.widget.PopupWindow;

public class QuickAction {
	public QuickAction(View anchor) { throw new UnsupportedOperationException("TODO"); }
	public void addActionItem(ActionItem item) { throw new UnsupportedOperationException("TODO"); }
	public void show() { throw new UnsupportedOperationException("TODO"); }
	public void dismissPopup() { throw new UnsupportedOperationException("TODO"); }
	public void setOnDismissListener(PopupWindow.OnDismissListener listener) { throw new UnsupportedOperationException("TODO"); }
}
