/*
 * Drives MainActivity's keyboards against local DesktopServers and asserts the exact protocol
 * lines that each server receives. The connect setup resets static state, reports a connected
 * Wi-Fi and starts a WIN server stored as the typed server. It then waits until the app is
 * connected and the hotkey labels have arrived, and clears the received lines so that each test
 * sees only its own. Input enters through type, key and press, and sent drains what arrived after
 * a pause. Every server started goes into servers and is stopped after the test.
 */
package com.cymeren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.cymeren.bonjour.ServerDescriptor;
import com.cymeren.desktopserver.DesktopServer;
import com.cymeren.views.MouseScreenState;
import com.cymeren.widget.KeyBufferTextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * The keyboards, against the desktop-server stand-in on 127.0.0.1. Each test begins
 * behind the licence and trial checks: the activity is created and the mouse view shown with
 * prepareMouseViewForDisplay; the app connects on its own to the stand-in, stored as the typed
 * (user-specified) server, so that it never connects to another helper's stand-in found by
 * discovery. The soft keyboard types through the key-buffer field's input connection; device keys
 * go through the activity's window.
 */
@RunWith(RobolectricTestRunner.class)
public class KeyboardJobsTest {

	/**
	 * Every server started, the MAC one of the modifier test included; server is the first one.
	 */
	private final List<DesktopServer> servers = new ArrayList<DesktopServer>();
	private DesktopServer server;
	private MainActivity activity;

	@Before
	public void connect() throws Exception {
		MouseScreenState.setViewState(MouseScreenState.ViewState.KEYBOARD);
		MouseScreenState.setKeyboardState(MouseScreenState.KeyboardState.LETTER);
		MouseScreenState.setScreenSize(MouseScreenState.ScreenSize.HALF);
		// ConnectionState is static, so it is reset here, and the await below then waits for this
		// test's connection.
		ConnectionState.state = ConnectionState.NOT_CONNECTED;
		activity = Robolectric.buildActivity(MainActivity.class).create().visible().get();
		ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Makes the activity's ConnectivityManager report a connected Wi-Fi network.
		shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		Container.instance().getServerDAO().storeUserDefinedServer(start("WIN"));
		server = servers.get(0);
		activity.prepareMouseViewForDisplay();
		// "Copy" comes from the server, so waiting for it means the hotkey labels have arrived as
		// well as the connection.
		await(() -> ConnectionState.state == ConnectionState.CONNECTED && "Copy".equals(text(R.id.f_hotkey1)));
		assertTrue(server.received.contains("CONNECT pw Android Android 2.0.3 0"));
		// Drops the CONNECT line and the other setup lines, so sent returns only the test's own.
		server.received.clear();
	}

	@After
	public void disconnect() throws Exception {
		Container.instance().getCommService().shutDown();
		for (DesktopServer stopped : servers) stopped.stop();
	}

	@Test
	public void typingSendsEachKeyDeviceKeysAreSentAndBackIsConsumed() throws Exception {
		type("a");
		// a key with no character sends nothing
		key(KeyEvent.KEYCODE_DPAD_LEFT);
		key(KeyEvent.KEYCODE_DEL);
		key(KeyEvent.KEYCODE_ENTER);
		key(KeyEvent.KEYCODE_BACK);
		// DPAD_LEFT sends nothing and BACK is not sent; BACK must also leave the activity open.
		assertEquals(Arrays.asList("KEY -1 a", "KEY -1 BACKSPACE", "KEY -1 ENTER"), sent());
		assertFalse(activity.isFinishing());
	}

	@Test
	public void deleteOnTheEmptyFieldKeepsTheNextLetter() throws Exception {
		key(KeyEvent.KEYCODE_DEL);
		type("a");
		// Delete on the empty field is still sent, and the next letter is not swallowed.
		assertEquals(Arrays.asList("KEY -1 BACKSPACE", "KEY -1 a"), sent());
	}

	@Test
	public void backspaceIsSentAgainOnceBufferedModeIsOff() throws Exception {
		bufferedMode(true);
		type("hi");
		key(KeyEvent.KEYCODE_DEL);
		bufferedMode(false);
		key(KeyEvent.KEYCODE_DEL);
		// While buffered, the first delete only edits "hi"; only the delete after buffering is off
		// is sent. The buffered text is not sent within sent's half second.
		assertEquals(Arrays.asList("KEY -1 BACKSPACE"), sent());
	}

	@Test
	public void bufferedModeSendsTheTextOnEnter() throws Exception {
		bufferedMode(true);
		// Enter with nothing buffered is sent as the key; a backspace edits the buffered text and is
		// not sent
		key(KeyEvent.KEYCODE_ENTER);
		type("hello");
		key(KeyEvent.KEYCODE_DEL);
		key(KeyEvent.KEYCODE_ENTER);
		// "hello" less one backspace gives "KEYSTRING hell".
		assertEquals(Arrays.asList("KEY -1 ENTER", "KEYSTRING hell"), sent());
	}

	@Test
	public void bufferedModeSendsTheTextAfterThreeIdleSeconds() throws Exception {
		bufferedMode(true);
		type("abc");
		Thread.sleep(2500);
		// 2.5 s plus sent's 0.5 s pause is still short of the idle send; sent drains the queue, so
		// anything early would show here.
		assertEquals(Arrays.asList(), sent());
		await(() -> server.received.contains("KEYSTRING abc"));
	}

	private void bufferedMode(boolean on) {
		// Opens the configuration screen by calling the menu handler with a RoboMenuItem instead
		// of clicking a menu item.
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_configuration));
		((CheckBox) activity.findViewById(R.id.checkbox_key_buffer)).setChecked(on);
		activity.findViewById(R.id.btn_options_done).performClick();
		idle();
	}

	@Test
	public void modifierButtonsAddTheirNamesAndShowTheImagesOfTheServersSystem() throws Exception {
		assertEquals(R.drawable.btn_1_win_unselected, image(R.id.button_1));
		// pressed in any order, sent as CTRL, ALT, OPT, SHIFT
		activity.findViewById(R.id.button_shift).performClick();
		activity.findViewById(R.id.button_3).performClick();
		activity.findViewById(R.id.button_1).performClick();
		type("c");
		// Pressed as SHIFT, 3, 1, yet sent in the order CTRL, ALT, SHIFT.
		assertEquals(Arrays.asList("KEY -1 c CTRL+ALT+SHIFT"), sent());
		assertEquals(R.drawable.btn_1_win_selected, image(R.id.button_1));
		assertEquals(R.drawable.btn_2_win_unselected, image(R.id.button_2));

		// Connecting to a MAC server switches the images, and button 1 keeps its selected state.
		Container.instance().getCommService().initializeConnectionWithServer(start("MAC"), "pw");
		await(() -> !Container.instance().getApplicationManager().isWindows());
		assertEquals(R.drawable.btn_1_mac_selected, image(R.id.button_1));
		assertEquals(R.drawable.btn_2_mac_unselected, image(R.id.button_2));
	}

	@Test
	public void numericPadSendsDigitsAndWithShiftItsSecondTable() throws Exception {
		activity.findViewById(R.id.button_number).performClick();
		press(R.id.button_num4);
		press(R.id.button_numdot);
		press(R.id.button_numplus);
		assertEquals(Arrays.asList("KEY -1 4", "KEY -1 .", "KEY -1 +"), sent());

		// Shift switches the pad to its second table: 4 becomes LEFT, the dot becomes DELETE, and
		// plus stays plus; each is sent with SHIFT.
		activity.findViewById(R.id.button_shift).performClick();
		assertEquals(R.drawable.num_left, image(R.id.button_num4));
		press(R.id.button_num4);
		press(R.id.button_numdot);
		press(R.id.button_numplus);
		assertEquals(Arrays.asList("KEY -1 LEFT SHIFT", "KEY -1 DELETE SHIFT", "KEY -1 + SHIFT"), sent());
	}

	@Test
	public void functionKeysAndHotkeysLabelledFromTheServer() throws Exception {
		// The F screen shows four hotkeys whose labels came from the server; HK2 is sent for the
		// second.
		activity.findViewById(R.id.button_f).performClick();
		assertEquals(Arrays.asList("Copy", "Paste", "Undo", "Save"),
				Arrays.asList(text(R.id.f_hotkey1), text(R.id.f_hotkey2), text(R.id.f_hotkey3), text(R.id.f_hotkey4)));
		press(R.id.f_hotkey2);
		press(R.id.f_1);
		press(R.id.f_escape);
		press(R.id.f_pagedown);
		assertEquals(Arrays.asList("HOTKEY HK2", "KEY -1 F1", "KEY -1 ESCAPE", "KEY -1 PGDN"), sent());
	}

	/** Starts a stand-in of that system; returns it as the app stores a typed server. */
	private ServerDescriptor start(String os) throws Exception {
		// The system and nanoTime make the name unique for each server.
		String name = "keys-" + os + "-" + System.nanoTime();
		DesktopServer started = new DesktopServer(0, name, "pw", os);
		ServerDescriptor descriptor = new ServerDescriptor(name, "127.0.0.1", started.start());
		// The password goes with the descriptor and matches the server's "pw".
		descriptor.password = "pw";
		servers.add(started);
		return descriptor;
	}

	/** Text from the soft keyboard, committed through the key-buffer field's input connection. */
	private void type(String text) {
		KeyBufferTextView field = Container.instance().getViewContainer().getMainMouseView().getKeyBufferTextView();
		// With a cursor position of 1 the cursor lands after the text, as with a soft keyboard.
		field.onCreateInputConnection(new EditorInfo()).commitText(text, 1);
		idle();
	}

	/** A device key pressed and released, through the window. */
	private void key(int code) {
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
		idle();
	}

	/** A finger on an on-screen key; the number pad sends from a pool thread, so each gets a moment. */
	private void press(int id) throws InterruptedException {
		activity.findViewById(id).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		idle();
		// Gives the pool thread 50 ms to send before the next key.
		Thread.sleep(50);
	}

	private int image(int id) {
		idle();
		return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	private String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** The lines the stand-in received until now, after half a second for the last to arrive. */
	private List<String> sent() throws InterruptedException {
		// Waits half a second so that the last line can arrive.
		Thread.sleep(500);
		idle();
		List<String> lines = new ArrayList<String>();
		// drainTo empties the queue into the list, so each call returns only lines that arrived
		// after the last call.
		server.received.drainTo(lines);
		// (other helpers' test runs that discover stand-ins on loopback may try to connect too)
		lines.removeIf(line -> line.startsWith("CONNECT "));
		return lines;
	}

	private static void await(BooleanSupplier condition) throws InterruptedException {
		// Polls for at most 10 s, every 20 ms, running the main looper each time.
		for (long end = System.currentTimeMillis() + 10000; !condition.getAsBoolean() && System.currentTimeMillis() < end;) {
			idle();
			Thread.sleep(20);
		}
		assertTrue(condition.getAsBoolean());
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}
}
