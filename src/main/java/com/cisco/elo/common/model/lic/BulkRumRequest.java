/*
 * Request body extending BaseRequest that pairs a product_instance_identifier string with a
 * BulkRumReport under bulk_report. Unknown keys are ignored when reading.
 */
package com.cisco.elo.common.model.lic;

import com.cisco.elo.common.model.rum.BulkRumReport;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class BulkRumRequest extends BaseRequest {

	private String productInstanceIdentifier;
	/**
	 * Null when bulk_report is absent from the JSON being read, and also when never set before
	 * writing; the getter returns it unchanged.
	 */
	private BulkRumReport bulkReport;

	@JsonProperty("product_instance_identifier")
	public String getProductInstanceIdentifier() {
		return this.productInstanceIdentifier;
	}

	@JsonProperty("product_instance_identifier")
	public void setProductInstanceIdentifier(String productInstanceIdentifier) {
		this.productInstanceIdentifier = productInstanceIdentifier;
	}

	@JsonProperty("bulk_report")
	public BulkRumReport getBulkReport() {
		return this.bulkReport;
	}

	@JsonProperty("bulk_report")
	public void setBulkReport(BulkRumReport bulkReport) {
		this.bulkReport = bulkReport;
	}
}
