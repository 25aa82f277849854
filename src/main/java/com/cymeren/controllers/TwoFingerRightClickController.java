/*
 * Turns a quick two-finger tap into a mouse click sent through the comm service: a right click, or
 * a left click when left-handed mode is set. handle must see every touch event in order. It keeps
 * its timing and progress flag in static fields shared by all callers, and tells the caller
 * whether to hold the event back from normal processing.
 */
package com.cymeren.controllers;

import android.view.MotionEvent;

import com.cymeren.Container;
import com.cymeren.protocol.messages.outgoing.MessageFactory;

public class TwoFingerRightClickController {

	/**
	 * Milliseconds allowed between the second finger landing and a finger lifting for the tap to
	 * count as a click.
	 */
	private static final long DOUBLE_TAP_RIGHTCLICK_THRESHOLD = 100;

	private static long twoFingerRightClickActionTime;
	private static boolean rightClickInProgress;

	private static boolean leftHanded = false;

	/**
	 * Example: a second finger down at time 0 records 0 and sets the flag. A lift at 80 ms gives
	 * 80 < 100 and sends a down then an up click; a lift at 120 ms sends nothing and falls to the
	 * branch that clears the flag. After a click the flag stays set until such a later event
	 * clears it. Returns true while a gesture is in progress, so its events are held back.
	 */
	public static boolean handle(MotionEvent event) {
		boolean inhibit = true;

		if (event.getPointerCount() == 2
				&& (event.getAction() == MotionEvent.ACTION_POINTER_2_DOWN || event
						.getAction() == MotionEvent.ACTION_DOWN)) {
			twoFingerRightClickActionTime = System.currentTimeMillis();
			rightClickInProgress = true;
			inhibit = true;
		} else if (event.getPointerCount() == 2
				&& (event.getAction() == MotionEvent.ACTION_POINTER_UP
						|| event.getAction() == MotionEvent.ACTION_UP || event
						.getAction() == MotionEvent.ACTION_POINTER_2_UP)
				&& System.currentTimeMillis() - twoFingerRightClickActionTime < DOUBLE_TAP_RIGHTCLICK_THRESHOLD) {
			if (!leftHanded) {
				Container
						.instance()
						.getCommService()
						.sendData(
								MessageFactory.createMouseClickAction("R",
										"D"));
				Container
						.instance()
						.getCommService()
						.sendData(
								MessageFactory.createMouseClickAction("R",
										"U"));
				System.out.println("Two Finger RIGHT CLICK");
			} else {
				Container
						.instance()
						.getCommService()
						.sendData(
								MessageFactory.createMouseClickAction("L",
										"D"));
				Container
						.instance()
						.getCommService()
						.sendData(
								MessageFactory.createMouseClickAction("L",
										"U"));
				System.out.println("Two Finger Left CLICK");
			}

		} else if ((rightClickInProgress && (event.getAction() == MotionEvent.ACTION_POINTER_UP
				|| event.getAction() == MotionEvent.ACTION_UP || event
				.getAction() == MotionEvent.ACTION_POINTER_2_UP))
				|| (rightClickInProgress && System.currentTimeMillis()
						- twoFingerRightClickActionTime > DOUBLE_TAP_RIGHTCLICK_THRESHOLD)) {
			rightClickInProgress = false;
		}else {
			inhibit = rightClickInProgress;
		}
		return inhibit;
	}

	/**
	 * Passing true switches the two-finger click to the left button.
	 */
	public static void setLeftMouseMode(boolean mode) {
		leftHanded = mode;

	}
}
