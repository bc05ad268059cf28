/*
 * Request body extending BaseRequest that sends a product instance identifier, a nonce, a numeric
 * timestamp and an array of ConversionData under conversion_data. Unknown keys are ignored when
 * reading.
 */
package com.cisco.elo.common.model.lic;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ConversionRequest extends BaseRequest {

	/**
	 * The Java name is shorter than its JSON key, product_instance_identifier, which is the same
	 * key the other request types here use.
	 */
	private String prodInstanceId;
	private String nonce;
	/**
	 * A long with no unit fixed by this class; it is 0 if never set or if the key is missing.
	 */
	private long timestamp;
	/**
	 * ConversionData declares no properties, so its elements carry no fields of their own.
	 */
	private ConversionData[] conversionData;

	@JsonProperty("product_instance_identifier")
	public String getProdInstanceId() {
		return this.prodInstanceId;
	}

	@JsonProperty("product_instance_identifier")
	public void setProdInstanceId(String prodInstanceId) {
		this.prodInstanceId = prodInstanceId;
	}

	@JsonProperty("nonce")
	public String getNonce() {
		return this.nonce;
	}

	@JsonProperty("nonce")
	public void setNonce(String nonce) {
		this.nonce = nonce;
	}

	@JsonProperty("timestamp")
	public long getTimestamp() {
		return this.timestamp;
	}

	@JsonProperty("timestamp")
	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	@JsonProperty("conversion_data")
	public ConversionData[] getConversionData() {
		return this.conversionData;
	}

	@JsonProperty("conversion_data")
	public void setConversionData(ConversionData[] conversionData) {
		this.conversionData = conversionData;
	}
}
