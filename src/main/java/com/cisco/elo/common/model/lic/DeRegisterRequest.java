/*
 * Deregistration request carrying a nonce with the inherited sudi data.
 */
package com.cisco.elo.common.model.lic;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class DeRegisterRequest extends BaseRequest
{
	private String strNonce;

	public DeRegisterRequest() {}
	
	public String getNonce()
	{
		return strNonce;
	}
	
	public void setNonce(String nonce)
	{
		this.strNonce = nonce;
	}
	
	/**
	 * No Object.toString prefix is used here, so the output opens as "[,nonce=...,sudi=...]".
	 */
	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		sb.append("[");
		sb.append(",").append("nonce=" ).append(strNonce);
		sb.append(",").append("sudi=" ).append(getSudi());
		sb.append("]");
		
		return sb.toString();
	}
	
}
