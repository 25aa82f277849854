/*
 * Stand-in for the store licence library's AESObfuscator (com.android.vending.licensing), which no
 * registry serves. It stands in for the store's licence server together with LicenseChecker; it
 * has only the members MainActivity calls.
 */
package com.android.vending.licensing;

public class AESObfuscator {
	/**
	 * Ignores all three arguments, which the library uses to build its cipher.
	 */
	public AESObfuscator(byte[] salt, String applicationId, String deviceId) {
	}
}
