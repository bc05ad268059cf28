/*
 * Holds a signature as two strings, a type and a value, under keys of the same names; neither is
 * checked or decoded here.
 */
package com.cisco.elo.common.model.lic;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class SignatureData {

	private String type;
	private String value;

	@JsonProperty("type")
	public String getType() {
		return this.type;
	}

	@JsonProperty("type")
	public void setType(String type) {
		this.type = type;
	}

	@JsonProperty("value")
	public String getValue() {
		return this.value;
	}

	@JsonProperty("value")
	public void setValue(String value) {
		this.value = value;
	}
}
