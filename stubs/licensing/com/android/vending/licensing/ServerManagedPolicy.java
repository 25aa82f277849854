/*
 * Stand-in for the store licence library's ServerManagedPolicy (com.android.vending.licensing),
 * which no registry serves. It stands in for the store's licence server together with
 * LicenseChecker; it has only the members MainActivity calls.
 */
package com.android.vending.licensing;

import android.content.Context;

public class ServerManagedPolicy {
	/**
	 * Ignores both arguments, which the library uses to keep its saved licence state.
	 */
	public ServerManagedPolicy(Context context, AESObfuscator obfuscator) {
	}
}
