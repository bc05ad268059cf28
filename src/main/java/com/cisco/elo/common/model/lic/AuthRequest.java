/*
 * Holds an authorization request that Jackson reads from and writes to JSON, with the sudi data
 * inherited from BaseRequest. Unknown JSON keys are ignored when reading. Getter/setter pairs with
 * different Java names, such as getIpAddr and setIpAddress, bind to one JSON key because their
 * @JsonProperty values match.
 */
package com.cisco.elo.common.model.lic;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/*
 * Represents JSON auth request
 */

@JsonIgnoreProperties(ignoreUnknown = true)
public class AuthRequest extends BaseRequest {
	/**
	 * This is a primitive long, so a JSON request without timestamp leaves it at 0.
	 */
	private long timeStamp;
	private EntitlementUsageData[] grant;
	private String strNonce;
	private String strProdInstanceId;
	private String strHostname;
	private String strIpAddr;
	private boolean utilityEnabled;

	public AuthRequest() {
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

	@JsonProperty("timestamp")
	public long getTimeStamp()
	{
		return this.timeStamp;
	}

	public EntitlementUsageData[] getGrant() {
		return this.grant;
	}

	/**
	 * Jackson derives the key "nonce" from this getter, which matches the key on setNonce.
	 */
	public String getNonce() {
		return this.strNonce;
	}

	@JsonProperty("ip_address")
	public void setIpAddress(String ipaddr) {
		strIpAddr = ipaddr;
	}

	@JsonProperty("hostname")
	public void setHostname(String hostname) {
		this.strHostname = hostname;
	}

	
	@JsonProperty("timestamp")
	public void setTimeStamp(long t)
	{
		this.timeStamp = t;
	}

	public void setGrant(EntitlementUsageData[] grants) {
		grant = grants;
	}

	@JsonProperty("nonce")
	public void setNonce(String nonce) {
		strNonce = nonce;
	}

	@JsonProperty("product_instance_identifier")
	public void setProductInstanceId(String id) {
		strProdInstanceId = id;
	}

	/**
	 * This is a primitive boolean, so a request without utility_enabled reads as false.
	 */
	@JsonProperty("utility_enabled")
	public boolean isUtilityEnabled() {
		return this.utilityEnabled;
	}

	@JsonProperty("utility_enabled")
	public void setUtilityEnabled(boolean utilityEnabled) {
		this.utilityEnabled = utilityEnabled;
	}

	/**
	 * The output opens with Object.toString of the instance, since BaseRequest does not override
	 * it. The hostname, IP address and utility flag are not printed.
	 */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder(super.toString());
		sb.append("[");
		sb.append("timeStamp=").append(this.timeStamp);
		sb.append(",").append("grant=").append(this.grant);
		sb.append(",").append("nonce=").append(this.strNonce);
		sb.append(",").append("prodInstanceId=").append(this.strProdInstanceId);
		sb.append(",").append("sudi=").append(getSudi());
		sb.append("]");

		return sb.toString();
	}

};
