/*
 * Base parameter holder for outgoing messages, keeping a nonce and a message type that subclasses
 * inherit and that callers set after construction.
 */
package com.cisco.nesla.agent.impl;

import com.cisco.nesla.plugin.ICommunication;

public class MessageParam {

	protected String nonce;
	protected ICommunication.MessageType messageType;

	public String getNonce() {
		return nonce;
	}

	public void setNonce(String nonce) {
		this.nonce = nonce;
	}

	public ICommunication.MessageType getMessageType() {
		return messageType;
	}

	public void setMessageType(ICommunication.MessageType messageType) {
		this.messageType = messageType;
	}

}
