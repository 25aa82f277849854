/*
 * Exercises CommunicationService over real TCP on the loopback interface, with a ServerSocket
 * playing the desktop end. setUp creates MainActivity only as far as onCreate so that the
 * Container exists, takes its CommService and installs a delegate whose connection-lost and
 * can't-connect callbacks increment counters the tests poll. connect starts a client connection
 * and accepts it on the server side, returning the socket through which a test reads what the
 * phone sent and writes replies built with MessageFactory's separators. Because the service reacts
 * on its own threads, assertions about those reactions go through waitFor, which polls for up to
 * five seconds.
 */
package com.cymeren.network;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;

import com.cymeren.Container;
import com.cymeren.MainActivity;
import com.cymeren.bonjour.ServerDescriptor;
import com.cymeren.pref.Options;
import com.cymeren.protocol.messages.outgoing.MessageFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

/**
 * The protocol client against a desktop server played by a ServerSocket on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class CommunicationServiceTest {

	/**
	 * Separators as the tests use them: EOR between fields, EOU between the parts of one list
	 * entry, and EOT at the end of each message.
	 */
	private static final String EOR = MessageFactory.EOR;
	private static final String EOT = MessageFactory.EOT;
	private static final String EOU = MessageFactory.EOU;

	/**
	 * Atomic because the delegate callbacks arrive on the service's threads while the test thread
	 * reads the counts.
	 */
	private final AtomicInteger lost = new AtomicInteger();
	private final AtomicInteger cantConnect = new AtomicInteger();
	private ServerSocket desktop;
	private CommunicationService comm;

	@Before
	public void setUp() throws Exception {
		// onCreate builds the Container; the licence check in onResume is never reached.
		Robolectric.buildActivity(MainActivity.class).create();
		comm = Container.instance().getCommService();
		comm.setDelegate(new CommunicationServiceDelegate() {
			public void onConnectionLost() { lost.incrementAndGet(); }
			public void onMultipleServersDetected() { }
			public void onNoServersDetected() { }
			public void onErrorInitializingServerConnection() { }
			public void onCantConnectToUserSpecifiedServer() { cantConnect.incrementAndGet(); }
		});
		// Port 0 lets the system pick a free port, and a backlog of 5 lets the phone's connect
		// finish before accept is called.
		desktop = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
	}

	@After
	public void tearDown() throws Exception {
		// shutDown runs first so the service closes its own connection and stops its threads
		// before the listening socket goes away.
		comm.shutDown();
		desktop.close();
	}

	private Socket connect(String password) throws Exception {
		// The connection is queued in the server's backlog, so accept below returns it; the 5 s
		// timeouts turn a missing connection or a silent phone into a failure instead of a hang.
		comm.initializeConnectionWithServerThrowsException(
				new ServerDescriptor("desk", "127.0.0.1", desktop.getLocalPort()), password);
		desktop.setSoTimeout(5000);
		Socket phone = desktop.accept();
		phone.setSoTimeout(5000);
		return phone;
	}

	private static byte[] readBytes(Socket phone, int count) throws Exception {
		byte[] data = new byte[count];
		InputStream in = phone.getInputStream();
		// A single read may return fewer bytes than asked, so it loops until count bytes have
		// arrived; -1 means the phone closed early.
		for (int n = 0; n < count; ) {
			int r = in.read(data, n, count - n);
			if (r == -1) fail("stream ended after " + n + " bytes");
			n += r;
		}
		return data;
	}

	/** Skips what the phone wrote (its CONNECT may or may not have gone out) up to the end of the stream. */
	private static void assertClosedByPhone(Socket phone) throws Exception {
		// Reads until end of stream, which comes only when the phone closes its side; the 5 s read
		// timeout set in connect makes a socket left open fail with a timeout.
		while (phone.getInputStream().read() != -1) {
		}
	}

	private static void send(Socket phone, String message) throws Exception {
		OutputStream out = phone.getOutputStream();
		out.write(message.getBytes("UTF-8"));
		out.flush();
	}

	private static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// Polls every 20 ms and fails once 5 s have passed without the condition holding.
		long deadline = System.currentTimeMillis() + 5000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > deadline) fail("timed out");
			Thread.sleep(20);
		}
	}

	@Test
	public void connectSendsConnectMessageFirstAndThenDataInOrder() throws Exception {
		Socket phone = connect("secret");
		comm.sendData(MessageFactory.createZoom(3));
		comm.sendData(MessageFactory.createZoom(-4));

		// The phone must send its CONNECT message before anything else and keep the order of
		// sendData calls, so the whole stream is compared byte for byte.
		byte[] expected = (MessageFactory.createConnectMessage("secret") + MessageFactory.createZoom(3)
				+ MessageFactory.createZoom(-4)).getBytes("UTF-8");
		assertArrayEquals(expected, readBytes(phone, expected.length));
		assertTrue(comm.isConnected());
		assertEquals("127.0.0.1", comm.getCurrentlyConnectedIPAddress());
		assertEquals("desk", comm.getLastConnectedServer().serverName);
		assertEquals("secret", comm.getLastConnectedServer().password);
	}

	@Test
	public void connectedReplyReachesApplicationManager() throws Exception {
		Socket phone = connect("pw");
		// split in two writes, the way TCP may hand it over
		send(phone, "CONNECTED" + EOR + "YES" + EOR + "WIN" + EOR + "desk");
		send(phone, EOR + "Connected to desk" + EOR + "02:00:0A:0B:0C:0D" + EOT);

		// The MAC is the reply's last field and WIN sets the Windows flag; both are applied on
		// another thread, so the test polls for them together.
		waitFor(() -> {
			ServerDescriptor stored = Container.instance().getServerDAO().getLastConnectedServer();
			return stored != null && "02:00:0A:0B:0C:0D".equals(stored.mac)
					&& Container.instance().getApplicationManager().isWindows();
		});
		// The password given to connect is saved under the server name from the reply.
		assertEquals("pw", Container.instance().getServerDAO().getPassword("desk"));
	}

	@Test
	public void emptyListsParseAndAMessageThatFailsIsNotKeptForTheNextConnection() throws Exception {
		Socket phone = connect("pw");
		// One APPLIST entry with four parts separated by EOU gives an app list of size 1.
		send(phone, "APPLIST" + EOR + "Calc" + EOU + "0" + EOU + "calc.exe.key" + EOU + "0" + EOT);
		waitFor(() -> Container.instance().getApplicationManager().getAppList().size() == 1);
		// no windows and no apps: the empty last field is dropped
		send(phone, "APPWINDOWLIST" + EOR + "SHOW" + EOR + EOT + "APPLIST" + EOR + EOT);
		// Both empty messages must parse; an empty APPLIST clears the earlier entry.
		waitFor(() -> Container.instance().getApplicationManager().getAppList().isEmpty());
		assertTrue(Container.instance().getAppTrayController().getCurrentWindowList().entries.isEmpty());
		// No message so far has failed to parse, so the connection is still up.
		assertEquals(0, lost.get());

		// HOTKEYS without its captions fails to parse, which ends the connection
		send(phone, "HOTKEYS" + EOR + "Copy" + EOT);
		waitFor(() -> lost.get() == 1);
		// A new connection must start reading afresh: its CONNECTED reply, with a MAC unlike the
		// earlier one, has to parse and be stored.
		phone = connect("pw");
		send(phone, "CONNECTED" + EOR + "YES" + EOR + "WIN" + EOR + "desk" + EOR + "Connected to desk" + EOR + "02:00:0A:0B:0C:0E" + EOT);
		waitFor(() -> Container.instance().getServerDAO().getLastConnectedServer() != null
				&& "02:00:0A:0B:0C:0E".equals(Container.instance().getServerDAO().getLastConnectedServer().mac));
	}

	@Test
	public void serverClosingTheSocketReportsConnectionLost() throws Exception {
		// Closing the accepted socket at once gives the phone end of stream, which it reports as
		// one lost connection and after which its address and connected state are cleared.
		connect("").close();

		waitFor(() -> lost.get() == 1);
		assertFalse(comm.isConnected());
		assertEquals(null, comm.getCurrentlyConnectedIPAddress());
	}

	@Test
	public void shutDownAndReconnectDoNotReportConnectionLost() throws Exception {
		Socket first = connect("");
		// A second connect replaces the first, so the first socket reaches end of stream.
		Socket second = connect("");
		assertClosedByPhone(first);
		// Reading the second CONNECT in full shows that the second connection is live before
		// shutDown is called.
		readBytes(second, MessageFactory.createConnectMessage("").length());
		comm.shutDown();
		assertClosedByPhone(second);

		// The pause gives any late callback from the closed connections time to arrive before the
		// count is checked.
		Thread.sleep(300);
		assertEquals(0, lost.get());
		assertFalse(comm.isConnected());
	}

	@Test
	public void watchdogDropsTheConnectionOnlyWhenKeepalivesStop() throws Exception {
		// With a 600 ms timeout, keepalives every 100 ms for about 1.2 s must keep resetting the
		// watchdog; a single timeout would outlast them.
		comm.keepaliveTimeout = 600;
		Socket phone = connect("");
		comm.startConnectionWatchdog();
		// The count of exactly 1 below also shows that this second call did not start a second
		// watchdog.
		comm.startConnectionWatchdog(); // one watchdog per connection
		for (int i = 0; i < 12; i++) {
			send(phone, "1" + EOT);
			Thread.sleep(100);
		}
		assertEquals(0, lost.get());
		assertTrue(comm.isConnected());

		waitFor(() -> lost.get() > 0);
		// The wait after the first report gives a second watchdog time to report too, if one were
		// running.
		Thread.sleep(300);
		assertEquals(1, lost.get());
		assertFalse(comm.isConnected());
		assertClosedByPhone(phone);
	}

	@Test
	public void failedUserSpecifiedServerIsReported() throws Exception {
		// The port is closed before connecting, so the attempt is refused.
		int closedPort = desktop.getLocalPort();
		desktop.close();
		Container.instance().getServerDAO().storeUserDefinedServer(
				new ServerDescriptor("127.0.0.1", "127.0.0.1", closedPort));

		// The delegate is called before this call returns, since the count is checked at once
		// without polling.
		comm.initializeConnections(false);

		assertEquals(1, cantConnect.get());
		assertFalse(comm.isConnected());
	}

	@Test
	public void wakeOnLanSendsMagicPacketToWifiBroadcastAddress() throws Exception {
		Context app = Container.instance().getActivity().getApplicationContext();
		DhcpInfo dhcp = new DhcpInfo();
		// With this address and mask, the broadcast address of the Wi-Fi network lies on the
		// loopback network, where the socket below can receive the packet.
		dhcp.ipAddress = 0x0100007F; // 127.0.0.1, lowest byte first
		dhcp.netmask = 0x000000FF; // 255.0.0.0
		shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setDhcpInfo(dhcp);
		// Auto wake is off, so the first call, which asks for an auto wake, must send nothing; the
		// second call sends one packet.
		Container.instance().getOptions().edit().putBoolean(Options.AUTO_WAKE, false).commit();
		ServerDescriptor server = new ServerDescriptor("desk", "127.0.0.1", 1, "02:00:0a:0b:0c:0d");

		DatagramSocket udp = new DatagramSocket(null);
		// Reuse lets the bind to port 9 succeed even when another socket has just used that port.
		udp.setReuseAddress(true);
		udp.bind(new InetSocketAddress("0.0.0.0", 9));
		try {
			udp.setSoTimeout(5000);
			comm.sendAutoWakeWOL(server, true); // auto wake is off: nothing
			comm.sendAutoWakeWOL(server, false);
			DatagramPacket packet = new DatagramPacket(new byte[200], 200);
			udp.receive(packet);

			byte[] expected = new byte[102];
			byte[] mac = { 0x02, 0x00, 0x0a, 0x0b, 0x0c, 0x0d };
			// The packet is 6 bytes of 0xFF followed by the MAC 16 times: 6 + 16 × 6 = 102; for
			// example index 6 holds mac[0] and index 11 holds mac[5].
			for (int i = 0; i < 102; i++) expected[i] = i < 6 ? (byte) 0xFF : mac[i % 6];
			assertEquals(102, packet.getLength());
			assertArrayEquals(expected, java.util.Arrays.copyOf(packet.getData(), 102));
			// A shorter timeout is enough to show that no second packet follows.
			udp.setSoTimeout(500);
			try {
				udp.receive(packet);
				fail("a second packet came");
			} catch (SocketTimeoutException expectedTimeout) {
			}
		} finally {
			udp.close();
		}
	}
}
