/*
 * Jackson binding for a bulk acknowledgement. It holds an overall status code and message under
 * snake_case keys, plus an array of per-report RumAck entries under "rum_acks". Unknown keys are
 * ignored on read.
 */
package com.cisco.elo.common.model.rum;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class BulkRumAck {

	private String statusCode;
	private String statusMessage;
	/**
	 * Null when "rum_acks" is absent; the getter returns this same array, so a caller that changes
	 * its elements changes this object.
	 */
	private RumAck[] rumAcks;

	@JsonProperty("status_code")
	public String getStatusCode() {
		return this.statusCode;
	}

	@JsonProperty("status_code")
	public void setStatusCode(String statusCode) {
		this.statusCode = statusCode;
	}

	@JsonProperty("status_message")
	public String getStatusMessage() {
		return this.statusMessage;
	}

	@JsonProperty("status_message")
	public void setStatusMessage(String statusMessage) {
		this.statusMessage = statusMessage;
	}

	@JsonProperty("rum_acks")
	public RumAck[] getRumAcks() {
		return this.rumAcks;
	}

	@JsonProperty("rum_acks")
	public void setRumAcks(RumAck[] rumAcks) {
		this.rumAcks = rumAcks;
	}
}
