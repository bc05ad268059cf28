/*
 * Holds one authorization response as a Jackson bean, mapping each snake_case JSON key to a
 * private field through an annotated getter and setter pair, and ignoring unknown keys. It keeps
 * its own nonce field by overriding the BaseResponse accessors, while the SUDI still lives in the
 * base class. Nothing here validates or converts values. Each setter stores what it is given, and
 * each getter hands it back unchanged.
 */
package com.cisco.elo.common.model.lic;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/*
 * Represents JSON auth response
 */

@JsonIgnoreProperties(ignoreUnknown = true)
public class AuthResponse extends BaseResponse {

	private String strProdInstanceId;
	/**
	 * Both dates are stored as raw longs and are not interpreted here, so their unit is whatever
	 * the JSON sender used.
	 */
	private long startDate;
	/**
	 * Bound to "retry_interval". Like the two dates, it stays 0 when the key is absent.
	 */
	private long retryInt;
	/**
	 * Any string is accepted as the status. It is null when "compliance_status" is missing.
	 */
	private String complianceStatus;
	private long expiryDate;
	/**
	 * The setter stores the array reference itself and the getter returns that same reference, so
	 * callers share one array with this object.
	 */
	private EntitlementUsageData[] messages;
	/**
	 * Null when "sync_info" is absent.
	 */
	private SyncInfoData syncInfo;
	private String strNonce;
	private String strPoolName;
	private String strHostname;
	private String strIpAddr;

	public AuthResponse() {
	}

	@JsonProperty("hostname")
	public String getHostname() {
		return this.strHostname;
	}

	@JsonProperty("ip_address")
	public String getIpAddr() {
		return this.strIpAddr;
	}

	@JsonProperty("product_instance_identifier")
	public String getProductInstanceId() {
		return this.strProdInstanceId;
	}

	@JsonProperty("start_date")
	public long getStartDate() {
		return startDate;
	}

	@JsonProperty("expiry_date")
	public long getExpiryDate() {
		return expiryDate;
	}

	@JsonProperty("compliance_status")
	public String getComplianceStatus() {
		return this.complianceStatus;
	}

	@JsonProperty("retry_interval")
	public long getRetryInterval() {
		return this.retryInt;
	}

	/**
	 * These overrides keep the nonce in this class's own field. Calls made through a BaseResponse
	 * reference therefore read and write strNonce, not the base field.
	 */
	@Override
	public String getNonce() {
		return this.strNonce;
	}

	@JsonProperty("pool_name")
	public String getPoolName() {
		return this.strPoolName;
	}

	/**
	 * The name differs from getIpAddr, but both carry the "ip_address" annotation, so Jackson
	 * treats them as one property.
	 */
	@JsonProperty("ip_address")
	public void setIpAddress(String ipaddr) {
		strIpAddr = ipaddr;
	}

	@JsonProperty("hostname")
	public void setHostname(String hostname) {
		this.strHostname = hostname;
	}

	@JsonProperty("product_instance_identifier")
	public void setProductInstanceId(String id) {
		strProdInstanceId = id;
	}

	@JsonProperty("messages")
	public EntitlementUsageData[] getMessages() {
		return this.messages;
	}

	@JsonProperty("sync_info")
	public SyncInfoData getSyncInfo() {
		return syncInfo;
	}

	@JsonProperty("start_date")
	public void setStartDate(long date) {
		startDate = date;
	}

	@JsonProperty("expiry_date")
	public void setExpiryDate(long date) {
		expiryDate = date;
	}

	@JsonProperty("compliance_status")
	public void setComplianceStatus(String status) {
		complianceStatus = status;
	}

	@JsonProperty("messages")
	public void setMessages(EntitlementUsageData[] msgs) {
		messages = msgs;
	}

	@JsonProperty("sync_info")
	public void setSyncInfo(SyncInfoData syncInfo) {
		this.syncInfo = syncInfo;
	}

	@JsonProperty("retry_interval")
	public void setRetryInterval(long retry) {
		this.retryInt = retry;
	}

	/**
	 * No annotation is needed here, because the bean name already maps this setter to the "nonce"
	 * key.
	 */
	@Override
	public void setNonce(String nonce) {
		strNonce = nonce;
	}

	@JsonProperty("pool_name")
	public void setPoolName(String poolName) {
		this.strPoolName = poolName;
	}

	/**
	 * messages is an array, so it appends as type and hash rather than its elements. Hostname and
	 * IP address are not listed.
	 */
	@Override
	public String toString() {
		// BaseResponse does not override toString, so the prefix is Object's class-and-hash form,
		// and the base SUDI is not printed.
		StringBuilder sb = new StringBuilder(super.toString());
		sb.append("[");
		sb.append("prodInstanceId=").append(this.strProdInstanceId);
		sb.append(",").append("startDate=").append(this.startDate);
		sb.append(",").append("retryInt=").append(this.retryInt);
		sb.append(",").append("complianceStatus=").append(this.complianceStatus);
		sb.append(",").append("expiryDate=").append(this.expiryDate);
		sb.append(",").append("messages=").append(this.messages);
		sb.append(",").append("syncInfo=").append(this.syncInfo);
		sb.append(",").append("nonce=").append(this.strNonce);
		sb.append(",").append("poolName=").append(this.strPoolName);
		sb.append("]");

		return sb.toString();
	}

};
