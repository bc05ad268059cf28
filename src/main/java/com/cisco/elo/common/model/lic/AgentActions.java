/*
 * Carries one JSON flag, renew_entitlement_now, which is read and written through the annotated
 * accessors; unknown keys are ignored.
 */
package com.cisco.elo.common.model.lic;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class AgentActions {

	/**
	 * Primitive, so a missing key leaves it false.
	 */
	private boolean renewEntitlementNow;

	@JsonProperty("renew_entitlement_now")
	public boolean isRenewEntitlementNow() {
		return this.renewEntitlementNow;
	}

	@JsonProperty("renew_entitlement_now")
	public void setRenewEntitlementNow(boolean renewEntitlementNow) {
		this.renewEntitlementNow = renewEntitlementNow;
	}
}
