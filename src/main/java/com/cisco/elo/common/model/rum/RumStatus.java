/*
 * Jackson binding whose only content is an array of ReportStatus entries under "report_statuses";
 * other keys are ignored, and a missing key leaves the array null.
 */
package com.cisco.elo.common.model.rum;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class RumStatus {

	private ReportStatus[] reportStatuses;

	@JsonProperty("report_statuses")
	public ReportStatus[] getReportStatuses() {
		return this.reportStatuses;
	}

	@JsonProperty("report_statuses")
	public void setReportStatuses(ReportStatus[] reportStatuses) {
		this.reportStatuses = reportStatuses;
	}
}
