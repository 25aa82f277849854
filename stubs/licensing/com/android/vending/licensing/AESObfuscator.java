package com.android.vending.licensing;

public class AESObfuscator {
	public AESObfuscator(byte[] salt, String applicationId, String deviceId) { throw new UnsupportedOperationException("TODO"); }
}
