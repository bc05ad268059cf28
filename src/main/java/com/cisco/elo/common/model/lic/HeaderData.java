/*
 * Carries the header block used by LicenseRequest and LicenseResponse: request type, version,
 * locale, certificate serial numbers, product instance id, SUDI, nonce, timestamp, connect info
 * and agent actions. Annotated accessor pairs map snake_case JSON keys to the fields, and unknown
 * keys are ignored. Cloneable gives callers a public field-by-field copy.
 */
package com.cisco.elo.common.model.lic;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class HeaderData  implements Cloneable {

	private String requestType;
	private String version;
	private String locale;
	private String signingCertSn;
	private String prodInstanceId;
	private String idCertSn;
	private SudiData sudi;
	private String nonce;
	/**
	 * A primitive, so the value is 0 when "timestamp" is absent.
	 */
	private long timestamp;
	private ConnectInfo connectInfo;
	private AgentActions agentActions;
	
	public HeaderData() {}

	/**
	 * All keys here are explicit, apart from version and locale, which bind by bean name.
	 */
	@JsonProperty("request_type")
	public String getRequestType() {
		return this.requestType;
	}
	
	/**
	 * version and locale are unannotated, so they bind by bean name.
	 */
	public String getVersion() {
		return this.version;
	}
	
	public String getLocale() {
		return this.locale;
	}
	
	@JsonProperty("sudi")
	public SudiData getSudi() {
		return this.sudi;
	}

	@JsonProperty("signing_cert_serial_number")
	public String getSigningCertSerialNumber() {
		return this.signingCertSn;
	}
	
	@JsonProperty("id_cert_serial_number")
	public String getIdCertSerialNumber() {
		return this.idCertSn;
	}
	
	@JsonProperty("product_instance_identifier")
	public String getProductInstanceId() {
		return this.prodInstanceId;
	}
	
	@JsonProperty("request_type")
	public void setRequestType(String type) {
		this.requestType = type;
	}
	
	public void setVersion(String version) {
		this.version = version;
	}
	
	public void setLocale(String locale) {
		this.locale = locale;
	}
	
	@JsonProperty("signing_cert_serial_number")
	public void setSigningCertSerialNumber(String ver) {
		// The parameter is named ver, but it holds the signing certificate serial number.
		this.signingCertSn = ver;
	}
	
	@JsonProperty("id_cert_serial_number")
	public void setIdCertSerialNumber(String ver) {
		this.idCertSn = ver;
	}
	
	@JsonProperty("product_instance_identifier")
	public void setProductInstanceId(String id) {
		this.prodInstanceId = id;
	}

	/**
	 * Jackson binds "sudi" here through the getter's annotation and the setter name.
	 */
	public void setSudi(SudiData data) {
        this.sudi = data;
	}

    /**
     * This assigns the same field as setSudi. Jackson also sees it as the setter for a "sudiNew"
     * property, so either key sets sudi.
     */
    public void setSudiNew(SudiData data) {
        this.sudi = data;
    }

	@JsonProperty("nonce")
	public String getNonce() {
		return this.nonce;
	}

	@JsonProperty("nonce")
	public void setNonce(String nonce) {
		this.nonce = nonce;
	}

	@JsonProperty("timestamp")
	public long getTimestamp() {
		return this.timestamp;
	}

	@JsonProperty("timestamp")
	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	@JsonProperty("connect_info")
	public ConnectInfo getConnectInfo() {
		return this.connectInfo;
	}

	@JsonProperty("connect_info")
	public void setConnectInfo(ConnectInfo connectInfo) {
		this.connectInfo = connectInfo;
	}

	@JsonProperty("agent_actions")
	public AgentActions getAgentActions() {
		return this.agentActions;
	}

	@JsonProperty("agent_actions")
	public void setAgentActions(AgentActions agentActions) {
		this.agentActions = agentActions;
	}
	
	/**
	 * Overridden to make clone public. Mutating the copy's sudi contents also changes the
	 * original's.
	 */
	@Override
    public Object clone() throws CloneNotSupportedException {
        // Object.clone copies field by field. The connectInfo and agentActions references are
        // shared with the copy in the same way as sudi, while the strings and the timestamp need
        // no deeper copy.
        return super.clone();
    }
	
	@Override
	public String toString() {
		// Nonce, timestamp, connectInfo and agentActions are not printed. The prefix is Object's
		// class-and-hash form.
		StringBuilder sb = new StringBuilder(super.toString());
		sb.append("[");
		sb.append("requestType=").append(this.requestType);
		sb.append(",").append("version=").append(this.version);
		sb.append(",").append("sudi=").append(getSudi());
		sb.append(",").append("locale=").append(this.locale);
		sb.append(",").append("signingCertSn=").append(this.signingCertSn);
		sb.append(",").append("idCertSn=").append(this.idCertSn);
		sb.append(",").append("prodInstanceId=").append(this.prodInstanceId);
		sb.append("]");
		
		return sb.toString();
	}

}
