/*
 * License response envelope read from and written to JSON, holding a header, a status code and
 * message, response data and retry_time_seconds.
 */
package com.cisco.elo.common.model.lic;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class LicenseResponse  {
	
	private HeaderData header;
	/**
	 * These string fields default to "", so a response whose JSON lacks these keys keeps empty
	 * strings rather than null. An explicit JSON null still sets null through the setter.
	 */
	private String statusCode = "";
	private String statusMessage = "";
	private String responseData = "";
	/**
	 * This is a primitive long, so it stays 0 when retry_time_seconds is absent.
	 */
	private long retryTimeSeconds;
	
	public LicenseResponse() {}

	public HeaderData getHeader() {
		return this.header;
	}
	
	@JsonProperty("status_code")
	public String getStatusCode() { 
		return this.statusCode; 
	}
	
	@JsonProperty("status_message")
	public String getStatusMessage() { 
		return this.statusMessage; 
	}
	
	@JsonProperty("response_data")
	public String getResponseData() { 
		return this.responseData; 
	}
	
	public void setHeader(HeaderData header) {
		this.header = header;
	}

	@JsonProperty("status_code")
	public void setStatusCode(String code)
	{
		this.statusCode = code;
	}
	@JsonProperty("status_message")
	public void setStatusMessage(String s)
	{
		this.statusMessage = s;
	}
	@JsonProperty("response_data")
	public void setResponseData(String d)
	{
		this.responseData = d;
	}

	@JsonProperty("retry_time_seconds")
	public long getRetryTimeSeconds() {
		return this.retryTimeSeconds;
	}

	@JsonProperty("retry_time_seconds")
	public void setRetryTimeSeconds(long retryTimeSeconds) {
		this.retryTimeSeconds = retryTimeSeconds;
	}
	
	/**
	 * The header and retryTimeSeconds are not printed. With the defaults, the output is the
	 * Object.toString prefix followed by "[statusCode=,statusMessage=,responseData=]".
	 */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder(super.toString());
		sb.append("[");
		sb.append("statusCode=").append(this.statusCode);
		sb.append(",").append("statusMessage=").append(this.statusMessage);
		sb.append(",").append("responseData=").append(this.responseData);
		sb.append("]");
		
		return sb.toString();
	}

}
