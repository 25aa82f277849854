/*
 * A callback without arguments, so the detected operating system type is read elsewhere.
 */
package com.cymeren.listeners;

public interface OperatingSystemTypeListener {
	void operatingSystemTypeDetected();
}
