package com.cisco.elo.ls.model;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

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
