/*
 * Holds one helper, the Euclidean distance between two touch points: (0,0) and (3,4) give 5.
 */
package com.cymeren.controllers;

public class TouchUtils {
	/**
	 * The straight-line distance between two finger positions.
	 */
	public static float distanceBetweenPoints(float x1, float y1, float x2, float y2) {
		float dx = x2 - x1;
		float dy = y2 - y1;
		return (float) Math.sqrt(dx * dx + dy * dy);
	}
}
