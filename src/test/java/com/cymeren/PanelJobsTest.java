/*
 * Checks the media panel, the web panel and the app tray by the exact sequence of lines a local
 * DesktopServer receives. connect resets the shared screen state, shows the main view and hides
 * the keyboard so the app tray is on screen. It then opens the connection directly and waits until
 * the tray and the media labels from the server are laid out and no pool task is still running.
 * expect takes lines strictly in order, so each test must consume every line the app sends, and an
 * unexpected line fails the next expect. Both expect and await run the main looper while they
 * wait, because the app posts its UI updates there.
 */
package com.cymeren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cymeren.bonjour.ServerDescriptor;
import com.cymeren.controllers.AlphabeticKeyboardControllerStandard;
import com.cymeren.desktopserver.DesktopServer;
import com.cymeren.protocol.IncomingMessageParser;
import com.cymeren.protocol.messages.incoming.AppIcon;
import com.cymeren.protocol.messages.incoming.AppList;
import com.cymeren.protocol.messages.outgoing.MessageFactory;
import com.cymeren.views.MouseScreenState;
import com.cymeren.widget.AppIconTray;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The media panel, the web panel and the app tray, against the desktop-server
 * stand-in on 127.0.0.1, begun behind the licence check: the main view is shown through the view
 * manager and the phone connects straight to the stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class PanelJobsTest {

	/**
	 * Created fresh for each test under a unique name. Its received queue is what expect reads
	 * from.
	 */
	private DesktopServer server;
	private MainActivity activity;

	@Before
	public void connect() throws Exception {
		String name = "panels-" + System.nanoTime();
		server = new DesktopServer(0, name, "secret", "WIN");
		int port = server.start();
		MouseScreenState.setViewState(MouseScreenState.ViewState.KEYBOARD);
		MouseScreenState.setUtilityState(MouseScreenState.UtilityState.APPTRAY);
		MouseScreenState.setScreenSize(MouseScreenState.ScreenSize.HALF);
		// This static is reset so that a value set by an earlier test does not carry over.
		AlphabeticKeyboardControllerStandard.showWebKeyboard = false;
		activity = Robolectric.buildActivity(MainActivity.class).create().visible().get();
		Container.instance().getViewManager().showMainMouseView();
		// Hiding the keyboard puts the utilities area, and with it the app tray, on screen.
		activity.findViewById(R.id.button_hide_keyboard).performClick();
		// The connection goes straight to the given address and password rather than through a
		// stored server, so the first line received must be the greeting.
		Container.instance().getCommService().initializeConnectionWithServer(new ServerDescriptor(name, "127.0.0.1", port), "secret");
		expect("CONNECT secret Android Android 2.0.3 0");
		// The tray is laid out when APPLIST arrives and again when APPICON does, before the media
		// key labels: wait for the last layout.
		ThreadPoolExecutor pool = (ThreadPoolExecutor) Container.instance().getThreadPoolExecutor();
		// The pool and looper checks ensure that no layout is still pending when the test body
		// starts.
		await(() -> "Menu".equals(text(R.id.media_command_4)) && pool.getActiveCount() == 0
				&& shadowOf(Looper.getMainLooper()).isIdle() && icon("Media Player") != null);
	}

	@After
	public void disconnect() {
		Container.instance().getCommService().shutDown();
		final DesktopServer stopping = server;
		// Null only if the DesktopServer constructor threw in connect.
		if (stopping != null) {
			// Leaving mDNS takes the stand-in seconds; no later test waits for it.
			new Thread(() -> {
				try {
					stopping.stop();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}).start();
		}
	}

	@Test
	public void mediaPanelSendsItsKeysAndShowsTheServersLabels() throws Exception {
		// The music control acts on the press: it sends SWITCHMODE MEDIA and shows the panel,
		// whose labels come from the server.
		down(R.id.button_music);
		expect("SWITCHMODE MEDIA");
		assertEquals(View.VISIBLE, activity.findViewById(R.id.media_view).getVisibility());
		await(() -> "Fullscreen".equals(text(R.id.media_command_1)) && "Menu".equals(text(R.id.media_command_4)));
		// buttons and sent are parallel arrays: the i-th press must produce the i-th line, next in
		// order.
		int[] buttons = {R.id.media_playpause, R.id.media_plus, R.id.media_minus, R.id.media_vol_up, R.id.media_vol_down,
				R.id.media_mute, R.id.media_eject, R.id.media_command_2, R.id.media_back, R.id.media_forward};
		String[] sent = {"PROGRAMKEY PLAYPAUSE", "PROGRAMKEY MEDIAPLUS", "PROGRAMKEY MEDIAMINUS", "KEY -1 VOLUP", "KEY -1 VOLDOWN",
				"KEY -1 VOLMUTE", "KEY -1 EJECT", "PROGRAMKEY MEDIACUSTOMKEY2", "PROGRAMKEY TRACKPREV", "PROGRAMKEY TRACKNEXT"};
		for (int i = 0; i < buttons.length; i++) {
			down(buttons[i]);
			expect(sent[i]);
		}
		// The hash key opens the number pad, whose keys are sent as plain KEY lines.
		down(R.id.media_hash);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.media_view_numbers).getVisibility());
		down(R.id.numkey_5);
		expect("KEY -1 5");
	}

	@Test
	public void severalTapsOnBackOrForwardRewindOrFastForward() throws Exception {
		down(R.id.button_music);
		expect("SWITCHMODE MEDIA");
		// Three quick presses on back send a single TRACKREWIND with no TRACKPREV ahead of it,
		// because expect takes the very next line. Two presses on forward give TRACKFORWARD.
		down(R.id.media_back);
		down(R.id.media_back);
		down(R.id.media_back);
		expect("PROGRAMKEY TRACKREWIND");
		down(R.id.media_forward);
		down(R.id.media_forward);
		expect("PROGRAMKEY TRACKFORWARD");
	}

	@Test
	public void numberPadClosesOnBackspaceOnlyAfterHalfASecond() throws Exception {
		down(R.id.button_music);
		down(R.id.media_hash);
		// The first backspace comes right after the pad opened and leaves it open. After 600 ms
		// the same key closes it.
		down(R.id.numkey_backspace);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.media_view_numbers).getVisibility());
		Thread.sleep(600);
		down(R.id.numkey_backspace);
		assertEquals(View.GONE, activity.findViewById(R.id.media_view_numbers).getVisibility());
	}

	@Test
	public void webPanelSendsEachBrowserCommandAndSearchOpensTheWebKeyboard() throws Exception {
		down(R.id.button_inet);
		expect("SWITCHMODE WEB");
		assertEquals(View.VISIBLE, activity.findViewById(R.id.web_view).getVisibility());
		int[] buttons = {R.id.web_back, R.id.web_forward, R.id.web_refresh, R.id.web_stop, R.id.web_home, R.id.web_star,
				R.id.web_plus, R.id.web_minus, R.id.web_newtab, R.id.web_newwindow, R.id.web_open, R.id.web_search};
		String[] commands = {"BROWSERBACK", "BROWSERNEXT", "BROWSERRELOAD", "BROWSERSTOP", "BROWSERHOME", "BROWSERBOOKMARKS",
				"BROWSERPLUS", "BROWSERMINUS", "BROWSERNEWTAB", "BROWSERNEWWINDOW", "BROWSERLOCATION", "BROWSERSEARCH"};
		for (int i = 0; i < buttons.length; i++) {
			down(buttons[i]);
			expect("PROGRAMKEY " + commands[i]);
		}
		// Search is the last command in the list, and it leaves the web keyboard shown.
		assertEquals(View.VISIBLE, activity.findViewById(R.id.alphaKeyboardViewWeb).getVisibility());
		// Text appended to the key buffer is sent as keys: here, one KEY line for g.
		Container.instance().getViewContainer().getMainMouseView().getKeyBufferTextView().append("g");
		expect("KEY -1 g");
	}

	@Test
	public void enterClosesTheWebKeyboardAndIsSent() throws Exception {
		down(R.id.button_inet);
		expect("SWITCHMODE WEB");
		down(R.id.web_search);
		expect("PROGRAMKEY BROWSERSEARCH");
		// Enter goes through the activity's onKeyDown, as a hardware key press would.
		activity.onKeyDown(KeyEvent.KEYCODE_ENTER, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		expect("KEY -1 ENTER");
		assertEquals(View.GONE, activity.findViewById(R.id.alphaKeyboardViewWeb).getVisibility());
	}

	@Test
	public void trayTapRunsAnAppThenSwitchesToIt() throws Exception {
		// Both icons sit on one shelf. A null_icon background marks an app that is not running.
		assertEquals(icon("Notepad").getParent(), icon("Media Player").getParent());
		assertEquals(R.drawable.null_icon, shadowOf(icon("Notepad").getBackground()).getCreatedFromResId());
		// A tap is framed by SHOW and HIDE notifications. This first tap runs the app by its key.
		tap("Notepad");
		expect("SENDAPPNOTIFICATION SHOW Notepad notepad.exe.key");
		expect("SENDPROGRAMACTION RUN notepad.exe.key");
		expect("SENDAPPNOTIFICATION HIDE Notepad notepad.exe.key");
		// Waits until the server's updated list has laid out the tray again with the running
		// background. Only then is the second tap sent as a switch.
		await(() -> shownRunning("Notepad"));
		tap("Notepad");
		expect("SENDAPPNOTIFICATION SHOW Notepad notepad.exe.key");
		expect("SENDPROGRAMACTION SWITCH 1000 Notepad 0");
		expect("SENDAPPNOTIFICATION HIDE Notepad notepad.exe.key");
	}

	@Test
	public void switchModeFromTheServerOpensTheMatchingPanel() throws Exception {
		// Running this app makes the phone open the web panel and report it as SWITCHMODE WEB. The
		// latest popup then shows the app's name.
		tap("Firefox");
		expect("SENDAPPNOTIFICATION SHOW Firefox firefox.exe.key");
		expect("SENDPROGRAMACTION RUN firefox.exe.key");
		expect("SENDAPPNOTIFICATION HIDE Firefox firefox.exe.key");
		expect("SWITCHMODE WEB");
		assertEquals(View.VISIBLE, activity.findViewById(R.id.web_view).getVisibility());
		assertEquals("Firefox", ((TextView) popup().findViewById(R.id.text)).getText().toString());
	}

	@Test
	public void longPressOpensThePopupAndCloseHideOrSleepIsSent() throws Exception {
		// The popup's titles follow the run state: an app that is not running offers only Open, a
		// running one offers Close and Hide.
		assertEquals("[Open]", longPress("Notepad"));
		pick("Open");
		expect("SENDPROGRAMACTION RUN notepad.exe.key");
		await(() -> shownRunning("Notepad"));
		assertEquals("[Close, Hide]", longPress("Notepad"));
		pick("Close");
		expect("SENDPROGRAMACTION CLOSE 1000 Notepad 0");
		// Closing here opens a dialog listing the app's windows. Picking the second item sends a
		// close for that window.
		await(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
		AlertDialog windows = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("[Untitled - Notepad, notes.txt - Notepad]", Arrays.toString(shadowOf(windows).getItems()));
		shadowOf(windows).clickOnItem(1);
		expect("SENDPROGRAMACTION CLOSE 101 Notepad 1");
		// The popup is opened again; its titles are not checked this time.
		longPress("Notepad");
		pick("Hide");
		expect("SENDPROGRAMACTION HIDE 1000 Notepad 0");
		longPress("Windows");
		pick("Open");
		expect("SENDPROGRAMACTION RUN system.key.win");
		await(() -> shownRunning("Windows"));
		// Once running, the system entry offers Shut Down and Sleep, and Sleep is sent as a system
		// action.
		assertEquals("[Shut Down..., Sleep]", longPress("Windows"));
		pick("Sleep");
		expect("SENDSYSTEMACTION SLEEP");
	}

	@Test
	public void iconsArrivingAfterTheAppListAreLaidOut() throws Exception {
		ApplicationManager apps = Container.instance().getApplicationManager();
		// Reuses the icon bytes of an app already known, Base64-encoded, which is how APPICON
		// carries them.
		String png = Base64.getEncoder().encodeToString(apps.getIconData("notepad.exe.key"));
		String eor = MessageFactory.EOR, eou = MessageFactory.EOU;
		// A new APPLIST naming only Calc lays the tray out again, so the earlier icons disappear.
		apps.handleAppList((AppList) IncomingMessageParser.parse("APPLIST" + eor + "Calc" + eou + "0" + eou + "calc.exe.key" + eou + "0"));
		await(() -> icon("Notepad") == null);
		// The icon that arrives after the list triggers the second layout, which puts Calc on the
		// tray.
		apps.handleAppIcon((AppIcon) IncomingMessageParser.parse("APPICON" + eor + "Calc" + eou + "calc.exe.key" + eou + png));
		await(() -> icon("Calc") != null);
	}

	/** Holds the icon past the long-press time, lets go and returns the popup's titles. */
	private String longPress(String app) throws Exception {
		// A press starts no long-press timer while an earlier one (static, perhaps from another
		// test) still runs.
		Thread.sleep(800);
		touch(app, MotionEvent.ACTION_DOWN);
		expect("SENDAPPNOTIFICATION SHOW " + app + " " + Container.instance().getApplicationManager().getAppKey(app));
		// The icon is held for a second, then the looper runs so the long-press timer's posted
		// task fires before the finger lifts.
		Thread.sleep(1000);
		shadowOf(Looper.getMainLooper()).idle();
		touch(app, MotionEvent.ACTION_UP);
		expect("SENDAPPNOTIFICATION HIDE " + app + " " + Container.instance().getApplicationManager().getAppKey(app));
		List<String> titles = new ArrayList<String>();
		for (View item : popupItems()) {
			titles.add(((TextView) item.findViewById(R.id.title)).getText().toString());
		}
		// Returned as List.toString, for example [Close, Hide], so it can be compared as one
		// string.
		return titles.toString();
	}

	private void pick(String title) {
		// Every item with a matching title is clicked. The looper then runs so the click's work is
		// done.
		for (View item : popupItems()) {
			if (title.equals(((TextView) item.findViewById(R.id.title)).getText().toString())) {
				item.performClick();
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	private List<View> popupItems() {
		ViewGroup tracks = (ViewGroup) popup().findViewById(R.id.tracks);
		List<View> items = new ArrayList<View>();
		for (int i = 0; i < tracks.getChildCount(); i++) {
			items.add(tracks.getChildAt(i));
		}
		return items;
	}

	private View popup() {
		// The most recent popup window recorded by the application's shadow. After a long press,
		// that is the app's popup.
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
	}

	private void down(int id) {
		// ACTION_DOWN at local (1, 1) with no UP, because these controls react to the press.
		activity.findViewById(id).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void tap(String app) {
		touch(app, MotionEvent.ACTION_DOWN);
		touch(app, MotionEvent.ACTION_UP);
	}

	private void touch(String app, int action) {
		int[] xy = new int[2];
		icon(app).getLocationOnScreen(xy);
		// The event goes to the tray itself, 5 px inside the icon's on-screen corner, so the tray
		// decides which icon was hit.
		activity.findViewById(R.id.app_icon_tray).dispatchTouchEvent(MotionEvent.obtain(0, 0, action, xy[0] + 5, xy[1] + 5, 0));
	}

	private LinearLayout icon(String app) {
		AppIconTray tray = (AppIconTray) activity.findViewById(R.id.app_icon_tray);
		// The tray holds shelves of icons, and each icon's tag is its app name. Returns null when
		// no icon carries the name, which tests use to see that an app is gone.
		for (int i = 0; i < tray.getChildCount(); i++) {
			LinearLayout shelf = (LinearLayout) tray.getChildAt(i);
			for (int j = 0; j < shelf.getChildCount(); j++) {
				if (app.equals(shelf.getChildAt(j).getTag())) {
					return (LinearLayout) shelf.getChildAt(j);
				}
			}
		}
		return null;
	}

	/** The tray was laid out again from the new APPLIST: the app's icon has the running background. */
	private boolean shownRunning(String app) {
		// Calls icon twice, and each call walks the tray afresh.
		return icon(app) != null && shadowOf(icon(app).getBackground()).getCreatedFromResId() == R.drawable.ranning;
	}

	private String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** The next message the stand-in received must be this one. */
	private void expect(String line) throws InterruptedException {
		// Polls in 20 ms slices for up to 5 s, running the looper between polls. On timeout got is
		// null and the assertion fails, showing the expected line.
		long end = System.currentTimeMillis() + 5000;
		String got;
		do {
			shadowOf(Looper.getMainLooper()).idle();
			got = server.received.poll(20, TimeUnit.MILLISECONDS);
		} while (got == null && System.currentTimeMillis() < end);
		assertEquals(line, got);
	}

	private void await(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 5000;
		// The condition is checked once more after the loop, so the assertion reports its value
		// after the 5 s limit.
		while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		assertTrue(condition.getAsBoolean());
	}
}
