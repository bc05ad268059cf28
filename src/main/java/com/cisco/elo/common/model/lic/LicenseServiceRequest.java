/*
 * Wrapper that pairs a request string with signature data and credentials. It has no @JsonProperty
 * annotations, so Jackson uses the keys request, signature and credential derived from the
 * accessors.
 */
package com.cisco.elo.common.model.lic;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class LicenseServiceRequest {
	
	private String strRequest;
	private SignatureData signature;
	private CredentialData credential;
	
	public LicenseServiceRequest() {}
	
	public String getRequest() {
		return this.strRequest;
	}
	
	public SignatureData getSignature() {
		return this.signature;
	}

	public CredentialData getCredential() {
		return this.credential;
	}
	
	public void setRequest(String sReq) {
		strRequest = sReq;
	}
    
	public void setSignature(SignatureData sigData) {
		signature = sigData;
	}
	
	public void setCredential(CredentialData credData) {
		credential = credData;
	}

	/**
	 * The credential part comes from CredentialData.toString, which masks the password and token.
	 */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder(super.toString());
		sb.append("[");
		sb.append("request=").append(this.strRequest);
		sb.append(",").append("signature=").append(this.signature);
		sb.append(",").append("credential=").append(this.credential);
		sb.append("]");
		
		return sb.toString();
	}
    
	
};
