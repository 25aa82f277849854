/*
 * Finds a desktop server (the user-typed one, the last connected one or a discovered one), opens
 * one TCP connection to it and keeps it until it drops. Every connect first closes the previous
 * connection, then installs the new socket under the object's lock, starts a reader for it and
 * queues the connect message. startConnectionWatchdog is a separate call made once connected, and
 * serverAlive must be called on each keepalive. End of stream, a read error or keepalive silence
 * all lead to connectionLost, which reports to the delegate once per socket; shutDown and a new
 * connect close the connection without reporting.
 */
package com.cymeren.network;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;

import com.cymeren.ConnectionState;
import com.cymeren.Container;
import com.cymeren.bonjour.ServerDescriptor;
import com.cymeren.bonjour.ServiceLocationException;
import com.cymeren.pref.Options;
import com.cymeren.pref.ServerDAO;
import com.cymeren.protocol.IncomingMessageHandler;
import com.cymeren.protocol.messages.outgoing.MessageFactory;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * TCP client for the desktop server, one connection at a time. A reading thread hands every chunk
 * to the IncomingMessageHandler, a single writer thread sends in order, and the watchdog closes
 * the connection when the server's keepalives stop.
 */
public class CommunicationService {

	/**
	 * The server sends a keepalive ("1") every couple of seconds, so this is several missed ones.
	 */
	static final int KEEPALIVE_TIMEOUT_MS = 10000;
	private static final int CONNECT_TIMEOUT_MS = 5000;
	private static final int READ_BUFFER_SIZE = 4096;
	private static final int WAKE_ON_LAN_PORT = 9;

	/**
	 * The watchdog's limit; only tests change it.
	 */
	long keepaliveTimeout = KEEPALIVE_TIMEOUT_MS;

	private IncomingMessageHandler handler;
	private CommunicationServiceDelegate delegate;
	/**
	 * A single thread, so sends go out in the order sendData was called and callers never block on
	 * network writes.
	 */
	private final ExecutorService writer = Executors.newSingleThreadExecutor();
	private WifiManager.MulticastLock multicastLock;

	/**
	 * The live connection, or null. A reader or watchdog whose socket is no longer this one was
	 * closed on purpose and tells nobody.
	 */
	private volatile Socket socket;
	private ServerDescriptor lastConnectedServer;
	private Thread watchdog;
	/**
	 * Written by serverAlive and read by the watchdog thread.
	 */
	private volatile long lastKeepalive;

	public void setHandler(IncomingMessageHandler handler) {
		this.handler = handler;
	}

	public void setDelegate(CommunicationServiceDelegate delegate) {
		this.delegate = delegate;
	}

	public void initializeConnectionWithServerThrowsException(ServerDescriptor server, String password) throws IOException {
		System.out.println("Connecting to " + server);
		// Closing first means that even a failed attempt leaves no old connection open; the old
		// reader reports nothing, because its socket is no longer current.
		closeConnection();
		final Socket s = new Socket();
		try {
			// Blocks for up to 5 seconds. A refused or unreachable address throws here, and the
			// socket is closed before the exception is passed on.
			s.connect(new InetSocketAddress(server.inetAddress, server.port), CONNECT_TIMEOUT_MS);
		} catch (IOException e) {
			s.close();
			throw e;
		}
		// ServerDAO hands back null for a server without a stored password.
		server.password = (password == null) ? "" : password;
		// Closed again under the lock because another connect may have installed a socket while
		// this one was connecting; the last caller to get here wins.
		synchronized (this) {
			closeConnection();
			socket = s;
			lastConnectedServer = server;
		}
		// The reader gets this socket rather than the field, so when it ends it can tell whether
		// it was still the current connection.
		new Thread(new Runnable() {
			public void run() {
				read(s);
			}
		}, "CommunicationReader").start();
		sendData(MessageFactory.createConnectMessage(server.password));
	}

	public void initializeConnectionWithServer(ServerDescriptor server, String password) {
		if (!connect(server, password)) {
			delegate.onErrorInitializingServerConnection();
		}
	}

	private boolean connect(ServerDescriptor server, String password) {
		try {
			initializeConnectionWithServerThrowsException(server, password);
			return true;
		} catch (Exception e) {
			System.out.println("Can't connect to " + server + ": " + e);
			return false;
		}
	}

	public ServerDescriptor getLastConnectedServer() {
		return lastConnectedServer;
	}

	public boolean isConnected() {
		return socket != null;
	}

	public String getCurrentlyConnectedIPAddress() {
		Socket s = socket;
		return (s == null) ? null : s.getInetAddress().getHostAddress();
	}

	/**
	 * The socket is read once, here. A send queued just before a close writes to the closed socket
	 * and only logs the error.
	 */
	public void sendData(final String data) {
		final Socket s = socket;
		if (s == null) {
			System.out.println("Not connected, dropping: " + data);
			return;
		}
		writer.execute(new Runnable() {
			public void run() {
				try {
					OutputStream out = s.getOutputStream();
					out.write(data.getBytes("UTF-8"));
					out.flush();
				} catch (IOException e) {
					System.out.println("Could not send data: " + e.getMessage());
				}
			}
		});
	}

	public void shutDown() {
		System.out.println("Shutting down the connection");
		closeConnection();
	}

	/**
	 * Closing the socket makes the reader's blocked read throw, so the reader ends. Interrupting
	 * the watchdog wakes it from its sleep; it then finds its socket gone and stops.
	 */
	private synchronized void closeConnection() {
		if (socket != null) {
			try {
				socket.close();
			} catch (IOException e) {
				System.out.println(e.getMessage());
			}
			socket = null;
		}
		if (watchdog != null) {
			// A watchdog that gave up goes on to tell the delegate, so it does not interrupt itself.
			if (watchdog != Thread.currentThread()) {
				watchdog.interrupt();
			}
			watchdog = null;
		}
	}

	/**
	 * Each chunk is whatever one read returned, up to 4096 chars, so it can hold part of a message
	 * or several messages. The handler runs on this reader thread.
	 */
	private void read(Socket s) {
		try {
			Reader in = new InputStreamReader(s.getInputStream(), "UTF-8");
			char[] buffer = new char[READ_BUFFER_SIZE];
			int count;
			while ((count = in.read(buffer)) != -1) {
				handler.handleData(new String(buffer, 0, count));
			}
			System.out.println("The server closed the connection");
		} catch (IOException e) {
			System.out.println("Read error: " + e.getMessage());
		} finally {
			connectionLost(s);
		}
	}

	private void connectionLost(Socket s) {
		// The check and the close share the lock, so when the reader and the watchdog both give up
		// on the same socket, only the first one reports.
		synchronized (this) {
			if (s != socket) {
				return;
			}
			closeConnection();
		}
		System.out.println("Connection lost");
		// MainActivity reconnects only once the state no longer says connected.
		ConnectionState.state = ConnectionState.NOT_CONNECTED;
		delegate.onConnectionLost();
	}

	public void serverAlive() {
		lastKeepalive = System.currentTimeMillis();
	}

	public synchronized void startConnectionWatchdog() {
		final Socket s = socket;
		if (s == null || watchdog != null) {
			return;
		}
		// Reset so that a stale time from an earlier connection does not trip the new watchdog at
		// once.
		lastKeepalive = System.currentTimeMillis();
		watchdog = new Thread(new Runnable() {
			public void run() {
				while (s == socket) {
					// Sleeps only until the deadline set by the latest keepalive. With the last
					// keepalive at 0 ms and now at 3000, it sleeps 7000; if a keepalive came at
					// 5000, the next wait is 5000 instead of giving up.
					long wait = lastKeepalive + keepaliveTimeout - System.currentTimeMillis();
					if (wait <= 0) {
						System.out.println("No keepalive from the server for " + keepaliveTimeout + " ms");
						connectionLost(s);
						return;
					}
					try {
						Thread.sleep(wait);
					} catch (InterruptedException e) {
					}
				}
			}
		}, "ConnectionWatchdog");
		watchdog.start();
	}

	public void connectToUserSpecifiedServer() {
		ServerDescriptor server = Container.instance().getServerDAO().getUserDefinedServer();
		if (server == null || !connect(server, server.password)) {
			delegate.onCantConnectToUserSpecifiedServer();
		}
	}

	public void connectToLastConnectedServer() {
		ServerDescriptor server = Container.instance().getServerDAO().getLastConnectedServer();
		if (server == null) {
			// With no server remembered, this falls back to the general search, which tries the
			// user-defined server first.
			initializeConnections(false);
		} else if (!connect(server, server.password)) {
			sendAutoWakeWOL(server, true);
			delegate.onErrorInitializingServerConnection();
		}
	}

	/**
	 * A retry skips the user-specified server and goes straight to discovery.
	 */
	public void initializeConnections(boolean retry) {
		ServerDAO serverDAO = Container.instance().getServerDAO();
		if (!retry && serverDAO.getUserDefinedServer() != null) {
			connectToUserSpecifiedServer();
			return;
		}
		List<ServerDescriptor> servers;
		try {
			servers = Container.instance().getLocator().findCymeRenServers();
		} catch (ServiceLocationException e) {
			servers = new ArrayList<ServerDescriptor>();
		}
		serverDAO.storeBonjourDiscoveredServers(servers);

		// One server is taken as it is; of several, only the last connected one.
		int index = servers.size() == 1 ? 0 : servers.indexOf(serverDAO.getLastConnectedServer());
		// indexOf depends on ServerDescriptor equality. With three servers and the remembered one
		// second, index is 1 and it connects; an absent or null remembered server gives -1. An
		// empty list also gives -1, which is why emptiness is tested first.
		if (servers.isEmpty()) {
			delegate.onNoServersDetected();
		} else if (index == -1) {
			delegate.onMultipleServersDetected();
		} else {
			ServerDescriptor server = servers.get(index);
			initializeConnectionWithServer(server, serverDAO.getPassword(server.serverName));
		}
	}

	public void sendAutoWakeWOL(final ServerDescriptor server, boolean auto) {
		// Nothing is sent without a MAC. Automatic sends also need the auto-wake option on, while
		// a manual send (auto false) ignores that option.
		if (server.mac == null || (auto && !Container.instance().getOptions().getBoolean(Options.AUTO_WAKE, Options.AUTO_WAKE_DEFAULT))) {
			return;
		}
		Container.instance().getThreadPoolExecutor().execute(new Runnable() {
			public void run() {
				try {
					// Separators are stripped, so 00:1A:2B:3C:4D:5E becomes 001A2B3C4D5E. A MAC
					// with fewer than 12 hex digits makes substring throw, and that is only
					// logged.
					String hex = server.mac.replaceAll("[^0-9a-fA-F]", "");
					byte[] packet = new byte[6 + 16 * 6];
					for (int i = 0; i < packet.length; i++) {
						// The packet is 6 bytes of 0xFF, then the MAC's 6 bytes 16 times, 102
						// bytes in all. i % 6 picks the MAC byte: i = 6 takes hex digits 0 and 1,
						// i = 11 takes digits 10 and 11, and i = 12 starts over.
						packet[i] = (i < 6) ? (byte) 0xFF : (byte) Integer.parseInt(hex.substring((i % 6) * 2, (i % 6) * 2 + 2), 16);
					}
					DatagramSocket udp = new DatagramSocket();
					udp.setBroadcast(true);
					udp.send(new DatagramPacket(packet, packet.length, getWifiBroadcastAddress(), WAKE_ON_LAN_PORT));
					udp.close();
					System.out.println("Wake-on-LAN sent to " + server.mac);
				} catch (Exception e) {
					System.out.println("Could not send Wake-on-LAN to " + server.mac + ": " + e);
				}
			}
		});
	}

	/**
	 * DhcpInfo holds the address bytes lowest first.
	 */
	private InetAddress getWifiBroadcastAddress() throws IOException {
		DhcpInfo dhcp = getWifiManager().getDhcpInfo();
		int broadcast = (dhcp.ipAddress & dhcp.netmask) | ~dhcp.netmask;
		byte[] quads = new byte[4];
		for (int i = 0; i < 4; i++) {
			quads[i] = (byte) (broadcast >> (i * 8));
		}
		return InetAddress.getByAddress(quads);
	}

	private WifiManager getWifiManager() {
		return (WifiManager) Container.instance().getActivity().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
	}

	public boolean isWifiConnected(WifiManager wifiManager) {
		return wifiManager.isWifiEnabled() && wifiManager.getConnectionInfo() != null
				&& wifiManager.getConnectionInfo().getNetworkId() != -1;
	}

	/**
	 * Held while JmDNS runs, which is created again now and then, so a held lock is kept.
	 */
	public synchronized void acquireMulticastLock() {
		if (multicastLock == null) {
			multicastLock = getWifiManager().createMulticastLock("CymerenMulticastLock");
		}
		// A MulticastLock counts acquires by default, so acquiring only when not held keeps a
		// single release enough.
		if (!multicastLock.isHeld()) {
			multicastLock.acquire();
		}
	}

	public synchronized void releaseMulticastLock() {
		if (multicastLock != null && multicastLock.isHeld()) {
			multicastLock.release();
		}
	}
}
