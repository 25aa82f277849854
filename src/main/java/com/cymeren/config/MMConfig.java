/*
 * Holds build-wide constants: the selected BuilType, a public key string named as Base64, and a
 * 20-byte salt.
 */
package com.cymeren.config;

public class MMConfig {

    public static enum BuilType {
        STORE_LICENSE, DEVELOPMENT_MODE
    }

    public static final BuilType BUILD_TYPE = BuilType.STORE_LICENSE;

    public static final String BASE64_PUBLIC_KEY = "YOUR_BASE64_PUBLIC_KEY";

    public static final byte[] SALT = new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
}
