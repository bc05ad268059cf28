/*
 * Groups the ReturnKey entries for one SudiData identity; ExportAuthReturnRequest sends an array
 * of these under return_array.
 */
package com.cisco.elo.common.model.lic;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ReturnList {

	private SudiData sudi;
	/**
	 * Serialized as return_key_array; null unless set.
	 */
	private ReturnKey[] returnKeyArray;

	@JsonProperty("sudi")
	public SudiData getSudi() {
		return this.sudi;
	}

	@JsonProperty("sudi")
	public void setSudi(SudiData sudi) {
		this.sudi = sudi;
	}

	@JsonProperty("return_key_array")
	public ReturnKey[] getReturnKeyArray() {
		return this.returnKeyArray;
	}

	@JsonProperty("return_key_array")
	public void setReturnKeyArray(ReturnKey[] returnKeyArray) {
		this.returnKeyArray = returnKeyArray;
	}
}
