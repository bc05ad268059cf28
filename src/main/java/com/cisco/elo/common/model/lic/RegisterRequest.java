/*
 * Registration request read from JSON, with pool, software tag, hostname, IP address, CSR, cco_id,
 * nonce, token, force flag, timestamp, additional data and HA sudi entries on top of the inherited
 * sudi. Getter/setter pairs with different Java names, such as getHostName and setHostname or
 * getAddiData and setAdditionalData, bind to one property through shared @JsonProperty keys.
 * Accessors without annotations, such as those for mode and token, use the keys Jackson derives
 * from their names. Unknown JSON keys are ignored.
 */
package com.cisco.elo.common.model.lic;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/** Represents JSON registration request
 */

@JsonIgnoreProperties(ignoreUnknown = true)
public class RegisterRequest extends BaseRequest {
	private String strMode;
	private String strPoolName;
	private String strSftTagId;
	private String strHostName;
	private String strIpAddr;
	private String strCsr;
	private String strCCOId;
	private String strNonce;
	private String strToken;
	/**
	 * This is a primitive, so a request without force reads as false.
	 */
	private boolean bForce;
	private AdditionalData[] addiData;
	private long timeStamp;	    // timeStamp received from the request
	private SudiData[] haSudis;

	public RegisterRequest() {}

	public String getMode() {
		return this.strMode;
	}
	
	@JsonProperty("pool_name")
	public String getPoolName() {
		return this.strPoolName;
	}
	
	public String getCSR() {
		return this.strCsr;
	}

	@JsonProperty("hostname")
	public String getHostName() {
		return this.strHostName;
	}
	
	@JsonProperty("software_tag_identifier")
	public String getSoftwareTagId() {
		return this.strSftTagId;
	}
	
	@JsonProperty("cco_id")
	public String getCCOId() {
		return this.strCCOId;
	}
	
	@JsonProperty("ip_address")
	public String getIpAddress() {
		return this.strIpAddr;
	}
	
	public String getToken()
	{
		return this.strToken;
	}
	
	public String getNonce() {
		return this.strNonce;
	}

	@JsonProperty("additional_data")
	public AdditionalData[] getAddiData() {
		return this.addiData;
	}

	/**
	 * The annotation makes both getForceOpt and setForceOpt use the key force; without it, Jackson
	 * would derive forceOpt.
	 */
	@JsonProperty("force")
	public boolean getForceOpt()
	{
		return this.bForce;
	}

	@JsonProperty("timestamp")
	public long getTimeStamp()
	{
		return this.timeStamp;
	}

	@JsonProperty("ha_sudis")
	public SudiData[] getHASudis() {
		return this.haSudis;
	}

	@JsonProperty("pool_name")
	public void setPoolName(String name) {
		strPoolName = name;
	}
	
	public void setMode(String sMode) {
		strMode = sMode;
	}
	
	// Stores the CSR without its PEM header and footer lines
	public void setCSR(String certCSR)
	{
		// certCSR must not be null, or replace throws NullPointerException. Every occurrence of
		// each marker is removed but the surrounding line breaks stay, so "-----BEGIN CERTIFICATE
		// REQUEST-----\nABC\n-----END CERTIFICATE REQUEST-----" is stored as "\nABC\n".
		certCSR = certCSR.replace("-----BEGIN CERTIFICATE REQUEST-----", "");
		certCSR = certCSR.replace("-----END CERTIFICATE REQUEST-----", "");
		strCsr = certCSR;
	}
	
	@JsonProperty("hostname")
	public void setHostname(String sHost) {
		this.strHostName = sHost;
	}

	@JsonProperty("software_tag_identifier")
	public void setSoftwareTagId(String strProdTagId)
	{
		strSftTagId = strProdTagId;
	}
	@JsonProperty("cco_id")
	public void setCCOId(String ccoId)
	{
		strCCOId = ccoId;
	}
	
	@JsonProperty("nonce")
	public void setNonce(String nonce)
	{
		this.strNonce = nonce;
	}
	
	public void setToken(String token)
	{
		this.strToken = token;
	}
	
	@JsonProperty("force")
	public void setForceOpt(boolean val)
	{
		this.bForce = val;
	}
	
	@JsonProperty("additional_data")
	public void setAdditionalData(AdditionalData[] values)
	{
		this.addiData = values;
	}
	
	@JsonProperty("ip_address")
	public void setIpAddr(String sIpAddr) {
		this.strIpAddr = sIpAddr;
	}

	@JsonProperty("timestamp")
	public void setTimeStamp(long t)
	{
		this.timeStamp = t;
	}

	@JsonProperty("ha_sudis")
	public void setHASudis(SudiData[] haSudis) {
		this.haSudis = haSudis;
	}

	/**
	 * The output opens with Object.toString, as BaseRequest has no override. The token, force flag
	 * and additional data are left out.
	 */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder(super.toString());
		sb.append("[");
		sb.append("mode=").append(this.strMode);
		sb.append(",").append("poolName=").append(this.strPoolName);
		sb.append(",").append("softwareTagId=").append(this.strSftTagId);
		sb.append(",").append("hostName=").append(this.strHostName);
		sb.append(",").append("ip_address=").append(this.strIpAddr);
		sb.append(",").append("csr=").append(this.strCsr);
		sb.append(",").append("sudi=").append(getSudi());
		sb.append(",").append("ha_sudis=").append(getHASudis());
		sb.append(",").append("ccoid=").append(this.strCCOId);
		sb.append(",").append("nonce=").append(this.strNonce);
		sb.append(",").append("timestamp=").append(this.timeStamp);
		sb.append("]");
		
		return sb.toString();
	}

};
