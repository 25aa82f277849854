/*
 * Callbacks from CommunicationService, none with arguments. onConnectionLost comes from the reader
 * or watchdog thread, not from the UI thread.
 */
package com.cymeren.network;

/**
 * Hears about connection events from the CommunicationService. MainActivity implements it.
 */
public interface CommunicationServiceDelegate {

	void onConnectionLost();

	void onMultipleServersDetected();

	void onNoServersDetected();

	void onErrorInitializingServerConnection();

	void onCantConnectToUserSpecifiedServer();
}
