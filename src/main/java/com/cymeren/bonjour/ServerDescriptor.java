package com.cymeren.bonjour;

import java.util.ArrayList;
import java.util.List;

public class ServerDescriptor {

	/**
	 * split takes a regex, where a bare "^" is an anchor, so the separator is escaped for parsing.
	 */
	private static final String END_OF_REC_ESCAPED = "\\^";
	public static final String END_OF_REC = "^";
	public static final String END_OF_GROUP = "~";
	
	public int port;
	public String inetAddress;
	public String serverName;
	public String mac;
	public String password = "";

	public ServerDescriptor(String serverName, String inetAddress, int port) {
		this.serverName = serverName;
		this.inetAddress = inetAddress;
		this.port = port;
	}

	/**
	 * The text "null" becomes a real null mac. The three-argument constructor also leaves mac
	 * null.
	 */
	public ServerDescriptor(String serverName, String inetAddress, int port, String mac) {
		this.serverName = serverName;
		this.inetAddress = inetAddress;
		this.port = port;
		if ("null".equals(mac)) {
			this.mac = null;
		} else {
			this.mac = mac;
		}
	}

	@Override
	public String toString() {
		return serverName + ":" + inetAddress + ":" + port;
	}
	
	/**
	 * Writes name^address^port^mac^password. A null mac or password is written as "null".
	 * deserialize turns these back into null and "" respectively.
	 */
	public static String serialize(ServerDescriptor descriptor) {
		if (descriptor == null) return null;
		return descriptor.serverName + END_OF_REC + descriptor.inetAddress + END_OF_REC + descriptor.port + END_OF_REC + descriptor.mac + END_OF_REC + descriptor.password;
	}
	
	/**
	 * Records are joined by "~" with no trailing separator, so an empty list gives "".
	 */
	public static String serialize(List<ServerDescriptor> list) {
		String serialized = "";
		for (int i = 0; i< list.size(); i++) {
			serialized = serialized + serialize(list.get(i));			
			if (i != list.size() -1) {
				serialized = serialized + ServerDescriptor.END_OF_GROUP;
			}
		}
		return serialized;
	}
	
	/** 
	 * @param serializedDescriptor requires a specially formatted ServerDescriptor list (all server names/inetAddresses/ports separated by ServerDescriptor.END_OF_GROUP)
	 */
	public static List<ServerDescriptor> deserializeMultipleDescriptors(String serializedDescriptor) {
		List<ServerDescriptor> results = new ArrayList<ServerDescriptor>();
		String descriptors[] = serializedDescriptor.split(ServerDescriptor.END_OF_GROUP);
		for (int i = 0; i<descriptors.length; i++) {
			ServerDescriptor parsedDescriptor = deserialize(descriptors[i]);
			if (parsedDescriptor != null) {
				results.add(parsedDescriptor);
			}
		}
		return results;
	}
	
	
	/**
	 * @param serializedDescriptor requires a specially formatted ServerDescriptor (all server name/inetAddress/port separated by ServerDescriptor.END_OF_REC)
	 */
	public static ServerDescriptor deserialize(String serializedDescriptor) {
		ServerDescriptor des = null;
		if (serializedDescriptor != null) {
			// Fewer than four fields gives null. A port that is not numeric throws
			// NumberFormatException. The password keeps its default "" when there is no fifth
			// field.
			String serialized[] = serializedDescriptor.split(END_OF_REC_ESCAPED);
			if (serialized != null && serialized.length >= 4) {
				des = new ServerDescriptor(serialized[0], serialized[1], Integer.valueOf(serialized[2]), serialized[3]);
				if (serialized.length >= 5) {
					//Sometimes password is serialized as a NULL string/literal
					if (serialized[4] != null && !serialized[4].equals("null")) {
						des.password = serialized[4];
					} else {
						//Set the password to empty
						des.password = "";
					}
					
				}
			}
		}
		return des;
	}

	/**
	 * Equality uses only name and address, ignoring port, mac and password. hashCode uses only the
	 * name, which stays consistent with this.
	 */
	public boolean equals(Object another) {
		ServerDescriptor otherServerDescriptor = (ServerDescriptor) another;
		return otherServerDescriptor.serverName.equals(this.serverName) && otherServerDescriptor.inetAddress.equals(this.inetAddress);
	}

	@Override
	public int hashCode() {
		return this.serverName.hashCode();
	} 

}
