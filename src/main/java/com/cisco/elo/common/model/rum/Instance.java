/*
 * Jackson binding that identifies one instance by an "id", a SudiData object under "sudi" and a
 * "product_instance_identifier" string. AssetIdentification and RumPoll both embed it under
 * "instance". Unknown keys are ignored on read.
 */
package com.cisco.elo.common.model.rum;

import com.cisco.elo.common.model.lic.SudiData;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Instance {

	private String id;
	private SudiData sudi;
	/**
	 * The Java name is camelCase while the JSON key is product_instance_identifier; the
	 * annotations on both accessors keep that mapping.
	 */
	private String productInstanceIdentifier;

	@JsonProperty("id")
	public String getId() {
		return this.id;
	}

	@JsonProperty("id")
	public void setId(String id) {
		this.id = id;
	}

	@JsonProperty("sudi")
	public SudiData getSudi() {
		return this.sudi;
	}

	@JsonProperty("sudi")
	public void setSudi(SudiData sudi) {
		this.sudi = sudi;
	}

	@JsonProperty("product_instance_identifier")
	public String getProductInstanceIdentifier() {
		return this.productInstanceIdentifier;
	}

	@JsonProperty("product_instance_identifier")
	public void setProductInstanceIdentifier(String productInstanceIdentifier) {
		this.productInstanceIdentifier = productInstanceIdentifier;
	}
}
