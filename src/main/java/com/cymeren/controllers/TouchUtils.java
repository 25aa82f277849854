package com.cymeren.controllers;

public class TouchUtils {
	public static float distanceBetweenPoints(float x1, float y1, float x2, float y2) { throw new UnsupportedOperationException("TODO"); }
}
