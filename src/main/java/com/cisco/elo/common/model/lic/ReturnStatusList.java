/*
 * Reply-side counterpart of ReturnList: one SudiData identity with a ReturnStatus per key, held in
 * ExportAuthReturnResponse.
 */
package com.cisco.elo.common.model.lic;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ReturnStatusList {

	private SudiData sudi;
	/**
	 * Uses the same JSON key, return_status_array, as the outer array in ExportAuthReturnResponse,
	 * though the element types differ.
	 */
	private ReturnStatus[] returnStatusArray;

	@JsonProperty("sudi")
	public SudiData getSudi() {
		return this.sudi;
	}

	@JsonProperty("sudi")
	public void setSudi(SudiData sudi) {
		this.sudi = sudi;
	}

	@JsonProperty("return_status_array")
	public ReturnStatus[] getReturnStatusArray() {
		return this.returnStatusArray;
	}

	@JsonProperty("return_status_array")
	public void setReturnStatusArray(ReturnStatus[] returnStatusArray) {
		this.returnStatusArray = returnStatusArray;
	}
}
