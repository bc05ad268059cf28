/*
 * Seven strings: an id, key id, message, name, routing, status and value, each bound to a
 * snake_case JSON key. Compared with ThirdPartyDatum, it drops action and additional_info and adds
 * message and status.
 */
package com.cisco.elo.common.model.lic;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ThirdPartyKey {

	private String id;
	private String keyId;
	/**
	 * Free text; null when the key is absent.
	 */
	private String message;
	private String name;
	private String routing;
	/**
	 * Plain string; no set of statuses is enforced.
	 */
	private String status;
	private String value;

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

	@JsonProperty("message")
	public String getMessage() {
		return this.message;
	}

	@JsonProperty("message")
	public void setMessage(String message) {
		this.message = message;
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

	@JsonProperty("status")
	public String getStatus() {
		return this.status;
	}

	@JsonProperty("status")
	public void setStatus(String status) {
		this.status = status;
	}

	@JsonProperty("value")
	public String getValue() {
		return this.value;
	}

	@JsonProperty("value")
	public void setValue(String value) {
		this.value = value;
	}
}
