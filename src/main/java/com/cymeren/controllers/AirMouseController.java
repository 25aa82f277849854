/*
 * Turns touches on a mouse pad view and accelerometer readings into mouse actions through the
 * Container's services. onTouch sorts each touch into a right button, left button, trigger or
 * scroll wheel zone and forwards clicks and scrolls to the mouse controller. Holding the left
 * button or trigger sets triggerEnabled. While it is set in air mouse mode, onChanged low-pass
 * filters each sample and sends the scaled change as an air movement message. onShake toggles full
 * screen when not in landscape view mode, and the soft keyboard when in it.
 */
package com.cymeren.controllers;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;

import com.cymeren.Accelerometer.AccelerometerListener;
import com.cymeren.Accelerometer.AccelerometerManager;
import com.cymeren.Container;
import com.cymeren.protocol.messages.outgoing.MessageFactory;
import com.cymeren.views.MouseScreenState;

public class AirMouseController implements AccelerometerListener, View.OnTouchListener {

    /**
     * Zone bounds in unscaled pixels; each zone test multiplies them by MouseTouchDecoder's
     * multipliers for the view, so with a width multiplier of 2 the right button starts at x=400.
     */
    private static final int LEFT_MOUSE_END_X = 75;
    private static final int RIGHT_MOUSE_START_X = 200;
    private static final int SCROLL_WHEEL_TOP_Y = 160;
    private static final int SCROLL_WHEEL_BOTTOM_Y = 340;
    /**
     * Movement is sent only once this many ms have passed since the press, so samples just after
     * it are dropped.
     */
    private static final long AIRMOUSE_TRIGGER_DELAY = 100;
    private static final long DOUBLE_TAP_TRIGGER_DELAY = 200;
    /**
     * Scales each change of the filtered reading into the movement sent: a change of 0.02 becomes
     * 3.
     */
    private static final int DIFF_MULTIPLIER = 150;

    private boolean airmouseMode = false;
    private long airmouseDelay;
    /**
     * Filtered readings from the last sample; both exactly zero is taken to mean there was none.
     */
    private float prevDeviceX;
    private float prevDeviceY;
    private float accelerationX;
    private float accelerationY;
    private float accelerationZ;
    private boolean triggerEnabled;
    float lastX = 0.0F;
    float lastY = 0.0F;

    public boolean isAirmouseMode() {
        return airmouseMode;
    }

    /**
     * Air mouse use forces portrait; leaving it restores the orientation chosen in settings.
     */
    public void setAirmouseMode(boolean airmouseMode) {

        if (airmouseMode) {
            Container.instance().getOrientationController().forcePortraitMode();
        } else {
            Container.instance().getOrientationController().applyOrientationModeFromSettings();
        }

        this.airmouseMode = airmouseMode;
    }

    @Override
    public void onShake(float force) {

        if (!Container.instance().getOrientationController().isAppInLandscapeViewMode()) {
            Container.instance().getViewContainer().getMainMouseView().toggleFullScreenView();
        } else if (Container.instance().getOrientationController().isAppInLandscapeViewMode()) {
            Container.instance().getSoundPlayer().playSwipe();

            if (MouseScreenState.landscapeKeyboardShowing) {
                Container.instance().getAlphabeticKeyboardControllerStandard().hideSoftKeyboard();
                MouseScreenState.landscapeKeyboardShowing = false;
            } else {
                Container.instance().getAlphabeticKeyboardControllerStandard().showSoftKeyboard();
                MouseScreenState.landscapeKeyboardShowing = true;
            }        }

    }

    public void startListening() {
        if (AccelerometerManager.isSupported()) {
            AccelerometerManager.startListening(this);
        }
    }

    public void stopListening() {
        if (AccelerometerManager.isListening()) {
            AccelerometerManager.stopListening();
        }
    }

    @Override
    public void onChanged(float x, float y, float z) {
        // Samples count only while a button is held, air mouse mode is on and the app is running.
        if (triggerEnabled && isAirmouseMode() && Container.instance().getApplicationManager().isAppRunning()) {


            float xDiff;
            float yDiff;

            x = x * -1;
            y = y * -1;

            // low-pass filter on the raw accelerometer values
            final float kFilteringFactor = 0.04F;
            // Each filtered value moves 4% toward the new reading: from 0 with a reading of 5 it
            // becomes 0.2.
            accelerationX = (x * kFilteringFactor) + accelerationX * (1.0F - kFilteringFactor);
            accelerationY = (y * kFilteringFactor) + accelerationY * (1.0F - kFilteringFactor);
            accelerationZ = (z * kFilteringFactor) + accelerationZ * (1.0F - kFilteringFactor);

            // On the first sample the X and Y filters are seeded with the raw negated values and
            // nothing is sent, instead of ramping up from zero.
            if (prevDeviceX == 0 && prevDeviceY == 0) {
                accelerationX = x;
                accelerationY = y;
            } else {
                xDiff = (accelerationX - prevDeviceX);
                yDiff = (accelerationY - prevDeviceY);

                yDiff = yDiff * DIFF_MULTIPLIER;
                xDiff = xDiff * DIFF_MULTIPLIER;

                System.out.println(xDiff + "," + yDiff);
                // Before airmouseDelay the filter still updates, so the first sent movement is
                // relative to the latest sample.
                if (System.currentTimeMillis() > airmouseDelay) {
                    Container.instance().getCommService().sendData(MessageFactory.createMovementMessageInAir(xDiff, yDiff));
                }
            }
            prevDeviceX = accelerationX;
            prevDeviceY = accelerationY;

        }
    }


    /**
     * Time of the trigger event that opened the double-tap window; events inside the window leave
     * it unchanged.
     */
    private long lastTriggerTime = 0;
    private boolean isDoubleClickAndStayDown = false;

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        System.out.println("AirMouseController on touch");
        float x = event.getX();
        float y = event.getY();

        if (isRightMouse(x, y, v)) {
            Container.instance().getMouseController().rightClick(event);
            Container.instance().getMouseController().disableScrollMode();
        } else if (isLeftMouse(x, y, v)) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {

                triggerEnabled = true;
                airmouseDelay = System.currentTimeMillis() + AIRMOUSE_TRIGGER_DELAY;
                Container.instance().getMouseController().leftClickDown(event);
            }
            if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                Container.instance().getMouseController().leftClickUp(event);
                Container.instance().getMouseController().disableScrollMode();

                triggerEnabled = false;
            }
        } else if (isTrigger(x, y, v)) {
            long now = System.currentTimeMillis();

            // Example: a first trigger down at 0 ms opens the window and its up at 80 ms changes
            // nothing; a second down at 150 ms presses the left button, held until that touch
            // ends.
            if (now - lastTriggerTime < DOUBLE_TAP_TRIGGER_DELAY) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    Container.instance().getMouseController().leftClickDown(event);
                    isDoubleClickAndStayDown = true;
                }

            } else {
                lastTriggerTime = now;
            }

            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                triggerEnabled = true;
                airmouseDelay = System.currentTimeMillis() + AIRMOUSE_TRIGGER_DELAY;
            }
            if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                triggerEnabled = false;

                if (isDoubleClickAndStayDown) {
                    Container.instance().getMouseController().leftClickUp(event);
                    isDoubleClickAndStayDown = false;
                }
            }
            Container.instance().getMouseController().disableScrollMode();
        } else if (isScrollWheel(x, y, v)) {
            Container.instance().getMouseController().scroll(event);
        }


        return false;
    }



    private boolean isRightMouse(float x, float y, View v) {
        float xMultiplier = MouseTouchDecoder.getWidthMultiplier(v);
        float yMultiplier = MouseTouchDecoder.getHeightMultiplier(v);

        return x > RIGHT_MOUSE_START_X * xMultiplier && y < SCROLL_WHEEL_BOTTOM_Y * yMultiplier;
    }

    private boolean isLeftMouse(float x, float y, View v) {
        float xMultiplier = MouseTouchDecoder.getWidthMultiplier(v);
        float yMultiplier = MouseTouchDecoder.getHeightMultiplier(v);

        return (y < SCROLL_WHEEL_BOTTOM_Y * yMultiplier) & (x < LEFT_MOUSE_END_X * xMultiplier);
    }

    private boolean isTrigger(float x, float y, View v) {
        float xMultiplier = MouseTouchDecoder.getWidthMultiplier(v);
        float yMultiplier = MouseTouchDecoder.getHeightMultiplier(v);

        return y < SCROLL_WHEEL_TOP_Y * yMultiplier && x > LEFT_MOUSE_END_X * xMultiplier && x < RIGHT_MOUSE_START_X * xMultiplier;
    }

    private boolean isScrollWheel(float x, float y, View v) {
        float xMultiplier = MouseTouchDecoder.getWidthMultiplier(v);
        float yMultiplier = MouseTouchDecoder.getHeightMultiplier(v);

        // Only the middle column strictly between both edges; a touch exactly on any boundary
        // matches neither this nor trigger.
        return (x > LEFT_MOUSE_END_X * xMultiplier && x < RIGHT_MOUSE_START_X * xMultiplier && y < SCROLL_WHEEL_BOTTOM_Y * yMultiplier && y > SCROLL_WHEEL_TOP_Y * yMultiplier);
    }

    public AirMouseController(Activity act) {
        AccelerometerManager.setContext(act);
    }
}
