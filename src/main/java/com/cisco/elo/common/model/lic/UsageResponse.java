package com.cisco.elo.common.model.lic;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class UsageResponse extends BaseResponse
{
	/**
	 * Binds by the bean name "productInstanceId", not the snake_case key the other responses use.
	 */
	private String productInstanceId;

	public UsageResponse()
	{

	}

	/**
	 * @return the product Instance Id
	 */
	public String getProductInstanceId()
	{
		return productInstanceId;
	}

	/**
	 * @param id the productInstanceId to set
	 */
	public void setProductInstanceId(String id)
	{
		productInstanceId = id;
	}
}
