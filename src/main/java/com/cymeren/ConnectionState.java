/*
 * Connection status codes plus a shared mutable current value, initially NOT_CONNECTED.
 */
package com.cymeren;

public class ConnectionState {
	public static final int CONNECTED = 1;
	public static final int NOT_CONNECTED = -1;
	public static final int ATTEMPT_RECONNECT_TO_LAST_SERVER = 0;
	public static int state = NOT_CONNECTED;
}
