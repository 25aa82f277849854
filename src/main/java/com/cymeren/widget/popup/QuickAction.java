/*
 * Builds the popup once from a layout and fills its track with one inflated button per action
 * item. show measures the content to choose a side, positions the window on screen and shows it;
 * dismissPopup or a touch outside closes it.
 */
package com.cymeren.widget.popup;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.cymeren.R;

/**
 * Popup beside an anchor view (an app tray icon) with one button per action item. It opens above
 * the anchor when there is room, else below it, with an arrow pointing at the anchor.
 */
public class QuickAction {

	private View anchor;
	private PopupWindow window;
	private View root;
	private ViewGroup tracks;
	private LayoutInflater inflater;

	public QuickAction(View anchor) {
		this.anchor = anchor;
		inflater = LayoutInflater.from(anchor.getContext());
		root = inflater.inflate(R.layout.popup, null);
		tracks = (ViewGroup) root.findViewById(R.id.tracks);

		window = new PopupWindow(root, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		// A touch outside or the back key dismisses the popup; a background is needed for that.
		window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		window.setFocusable(true);
		window.setOutsideTouchable(true);
	}

	public void addActionItem(ActionItem item) {
		// Inflated with the track as parent but not attached, so the row gets the track's layout
		// params before addView.
		View button = inflater.inflate(R.layout.action_item, tracks, false);
		((TextView) button.findViewById(R.id.title)).setText(item.getTitle());
		button.setOnClickListener(item.getOnClickListener());
		tracks.addView(button);
	}

	/**
	 * Centres the popup on the anchor horizontally, kept inside the anchor's window. Both arrows
	 * start hidden (popup.xml); the one on the anchor's side is shown.
	 */
	public void show() {
		int[] location = new int[2];
		anchor.getLocationOnScreen(location);
		int anchorCenterX = location[0] + anchor.getWidth() / 2;

		root.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
		// Above when the anchor's top edge is further down the screen than the popup is tall.
		boolean above = location[1] > root.getMeasuredHeight();
		ImageView arrow = (ImageView) root.findViewById(above ? R.id.arrow_down : R.id.arrow_up);
		arrow.setVisibility(View.VISIBLE);
		// Measured again because the arrow just made visible adds to the height.
		root.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
		int popupWidth = root.getMeasuredWidth();
		int popupHeight = root.getMeasuredHeight();

		// Clamped into the root view. With a popup 200 wide and a root 480 wide, an anchor centred
		// at 300 gives 200, at 450 gives 280, and at 50 gives 0.
		int x = Math.max(0, Math.min(anchorCenterX - popupWidth / 2, anchor.getRootView().getWidth() - popupWidth));
		// Then the arrow's left margin points it at the anchor's centre: an anchor centred at 450
		// with x at 280 and an arrow 20 wide gives 160.
		int y = above ? location[1] - popupHeight : location[1] + anchor.getHeight();
		((LinearLayout.LayoutParams) arrow.getLayoutParams()).leftMargin = Math.max(0, anchorCenterX - x - arrow.getMeasuredWidth() / 2);

		window.setAnimationStyle(above ? R.style.animations_up : R.style.animations_down);
		// NO_GRAVITY makes x and y offsets from the screen's top-left corner.
		window.showAtLocation(anchor, Gravity.NO_GRAVITY, x, y);
	}

	public void dismissPopup() {
		window.dismiss();
	}

	public void setOnDismissListener(PopupWindow.OnDismissListener listener) {
		window.setOnDismissListener(listener);
	}
}
