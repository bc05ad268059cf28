/*
 * Deregistration response that adds a product instance identifier to the inherited nonce and sudi.
 */
package com.cisco.elo.common.model.lic;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class DeRegisterResponse extends BaseResponse
{
	private String productInstanceId;

	public DeRegisterResponse() {}
	
	@JsonProperty("product_instance_identifier")
	public String getProductInstanceId()
	{
		return this.productInstanceId;
	}

    @JsonProperty("product_instance_identifier")
	public void setProductInstanceId(String id) {
		productInstanceId = id;
	}

	/**
	 * Prints only the product instance identifier and leaves out the inherited nonce and sudi,
	 * giving "[productInstanceId=null]" when it is unset.
	 */
	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		sb.append("[");
		sb.append("productInstanceId=" + this.productInstanceId);
		sb.append("]");
		
		return sb.toString();
	}
	
}
