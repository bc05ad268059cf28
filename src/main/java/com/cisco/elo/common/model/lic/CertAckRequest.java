/*
 * Certificate acknowledge request carrying a nonce alongside the inherited sudi data.
 */
package com.cisco.elo.common.model.lic;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/*
 * Represents JSON certificate acknowledge request
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class CertAckRequest extends BaseRequest {
	
	private String strNonce;

    public CertAckRequest() {}

	public String getNonce() {
		return this.strNonce;
	}

	@JsonProperty("nonce")
	public void setNonce(String nonce) {
		strNonce = nonce;
	}
	
	/**
	 * The output begins with Object.toString of the instance, as BaseRequest has no override,
	 * followed by the nonce and sudi.
	 */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder(super.toString());
		sb.append("[");
		sb.append("nonce=").append(strNonce);
		sb.append(",").append("sudi=").append(getSudi());
		sb.append("]");

		return sb.toString();
	}

};
