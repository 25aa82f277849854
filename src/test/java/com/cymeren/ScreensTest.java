/*
 * Drives MainActivity under Robolectric and checks each screen and dialog it shows, reaching them
 * through the Container singleton that the activity builds during setup. start resets the static
 * RunState flags before building the activity, so every test begins with the app marked as
 * backgrounded, on first run and with the menu not ready. stop shuts the Container's thread pool
 * so that no background task outlives its test. Screens are opened through the view manager and
 * recognised by comparing the activity's content child with a view's getContentView. Dialogs are
 * read from Robolectric's shadows after idle has drained the main looper.
 */
package com.cymeren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.cymeren.bonjour.ServerDescriptor;
import com.cymeren.protocol.messages.incoming.AppWindowList;
import com.cymeren.protocol.messages.incoming.WindowListEntry;
import com.cymeren.views.MMViewManager;
import com.cymeren.views.TwitterView;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPowerManager;

/**
 * Each screen and dialog, opened the way the app opens them once MainActivity has built the
 * Container. Tests start behind the licence and trial checks.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

	/**
	 * Kept so that a test can drive later lifecycle steps, such as pause, on the same activity.
	 */
	private ActivityController<MainActivity> controller;
	private MainActivity activity;

	@Before
	public void start() {
		// RunState fields are static and keep whatever a previous test in the same JVM left, so
		// they are set before setup runs the create and resume steps that read the app's state.
		RunState.APP_IN_BACKGROUND = true;
		RunState.MENU_READY = false;
		RunState.FIRST_RUN = true;
		// Robolectric's setup runs create, start, postCreate, resume and visible in order, so the
		// licence check during resume has already happened when the test body starts.
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
		// Tasks posted during resume, such as showing the licence dialog, run only when the paused
		// main looper is drained, so this idle is what makes them visible to the tests.
		idle();
	}

	@After
	public void stop() throws InterruptedException {
		// shutdownNow interrupts running tasks and drops queued ones, and the bounded wait keeps a
		// task from this test from running into the next test's activity and Container.
		Container.instance().getThreadPoolExecutor().shutdownNow();
		Container.instance().getThreadPoolExecutor().awaitTermination(5, TimeUnit.SECONDS);
	}

	private static void idle() {
		// Under Robolectric's paused looper mode, posted runnables run only when the looper is
		// idled, so helpers and tests call this after anything that posts work.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static MMViewManager views() {
		return Container.instance().getViewManager();
	}

	/** The layout that the activity shows now. */
	private View shown() {
		// android.R.id.content is the frame that setContentView fills; its first child is the
		// layout set most recently, which is how the tests tell which screen is showing.
		return ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
	}

	private void setPro(boolean pro) {
		// The edition flag is stored as the string "true" or "false", so tests can switch to the
		// free edition partway through and see the other layout or menu.
		ApplicationProperties.getApplicationProperties().setProperty(ApplicationProperties.ISPRO_KEY, Boolean.toString(pro));
	}

	@Test
	public void refusedLicenceShowsUnlicensedDialogWithExit() {
		// No action is needed first: resuming during setup already ran the licence check, whose
		// refusal is the most recent alert dialog.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The README's start command runs this test: it prints what the screen shows.
		System.out.println("The screen shows: " + shadowOf(dialog).getTitle() + " / " + shadowOf(dialog).getMessage()
				+ " / [" + dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText() + "]");
		assertTrue(dialog.isShowing());
		assertEquals(activity.getString(R.string.unlicensed_dialog_title), shadowOf(dialog).getTitle().toString());
		assertEquals(activity.getString(R.string.unlicensed_dialog_body), shadowOf(dialog).getMessage().toString());
		assertEquals("Exit", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
	}

	@Test
	public void leavingFromTheUnlicensedDialogPausesTheApp() {
		// start set FIRST_RUN to true, so its being false afterwards shows that onPause clears it
		// even while the unlicensed dialog is still up.
		controller.pause();
		assertFalse(RunState.FIRST_RUN);
	}

	@Test
	public void runApplicationBehindLicenceShowsTrialExpired() throws Exception {
		// allow() is the only caller and the licence stand-in never calls it.
		Method run = MainActivity.class.getDeclaredMethod("runApplication");
		// runApplication is private, so reflection is the only way to reach the trial check
		// without passing the licence gate first.
		run.setAccessible(true);
		run.invoke(activity);
		// The trial dialog is posted, so the looper is drained before the latest dialog is read.
		idle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The README's start command runs this test: it prints what the screen shows.
		System.out.println("The screen shows: " + shadowOf(dialog).getTitle() + " / " + shadowOf(dialog).getMessage()
				+ " / [" + dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText() + "]");
		assertTrue(dialog.isShowing());
		assertEquals("Application trial has expired.", shadowOf(dialog).getMessage().toString());
	}

	@Test
	public void splashesShowTheirEditionsLayout() throws Exception {
		// doShowSplashSequence is private; the first call runs with the edition the properties
		// hold at start, which the first assertion expects to be pro.
		Method splash = MainActivity.class.getDeclaredMethod("doShowSplashSequence");
		splash.setAccessible(true);
		splash.invoke(activity);
		assertEquals(R.id.splash_pro, shown().getId());
		setPro(false);
		// The same method, called again after switching to the free edition, replaces the content
		// with the free splash layout, and both splashes leave the orientation locked to portrait.
		splash.invoke(activity);
		assertEquals(R.id.splash_free, shown().getId());
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
	}

	@Test
	public void menuItemsShowAsMenuManagerDecides() {
		// A PopupMenu supplies a real Menu to inflate into, since the activity under test has no
		// action bar to host one.
		Menu menu = new PopupMenu(activity, shown()).getMenu();
		activity.onCreateOptionsMenu(menu);
		assertEquals(6, menu.size());
		activity.onPrepareOptionsMenu(menu);
		// All six items stay hidden while MENU_READY is false, so the pattern is all zeros.
		assertEquals("000000", visible(menu));

		RunState.MENU_READY = true;
		activity.onPrepareOptionsMenu(menu);
		// Once MENU_READY is set, every item shows on the mouse screen: toggle controls, air
		// mouse, options, servers, wake and support.
		assertEquals("111111", visible(menu));
		assertEquals(activity.getString(R.string.menu_air_mouse), menu.findItem(R.id.menu_air_mouse).getTitle().toString());

		// Selecting Options opens the options screen; then the mouse-only items hide.
		activity.onOptionsItemSelected(menu.findItem(R.id.menu_configuration));
		assertSame(Container.instance().getViewContainer().getOptionsView().getContentView(), shown());
		activity.onPrepareOptionsMenu(menu);
		// With the options screen current, toggle controls and air mouse hide, giving "001111".
		assertEquals("001111", visible(menu));

		setPro(false);
		activity.onPrepareOptionsMenu(menu);
		// The free edition also hides wake and support on the options screen, so only options and
		// servers remain: "001100".
		assertEquals("001100", visible(menu));
	}

	/** Visibility of toggle controls, air mouse, options, servers, wake, support as 1/0. */
	private static String visible(Menu menu) {
		// The order of the ids fixes the position of each digit in the string, which is the order
		// listed in the method comment.
		StringBuilder s = new StringBuilder();
		for (int id : new int[] { R.id.menu_toggle_controls, R.id.menu_air_mouse, R.id.menu_configuration,
				R.id.menu_servers, R.id.menu_wake, R.id.menu_support }) {
			s.append(menu.findItem(id).isVisible() ? '1' : '0');
		}
		return s.toString();
	}

	@Test
	public void optionsScreenShowsSavedOptions() {
		// Nothing was saved beforehand, so the checked boxes, the frequency of 75 and the visible
		// auto-wake row are the values a fresh install starts with.
		views().showConfigurationView();
		assertSame(Container.instance().getViewContainer().getOptionsView().getContentView(), shown());
		assertTrue(((CheckBox) activity.findViewById(R.id.checkbox_sound)).isChecked());
		assertFalse(((CheckBox) activity.findViewById(R.id.checkbox_sleep)).isChecked());
		assertEquals(75, ((android.widget.SeekBar) activity.findViewById(R.id.seekbar_frequency)).getProgress());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.TableRowAutoWake).getVisibility());
	}

	@Test
	public void savedOptionsReachListenersAndSurviveReload() throws Exception {
		// With sleep off, the app holds a wake lock from start; checking sleep below must release
		// it.
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
		views().showConfigurationView();
		// Four boxes are checked and then saved with the done button, which also returns to the
		// main mouse view.
		int[] boxes = { R.id.checkbox_force_vertical, R.id.checkbox_sleep, R.id.checkbox_left_handed, R.id.checkbox_key_buffer };
		for (int id : boxes) {
			((CheckBox) activity.findViewById(id)).setChecked(true);
		}
		activity.findViewById(R.id.btn_options_done).performClick();
		idle();

		assertSame(Container.instance().getViewContainer().getMainMouseView().getContentView(), shown());
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
		// Sleep is now on, so the latest wake lock is no longer held.
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
		// leftHanded is a private field of the mouse controller, read by reflection to show that
		// the saved option reached it.
		Field leftHanded = Container.instance().getMouseController().getClass().getDeclaredField("leftHanded");
		leftHanded.setAccessible(true);
		assertTrue(leftHanded.getBoolean(Container.instance().getMouseController()));
		assertTrue(Container.instance().getViewContainer().getMainMouseView().getKeyBufferTextView().isBuffer());

		// Shutting the first Container's pool before building a second activity keeps its tasks
		// from running during the reload; the new Container must read the boxes back from saved
		// preferences.
		stop();
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		idle();
		views().showConfigurationView();
		for (int id : boxes) {
			assertTrue(((CheckBox) activity.findViewById(id)).isChecked());
		}
	}

	@Test
	public void serversScreenListsDiscoveredServers() {
		// Discovered servers are stored before the view is shown so that its list adapter has one
		// row to build.
		Container.instance().getServerDAO().storeBonjourDiscoveredServers(
				Arrays.asList(new ServerDescriptor("Desk", "127.0.0.1", 9099)));
		views().showServersView();
		assertSame(Container.instance().getViewContainer().getServerView().getContentView(), shown());
		assertEquals("2.0.3", ((TextView) activity.findViewById(R.id.versionLabel)).getText().toString());
		assertEquals(View.GONE, activity.findViewById(R.id.server_clear).getVisibility());
		ListView list = (ListView) activity.findViewById(R.id.serverListView);
		// The adapter is asked for row 0 directly, since Robolectric does not lay out the
		// ListView's children.
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("Desk", ((TextView) row.findViewById(R.id.serverItemTextView)).getText().toString());
		// The only row is shown without its checkmark.
		assertEquals(View.GONE, row.findViewById(R.id.serverItemCheckmark).getVisibility());
	}

	@Test
	public void wakeScreenListsServersAndOffersWake() {
		// The wake list is built from servers connected to before, which carry a MAC address for
		// the wake request.
		Container.instance().getServerDAO().storeConnectedToServers(
				Arrays.asList(new ServerDescriptor("Desk", "127.0.0.1", 9099, "00:11:22:33:44:55")));
		views().showWakeView();
		assertSame(Container.instance().getViewContainer().getWakeView().getContentView(), shown());
		assertTrue(activity.findViewById(R.id.support_quit) instanceof Button);
		ListView list = (ListView) activity.findViewById(R.id.wakeListView);
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("Desk", ((TextView) row.findViewById(R.id.wakeItemTextView)).getText().toString());

		// A single ACTION_DOWN on the row is enough to open the item dialog; both event times use
		// uptime because that is the clock motion events are stamped with.
		long now = SystemClock.uptimeMillis();
		row.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
		idle();
		assertEquals("Wake", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems()[0].toString());
	}

	@Test
	public void supportScreenShowsItsRows() {
		views().showSupportView();
		assertSame(Container.instance().getViewContainer().getSupportView().getContentView(), shown());
		assertNotNull(activity.findViewById(R.id.support_leave_a_review));
	}

	@Test
	public void twitterScreenShowsItsMode() {
		// TWEET_MODE is the mode whose custom button reads "Tweet Only".
		views().showTwitterView(TwitterView.TWEET_MODE);
		assertSame(Container.instance().getViewContainer().getTwitterView().getContentView(), shown());
		assertEquals("Tweet Only", ((Button) activity.findViewById(R.id.twitter_custom)).getText().toString());
	}

	@Test
	public void facebookScreenShowsItsButtons() {
		views().showFacebookView();
		assertSame(Container.instance().getViewContainer().getFacebookView().getContentView(), shown());
		assertNotNull(activity.findViewById(R.id.facebook_share));
	}

	@Test
	public void freeEditionAdScreenLinksToProDownload() {
		// The ad screen is shown in the free edition, and its download button starts a view intent
		// for the store page.
		setPro(false);
		views().showAdView();
		assertSame(Container.instance().getViewContainer().getAdView().getContentView(), shown());
		activity.findViewById(R.id.ad_download).performClick();
		assertEquals("market://details?id=com.cymeren",
				shadowOf(activity).getNextStartedActivity().getData().toString());
	}

	@Test
	public void everyDialogThatDialogManagerBuildsOpens() {
		// A window list with one entry is handed straight to the tray controller, as if it had
		// come from the server; its dialog lists window titles as items.
		AppWindowList windows = new AppWindowList();
		WindowListEntry entry = new WindowListEntry();
		entry.windowTitle = "notes.txt";
		windows.entries.add(entry);
		Container.instance().getAppTrayController().onWindowListReceived(windows);
		idle();
		assertEquals("notes.txt", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems()[0].toString());

		Dialog previous = null;
		// Ids 0 through 18 each produce a dialog; assertNotSame checks that each call opened a new
		// dialog rather than leaving the previous one as the latest.
		for (int id = 0; id <= 18; id++) {
			Container.instance().getDialogManager().showDialog(id);
			idle();
			Dialog dialog = ShadowDialog.getLatestDialog();
			assertNotSame("dialog " + id, previous, dialog);
			assertTrue("dialog " + id, dialog.isShowing());
			previous = dialog;
		}
		// Server notifications go through a separate method that puts the given text in an alert
		// dialog's message.
		Container.instance().getDialogManager().showNotificationDialog("Server says hi");
		idle();
		assertEquals("Server says hi", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}
}
