/*
 * Stand-in for the store licence library's LicenseChecker (com.android.vending.licensing), which no
 * registry serves. It stands in for the store's licence server, which always refuses here:
 * checkAccess always calls the callback's dontAllow(). It has only the members MainActivity calls.
 */
package com.android.vending.licensing;

import android.content.Context;

public class LicenseChecker {
	/**
	 * Ignores all arguments, which the library uses to verify responses.
	 */
	public LicenseChecker(Context context, ServerManagedPolicy policy, String encodedPublicKey) {
	}

	public void checkAccess(LicenseCheckerCallback callback) {
		System.out.println("LicenseChecker stand-in: access refused");
		callback.dontAllow();
	}
}
