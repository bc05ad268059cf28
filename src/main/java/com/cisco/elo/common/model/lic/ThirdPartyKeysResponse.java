/*
 * Carries the third-party keys returned for a product instance, together with its id and pool
 * name, on top of the common response fields.
 */
package com.cisco.elo.common.model.lic;

import java.util.Arrays;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown= true)
public class ThirdPartyKeysResponse extends BaseResponse{
	
	String productInstanceIdentifier;
	
	ThirdPartyKey[] keys;
	
	String poolName;

	@JsonProperty("product_instance_identifier")
	public String getProductInstanceIdentifier() {
		return productInstanceIdentifier;
	}

	@JsonProperty("product_instance_identifier")
	public void setProductInstanceIdentifier(String productInstanceIdentifier) {
		this.productInstanceIdentifier = productInstanceIdentifier;
	}

	/**
	 * With no annotation, Jackson binds this pair by its default bean name, the JSON key keys.
	 */
	public ThirdPartyKey[] getKeys() {
		return keys;
	}

	public void setKeys(ThirdPartyKey[] keys) {
		this.keys = keys;
	}

	@JsonProperty("pool_name")
	public String getPoolName() {
		return poolName;
	}

	@JsonProperty("pool_name")
	public void setPoolName(String poolName) {
		this.poolName = poolName;
	}

	@Override
	public String toString() {
		// getNonce and getSudi come from the base response, so the dump also shows those inherited
		// values; Arrays.toString prints null when the key array is null.
		return "ThirdPartyKeysResponse [productInstanceIdentifier=" + productInstanceIdentifier + ", keys="
				+ Arrays.toString(keys) + ", poolName=" + poolName + ", getNonce()=" + getNonce() + ", getSudi()="
				+ getSudi() + "]";
	}

	
	
}
