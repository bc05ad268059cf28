/*
 * Request body extending BaseRequest that sends a nonce, live and compliance_required flags, the
 * product instance identifier, a timestamp and a data array of ThirdPartyDatum. Unknown keys are
 * ignored when reading.
 */
package com.cisco.elo.common.model.lic;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ThirdPartyKeysRequest extends BaseRequest {

	private String nonce;
	/**
	 * Primitive boolean, so it is false both when sent as false and when the key is missing.
	 */
	private boolean live;
	/**
	 * Also defaults to false when never set or absent.
	 */
	private boolean complianceRequired;
	private String productInstanceIdentifier;
	/**
	 * Unlike timeStamp in ExportAuthRequest, the Java name here is all lowercase; both write the
	 * key timestamp.
	 */
	private long timestamp;
	/**
	 * Serialized as data and null unless set; by default Jackson writes all seven keys of each
	 * element, null ones included.
	 */
	private ThirdPartyDatum[] data;

	@JsonProperty("nonce")
	public String getNonce() {
		return this.nonce;
	}

	@JsonProperty("nonce")
	public void setNonce(String nonce) {
		this.nonce = nonce;
	}

	@JsonProperty("live")
	public boolean isLive() {
		return this.live;
	}

	@JsonProperty("live")
	public void setLive(boolean live) {
		this.live = live;
	}

	@JsonProperty("compliance_required")
	public boolean isComplianceRequired() {
		return this.complianceRequired;
	}

	@JsonProperty("compliance_required")
	public void setComplianceRequired(boolean complianceRequired) {
		this.complianceRequired = complianceRequired;
	}

	@JsonProperty("product_instance_identifier")
	public String getProductInstanceIdentifier() {
		return this.productInstanceIdentifier;
	}

	@JsonProperty("product_instance_identifier")
	public void setProductInstanceIdentifier(String productInstanceIdentifier) {
		this.productInstanceIdentifier = productInstanceIdentifier;
	}

	@JsonProperty("timestamp")
	public long getTimestamp() {
		return this.timestamp;
	}

	@JsonProperty("timestamp")
	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	@JsonProperty("data")
	public ThirdPartyDatum[] getData() {
		return this.data;
	}

	@JsonProperty("data")
	public void setData(ThirdPartyDatum[] data) {
		this.data = data;
	}
}
