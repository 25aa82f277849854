package com.cymeren.protocol.messages.incoming;

/**
 * Empty message from server
 * 
 */
public class ServerAliveMsg extends ServerMessage {

}
