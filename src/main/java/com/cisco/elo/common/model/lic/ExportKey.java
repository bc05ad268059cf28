/*
 * Pairs one SudiData identity with the authorization_key string issued for it; ExportStatus
 * carries an array of these.
 */
package com.cisco.elo.common.model.lic;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ExportKey {

	private SudiData sudi;
	/**
	 * Held as an opaque string that this class neither parses nor checks.
	 */
	private String authorizationKey;

	@JsonProperty("sudi")
	public SudiData getSudi() {
		return this.sudi;
	}

	@JsonProperty("sudi")
	public void setSudi(SudiData sudi) {
		this.sudi = sudi;
	}

	@JsonProperty("authorization_key")
	public String getAuthorizationKey() {
		return this.authorizationKey;
	}

	@JsonProperty("authorization_key")
	public void setAuthorizationKey(String authorizationKey) {
		this.authorizationKey = authorizationKey;
	}
}
