/*
 * Status response with a code and message under the JSON keys status and message. The message can
 * be looked up from the code through the shared StatusMessage instance.
 */
package com.cisco.elo.common.model.lic;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/*
 * Represents JSON response
 * 	{
		"status": "0",
		"message": ""
	}
 */

@JsonIgnoreProperties(ignoreUnknown = true)
public class LicenseStatusResponse  extends BaseResponse {
	
	private String statusCode;
	private String statusMessage;
	
	/**
	 * Fetched once when the class is initialized and shared by all instances.
	 */
	private static StatusMessage statusMsgInstance = StatusMessage.getInstance();

	public LicenseStatusResponse() {}

	public LicenseStatusResponse(String code) {
	    // The cast selects the (String, String[]) constructor; a bare null would match both it and
	    // (String, String), and the call would not compile.
	    this(code, (String [])null);
	}
	
	/**
	 * The message comes from StatusMessage.get with the code and params, whereas the (String,
	 * String) overload stores the message exactly as given.
	 */
	public LicenseStatusResponse(String code, String []params)
	{
	    this.statusCode = code;
	    this.statusMessage = statusMsgInstance.get(code, params);
	}
	
	public LicenseStatusResponse(String sCode, String sMsg)
	{
	    this.statusCode = sCode;
	    this.statusMessage = sMsg;
	}
	
	@JsonProperty("status")
	public String getStatusCode()
	{
		return statusCode;
	}

	@JsonProperty("message")
	public String getStatusMessage()
	{
		return statusMessage;
	}
	
	@JsonProperty("status")
	public void setStatusCode(String code)
	{
		this.statusCode = code;
	}
	
	@JsonProperty("message")
	public void setStatusMessage(String msg)
	{
		this.statusMessage = msg;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("[");
		sb.append("status=").append(this.statusCode);
		sb.append(",").append("message=").append(this.statusMessage);
		sb.append("]");
		return sb.toString();
	}
	
};
