/*
 * Usage record for one entitlement: a name, a version, a usage count, a utility_reporting flag,
 * descriptive strings, a compliance status, a vendor string, a subscription and a list of Interval
 * values. Each field is bound to a snake_case JSON key through matching annotations on its getter
 * and setter, so renaming a Java property never changes the wire format as long as the annotation
 * strings stay the same. Primitive fields default to 0 or false when a key is missing, while the
 * strings and the array default to null.
 */
package com.cisco.elo.common.model.lic;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class EntitlementUsageData {

	private String name;
	private String version;
	/**
	 * A missing key reads as 0; values outside the int range fail to parse.
	 */
	private int usageCount;
	/**
	 * Reads false both when the reply sends false and when the key is missing.
	 */
	private boolean utilityReporting;
	private String description;
	private String displayName;
	/**
	 * Free text; no set of allowed values is enforced here.
	 */
	private String complianceStatus;
	private String vendorString;
	private String subscription;
	/**
	 * Each element carries only interval_seconds; this is null when the key is absent and
	 * zero-length for an empty JSON array.
	 */
	private Interval[] intervals;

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

	@JsonProperty("usage_count")
	public int getUsageCount() {
		return this.usageCount;
	}

	@JsonProperty("usage_count")
	public void setUsageCount(int usageCount) {
		this.usageCount = usageCount;
	}

	@JsonProperty("utility_reporting")
	public boolean isUtilityReporting() {
		return this.utilityReporting;
	}

	@JsonProperty("utility_reporting")
	public void setUtilityReporting(boolean utilityReporting) {
		this.utilityReporting = utilityReporting;
	}

	@JsonProperty("description")
	public String getDescription() {
		return this.description;
	}

	@JsonProperty("description")
	public void setDescription(String description) {
		this.description = description;
	}

	@JsonProperty("display_name")
	public String getDisplayName() {
		return this.displayName;
	}

	@JsonProperty("display_name")
	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	@JsonProperty("compliance_status")
	public String getComplianceStatus() {
		return this.complianceStatus;
	}

	@JsonProperty("compliance_status")
	public void setComplianceStatus(String complianceStatus) {
		this.complianceStatus = complianceStatus;
	}

	@JsonProperty("vendor_string")
	public String getVendorString() {
		return this.vendorString;
	}

	@JsonProperty("vendor_string")
	public void setVendorString(String vendorString) {
		this.vendorString = vendorString;
	}

	@JsonProperty("subscription")
	public String getSubscription() {
		return this.subscription;
	}

	@JsonProperty("subscription")
	public void setSubscription(String subscription) {
		this.subscription = subscription;
	}

	@JsonProperty("intervals")
	public Interval[] getIntervals() {
		return this.intervals;
	}

	@JsonProperty("intervals")
	public void setIntervals(Interval[] intervals) {
		this.intervals = intervals;
	}
}
