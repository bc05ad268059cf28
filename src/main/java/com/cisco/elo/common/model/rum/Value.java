/*
 * Jackson binding for a measurement value carried as two strings, a type and the value text, so
 * numeric content is not parsed here. Measurement holds one under "value".
 */
package com.cisco.elo.common.model.rum;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Value {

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
