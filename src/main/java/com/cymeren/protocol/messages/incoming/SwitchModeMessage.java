/*
 * Incoming message giving a switch type, a pid and a name, colon-joined by toString.
 */
package com.cymeren.protocol.messages.incoming;

public class SwitchModeMessage extends ServerMessage {
	public String switchType;
	public String pid;
	public String name;
	
	
	public String toString(){
		return "(SwitchMode:" + switchType + ":" + pid + ":" + name + ")";
	}
}
