/*
 * Jackson binding for a JSON object whose one mapped key is "name"; any other keys in the input
 * are skipped on read.
 */
package com.cisco.elo.common.model.rum;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Asset {

	private String name;

	@JsonProperty("name")
	public String getName() {
		return this.name;
	}

	@JsonProperty("name")
	public void setName(String name) {
		this.name = name;
	}
}
