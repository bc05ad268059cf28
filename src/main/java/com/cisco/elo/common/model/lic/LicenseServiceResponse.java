/*
 * Wrapper for a service response: a response string, its signature and an optional sch_response
 * object, read from and written to JSON by Jackson.
 */
package com.cisco.elo.common.model.lic;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class LicenseServiceResponse {
	
	/**
	 * Defaults to "" so getResponse returns an empty string, not null, until it is set.
	 */
	private String responseData = "";
	private SignatureData signature;
	private SCHRegLookupResponse schResponseData;
	
	public LicenseServiceResponse() {}
	
	public String getResponse() {
		return this.responseData;
	}
	
	/**
	 * The return type is declared as BaseResponse, which compiles because SCHRegLookupResponse is
	 * assignable to it. Callers need a cast to reach lookup-specific members.
	 */
	@JsonProperty("sch_response")
	public BaseResponse getSCHResponse() {
		return this.schResponseData;
	}
	
	public SignatureData getSignature() {
		return this.signature;
	}

	public void setResponse(String data) {
		this.responseData = data;
	}
	
	/**
	 * The parameter type decides which class Jackson builds when reading sch_response.
	 */
	@JsonProperty("sch_response")
	public void setSCHResponse(SCHRegLookupResponse data) {
		this.schResponseData = data;
	}
	
	public void setSignature(SignatureData sig) {
		this.signature = sig;
	}
	
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder(super.toString());
		sb.append("[");
		sb.append("responseData=").append(this.responseData);
		sb.append(",").append("signature=").append(this.signature);
		sb.append(",").append("schData=").append(this.schResponseData);
		sb.append("]");
		
		return sb.toString();
	}
	
	// Copies response data and signature from the given response
	public void clone(LicenseServiceResponse licResp)
	{
		// Only references are copied, so both objects then share one SignatureData, and
		// schResponseData keeps its current value. This overloads rather than overrides
		// Object.clone, and a null argument throws NullPointerException.
		this.responseData = licResp.getResponse();
		this.signature = licResp.getSignature();
	}

}
