/*
 * Draws two overlays above its children: the indicator drawable set through setOnlineIndicator,
 * and a touch-effect drawable that follows the finger. dispatchTouchEvent records the finger's
 * position and state on every event and requests a redraw; dispatchDraw then places both drawables
 * by their intrinsic sizes.
 */
package com.cymeren.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import com.cymeren.R;

/**
 * Root of the main layout. It draws the online/offline indicator at its top centre and, while a
 * finger is down, the touch effect under the finger, over its children.
 */
public class LinearLayoutTouchEffect extends LinearLayout {

	private static final int INDICATOR_MARGIN = 4;

	private Drawable onlineIndicator;
	private Drawable touchEffect;
	private boolean fingerDown = false;
	private float touchX;
	private float touchY;

	public LinearLayoutTouchEffect(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * view is the main layout (the main mouse view's content view); drawableId is
	 * R.drawable.online or R.drawable.offline.
	 */
	public static void setOnlineIndicator(View view, int drawableId) {
		// The cast throws ClassCastException for any other kind of view.
		LinearLayoutTouchEffect layout = (LinearLayoutTouchEffect) view;
		layout.onlineIndicator = layout.getResources().getDrawable(drawableId);
		layout.invalidate();
	}

	/**
	 * Sees every touch before the children that handle it, and keeps the gesture: the mouse
	 * controllers on it consume nothing, yet need the moves after a down that no child took.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_MOVE:
			// Moves update the position too, so the effect follows the finger.
			fingerDown = true;
			touchX = event.getX();
			touchY = event.getY();
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			fingerDown = false;
			break;
		}
		// Redraws on every event, including the one where the finger lifts, so the effect
		// disappears.
		invalidate();
		super.dispatchTouchEvent(event);
		return true;
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		// Children are drawn first, so the indicator and the effect are painted over them.
		super.dispatchDraw(canvas);
		if (onlineIndicator != null) {
			// Centred horizontally: a width of 480 and an indicator 20 wide give left 230.
			int left = (getWidth() - onlineIndicator.getIntrinsicWidth()) / 2;
			onlineIndicator.setBounds(left, INDICATOR_MARGIN, left + onlineIndicator.getIntrinsicWidth(), INDICATOR_MARGIN + onlineIndicator.getIntrinsicHeight());
			onlineIndicator.draw(canvas);
		}
		if (fingerDown) {
			// Loaded on the first touch and reused after that.
			if (touchEffect == null) {
				touchEffect = getResources().getDrawable(R.drawable.touch_effect);
			}
			// Centres the effect on the finger. A touch at (100, 200) with a 64 by 64 drawable
			// gives bounds 68 to 132 across and 168 to 232 down.
			int left = (int) touchX - touchEffect.getIntrinsicWidth() / 2;
			int top = (int) touchY - touchEffect.getIntrinsicHeight() / 2;
			touchEffect.setBounds(left, top, left + touchEffect.getIntrinsicWidth(), top + touchEffect.getIntrinsicHeight());
			touchEffect.draw(canvas);
		}
	}
}
