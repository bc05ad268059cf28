/*
 * Parameters for a usage report message: entitlement tag, subscription id, a start and end time
 * window and extra attributes kept as a JSON string, added to the nonce and message type that
 * MessageParam holds. One constructor sets only the message type and the other sets the four
 * report fields, so callers fill in the rest through the setters.
 */
package com.cisco.nesla.agent.impl;

import com.cisco.nesla.plugin.ICommunication;

import java.util.Date;

public class RumMessageParam extends MessageParam {
	private String entitlementTag;
	private String subscriptionId;
	private Date startTime;
	private Date endTime;
	/**
	 * Held as an unparsed string; no JSON handling happens in this class.
	 */
	private String extraAttribsJson;

	/**
	 * The label printed is "RumReportMessageParam", so log searches need that name rather than the
	 * class name.
	 */
	@Override
	public String toString() {
		return "RumReportMessageParam [entitlementTag=" + entitlementTag
				+ ", subscriptionId=" + subscriptionId + ", startTime="
				+ startTime + ", endTime=" + endTime + ", extraAttribsJson=" +
				extraAttribsJson + ", getNonce()=" + getNonce()
				+ ", getMessageType()=" + getMessageType() + "]";
	}

	/**
	 * Assigns the inherited messageType field directly; the report fields stay null until set.
	 */
	public RumMessageParam(ICommunication.MessageType messageType) {
		super();
		this.messageType = messageType;
	}

	/**
	 * Leaves the message type and extra attributes untouched by this class, so they must be set
	 * separately.
	 */
	public RumMessageParam(String entitlementTag, String subscriptionId,
			Date startTime, Date endTime) {
		super();
		this.entitlementTag = entitlementTag;
		this.subscriptionId = subscriptionId;
		this.startTime = startTime;
		this.endTime = endTime;
	}

	public Date getStartTime() {
		return startTime;
	}

	public Date getEndTime() {
		return endTime;
	}

	public String getEntitlementTag() {
		return entitlementTag;
	}

	public String getSubscriptionId() {
		return subscriptionId;
	}

	public void setEntitlementTag(String entitlementTag) {
		this.entitlementTag = entitlementTag;
	}

	public void setSubscriptionId(String subscriptionId) {
		this.subscriptionId = subscriptionId;
	}

	public void setStartTime(Date startTime) {
		this.startTime = startTime;
	}

	public void setEndTime(Date endTime) {
		this.endTime = endTime;
	}

	public String getExtraAttribsJson() {
		return extraAttribsJson;
	}

	public void setExtraAttribsJson(String extraAttribsJson) {
		this.extraAttribsJson = extraAttribsJson;
	}

}
