/*
 * Builds outgoing protocol messages as strings. Every builder uses the same framing: a command
 * word, then each field preceded by EOR, then a closing EOT, so createZoom(3) yields ZOOM, EOR, 3,
 * EOT. Field values are appended as they are, with no escaping, so they must not contain EOR or
 * EOT. The static DEVICE_ID, DEVICE_NAME, VERSION and SCREEN_TYPE are shared mutable state that
 * createConnectMessage reads, so they must be set before it is called. The scroll, click and key
 * builders also read the current modifiers from the Container's keyboard controller at the moment
 * they run.
 */
package com.cymeren.protocol.messages.outgoing;

import com.cymeren.Container;

/**
 * Creates the strings that get sent to the server.
 */
public class MessageFactory {
	
	/**
	 * Sent as the fourth field of the CONNECT message; because it is not final, a change affects
	 * each later connect.
	 */
	public static String VERSION = "2.0.3";
	
	/**
	 * Last CONNECT field; it starts as the SMALL_SCREEN value "0" and can be set to LARGE_SCREEN.
	 */
	public static String SCREEN_TYPE = "0";
	public final static String SMALL_SCREEN = "0";
	public final static String LARGE_SCREEN = "1";
	
	/**
	 * Appended as the third field of MOVE messages by the two public movement builders.
	 */
	public static final int MOVEMENT_TYPE_TRACKPAD = 0;
	public static final int MOVEMENT_TYPE_IN_AIR = 1;
	
	/**
	 * EOR precedes every field and EOT closes every message; each is a one-character string built
	 * from a single byte with the platform default charset.
	 */
	public final static String EOR = new String(new byte[] { 0x1e });
	public final static String EOT = new String(new byte[] { 0x04 });
	public final static String EOU = new String(new byte[] { 0x1F });
	public final static String EOG = new String(new byte[] { 0x1D });
	
	public static final String PROTOCOL_LEFT_MOUSE = "L";
	public static final String PROTOCOL_RIGHT_MOUSE = "R";
	
	public static final String PROTOCOL_DOWN_CLICK = "D";
	public static final String PROTOCOL_UP_CLICK = "U";
	
	public static final String PROGRAM_ACTION_TYPE_RUN = "RUN";
	public static final String PROGRAM_ACTION_TYPE_SWITCH = "SWITCH";
	public static final String PROGRAM_ACTION_TYPE_CLOSE = "CLOSE";
	public static final String PROGRAM_ACTION_TYPE_HIDE = "HIDE";
	
	public static final String APP_NOTIFICATION_TYPE_SHOW = "SHOW";
	public static final String APP_NOTIFICATION_TYPE_HIDE = "HIDE";
	
	public static final String SYSTEM_ACTION_SHUTDOWN = "SHUTDOWN";
	public static final String SYSTEM_ACTION_SLEEP = "SLEEP";
	
	public static final String SWITCHMODE_TYPE_WEB = "WEB";
	public static final String SWITCHMODE_TYPE_MEDIA = "MEDIA";
	public static final String SWITCHMODE_TYPE_OTHER = "OTHER";
	
	public static final String MEDIA_EJECT = "EJECT";
	public static final String MEDIA_VOLUP = "VOLUP";
	public static final String MEDIA_VOLDOWN = "VOLDOWN";
	public static final String MEDIA_VOLMUTE = "VOLMUTE";
	public static final String MEDIA_MEDIAPLUS = "MEDIAPLUS";
	public static final String MEDIA_MEDIAMINUS = "MEDIAMINUS";
	public static final String MEDIA_TRACKPREV = "TRACKPREV";
	public static final String MEDIA_TRACKNEXT = "TRACKNEXT";
	public static final String MEDIA_TRACKREWIND = "TRACKREWIND";
	public static final String MEDIA_TRACKFORWARD = "TRACKFORWARD";
	public static final String MEDIA_PLAYPAUSE = "PLAYPAUSE";
	
	public static final String MEDIA_CUSTOMKEY1 = "MEDIACUSTOMKEY1";
	public static final String MEDIA_CUSTOMKEY2 = "MEDIACUSTOMKEY2";
	public static final String MEDIA_CUSTOMKEY3 = "MEDIACUSTOMKEY3";
	public static final String MEDIA_CUSTOMKEY4 = "MEDIACUSTOMKEY4";
	public static final String MEDIA_CUSTOMKEY5 = "MEDIACUSTOMKEY5";
	public static final String MEDIA_CUSTOMKEY6 = "MEDIACUSTOMKEY6";
	public static final String MEDIA_CUSTOMKEY7 = "MEDIACUSTOMKEY7";
	public static final String MEDIA_CUSTOMKEY8 = "MEDIACUSTOMKEY8";
	
	public static final String BROWSER_BROWSERHOME = "BROWSERHOME";
	public static final String BROWSER_BROWSERNEWWINDOW = "BROWSERNEWWINDOW";
	public static final String BROWSER_BROWSERSEARCH = "BROWSERSEARCH";
	public static final String BROWSER_BROWSERLOCATION = "BROWSERLOCATION";
	public static final String BROWSER_BROWSERBACK = "BROWSERBACK";
	public static final String BROWSER_BROWSERFORWARD = "BROWSERNEXT";
	public static final String BROWSER_BROWSERNEXT = "BROWSERNEXT";
	public static final String BROWSER_BROWSERSTOP = "BROWSERSTOP";
	public static final String BROWSER_BROWSERRELOAD = "BROWSERRELOAD";
	public static final String BROWSER_BROWSERNEWTAB = "BROWSERNEWTAB";
	public static final String BROWSER_BROWSERPLUS = "BROWSERPLUS";
	public static final String BROWSER_BROWSERMINUS = "BROWSERMINUS";
	public static final String BROWSER_BROWSERBOOKMARKS = "BROWSERBOOKMARKS";
	
	/**
	 * Sent as the final field of the four-field SENDPROGRAMACTION message.
	 */
	public static final String PROGRAM_ACTION_KIND_MASTER_PROCESS = "0";
	public static final String PROGRAM_ACTION_KIND_WINDOW = "1";
	
	/**
	 * Second and third CONNECT fields; they are read at call time, so they must be assigned before
	 * createConnectMessage runs.
	 */
	public static String DEVICE_ID = "";
	public static String DEVICE_NAME = "";
	
	/**
	 * amt is appended as a decimal int, so -2 gives the field "-2".
	 */
	public static String createZoom(int amt) {
		StringBuffer buffer = new StringBuffer();
		buffer.append("ZOOM");
		buffer.append(EOR);
		buffer.append(amt);
		buffer.append(EOT);
		return buffer.toString();
	}

	/**
	 * Field order is password, DEVICE_ID, DEVICE_NAME, VERSION, SCREEN_TYPE. StringBuffer writes a
	 * null password as the text "null", so a null is not rejected here.
	 */
	public static String createConnectMessage(String password) {
		StringBuffer buffer = new StringBuffer();
		buffer.append("CONNECT");
		buffer.append(EOR);
		buffer.append(password);
		buffer.append(EOR);
		buffer.append(DEVICE_ID);
		buffer.append(EOR);
		buffer.append(DEVICE_NAME);
		buffer.append(EOR);
		buffer.append(VERSION);
		buffer.append(EOR);
		buffer.append(SCREEN_TYPE);
		buffer.append(EOT);
		return buffer.toString();
	}

	/**
	 * Trackpad and in-air movement share one MOVE format and differ only in the trailing type
	 * field, 0 or 1.
	 */
	public static String createMovementMessageTrackpad(float x, float y) {
		return createMovementMessage(x, y, MOVEMENT_TYPE_TRACKPAD);
	}
	
	public static String createMovementMessageInAir(float x, float y) {
		return createMovementMessage(x, y, MOVEMENT_TYPE_IN_AIR);
	}
	
	/**
	 * Floats go through Float.toString, so x 1.5f and y -2.0f give the fields "1.5" and "-2.0".
	 * Magnitudes of ten million or more, or below 0.001, use exponent form instead, such as
	 * "1.0E7".
	 */
	private static String createMovementMessage(float x, float y, int movementType) {
		StringBuffer buffer = new StringBuffer();
		buffer.append("MOVE");
		buffer.append(EOR);
		buffer.append(x);
		buffer.append(EOR);
		buffer.append(y);
		buffer.append(EOR);
		buffer.append(movementType);
		buffer.append(EOT);
		return buffer.toString();
	}
	
	/**
	 * Unlike MOVE, SCROLL has no type field; its third field is the modifier state sampled when
	 * the message is built, so later modifier changes are not reflected in it.
	 */
	public static String createScrollMessage(float x, float y) {
		StringBuffer buffer = new StringBuffer();
		buffer.append("SCROLL");
		buffer.append(EOR);
		buffer.append(x);
		buffer.append(EOR);
		buffer.append(y);
		buffer.append(EOR);
		buffer.append(Container.instance().getKeyboardController().getModifiers());
		buffer.append(EOT);
		return buffer.toString();
	}
	
	/**
	 * Takes L or R and D or U through the PROTOCOL_ constants, though any string is appended
	 * unchecked, so a press and a release go out as two separate messages.
	 */
	public static String createMouseClickAction(String leftOrRight, String downOrUp) {
		StringBuffer buffer = new StringBuffer();
		buffer.append("CLICK");
		buffer.append(EOR);
		buffer.append(leftOrRight);
		buffer.append(EOR);
		buffer.append(downOrUp);
		buffer.append(EOR);
		buffer.append(Container.instance().getKeyboardController().getModifiers());
		buffer.append(EOT);
		return buffer.toString();
	}

	public static String createKeyMessage(String keyId, String keyChar) {
		StringBuffer buffer = new StringBuffer();
		buffer.append("KEY");
		buffer.append(EOR);
		buffer.append(keyId);
		buffer.append(EOR);
		buffer.append(keyChar);
		buffer.append(EOR);
		buffer.append(Container.instance().getKeyboardController().getModifiers());
		buffer.append(EOT);
		return buffer.toString();
	}

	/**
	 * Sends the whole string as one field and, unlike KEY, carries no modifier field.
	 */
	public static String createKeyStringMessage(String keyString) {
		StringBuffer buffer = new StringBuffer();
		buffer.append("KEYSTRING");
		buffer.append(EOR);
		buffer.append(keyString);
		buffer.append(EOT);
		return buffer.toString();
	}
	
	/**
	 * The index is prefixed with HK, so index 2 gives the field HK2; the range is not checked, and
	 * -1 gives HK-1.
	 */
	public static String createHotkeyMessage(int index) {
		StringBuffer buffer = new StringBuffer();
		buffer.append("HOTKEY");
		buffer.append(EOR);
		buffer.append("HK" + index);
		buffer.append(EOT);
		return buffer.toString();
	}
	
	/**
	 * Fixed HOTKEY message whose field is the literal B1 rather than an HK index.
	 */
	public static String createHotkeyScrollTap() {
		StringBuffer buffer = new StringBuffer();
		buffer.append("HOTKEY");
		buffer.append(EOR);
		buffer.append("B1");
		buffer.append(EOT);
		return buffer.toString();
	}
	
	/**
	 * Single-field PROGRAMKEY message; the key string is passed through unchanged.
	 */
	public static String createProgramKeyMessage(String mediaKey) {
		StringBuffer buffer = new StringBuffer();
		buffer.append("PROGRAMKEY");
		buffer.append(EOR);
		buffer.append(mediaKey);
		buffer.append(EOT);
		return buffer.toString();
	}
	
	/**
	 * Builds exactly the same KEY string as createKeyMessage for equal arguments, including the
	 * modifier field.
	 */
	public static String createCommonMediaKeyMessage(String keyId, String keyChar) {
		StringBuffer buffer = new StringBuffer();
		buffer.append("KEY");
		buffer.append(EOR);
		buffer.append(keyId);
		buffer.append(EOR);
		buffer.append(keyChar);
		buffer.append(EOR);
		buffer.append(Container.instance().getKeyboardController().getModifiers());
		buffer.append(EOT);
		return buffer.toString();
	}
	
	/**
	 * Two-field SENDPROGRAMACTION form, type then appKey; the other form with the same command
	 * word carries four fields.
	 */
	public static String createSendProgramActionRun(String type, String appKey) {
		StringBuffer buffer = new StringBuffer();
		buffer.append("SENDPROGRAMACTION");
		buffer.append(EOR);
		buffer.append(type);
		buffer.append(EOR);
		buffer.append(appKey);
		buffer.append(EOT);
		return buffer.toString();
	}

	
	/**
	 * @param kind					can be MasterProcess (0) or Window (1)
	 */
	public static String createSendProgramActionMessage(String type, String pid, String name, String kind) {
		// Field order is type, pid, name, then kind, for example one of the PROGRAM_ACTION_KIND
		// constants.
		StringBuffer buffer = new StringBuffer();
		buffer.append("SENDPROGRAMACTION");
		buffer.append(EOR);
		buffer.append(type);
		buffer.append(EOR);
		buffer.append(pid);
		buffer.append(EOR);
		buffer.append(name);
		buffer.append(EOR);
		buffer.append(kind);
		buffer.append(EOT);
		return buffer.toString();
	}

	
	public static String createSystemActionMessage(String type) {
		StringBuffer buffer = new StringBuffer();
		buffer.append("SENDSYSTEMACTION");
		buffer.append(EOR);
		buffer.append(type);
		buffer.append(EOT);
		return buffer.toString();
	}
	
	/**
	 * Three fields in the order type, title, key.
	 */
	public static String createSendAppNotificationMessage(String type, String title, String key) {
		StringBuffer buffer = new StringBuffer();
		buffer.append("SENDAPPNOTIFICATION");
		buffer.append(EOR);
		buffer.append(type);
		buffer.append(EOR);
		buffer.append(title);
		buffer.append(EOR);
		buffer.append(key);
		buffer.append(EOT);
		return buffer.toString();
	}
	
	/**
	 * Single-field SWITCHMODE message; the type, such as a SWITCHMODE_TYPE constant, is not
	 * validated.
	 */
	public static String createSwitchModeMessage(String type) {
		StringBuffer buffer = new StringBuffer();
		buffer.append("SWITCHMODE");
		buffer.append(EOR);
		buffer.append(type);
		buffer.append(EOT);
		return buffer.toString();
	}

}
