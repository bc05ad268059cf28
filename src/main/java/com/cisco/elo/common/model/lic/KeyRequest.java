/*
 * Names one entitlement tag and the SudiData identities a key request for that tag covers;
 * ExportAuthRequest sends an array of these.
 */
package com.cisco.elo.common.model.lic;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class KeyRequest {

	/**
	 * Serialized as sudi_array; null unless set.
	 */
	private SudiData[] sudiArray;
	private String entitlementTag;

	@JsonProperty("sudi_array")
	public SudiData[] getSudiArray() {
		return this.sudiArray;
	}

	@JsonProperty("sudi_array")
	public void setSudiArray(SudiData[] sudiArray) {
		this.sudiArray = sudiArray;
	}

	@JsonProperty("entitlement_tag")
	public String getEntitlementTag() {
		return this.entitlementTag;
	}

	@JsonProperty("entitlement_tag")
	public void setEntitlementTag(String entitlementTag) {
		this.entitlementTag = entitlementTag;
	}
}
