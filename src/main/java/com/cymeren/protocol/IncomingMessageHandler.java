/*
 * Rebuilds whole server messages from a character stream split into arbitrary chunks, using the
 * first character of MessageFactory.EOT as the end-of-message mark. Each completed message goes to
 * IncomingMessageParser.parse, and the result is routed by its type to one registered listener,
 * except keep-alives, which go to the comm service. Partial text stays in a buffer between
 * handleData calls, so a message spread over several chunks is joined before parsing. Each message
 * type has one listener slot, filled through its setter.
 */
package com.cymeren.protocol;

import com.cymeren.Container;
import com.cymeren.controllers.CustomMediaKeyListener;
import com.cymeren.protocol.messages.incoming.AppIcon;
import com.cymeren.protocol.messages.incoming.AppList;
import com.cymeren.protocol.messages.incoming.AppWindowList;
import com.cymeren.protocol.messages.incoming.ConnectedMessage;
import com.cymeren.protocol.messages.incoming.CustomMediaKeys;
import com.cymeren.protocol.messages.incoming.Hotkeys;
import com.cymeren.protocol.messages.incoming.ServerAliveMsg;
import com.cymeren.protocol.messages.incoming.ServerMessage;
import com.cymeren.protocol.messages.incoming.SwitchModeMessage;
import com.cymeren.protocol.messages.incoming.listeners.AppIconListener;
import com.cymeren.protocol.messages.incoming.listeners.AppWindowListListener;
import com.cymeren.protocol.messages.incoming.listeners.ConnectListener;
import com.cymeren.protocol.messages.incoming.listeners.HotkeysListener;
import com.cymeren.protocol.messages.incoming.listeners.SwitchModeListener;
import com.cymeren.protocol.messages.outgoing.MessageFactory;

public class IncomingMessageHandler {

	/**
	 * Only the first character of EOT is used, so the end mark is matched as a single character.
	 */
	private static final char EOT_CHAR = MessageFactory.EOT.toCharArray()[0];

	/**
	 * Holds the characters received since the last end mark; it persists across handleData calls.
	 */
	private StringBuffer currentMessageBuffer = new StringBuffer();
	
	private AppIconListener appIconListener;
	
	private AppListListener appListListener;
	
	private ConnectListener connectListener;
	
	private SwitchModeListener switchModeListener;
	
	private HotkeysListener hotkeysListener;
	
	private AppWindowListListener windowListListener;
	
	private CustomMediaKeyListener mediaKeyListener;
	
	/**
	 * Example: receiving "AB" then "C<EOT>D" dispatches "ABC" and leaves "D" buffered. An
	 * exception from parsing or a listener leaves this method at once, skipping the rest of the
	 * chunk, but the finally block clears the buffer first.
	 */
	public void handleData( String data ){
		char[] dataArray = data.toCharArray();
		for (int i = 0; i < dataArray.length; i++) {
			char iChar = dataArray[i];
			
			if (iChar == EOT_CHAR){
				try {
					parseAndDispatch(currentMessageBuffer.toString());
				} finally {
					// start the new message, also after one that failed to parse
					currentMessageBuffer = new StringBuffer();
				}
			} else {
				// append to the existing message
				currentMessageBuffer.append(iChar);
			}
		}
	}
	
	/**
	 * A null from the parser, as for an unknown message name, is dropped; the first matching type
	 * in the chain decides the listener.
	 */
	private void parseAndDispatch(String completedMessage) {
		ServerMessage msg = IncomingMessageParser.parse(completedMessage);
		if (msg != null){
			if( msg instanceof AppIcon )
				appIconListener.handleAppIcon((AppIcon) msg);
			else if (msg instanceof AppList )
				appListListener.handleAppList((AppList)msg);
			else if (msg instanceof ConnectedMessage)
				connectListener.handleConnect((ConnectedMessage)msg);
			else if (msg instanceof SwitchModeMessage)
				switchModeListener.handleSwitchMode((SwitchModeMessage)msg);
			else if (msg instanceof Hotkeys)
				hotkeysListener.handleHotkeys((Hotkeys)msg);
			else if (msg instanceof AppWindowList)
				windowListListener.onWindowListReceived((AppWindowList)msg);
			else if (msg instanceof CustomMediaKeys)
				mediaKeyListener.onCustomKeysReceived((CustomMediaKeys)msg);
			else if (msg instanceof ServerAliveMsg){
				// Keep-alives need no listener; they are reported to the comm service obtained
				// through Container.instance().
				Container.instance().getCommService().serverAlive();
			}
		}
		
	}

	public AppIconListener getAppIconListener() {
		return appIconListener;
	}

	/**
	 * Setting a listener replaces the previous one for that message type.
	 */
	public void setAppIconListener( AppIconListener appIconListener ){
		this.appIconListener = appIconListener;
	}
	
	public AppListListener getAppListListener() {
		return appListListener;
	}

	public void setAppListListener(AppListListener appListListener) {
		this.appListListener = appListListener;
	}

	public ConnectListener getConnectListener() {
		return connectListener;
	}

	public void setConnectListener(ConnectListener connectListener) {
		this.connectListener = connectListener;
	}

	public SwitchModeListener getSwitchModeListener() {
		return switchModeListener;
	}

	public void setSwitchModeListener(SwitchModeListener switchModeListener) {
		this.switchModeListener = switchModeListener;
	}

	public HotkeysListener getHotkeysListener() {
		return hotkeysListener;
	}

	public void setHotkeysListener(HotkeysListener hotkeysListener) {
		this.hotkeysListener = hotkeysListener;
	}

	public AppWindowListListener getWindowListListener() {
		return windowListListener;
	}

	public void setWindowListListener(AppWindowListListener windowListListener) {
		this.windowListListener = windowListListener;
	}

	public CustomMediaKeyListener getMediaKeyListener() {
		return mediaKeyListener;
	}

	public void setMediaKeyListener(CustomMediaKeyListener mediaKeyListener) {
		this.mediaKeyListener = mediaKeyListener;
	}
	
}
