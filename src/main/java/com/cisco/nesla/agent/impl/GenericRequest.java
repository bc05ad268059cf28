/*
 * Holds what is needed to send one request of a given message type. Depending on the constructor,
 * that is an id token and force flag, or a MessageParam. The nonce is set after construction, and
 * fields the chosen constructor does not take stay null or false.
 */
package com.cisco.nesla.agent.impl;

import com.cisco.nesla.plugin.ICommunication;

/**
 * 
 * Class represents generic request meta
 *
 */

public class GenericRequest {

	private ICommunication.MessageType messageType;
	private String idToken;
	private boolean force;
	private String nonce;
	private MessageParam messageParam;
	
	public GenericRequest(ICommunication.MessageType messageType) {
		this.messageType = messageType;
	}
	
	public GenericRequest(ICommunication.MessageType messageType, String idToken, boolean force) {
		this.messageType = messageType;
		this.idToken = idToken;
		this.force = force;
	}
	
	public GenericRequest(ICommunication.MessageType messageType, MessageParam messageParam) {
		this.messageType = messageType;
		this.messageParam = messageParam;
	}
	
	public ICommunication.MessageType getMessageType() {
		return messageType;
	}

	public String getIdToken() {
		return idToken;
	}
	
	public boolean isForce() {
		return force;
	}

	public String getNonce() {
		return nonce;
	}

	public void setNonce(String nonce) {
		this.nonce = nonce;
	}
	
	public MessageParam getMessageParam() {
		return messageParam;
	}
	
}
