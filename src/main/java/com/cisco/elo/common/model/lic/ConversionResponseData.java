/*
 * One entry of a conversion reply, holding a SudiData identity, the lines for that identity, and a
 * status with its message. ConversionResponse holds an array of these, and each entry holds an
 * array of ConversionResponseLine, so a reply nests three levels deep.
 */
package com.cisco.elo.common.model.lic;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ConversionResponseData {

	/**
	 * Null if the entry has no sudi object.
	 */
	private SudiData sudi;
	private ConversionResponseLine[] conversionResponseLine;
	/**
	 * Plain string, so status values of any kind parse without error.
	 */
	private String conversionStatus;
	private String statusMessage;

	@JsonProperty("sudi")
	public SudiData getSudi() {
		return this.sudi;
	}

	@JsonProperty("sudi")
	public void setSudi(SudiData sudi) {
		this.sudi = sudi;
	}

	@JsonProperty("conversion_response_line")
	public ConversionResponseLine[] getConversionResponseLine() {
		return this.conversionResponseLine;
	}

	@JsonProperty("conversion_response_line")
	public void setConversionResponseLine(ConversionResponseLine[] conversionResponseLine) {
		this.conversionResponseLine = conversionResponseLine;
	}

	@JsonProperty("conversion_status")
	public String getConversionStatus() {
		return this.conversionStatus;
	}

	@JsonProperty("conversion_status")
	public void setConversionStatus(String conversionStatus) {
		this.conversionStatus = conversionStatus;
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
