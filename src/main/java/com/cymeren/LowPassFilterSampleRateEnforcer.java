/*
 * Smooths raw trackpad movement with a low-pass filter, scales the change since the previous
 * sample and sends the summed deltas at most once per sampling interval. All state is static, so
 * every caller feeds one shared stream. resetPosition clears the baseline, and
 * processSamplingInterval reloads the interval from the saved frequency option.
 */
package com.cymeren;

import com.cymeren.controllers.DoubleTapController2;
import com.cymeren.protocol.messages.outgoing.MessageFactory;
import com.cymeren.pref.Options;

public class LowPassFilterSampleRateEnforcer
{
	/**
	 * Filtered position. Each input keeps 40% of the new sample and 60% of the old value, so a
	 * sample of 10 after 0 gives 4.
	 */
	private static float inputX = 0;
	private static float inputY = 0;
	private static final float kFilteringFactor = 0.4F;
	private static float previousX = 0;
	private static float previousY = 0;
	/**
	 * Movement summed since the last send, so samples that arrive between sends are batched, not
	 * dropped.
	 */
	private static float deltaXSum = 0;
	private static float deltaYSum = 0;
	private static final float DIFF_MULTIPLIER = 0.9F;
	
	// The saved options
	private static int sampleFrequency0to100 = 100;

	private static long lastSendMS = 0;
	private static long samplingIntervalMs = 5;
	
	
	public static void input( float x, float y )
	{
		//
		// Apply a low pass filter to the input
		//

		inputX = x * kFilteringFactor + inputX * (1 - kFilteringFactor);
		inputY = y * kFilteringFactor + inputY * (1 - kFilteringFactor);
		
		//
		// Compute the difference between the previous input and the current input
		// and enforce the sampling interval
		//

		if( previousX == 0 && previousY == 0 )
		{
			// With no baseline, at the start or after resetPosition, the raw sample seeds the
			// filter and nothing is sent.
			inputX = x;
			inputY = y;
		}
		else
		{
			float diffX = inputX - previousX;
			float diffY = inputY - previousY;
			
			// The change is scaled by 0.9, or by 1.1 during a tap-drag or while the left button is
			// held, so a diff of 5 becomes 4.5 or 5.5.
			float newX = diffX * getDiffMultiplier(diffX, diffY);
			float newY = diffY * getDiffMultiplier(diffX, diffY);

			sendDataEnforceSampleRate( newX, newY );
		}
		
		previousX = inputX;
		previousY = inputY;
	}
	
	private static float getDiffMultiplier(float diffX, float diffY)
	{
		if (DoubleTapController2.getCurrentState() == DoubleTapController2.State.TAP_DRAG
				|| Container.instance().getMouseController().isLeftMouseEngaged()) {
			return 1.1F;
		}
		return DIFF_MULTIPLIER;
	}
	
	private static void sendDataEnforceSampleRate( float deltaX, float deltaY )
	{
		long currentTime = System.currentTimeMillis();

		deltaXSum += deltaX;
		deltaYSum += deltaY;
		
		// Sends only after more than samplingIntervalMs has passed. With 5 ms, after a send at
		// t=100 the next one goes at 106 or later.
		if( currentTime > lastSendMS + samplingIntervalMs )
		{
			Container.instance().getCommService().sendData( MessageFactory.createMovementMessageTrackpad( deltaXSum, deltaYSum ) );
			
			lastSendMS = currentTime;
			deltaXSum = 0;
			deltaYSum = 0;
		}
	}
	
	public static void resetPosition()
	{
		previousX = 0;
		previousY = 0;
	}
	
	public static void processSamplingInterval()
	{
		sampleFrequency0to100 = Container.instance().getOptions().getInt( Options.FREQUENCY, Options.FREQUENCY_DEFAULT );
		
		System.out.println( "****** FREQUENCY 0 To 100 = " + sampleFrequency0to100 );

		double samplingInterval;
		
		// The frequency is mapped to the interval in steps of 10
		if( sampleFrequency0to100 <= 70 )
		{
			// Integer division makes the interval change in steps of 10. For example, 40 and 45
			// both give 0.0275 s, which truncates to 27 ms, and 100 gives 3 ms.
			samplingInterval = 0.05 - (sampleFrequency0to100-10)/10*0.0075;  // handles the scale up to 70
		}
		else
		{
			samplingInterval = 0.005 - (sampleFrequency0to100-70)/10*0.000625;  // handles the scale above 70
		}
		
		// Convert seconds to ms
		samplingIntervalMs = (long)(samplingInterval * 1000);
		
		System.out.println( "@@@@@@@@@@@ Sampling interval = " + samplingIntervalMs );
	}
}
