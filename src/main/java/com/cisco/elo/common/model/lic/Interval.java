/*
 * Wraps one interval_seconds value; EntitlementUsageData carries an array of these.
 */
package com.cisco.elo.common.model.lic;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Interval {

	/**
	 * A long, so it reads as 0 when the key is missing.
	 */
	private long intervalSeconds;

	@JsonProperty("interval_seconds")
	public long getIntervalSeconds() {
		return this.intervalSeconds;
	}

	@JsonProperty("interval_seconds")
	public void setIntervalSeconds(long intervalSeconds) {
		this.intervalSeconds = intervalSeconds;
	}
}
