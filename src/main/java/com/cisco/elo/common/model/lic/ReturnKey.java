/*
 * One key being returned, made of an entitlement tag, an authorization key and a return_key
 * string; ReturnList carries an array of these.
 */
package com.cisco.elo.common.model.lic;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ReturnKey {

	private String entitlementTag;
	/**
	 * Opaque string, passed through unchanged.
	 */
	private String authorizationKey;
	/**
	 * Uses the same JSON key, return_key, as ReturnStatus does on the reply side.
	 */
	private String returnKey;

	@JsonProperty("entitlement_tag")
	public String getEntitlementTag() {
		return this.entitlementTag;
	}

	@JsonProperty("entitlement_tag")
	public void setEntitlementTag(String entitlementTag) {
		this.entitlementTag = entitlementTag;
	}

	@JsonProperty("authorization_key")
	public String getAuthorizationKey() {
		return this.authorizationKey;
	}

	@JsonProperty("authorization_key")
	public void setAuthorizationKey(String authorizationKey) {
		this.authorizationKey = authorizationKey;
	}

	@JsonProperty("return_key")
	public String getReturnKey() {
		return this.returnKey;
	}

	@JsonProperty("return_key")
	public void setReturnKey(String returnKey) {
		this.returnKey = returnKey;
	}
}
