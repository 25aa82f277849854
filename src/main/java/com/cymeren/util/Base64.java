package com.cymeren.util;

public class Base64 {
	public static byte[] decode(String data) { throw new UnsupportedOperationException("TODO"); }
}
