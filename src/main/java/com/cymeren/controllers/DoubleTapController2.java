/*
 * Alternative static tap and drag state machine. From INACTIVE, a DOWN enters DETECT_TAPCLICK, or
 * DETECT_TAP_DRAG when a tap-click came within the last second. In DETECT_TAPCLICK, an UP tries a
 * click and any other event cancels it. In DETECT_TAP_DRAG, a MOVE after 100 ms begins TAP_DRAG,
 * which presses the button 200 ms later and streams positions until any non-MOVE event releases
 * it. Moves under 1 px are filtered out first, and left-handed mode swaps to the right button.
 */
package com.cymeren.controllers;

import android.view.MotionEvent;

import com.cymeren.Container;
import com.cymeren.LowPassFilterSampleRateEnforcer;
import com.cymeren.protocol.messages.outgoing.MessageFactory;

public class DoubleTapController2
{

	public enum State
	{
		INACTIVE,
		TAP_DRAG,
		DETECT_TAPCLICK,
		DETECT_TAP_DRAG
	};
	
	
	private static boolean tapClickEnabled;
	
	//Left-handed mouse
	private static boolean leftHanded = false;
	
	private static State currentState = State.INACTIVE;
	
	/**
	 * Times in ms from `currentTimeMillis`; 0 means never.
	 */
	static long lastDownAction = 0l;
	
	static long lastTapClick = 0l;
	
	static long lastDetectTapDrag = 0l;
	
	static long lastBeginTapDrag = 0l;
	
	/**
	 * Keeps the button-down to one per drag.
	 */
	static boolean downClickSent = false;
	
	public static State getCurrentState()
	{
		return currentState;
	}
	
	
	/**
	 * Returns false for filtered events, when tap-click is disabled, or when the state ends
	 * INACTIVE.
	 */
	public static boolean handle(MotionEvent me)
	{
		
		boolean result = true;
		
		if(!filter(me))
		{
			if(tapClickEnabled)
			{
			
				long now = System.currentTimeMillis();
				
				if(currentState == State.INACTIVE)
				{
					if(me.getAction() == MotionEvent.ACTION_DOWN)
				    {
						
						// At most one tap-drag detection per second. Tap at t=1000 and down at
						// 1600: 600 < 1000, and 1600 > 1000 since the last detection at 0, so
						// DETECT_TAP_DRAG. A down at 2200 gives 600, not > 1000, so
						// DETECT_TAPCLICK.
						if( ((now-lastTapClick) < 1000l) && (now-lastDetectTapDrag) > 1000l)
						{
							
							//TAP-DRAG Detection
							
							currentState = State.DETECT_TAP_DRAG;
							
							lastDetectTapDrag=now;
			
							
						}
						else
						{
						
					  	
						 //Tap-Click Detection
					  
					  	 currentState = State.DETECT_TAPCLICK;
						}
				    }
				}
				else
				{		
					if(currentState == State.DETECT_TAPCLICK)
				    {
				    	// Any event other than UP, such as a real MOVE, cancels the tap; jitter
				    	// under 1 px never reaches here.
				    	if(me.getAction() == MotionEvent.ACTION_UP)
				    	{
				    		lastTapClick=now;
				    		
				    		tryTapClick();
				    	}
				    	else
				    	{
				    		currentState = State.INACTIVE;
				    	}
				    }
					else
					{
					  //A) Double-Tap: Drag
					if(currentState == State.DETECT_TAP_DRAG)
					{
						if(me.getAction() ==  MotionEvent.ACTION_MOVE)
						{
							 System.out.println((now-lastDetectTapDrag));
							 
							// A move within 100 ms of the detecting DOWN abandons the drag.
							if( (now-lastDetectTapDrag) > 100l)
						     { 
								downClickSent = false;
								
								currentState = State.TAP_DRAG;
			
								lastBeginTapDrag = now;
								
								
						     }
							else
							{
								
								currentState = State.INACTIVE;
							}
						}
						else
						if(me.getAction() ==  MotionEvent.ACTION_UP)
				    	{
				    		
				    		// An UP still tries a click here, but `lastTapClick` is not updated.
				    		tryTapClick();
				    		
				    		currentState = State.INACTIVE;
				    	}
				    	else
				    	{
				    		//Double-Tap Drag Failed!
				    		
				    		currentState = State.INACTIVE;
				    	}
					}
					else
					{
						if(currentState == State.TAP_DRAG)
						{
							
							// Any non-MOVE event ends the drag and sends a release.
							if(me.getAction() !=  MotionEvent.ACTION_MOVE)
							{
								clickUp();
								   
								 currentState = State.INACTIVE;
									
							}
							else
							if(me.getAction() ==  MotionEvent.ACTION_MOVE)
					    	{
						    		// Moves in the first 200 ms of a drag are ignored. After that,
						    		// the first move presses the button and every move forwards
						    		// its position.
						    		if( (now-lastBeginTapDrag) > 200l)
						    		{	
						    			if(!downClickSent)
						    			{ 
						    			 
						    			  clickDown();
						    			  
						    			  downClickSent = true;
						    			}
						    			
						    			LowPassFilterSampleRateEnforcer.input(me.getX(0),me.getY(0));
						    		}
							 }
						}
				    }
					
					}
				    
				}
			
				// Recorded after the state handling, so `tryTapClick` measures from the DOWN of
				// the current gesture.
				if(me.getAction() == MotionEvent.ACTION_DOWN)
				{
					lastDownAction = System.currentTimeMillis();
				}
			
				if(currentState == State.INACTIVE)
				{
					result = false;
				}
				
			}
			else
			{
				result =false;
			}
		}
		else
		{
			result =false;
		}
		
		return result;
	}

	private static float lastX = 0.0f;
	private static float lastY = 0.0f;
	
	/**
	 * Returns true for a MOVE less than 1 px from the previous event on both axes, such as (10,10)
	 * to (10.5,10.8). The last position is updated on every event, including dropped ones.
	 */
	private static boolean filter(MotionEvent me)
	{
		float cX = me.getX();
		float cY = me.getY();
		
		boolean result = false;
		
		if(me.getAction() == MotionEvent.ACTION_MOVE)
		{
		
				if(Math.abs(cX - lastX) < 1 && Math.abs(cY - lastY) < 1)
				{
					result = true;
				}
		
		
		}
		
		lastX = cX;
		lastY = cY;
		
		return result;
	}
	
	/**
	 * Clicks only if the UP comes within 300 ms of the last DOWN, releasing 50 ms later on the
	 * pool. The state is reset in every case.
	 */
	private static void tryTapClick()
	{
		final long now = System.currentTimeMillis();
		
	    if( (now-lastDownAction) <  300l)
	    {  	
	    	clickDown();
	    			
	    	Container.instance().getThreadPoolExecutor().execute(new Runnable()
	    	{
				@Override
				public void run() 
				{
					
					try
					{
						Thread.sleep(50l);
					}
					catch(Exception e)
					{}

					clickUp();
				}
	    	});
	    	
	    }
	    
	    currentState = State.INACTIVE;
	}
	
	private static void clickUp()
	{
		
		System.out.println("CLICK UP");
		 
		// Left-handed mode sends the right button instead of the left.
		if(!leftHanded)
		 {
			 Container.instance().getCommService().sendData(MessageFactory.createMouseClickAction("L","U"));
		 }
		 else
		 {
			 Container.instance().getCommService().sendData(MessageFactory.createMouseClickAction("R","U"));
		 }
		 
	}
	
	
	private static void clickDown()
	{
		
		System.out.println("CLICK DWN");
		
		 if(!leftHanded)
		 {
			 Container.instance().getCommService().sendData(MessageFactory.createMouseClickAction("L","D"));
		 }
		 else
		 {
			 Container.instance().getCommService().sendData(MessageFactory.createMouseClickAction("R","D"));
		 }
	}
	

	
	public static void tapClickEnabled(boolean flag)
	{
		tapClickEnabled = flag;
	}
	
	
	public static void setLeftMouseMode(boolean flag)
	{
		leftHanded=flag;
	}
	
}
