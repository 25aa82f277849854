/*
 * Checked exception with no message, thrown when server discovery fails.
 */
package com.cymeren.bonjour;

public class ServiceLocationException extends Exception {

	private static final long serialVersionUID = 1L;

}
