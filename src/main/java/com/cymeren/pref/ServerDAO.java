/*
 * Stores server descriptors in a private preferences file named "ServerRecords" under four keys:
 * one user-specified server, the last connected server, the list found by Bonjour discovery, and
 * the list of servers this app has connected to. Each value is the string from
 * ServerDescriptor.serialize and is read back with deserialize or deserializeMultipleDescriptors.
 * Every update is read, change, write: a list is loaded whole, modified in memory and stored whole
 * again. setActivity must run before any other method, since it opens the file.
 */
package com.cymeren.pref;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.cymeren.bonjour.ServerDescriptor;

import java.util.List;

public class ServerDAO {
	
	private static final String SERVER_RECORDS_STORE_NAME = "ServerRecords";
    /**
     * Keys are prefixed with the store name, giving for example
     * "ServerRecords-userSpecifiedServer".
     */
    private static final String USER_SPECIFIED_SERVER = SERVER_RECORDS_STORE_NAME + "-userSpecifiedServer";
	private static final String LAST_CONNECTED_SERVER = SERVER_RECORDS_STORE_NAME + "-lastConnectedServer";
	private static final String DISCOVERED_SERVER_LIST = SERVER_RECORDS_STORE_NAME
			+ "-serverList";
	
	/**
	 * The password and MAC lookups below search only this list, never the discovered list.
	 */
	private static final String CONNECTED_TO_SERVER_LIST = SERVER_RECORDS_STORE_NAME + "-ConnectedToserverList";
	
	
	
	private SharedPreferences preferences;

    private Activity activity;

    private SharedPreferences getSettings() 
    {
        return activity.getSharedPreferences(SERVER_RECORDS_STORE_NAME, Context.MODE_PRIVATE);        
    }
    
    public void setActivity( Activity activity ){
    	this.activity = activity;
    	preferences = getSettings();
    }

	/**
	 * Overwrites any previously stored user server.
	 */
	public void storeUserDefinedServer( ServerDescriptor server ){
		System.out.println("Storing User Specified Server: " + server);
		
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString(USER_SPECIFIED_SERVER, ServerDescriptor.serialize(server));
		editor.commit();
	}
	

	/**
	 * What comes back when nothing was stored is up to ServerDescriptor.deserialize.
	 */
	public ServerDescriptor getUserDefinedServer(){
		return ServerDescriptor.deserialize(preferences.getString(
                USER_SPECIFIED_SERVER, ""));
	}

	/**
	 * Also records the server in the connected-to list, unless a descriptor equal to it by
	 * ServerDescriptor.equals is already there, so calling this twice for one server adds it once.
	 */
	public void storeLastConnectedServer(ServerDescriptor server) {
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString(LAST_CONNECTED_SERVER, ServerDescriptor
                .serialize(server));
		editor.commit();
		
		List<ServerDescriptor> connectedToServers = getConnectedToServers();
		if (!connectedToServers.contains(server)){
			connectedToServers.add(server);
			storeConnectedToServers(connectedToServers);
		}
	}

	public ServerDescriptor getLastConnectedServer() {
		return ServerDescriptor.deserialize(preferences.getString(
                LAST_CONNECTED_SERVER, ""));
	}

	/**
	 * Replaces the whole discovered list; nothing from earlier discovery is kept.
	 */
	public void storeBonjourDiscoveredServers(List<ServerDescriptor> servers) {
		SharedPreferences.Editor editor = preferences.edit();
        String serversSerialized = ServerDescriptor.serialize(servers);
        editor.putString(DISCOVERED_SERVER_LIST, serversSerialized);
        editor.commit();


	}

	public List<ServerDescriptor> getBonjourDiscoveredServers() {
		String serializedServerList = preferences.getString(DISCOVERED_SERVER_LIST, "");
        return ServerDescriptor.deserializeMultipleDescriptors(serializedServerList);
	}

	/**
	 * Returns the MAC of the first connected-to entry with this name, or null when none matches.
	 */
	public String getMacAddress(String serverName) {
		List<ServerDescriptor> connectedToServers = getConnectedToServers();
		
		for (int i = 0; i < connectedToServers.size(); i++) {
			ServerDescriptor serverI = connectedToServers.get(i);
			if (serverName.equals(serverI.serverName)){
				return serverI.mac;
			}
		}
		
		return null;
	}
	
	/**
	 * Sets the password on every entry with this name in the connected-to list, then rewrites that
	 * list; the discovered list is not touched.
	 */
	public void updatePasswordForDiscoveredServers( String serverName, String pass ){
		List<ServerDescriptor> servers = getConnectedToServers();
		
		for (ServerDescriptor server : servers) {
			if (serverName.equals(server.serverName)){
				server.password = pass;
			}
		}
		
		storeConnectedToServers(servers);
	}
	
	/**
	 * The first match by name in the connected-to list wins; null when no entry has this name.
	 */
	public String getPassword( String serverName ){
		List<ServerDescriptor> servers = getConnectedToServers();
		
		for (ServerDescriptor server : servers) {
			if (serverName.equals(server.serverName)){
				return server.password;
			}
		}
		
		return null;
	}

	/**
	 * The last connected server is updated first; storeLastConnectedServer may add it to the
	 * connected-to list, and that list is read only afterwards, so the added entry also gets the
	 * new MAC below.
	 */
	public void updateMacAddressDetails(String serverName, String mac) {
		ServerDescriptor lastConnected = getLastConnectedServer();
		if (serverName.equals(lastConnected.serverName)){
			lastConnected.mac = mac;
			storeLastConnectedServer(lastConnected);
		}
		
		List<ServerDescriptor> connectedToServers = getConnectedToServers();
		for (int i = 0; i < connectedToServers.size(); i++) {
			ServerDescriptor serverI = connectedToServers.get(i);
			if (serverName.equals(serverI.serverName)){
				serverI.mac = mac;
			}
		}
		storeConnectedToServers(connectedToServers);
		
	}

	public List<ServerDescriptor> getConnectedToServers() {
		String serializedServerList = preferences.getString(CONNECTED_TO_SERVER_LIST, "");
        return ServerDescriptor.deserializeMultipleDescriptors(serializedServerList);
	}

	public void storeConnectedToServers(
			List<ServerDescriptor> servers) {
		SharedPreferences.Editor editor = preferences.edit();
        String serversSerialized = ServerDescriptor.serialize(servers);
        editor.putString(CONNECTED_TO_SERVER_LIST, serversSerialized);
        editor.commit();
        
	}
	
	/**
	 * List.remove drops only the first element equal to the argument; when none matches, the
	 * unchanged list is simply stored again.
	 */
	public void removeServerFromConnectedToList(ServerDescriptor server){
		List<ServerDescriptor> stored = getConnectedToServers();
		stored.remove(server);
		storeConnectedToServers(stored);
	}
	
}
