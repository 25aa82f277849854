/*
 * Switches the activity between the screens held by the container's view container and keeps a
 * reference to the one on screen. Each show method asks the container for its screen, then setView
 * hides the old screen, installs the new content and populates it. Showing the main mouse view
 * sets mouseViewShowing. Every other show method except showAdView clears it.
 */
package com.cymeren.views;

import android.app.Activity;

import com.cymeren.Container;

public class MMViewManager {
	private Activity activity;

	private AbstractView currentView = null;

	/**
	 * True at start; showAdView leaves it unchanged.
	 */
	private boolean mouseViewShowing = true;

	public MMViewManager(Activity activity) {
		this.activity = activity;
	}
	
	public AbstractView getCurrentView() {
		return currentView;
	}
	
	public boolean isMouseViewShowing() {
		return mouseViewShowing;
	}
	
	/**
	 * Unlike the other show methods, this has no check against currentView, so calling it while
	 * the ad is already shown populates it again. Portrait mode is forced before the switch.
	 */
	public void showAdView() {
		Container.instance().getOrientationController().forcePortraitMode();
		setView(Container.instance().getViewContainer().getAdView());
		Container.instance().getMasterHandler().postDelayed(new Runnable() {
			public void run() {
				Container.instance().getAlphabeticKeyboardControllerStandard().hideSoftKeyboard();
			}
		}, 200);
	}

	public void showMainMouseView() {
		// Showing the screen already on display does nothing, so its widgets are not read again.
		if (currentView != Container.instance().getViewContainer().getMainMouseView()) {
			setView(Container.instance().getViewContainer().getMainMouseView());
			mouseViewShowing = true;
		}
	}

	public void showConfigurationView() {
		if (currentView != Container.instance().getViewContainer().getOptionsView()) {
			Container.instance().getAlphabeticKeyboardControllerStandard().hideSoftKeyboard();
			setView(Container.instance().getViewContainer().getOptionsView());
			mouseViewShowing = false;
		}
	}
	
	public void showServersView() {
		if (currentView != Container.instance().getViewContainer().getServerView()) {
			Container.instance().getAlphabeticKeyboardControllerStandard().hideSoftKeyboard();
			setView(Container.instance().getViewContainer().getServerView());
			mouseViewShowing = false;
		}		
	}
	
	public void showWakeView() {
		if (currentView != Container.instance().getViewContainer().getWakeView()) {
			Container.instance().getAlphabeticKeyboardControllerStandard().hideSoftKeyboard();
			setView(Container.instance().getViewContainer().getWakeView());
			mouseViewShowing = false;
		}				
	}

	public void showSupportView() {
		if (currentView != Container.instance().getViewContainer().getSupportView()) {
			Container.instance().getAlphabeticKeyboardControllerStandard().hideSoftKeyboard();
			setView(Container.instance().getViewContainer().getSupportView());
			mouseViewShowing = false;
		}
	}
	
	public void showTwitterView(int mode) {
		TwitterView twitterView = Container.instance().getViewContainer().getTwitterView();
		if (currentView != twitterView) {
			// The mode is set before setView, so it is already in place when populateView runs.
			twitterView.setMode(mode);
			setView(twitterView);
			mouseViewShowing = false;
		}
	}
	
	public void showFacebookView() {
		FacebookView facebookView = Container.instance().getViewContainer().getFacebookView();
		if (currentView != facebookView) {
			setView(facebookView);
			mouseViewShowing = false;
		}
	}
	
	private void setView(AbstractView view) {
		if (currentView != null) {
			currentView.notifyHide();
		}
		// The content must be set before populateView, because the screens' initVariables find
		// their widgets through activity.findViewById, which searches the current content view.
		activity.setContentView(view.getContentView());
		view.populateView();
		currentView = view;
	}
}
