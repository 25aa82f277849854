/*
 * Callback that ApplicationManager runs on a pool thread once access is granted.
 */
package com.cymeren;

public  interface ConnectionListener
{
	public void onConnectionEstablished();
}
