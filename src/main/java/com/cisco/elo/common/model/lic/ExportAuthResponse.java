/*
 * Reply holding export_status_array, with one ExportStatus per entitlement tag. Unlike the request
 * types it extends nothing, and it ignores unknown keys.
 */
package com.cisco.elo.common.model.lic;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ExportAuthResponse {

	private ExportStatus[] exportStatusArray;

	@JsonProperty("export_status_array")
	public ExportStatus[] getExportStatusArray() {
		return this.exportStatusArray;
	}

	@JsonProperty("export_status_array")
	public void setExportStatusArray(ExportStatus[] exportStatusArray) {
		this.exportStatusArray = exportStatusArray;
	}
}
