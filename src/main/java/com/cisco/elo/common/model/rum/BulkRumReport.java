/*
 * Jackson binding for the top-level bulk report body, which holds only an array of
 * ResourceUtilization entries under the snake_case key "resource_utilization"; other keys are
 * ignored.
 */
package com.cisco.elo.common.model.rum;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class BulkRumReport {

	private ResourceUtilization[] resourceUtilization;

	@JsonProperty("resource_utilization")
	public ResourceUtilization[] getResourceUtilization() {
		return this.resourceUtilization;
	}

	@JsonProperty("resource_utilization")
	public void setResourceUtilization(ResourceUtilization[] resourceUtilization) {
		this.resourceUtilization = resourceUtilization;
	}
}
