package com.cisco.elo.common.model.lic;

import java.util.Arrays;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Extra JSON fields with no matching property are skipped instead of failing deserialization.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class RegisterResponse extends BaseResponse
{
	private String strProdInstanceId;
	private String strIdCert;
	private String strSignCert;
	/**
	 * Left at 0 when the JSON has no renew_interval.
	 */
	private long renewInt;
	private String strSubCaCert;
	private String[] additionalCerts;
	private SudiData[] haSudis;
	private String smartAccountName;
	private String poolName;
	/**
	 * Left false when allow_restricted is absent.
	 */
	private boolean allowRestricted;

	public RegisterResponse()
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
	 * @return the identity cert string
	 */
	@JsonProperty("id_cert")
	public String getIdCert()
	{
		return strIdCert;
	}

	/**
	 * @return the signing cert string
	 */
	@JsonProperty("signing_cert")
	public String getSigningCert()
	{
		return strSignCert;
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
		// Returns the stored array itself, so changes a caller makes to it show in this response.
		return additionalCerts;
	}

	/**
	 * @return the renew interval
	 */
	@JsonProperty("renew_interval")
	public long getRenewInterval()
	{
		return renewInt;
	}

	/**
	 * @return the secondary sudis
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

	/**
	 * Jackson pairs this getter and setter through the shared JSON name in the annotation, not
	 * through the method names.
	 */
	@JsonProperty("smart_account_name")
	public String getSmartAccountName()
	{
		return smartAccountName;
	}

	@JsonProperty("allow_restricted")
	public boolean getAllowRestricted()
	{
		return allowRestricted;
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
	 * @param idCert the identity cert
	 */
	@JsonProperty("id_cert")
	public void setIdCert(String idCert)
	{
		strIdCert = idCert;
	}

	/**
	 * @param signCert the signing cert string
	 */
	@JsonProperty("signing_cert")
	public void setSigningCert(String signCert)
	{
		strSignCert = signCert;
	}

	/**
	 * @param id renew interval
	 */
	@JsonProperty("renew_interval")
	public void setRenewInterval(long id)
	{
		renewInt = id;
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

	@JsonProperty("allow_restricted")
	public void setAllowRestricted(boolean allowRestricted)
	{
		this.allowRestricted = allowRestricted;
	}

	@Override
	public String toString()
	{
		// Arrays.toString prints a null array as "null" and lists each element otherwise. Full
		// certificate strings appear in the output.
		return "RegisterResponse [strProdInstanceId=" + strProdInstanceId + ", strIdCert=" + strIdCert + ", strSignCert=" + strSignCert + ", renewInt="
				+ renewInt + ", strSubCaCert=" + strSubCaCert + ", additionalCerts=" + Arrays.toString(additionalCerts) + ", haSudis=" + Arrays.toString(haSudis) + ", smartAccountName=" + smartAccountName + ", poolName=" + poolName + ", allowRestricted=" + allowRestricted + "]";
	}
}
