/*
 * Base response model with sudi data and a nonce; CertAckResponse overrides the nonce accessors
 * and keeps its own copy.
 */
package com.cisco.elo.common.model.lic;

public class BaseResponse {
	private SudiData sudi;
	private String nonce;

	public BaseResponse() {
	}

	public String getNonce() {
		return this.nonce;
	}

	public SudiData getSudi() {
		return sudi;
	}

	public void setNonce(String n) {
		nonce = n;
	}

	public void setSudi(SudiData sudiData) {
		sudi = sudiData;
	}

}
