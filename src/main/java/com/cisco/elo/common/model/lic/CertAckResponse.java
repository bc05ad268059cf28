/*
 * Certificate acknowledge response with a product instance identifier and a nonce.
 */
package com.cisco.elo.common.model.lic;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/*
 * Represents JSON certificate acknowledge response
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class CertAckResponse extends BaseResponse {
	
	private String strProdInstanceId;
	private String strNonce;

    public CertAckResponse() {}

    @JsonProperty("product_instance_identifier")
	public String getProductInstanceId() {
		return this.strProdInstanceId;
	}

	/**
	 * Both nonce accessors are overridden to use strNonce, so BaseResponse's own nonce field is
	 * never set through this class and stays null.
	 */
	@Override
	public String getNonce() {
		return this.strNonce;
	}

    @JsonProperty("product_instance_identifier")
	public void setProductInstanceId(String id) {
		strProdInstanceId = id;
	}

	@Override
	public void setNonce(String nonce) {
		strNonce = nonce;
	}
	
};
