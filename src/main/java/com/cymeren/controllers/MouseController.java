/*
 * Turns touches on an on-screen mouse panel into mouse messages sent through the container's
 * communication service, with sounds from its sound player. onTouch is the entry point. Unless the
 * two-finger right-click controller takes the event, it decodes the region of a gesture's first
 * touch once with MouseTouchDecoder. It keeps that region until ACTION_UP or ACTION_CANCEL and
 * sends every event in between to the touchpad, scroll-wheel or button handler. One-finger
 * touchpad moves feed pointer positions to LowPassFilterSampleRateEnforcer, while two-finger moves
 * are buffered and then treated as either scrolling or pinch zoom. The scroll counter, the last
 * scroll-down time and the scroll-zoom flag are static and shared by every instance; all other
 * state is per instance.
 */
package com.cymeren.controllers;

import android.os.Build;
import android.view.MotionEvent;
import android.view.View;

import com.cymeren.Container;
import com.cymeren.LowPassFilterSampleRateEnforcer;
import com.cymeren.listeners.OptionsStatusListener;
import com.cymeren.protocol.messages.outgoing.MessageFactory;

import java.util.ArrayList;
import java.util.List;

public class MouseController implements View.OnTouchListener, OptionsStatusListener {
	
	public static final int TOUCH_1 = 0;
	public static final int TOUCH_2 = 1;
	
	/**
	 * Limits in milliseconds: a scroll-wheel tap sends the hotkey only when held longer than the
	 * minimum and shorter than the maximum, and a second scroll-wheel press within
	 * SCROLL_ZOOM_ENABLE_THRESHOLD of the previous one turns dragging into zooming.
	 */
	private static final long SCROLL_BUTTON_HOTKEY_ACTION_THRESHOLD_MAX = 500;
	private static final int SCROLL_BUTTON_HOTKEY_ACTION_THRESHOLD_MIN = 100;
	private static final long SCROLL_ZOOM_ENABLE_THRESHOLD = 200;
	
	//flag bits for detecting what's happening with scroll button
	private static long scrollCounter = 0;
	/**
	 * Time of the last scroll-wheel ACTION_DOWN; a move of more than 5 px in a positive direction
	 * sets it to 0, so the following release and press are measured against 0 and count neither as
	 * a tap nor as a second press.
	 */
	private static long lastScrollButtonDownAction = 0;
	private static boolean scrollZoomEnabled = false;
	/**
	 * Y of the scroll-wheel ACTION_DOWN, compared on release to tell a tap (less than 5 px of
	 * vertical travel) from a drag.
	 */
	private float downKeyY;
	//END scroll button flags
	
	private boolean pinchToZoomOn = false;
	/**
	 * Region code from MouseTouchDecoder, decoded on the first event of a gesture and reused while
	 * rememberCommand is true.
	 */
	private int decodedTouch;
	private float scrollLastX = 0, scrollLastY = 0;
	/**
	 * Parallel lists holding the first samples of a two-finger move, one entry per event for each
	 * pointer; index 0 is the baseline for telling scrolling from pinching.
	 */
	private List<Float> touchHistory_0_X = new ArrayList<Float>();
	private List<Float> touchHistory_0_Y = new ArrayList<Float>();
	private List<Float> touchHistory_1_X = new ArrayList<Float>();
	private List<Float> touchHistory_1_Y = new ArrayList<Float>();	
	/**
	 * At most one of isScrolling and isPinchZooming is set, and the chosen mode stays until
	 * disableMultiTouchScrollingAndZooming clears both.
	 */
	private boolean isScrolling = false;
	private boolean isPinchZooming = false;
	private float zoomLastDistance = 0f;
	private boolean leftMouseEngaged = false;	
	/**
	 * Gates scroll messages in scroll(); set on a scroll-wheel ACTION_DOWN or by two-finger
	 * scrolling, and cleared on release and whenever another region handles an event.
	 */
	boolean scrollingEnabled = false;
	private boolean rememberCommand = false;
	private boolean leftHanded = false;
	
	/**
	 * Reads preferences at construction so handedness and pinch zoom are known before the first
	 * touch; onOptionsChanged repeats the read.
	 */
	public MouseController() {
		readSettings();
	}
	
	//MOUSE TOUCHPAD FUNCTIONALITY
	//********************************************************************
	private void resetTouchMousePosition() {
		LowPassFilterSampleRateEnforcer.resetPosition();
	}	
	
	/**
	 * Needs multi-pointer MotionEvent access, so it does nothing below ECLAIR. The first five
	 * two-finger move events are only recorded. From the sixth on, the current positions are
	 * compared with the first recorded ones to pick scrolling or pinch zoom once, and that mode
	 * continues until the stroke ends.
	 */
	private void handleDualTouchMoveAction(MotionEvent me) {
		//Scrolling or pinch zooming functionality
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR)
		{//check if 2nd finger was added, record drag distance for both fingers
		
			if (receivedEnoughDualTouchInput()) {
				float historicX0 = touchHistory_0_X.get(0);
				float historicY0 = touchHistory_0_Y.get(0);
				float historicX1 = touchHistory_1_X.get(0);
				float historicY1 = touchHistory_1_Y.get(0);
				
				//Calculate initial distance between 2 fingers
				float prevDistance = TouchUtils.distanceBetweenPoints(historicX0, historicY0, historicX1, historicY1);
				
				//Calculate current distance between 2 fingers
				float finalDistance = TouchUtils.distanceBetweenPoints(me.getX(0), me.getY(0), me.getX(1), me.getY(1));
			
				
				if (!isScrolling && !isPinchZooming) {
					//Scrolling or pinch zooming - decide which one is being done
					
					float t1DistanceY = (me.getY(0) - historicY0); 
					float t2DistanceY = (me.getY(1) - historicY1);
					
					float t1DistanceX = (me.getX(0) - historicX0); 
					float t2DistanceX = (me.getX(1) - historicX1);
					
					boolean bothMovingDown = t1DistanceY > 0 && t2DistanceY > 0;
					boolean bothMovingUp = t1DistanceY < 0 && t2DistanceY < 0;
					
					boolean bothMovingRight = t1DistanceX > 0 && t2DistanceX > 0;
					boolean bothMovingLeft = t1DistanceX < 0 && t2DistanceX < 0;
					
					boolean distanceStable = Math.abs((finalDistance - prevDistance)) < 20;
					// && binds tighter than ||, so with pinch zoom off this always scrolls; with
					// it on, scrolling needs both fingers moving the same way on one axis while
					// their spacing changes by less than 20 px. Example: fingers moved down 30 and
					// 25 px and the gap grew 3 px, so it scrolls; had the gap grown 40 px, zooming
					// would start from the current gap.
					if ((bothMovingDown || bothMovingUp || bothMovingRight || bothMovingLeft) && distanceStable && !isPinchZooming || !pinchToZoomOn) {
						isScrolling = true;
						isPinchZooming = false;
					}
					else {
						isScrolling = false;
						isPinchZooming = true;
						zoomLastDistance = finalDistance;
					}
					
					
				}
				else if (isPinchZooming) {
					// Sends the change in finger spacing since the last event as the zoom amount,
					// truncated to int; spreading the fingers gives a positive value.
					float currentDistance = TouchUtils.distanceBetweenPoints(me.getX(0), me.getY(0), me.getX(1), me.getY(1));
	
					Container.instance().getCommService().sendData(MessageFactory.createZoom((int)(currentDistance - zoomLastDistance)));
					zoomLastDistance = currentDistance;
					System.out.println("ZOOOOOOOOOOOOOOOOOOOOOOOM");
				}
				else {
					// Scrolling follows pointer 0 through scroll(); the event is an ACTION_MOVE,
					// which scroll() never uses to enable scrolling, so the flag is set here
					// first.
					scrollingEnabled = true;
					scroll(me);
				}
			}
			else {
				recordDualTouchHistoryEvent(me);
			}
		}
	}	
	
	/**
	 * Resets the dual-touch state so the next two-finger move buffers a fresh baseline.
	 */
	private void disableMultiTouchScrollingAndZooming() {
		isPinchZooming = false;
		isScrolling = false;
		zoomLastDistance = 0f;
		clearDualTouchHistory();
		scrollingEnabled = false;
	}
	
	private void recordDualTouchHistoryEvent(MotionEvent me) {
		touchHistory_0_X.add(me.getX(0));
		touchHistory_0_Y.add(me.getY(0));
		touchHistory_1_X.add(me.getX(1));
		touchHistory_1_Y.add(me.getY(1));		
	}
	
	private void clearDualTouchHistory() {
		touchHistory_0_X.clear();
		touchHistory_0_Y.clear();
		touchHistory_1_X.clear();
		touchHistory_1_Y.clear();
	}
	
	private boolean receivedEnoughDualTouchInput() {
		return touchHistory_0_X.size() > 4;
	}	
	//END MOUSE TOUCHPAD FUNCTIONALITY	
	
	public void leftClickDown(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			Container.instance().getSoundPlayer().playMouseDown();
			Container.instance().getCommService().sendData(MessageFactory.createMouseClickAction("L", "D"));
			leftMouseEngaged = true;
		}
	}
	
	public void leftClickUp(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
			Container.instance().getSoundPlayer().playMouseUp();
			Container.instance().getCommService().sendData(MessageFactory.createMouseClickAction("L", "U"));
			leftMouseEngaged = false;
		}
	}
	
	/**
	 * Sends a press on ACTION_DOWN and a release on ACTION_UP or ACTION_CANCEL; leftMouseEngaged
	 * tracks the press for select-drag detection. A second finger's ACTION_POINTER_DOWN does not
	 * equal ACTION_DOWN, so it sends nothing.
	 */
	public void leftClick(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			Container.instance().getSoundPlayer().playMouseDown();
			Container.instance().getCommService().sendData(MessageFactory.createMouseClickAction("L", "D"));
			leftMouseEngaged = true;
		}
		if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
			Container.instance().getSoundPlayer().playMouseUp();
			Container.instance().getCommService().sendData(MessageFactory.createMouseClickAction("L", "U"));
			leftMouseEngaged = false;
		}
	}
	
	public void rightClick(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			Container.instance().getSoundPlayer().playMouseDown();		
			Container.instance().getCommService().sendData(MessageFactory.createMouseClickAction("R", "D"));
		}
		if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
			Container.instance().getSoundPlayer().playMouseUp();
			Container.instance().getCommService().sendData(MessageFactory.createMouseClickAction("R", "U"));
		}		
	}
	
	/**
	 * The scroll wheel acts in three ways: a drag sends scroll deltas, a short tap without
	 * vertical travel sends the scroll hotkey, and a press within 200 ms of the previous press
	 * makes the drag zoom by its vertical delta.
	 */
	public void scroll(MotionEvent event) {
		
		attemptScrollModeEnable(event);
		
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			long currentTime = System.currentTimeMillis();
			scrollLastX = event.getX();
			scrollLastY = event.getY();
			downKeyY = event.getY();
			
			if (currentTime - lastScrollButtonDownAction < SCROLL_ZOOM_ENABLE_THRESHOLD) {				
				scrollZoomEnabled = true;
			}
			else {
				scrollZoomEnabled = false;
			}
			lastScrollButtonDownAction = currentTime;
		}
		else if (event.getAction() == MotionEvent.ACTION_UP) {
			long timePassedSinceLastScrollDownAction = System.currentTimeMillis() - lastScrollButtonDownAction;
			// Example: a press at t released at t+250 ms with 2 px of vertical travel sends the
			// hotkey; a hold of 80 ms or 600 ms, or 6 px of travel, sends nothing.
			if (timePassedSinceLastScrollDownAction < SCROLL_BUTTON_HOTKEY_ACTION_THRESHOLD_MAX && timePassedSinceLastScrollDownAction > SCROLL_BUTTON_HOTKEY_ACTION_THRESHOLD_MIN && 
					Math.abs(downKeyY - event.getY()) < 5) {
				Container.instance().getCommService().sendData(MessageFactory.createHotkeyScrollTap());
			}
			scrollZoomEnabled = false;
		}
		else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
			scrollZoomEnabled = false;
		}
		else if (event.getAction() == MotionEvent.ACTION_MOVE) {
			float deltaX = event.getX() - scrollLastX;
			float deltaY = (event.getY() - scrollLastY); 
			
			// Only positive deltas are tested, so dragging up or left leaves the press time
			// unchanged.
			if (deltaX > 5 || deltaY > 5) {
				lastScrollButtonDownAction = 0;
			}
			
			if (scrollZoomEnabled) {
				System.out.println("SCROLL ZOOM!!!!!!!!!!!");
				Container.instance().getCommService().sendData(MessageFactory.createZoom((int)deltaY));
			}
			else if (scrollingEnabled){
				// The counter is static and post-incremented, so the sound plays on the first move
				// and on every tenth after it, counting across instances.
				if ((scrollCounter++) % 10 == 0) {
					Container.instance().getSoundPlayer().playScroll();
				}
				
				//We discard initial jumpy input
				if (Math.abs(deltaY) < 10) {
					// Only the vertical delta is limited; a move of 10 px or more vertically sends
					// nothing but still updates the last position below.
					Container.instance().getCommService().sendData(MessageFactory.createScrollMessage(deltaX, deltaY));					
				}
				
			}
			scrollLastX = event.getX();
			scrollLastY = event.getY();
		}
	}

	public void touchPadMotionEvent(MotionEvent me)
	{
		// The double-tap controller sees the event first; when it consumes the event, nothing else
		// happens here.
		if(!DoubleTapController2.handle(me)) {
			if (me.getAction() == MotionEvent.ACTION_MOVE) {
				if (me.getPointerCount() == 1) {
					LowPassFilterSampleRateEnforcer.input(me.getX(0), me.getY(0));
					
					//not in scrolling or zooming mode? disable it
					disableMultiTouchScrollingAndZooming();
				}
				else {
					//Two fingers - mouse is not moved
					//Scrolling or pinch zooming functionality
					handleDualTouchMoveAction(me);
				}
			
			} else {
				// Any non-move action ends the stroke, so the filter position and dual-touch state
				// are reset before the next stroke.
				resetTouchMousePosition();
				disableMultiTouchScrollingAndZooming();
			}			
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
				
		// Events consumed by the two-finger right click skip region decoding; their ACTION_UP or
		// ACTION_CANCEL still forgets the decoded region.
		if (TwoFingerRightClickController.handle(event)) {
			if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL)
				rememberCommand = false;
			return true;
		}
		
		{
			// Decoding only on the first event means a finger that drags out of its region keeps
			// driving the region where it started.
			if (!rememberCommand) {
				decodedTouch = MouseTouchDecoder.decode(event.getX(), event.getY(), v);
				rememberCommand = true;
			}

			//Second finger drags while the left mouse button is held
			if(isSelectDragEvent(decodedTouch, event)) {
				handleMouseClickSelect(event);
				disableScrollMode();
			}
			else {
				// The region codes are distinct, so at most one branch runs and UNDEFINED runs
				// none; every branch except the scroll wheel clears scrollingEnabled.
				if (decodedTouch == MouseTouchDecoder.MOUSE_TOUCHPAD) {
					
					touchPadMotionEvent(event);
					disableScrollMode();
				}
				
				if (decodedTouch == MouseTouchDecoder.SCROLL_WHEEL) {
					scroll(event);
				}
				
				if (decodedTouch == MouseTouchDecoder.LEFT_MOUSE) {
					// Left-handed mode swaps the two button regions.
					if (leftHanded) {
						rightClick(event);
					}
					else {
						leftClick(event);
					}
					disableScrollMode();
				}
				
				if (decodedTouch == MouseTouchDecoder.RIGHT_MOUSE) {
					if (leftHanded) {
						leftClick(event);
					}
					else {
						rightClick(event);
					}
					disableScrollMode();
				}
			}
			
			//Forget the decoded command on touch up or cancel
			if(event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
				rememberCommand = false;
			}
		}

		// Only events taken by the two-finger right click report true; every other event returns
		// false.
		return false;
	}

	/**
	 * Moves the pointer with the second finger while the first holds the left button; when the
	 * second pointer lifts, the filter position is reset so the next drag starts fresh.
	 */
	private void handleMouseClickSelect(MotionEvent event) {
		LowPassFilterSampleRateEnforcer.input(event.getX(1), event.getY(1));
		if (event.getAction() == MotionEvent.ACTION_POINTER_2_UP) {//clear filter data, the second pointer went up
			LowPassFilterSampleRateEnforcer.resetPosition();
		}
	}

	/**
	 * True only while a left press is held, exactly two pointers are down and the gesture began in
	 * the left button region.
	 */
	private boolean isSelectDragEvent(int decodedTouch, MotionEvent event) {
		return leftMouseEngaged && event.getPointerCount() == 2 && decodedTouch == MouseTouchDecoder.LEFT_MOUSE;
	}
	
	public boolean isLeftMouseEngaged() {
		return leftMouseEngaged;
	}
	
	@Override
	public void onOptionsChanged() {
		readSettings();		
	}
	
	/**
	 * Reads handedness, pinch zoom (off by default) and tap-to-click (on by default) from the
	 * options, then passes handedness to the double-tap and two-finger right-click controllers.
	 */
	public void readSettings() {
		leftHanded = Container.instance().getOptions().getBoolean("checkbox_left_handed", false);
		pinchToZoomOn = Container.instance().getOptions().getBoolean("checkbox_pinch_zoom", false);
		DoubleTapController2.tapClickEnabled(Container.instance().getOptions().getBoolean("checkbox_tap_click", true));
		DoubleTapController2.setLeftMouseMode(leftHanded);
		TwoFingerRightClickController.setLeftMouseMode(leftHanded);
		LowPassFilterSampleRateEnforcer.processSamplingInterval();
	}
	
	/**
	 * Handles disabling of scroll mode correctly. Does not interfere with
	 * zoom on double scroll click functionality.
	 */
	public void disableScrollMode()
	{
		scrollingEnabled = false;
	}
	
	/**
	 * Enables scroll mode on touch down, disables it on touch up or cancel.
	 * @param event - touch event
	 */
	public void attemptScrollModeEnable(MotionEvent event)
	{
		if ( event.getAction() == MotionEvent.ACTION_DOWN ) {
	    	scrollingEnabled = true;
	    }
	    else
	    	if(event.getAction() == MotionEvent.ACTION_CANCEL || event.getAction() == MotionEvent.ACTION_UP)  {
	    		scrollingEnabled = false;
	    	}
	}

	
}
