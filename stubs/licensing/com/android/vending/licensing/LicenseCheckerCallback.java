/*
 * Stand-in for the store licence library's LicenseCheckerCallback (com.android.vending.licensing),
 * which no registry serves. It has only the members MainActivity uses.
 */
package com.android.vending.licensing;

public interface LicenseCheckerCallback {
	enum ApplicationErrorCode { INVALID_PACKAGE_NAME, NON_MATCHING_UID, NOT_MARKET_MANAGED, CHECK_IN_PROGRESS, INVALID_PUBLIC_KEY, MISSING_PERMISSION }
	void allow();
	void dontAllow();
	void applicationError(ApplicationErrorCode errorCode);
}
