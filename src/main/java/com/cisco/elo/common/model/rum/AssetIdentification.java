/*
 * Jackson binding that nests an Instance under "instance" and an Asset under "asset". Unknown keys
 * are ignored, and a key missing from the input leaves its field null.
 */
package com.cisco.elo.common.model.rum;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class AssetIdentification {

	private Instance instance;
	private Asset asset;

	@JsonProperty("instance")
	public Instance getInstance() {
		return this.instance;
	}

	@JsonProperty("instance")
	public void setInstance(Instance instance) {
		this.instance = instance;
	}

	@JsonProperty("asset")
	public Asset getAsset() {
		return this.asset;
	}

	@JsonProperty("asset")
	public void setAsset(Asset asset) {
		this.asset = asset;
	}
}
