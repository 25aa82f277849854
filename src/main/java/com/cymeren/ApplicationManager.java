/*
 * Keeps the client's picture of the remote computer's applications and reacts to server messages
 * about them. The message handler wired up in Container calls handleConnect, handleAppList,
 * handleAppIcon, handleHotkeys and handleSwitchMode. List and icon data live in three maps plus a
 * list, and each change is announced through the app-list-changed listener, which by default is
 * this object and refreshes the main mouse view. Work that touches views is posted to the
 * Container's master handler, while the connection callback runs on its thread pool. The server
 * store, dialogs and views are reached through the Container singleton, so it must be built before
 * any message arrives.
 */
package com.cymeren;

import android.view.View;

import com.cymeren.listeners.AppListChangedListener;
import com.cymeren.listeners.OperatingSystemTypeListener;
import com.cymeren.protocol.AppListListener;
import com.cymeren.protocol.messages.incoming.AppIcon;
import com.cymeren.protocol.messages.incoming.AppIconEntry;
import com.cymeren.protocol.messages.incoming.AppList;
import com.cymeren.protocol.messages.incoming.AppListEntry;
import com.cymeren.protocol.messages.incoming.ConnectedMessage;
import com.cymeren.protocol.messages.incoming.Hotkeys;
import com.cymeren.protocol.messages.incoming.SwitchModeMessage;
import com.cymeren.protocol.messages.incoming.listeners.AppIconListener;
import com.cymeren.protocol.messages.incoming.listeners.ConnectListener;
import com.cymeren.protocol.messages.incoming.listeners.HotkeysListener;
import com.cymeren.protocol.messages.incoming.listeners.SwitchModeListener;
import com.cymeren.protocol.messages.outgoing.MessageFactory;
import com.cymeren.util.Base64;
import com.cymeren.widget.popup.MessageAction;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Implements every incoming-message listener so one instance can be registered for all of them,
 * and the OS and list-changed listeners so it can act as its own default callback.
 */
public class ApplicationManager implements AppIconListener, AppListListener, ConnectListener , HotkeysListener, SwitchModeListener, OperatingSystemTypeListener, AppListChangedListener {

	private static final String INCORRECT_PASSWORD_MESSAGE = "Incorrect password";
	/**
	 * Compared with the OS id taken from a granted connect message; see isWindows.
	 */
	private static final String WIN_OS_ID = "WIN";

	/**
	 * Called after list or icon data changes; the constructor sets it to this object.
	 */
	private AppListChangedListener appListChangedListener;
	private OperatingSystemTypeListener osListener;
	private ConnectionListener connectionListener;
	/**
	 * Null until a granted connect message supplies it, so isWindows is false before then.
	 */
	private String osID = null;

	// Contains the mapping between the appKey and the AppList Entry
	private HashMap<String, AppListEntry> appKeyToAppListEntry = new HashMap<>();

	// Contains the mapping between the appName and the AppList Entry
	private HashMap<String, AppListEntry> appNameToAppListEntry = new HashMap<>();
	// Icon data is keyed on the appKey, which should be unique.
	private HashMap<String, byte[]> appKeyToIconData = new HashMap<>();

	// App List
	private List<AppListEntry> appList = new ArrayList<>();

	/**
	 * Name taken from the last switch-mode message; clearData resets it to null.
	 */
	private String currentlyRunningAppName = null;

	/**
	 * Whether an app process is running; changed through setAppIsRunning()
	 * and setAppNotRunning().
	 */
	private boolean appRunning = false;

	/**
	 * Points both listener fields at this instance, so list changes and OS detection reach this
	 * class's own handlers until a setter replaces them.
	 */
	public ApplicationManager() {
		this.setOsListener(this);
		this.setAppListChangedListener(this);
	}

	/**
	 * Goes through the Container's manager rather than this, so it acts on whichever instance the
	 * Container holds; clearing before announcing makes the view redraw an empty tray.
	 */
	public void resetAppTray() {
		// Reset the app tray
		Container.instance().getApplicationManager().clearData();
		Container.instance().getApplicationManager().onAppListChanged();
	}

	/**
	 * Clears the maps and appList in place; after handleAppList that list is the one the message
	 * carried, so a list returned earlier by getAppList empties too. The appRunning flag is left
	 * unchanged.
	 */
	public void clearData() {
		appKeyToAppListEntry.clear();
		appNameToAppListEntry.clear();
		appKeyToIconData.clear();
		appList.clear();
		this.currentlyRunningAppName = null;
	}

	/**
	 * appName must be in the current list: getAppListEntry returns null for an unknown name, and
	 * reading the field then throws NullPointerException.
	 */
	public String getAppPid(String appName) {
		return this.getAppListEntry(appName).appProcessId;
	}

	/**
	 * Same precondition as getAppPid: the name must be present in the current list.
	 */
	public String getAppKey(String appName) {
		return this.getAppListEntry(appName).appKey;
	}

	/**
	 * Returns null when no icon was decoded for the key.
	 */
	public byte[] getIconData(String appKey) {
		return appKeyToIconData.get(appKey);
	}

	// Return a copy of the app names
	public Set<String> getAppNames() {
		// Building a new set means callers can add or remove names without touching the name map.
		Set<String> copy = new HashSet<String>();
		Iterator<String> iterator = appNameToAppListEntry.keySet().iterator();
		while(iterator.hasNext()){
			copy.add(iterator.next());
		}
		return copy;
	}

	public AppListEntry getAppListEntry(String appName) {
		return appNameToAppListEntry.get(appName);
	}

	/**
	 * Reads the per-entry flag from the server's list, unlike the no-argument isAppRunning, which
	 * reads the local appRunning field; an unknown name gives false.
	 */
	public boolean isAppRunning(String appName) {
		AppListEntry appListEntry = getAppListEntry(appName);
		return (appListEntry != null) ? appListEntry.appIsRunning : false;
	}

	public ConnectionListener getConnectionListener() {
		return connectionListener;
	}

	public void setConnectionListener(ConnectionListener connectionListener) {
		this.connectionListener = connectionListener;
	}

	/**
	 * Steps run in order: hide the progress popup, then either record a granted connection or show
	 * a password dialog.
	 */
	public void handleConnect(final ConnectedMessage msg) {

		MessageAction.hideMessageActionWithProgress();

		if (msg.grantAccess) {
			
			// onConnectionEstablished runs on a pool thread, so it can run while the server
			// details below are still being saved.
			Container.instance().getThreadPoolExecutor().execute(new Runnable(){

				@Override
				public void run() {
					connectionListener.onConnectionEstablished();
					
				}});
			
			// Saves the last connected server, then copies its password and the MAC address from
			// the message into the stored discovered servers, matched by server name.
			Container.instance().getServerDAO().storeLastConnectedServer(Container.instance().getCommService().getLastConnectedServer());
			Container.instance().getServerDAO().updatePasswordForDiscoveredServers(Container.instance().getCommService().getLastConnectedServer().serverName, Container.instance().getCommService().getLastConnectedServer().password);
			Container.instance().getServerDAO().updateMacAddressDetails(Container.instance().getCommService().getLastConnectedServer().serverName, msg.macAddress);
			// Set before the listener call below, so anything it reaches already sees the new id
			// through isWindows.
			osID = msg.osId;

			// Notify that this OS has been detected.
			osListener.operatingSystemTypeDetected();
			
		} else {
			// A wrong password is reported through the message string
			if (INCORRECT_PASSWORD_MESSAGE.equals(msg.message)) {
				Container.instance().getDialogManager().showDialog(DialogManager.BAD_PASSWORD_DIALOG);
			} else {
				// Any other refusal text, including a null message, leads to the plain password
				// prompt.
				Container.instance().getDialogManager().showDialog(DialogManager.ENTER_PASSWORD);
			}

		}
	}

	// --------------------------------------------------------------------------------------
	// MAP ICON DATA RECEIVED
	public void handleAppIcon(AppIcon msg) {
		System.out.println("************************************");
		System.out.println("handleAppIcon: " + msg);
		System.out.println("************************************");

		// Icons are stored only when isProVersion is true; otherwise the message is ignored and no
		// change is announced.
		if (ApplicationProperties.isProVersion()) {
			for(int i=0;i<msg.entries.size();i++)
			{
				// Each entry is decoded on its own, so a bad entry is logged and skipped while the
				// rest are still stored.
				try {
					AppIconEntry iconEntry = msg.entries.get(i);
					byte[] base64Data = Base64.decode(iconEntry.base64Data);
	
					// Earlier icons are kept; an entry whose key is already present replaces its
					// bytes.
					appKeyToIconData.put(iconEntry.appKey, base64Data);
				} catch (Exception e) {
					System.out.println("ERROR Decoding bas64 icon..." + e.toString());
				}
	
			}
			// Announced once per message, even when every entry failed to decode.
			appListChangedListener.onAppListChanged();
		}
	}

	// --------------------------------------------------------------------------------------
	// CONVERT APP-LIST TO HashMap
	public void handleAppList(AppList msg) {
		System.out.println("************************************");
		System.out.println("handleAppList: " + msg);
		System.out.println("************************************");

		if (ApplicationProperties.isProVersion()) {

			// Both maps are rebuilt from scratch, but appKeyToIconData is not cleared, so icons
			// from earlier messages stay available by key.
			appKeyToAppListEntry.clear(); // Ensure gets rid of old data
			appNameToAppListEntry.clear(); // Ensure gets rid of old data
			
			for(int i=0;i<msg.entries.size();i++)
			{
				AppListEntry entry = msg.entries.get(i);
				// Duplicates keep the last entry in message order: two entries both named X leave
				// only the second in appNameToAppListEntry, while appList still holds both.
				appKeyToAppListEntry.put(entry.appKey, entry);
				appNameToAppListEntry.put(entry.appName, entry);
			}
			
			// The message's own list is kept rather than a copy, and getAppList returns that same
			// list.
			appList = msg.entries;
			appListChangedListener.onAppListChanged();
		}
	}

	public List<AppListEntry> getAppList() {
		return appList;
	}

	// --------------------------------------------------------------------------------------
	// UPDATE HOTKEY LABELS
	public void handleHotkeys(Hotkeys msg) {
		if (ApplicationProperties.isProVersion()) {
			// Copied into a final local so the anonymous Runnable can capture it.
			final Hotkeys msgFinal = msg;

			// Ensure we're on the UI's Thread
			Container.instance().getMasterHandler().post(new Runnable() {
				public void run() {
					// Passes the four captions in order; the message is read when the UI thread
					// runs this, not at post time.
					Container.instance().getFunctionKeyboardController().setHotkeyLabels(msgFinal.caption1, msgFinal.caption2, msgFinal.caption3, msgFinal.caption4);
				}
			});
		}

	}
	// --------------------------------------------------------------------------------------
	//

	public void handleSwitchMode(final SwitchModeMessage msg) {

		// set the name so when we send a notification to the user so it can be
		// retrieved
		currentlyRunningAppName = msg.name;

		// User has tapped a program and the process is already running, we need
		// to notify the
		// user with the message action
		if (currentlyRunningAppName.trim().length() > 0) {

			// Reached only for a name with non-blank text; msg.name must be non-null because
			// trim() is called on it, and a name of only spaces skips the popup while the mode
			// switch below still runs.
			final String text = currentlyRunningAppName;

			// These must be executed on the UI thread.
			Container.instance().getMasterHandler().post(new Runnable() {
				public void run() {

					// Show the message action.
					View view = Container.instance().getViewContainer().getMainMouseView().getContentView();
					// The view is looked up inside the posted Runnable, so it is whichever main
					// mouse view exists when the UI thread runs it.
					MessageAction.showMessageAction(view, text);

				}
			});
		}

		// switchType must be non-null; WEB, MEDIA and OTHER each pick a view and any other value
		// changes nothing. WEB and MEDIA are the same strings that switchToWebMode and
		// switchToMediaMode send.
		if (msg.switchType.equals("WEB")) {
			Container.instance().getMasterHandler().post(new Runnable() {
				public void run() {
					Container.instance().getViewContainer().getMainMouseView().showWebView();
				}
			});

		} else if (msg.switchType.equals("MEDIA")) {
			Container.instance().getMasterHandler().post(new Runnable() {
				public void run() {
					Container.instance().getViewContainer().getMainMouseView().showMediaView();
				}
			});

		} else if (msg.switchType.equals("OTHER")) {
			Container.instance().getMasterHandler().post(new Runnable() {
				public void run() {
					// OTHER brings back the app tray view.
					Container.instance().getViewContainer().getMainMouseView().showAppTrayView();
				}
			});

		}

	}

	// GETTERS / SETTERS FOR APP_LIST_UPDATE LISTENER

	public boolean isWindows() {
		// Comparing from the constant side gives false, not an exception, while osID is still
		// null.
		return WIN_OS_ID.equals(osID);
	}

	public OperatingSystemTypeListener getOsListener() {
		return osListener;
	}

	public void setOsListener(OperatingSystemTypeListener osListener) {
		this.osListener = osListener;
	}

	public AppListChangedListener getAppListChangedListener() {
		return appListChangedListener;
	}

	public void setAppListChangedListener(AppListChangedListener appListChangedListener) {
		this.appListChangedListener = appListChangedListener;
	}

	/**
	 * Reached through osListener from handleConnect on the caller's thread, with no post to the
	 * master handler.
	 */
	public void operatingSystemTypeDetected() {
		// Tell the view what the OS type is
		Container.instance().getViewContainer().getMainMouseView().operatingSystemTypeDetected();

	}

	@Override
	public void onAppListChanged() {
		// Skips the refresh when the main mouse view does not exist yet; handleAppList and
		// handleAppIcon reach this through appListChangedListener.
		if (Container.instance().getViewContainer().getMainMouseView() != null) {
			Container.instance().getViewContainer().getMainMouseView().onAppIconsChanged();
		}

	}

	public void switchToMediaMode() {
		// Only sends the request to the server; no view is changed here.
		Container.instance().getCommService().sendData(MessageFactory.createSwitchModeMessage("MEDIA"));
	}

	public void switchToWebMode() {
		Container.instance().getCommService().sendData(MessageFactory.createSwitchModeMessage("WEB"));
	}

	public void setAppNotRunning() {
		appRunning = false;
	}

	public void setAppIsRunning() {
		appRunning = true;
	}

	/**
	 * Local flag set by the two setters above, independent of the per-entry appIsRunning values in
	 * the server's list.
	 */
	public boolean isAppRunning() {
		return appRunning;
	}

}
