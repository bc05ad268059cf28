/*
 * Status of one returned key in a reply, identified by the same return_key string that ReturnKey
 * sends.
 */
package com.cisco.elo.common.model.lic;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ReturnStatus {

	private String returnKey;
	/**
	 * Plain string, so any status text parses.
	 */
	private String status;

	@JsonProperty("return_key")
	public String getReturnKey() {
		return this.returnKey;
	}

	@JsonProperty("return_key")
	public void setReturnKey(String returnKey) {
		this.returnKey = returnKey;
	}

	@JsonProperty("status")
	public String getStatus() {
		return this.status;
	}

	@JsonProperty("status")
	public void setStatus(String status) {
		this.status = status;
	}
}
