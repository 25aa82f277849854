/*
 * Builds, filters and handles the options menu for MainActivity, which passes its create, prepare
 * and select callbacks here. prepareMenu hides every item until RunState.MENU_READY is set by the
 * main view setup. After that, it sets visibility by whether the mouse view is showing, landscape
 * mode and air-mouse mode, with later checks overriding earlier ones. Selections switch views or
 * mouse modes through the shared container.
 */
package com.cymeren;

import android.app.Activity;
import android.view.Menu;
import android.view.MenuItem;

import com.cymeren.widget.popup.MessageAction;

public class MenuManager {

	/**
	 * Used only for its menu inflater.
	 */
	private Activity activity;

	public MenuManager(Activity activity) {
		this.activity = activity;
	}

	public void createMenu(Menu menu) {
		activity.getMenuInflater().inflate(R.menu.main_view, menu);
	}

	public void handleMenuSelection(MenuItem item) {

		switch (item.getItemId()) {
		// In landscape, toggling controls does nothing; otherwise the mouse view is shown first
		// and then switched between full-screen and normal.
		case R.id.menu_toggle_controls:
			if (!Container.instance().getOrientationController().isAppInLandscapeViewMode()) {
				Container.instance().getViewManager().showMainMouseView();
				Container.instance().getViewContainer().getMainMouseView().toggleFullScreenView();
			}
			break;
		case R.id.menu_air_mouse:
			// Switches to whichever mouse mode is not active now.
			if (Container.instance().getAirmouseController().isAirmouseMode()) {
				Container.instance().getViewContainer().getMainMouseView().enterTouchmouseMode();
			} else {
				Container.instance().getViewContainer().getMainMouseView().enterAirmouseMode();
			}
			break;
		case R.id.menu_configuration:
			Container.instance().getViewManager().showConfigurationView();
			break;
		case R.id.menu_servers:
			Container.instance().getViewManager().showServersView();
			break;
		case R.id.menu_wake:
			Container.instance().getViewManager().showWakeView();
			break;
		case R.id.menu_support:
			Container.instance().getViewManager().showSupportView();
			break;
		}
		// Runs after every selection, including ids that match no case.
		MessageAction.hideMessageActionWithProgress();
	}

	public void prepareMenu(Menu menu) {

		// Items keep their visibility between calls, so an item not set in one pass keeps its
		// earlier state.
		if (!RunState.MENU_READY) {
			menu.findItem(R.id.menu_air_mouse).setVisible(false);
			menu.findItem(R.id.menu_toggle_controls).setVisible(false);

			menu.findItem(R.id.menu_wake).setVisible(false);
			menu.findItem(R.id.menu_support).setVisible(false);
			menu.findItem(R.id.menu_servers).setVisible(false);
			menu.findItem(R.id.menu_configuration).setVisible(false);

		} else {

			if (!Container.instance().getViewManager().isMouseViewShowing()) {
				menu.findItem(R.id.menu_air_mouse).setVisible(false);
				menu.findItem(R.id.menu_toggle_controls).setVisible(false);
				menu.findItem(R.id.menu_wake).setVisible(true);
				menu.findItem(R.id.menu_support).setVisible(true);
				menu.findItem(R.id.menu_servers).setVisible(true);
				menu.findItem(R.id.menu_configuration).setVisible(true);
			}

			// Sets the touch-mouse-to-air-mouse form of the item; the check further down gives it
			// the opposite title and icon when air mouse is active.
			if (Container.instance().getViewManager().isMouseViewShowing() && !Container.instance().getAirmouseController().isAirmouseMode()) {
				menu.findItem(R.id.menu_air_mouse).setVisible(true);
				menu.findItem(R.id.menu_toggle_controls).setVisible(true);
				menu.findItem(R.id.menu_air_mouse).setTitle(R.string.menu_air_mouse);
				menu.findItem(R.id.menu_air_mouse).setIcon(R.drawable.menu_airmouse);
			}

			if (Container.instance().getViewManager().isMouseViewShowing() && !Container.instance().getOrientationController().isAppInLandscapeViewMode()) {
				menu.findItem(R.id.menu_wake).setVisible(true);
				menu.findItem(R.id.menu_support).setVisible(true);
				menu.findItem(R.id.menu_servers).setVisible(true);
				menu.findItem(R.id.menu_configuration).setVisible(true);
			}

			// Overrides the air-mouse block above; the air-mouse-mode block further down can show
			// the item again.
			if (Container.instance().getOrientationController().isAppInLandscapeViewMode()) {
				menu.findItem(R.id.menu_toggle_controls).setVisible(false);
			}

			// Trace: mouse view showing, air mouse on, landscape, free version. The blocks for air
			// mouse off and portrait are skipped, landscape hides toggle, this block shows toggle
			// and air mouse again, and the last block hides air mouse, wake and support.
			if (Container.instance().getAirmouseController().isAirmouseMode() && Container.instance().getViewManager().isMouseViewShowing()) {
				menu.findItem(R.id.menu_air_mouse).setTitle(R.string.menu_touch_mouse);
				menu.findItem(R.id.menu_air_mouse).setIcon(R.drawable.menu_touchmouse);
				menu.findItem(R.id.menu_air_mouse).setVisible(true);
				menu.findItem(R.id.menu_toggle_controls).setVisible(true);
			}

			// Applied last, so the free version never shows these three items, whatever the checks
			// above set.
			if (!ApplicationProperties.isProVersion()) {
				menu.findItem(R.id.menu_air_mouse).setVisible(false);
				menu.findItem(R.id.menu_wake).setVisible(false);
				menu.findItem(R.id.menu_support).setVisible(false);
			}
		}
	}

}
