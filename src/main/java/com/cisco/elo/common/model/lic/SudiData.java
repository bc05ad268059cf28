/*
 * Holds a device identity record: UDI product id, serial number and vendor id, plus UUID, host id,
 * MAC address and SUVI. Jackson binds each field to a snake_case JSON key through matching
 * annotations on its getter and setter, and toString gives a bracketed, comma-separated dump for
 * logs.
 */
package com.cisco.elo.common.model.lic;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Unknown JSON keys are ignored during deserialization rather than raising an error.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class SudiData
{
	private String strUdiPid;
	private String strUdiSn;
	private String strUdiVid;
	private String strUuid;
	private String strHostId;
	private String strMacAddr;
	private String strSuvi;

	public SudiData()
	{

	}

	/**
	 * @return host id
	 */
	@JsonProperty("host_identifier")
	public String getHostId()
	{
		return strHostId;
	}

	/**
	 * @return the udipid
	 */
	@JsonProperty("udi_pid")
	public String getUdiPid()
	{
		return strUdiPid;
	}

	/**
	* @return the udiSn
	*/
	@JsonProperty("udi_serial_number")
	public String getUdidSn()
	{
		return strUdiSn;
	}

	/**
	 * @return udivid
	 */
	@JsonProperty("udi_vid")
	public String getUdiVid()
	{
		return strUdiVid;
	}

	/**
	 * @return the suvi
	 */
	@JsonProperty("suvi")
	public String getSuvi()
	{
		return strSuvi;
	}

	/**
	 * @return uuid
	 */
	@JsonProperty("uuid")
	public String getUuid()
	{
		return strUuid;
	}

	/**
	 * @return mac address
	 */
	@JsonProperty("mac_address")
	public String getMacAddr()
	{
		return strMacAddr;
	}

	/**
	 * @param id udiPid
	 */
	@JsonProperty("udi_pid")
	public void setUdiPid(String id)
	{
		strUdiPid = id;
	}

	/**
	 * @param sn udiSn
	 */
	@JsonProperty("udi_serial_number")
	public void setUdiSn(String sn)
	{
		strUdiSn = sn;
	}

	/**
	 * @param vid udivid
	 */
	@JsonProperty("udi_vid")
	public void setUdiVid(String vid)
	{
		strUdiVid = vid;
	}

	/**
	 * @param suvi the suvi
	 */
	@JsonProperty("suvi")
	public void setSuvi(String suvi)
	{
		strSuvi = suvi;
	}

	/**
	 * @param id uuid
	 */
	@JsonProperty("uuid")
	public void setUuid(String id)
	{
		strUuid = id;
	}

	/**
	 * @param id host id
	 */
	@JsonProperty("host_identifier")
	public void setHostId(String id)
	{
		strHostId = id;
	}

	/**
	 * @param addr mac address
	 */
	@JsonProperty("mac_address")
	public void setMacAddr(String addr)
	{
		strMacAddr = addr;
	}

	@Override
	public String toString()
	{
		// Labels here do not all match the JSON keys (udi_sn versus udi_serial_number, camel-case
		// udiVid and macAddr), so a log line cannot be read back as JSON; null fields print as
		// null.
		StringBuilder sb = new StringBuilder();
		sb.append("[");
		sb.append("udi_pid=" + strUdiPid);
		sb.append(",").append("udi_sn=").append(strUdiSn);
		sb.append(",").append("udiVid=").append(strUdiVid);
		sb.append(",").append("uuid=").append(strUuid);
		sb.append(",").append("macAddr=").append(strMacAddr);
		sb.append(",").append("suvi=").append(strSuvi);
		sb.append(",").append("host_identifier=").append(strHostId);
		sb.append("]");
		return sb.toString();
	}
}
