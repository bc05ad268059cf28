/*
 * Jackson binding for one entry of a bulk report: a language string, the asset identification
 * (instance plus asset), a RumMeta with report id, tag, location and subscription, and an array of
 * Measurement values. BulkRumReport collects these under "resource_utilization". Unknown keys are
 * ignored, and absent ones leave fields null.
 */
package com.cisco.elo.common.model.rum;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ResourceUtilization {

	private String lang;
	private AssetIdentification assetIdentification;
	/**
	 * The type is RumMeta, but the JSON key is the plain "meta".
	 */
	private RumMeta meta;
	private Measurement[] measurements;

	@JsonProperty("lang")
	public String getLang() {
		return this.lang;
	}

	@JsonProperty("lang")
	public void setLang(String lang) {
		this.lang = lang;
	}

	@JsonProperty("asset_identification")
	public AssetIdentification getAssetIdentification() {
		return this.assetIdentification;
	}

	@JsonProperty("asset_identification")
	public void setAssetIdentification(AssetIdentification assetIdentification) {
		this.assetIdentification = assetIdentification;
	}

	@JsonProperty("meta")
	public RumMeta getMeta() {
		return this.meta;
	}

	@JsonProperty("meta")
	public void setMeta(RumMeta meta) {
		this.meta = meta;
	}

	@JsonProperty("measurements")
	public Measurement[] getMeasurements() {
		return this.measurements;
	}

	@JsonProperty("measurements")
	public void setMeasurements(Measurement[] measurements) {
		this.measurements = measurements;
	}
}
