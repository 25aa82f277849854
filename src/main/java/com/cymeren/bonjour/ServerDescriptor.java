package com.cymeren.bonjour;

import java.util.ArrayList;
import java.util.List;

public class ServerDescriptor {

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
	 * deserialize turns these back into null and "" respectively. A "\", "^" or "~" in a field
	 * is written with a "\" before it.
	 */
	public static String serialize(ServerDescriptor descriptor) {
		if (descriptor == null) return null;
		return escape(descriptor.serverName) + END_OF_REC + escape(descriptor.inetAddress) + END_OF_REC + descriptor.port + END_OF_REC + escape(descriptor.mac) + END_OF_REC + escape(descriptor.password);
	}

	private static String escape(String field) {
		return field == null ? null : field.replaceAll("([\\\\^~])", "\\\\$1");
	}

	private static String unescape(String field) {
		return field.replaceAll("\\\\([\\\\^~])", "$1");
	}

	/**
	 * Splits at each separator that no "\" escapes, keeping the escapes. Like String.split, it
	 * drops trailing empty parts.
	 */
	private static String[] split(String serialized, char separator) {
		List<String> parts = new ArrayList<String>();
		int start = 0;
		for (int i = 0; i < serialized.length(); i++) {
			if (serialized.charAt(i) == '\\') {
				i++;
			} else if (serialized.charAt(i) == separator) {
				parts.add(serialized.substring(start, i));
				start = i + 1;
			}
		}
		parts.add(serialized.substring(start));
		while (parts.size() > 1 && parts.get(parts.size() - 1).length() == 0) {
			parts.remove(parts.size() - 1);
		}
		return parts.toArray(new String[parts.size()]);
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
		String descriptors[] = split(serializedDescriptor, END_OF_GROUP.charAt(0));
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
			String serialized[] = split(serializedDescriptor, END_OF_REC.charAt(0));
			for (int i = 0; i < serialized.length; i++) {
				serialized[i] = unescape(serialized[i]);
			}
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
