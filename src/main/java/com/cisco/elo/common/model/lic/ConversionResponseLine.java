/*
 * Result for one entitlement within a conversion entry: a status code, an entitlement tag, a
 * display name, a count and a message, each bound to its snake_case key. Unknown keys are ignored.
 */
package com.cisco.elo.common.model.lic;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ConversionResponseLine {

	/**
	 * Kept as a string, so a code sent either as text or as a JSON number parses.
	 */
	private String convertStatusCode;
	private String entitlementTag;
	private String displayName;
	/**
	 * An int, so a missing count reads as 0, and a JSON number beyond the int range fails
	 * deserialization rather than wrapping around.
	 */
	private int count;
	private String statusMessage;

	@JsonProperty("convert_status_code")
	public String getConvertStatusCode() {
		return this.convertStatusCode;
	}

	@JsonProperty("convert_status_code")
	public void setConvertStatusCode(String convertStatusCode) {
		this.convertStatusCode = convertStatusCode;
	}

	@JsonProperty("entitlement_tag")
	public String getEntitlementTag() {
		return this.entitlementTag;
	}

	@JsonProperty("entitlement_tag")
	public void setEntitlementTag(String entitlementTag) {
		this.entitlementTag = entitlementTag;
	}

	@JsonProperty("display_name")
	public String getDisplayName() {
		return this.displayName;
	}

	@JsonProperty("display_name")
	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	@JsonProperty("count")
	public int getCount() {
		return this.count;
	}

	@JsonProperty("count")
	public void setCount(int count) {
		this.count = count;
	}

	@JsonProperty("status_message")
	public String getStatusMessage() {
		return this.statusMessage;
	}

	@JsonProperty("status_message")
	public void setStatusMessage(String statusMessage) {
		this.statusMessage = statusMessage;
	}
}
