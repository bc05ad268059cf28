/*
 * License request envelope with a header, a request_data string and a nonce, mapped to JSON by
 * Jackson. Unlike the other request classes here, it does not extend BaseRequest, so it has no
 * sudi field.
 */
package com.cisco.elo.common.model.lic;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class LicenseRequest {

	private HeaderData header;
	private String requestData;
	private String nonce;

	public LicenseRequest() {
	}

	public HeaderData getHeader() {
		return this.header;
	}

	@JsonProperty("request_data")
	public String getRequestData() {
		return this.requestData;
	}
	
	public String getNonce() {
		return this.nonce;
	}

	public void setHeader(HeaderData header) {
		this.header = header;
	}

	@JsonProperty("request_data")
	public void setRequestData(String reqData) {
		this.requestData = reqData;
	}
	
	public void setNonce(String nonce) {
		this.nonce = nonce;
	}

	/**
	 * The prefix comes from Object.toString. The header goes through StringBuilder.append(Object),
	 * so a null header prints as null.
	 */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder(super.toString());
		sb.append("[");
		sb.append("header=").append(this.header);
		sb.append(",").append("requestData=").append(this.requestData);
		sb.append(",").append("nonce=").append(this.nonce);
		sb.append("]");
		
		return sb.toString();
	}

}
