/*
 * Keeps the app's user settings in a private shared-preferences file named "Options", and holds
 * each setting's key and default value as constants. setActivity must be called first: it opens
 * the file and then seeds it, so every boolean setting and the three token strings have a stored
 * value from then on. After that the getters and edit() go straight to the opened preferences
 * object.
 */
package com.cymeren.pref;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

public class Options {
	
    /**
     * File name passed to getSharedPreferences; all reads and writes of this class go to this one
     * file.
     */
    private static final String OPTIONS_PREFNAME = "Options";
    
    public static final String FACEBOOK_TOKEN = "facebook_token";
    public static final String TWITTER_TOKEN = "twitter_token";
    public static final String TWITTER_TOKEN_SECRET = "twitter_token_secret";
    public static final String TOKEN_DEFAULT = "";
    
    public static final String MAILING_LIST_URL = "http://mailinglist.example/serverapp/?MOD=LOG_EMAIL&Product=AIRMOUSE&Email={0}&UID={1}";
    
    /**
     * The frequency setting is not seeded by initDefaults, so readers of FREQUENCY must pass this
     * default to getInt themselves.
     */
    public static final int FREQUENCY_DEFAULT = 75;
    public static final String FREQUENCY = "frequency";
    
    public static final boolean FORCE_VERTICAL_DEFAULT = false;
    public static final String FORCE_VERTICAL = "checkbox_force_vertical";
    
    public static final boolean SOUND_DEFAULT = true;
    public static final String SOUND = "checkbox_sound";
    
    public static final boolean TAP_CLICK_DEFAULT = true;
    public static final String TAP_CLICK = "checkbox_tap_click";
    
    public static final boolean PINCH_ZOOM_DEFAULT = false;
    public static final String PINCH_ZOOM = "checkbox_pinch_zoom";
    
    public static final boolean LEFT_HANDED_DEFAULT = false;
    public static final String LEFT_HANDED = "checkbox_left_handed";
    
    public static final boolean KEY_BUFFER_DEFAULT = false;
    public static final String KEY_BUFFER = "checkbox_key_buffer";
    
    public static final boolean SLEEP_DEFAULT = false;
    public static final String SLEEP = "checkbox_sleep";
    
    public static final boolean STAY_CONNECTED_DEFAULT = false;
    public static final String STAY_CONNECTED = "checkbox_stay_connected";
    
    public static final boolean PROXIMITY_SENSOR_DEFAULT = false;
    public static final String PROXIMITY_SENSOR = "checkbox_proximity_sensor";
    
    public static final boolean AUTO_WAKE_DEFAULT = true;
    public static final String AUTO_WAKE = "checkbox_auto_wake";
    
    public static final String[] PERMISSIONS = {"publish_stream", "read_stream", "offline_access"};
    public static final String APPLICATION_ID = "YOUR_APPLICATION_ID";
    
    /**
     * Null until setActivity runs; every getter and edit() dereferences it.
     */
    private SharedPreferences preferences;

    private Activity activity;

    /**
     * MODE_PRIVATE keeps the file readable only by this app; the activity field must already be
     * set.
     */
    private SharedPreferences getSettings() 
    {
        return activity.getSharedPreferences(OPTIONS_PREFNAME, Context.MODE_PRIVATE);        
    }
    
    /**
     * The order matters: getSettings reads the activity field, and initDefaults reads and writes
     * the preferences it opens.
     */
    public void setActivity( Activity activity ){
    	this.activity = activity;
    	preferences = getSettings();
    	
    	initDefaults();
    }
    
    /**
     * Writes each key back with its stored value, or with the default when none is stored, so
     * existing user choices survive and only missing keys are filled. For example, with SOUND
     * absent, getBoolean returns true and true is written; with SOUND stored as false, false is
     * written back.
     */
    private void initDefaults() {
    	SharedPreferences.Editor edit = edit();
    	
    	edit.putBoolean(FORCE_VERTICAL, getBoolean(FORCE_VERTICAL, FORCE_VERTICAL_DEFAULT));
    	edit.putBoolean(SOUND, getBoolean(SOUND, SOUND_DEFAULT));
    	edit.putBoolean(TAP_CLICK, getBoolean(TAP_CLICK, TAP_CLICK_DEFAULT));
    	edit.putBoolean(PINCH_ZOOM, getBoolean(PINCH_ZOOM, PINCH_ZOOM_DEFAULT));
    	edit.putBoolean(LEFT_HANDED, getBoolean(LEFT_HANDED, LEFT_HANDED_DEFAULT));
    	edit.putBoolean(KEY_BUFFER, getBoolean(KEY_BUFFER, KEY_BUFFER_DEFAULT));
    	edit.putBoolean(SLEEP, getBoolean(SLEEP, SLEEP_DEFAULT));
    	edit.putBoolean(STAY_CONNECTED, getBoolean(STAY_CONNECTED, STAY_CONNECTED_DEFAULT));
    	edit.putBoolean(PROXIMITY_SENSOR, getBoolean(PROXIMITY_SENSOR, PROXIMITY_SENSOR_DEFAULT));
    	edit.putBoolean(AUTO_WAKE, getBoolean(AUTO_WAKE, AUTO_WAKE_DEFAULT));

    	edit.putString(TWITTER_TOKEN, getString(TWITTER_TOKEN, TOKEN_DEFAULT));
    	edit.putString(TWITTER_TOKEN_SECRET, getString(TWITTER_TOKEN_SECRET, TOKEN_DEFAULT));
    	edit.putString(FACEBOOK_TOKEN, getString(FACEBOOK_TOKEN, TOKEN_DEFAULT));
    	
		// commit writes all the puts at once and synchronously, before setActivity returns.
		edit.commit();
    }

	public boolean getBoolean(String key, boolean defaultValue) {
		return preferences.getBoolean(key, defaultValue);
	}
	
	/**
	 * Changes made through the returned editor reach the file only when the caller commits or
	 * applies them.
	 */
	public SharedPreferences.Editor edit() {
		return preferences.edit();
	}

	public int getInt(String key, int defVal) {
		return preferences.getInt(key, defVal);
	}

	public String getString(String key, String defaultValue) {
		return preferences.getString(key, defaultValue);
	}
    
}
