package com.cisco.elo.common.model.lic;

import java.util.Arrays;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Unknown JSON fields are ignored, so responses carrying more properties than this class maps
 * still parse.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class RenewResponse extends BaseResponse
{

	private String strProdInstanceId;
	/**
	 * Null when new_product_instance_identifier is absent; it is kept separate from
	 * strProdInstanceId.
	 */
	private String strNewProdInstanceId;
	private String strIdCert;
	private String strSignCert;
	private String strSubCaCert;
	private String[] additionalCerts;
	private String strNonce;
	/**
	 * Left at 0 when renew_interval is absent.
	 */
	private long renewInt;
	private String strHostname;
	private String strIpAddr;
	private SudiData sudi;
	private SudiData[] haSudis;
	private String smartAccountName;
	private String poolName;

	public RenewResponse()
	{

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
	 * @return the new product instance id
	 */
	@JsonProperty("new_product_instance_identifier")
	public String getNewProductInstanceId()
	{
		return strNewProdInstanceId;
	}

	/**
	 * @return the renewInt
	 */
	@JsonProperty("renew_interval")
	public long getrenewInterval()
	{
		// The lower-case "r" differs from setRenewInterval; the shared "renew_interval" annotation
		// is what ties the pair for JSON.
		return renewInt;
	}

	/**
	 * @return the identity cert
	 */
	@JsonProperty("id_cert")
	public String getIdCert()
	{
		return strIdCert;
	}

	/**
	 * @return the signing cert
	 */
	@JsonProperty("signing_cert")
	public String getSigningCert()
	{
		return strSignCert;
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
	 * @return the sudi of the device
	 */
	@Override
	public SudiData getSudi()
	{
		// Overrides the base getter so the sudi is read from this class's own field. setSudi must
		// keep writing that same field.
		return sudi;
	}

	/**
	 * @return the nonce of the renew response
	 */
	@Override
	public String getNonce()
	{
		// Same for the nonce: getNonce and setNonce both override the base pair and use strNonce.
		return strNonce;
	}

	/**
	 * @return the subordinate CA certificate string
	 */
	@JsonProperty("sub_ca_cert")
	public String getSubCaCert()
	{
		return strSubCaCert;
	}

	/**
	 * @return the additional certificate strings
	 */
	@JsonProperty("additional_certs")
	public String[] getAdditionalCerts()
	{
		return additionalCerts;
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
	 *
	 * @return The pool name of the device
	 */

	@JsonProperty("pool_name")
	public String getPoolName()
	{
		return poolName;
	}

	@JsonProperty("smart_account_name")
	public String getSmartAccountName()
	{
		return smartAccountName;
	}

	/**
	 * @param id the product instance id
	 */
	@JsonProperty("product_instance_identifier")
	public void setProductInstanceId(String id)
	{
		strProdInstanceId = id;
	}

	/**
	 * @param id the new product instance id
	 */
	@JsonProperty("new_product_instance_identifier")
	public void setNewProductInstanceId(String id)
	{
		strNewProdInstanceId = id;
	}

	/**
	* @param idCert the identity cert string
	*/
	@JsonProperty("id_cert")
	public void setIdCert(String idCert)
	{
		strIdCert = idCert;
	}

	/**
	* @param cert the signing cert string
	*/
	@JsonProperty("signing_cert")
	public void setSigningCert(String cert)
	{
		strSignCert = cert;
	}

	/**
	 * @param nonce the nonce
	 */
	@Override
    public void setNonce(String nonce)
	{
		strNonce = nonce;
	}

	/**
	 * @param num the renew_interval
	 */
	@JsonProperty("renew_interval")
	public void setRenewInterval(long num)
	{
		renewInt = num;
	}

	/**
	 * @param sudiObj The sudi data object
	 */
	@JsonProperty("sudi")
    @Override
	public void setSudi(SudiData sudiObj)
	{
		sudi = sudiObj;
	}

	/**
	 * @param subCaCert the subordinate CA certificate string
	 */
	@JsonProperty("sub_ca_cert")
	public void setSubCaCert(String subCaCert)
	{
		strSubCaCert = subCaCert;
	}

	/**
	 * @param certs additional certificates
	 */
	@JsonProperty("additional_certs")
	public void setAdditionalCerts(String[] certs)
	{
		additionalCerts = certs;
	}

	/**
	 * Set the IP address of the device in the renew response
	 *
	 * @param ipaddr the ip address of the Smart Agent
	 */
	@JsonProperty("ip_address")
	public void setIpAddress(String ipaddr)
	{
		strIpAddr = ipaddr;
	}

	/**
	 * Set the hostname of the device in the renew response
	 *
	 * @param hostname the hostname of the Smart Agent
	 */
	@JsonProperty("hostname")
	public void setHostname(String hostname)
	{
		strHostname = hostname;
	}

	/**
	 * @param haSudis the haSUDIs to set
	 */
	@JsonProperty("ha_sudis")
	public void setHASudis(SudiData[] haSudis)
	{
		this.haSudis = haSudis;
	}

	@JsonProperty("pool_name")
	public void setPoolName(String poolName)
	{
		this.poolName = poolName;
	}

	@JsonProperty("smart_account_name")
	public void setSmartAccountName(String smartAccountName)
	{
		this.smartAccountName = smartAccountName;
	}

	@Override
	public String toString() {
		// Arrays.toString prints null arrays as "null". The sudi prints through SudiData.toString,
		// and certificate strings appear in full.
		return "RenewResponse [strProdInstanceId=" + strProdInstanceId + ", strNewProdInstanceId=" + strNewProdInstanceId + ", strIdCert=" + strIdCert
				+ ", strSignCert=" + strSignCert + ", strSubCaCert=" + strSubCaCert + ", additionalCerts=" + Arrays.toString(additionalCerts) + ", strNonce="
				+ strNonce + ", renewInt=" + renewInt + ", strHostname=" + strHostname + ", strIpAddr=" + strIpAddr + ", sudi=" + sudi + ", haSudis="
				+ Arrays.toString(haSudis) + ", smartAccountName=" + smartAccountName + ", poolName=" + poolName + "]";
	}
}
