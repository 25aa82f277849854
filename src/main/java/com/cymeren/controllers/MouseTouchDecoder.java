/*
 * Maps a touch point on the mouse view to one of the region codes that MouseController dispatches
 * on. Region edges are integers in resources laid out for a reference screen, and each call scales
 * them by the ratio of the view's size to the reference size. Portrait and landscape use different
 * edge sets, chosen by static mode flags that the enable methods set.
 */
package com.cymeren.controllers;

import android.view.View;

import com.cymeren.Container;
import com.cymeren.R;

public class MouseTouchDecoder {
	public static final int MOUSE_TOUCHPAD = 1;
	public static final int SCROLL_WHEEL = 2;
	public static final int LEFT_MOUSE = 3;
	public static final int RIGHT_MOUSE = 4;
	public static final int UNDEFINED = 5;
	
	//Derived from reference settings
	private static int BUTTON_TOPy, SCROLL_TOPy, SCROLL_STARTx, SCROLL_ENDx;
	
	public static boolean HALF_SCREEN_VERTICAL = false;
	public static boolean LANDSCAPE_MODE = false;
	
	private static int LANDSCAPE_MOUSE_BUTTON_MIDPOINT_X, LANDSCAPE_MOUSE_BUTTONS_BEGIN_Y, LANDSCAPE_SCROLWHEEL_BEGIN_X; 
	
	public static void enableFullScreenVerticalMode() {
		HALF_SCREEN_VERTICAL = false;
		LANDSCAPE_MODE = false;
	}
	
	public static void enableHalfScreenVerticalMode() {
		HALF_SCREEN_VERTICAL = true;
		LANDSCAPE_MODE = false;
	}
	
	/**
	 * Leaves HALF_SCREEN_VERTICAL as it was; that flag has no effect while LANDSCAPE_MODE is set,
	 * because decode checks landscape first.
	 */
	public static void enableLandscapeMode() {
		LANDSCAPE_MODE = true;
	}
	
	public static int decode(float x, float y, View v) {
		int touch;
		
		if (LANDSCAPE_MODE)
		{
			touch = decodeLandscape(x, y, v);
		}
		else
		{
			int btn_topY = Container.instance().getActivity().getResources().getInteger(R.integer.BUTTON_TOPy);
			int scroll_topY = Container.instance().getActivity().getResources().getInteger(R.integer.SCROLL_TOPy);
			int scroll_startX = Container.instance().getActivity().getResources().getInteger(R.integer.SCROLL_STARTx);
			int scroll_endX = Container.instance().getActivity().getResources().getInteger(R.integer.SCROLL_ENDx);
			
			
			if (HALF_SCREEN_VERTICAL)
			{
				BUTTON_TOPy = btn_topY / 2;
				SCROLL_TOPy = scroll_topY / 2;
				SCROLL_STARTx = scroll_startX;
				SCROLL_ENDx = scroll_endX;
			}
			else
			{
				BUTTON_TOPy = btn_topY;
				SCROLL_TOPy = scroll_topY;
				SCROLL_STARTx = scroll_startX;
				SCROLL_ENDx = scroll_endX;
			}
			
			float widthMultiplier = getWidthMultiplier(v);
			float heightMultiplier = getHeightMultiplier(v);	
	
			// Checks run in order and comparisons are strict. More than 50 px below the scaled
			// button top is UNDEFINED, and the 50 is not scaled. In the button band, points left
			// of the scroll start are the left button and points right of the scroll end are the
			// right button. Points below the scroll top and between start and end are the wheel.
			// Anything else, such as x exactly at the scaled scroll start, is touchpad. Example: a
			// view 960 px wide on a 480 reference gives a multiplier of 2, so SCROLL_STARTx 200
			// falls at x 400.
			if (y > BUTTON_TOPy * heightMultiplier + 50)
				touch = UNDEFINED;
			else
			if (y > BUTTON_TOPy * heightMultiplier && x < SCROLL_STARTx * widthMultiplier)
				touch = LEFT_MOUSE;
			else
			if (y > SCROLL_TOPy * heightMultiplier && x > SCROLL_STARTx * widthMultiplier && x < SCROLL_ENDx * widthMultiplier)
				touch = SCROLL_WHEEL;
			else
			if (y > BUTTON_TOPy * heightMultiplier && x > SCROLL_ENDx * widthMultiplier )
				touch = RIGHT_MOUSE;
			else
				touch = MOUSE_TOUCHPAD;
		}
		return touch;
	}
	
	private static int decodeLandscape(float x, float y, View v)
	{
		// Reference width and height are swapped here, so the view's width is scaled against
		// REFERENCE_HEIGHT and its height against REFERENCE_WIDTH.
		float widthMultiplier = (float)v.getWidth() /  (float)Container.instance().getActivity().getResources().getInteger(R.integer.REFERENCE_HEIGHT);
		float heightMultiplier = (float)v.getHeight() /  (float)Container.instance().getActivity().getResources().getInteger(R.integer.REFERENCE_WIDTH);
		
		LANDSCAPE_MOUSE_BUTTON_MIDPOINT_X = Container.instance().getActivity().getResources().getInteger(R.integer.LANDSCAPE_MOUSE_BUTTON_MIDPOINT_X);
		LANDSCAPE_MOUSE_BUTTONS_BEGIN_Y = Container.instance().getActivity().getResources().getInteger(R.integer.LANDSCAPE_MOUSE_BUTTONS_BEGIN_Y);
		LANDSCAPE_SCROLWHEEL_BEGIN_X = Container.instance().getActivity().getResources().getInteger(R.integer.LANDSCAPE_SCROLWHEEL_BEGIN_X);
		
		int touch;
		
		// The wheel is right of its begin X and above the button row. Below the row, the midpoint
		// splits the left and right buttons. A point exactly on the midpoint or on the row edge is
		// touchpad, and landscape never yields UNDEFINED.
		if (x > LANDSCAPE_SCROLWHEEL_BEGIN_X * widthMultiplier && y < LANDSCAPE_MOUSE_BUTTONS_BEGIN_Y * heightMultiplier)
			touch = SCROLL_WHEEL;
		else
		if (x > LANDSCAPE_MOUSE_BUTTON_MIDPOINT_X * widthMultiplier && y > LANDSCAPE_MOUSE_BUTTONS_BEGIN_Y * heightMultiplier)
			touch = RIGHT_MOUSE;
		else
		if (x < LANDSCAPE_MOUSE_BUTTON_MIDPOINT_X * widthMultiplier && y > LANDSCAPE_MOUSE_BUTTONS_BEGIN_Y * heightMultiplier)
			touch = LEFT_MOUSE;
		else
			touch = MOUSE_TOUCHPAD;
		
		return touch;
		
		
	}
	

	
	/**
	 * Ratio of the view's actual width to the reference width; a view not yet laid out has width
	 * 0, which puts every scaled x edge at 0.
	 */
	public static float getWidthMultiplier(View v) {
		return (float)v.getWidth() /  (float)Container.instance().getActivity().getResources().getInteger(R.integer.REFERENCE_WIDTH);
	}	
	
	public static float getHeightMultiplier(View v) {
		return (float)v.getHeight() /  (float)Container.instance().getActivity().getResources().getInteger(R.integer.REFERENCE_HEIGHT);
	}

}
