/*
 * Reply to a key return. Its return_status_array holds one ReturnStatusList per identity, and each
 * of those lists ReturnStatus entries, each pairing a return key with a status.
 */
package com.cisco.elo.common.model.lic;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ExportAuthReturnResponse {

	private ReturnStatusList[] returnStatusArray;

	@JsonProperty("return_status_array")
	public ReturnStatusList[] getReturnStatusArray() {
		return this.returnStatusArray;
	}

	@JsonProperty("return_status_array")
	public void setReturnStatusArray(ReturnStatusList[] returnStatusArray) {
		this.returnStatusArray = returnStatusArray;
	}
}
