/*
 * Per-entitlement result inside an export reply: the entitlement tag, a status string, the issued
 * keys as ExportKey entries, and a message. The tag uses the same entitlement_tag key that
 * KeyRequest sends.
 */
package com.cisco.elo.common.model.lic;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ExportStatus {

	private String entitlementTag;
	/**
	 * Free string; no allowed values are checked here.
	 */
	private String status;
	/**
	 * Null when the reply has no export_key_array, a case a reader must handle apart from an empty
	 * array.
	 */
	private ExportKey[] exportKeyArray;
	private String statusMessage;

	@JsonProperty("entitlement_tag")
	public String getEntitlementTag() {
		return this.entitlementTag;
	}

	@JsonProperty("entitlement_tag")
	public void setEntitlementTag(String entitlementTag) {
		this.entitlementTag = entitlementTag;
	}

	@JsonProperty("status")
	public String getStatus() {
		return this.status;
	}

	@JsonProperty("status")
	public void setStatus(String status) {
		this.status = status;
	}

	@JsonProperty("export_key_array")
	public ExportKey[] getExportKeyArray() {
		return this.exportKeyArray;
	}

	@JsonProperty("export_key_array")
	public void setExportKeyArray(ExportKey[] exportKeyArray) {
		this.exportKeyArray = exportKeyArray;
	}

	@JsonProperty("status_message")
	public String getStatusMessage() {
		return this.statusMessage;
	}

	@JsonProperty("status_message")
	public void setStatusMessage(String statusMessage) {
		this.statusMessage = statusMessage;
	}
}
