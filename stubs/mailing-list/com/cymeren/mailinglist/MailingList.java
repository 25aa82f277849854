// Stand-in for the vendor's mailing-list web service on 127.0.0.1, for tests: see the class comment.
package com.cymeren.mailinglist;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

/**
 * Stands in for the vendor's mailing-list web service (https://remote-vendor.example/serverapp/)
 * on 127.0.0.1. It serves HTTPS with the self-signed certificate in mailing-list.p12 beside this
 * folder's sources (CN and DNS name remote-vendor.example, store password "changeit"), and
 * records each sign-up (MOD=LOG_EMAIL) with its Email and UID. Clients reach it by mapping the
 * host name to 127.0.0.1 (the file "hosts" here, for -Djdk.net.hosts.file) and trusting the
 * certificate (-Djavax.net.ssl.trustStore=stubs/mailing-list/mailing-list.p12).
 */
public class MailingList {
	public static final String KEYSTORE = "stubs/mailing-list/mailing-list.p12";
	public static final String KEYSTORE_PASSWORD = "changeit";

	/** Each sign-up, e.g. "Email=me@example.org UID=1234" (the values URL-decoded). */
	public final BlockingQueue<String> signUps = new LinkedBlockingQueue<String>();
	private final int port;
	private HttpsServer server;

	/** The client names no port, so it connects to 443. */
	public MailingList(int port) {
		this.port = port;
	}

	public int start() throws Exception {
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(KEYSTORE)) {
			keyStore.load(in, KEYSTORE_PASSWORD.toCharArray());
		}
		KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keyManagers.init(keyStore, KEYSTORE_PASSWORD.toCharArray());
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(keyManagers.getKeyManagers(), null, null);

		server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		server.createContext("/serverapp/", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				Map<String, String> query = new HashMap<String, String>();
				String raw = exchange.getRequestURI().getRawQuery();
				for (String part : (raw == null ? "" : raw).split("&")) {
					String[] kv = part.split("=", 2);
					query.put(kv[0], kv.length == 2 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
				}
				String answer = "UNKNOWN";
				if ("LOG_EMAIL".equals(query.get("MOD"))) {
					String signUp = "Email=" + query.get("Email") + " UID=" + query.get("UID");
					System.out.println("Mailing list stand-in: sign-up for " + query.get("Product") + ": " + signUp);
					signUps.add(signUp);
					answer = "OK";
				}
				byte[] body = answer.getBytes(StandardCharsets.UTF_8);
				exchange.sendResponseHeaders(answer.equals("OK") ? 200 : 400, body.length);
				OutputStream out = exchange.getResponseBody();
				out.write(body);
				out.close();
			}
		});
		server.start();
		System.out.println("Mailing list stand-in on https://127.0.0.1:" + server.getAddress().getPort() + "/serverapp/");
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}
}
