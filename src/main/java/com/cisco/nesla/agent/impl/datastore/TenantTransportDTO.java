/*
 * Serializable triple of an integer transport mode, an integer transport type and a URL string. It
 * is built either empty and then filled by setters, or in one call through the three-argument
 * constructor.
 */
package com.cisco.nesla.agent.impl.datastore;

import java.io.Serializable;

public class TenantTransportDTO implements Serializable{

	private static final long serialVersionUID = 1L;
	/**
	 * Integer codes with no range check here, so any int value is accepted and stored.
	 */
	private int transportMode;
	private int transportType;
	private String url;
	
	public TenantTransportDTO() {
		
	}
	public TenantTransportDTO(int transportMode,
			int transportType, String url) {
		super();
		this.transportMode = transportMode;
		this.transportType = transportType;
		this.url = url;
	}
	public int getTransportMode() {
		return transportMode;
	}
	public void setTransportMode(int transportMode) {
		this.transportMode = transportMode;
	}
	public int getTransportType() {
		return transportType;
	}
	public void setTransportType(int transportType) {
		this.transportType = transportType;
	}
	public String getUrl() {
		return url;
	}
	public void setUrl(String url) {
		this.url = url;
	}
	/**
	 * Prints all three fields, with a null url shown as null.
	 */
	@Override
	public String toString() {
		return "TenantTransport [transportMode=" + transportMode
				+ ", transportType=" + transportType + ", url=" + url + "]";
	}
	
}
