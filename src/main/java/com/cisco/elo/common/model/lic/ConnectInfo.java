/*
 * JSON description with a name, a version, a production flag and an array of Ability values under
 * capabilities. The annotations sit on the accessors, so renaming a private field leaves the wire
 * format intact as long as the annotation strings stay the same.
 */
package com.cisco.elo.common.model.lic;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ConnectInfo {

	private String name;
	private String version;
	/**
	 * Defaults to false when the key is missing.
	 */
	private boolean production;
	/**
	 * Null when the key is absent; an empty JSON array gives a zero-length array.
	 */
	private Ability[] capabilities;

	@JsonProperty("name")
	public String getName() {
		return this.name;
	}

	@JsonProperty("name")
	public void setName(String name) {
		this.name = name;
	}

	@JsonProperty("version")
	public String getVersion() {
		return this.version;
	}

	@JsonProperty("version")
	public void setVersion(String version) {
		this.version = version;
	}

	@JsonProperty("production")
	public boolean isProduction() {
		return this.production;
	}

	@JsonProperty("production")
	public void setProduction(boolean production) {
		this.production = production;
	}

	@JsonProperty("capabilities")
	public Ability[] getCapabilities() {
		return this.capabilities;
	}

	@JsonProperty("capabilities")
	public void setCapabilities(Ability[] capabilities) {
		this.capabilities = capabilities;
	}
}
