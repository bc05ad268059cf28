/*
 * Jackson binding that pairs one report id with its status code string; RumStatus holds an array
 * of these under "report_statuses". Unknown keys are ignored, and a missing report_id reads as 0.
 */
package com.cisco.elo.common.model.rum;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ReportStatus {

	private long reportId;
	private String reportStatusCode;

	@JsonProperty("report_id")
	public long getReportId() {
		return this.reportId;
	}

	@JsonProperty("report_id")
	public void setReportId(long reportId) {
		this.reportId = reportId;
	}

	@JsonProperty("report_status_code")
	public String getReportStatusCode() {
		return this.reportStatusCode;
	}

	@JsonProperty("report_status_code")
	public void setReportStatusCode(String reportStatusCode) {
		this.reportStatusCode = reportStatusCode;
	}
}
