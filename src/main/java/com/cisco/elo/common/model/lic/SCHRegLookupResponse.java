/*
 * Carries the account details returned by a registration lookup: logical and virtual account ids
 * and names, the notification email and user, and who created the token. Jackson fills it through
 * the annotated setters, which map snake_case JSON keys onto fields, and toString lists those
 * fields after the base-class text.
 */
package com.cisco.elo.common.model.lic;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Unknown JSON keys are skipped during deserialization instead of failing, so extra fields sent by
 * the server do not break parsing.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class SCHRegLookupResponse extends BaseResponse
{

	/**
	 * Primitive ids stay 0 when their key is absent from the JSON, so a 0 here cannot be told
	 * apart from a missing id.
	 */
	private long logicalAccountId;
	private String logicalAccountName;
	private long virtualAccountId;
	private String virtualAccountName;
	private String notificationEmail;
	private String notificationUser;
	private String tokenCreatedBy;

	/**
	 * @return the logicalAccountId
	 */
	@JsonProperty("logical_account_id")
	public long getLogicalAccountId()
	{
		return logicalAccountId;
	}

	/**
	 * @return the logicalAccountName
	 */
	@JsonProperty("logical_account_name")
	public String getLogicalAccountName()
	{
		return logicalAccountName;
	}

	/**
	 * @return the virtualAccountId
	 */
	@JsonProperty("virtual_account_id")
	public long getVirtualAccountId()
	{
		return virtualAccountId;
	}

	/**
	 * @return the virtualAccountName
	 */
	@JsonProperty("virtual_account_name")
	public String getVirtualAccountName()
	{
		return virtualAccountName;
	}

	/**
	 * @return the notificationEmail
	 */
	@JsonProperty("notification_email")
	public String getNotificationEmail()
	{
		return notificationEmail;
	}

	/**
	 * @return the notificationUser
	 */
	@JsonProperty("notification_user")
	public String getNotificationUser()
	{
		return notificationUser;
	}

	/**
	 * @return the tokenCreatedBy
	 */
	@JsonProperty("token_created_by")
	public String getTokenCreatedBy()
	{
		return tokenCreatedBy;
	}

	/**
	 * @param logicalId the logicalAccountId to set
	 */
	@JsonProperty("logical_account_id")
	public void setLogicalAccountId(Long logicalId)
	{
		// The boxed Long argument is unboxed into the primitive field, so a null argument throws
		// NullPointerException.
		this.logicalAccountId = logicalId;
	}

	/**
	 * @param logicalName the logicalAccountName to set
	 */
	@JsonProperty("logical_account_name")
	public void setLogicalAccountName(String logicalName)
	{
		this.logicalAccountName = logicalName;
	}

	/**
	 * @param virtualId the virtualAccountId to set
	 */
	@JsonProperty("virtual_account_id")
	public void setVirtualAccountId(Long virtualId)
	{
		// Same unboxing as the logical id: null throws, and a missing key leaves the field at 0.
		this.virtualAccountId = virtualId;
	}

	/**
	 * @param virtualName the virtualAccountName to set
	 */
	@JsonProperty("virtual_account_name")
	public void setVirtualAccountName(String virtualName)
	{
		this.virtualAccountName = virtualName;
	}

	/**
	 * @param email the notificationEmail to set
	 */
	@JsonProperty("notification_email")
	public void setNotificationEmail(String email)
	{
		this.notificationEmail = email;
	}

	/**
	 * @param user the notificationUser to set
	 */
	@JsonProperty("notification_user")
	public void setNotificationUser(String user)
	{
		this.notificationUser = user;
	}

	/**
	 * @param tokenCreator the tokenCreatedBy
	 */
	@JsonProperty("token_created_by")
	public void setTokenCreatedBy(String tokenCreator)
	{
		this.tokenCreatedBy = tokenCreator;
	}

	@Override
	public String toString()
	{
		// Starts from the base class's own text, so the shared response fields appear first, then
		// appends this class's fields in brackets under their JSON key names.
		StringBuilder sb = new StringBuilder(super.toString());
		sb.append("[");
		// For ids 12 and 34 this yields "[logical_account_id=12,...,virtual_account_id=34,...]";
		// null strings print as the word null.
		sb.append("logical_account_id=").append(logicalAccountId);
		sb.append(",").append("logical_account_name=").append(logicalAccountName);
		sb.append(",").append("virtual_account_id=").append(virtualAccountId);
		sb.append(",").append("virtual_account_name=").append(virtualAccountName);
		sb.append(",").append("notification_email=").append(notificationEmail);
		sb.append(",").append("notification_user=").append(notificationUser);
		sb.append(",").append("token_created_by=").append(tokenCreatedBy);
		sb.append("]");
		return sb.toString();
	}
}
