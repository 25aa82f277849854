/*
 * Keeps the main mouse view in step with the device orientation and applies the orientation lock
 * chosen in the options. Rotation changes reach onOrientationConfigurationChanged, which switches
 * the view mode and records the orientation only while the app is running. Option changes reach
 * onOptionsChanged, which reapplies the force-vertical setting unless air mouse mode is active.
 */
package com.cymeren;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

import com.cymeren.listeners.OptionsStatusListener;

public class OrientationController implements OptionsStatusListener {

	private Activity mainActivity;
	private Display display;	
	/**
	 * Starts as portrait and changes only while the app runs, so isAppInLandscapeViewMode reports
	 * the last orientation applied to the view.
	 */
	private int currentApplicationOrientation = Configuration.ORIENTATION_PORTRAIT;	

	public OrientationController(Activity mainActivity) {
		this.mainActivity = mainActivity;
		display = ((WindowManager) mainActivity.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
	}

	public int getOrientationFromDisplay() {	
		// A display rotated by 90 or 270 degrees is in landscape mode
		return (display.getOrientation() == Surface.ROTATION_90 || display.getOrientation() == Surface.ROTATION_270)?
				Configuration.ORIENTATION_LANDSCAPE : Configuration.ORIENTATION_PORTRAIT;		
	}

	/**
	 * While the app is not running, the change is dropped: the view is not switched and the stored
	 * orientation stays as it was.
	 */
	public void onOrientationConfigurationChanged(int newOrientation) {

		if (Container.instance().getApplicationManager().isAppRunning())  {

			if (newOrientation == Configuration.ORIENTATION_LANDSCAPE) {
				Container.instance().getViewContainer().getMainMouseView().enterLandscapeMode();
			}
			else {
				Container.instance().getViewContainer().getMainMouseView().enterPortraitMode();
			}
			
			currentApplicationOrientation = newOrientation;
		}

	}

	public boolean isAppInLandscapeViewMode() {
		return currentApplicationOrientation == Configuration.ORIENTATION_LANDSCAPE;
	}

	public void forcePortraitMode() {		
		mainActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	}

	/**
	 * With the option off, UNSPECIFIED hands orientation back to the system, which undoes an
	 * earlier portrait lock.
	 */
	public void applyOrientationModeFromSettings() {
		if (!Container.instance().getOptions().getBoolean("checkbox_force_vertical", false)) {
			mainActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		}
		else {
			forcePortraitMode();
		}
	}

	@Override
	public void onOptionsChanged() {
		// If AirMouse mode is enabled, we don't update anything here.
		if (!Container.instance().getAirmouseController().isAirmouseMode())
			applyOrientationModeFromSettings();
	}

}
