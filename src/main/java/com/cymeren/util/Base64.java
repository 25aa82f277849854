/*
 * Decodes Base64 text with Android's default flags, which accept embedded line breaks; malformed
 * input throws IllegalArgumentException.
 */
package com.cymeren.util;

/**
 * Decodes the Base64 text that the server sends the application icons in.
 */
public class Base64 {
	public static byte[] decode(String data) {
		return android.util.Base64.decode(data, android.util.Base64.DEFAULT);
	}
}
