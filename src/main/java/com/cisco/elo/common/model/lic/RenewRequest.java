package com.cisco.elo.common.model.lic;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class RenewRequest extends BaseRequest
{
	private String strNonce;
	private String strProdInstanceId;
	private String strCsr;
	private AdditionalData[] addiData;
	private String strHostname;
	private String strIpAddr;
	private long timeStamp;
	private SudiData[] haSudis;

	public RenewRequest()
	{

	}

	/**
	 * @return the nonce
	 */
	public String getNonce()
	{
		return strNonce;
	}

	/**
	 * @return the product instance id
	 */
	@JsonProperty("product_instance_identifier")
	public String getProductInstanceId()
	{
		return strProdInstanceId;
	}

	/**
	 * @return the CSR
	 */
	public String getCsr()
	{
		return strCsr;
	}

	/**
	 * @param nonce the nonce
	 */
	public void setNonce(String nonce)
	{
		strNonce = nonce;
	}

	/**
	 * @return the addiData
	 */
	@JsonProperty("additional_data")
	public AdditionalData[] getAdditionalData()
	{
		return addiData;
	}

	/**
	 * @param d the addiData to set
	 */
	@JsonProperty("additional_data")
	public void setAdditionalData(AdditionalData[] d)
	{
		addiData = d;
	}

	/**
	 * @param prodId the product id
	 */
	@JsonProperty("product_instance_identifier")
	public void setProductInstanceId(String prodId)
	{
		strProdInstanceId = prodId;
	}

	/**
	 * @param certCSR the certificate sign request
	 */
	public void setCsr(String certCSR)
	{
		// Only these exact marker strings are removed; line breaks around the base64 body stay. A
		// null argument throws NullPointerException here. Example: "-----BEGIN CERTIFICATE
		// REQUEST-----\n<body>\n-----END CERTIFICATE REQUEST-----" is stored as "\n<body>\n".
		certCSR = certCSR.replace("-----BEGIN CERTIFICATE REQUEST-----", "");
		certCSR = certCSR.replace("-----END CERTIFICATE REQUEST-----", "");
		strCsr = certCSR;
	}

	/**
	 * @return the host name of the device
	 */
	@JsonProperty("hostname")
	public String getHostname()
	{
		return strHostname;
	}

	/**
	 * @return the ip address of the device
	 */
	@JsonProperty("ip_address")
	public String getIpAddr()
	{
		return strIpAddr;
	}

	/**
	 * @return the timestamp of the request
	 */
	@JsonProperty("timestamp")
	public long getTimeStamp()
	{
		return timeStamp;
	}

	/**
	 * @return the haSudis
	 */
	@JsonProperty("ha_sudis")
	public SudiData[] getHASudis()
	{
		return haSudis;
	}

	/**
	 * Set the IP address of the device in the renew request
	 *
	 * @param ipaddr the ip address of the Smart Agent
	 */
	@JsonProperty("ip_address")
	public void setIpAddress(String ipaddr)
	{
		// The setter is named differently from getIpAddr; the shared "ip_address" annotation is
		// what pairs them for JSON.
		strIpAddr = ipaddr;
	}

	/**
	 * Set the hostname of the device in the renew request
	 *
	 * @param hostname the hostname of the Smart Agent
	 */
	@JsonProperty("hostname")
	public void setHostname(String hostname)
	{
		strHostname = hostname;
	}

	/**
	 * Set the timestamp of the request
	 *
	 * @param t the timestamp
	 */
	@JsonProperty("timestamp")
	public void setTimeStamp(long t)
	{
		timeStamp = t;
	}

	/**
	 * @param haSudis the haSUDIs to set
	 */
	@JsonProperty("ha_sudis")
	public void setHASudis(SudiData[] haSudis)
	{
		this.haSudis = haSudis;
	}

	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder(super.toString());

		sb.append("[");
		sb.append("nonce=").append(strNonce);
		sb.append(",").append("prodInstaneId=").append(strProdInstanceId);
		sb.append(",").append("Csr=").append(strCsr);
		// getSudi comes from BaseRequest. Hostname and IP address are not printed.
		sb.append(",").append("sudi=").append(getSudi());
		sb.append(",").append("ha_sudis=").append(getHASudis());
		sb.append(",").append("timestamp=").append(timeStamp);
		sb.append("]");
		return sb.toString();
	}
}
