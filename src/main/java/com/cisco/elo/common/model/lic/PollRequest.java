/*
 * Request body extending BaseRequest that follows up an earlier request, sending the original
 * product instance identifier, a nonce, a numeric id and the original request type. PollResponse
 * uses the same keys for id and original_request_type, so a poll reply can be matched to its
 * request by those two values.
 */
package com.cisco.elo.common.model.lic;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class PollRequest extends BaseRequest {

	/**
	 * Serialized as original_piid.
	 */
	private String originalPIID;
	private String nonce;
	/**
	 * A long; 0 when never set.
	 */
	private long id;
	private String originalRequestType;

	@JsonProperty("original_piid")
	public String getOriginalPIID() {
		return this.originalPIID;
	}

	@JsonProperty("original_piid")
	public void setOriginalPIID(String originalPIID) {
		this.originalPIID = originalPIID;
	}

	@JsonProperty("nonce")
	public String getNonce() {
		return this.nonce;
	}

	@JsonProperty("nonce")
	public void setNonce(String nonce) {
		this.nonce = nonce;
	}

	@JsonProperty("id")
	public long getId() {
		return this.id;
	}

	@JsonProperty("id")
	public void setId(long id) {
		this.id = id;
	}

	@JsonProperty("original_request_type")
	public String getOriginalRequestType() {
		return this.originalRequestType;
	}

	@JsonProperty("original_request_type")
	public void setOriginalRequestType(String originalRequestType) {
		this.originalRequestType = originalRequestType;
	}
}
