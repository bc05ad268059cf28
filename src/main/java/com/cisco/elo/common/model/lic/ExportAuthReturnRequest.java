/*
 * Request body extending BaseRequest that gives authorization keys back. It sends a timestamp, a
 * product instance identifier, a nonce and return_array, a list of ReturnList entries that each
 * pair one SudiData with its ReturnKey array. Its other fields match ExportAuthRequest key for
 * key, so the two differ only in their array.
 */
package com.cisco.elo.common.model.lic;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ExportAuthReturnRequest extends BaseRequest {

	private long timeStamp;
	private String prodInstanceId;
	private String nonce;
	/**
	 * Null unless set; by default Jackson writes a null array as JSON null.
	 */
	private ReturnList[] returnArray;

	@JsonProperty("timestamp")
	public long getTimeStamp() {
		return this.timeStamp;
	}

	@JsonProperty("timestamp")
	public void setTimeStamp(long timeStamp) {
		this.timeStamp = timeStamp;
	}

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

	@JsonProperty("return_array")
	public ReturnList[] getReturnArray() {
		return this.returnArray;
	}

	@JsonProperty("return_array")
	public void setReturnArray(ReturnList[] returnArray) {
		this.returnArray = returnArray;
	}
}
