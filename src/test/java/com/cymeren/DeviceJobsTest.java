/*
 * Drives MainActivity under Robolectric through the device features: wake-on-LAN, the battery
 * image, screen dimming, the stay-awake lock, sounds and orientation. Each test starts from
 * showMainView, which fixes the static MouseScreenState, builds a visible activity and shows the
 * main mouse view. Tests that need a server start a DesktopServer on a free loopback port and give
 * the shadow Wi-Fi loopback DHCP info, so that wake broadcasts reach a socket bound to port 9.
 * Options are changed as a user changes them, through the configuration screen in saveOption.
 * Background work is awaited by polling while the main looper runs.
 */
package com.cymeren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import com.cymeren.bonjour.ServerDescriptor;
import com.cymeren.bonjour.ServiceLocationException;
import com.cymeren.desktopserver.DesktopServer;
import com.cymeren.views.MouseScreenState;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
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
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSensor;

/**
 * The wake screen (against the desktop-server stand-in on 127.0.0.1) and the battery
 * indicator, sleep and proximity, sounds and orientation, begun behind the licence check: the main
 * view is shown through the view manager.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceJobsTest {

	/**
	 * Set by startServer and replaced in reconnectAfterTheServerMoved; it stays null in tests that
	 * start no server, which disconnect checks.
	 */
	private DesktopServer server;
	private MainActivity activity;
	/**
	 * Made unique with nanoTime so that stored servers and discovery results from other runs on
	 * loopback never match. wakeReachesAServerTypedOnTheServersScreen reassigns it, and the
	 * helpers read this field afterwards.
	 */
	private String name = "device-" + System.nanoTime();

	@Before
	public void showMainView() {
		// MouseScreenState is static and outlives a test in the same JVM, so it is set before the
		// activity is built to give every test the same layout.
		MouseScreenState.setViewState(MouseScreenState.ViewState.KEYBOARD);
		MouseScreenState.setScreenSize(MouseScreenState.ScreenSize.HALF);
		activity = Robolectric.buildActivity(MainActivity.class).create().visible().get();
		Container.instance().getViewManager().showMainMouseView();
		// Runs the tasks posted to the main looper so that the view switch is finished before a
		// test touches views.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@After
	public void disconnect() {
		Container.instance().getCommService().shutDown();
		// Copied into a final local so the thread stops this test's server even if the field
		// changes later.
		final DesktopServer stopping = server;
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

	/** Connects to a new stand-in and waits until the phone has stored it with its MAC. */
	private void connect() throws Exception {
		int port = startServer("secret");
		Container.instance().getCommService().initializeConnectionWithServer(new ServerDescriptor(name, "127.0.0.1", port), "secret");
		// The MAC is read only from the stored server, so waiting for it both confirms the
		// handshake and makes the MAC available to the wake tests.
		await(() -> Container.instance().getServerDAO().getMacAddress(name) != null);
	}

	/** Starts a stand-in on a Wi-Fi of 127.0.0.1/255.0.0.0; returns its port. */
	private int startServer(String password) throws Exception {
		// Port 0 lets the server take a free port, which start returns.
		server = new DesktopServer(0, name, password, "WIN");
		DhcpInfo dhcp = new DhcpInfo();
		dhcp.ipAddress = 0x0100007f;
		dhcp.netmask = 0x000000ff;
		// The app's own WifiManager is reached through the application context, so the app reads
		// this DHCP info.
		shadowOf((WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE)).setDhcpInfo(dhcp);
		return server.start();
	}

	@Test
	public void wakeScreenSendsTheMagicPacketToTheWifiBroadcastAddress() throws Exception {
		connect();
		String mac = Container.instance().getServerDAO().getMacAddress(name);
		AlertDialog dialog = touchServerOnWakeScreen();
		// Item 0 of the server's dialog wakes it; removeTakesTheServerOffTheWakeList uses item 1.
		assertEquals("Wake", shadowOf(dialog).getItems()[0]);
		// The socket is bound before the click, so the datagram cannot arrive before anyone
		// listens.
		try (DatagramSocket socket = listenOnPort9()) {
			shadowOf(dialog).clickOnItem(0);
			assertTrue(wakes(socket, mac, 5000));
		}
	}

	@Test
	public void wakeReachesAServerTypedOnTheServersScreen() throws Exception {
		int port = startServer("");
		// Password "" matches the empty password this server was started with. Quitting the
		// servers screen with an address and a port typed makes the app connect there.
		shadowOf(activity).clickMenuItem(R.id.menu_servers);
		((EditText) activity.findViewById(R.id.ipEditText)).setText("127.0.0.1");
		((EditText) activity.findViewById(R.id.portEditText)).setText(String.valueOf(port));
		activity.findViewById(R.id.servers_quit).performClick();
		// a typed server goes by its address
		name = "127.0.0.1";
		await(() -> Container.instance().getServerDAO().getMacAddress(name) != null);
		String mac = Container.instance().getServerDAO().getMacAddress(name);
		AlertDialog dialog = touchServerOnWakeScreen();
		try (DatagramSocket socket = listenOnPort9()) {
			shadowOf(dialog).clickOnItem(0);
			assertTrue(wakes(socket, mac, 5000));
		}
	}

	@Test
	public void removeTakesTheServerOffTheWakeList() throws Exception {
		connect();
		AlertDialog dialog = touchServerOnWakeScreen();
		// Removing must empty both the visible list and the DAO's connected servers.
		shadowOf(dialog).clickOnItem(1);
		assertEquals(0, ((ListView) activity.findViewById(R.id.wakeListView)).getAdapter().getCount());
		assertTrue(Container.instance().getServerDAO().getConnectedToServers().isEmpty());
	}

	@Test
	public void autoWakeOnAFailedReconnectOnlyWhileTheOptionIsOn() throws Exception {
		connect();
		try (DatagramSocket socket = listenOnPort9()) {
			// The same socket serves both rounds; wakes only accepts a matching packet inside its
			// own window.
			saveOption(R.id.checkbox_auto_wake, false);
			assertFalse(reconnectAfterTheServerMoved(socket));
			saveOption(R.id.checkbox_auto_wake, true);
			assertTrue(reconnectAfterTheServerMoved(socket));
		}
	}

	/**
	 * The server comes back on another port: the reconnect to the stored one fails, then discovery
	 * finds it again (by name, among any others on loopback) and the phone connects. Tells whether
	 * the server was woken meanwhile.
	 */
	private boolean reconnectAfterTheServerMoved(DatagramSocket socket) throws Exception {
		String mac = Container.instance().getServerDAO().getMacAddress(name);
		// The comm service is shut down before the old server stops. The new one keeps the name
		// and the password but gets another port, so the stored address is stale and the reconnect
		// to it fails.
		Container.instance().getCommService().shutDown();
		server.stop();
		server = new DesktopServer(0, name, "secret", "WIN");
		int port = server.start();
		await(() -> discovered().equals("[" + name + ":127.0.0.1:" + port + "]"));
		Container.instance().getCommService().connectToLastConnectedServer();
		// The one-second window opens right after the reconnect call, so it covers the failed
		// attempt.
		boolean woken = wakes(socket, mac, 1000);
		// In both rounds the phone must end up connected through discovery before returning, so
		// the next round starts connected.
		await(() -> server.received.contains("CONNECT secret Android Android 2.0.3 0"));
		return woken;
	}

	/** What the phone's discovery sees of the stand-in now. */
	private String discovered() {
		List<ServerDescriptor> found = new ArrayList<ServerDescriptor>();
		try {
			// Only entries with this test's name count. A ServiceLocationException is printed and
			// leaves "[]", so await keeps polling.
			for (ServerDescriptor server : Container.instance().getLocator().findCymeRenServers()) {
				if (server.serverName.equals(name)) {
					found.add(server);
				}
			}
		} catch (ServiceLocationException e) {
			e.printStackTrace();
		}
		return found.toString();
	}

	@Test
	public void batteryBroadcastsPickOneOfFiveImages() {
		int[] levels = {90, 70, 50, 30, 10};
		int[] images = {R.drawable.battery_100, R.drawable.battery_80, R.drawable.battery_60, R.drawable.battery_40, R.drawable.battery_20};
		for (int i = 0; i < levels.length; i++) {
			// The level and the scale are doubled (180 of 200 and so on), so only their ratio
			// picks the image: 90% gives battery_100, 70% battery_80, 50% battery_60, 30%
			// battery_40 and 10% battery_20.
			Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, levels[i] * 2).putExtra(BatteryManager.EXTRA_SCALE, 200);
			Container.instance().getBatteryManager().onReceive(activity, battery);
			assertEquals(images[i], shadowOf(activity.findViewById(R.id.battery_percent).getBackground()).getCreatedFromResId());
		}
	}

	@Test
	public void screenDimsAfterInactivityOnlyWhileTheOptionIsOnAndWakesOnMovement() throws Exception {
		// After 5.5 idle seconds with dimming off, the brightness is still -1, the window's
		// override-none value.
		Thread.sleep(5500);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(-1f, brightness(), 0);
		// With this option on, another 5.5 idle seconds lower the brightness to 0.005.
		saveOption(R.id.checkbox_proximity_sensor, true);
		Thread.sleep(5500);
		await(() -> brightness() == 0.005f);
		SensorManager sensors = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
		// The accelerometer is added to the shadow manager before startListening, so the
		// controller finds a sensor to listen on.
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		shadowOf(sensors).addSensor(accelerometer);
		Container.instance().getAirmouseController().startListening();
		// Two readings 0.1 s apart (timestamps in nanoseconds), with x and y moved by about 2 and
		// 3; the movement must restore -1.
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer).setTimestamp(1000000000L).setValues(new float[] {0.1f, 0.1f, 9.8f}).build());
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer).setTimestamp(1100000000L).setValues(new float[] {2f, 3f, 9.8f}).build());
		await(() -> brightness() == -1f);
	}

	@Test
	public void resetBringsADimmedScreenBackToFullBrightness() {
		Container.instance().getWakeManager().goToSleep();
		shadowOf(Looper.getMainLooper()).idle();
		// shownBrightness reads the attributes held by the view root, so this checks what reached
		// the window manager and not just the window.
		assertEquals(0.005f, shownBrightness(), 0);
		// what runApplication does first on every resume
		Container.instance().getWakeManager().reset();
		assertEquals(-1f, shownBrightness(), 0);
	}

	@Test
	public void theStayAwakeLockIsHeldUnlessTheScreenMaySleep() {
		// The lock is held by default; turning the sleep option on must release it.
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
		saveOption(R.id.checkbox_sleep, true);
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
	}

	@Test
	public void soundsPlayOnlyWhileTheSoundOptionIsOn() throws Exception {
		// Sound is on at first, so toggling the controls plays swipe2.
		shadowOf(activity).clickMenuItem(R.id.menu_toggle_controls);
		assertTrue(shadowOf(soundPool()).wasResourcePlayed(R.raw.swipe2));
		// Clears the record so that the second check sees only plays after the option is turned
		// off.
		shadowOf(soundPool()).clearPlayed();
		saveOption(R.id.checkbox_sound, false);
		shadowOf(activity).clickMenuItem(R.id.menu_toggle_controls);
		assertFalse(shadowOf(soundPool()).wasResourcePlayed(R.raw.swipe2));
	}

	@Test
	public void landscapeShowsTheLandscapeMouseAndForceVerticalLocksPortrait() {
		Container.instance().getApplicationManager().setAppIsRunning();
		RunState.APP_IN_BACKGROUND = false;
		Configuration landscape = new Configuration(activity.getResources().getConfiguration());
		landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
		activity.onConfigurationChanged(landscape);
		// Landscape gives the mouse view the landscape_mouse background and hides the keyboard
		// control and the battery.
		assertEquals(R.drawable.landscape_mouse, shadowOf(Container.instance().getViewContainer().getMainMouseView().getContentView().getBackground()).getCreatedFromResId());
		assertEquals(View.GONE, activity.findViewById(R.id.keyboard_control).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.battery_percent).getVisibility());
		landscape.orientation = Configuration.ORIENTATION_PORTRAIT;
		activity.onConfigurationChanged(landscape);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.keyboard_control).getVisibility());
		// Force vertical locks portrait; turning it off returns the activity to unspecified.
		saveOption(R.id.checkbox_force_vertical, true);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
		saveOption(R.id.checkbox_force_vertical, false);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.getRequestedOrientation());
		RunState.APP_IN_BACKGROUND = true;
	}

	private void saveOption(int checkbox, boolean on) {
		// Opens the configuration screen; Done saves the checkbox, and idle applies what it posts.
		shadowOf(activity).clickMenuItem(R.id.menu_configuration);
		((CheckBox) activity.findViewById(checkbox)).setChecked(on);
		activity.findViewById(R.id.btn_options_done).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private AlertDialog touchServerOnWakeScreen() {
		shadowOf(activity).clickMenuItem(R.id.menu_wake);
		ListView list = (ListView) activity.findViewById(R.id.wakeListView);
		// Lays out the list so that its item views exist and can be found by text.
		shadowOf(list).populateItems();
		// A single ACTION_DOWN at (1,1) on the item with this test's name brings up the dialog.
		shadowOf(list).findItemContainingText(name).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		shadowOf(Looper.getMainLooper()).idle();
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private DatagramSocket listenOnPort9() throws Exception {
		// Created unbound so that SO_REUSEADDR can be set before binding, letting runs on the same
		// host share port 9.
		DatagramSocket socket = new DatagramSocket(null);
		socket.setReuseAddress(true);
		socket.bind(new InetSocketAddress(9));
		return socket;
	}

	/** Whether the magic packet for mac (6 x FF, then mac 16 times) comes within ms; other datagrams are skipped. */
	private boolean wakes(DatagramSocket socket, String mac, int ms) throws Exception {
		// 6 bytes of 0xFF plus 16 copies of the 6-byte MAC: 6 + 96 = 102.
		byte[] magic = new byte[102];
		for (int i = 0; i < magic.length; i++) {
			// Because the prefix is 6 long, i % 6 lines up with the MAC: i = 6 takes octet 0, i =
			// 11 octet 5, and i = 12 octet 0 again. Each octet is parsed as hex.
			magic[i] = (byte) (i < 6 ? 0xff : Integer.parseInt(mac.split(":")[i % 6], 16));
		}
		long end = System.currentTimeMillis() + ms;
		while (System.currentTimeMillis() < end) {
			DatagramPacket packet = new DatagramPacket(new byte[200], 200);
			// The timeout is whatever remains of the window, but at least 1, because 0 would block
			// with no limit.
			socket.setSoTimeout((int) Math.max(1, end - System.currentTimeMillis()));
			try {
				socket.receive(packet);
			} catch (SocketTimeoutException e) {
				return false;
			}
			// Only the received length is compared; any other datagram is skipped and the loop
			// reads again until the window ends.
			if (Arrays.equals(magic, Arrays.copyOf(packet.getData(), packet.getLength()))) {
				return true;
			}
		}
		return false;
	}

	private float brightness() {
		// The brightness asked of the window; -1 is the default, with no override.
		return activity.getWindow().getAttributes().screenBrightness;
	}

	/** The brightness that the window manager was given last. */
	private float shownBrightness() {
		return activity.getWindow().getDecorView().getViewRootImpl().mWindowAttributes.screenBrightness;
	}

	private android.media.SoundPool soundPool() throws Exception {
		// Reads the sound player's private soundPool field so that its shadow can report which
		// sounds were played.
		java.lang.reflect.Field field = Container.instance().getSoundPlayer().getClass().getDeclaredField("soundPool");
		field.setAccessible(true);
		return (android.media.SoundPool) field.get(Container.instance().getSoundPlayer());
	}

	private void await(BooleanSupplier condition) throws InterruptedException {
		// Polls for at most 15 s, every 100 ms, running the main looper each time so that posted
		// UI work lands.
		long end = System.currentTimeMillis() + 15000;
		while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(100);
		}
		// Fails the test if the condition is still false when time runs out.
		assertTrue(condition.getAsBoolean());
	}
}
