/*
 * One item of a ThirdPartyKeysRequest: an action, id, key id, name, routing, value and additional
 * info, all plain strings bound to snake_case keys. No field is validated or required here, so any
 * of them may be null when read or written. ThirdPartyKey shares five of these keys: id, key_id,
 * name, routing and value.
 */
package com.cisco.elo.common.model.lic;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ThirdPartyDatum {

	private String action;
	private String id;
	/**
	 * Serialized as key_id.
	 */
	private String keyId;
	private String name;
	private String routing;
	private String value;
	/**
	 * Serialized as additional_info; free text.
	 */
	private String additionalInfo;

	@JsonProperty("action")
	public String getAction() {
		return this.action;
	}

	@JsonProperty("action")
	public void setAction(String action) {
		this.action = action;
	}

	@JsonProperty("id")
	public String getId() {
		return this.id;
	}

	@JsonProperty("id")
	public void setId(String id) {
		this.id = id;
	}

	@JsonProperty("key_id")
	public String getKeyId() {
		return this.keyId;
	}

	@JsonProperty("key_id")
	public void setKeyId(String keyId) {
		this.keyId = keyId;
	}

	@JsonProperty("name")
	public String getName() {
		return this.name;
	}

	@JsonProperty("name")
	public void setName(String name) {
		this.name = name;
	}

	@JsonProperty("routing")
	public String getRouting() {
		return this.routing;
	}

	@JsonProperty("routing")
	public void setRouting(String routing) {
		this.routing = routing;
	}

	@JsonProperty("value")
	public String getValue() {
		return this.value;
	}

	@JsonProperty("value")
	public void setValue(String value) {
		this.value = value;
	}

	@JsonProperty("additional_info")
	public String getAdditionalInfo() {
		return this.additionalInfo;
	}

	@JsonProperty("additional_info")
	public void setAdditionalInfo(String additionalInfo) {
		this.additionalInfo = additionalInfo;
	}
}
