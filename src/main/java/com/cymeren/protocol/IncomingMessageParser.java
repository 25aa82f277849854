/*
 * Turns one complete server message, without its end mark, into a typed ServerMessage. The text is
 * split on MessageFactory.EOR into fields; field 0 names the message and the following fields sit
 * at fixed positions. List messages nest two more levels: one field is split on EOG into records,
 * and each record on EOU into columns. The exact text "1" is a keep-alive, and an unknown name
 * yields null after a warning.
 */
package com.cymeren.protocol;

import com.cymeren.protocol.messages.incoming.AppIcon;
import com.cymeren.protocol.messages.incoming.AppIconEntry;
import com.cymeren.protocol.messages.incoming.AppList;
import com.cymeren.protocol.messages.incoming.AppListEntry;
import com.cymeren.protocol.messages.incoming.AppWindowList;
import com.cymeren.protocol.messages.incoming.ConnectedMessage;
import com.cymeren.protocol.messages.incoming.CustomMediaKeys;
import com.cymeren.protocol.messages.incoming.Hotkeys;
import com.cymeren.protocol.messages.incoming.ServerAliveMsg;
import com.cymeren.protocol.messages.incoming.ServerMessage;
import com.cymeren.protocol.messages.incoming.SwitchModeMessage;
import com.cymeren.protocol.messages.incoming.WindowListEntry;
import com.cymeren.protocol.messages.outgoing.MessageFactory;

public class IncomingMessageParser {

	private static final int MESSAGE_NAME_INDEX = 0;
	
	private static final String SERVER_ALIVE_MESSAGE = "1";
	
	/**
	 * The same instance is returned for every keep-alive message.
	 */
	static ServerAliveMsg serverAlive = new ServerAliveMsg();
	
	/**
	 * The split runs before the keep-alive test; even an empty message gives a one-element array,
	 * so index 0 always exists.
	 */
	public static ServerMessage parse( String msg ){
		String[] eorComponents = msg.split(MessageFactory.EOR);
		
		if (msg.equals(SERVER_ALIVE_MESSAGE)){
			return serverAlive;
		} else if( "CONNECTED".equals(eorComponents[MESSAGE_NAME_INDEX])){
			return parseConnected(eorComponents);
		} else if ("SWITCHMODE".equals(eorComponents[MESSAGE_NAME_INDEX]) ){
			return parseSwitchMode(eorComponents);
		} else if ("APPLIST".equals(eorComponents[MESSAGE_NAME_INDEX]) ){
			return parseAppList(eorComponents);
		} else if ("APPICON".equals(eorComponents[MESSAGE_NAME_INDEX]) ){
			return parseAppIcon(eorComponents);
		} else if ("HOTKEYS".equals(eorComponents[MESSAGE_NAME_INDEX]) ){
			return parseHotkeys(eorComponents);
		} else if ("APPWINDOWLIST".equals(eorComponents[MESSAGE_NAME_INDEX]) ){
			return parseAppWindowList(eorComponents);
		} else if ("MEDIACUSTOMKEYS".equals(eorComponents[MESSAGE_NAME_INDEX]) ){
			return parseCustomMediaKeys(eorComponents);
		} else {
			// A keep-alive padded with whitespace misses the exact match above; it still returns
			// null, only without the warning.
			if (!msg.trim().equals(SERVER_ALIVE_MESSAGE)){
				System.out.println("Warning -- CANNOT PARSE: " + msg);
			}
		}
		
		return null;
	}

	/**
	 * Every field after the name becomes a label, in order; since split drops trailing empty
	 * fields, empty labels at the end are lost.
	 */
	private static ServerMessage parseCustomMediaKeys(String[] eorComponents) {
		CustomMediaKeys keysMessage = new CustomMediaKeys();
		keysMessage.type = eorComponents[0];
		
		for (int i = 1; i < eorComponents.length; i++) {
			keysMessage.customKeyLabels.add(eorComponents[i]);
		}
		
		return keysMessage;
	}

	/**
	 * Field 1 is the list type and field 2 holds the window records, each a title and a handle
	 * separated by EOU.
	 */
	private static ServerMessage parseAppWindowList(String[] eorComponents) {
		AppWindowList windowList = new AppWindowList();
		windowList.type = eorComponents[0];
		windowList.windowListType = eorComponents[1];
		
		// An empty body is dropped by split: no windows.
		String[] windowComponents = eorComponents.length > 2 ? eorComponents[2].split(MessageFactory.EOG) : new String[0];
		
		for (int i = 0; i < windowComponents.length; i++) {
			String windowComponent = windowComponents[i];
			WindowListEntry entry = new WindowListEntry();
			// windowTitle
			String[] components = windowComponent.split(MessageFactory.EOU);
			entry.windowTitle = components[0];
			entry.windowHandle = components[1];
			
			windowList.entries.add(entry);
		}
		return windowList;
	}

	/**
	 * Needs fields 1 to 4; split drops trailing empty fields, so the fourth caption must be
	 * non-empty for index 4 to exist.
	 */
	private static ServerMessage parseHotkeys(String[] eorComponents) {
		Hotkeys hotkeys = new Hotkeys();
		hotkeys.type = eorComponents[0];
		hotkeys.caption1 = eorComponents[1];
		hotkeys.caption2 = eorComponents[2];
		hotkeys.caption3 = eorComponents[3];
		hotkeys.caption4 = eorComponents[4];
		
		return hotkeys ;
	}

	/**
	 * Each EOG-separated record holds an app name, key and base64 image text, separated by EOU.
	 */
	private static ServerMessage parseAppIcon(String[] eorComponents) {
		AppIcon icon = new AppIcon();
		icon.type = eorComponents[0];
		
		
		// An empty field is dropped by split: no entries.
		String[] entriesArray = eorComponents.length > 1 ? eorComponents[1].split(MessageFactory.EOG) : new String[0];
		for (int i = 0; i < entriesArray.length; i++) {
			String[] entryArray = entriesArray[i].split(MessageFactory.EOU);
			AppIconEntry entry = new AppIconEntry();
			
			icon.entries.add(entry);
			
			entry.appName = entryArray[0];
			entry.appKey = entryArray[1];
			// Line breaks inside the base64 text are removed so the data is one unbroken string.
			entry.base64Data = entryArray[2].replaceAll("\n", "");
		}
		
		return icon;
	}

	private static ServerMessage parseAppList(String[] eorComponents) {
		AppList appList = new AppList();
		appList.type = eorComponents[0];
		
		// An empty field is dropped by split: no entries.
		String[] recordsArray = eorComponents.length > 1 ? eorComponents[1].split(MessageFactory.EOG) : new String[0];
		
		for (int i = 0; i < recordsArray.length; i++) {
			String appListEntry = recordsArray[i];
			String[] appListEntryArray = appListEntry.split(MessageFactory.EOU);
			AppListEntry e = new AppListEntry();
			
			e.appName = appListEntryArray[0];
			// Any value other than "1" means the app is not running.
			e.appIsRunning = "1".equals(appListEntryArray[1]);
			e.appKey = appListEntryArray[2];
			e.appProcessId = appListEntryArray[3];
			
			appList.entries.add(e);
		}
		
		return appList ;
	}

	/**
	 * Fields 1 to 3 hold the switch type, name and process id.
	 */
	private static ServerMessage parseSwitchMode(String[] eorComponents) {
		SwitchModeMessage switchMode = new SwitchModeMessage();
		switchMode.type = eorComponents[0];
		switchMode.switchType = eorComponents[1];
		switchMode.name = eorComponents[2];
		switchMode.pid = eorComponents[3];
		
		return switchMode;
	}

	/**
	 * Logs every field to standard output, then reads the access grant, OS id, machine name and
	 * message text from fields 1 to 4; unlike the other parsers, field 0 is not stored.
	 */
	private static ServerMessage parseConnected(String[] eorComponents) {
		
		System.out.println("******** parseConnected: ");
		for (int i = 0; i < eorComponents.length; i++) {
			System.out.println(i + " ->" + eorComponents[i]);
		}
		
		ConnectedMessage msg = new ConnectedMessage();
		msg.grantAccess = "YES".equals(eorComponents[1]);
		msg.osId = eorComponents[2];
		msg.machineName = eorComponents[3];
		
		msg.message = eorComponents[4];
		
		// Field 5, the MAC address, is read only when access is granted, so a refusal may leave it
		// out.
		if (msg.grantAccess){
			msg.macAddress = eorComponents[5];
		}
		
		return msg ;
	}

}
