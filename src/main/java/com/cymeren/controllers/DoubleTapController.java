/*
 * Static state machine that turns touch events into remote left-button messages. A quick, still
 * tap sends a click (down, 150 ms pause, up) from a pool thread, and after it opens a 200 ms
 * double-tap window. A second tap inside that window sends another click. A second touch held past
 * the window presses the button and starts a drag: moves are fed to
 * `LowPassFilterSampleRateEnforcer` until UP or CANCEL releases the button. State is static and
 * shared by the UI thread and pool tasks.
 */
package com.cymeren.controllers;

import android.view.MotionEvent;

import com.cymeren.Container;
import com.cymeren.LowPassFilterSampleRateEnforcer;
import com.cymeren.protocol.messages.outgoing.MessageFactory;

public class DoubleTapController
{
	
	/**
	 * A tap counts only if the UP lies within 5 px of the DOWN on each axis.
	 */
	private static final float TAP_RADIUS = 5f;
	
	private static final long TAP_CLICK_DETECT_THRESHOLD = 300l;
	private static final long DOUBLE_TAP_CLICK_DETECT_THRESHOLD = 200l;
	private static final long DOUBLE_TAP_THRESHOLD = 200l;
	
	
	/**
	 * True from drag start until UP or CANCEL.
	 */
	private static boolean touchMoveEngaged = false;
	private static boolean tapClickEnabled;
	
	private static boolean tapClickDetectionInProgress;
	private static long tapClickDetectionStartMS;
	
	// Set on pool threads and read on the UI thread.
	private static volatile boolean doubleTapBlocked = false;
	private static volatile long doubleTapClickDetectionStartMS;
	private static volatile boolean doubleTapClickDetectionInProgress;
	
	private static float tapClickX; 
	private static float tapClickY;
	
	/**
	 * Returns true for every event while dragging, and for MOVE events while a second touch is
	 * blocked.
	 */
	public static boolean handle(MotionEvent me)
	{ 
		if(touchMoveEngaged)
		{
			
			handleTouchMoveEngagedState(me);
		}
		else
		{
			handleTouchMoveNotEngaged(me);
		}
		
	    return touchMoveEngaged || (doubleTapBlocked && me.getAction() == MotionEvent.ACTION_MOVE);
	}

	private static void handleTouchMoveNotEngaged(MotionEvent me)
	{
		long time = System.currentTimeMillis();
		
		// A DOWN after the window has expired drops the stale double-tap state, so that DOWN
		// starts a new single tap. A click finished at t=0 and a down at t=250 gives 250 > 200, so
		// the state is reset.
		if(doubleTapClickDetectionInProgress && me.getAction() == MotionEvent.ACTION_DOWN && (time-doubleTapClickDetectionStartMS) > DOUBLE_TAP_CLICK_DETECT_THRESHOLD)
		{
			doubleTapClickDetectionInProgress = false;
			doubleTapBlocked = false;
		}
		
		if(!doubleTapClickDetectionInProgress) // if we currently do not detect double tap click then fist check whether it's a single tap
		{
			processTapClick(me,time);
		}
		else
		{
			processDoubleTapClick(me,time);
		}
	}
	
	private static void processTapClick(MotionEvent me,long time)
	{
		// A DOWN starts tap timing only when none is already running.
		if(me.getAction() == MotionEvent.ACTION_DOWN && !tapClickDetectionInProgress)
		{
			tapClickDetectionStartMS = System.currentTimeMillis();
			tapClickDetectionInProgress=true;
			
			tapClickX = me.getX();
			tapClickY = me.getY();
		}
		else
			
			if(tapClickDetectionInProgress && me.getAction() == MotionEvent.ACTION_UP  && (time - tapClickDetectionStartMS) < TAP_CLICK_DETECT_THRESHOLD) //click sequence recognized
			{
				tapClickDetectionInProgress = false;
				
				// proceed with sending if radius to move is observed
				float differenceX = Math.abs(me.getX() - tapClickX);
				float differenceY = Math.abs(me.getY() - tapClickY); 
				
				// Down at (100,100), up at (103,106): dy = 6 > 5, so no click is sent.
				if(differenceX > TAP_RADIUS || differenceY > TAP_RADIUS)
				{
					return;
				}
				
				if(tapClickEnabled)
				{ 
					// Runs on the pool because of the 150 ms sleep. The double-tap window opens
					// only after the release, so it is timed from then.
					Container.instance().getThreadPoolExecutor().execute(new Runnable(){
						public void run()
						{
							Container.instance().getCommService().sendData(MessageFactory.createMouseClickAction("L","D"));
							
							try
							{
								Thread.sleep(150);
							}
							catch(Exception e)
							{}
							
							Container.instance().getCommService().sendData(MessageFactory.createMouseClickAction("L","U"));
							
							// The start time is set first, so a detection is never seen with an old one.
							doubleTapClickDetectionStartMS = System.currentTimeMillis();
							doubleTapClickDetectionInProgress=true;
						}
					});
				}
				
			}
			else // in case sequence detects to be unsuccessful do not wait for up
				if(tapClickDetectionInProgress && (time- tapClickDetectionStartMS) > TAP_CLICK_DETECT_THRESHOLD)
				{
					// An expired tap is dropped on any later event, including a late UP.
					tapClickDetectionInProgress=false;
				}
	}
	
	
	private static void processDoubleTapClick(final MotionEvent me,final long time)
	{
		// Second DOWN inside the window: the timer restarts from this press, and MOVE events are
		// reported as blocked.
		if(doubleTapClickDetectionInProgress && me.getAction() == MotionEvent.ACTION_DOWN && (time-doubleTapClickDetectionStartMS) < DOUBLE_TAP_CLICK_DETECT_THRESHOLD)
		{
			doubleTapClickDetectionStartMS = System.currentTimeMillis();
			doubleTapBlocked=true;
			
		}
		else
		if(doubleTapClickDetectionInProgress && me.getAction() == MotionEvent.ACTION_UP   && (time-doubleTapClickDetectionStartMS) < DOUBLE_TAP_CLICK_DETECT_THRESHOLD)
		{
			
			// Second UP within 200 ms of the second DOWN: the task clears the block and detection
			// state only after both messages are sent.
			Container.instance().getThreadPoolExecutor().execute(new Runnable(){
			  		public void run()
			  		{
			  		
			  		
			  			Container.instance().getCommService().sendData(MessageFactory.createMouseClickAction("L","D"));
						
						
			  			 try
			  			 {
			  				  Thread.sleep(150);
			  			 }
			  			 catch(Exception e)
			  			 {}
						
			  			 Container.instance().getCommService().sendData(MessageFactory.createMouseClickAction("L","U"));
						 
			  			 doubleTapBlocked=false;
			  			 doubleTapClickDetectionInProgress	= false;
			  		}
			});
					   
			 
		}else
		if(doubleTapClickDetectionInProgress && (time-doubleTapClickDetectionStartMS) > DOUBLE_TAP_CLICK_DETECT_THRESHOLD && me.getAction() != MotionEvent.ACTION_UP)
		{
			// second touch held down: press the button and start dragging. A lift that comes
			// first starts nothing; the next down ends the detection.
				 Container.instance().getCommService().sendData(MessageFactory.createMouseClickAction("L","D"));
				
			    doubleTapClickDetectionInProgress= false;
			    doubleTapBlocked=false;
			    touchMoveEngaged=true;
		}
	}
	
	
	private static void handleTouchMoveEngagedState(MotionEvent me)
	{
		if(me.getAction() == MotionEvent.ACTION_MOVE)
		{
		     // Only the first pointer's position is forwarded.
		     LowPassFilterSampleRateEnforcer.input(me.getX(0), me.getY(0));
		}
		else
		{
			// UP or CANCEL ends the drag and releases the button; other actions are ignored.
			if(me.getAction() == MotionEvent.ACTION_UP || me.getAction() == MotionEvent.ACTION_CANCEL)
			{
				touchMoveEngaged = false;
				
			   Container.instance().getCommService().sendData(MessageFactory.createMouseClickAction("L","U"));
			
			}
		}
	}
	
	/**
	 * Gates only the first click. While it is off, no double-tap window opens, so double clicks
	 * and drags never start.
	 */
	public static void tapClickEnabled(boolean flag)
	{
		tapClickEnabled = flag;
	}
	
}
