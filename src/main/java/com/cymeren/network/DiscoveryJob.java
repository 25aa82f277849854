package com.cymeren.network;

public class DiscoveryJob implements Runnable {
	public void setActive(boolean active) { throw new UnsupportedOperationException("TODO"); }
	public void run() { throw new UnsupportedOperationException("TODO"); }
}
