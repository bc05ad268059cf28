/*
 * Serializable holder that pairs an integer certificate type with its certificate data string. It
 * can be built empty and filled through setters, or filled in one call through the two-argument
 * constructor.
 */
package com.cisco.nesla.agent.impl.datastore;

import java.io.Serializable;

public class TenantCertDTO implements Serializable{
	private static final long serialVersionUID = 1L;
	
	private int certType;
	private String certData;
	
	public TenantCertDTO() {
		
	}
	public TenantCertDTO(int certType, String certData) {
		super();
		this.certType = certType;
		this.certData = certData;
	}
	public int getCertType() {
		return certType;
	}
	public void setCertType(int certType) {
		this.certType = certType;
	}
	public String getCertData() {
		return certData;
	}
	public void setCertData(String certData) {
		this.certData = certData;
	}

	/**
	 * The output lists both fields, and a null certData prints as the word null.
	 */
	@Override
	public String toString() {
		return "TenantCert [certType=" + certType + ", certData=" + certData
				+ "]";
	}

}
