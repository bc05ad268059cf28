/*
 * Jackson binding for the acknowledgement of a single report: the report id plus a status code and
 * message, using the same status_code and status_message keys that BulkRumAck uses at the top
 * level. BulkRumAck carries an array of these. A missing report_id reads as 0.
 */
package com.cisco.elo.common.model.rum;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class RumAck {

	private long reportId;
	private String statusCode;
	private String statusMessage;

	@JsonProperty("report_id")
	public long getReportId() {
		return this.reportId;
	}

	@JsonProperty("report_id")
	public void setReportId(long reportId) {
		this.reportId = reportId;
	}

	@JsonProperty("status_code")
	public String getStatusCode() {
		return this.statusCode;
	}

	@JsonProperty("status_code")
	public void setStatusCode(String statusCode) {
		this.statusCode = statusCode;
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
