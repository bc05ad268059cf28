package com.cisco.elo.common.model.lic;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class SCHRegLookupRequest extends BaseRequest
{
	private String strToken;

	public SCHRegLookupRequest()
	{

	}

	/**
	 * @return the token
	 */
	public String getToken()
	{
		return strToken;
	}

	/**
	 * @param token the token to set
	 */
	public void setToken(String token)
	{
		strToken = token;
	}
}
