/*
 * Polls server discovery in its own loop. Every 5 seconds, while active, it fetches the located
 * servers and replaces the stored discovered list; while inactive it still wakes but does nothing.
 */
package com.cymeren.network;

import com.cymeren.Container;
import com.cymeren.bonjour.ServiceLocationException;

/**
 * Started once on its own thread. While active it looks the servers up every few seconds and
 * stores them as the discovered list that ServerView shows.
 */
public class DiscoveryJob implements Runnable {

	private static final int DISCOVERY_INTERVAL_MS = 5000;

	/**
	 * Volatile, so a change made on another thread is seen on the next wake-up.
	 */
	private volatile boolean active = false;

	public void setActive(boolean active) {
		this.active = active;
	}

	public void run() {
		while (true) {
			if (active) {
				try {
					Container.instance().getServerDAO().storeBonjourDiscoveredServers(
							Container.instance().getLocator().findCymeRenServers());
				} catch (ServiceLocationException e) {
					System.out.println("Server discovery failed");
				}
			}
			try {
				Thread.sleep(DISCOVERY_INTERVAL_MS);
			} catch (InterruptedException e) {
				// An interrupt is the only way out of the loop.
				return;
			}
		}
	}
}
