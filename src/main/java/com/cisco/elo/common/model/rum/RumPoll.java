/*
 * Jackson binding for a status poll: the polling Instance, the long ids of the reports asked about
 * under "report_ids", and a language string. Unknown keys are ignored, and a missing "report_ids"
 * leaves the array null rather than empty.
 */
package com.cisco.elo.common.model.rum;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class RumPoll {

	private Instance instance;
	private long[] reportIds;
	private String lang;

	@JsonProperty("instance")
	public Instance getInstance() {
		return this.instance;
	}

	@JsonProperty("instance")
	public void setInstance(Instance instance) {
		this.instance = instance;
	}

	@JsonProperty("report_ids")
	public long[] getReportIds() {
		return this.reportIds;
	}

	@JsonProperty("report_ids")
	public void setReportIds(long[] reportIds) {
		this.reportIds = reportIds;
	}

	@JsonProperty("lang")
	public String getLang() {
		return this.lang;
	}

	@JsonProperty("lang")
	public void setLang(String lang) {
		this.lang = lang;
	}
}
