/*
 * Reply to a conversion request, holding a retry delay in seconds, a status message, an array of
 * ConversionResponseData entries and an overall status string. It extends BaseResponse. Unknown
 * keys are skipped, so extra fields in the reply do not break parsing.
 */
package com.cisco.elo.common.model.lic;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ConversionResponse extends BaseResponse {

	/**
	 * Zero if the reply omits retry_time_seconds, so a zero delay cannot be told apart from a
	 * missing one.
	 */
	private long retryTimeSeconds;
	private String statusMessage;
	/**
	 * Null when the key is absent.
	 */
	private ConversionResponseData[] conversionResponseData;
	/**
	 * Kept as a free string rather than an enum, so any status text in the reply is accepted.
	 */
	private String overallConversionStatus;

	@JsonProperty("retry_time_seconds")
	public long getRetryTimeSeconds() {
		return this.retryTimeSeconds;
	}

	@JsonProperty("retry_time_seconds")
	public void setRetryTimeSeconds(long retryTimeSeconds) {
		this.retryTimeSeconds = retryTimeSeconds;
	}

	@JsonProperty("status_message")
	public String getStatusMessage() {
		return this.statusMessage;
	}

	@JsonProperty("status_message")
	public void setStatusMessage(String statusMessage) {
		this.statusMessage = statusMessage;
	}

	@JsonProperty("conversion_response_data")
	public ConversionResponseData[] getConversionResponseData() {
		return this.conversionResponseData;
	}

	@JsonProperty("conversion_response_data")
	public void setConversionResponseData(ConversionResponseData[] conversionResponseData) {
		this.conversionResponseData = conversionResponseData;
	}

	@JsonProperty("overall_conversion_status")
	public String getOverallConversionStatus() {
		return this.overallConversionStatus;
	}

	@JsonProperty("overall_conversion_status")
	public void setOverallConversionStatus(String overallConversionStatus) {
		this.overallConversionStatus = overallConversionStatus;
	}
}
