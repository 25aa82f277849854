/*
 * Loads key-value settings from a classpath properties file into one static Properties object and
 * answers lookups such as the pro flag; loadProperties must run before isProVersion or
 * getApplicationProperties return anything useful.
 */
package com.cymeren;

import java.io.IOException;
import java.util.Properties;

public class ApplicationProperties {
	public static final String VERSION_KEY = "version";
	public static final String APP_EXPIRY = "expires";
	public static final String SPLASH_TIME_MS_KEY = "splashTime";
	public static final String ISPRO_KEY = "pro";

	// This is the key for the properties file
	public final static String DISPLAY_VERSION = "displayVersion";
	public final static String CYMEREN_PRO_URL = "proUrl";
	public static final String PROPERTIES_FILE = "/assets/mouse.properties";
	private static Properties applicationProperties;

	public static Properties getApplicationProperties() {
		return applicationProperties;
	}

	public static void loadProperties() {
		applicationProperties = new Properties();
		try {
			// An IOException is printed and leaves the new, empty Properties in place.
			applicationProperties.load(ApplicationProperties.class.getResourceAsStream(PROPERTIES_FILE));
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public static boolean isProVersion() {
		// parseBoolean is true only for "true" in any case, so a missing key gives false.
		return Boolean.parseBoolean( (String) applicationProperties.get(ISPRO_KEY) );
	}

}
