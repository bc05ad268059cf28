package com.cisco.elo.common.model.lic;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class UsageRequest extends BaseRequest
{
	private String productInstanceId;
	/**
	 * timeStamp and deviceUpTime stay 0 until set.
	 */
	private long timeStamp;
	private long deviceUpTime;
	private SyncInfoData syncInfo;
	private EntitlementUsageData[] usage;

	public UsageRequest()
	{
	}

	/**
	 * @return the product instance id
	 */
	public String getProductInstanceId()
	{
		return productInstanceId;
	}

	/**
	 * @return timeStamp
	 */
	public long getTimeStamp()
	{
		return timeStamp;
	}

	/**
	 * @return device uptime
	 */
	public long getDeviceUpTime()
	{
		return deviceUpTime;
	}

	/**
	 * @return usage Objects
	 */
	public EntitlementUsageData[] getUsage()
	{
		return usage;
	}

	/**
	 * @return sync info object
	 */
	public SyncInfoData getSyncInfo()
	{
		return syncInfo;
	}

	/**
	 * @param id product instance id
	 */
	public void setProductInstanceId(String id)
	{
		productInstanceId = id;
	}

	/**
	 * @param timestamp timeStamp
	 */
	public void setTimeStamp(long timestamp)
	{
		timeStamp = timestamp;
	}

	/**
	 * @param deviceUpTime device uptime
	 */
	public void setDeviceUpTime(long deviceUpTime)
	{
		this.deviceUpTime = deviceUpTime;
	}

	/**
	 * @param usages usage Objects
	 */
	public void setUsage(EntitlementUsageData[] usages)
	{
		usage = usages;
	}

	/**
	 * @param syncInfo sync Info object
	 */
	public void setSyncInfo(SyncInfoData syncInfo)
	{
		this.syncInfo = syncInfo;
	}
}
