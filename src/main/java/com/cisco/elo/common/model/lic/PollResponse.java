/*
 * Reply to a poll: the id and original request type under the same keys as PollRequest, plus a
 * poll interval. Unlike ConversionResponse, it does not extend BaseResponse.
 */
package com.cisco.elo.common.model.lic;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class PollResponse {

	private long id;
	private String originalRequestType;
	/**
	 * An int with no unit declared here; it reads as 0 when the reply omits poll_interval.
	 */
	private int pollInterval;

	@JsonProperty("id")
	public long getId() {
		return this.id;
	}

	@JsonProperty("id")
	public void setId(long id) {
		this.id = id;
	}

	@JsonProperty("original_request_type")
	public String getOriginalRequestType() {
		return this.originalRequestType;
	}

	@JsonProperty("original_request_type")
	public void setOriginalRequestType(String originalRequestType) {
		this.originalRequestType = originalRequestType;
	}

	@JsonProperty("poll_interval")
	public int getPollInterval() {
		return this.pollInterval;
	}

	@JsonProperty("poll_interval")
	public void setPollInterval(int pollInterval) {
		this.pollInterval = pollInterval;
	}
}
