package com.cymeren.Accelerometer;

/**
 * The listener that listen to events from the accelerometer listener
 */
public interface AccelerometerListener { 

	public void onChanged(float x, float y, float z);

	/**
	 * Receives the Y-axis change of the reading that triggered the shake.
	 */
	public void onShake(float force);

}
