/*
 * Drives MainActivity end to end under Robolectric against DesktopServer instances on loopback
 * ports, covering discovery, connect, password prompts, the servers screen and connection loss.
 * Each test resets the static run state, starts its servers and opens the activity through create,
 * discover and showMouseView. It then waits with await for results produced by real network
 * threads, running main-looper tasks one at a time in between. After each test the connection, the
 * activity and the servers are all shut down.
 */
package com.cymeren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.cymeren.bonjour.ServerDescriptor;
import com.cymeren.bonjour.ServiceLocationException;
import com.cymeren.desktopserver.DesktopServer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/**
 * Discovery and connect, the servers screen, and connection loss, against the desktop-server
 * stand-in on 127.0.0.1. Each run begins behind the licence and trial checks: the activity is
 * created (not resumed) and the mouse view shown with prepareMouseViewForDisplay, as the ad
 * screen's Quit does; the network runs on real threads.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ConnectJobsTest {

	/**
	 * Every server started, so that stopServers can stop them all.
	 */
	private final List<DesktopServer> servers = new ArrayList<DesktopServer>();
	/** The port of the server started last. */
	private int port;
	private ActivityController<MainActivity> controller;
	private MainActivity activity;

	@Before
	public void firstRun() {
		// These fields are static and outlive a test, so each test starts as a fresh first run in
		// the foreground with no connection.
		RunState.FIRST_RUN = true;
		RunState.APP_IN_BACKGROUND = false;
		RunState.appEnteredBackgroundTime = -1;
		ConnectionState.state = ConnectionState.NOT_CONNECTED;
	}

	/** Destroying the activity also stops its discovery and closes its JmDNS. */
	@After
	public void stopServers() throws Exception {
		// Shutting down first closes the socket without reporting, so the reader's exit after
		// destroy reaches no delegate.
		Container.instance().getCommService().shutDown();
		if (controller != null) controller.destroy();
		for (DesktopServer server : servers) server.stop();
	}

	/** Machine names are unique: mDNS on loopback is shared with other runs. */
	private static String name(String name) {
		return name + "-" + Long.toHexString(System.nanoTime());
	}

	private DesktopServer server(String name, String password) throws Exception {
		DesktopServer server = new DesktopServer(0, name, password, "WIN");
		// start returns the port it listens on, which the typed-address tests use.
		port = server.start();
		servers.add(server);
		return server;
	}

	private void create() {
		controller = Robolectric.buildActivity(MainActivity.class).create().visible();
		activity = controller.get();
		ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Marks Wi-Fi as connected in the shadow ConnectivityManager before the mouse view shows.
		shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
	}

	private void showMouseView() {
		activity.prepareMouseViewForDisplay();
		idle();
	}

	private void open(String... names) throws InterruptedException {
		// Servers are discovered before the mouse view shows, so the app's first search already
		// finds them.
		create();
		discover(names);
		showMouseView();
	}

	/**
	 * Opens with the named server stored as last connected, so that the app goes to it whatever
	 * other servers share the loopback mDNS.
	 */
	private void openRemembering(String name, String... others) throws InterruptedException {
		create();
		Container.instance().getServerDAO().storeLastConnectedServer(new ServerDescriptor(name, "127.0.0.1", 1));
		// The others first, then the remembered one, so all are listed before the app searches.
		discover(others);
		discover(name);
		showMouseView();
	}

	/** Waits until the app's discovery lists the named servers: a new service takes a moment. */
	private void discover(String... names) throws InterruptedException {
		// With no names this holds at once, since containsAll of an empty list is true; a failed
		// search is simply tried again.
		await("discovery", () -> {
			List<String> found = new ArrayList<String>();
			try {
				for (ServerDescriptor server : Container.instance().getLocator().findCymeRenServers()) found.add(server.serverName);
			} catch (ServiceLocationException e) {
				return false;
			}
			return found.containsAll(Arrays.asList(names));
		});
	}

	private static void idle() {
		// Runs every main-looper task that is due now.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper one task at a time, so that a message shown only briefly is seen. */
	private static void await(String what, BooleanSupplier condition) throws InterruptedException {
		// The work comes from real network threads, so the condition is polled against wall-clock
		// time with a 25-second limit; an idle looper sleeps 20 ms instead of spinning.
		long deadline = System.currentTimeMillis() + 25000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > deadline) fail("timed out waiting for " + what);
			if (shadowOf(Looper.getMainLooper()).isIdle()) {
				Thread.sleep(20);
			} else {
				shadowOf(Looper.getMainLooper()).runOneTask();
			}
		}
	}

	/** Waits for the next message the server receives that starts with prefix. */
	private static String received(DesktopServer server, String prefix) throws InterruptedException {
		String[] line = { null };
		await(prefix, () -> {
			// Drains the whole queue, so unmatched messages are lost and, of several matches, the
			// last is returned.
			for (String next; (next = server.received.poll()) != null;) {
				if (next.startsWith(prefix)) line[0] = next;
			}
			return line[0] != null;
		});
		return line[0];
	}

	private AlertDialog dialog(String what, BooleanSupplier shown) throws InterruptedException {
		// Requires the latest dialog to be showing and to pass the test's own check, so an older
		// dialog is not taken for the one awaited.
		await(what, () -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing() && shown.getAsBoolean());
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static String message() {
		// String.valueOf turns a missing message into the text null, which matches no expected
		// message.
		return String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}

	private View mouseView() {
		return Container.instance().getViewContainer().getMainMouseView().getContentView();
	}

	/** Whether a popup message with this text is on screen. */
	private boolean shows(String text) {
		// The window manager's views include popup windows, which is where MessageAction's texts
		// appear.
		for (View view : ((ShadowWindowManagerImpl) Shadow.extract(activity.getWindowManager())).getViews()) {
			if (hasText(view, text)) return true;
		}
		return false;
	}

	private static boolean hasText(View view, String text) {
		if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return true;
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			if (hasText(((ViewGroup) view).getChildAt(i), text)) return true;
		}
		return false;
	}

	/** The colour at the centre of the online/offline indicator, drawn at the layout's top centre. */
	private int indicatorColour() {
		View view = mouseView();
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		int size = activity.getResources().getDrawable(R.drawable.online).getIntrinsicHeight();
		// y = 4 plus half the indicator's height hits its centre, because it is drawn 4 pixels
		// below the top; an indicator 20 high gives y = 14.
		return bitmap.getPixel(view.getWidth() / 2, 4 + size / 2);
	}

	private int drawableColour(int id) {
		// Draws the drawable alone at 24 by 24 and samples its centre, for comparison with the
		// indicator's centre pixel.
		Bitmap bitmap = Bitmap.createBitmap(24, 24, Bitmap.Config.ARGB_8888);
		android.graphics.drawable.Drawable drawable = activity.getResources().getDrawable(id);
		drawable.setBounds(0, 0, 24, 24);
		drawable.draw(new Canvas(bitmap));
		return bitmap.getPixel(12, 12);
	}

	/** Also lets the "Connected!" message time out, so that the next connect shows it anew. */
	private void awaitConnected() throws InterruptedException {
		await("Connected!", () -> ConnectionState.state == ConnectionState.CONNECTED && shows("Connected!"));
		assertEquals(drawableColour(R.drawable.online), indicatorColour());
		// Three seconds of looper time outlasts the two-second message, so its timed dismiss runs.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertTrue(!shows("Connected!"));
	}

	@Test
	public void findsTheServerConnectsAndRemembersIt() throws Exception {
		String name = name("Desk");
		DesktopServer server = server(name, "");
		open(name);

		// With an empty password, the connect message has two spaces after CONNECT.
		assertEquals("CONNECT  Android Android " + ApplicationProperties.getApplicationProperties().getProperty("version") + " 0",
				received(server, "CONNECT"));
		awaitConnected();
		// The MAC may be stored after the connected state shows, so it gets its own wait.
		await("MAC stored", () -> Container.instance().getServerDAO().getLastConnectedServer() != null
				&& Container.instance().getServerDAO().getLastConnectedServer().mac != null);
		ServerDescriptor last = Container.instance().getServerDAO().getLastConnectedServer();
		assertEquals(name, last.serverName);
		assertEquals("127.0.0.1", last.inetAddress);
		assertTrue(last.mac.matches("02:00(:[0-9A-F]{2}){4}"));
		assertEquals(last.mac, Container.instance().getServerDAO().getMacAddress(name));
	}

	@Test
	public void noServerShowsTheTroubleshootingDialog() throws Exception {
		// No server is started, so the app's search should find none and show the troubleshooting
		// dialog.
		open();

		dialog("troubleshooting", () -> message().equals(activity.getString(R.string.lost_connection_troubleshooting)));
		assertEquals(activity.getString(R.string.lost_connection_troubleshooting_title),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		assertEquals(ConnectionState.NOT_CONNECTED, ConnectionState.state);
	}

	@Test
	public void wrongPasswordAsksForItAndTheRightOneConnects() throws Exception {
		String name = name("Locked");
		// the stored servers' separators may be in a password
		DesktopServer server = server(name, "se^cr~et");
		openRemembering(name);

		// The remembered server was stored without a password, so the first attempt is refused;
		// confirming that leads to the password prompt.
		AlertDialog incorrect = dialog("incorrect password", () -> message().equals("Incorrect Password"));
		incorrect.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AlertDialog ask = dialog("password", () -> message().equals(activity.getString(R.string.enter_password)));
		((EditText) shadowOf(ask).getView()).setText("se^cr~et");
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

		// The typed password follows CONNECT and a space.
		assertTrue(received(server, "CONNECT se^cr~et").startsWith("CONNECT se^cr~et "));
		awaitConnected();
		await("password stored", () -> "se^cr~et".equals(Container.instance().getServerDAO().getPassword(name)));
	}

	@Test
	public void ofTwoServersTheLastConnectedIsChosen() throws Exception {
		String otherName = name("Other");
		DesktopServer other = server(otherName, "");
		String name = name("Last");
		DesktopServer last = server(name, "");
		// The other server is discovered too, so the choice can only come from the remembered
		// name.
		openRemembering(name, otherName);

		received(last, "CONNECT");
		awaitConnected();
		assertEquals(name, Container.instance().getCommService().getLastConnectedServer().serverName);
		assertNull(other.received.poll());
	}

	@Test
	public void ofTwoUnknownServersThePickedOneConnects() throws Exception {
		String first = name("First");
		String second = name("Second");
		server(first, "");
		DesktopServer picked = server(second, "");
		open(first, second);

		// The server picker is told apart from other dialogs by having a list of items.
		AlertDialog select = dialog("select server", () -> shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems() != null);
		assertEquals(activity.getString(R.string.select_server), shadowOf(select).getTitle().toString());
		List<String> items = new ArrayList<String>();
		for (CharSequence item : shadowOf(select).getItems()) items.add(item.toString());
		assertTrue(items.contains(first));
		shadowOf(select).clickOnItem(items.indexOf(second));

		received(picked, "CONNECT");
		awaitConnected();
		assertEquals(second, Container.instance().getServerDAO().getLastConnectedServer().serverName);
	}

	private View serverRow(String name) {
		return shadowOf((ListView) activity.findViewById(R.id.serverListView)).findItemContainingText(name);
	}

	private void showServers() {
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_servers));
		idle();
	}

	@Test
	public void serversScreenConnectsToTheTouchedRowAndChecksIt() throws Exception {
		String first = name("RowA");
		String second = name("RowB");
		server(first, "");
		DesktopServer touched = server(second, "");
		open(first, second);
		// Both servers are unknown, so the picker shows first; it is left open while the servers
		// screen is used.
		dialog("select server", () -> true);

		showServers();
		assertEquals(View.GONE, serverRow(second).findViewById(R.id.serverItemCheckmark).getVisibility());
		serverRow(second).performClick();
		received(touched, "CONNECT");
		awaitConnected();
		// Touching a row also returns to the mouse view.
		assertSame(Container.instance().getViewContainer().getMainMouseView(), Container.instance().getViewManager().getCurrentView());

		// the checkmark goes by address, and here every server is on 127.0.0.1
		showServers();
		assertEquals(View.VISIBLE, serverRow(second).findViewById(R.id.serverItemCheckmark).getVisibility());
	}

	private static Set<Thread> refreshers() {
		Set<Thread> threads = new HashSet<Thread>(Thread.getAllStackTraces().keySet());
		// Keeps only the servers screen's refresh threads, picked out by their name.
		threads.removeIf(thread -> !thread.getName().equals("ServerViewRefresher"));
		return threads;
	}

	@Test
	public void theServersScreenRefreshesWithOneThreadAndItsOwnWifiStateAfterARestart() throws Exception {
		create();
		showServers();
		// the activity is made anew
		ActivityController<MainActivity> first = controller;
		Set<Thread> before = refreshers();
		// A second activity plays the restart; the refreshers it starts are the new ones kept in
		// reopened.
		create();
		showServers();
		Set<Thread> reopened = refreshers();
		reopened.removeAll(before);
		// Leaving and reopening the screen should end the refreshers from the earlier showing.
		Container.instance().getViewManager().showMainMouseView();
		showServers();

		TextView wifiLabel = (TextView) activity.findViewById(R.id.wifi_label);
		// The label first shows no Wi-Fi, then follows the network-state broadcast.
		await("no Wi-Fi", () -> activity.getString(R.string.no_active_wifi_connection).equals(wifiLabel.getText().toString()));
		WifiInfo connection = ShadowWifiInfo.newInstance();
		shadowOf(connection).setNetworkId(1);
		WifiManager wifi = (WifiManager) activity.getSystemService(Context.WIFI_SERVICE);
		wifi.setWifiEnabled(true);
		shadowOf(wifi).setConnectionInfo(connection);
		activity.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION));
		await("Wi-Fi", () -> activity.getString(R.string.active_wifi_connection).equals(wifiLabel.getText().toString()));

		// the refresher of the screen's first showing stops within its 5 s sleep
		Thread.sleep(5500);
		reopened.retainAll(refreshers());
		assertEquals(Collections.emptySet(), reopened);
		// The first activity is destroyed here, since stopServers destroys only the current
		// controller.
		first.destroy();
	}

	private void typeServer(String ip, String port) {
		((EditText) activity.findViewById(R.id.ipEditText)).setText(ip);
		((EditText) activity.findViewById(R.id.portEditText)).setText(port);
		// Clicking servers_quit submits the typed address.
		activity.findViewById(R.id.servers_quit).performClick();
		idle();
	}

	@Test
	public void typedAddressIsStoredAndConnectedAndClearForgetsIt() throws Exception {
		open();
		dialog("no servers", () -> true);
		// The server starts only after the first search found nothing, so only the typed address
		// reaches it.
		server(name("Typed"), "");

		showServers();
		typeServer("127.0.0.1", String.valueOf(port));
		ServerDescriptor typed = Container.instance().getServerDAO().getUserDefinedServer();
		// The typed server's text form repeats the address before the port.
		assertEquals("127.0.0.1:127.0.0.1:" + port, typed.toString());
		awaitConnected();

		showServers();
		assertEquals("127.0.0.1", ((TextView) activity.findViewById(R.id.currentlyConnectedIP)).getText().toString());
		activity.findViewById(R.id.server_clear).performClick();
		assertEquals("", ((EditText) activity.findViewById(R.id.ipEditText)).getText().toString());
		assertNull(Container.instance().getServerDAO().getUserDefinedServer());
	}

	@Test
	public void portFieldShowsAFiveDigitPort() {
		create();
		showServers();
		EditText port = (EditText) activity.findViewById(R.id.portEditText);
		port.setText("36915");
		idle();
		// All five digits must fit inside the field's padding.
		assertTrue(port.getPaint().measureText("36915") <= port.getWidth() - port.getCompoundPaddingLeft() - port.getCompoundPaddingRight());
	}

	@Test
	public void typedAddressErrors() throws Exception {
		open();
		dialog("no servers", () -> true);
		showServers();

		typeServer("127.0.0.1", "");
		assertEquals("You must enter an IP address and Port", ShadowToast.getTextOfLatestToast());
		// A port far above 65535 is rejected, and nothing is stored.
		typeServer("127.0.0.1", "99999999999");
		assertEquals("Invalid Port", ShadowToast.getTextOfLatestToast());
		assertNull(Container.instance().getServerDAO().getUserDefinedServer());

		// Opening and closing a socket gives a local port where nothing listens, so the connect is
		// refused.
		java.net.ServerSocket closed = new java.net.ServerSocket(0);
		closed.close();
		typeServer("127.0.0.1", String.valueOf(closed.getLocalPort()));
		dialog("can't connect", () -> message().equals(activity.getString(R.string.cannot_find_a_server)));
	}

	@Test
	public void droppedConnectionReconnectsToTheLastServer() throws Exception {
		String name = name("Drop");
		DesktopServer server = server(name, "");
		openRemembering(name);
		received(server, "CONNECT");
		awaitConnected();

		// The reader sees end of stream, so the app reports the loss and reconnects.
		server.dropConnections();
		await("Connecting...", () -> shows("Connecting..."));
		received(server, "CONNECT");
		awaitConnected();
	}

	@Test
	public void silentServerIsTakenAsLostAndReconnected() throws Exception {
		String name = name("Mute");
		DesktopServer server = server(name, "");
		openRemembering(name);
		received(server, "CONNECT");
		awaitConnected();

		// With no keepalives the watchdog gives up after 10 seconds, within await's 25-second
		// limit.
		server.setKeepalives(false);
		await("Connecting...", () -> shows("Connecting..."));
		// Turned back on before the reconnect, so the new connection is kept alive.
		server.setKeepalives(true);
		received(server, "CONNECT");
		awaitConnected();
	}

	@Test
	public void pauseClosesTheConnectionAndComingBackReconnects() throws Exception {
		String name = name("Pause");
		DesktopServer server = server(name, "");
		openRemembering(name);
		received(server, "CONNECT");
		awaitConnected();

		// Pausing closes the connection; showing the mouse view again starts the reconnect.
		controller.pause();
		assertTrue(!Container.instance().getCommService().isConnected());
		showMouseView();
		received(server, "CONNECT");
		awaitConnected();
	}
}
