/*
 * Request body extending BaseRequest that sends a single ResourceUtilization under rum_report,
 * together with the product instance identifier. BulkRumRequest uses the same identifier key but
 * carries a BulkRumReport instead.
 */
package com.cisco.elo.common.model.lic;

import com.cisco.elo.common.model.rum.ResourceUtilization;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class RumRequest extends BaseRequest {

	private String productInstanceIdentifier;
	/**
	 * Null unless set or present in the JSON being read.
	 */
	private ResourceUtilization rumReport;

	@JsonProperty("product_instance_identifier")
	public String getProductInstanceIdentifier() {
		return this.productInstanceIdentifier;
	}

	@JsonProperty("product_instance_identifier")
	public void setProductInstanceIdentifier(String productInstanceIdentifier) {
		this.productInstanceIdentifier = productInstanceIdentifier;
	}

	@JsonProperty("rum_report")
	public ResourceUtilization getRumReport() {
		return this.rumReport;
	}

	@JsonProperty("rum_report")
	public void setRumReport(ResourceUtilization rumReport) {
		this.rumReport = rumReport;
	}
}
