// Stand-in for the desktop server (the real one drives the computer; not rebuilt here): see the class comment.
package com.cymeren.desktopserver;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;
import javax.jmdns.JmDNS;
import javax.jmdns.ServiceInfo;

/**
 * Stands in for the desktop server that the phone remotes. The real one drives the computer's mouse
 * and keyboard; that is not rebuilt here. This one listens on 127.0.0.1, registers
 * _mobileremote._tcp.local. with a JmDNS on 127.0.0.1 under its machine name, answers CONNECT,
 * sends the apps, icons, hotkeys and media key labels of desktop-server-data.properties and a
 * keepalive, answers program actions, and prints (and queues in received) each message it gets,
 * fields split by spaces.
 * Arguments: port machine-name password [WIN|MAC] (an empty password accepts any).
 * Standard input: drop (closes the connections), mute / unmute (keepalives), quit.
 */
public class DesktopServer {
	static final String EOR = "\u001e", EOT = "\u0004", EOU = "\u001f", EOG = "\u001d";
	static final String SERVICE_TYPE = "_mobileremote._tcp.local.";
	static final String DATA_FILE = "stubs/desktop-server/desktop-server-data.properties";
	static final long KEEPALIVE_MS = 2000;

	/** Each received message as printed, e.g. "CLICK L D". */
	public final BlockingQueue<String> received = new LinkedBlockingQueue<String>();
	private final int port;
	private final String name, password, osId;
	private final Properties data = new Properties();
	/** name, app key, SWITCHMODE type, window titles (";" between) */
	private final List<String[]> apps = new ArrayList<String[]>();
	/** app key -> pid of the apps that run */
	private final Map<String, String> pids = new ConcurrentHashMap<String, String>();
	private final List<Client> clients = new CopyOnWriteArrayList<Client>();
	private volatile boolean keepalives = true;
	private ServerSocket serverSocket;
	private JmDNS jmdns;
	private ScheduledExecutorService timer;

	public DesktopServer(int port, String name, String password, String osId) throws IOException {
		this.port = port;
		this.name = name;
		this.password = password;
		this.osId = osId;
		try (InputStream in = new FileInputStream(DATA_FILE)) {
			data.load(in);
		}
		for (int i = 1; data.getProperty("app." + i) != null; i++) {
			apps.add(data.getProperty("app." + i).split("\\|", -1));
		}
	}

	/** Listens (port 0 takes a free one), registers the service and returns the port. */
	public int start() throws IOException {
		serverSocket = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
		daemon(new Runnable() {
			public void run() {
				try {
					while (true) {
						Client client = new Client(serverSocket.accept());
						clients.add(client);
						daemon(client);
					}
				} catch (IOException e) {
					// closed by stop()
				}
			}
		});
		timer = Executors.newSingleThreadScheduledExecutor();
		timer.scheduleAtFixedRate(new Runnable() {
			public void run() {
				for (Client client : clients) {
					if (keepalives && client.connected) client.send("1");
				}
			}
		}, KEEPALIVE_MS, KEEPALIVE_MS, TimeUnit.MILLISECONDS);
		jmdns = JmDNS.create(InetAddress.getByName("127.0.0.1"), name);
		jmdns.registerService(ServiceInfo.create(SERVICE_TYPE, name, serverSocket.getLocalPort(), "desktop server stand-in"));
		System.out.println(name + " (" + osId + ") listening on 127.0.0.1:" + serverSocket.getLocalPort());
		return serverSocket.getLocalPort();
	}

	public void stop() throws IOException {
		jmdns.close();
		serverSocket.close();
		timer.shutdownNow();
		dropConnections();
	}

	public void dropConnections() {
		for (Client client : clients) client.close();
	}

	public void setKeepalives(boolean on) {
		keepalives = on;
	}

	private void handle(Client client, String message) {
		String line = String.join(" ", message.split(EOR));
		System.out.println(line);
		received.add(line);
		String[] f = message.split(EOR, -1);
		if (f[0].equals("CONNECT")) {
			if (password.isEmpty() || password.equals(f[1])) {
				byte[] h = java.nio.ByteBuffer.allocate(4).putInt(name.hashCode()).array();
				client.send("CONNECTED", "YES", osId, name, "Connected to " + name, String.format("02:00:%02X:%02X:%02X:%02X", h[0], h[1], h[2], h[3]));
				client.connected = true;
				sendAppList(client);
				StringBuilder icons = new StringBuilder();
				for (String[] app : apps) icons.append(icons.length() > 0 ? EOG : "").append(app[0] + EOU + app[1] + EOU + icon(app[0]));
				client.send("APPICON", icons.toString());
				client.send(("HOTKEYS|" + data.getProperty("hotkeys")).split("\\|"));
				client.send(("MEDIACUSTOMKEYS|" + data.getProperty("mediacustomkeys")).split("\\|"));
			} else {
				client.send("CONNECTED", "NO", osId, name, "Incorrect password");
			}
		} else if (f[0].equals("SENDPROGRAMACTION") && client.connected) {
			// RUN names the app by its key, the other actions by pid, name and kind
			String[] app = find(f[1].equals("RUN") ? f[2] : f[3]);
			if (app == null) return;
			if (f[1].equals("RUN") || f[1].equals("SWITCH")) {
				pids.putIfAbsent(app[1], String.valueOf(1000 + apps.indexOf(app)));
				client.send("SWITCHMODE", app[2], app[0], pids.get(app[1]));
				sendAppList(client);
			} else if ((f[1].equals("CLOSE") || f[1].equals("HIDE")) && f[4].equals("0")) {
				String[] windows = app[3].split(";");
				StringBuilder body = new StringBuilder();
				for (int i = 0; i < windows.length; i++) body.append(i > 0 ? EOG : "").append(windows[i] + EOU + (100 * apps.indexOf(app) + 100 + i));
				if (windows.length > 1) {
					client.send("APPWINDOWLIST", f[1], body.toString());
				} else if (f[1].equals("CLOSE")) {
					pids.remove(app[1]);
					sendAppList(client);
				}
			}
		}
	}

	private String[] find(String keyOrName) {
		for (String[] app : apps) {
			if (app[0].equals(keyOrName) || app[1].equals(keyOrName)) return app;
		}
		return null;
	}

	private void sendAppList(Client client) {
		StringBuilder list = new StringBuilder();
		for (String[] app : apps) {
			String pid = pids.get(app[1]);
			list.append(list.length() > 0 ? EOG : "").append(app[0] + EOU + (pid != null ? "1" : "0") + EOU + app[1] + EOU + (pid != null ? pid : "0"));
		}
		client.send("APPLIST", list.toString());
	}

	/** A 32x32 PNG in a colour of the name, base64. */
	private static String icon(String appName) {
		BufferedImage image = new BufferedImage(32, 32, BufferedImage.TYPE_INT_ARGB);
		Graphics g = image.getGraphics();
		g.setColor(new Color(appName.hashCode() | 0xff000000));
		g.fillRoundRect(2, 2, 28, 28, 8, 8);
		g.dispose();
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		try {
			ImageIO.write(image, "png", png);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		return Base64.getEncoder().encodeToString(png.toByteArray());
	}

	private static void daemon(Runnable runnable) {
		Thread thread = new Thread(runnable, "desktop-server");
		thread.setDaemon(true);
		thread.start();
	}

	private class Client implements Runnable {
		final Socket socket;
		volatile boolean connected;

		Client(Socket socket) {
			this.socket = socket;
		}

		public void run() {
			System.out.println("phone connected from " + socket.getRemoteSocketAddress());
			StringBuilder message = new StringBuilder();
			try {
				Reader in = new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8);
				for (int c; (c = in.read()) != -1;) {
					if (c == EOT.charAt(0)) {
						handle(this, message.toString());
						message.setLength(0);
					} else {
						message.append((char) c);
					}
				}
			} catch (IOException e) {
				// dropped
			}
			close();
			System.out.println("connection closed");
		}

		synchronized void send(String... fields) {
			String text = String.join(" ", fields).replace(EOU, "/").replace(EOG, "; ");
			if (!text.equals("1")) System.out.println("sent " + text.substring(0, Math.min(100, text.length())));
			try {
				socket.getOutputStream().write((String.join(EOR, fields) + EOT).getBytes(StandardCharsets.UTF_8));
				socket.getOutputStream().flush();
			} catch (IOException e) {
				close();
			}
		}

		void close() {
			clients.remove(this);
			connected = false;
			try {
				socket.close();
			} catch (IOException e) {
				// already closed
			}
		}
	}

	public static void main(String[] args) throws Exception {
		DesktopServer server = new DesktopServer(Integer.parseInt(args[0]), args[1], args.length > 2 ? args[2] : "", args.length > 3 ? args[3] : "WIN");
		server.start();
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		String line;
		while ((line = in.readLine()) != null) {
			if (line.trim().equals("drop")) server.dropConnections();
			else if (line.trim().equals("mute")) server.setKeepalives(false);
			else if (line.trim().equals("unmute")) server.setKeepalives(true);
			else if (line.trim().equals("quit")) break;
			System.out.println("> " + line.trim());
		}
		if (line == null) Thread.sleep(Long.MAX_VALUE); // no console: serve until killed
		server.stop();
	}
}
