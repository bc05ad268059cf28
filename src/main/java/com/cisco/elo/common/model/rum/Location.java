/*
 * Jackson binding for a postal location: company id and name, street, city, state, country and
 * postal code, all plain strings with no checks. Unknown keys are ignored, and missing keys leave
 * fields null. RumMeta carries one of these, and the request handler stores one through
 * setLocation.
 */
package com.cisco.elo.common.model.rum;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Location {

	private String companyId;
	private String companyName;
	private String street;
	private String city;
	private String state;
	private String country;
	/**
	 * The field and accessors say postalcode, but the JSON key is postal_code as set on both
	 * accessors, so renaming the Java member leaves the wire format unchanged.
	 */
	private String postalcode;

	@JsonProperty("company_id")
	public String getCompanyId() {
		return this.companyId;
	}

	@JsonProperty("company_id")
	public void setCompanyId(String companyId) {
		this.companyId = companyId;
	}

	@JsonProperty("company_name")
	public String getCompanyName() {
		return this.companyName;
	}

	@JsonProperty("company_name")
	public void setCompanyName(String companyName) {
		this.companyName = companyName;
	}

	@JsonProperty("street")
	public String getStreet() {
		return this.street;
	}

	@JsonProperty("street")
	public void setStreet(String street) {
		this.street = street;
	}

	@JsonProperty("city")
	public String getCity() {
		return this.city;
	}

	@JsonProperty("city")
	public void setCity(String city) {
		this.city = city;
	}

	@JsonProperty("state")
	public String getState() {
		return this.state;
	}

	@JsonProperty("state")
	public void setState(String state) {
		this.state = state;
	}

	@JsonProperty("country")
	public String getCountry() {
		return this.country;
	}

	@JsonProperty("country")
	public void setCountry(String country) {
		this.country = country;
	}

	@JsonProperty("postal_code")
	public String getPostalcode() {
		return this.postalcode;
	}

	@JsonProperty("postal_code")
	public void setPostalcode(String postalcode) {
		this.postalcode = postalcode;
	}
}
