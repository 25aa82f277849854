/*
 * Incoming message saying whether access was granted, plus machine details and a message, all
 * colon-joined by toString.
 */
package com.cymeren.protocol.messages.incoming;

public class ConnectedMessage extends ServerMessage {
	public boolean grantAccess;
	public String osId;
	public String machineName;
	public String message;
	public String macAddress;
	
	
	public String toString(){
		return "(ConnectedMessage-Access:" + grantAccess + ":" + osId + ":" + machineName + ":" + message + ":" + macAddress + ")";
	}
}
