// Stand-in for Twitter's API on 127.0.0.1, for tests: see the class comment.
package com.cymeren.twitterapi;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * Stands in for Twitter's API (OAuth 1.0a PIN sign-in, status update, follow) on 127.0.0.1. It
 * knows one registered application (consumer key and secret) and one user. Every request must
 * carry an OAuth header signed (HMAC-SHA1) with the consumer secret and the token's secret:
 * oauth/request_token issues a request token; oauth/authorize shows the PIN for it (the user is
 * taken as signed in and agreeing); oauth/access_token trades the request token and that PIN for
 * an access token; 1.1/statuses/update.json and 1.1/friendships/create.json need an access token.
 * A bad token or signature gets 401. Point twitter4j at it with its twitter4j.* system properties.
 */
public class TwitterApi {
	static final String SCREEN_NAME = "stand_in_user";

	/** Each accepted post, e.g. "status hello" or "follow mobile_mouse". */
	public final BlockingQueue<String> received = new LinkedBlockingQueue<String>();
	private final String consumerKey, consumerSecret;
	/** request token -> its secret; access token -> its secret */
	private final Map<String, String> requestTokens = new ConcurrentHashMap<String, String>();
	private final Map<String, String> accessTokens = new ConcurrentHashMap<String, String>();
	/** request token -> the PIN shown for it */
	private final Map<String, String> pins = new ConcurrentHashMap<String, String>();
	private final SecureRandom random = new SecureRandom();
	private long nextId = 1;
	private HttpServer server;

	public TwitterApi(String consumerKey, String consumerSecret) {
		this.consumerKey = consumerKey;
		this.consumerSecret = consumerSecret;
	}

	/** Listens on a free port of 127.0.0.1 and returns the base URL, e.g. http://127.0.0.1:4711/ */
	public String start() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				try {
					serve(exchange);
				} catch (RuntimeException e) {
					e.printStackTrace();
					reply(exchange, 500, "text/plain", e.toString());
				}
			}
		});
		server.start();
		String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
		System.out.println("Twitter API stand-in at " + base);
		return base;
	}

	public void stop() {
		server.stop(0);
	}

	private void serve(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		Map<String, String> params = form(exchange.getRequestURI().getRawQuery());
		params.putAll(form(new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8)));
		System.out.println("Twitter API stand-in: " + exchange.getRequestMethod() + " " + path + " " + params);

		if (path.equals("/oauth/authorize")) {
			String token = params.get("oauth_token");
			if (token == null || !requestTokens.containsKey(token)) {
				reply(exchange, 401, "text/html", "<html><body>Unknown request token.</body></html>");
				return;
			}
			String pin = String.valueOf(1000000 + random.nextInt(9000000));
			pins.put(token, pin);
			reply(exchange, 200, "text/html", "<html><body>Your PIN: <code>" + pin + "</code></body></html>");
			return;
		}

		Map<String, String> oauth = oauthHeader(exchange.getRequestHeaders().getFirst("Authorization"));
		String token = oauth.get("oauth_token");
		if (path.equals("/oauth/request_token")) {
			if (!signatureValid(exchange, params, oauth, "")) {
				unauthorized(exchange, 32, "Could not authenticate you.");
				return;
			}
			String newToken = newSecret(), newSecret = newSecret();
			requestTokens.put(newToken, newSecret);
			reply(exchange, 200, "text/plain", "oauth_token=" + newToken + "&oauth_token_secret=" + newSecret + "&oauth_callback_confirmed=true");
		} else if (path.equals("/oauth/access_token")) {
			String verifier = params.containsKey("oauth_verifier") ? params.get("oauth_verifier") : oauth.get("oauth_verifier");
			if (token == null || !requestTokens.containsKey(token) || !signatureValid(exchange, params, oauth, requestTokens.get(token))
					|| verifier == null || !verifier.equals(pins.get(token))) {
				unauthorized(exchange, 89, "Invalid or expired token.");
				return;
			}
			requestTokens.remove(token);
			pins.remove(token);
			String newToken = "1-" + newSecret(), newSecret = newSecret();
			accessTokens.put(newToken, newSecret);
			reply(exchange, 200, "text/plain", "oauth_token=" + newToken + "&oauth_token_secret=" + newSecret + "&user_id=1&screen_name=" + SCREEN_NAME);
		} else if (path.equals("/1.1/statuses/update.json") || path.equals("/1.1/friendships/create.json")) {
			if (token == null || !accessTokens.containsKey(token) || !signatureValid(exchange, params, oauth, accessTokens.get(token))) {
				unauthorized(exchange, 89, "Invalid or expired token.");
				return;
			}
			if (path.endsWith("update.json")) {
				// Every status is accepted, however long and even if it repeats an earlier one,
				// unlike Twitter, which refuses a duplicate status with error 187.
				received.add("status " + params.get("status"));
				reply(exchange, 200, "application/json", "{\"id\":" + nextId() + ",\"text\":" + json(params.get("status"))
						+ ",\"user\":" + user(1, SCREEN_NAME) + "}");
			} else {
				received.add("follow " + params.get("screen_name"));
				// The followed account gets a fresh id from the counter shared with statuses on
				// every call, so following one name twice gives two ids, unlike Twitter, where a
				// user's id stays fixed.
				reply(exchange, 200, "application/json", user(nextId(), params.get("screen_name")));
			}
		} else {
			reply(exchange, 404, "application/json", "{\"errors\":[{\"code\":34,\"message\":\"Sorry, that page does not exist.\"}]}");
		}
	}

	/** OAuth 1.0a: the signature over method, URL and all parameters but the signature itself. */
	private boolean signatureValid(HttpExchange exchange, Map<String, String> params, Map<String, String> oauth, String tokenSecret) {
		// Only the consumer key, method and signature are checked here; oauth_timestamp and
		// oauth_nonce are ignored, so an old or replayed signed request still passes, whereas
		// Twitter rejects a timestamp out of range.
		if (!consumerKey.equals(oauth.get("oauth_consumer_key")) || !"HMAC-SHA1".equals(oauth.get("oauth_signature_method"))) {
			return false;
		}
		TreeMap<String, String> all = new TreeMap<String, String>();
		for (Map.Entry<String, String> e : params.entrySet()) all.put(encode(e.getKey()), encode(e.getValue()));
		for (Map.Entry<String, String> e : oauth.entrySet()) {
			if (!e.getKey().equals("oauth_signature") && !e.getKey().equals("realm")) all.put(encode(e.getKey()), encode(e.getValue()));
		}
		StringBuilder normalized = new StringBuilder();
		for (Map.Entry<String, String> e : all.entrySet()) {
			normalized.append(normalized.length() == 0 ? "" : "&").append(e.getKey()).append('=').append(e.getValue());
		}
		String url = "http://" + exchange.getRequestHeaders().getFirst("Host") + exchange.getRequestURI().getPath();
		String base = exchange.getRequestMethod() + "&" + encode(url) + "&" + encode(normalized.toString());
		try {
			Mac mac = Mac.getInstance("HmacSHA1");
			mac.init(new SecretKeySpec((encode(consumerSecret) + "&" + encode(tokenSecret)).getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
			String expected = Base64.getEncoder().encodeToString(mac.doFinal(base.getBytes(StandardCharsets.UTF_8)));
			return expected.equals(oauth.get("oauth_signature"));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static Map<String, String> oauthHeader(String header) {
		Map<String, String> oauth = new TreeMap<String, String>();
		if (header != null && header.startsWith("OAuth ")) {
			for (String part : header.substring(6).split(",")) {
				String[] kv = part.trim().split("=", 2);
				if (kv.length == 2) oauth.put(kv[0], decode(kv[1].replaceAll("^\"|\"$", "")));
			}
		}
		return oauth;
	}

	private static Map<String, String> form(String text) {
		Map<String, String> form = new TreeMap<String, String>();
		if (text != null && text.length() > 0) {
			for (String part : text.split("&")) {
				String[] kv = part.split("=", 2);
				form.put(decode(kv[0]), kv.length == 2 ? decode(kv[1]) : "");
			}
		}
		return form;
	}

	private void unauthorized(HttpExchange exchange, int code, String message) throws IOException {
		reply(exchange, 401, "application/json", "{\"errors\":[{\"code\":" + code + ",\"message\":\"" + message + "\"}]}");
	}

	private static void reply(HttpExchange exchange, int status, String type, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
		exchange.sendResponseHeaders(status, bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		out.close();
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) > 0;) out.write(buffer, 0, n);
		return out.toByteArray();
	}

	private synchronized long nextId() {
		return nextId++;
	}

	private String newSecret() {
		byte[] bytes = new byte[16];
		random.nextBytes(bytes);
		return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
	}

	private static String user(long id, String screenName) {
		return "{\"id\":" + id + ",\"screen_name\":" + json(screenName) + ",\"name\":" + json(screenName) + "}";
	}

	private static String json(String text) {
		return text == null ? "null" : "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n") + "\"";
	}

	static String encode(String text) {
		return URLEncoder.encode(text, StandardCharsets.UTF_8).replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
	}

	private static String decode(String text) {
		return URLDecoder.decode(text, StandardCharsets.UTF_8);
	}
}
