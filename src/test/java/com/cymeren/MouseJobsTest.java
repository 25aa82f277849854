/*
 * Drives the touch mouse and the air mouse end to end. Touches and accelerometer events go into
 * the activity, and the text lines a local DesktopServer receives over the socket are checked in
 * order. connect starts that server and resets the shared screen and connection state. It then
 * fakes a connected Wi-Fi network, stores the server as the user-defined one and waits until the
 * app has connected by itself. disconnect shuts the app's connection before stopping the server.
 * sent drains everything received since its last call, so each assertion covers only its own step,
 * and option changes settings through the configuration screen.
 */
package com.cymeren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.SeekBar;

import com.cymeren.bonjour.ServerDescriptor;
import com.cymeren.desktopserver.DesktopServer;
import com.cymeren.views.MouseScreenState;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSensor;

/**
 * The touch mouse and the air mouse, against the desktop-server stand-in on
 * 127.0.0.1. Each test begins behind the licence and trial checks: the activity is created and the
 * mouse view shown with prepareMouseViewForDisplay, and the app connects on its own to the stand-in,
 * stored as the typed (user-specified) server, so that it never connects to another helper's
 * stand-in found by discovery. Touches go through the activity's window in pixels of the default
 * 320x470 display, in the start-up half screen: touchpad above y 146, scroll wheel x 130..190 from
 * y 147, buttons y 187..236.
 */
@RunWith(RobolectricTestRunner.class)
public class MouseJobsTest {

	/**
	 * Short names for the single-pointer actions passed to touch.
	 */
	private static final int DOWN = MotionEvent.ACTION_DOWN, MOVE = MotionEvent.ACTION_MOVE, UP = MotionEvent.ACTION_UP, CANCEL = MotionEvent.ACTION_CANCEL;
	/**
	 * MotionEvent pointer-down and pointer-up actions with pointer index 1 in their index bits, so
	 * they mark the second finger going down and up.
	 */
	private static final int SECOND_DOWN = 261, SECOND_UP = 262;

	/**
	 * Created fresh for each test. Its received queue holds every line the app sent to it.
	 */
	private DesktopServer server;
	private MainActivity activity;

	@Before
	public void connect() throws Exception {
		// The nanoTime suffix keeps each test's server name distinct from servers started by
		// earlier tests.
		String name = "mouse-" + System.nanoTime();
		server = new DesktopServer(0, name, "pw", "WIN");
		// The port that start returns is the one placed in the descriptor below.
		int port = server.start();
		MouseScreenState.setViewState(MouseScreenState.ViewState.KEYBOARD);
		MouseScreenState.setKeyboardState(MouseScreenState.KeyboardState.LETTER);
		MouseScreenState.setScreenSize(MouseScreenState.ScreenSize.HALF);
		// Reset so that the wait loop below sees only this test's connection, not a state left by
		// an earlier test.
		ConnectionState.state = ConnectionState.NOT_CONNECTED;
		activity = Robolectric.buildActivity(MainActivity.class).create().visible().get();
		ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Wi-Fi is reported as connected before the view is prepared, and preparing the view is
		// when the app connects.
		shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		ServerDescriptor typed = new ServerDescriptor(name, "127.0.0.1", port);
		typed.password = "pw";
		// Storing the descriptor as the user-defined server makes the automatic connect go to this
		// address and port.
		Container.instance().getServerDAO().storeUserDefinedServer(typed);
		activity.prepareMouseViewForDisplay();
		// Polls for up to 10 s, running the main looper between sleeps so the connection's posted
		// callbacks can advance the state.
		for (long end = System.currentTimeMillis() + 10000; ConnectionState.state != ConnectionState.CONNECTED && System.currentTimeMillis() < end;) {
			idle();
			Thread.sleep(20);
		}
		assertEquals(ConnectionState.CONNECTED, ConnectionState.state);
		// The greeting carries the password that was set on the descriptor.
		assertTrue(server.received.contains("CONNECT pw Android Android 2.0.3 0"));
		// The tap detection is static: a slide on the pad leaves it idle, whatever ran before.
		touch(DOWN, 100, 60);
		touch(MOVE, 110, 60);
		touch(UP, 110, 60);
		// Discards the greeting and anything the slide produced, so every test starts with an
		// empty queue.
		sent();
	}

	@After
	public void disconnect() throws Exception {
		// The app's side is closed first, then the server.
		Container.instance().getCommService().shutDown();
		server.stop();
	}

	@Test
	public void touchMouseMovesClicksAndScrolls() throws Exception {
		// One finger: the first move seeds the low-pass filter, each later one moves 40% of the way
		// to the finger, scaled by 0.9.
		touch(DOWN, 100, 60);
		for (int x = 110; x <= 130; x += 10) {
			Thread.sleep(30);
			touch(MOVE, x, 60);
		}
		touch(UP, 130, 60);
		assertEquals(Arrays.asList("MOVE 3.6 0.0 0", "MOVE 5.760001 0.0 0"), sent());

		// At y 200, inside the button strip, x 60 is the left button and x 260 the right one.
		touch(DOWN, 60, 200);
		touch(UP, 60, 200);
		touch(DOWN, 260, 200);
		touch(UP, 260, 200);
		assertEquals(Arrays.asList("CLICK L D", "CLICK L U", "CLICK R D", "CLICK R U"), sent());
		// a press that the system cancels lets the button go, and the next touch is decoded anew
		touch(DOWN, 60, 200);
		touch(CANCEL, 60, 200);
		touch(DOWN, 260, 200);
		touch(UP, 260, 200);
		assertEquals(Arrays.asList("CLICK L D", "CLICK L U", "CLICK R D", "CLICK R U"), sent());

		// x 160, y 170 lies on the scroll wheel. Each 6 px downward step is sent as a vertical
		// scroll of 6.0.
		touch(DOWN, 160, 170);
		touch(MOVE, 160, 176);
		touch(MOVE, 160, 182);
		touch(UP, 160, 182);
		assertEquals(Arrays.asList("SCROLL 0.0 6.0", "SCROLL 0.0 6.0"), sent());

		// Full screen from the menu: the buttons move down to the bottom of the screen.
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_toggle_controls));
		// After the toggle, the same left button is hit at y 400.
		touch(DOWN, 60, 400);
		touch(UP, 60, 400);
		assertEquals(Arrays.asList("CLICK L D", "CLICK L U"), sent());
	}

	@Test
	public void theLowestSamplingRateBatchesQuickMovesWithoutLosingAny() throws Exception {
		// Progress 0 on the frequency bar selects the lowest sampling rate, and the done button
		// saves it.
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_configuration));
		((SeekBar) activity.findViewById(R.id.seekbar_frequency)).setProgress(0);
		activity.findViewById(R.id.btn_options_done).performClick();
		idle();
		// one MOVE at most each 57 ms; the moves between add up into the next
		touch(DOWN, 100, 60);
		for (int x = 110; x <= 200; x += 10) {
			touch(MOVE, x, 60);
		}
		// The pause outlasts the 57 ms limit, so the last MOVE carries whatever was held back.
		Thread.sleep(100);
		touch(MOVE, 200, 60);
		touch(UP, 200, 60);
		List<String> moves = sent();
		float sum = 0;
		for (String move : moves) {
			sum += Float.parseFloat(move.split(" ")[1]);
		}
		// Fewer than ten lines shows that the moves were batched. The sum shows that no movement
		// was lost.
		assertTrue(moves.size() < 10);
		// 0.9 x the filtered travel from 110 to 191.09
		assertEquals(72.98, sum, 0.01);
	}

	@Test
	public void leftHandedSwapsTheButtons() throws Exception {
		// With left-handed on, the left-side button sends R and the right-side button sends L.
		option(R.id.checkbox_left_handed, true);
		touch(DOWN, 60, 200);
		touch(UP, 60, 200);
		touch(DOWN, 260, 200);
		touch(UP, 260, 200);
		assertEquals(Arrays.asList("CLICK R D", "CLICK R U", "CLICK L D", "CLICK L U"), sent());
		// a tap on the pad, then a tap of two fingers
		touch(DOWN, 100, 60);
		touch(UP, 100, 60);
		assertEquals(Arrays.asList("CLICK R D", "CLICK R U"), sent());
		// Waiting a full second keeps the next touch from counting as the second touch after a
		// recent tap, which would start a drag.
		Thread.sleep(1000);
		touch(DOWN, 100, 60);
		// A two-finger tap gives R in twoFingerTapRightClicksAndTheNextButtonPressClicks; with
		// left-handed on it gives L.
		touch(SECOND_DOWN, 100, 60, 200, 60);
		touch(SECOND_UP, 100, 60, 200, 60);
		touch(UP, 100, 60);
		assertEquals(Arrays.asList("CLICK L D", "CLICK L U"), sent());
	}

	@Test
	public void tapClicksAndTapThenHoldDragsOnlyWithTheTapClickOption() throws Exception {
		touch(DOWN, 100, 60);
		touch(UP, 100, 60);
		// a second touch within a second of the tap, held past 100 ms, drags: the button goes down
		// on the first move 200 ms into the drag, and up when the finger lifts
		touch(DOWN, 100, 60);
		Thread.sleep(150);
		touch(MOVE, 110, 60);
		Thread.sleep(250);
		touch(MOVE, 120, 60);
		Thread.sleep(30);
		touch(MOVE, 130, 60);
		touch(UP, 130, 60);
		assertEquals(Arrays.asList("CLICK L D", "CLICK L U", "CLICK L D", "MOVE 4.4 0.0 0", "CLICK L U"), sent());

		// With tap click off, the same tap on the pad sends nothing.
		option(R.id.checkbox_tap_click, false);
		touch(DOWN, 100, 60);
		touch(UP, 100, 60);
		assertEquals(Collections.emptyList(), sent());
	}

	@Test
	public void scrollWheelHotkeyTapZoomAfterADoublePressAndModifiers() throws Exception {
		// held 100..500 ms without moving: the hotkey tap
		touch(DOWN, 160, 170);
		Thread.sleep(200);
		touch(UP, 160, 170);
		assertEquals(Arrays.asList("HOTKEY B1"), sent());
		// pressed twice within 200 ms: the wheel zooms
		touch(DOWN, 160, 170);
		touch(UP, 160, 170);
		touch(DOWN, 160, 170);
		touch(MOVE, 160, 176);
		touch(UP, 160, 176);
		assertEquals(Arrays.asList("ZOOM 6"), sent());

		// the keyboard's CTRL goes along with the scroll
		activity.findViewById(R.id.button_1).performClick();
		Thread.sleep(600);
		touch(DOWN, 160, 170);
		touch(MOVE, 160, 176);
		touch(UP, 160, 176);
		assertEquals(Arrays.asList("SCROLL 0.0 6.0 CTRL"), sent());
	}

	@Test
	public void twoFingerTapRightClicksAndTheNextButtonPressClicks() throws Exception {
		// Both fingers go down and up in place. The press on the left button that follows is
		// decoded as a plain left click, not as part of the two-finger gesture.
		touch(DOWN, 150, 60);
		touch(SECOND_DOWN, 150, 60, 200, 60);
		touch(SECOND_UP, 150, 60, 200, 60);
		touch(UP, 150, 60);
		touch(DOWN, 60, 200);
		touch(UP, 60, 200);
		assertEquals(Arrays.asList("CLICK R D", "CLICK R U", "CLICK L D", "CLICK L U"), sent());
	}

	@Test
	public void twoFingersScrollAndPinchZoomOnlyWithTheOption() throws Exception {
		// Fingers moving apart scroll while pinch zoom is off (the first scroll step is dropped as
		// a jump) ...
		spread();
		assertEquals(Arrays.asList("SCROLL -4.0 0.0", "SCROLL -4.0 0.0"), sent());
		// ... and zoom by the change in their distance while it is on.
		option(R.id.checkbox_pinch_zoom, true);
		spread();
		assertEquals(Arrays.asList("ZOOM 8", "ZOOM 8", "ZOOM 8"), sent());
	}

	/** Two fingers 50 px apart move apart 8 px a step, ten steps; the first 100 ms no step counts. */
	private void spread() throws Exception {
		// The 150 ms pause lets the first 100 ms pass, so the moving steps that follow are
		// counted.
		touch(DOWN, 150, 60);
		touch(SECOND_DOWN, 150, 60, 200, 60);
		Thread.sleep(150);
		for (int step = 1; step <= 10; step++) {
			touch(MOVE, 150 - 4 * step, 60, 200 + 4 * step, 60);
		}
		// The second finger lifts first, then the first finger, each at its last position.
		touch(SECOND_UP, 110, 60, 240, 60);
		touch(UP, 110, 60);
	}

	@Test
	public void airMouseMovesWhileTheTriggerIsHeldAndHasButtonsAndAScrollArea() throws Exception {
		// Listening must start before the sensor events below are sent.
		Sensor accelerometer = listenToAccelerometer();
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_air_mouse));
		// The air mouse hides the battery percentage row.
		assertEquals(View.GONE, activity.findViewById(R.id.battery_percent_layout).getVisibility());
		// no trigger held: no movement
		tilt(accelerometer, 0, 1, 2);
		tilt(accelerometer, 0, 2, 2);
		assertEquals(Collections.emptyList(), sent());

		// trigger (top middle) held: after 100 ms each reading moves the cursor, inverted, by 150 x
		// the change of the readings filtered 4% a step; the first reading seeds the filter
		touch(DOWN, 140, 100);
		Thread.sleep(150);
		tilt(accelerometer, 0, 1, 2);
		tilt(accelerometer, 0, 2, 2);
		touch(UP, 140, 100);
		tilt(accelerometer, 0, 3, 2);
		// Trace: the reading x 1 seeds the filter. x 2 moves it to 1 + 0.04 × 1 = 1.04, a change
		// of 0.04. Times 150 that is 6, inverted to -6 with float rounding. The reading after the
		// trigger is released sends nothing.
		assertEquals(Arrays.asList("MOVE -5.9999943 0.0 1"), sent());

		// left and right edges are the buttons, the middle below the trigger the scroll area
		touch(DOWN, 40, 100);
		touch(UP, 40, 100);
		touch(DOWN, 260, 100);
		touch(UP, 260, 100);
		touch(DOWN, 140, 200);
		touch(MOVE, 140, 206);
		touch(UP, 140, 206);
		assertEquals(Arrays.asList("CLICK L D", "CLICK L U", "CLICK R D", "CLICK R U", "SCROLL 0.0 6.0"), sent());
		// a cancelled left press lets the button go
		touch(DOWN, 40, 100);
		touch(CANCEL, 40, 100);
		assertEquals(Arrays.asList("CLICK L D", "CLICK L U"), sent());

		// back to the touch mouse
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_air_mouse));
		// Back on the touch mouse, 140 seeds the filter and 150 gives 140 + 0.4 × 10 = 144, a step
		// of 4, which times 0.9 is the 3.6 below.
		touch(DOWN, 140, 100);
		Thread.sleep(30);
		touch(MOVE, 150, 100);
		Thread.sleep(30);
		touch(MOVE, 160, 100);
		touch(UP, 160, 100);
		assertEquals(Arrays.asList("MOVE 3.6 0.0 0"), sent());
	}

	@Test
	public void shakeTogglesFullScreenButNotTwiceWithin1200() throws Exception {
		Sensor accelerometer = listenToAccelerometer();
		// a jump of more than 15 after a still reading is a shake
		long t = System.currentTimeMillis();
		tilt(accelerometer, t, 0, 0);
		tilt(accelerometer, t + 1300, 0, 0);
		MouseScreenState.ScreenSize before = MouseScreenState.getScreenSize();
		tilt(accelerometer, t + 1350, 0, 20);
		assertNotEquals(before, MouseScreenState.getScreenSize());
		tilt(accelerometer, t + 1400, 0, 20);
		tilt(accelerometer, t + 1450, 0, 0);
		assertNotEquals(before, MouseScreenState.getScreenSize());
		tilt(accelerometer, t + 2600, 0, 0);
		tilt(accelerometer, t + 2650, 0, 20);
		assertEquals(before, MouseScreenState.getScreenSize());
	}

	/** What runApplication does behind the licence check: marks the app running and listens. */
	private Sensor listenToAccelerometer() {
		SensorManager sensors = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
		// The sensor is added to the manager before startListening, so the controller has an
		// accelerometer to register for.
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		shadowOf(sensors).addSensor(accelerometer);
		Container.instance().getApplicationManager().setAppIsRunning();
		Container.instance().getAirmouseController().startListening();
		return accelerometer;
	}

	private void tilt(Sensor accelerometer, long timestamp, float x, float y) {
		SensorManager sensors = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
		// the sensor gives its timestamps in nanoseconds
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
				.setTimestamp(timestamp * 1000000).setValues(new float[] {x, y, 9.8f}).build());
		idle();
	}

	/** Sets a checkbox on the configuration screen and saves it, as the user does. */
	private void option(int checkbox, boolean on) {
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_configuration));
		((CheckBox) activity.findViewById(checkbox)).setChecked(on);
		activity.findViewById(R.id.btn_options_done).performClick();
		idle();
	}

	/** Dispatches a touch to the window; xy holds x, y of each finger. */
	private void touch(int action, float... xy) {
		// An odd number of coordinates drops the last one, because the division rounds down.
		int fingers = xy.length / 2;
		MotionEvent.PointerProperties[] ids = new MotionEvent.PointerProperties[fingers];
		MotionEvent.PointerCoords[] at = new MotionEvent.PointerCoords[fingers];
		for (int i = 0; i < fingers; i++) {
			ids[i] = new MotionEvent.PointerProperties();
			ids[i].id = i;
			ids[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
			at[i] = new MotionEvent.PointerCoords();
			at[i].x = xy[2 * i];
			at[i].y = xy[2 * i + 1];
		}
		long now = SystemClock.uptimeMillis();
		// The event goes to the activity rather than to a view, so the window routes it by its
		// pixel position, as described in the class comment.
		activity.dispatchTouchEvent(MotionEvent.obtain(now, now, action, fingers, ids, at, 0, 0, 1, 1, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0));
		idle();
	}

	/** The lines the stand-in received until now, after half a second for the last to arrive. */
	private List<String> sent() throws InterruptedException {
		// Half a second is the allowance for the last line to cross the socket. Lines still in
		// flight after that turn up in the next call.
		Thread.sleep(500);
		idle();
		List<String> lines = new ArrayList<String>();
		// drainTo empties the queue, so the next call starts from nothing.
		server.received.drainTo(lines);
		// (other helpers' test runs that discover stand-ins on loopback may try to connect too)
		lines.removeIf(line -> line.startsWith("SWITCHMODE") || line.startsWith("CONNECT "));
		return lines;
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}
}
