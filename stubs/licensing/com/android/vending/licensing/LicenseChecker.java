package com.android.vending.licensing;

import android.content.Context;

public class LicenseChecker {
	public LicenseChecker(Context context, ServerManagedPolicy policy, String encodedPublicKey) { throw new UnsupportedOperationException("TODO"); }
	public void checkAccess(LicenseCheckerCallback callback) { throw new UnsupportedOperationException("TODO"); }
}
