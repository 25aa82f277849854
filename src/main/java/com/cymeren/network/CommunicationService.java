package com.cymeren.network;

import android.net.wifi.WifiManager;

import com.cymeren.bonjour.ServerDescriptor;
import com.cymeren.protocol.IncomingMessageHandler;

public class CommunicationService {
	public void setHandler(IncomingMessageHandler handler) { throw new UnsupportedOperationException("TODO"); }
	public void setDelegate(CommunicationServiceDelegate delegate) { throw new UnsupportedOperationException("TODO"); }
	public void initializeConnectionWithServerThrowsException(ServerDescriptor server, String password) throws java.io.IOException { throw new UnsupportedOperationException("TODO"); }
	public void initializeConnectionWithServer(ServerDescriptor server, String password) { throw new UnsupportedOperationException("TODO"); }
	public ServerDescriptor getLastConnectedServer() { throw new UnsupportedOperationException("TODO"); }
	public boolean isConnected() { throw new UnsupportedOperationException("TODO"); }
	public String getCurrentlyConnectedIPAddres() { throw new UnsupportedOperationException("TODO"); }
	public void sendData(String data) { throw new UnsupportedOperationException("TODO"); }
	public void shutDown() { throw new UnsupportedOperationException("TODO"); }
	public void serverAlive() { throw new UnsupportedOperationException("TODO"); }
	public void startConnectionWatchdog() { throw new UnsupportedOperationException("TODO"); }
	public void connectToUserSpecifiedServer() { throw new UnsupportedOperationException("TODO"); }
	public void connectToLastConnectedServer() { throw new UnsupportedOperationException("TODO"); }
	public void initializeConnections(boolean retry) { throw new UnsupportedOperationException("TODO"); }
	public void sendAutoWakeWOL(ServerDescriptor server, boolean auto) { throw new UnsupportedOperationException("TODO"); }
	public boolean isWifiConnected(WifiManager wifiManager) { throw new UnsupportedOperationException("TODO"); }
	public void acquireMulticastLock() { throw new UnsupportedOperationException("TODO"); }
	public void releaseMulticastLock() { throw new UnsupportedOperationException("TODO"); }
}
