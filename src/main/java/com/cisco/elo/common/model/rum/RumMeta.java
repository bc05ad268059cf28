/*
 * Jackson binding for the metadata of one usage report: a numeric report id, an entitlement tag, a
 * nested Location and a subscription id, each under its snake_case key. ResourceUtilization holds
 * it under "meta". Unknown keys are ignored; an absent report_id leaves 0, and absent objects or
 * strings leave null.
 */
package com.cisco.elo.common.model.rum;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class RumMeta {

	private long reportId;
	private String entitlementTag;
	private Location location;
	private String subscriptionId;

	@JsonProperty("report_id")
	public long getReportId() {
		return this.reportId;
	}

	@JsonProperty("report_id")
	public void setReportId(long reportId) {
		this.reportId = reportId;
	}

	@JsonProperty("entitlement_tag")
	public String getEntitlementTag() {
		return this.entitlementTag;
	}

	@JsonProperty("entitlement_tag")
	public void setEntitlementTag(String entitlementTag) {
		this.entitlementTag = entitlementTag;
	}

	@JsonProperty("location")
	public Location getLocation() {
		return this.location;
	}

	@JsonProperty("location")
	public void setLocation(Location location) {
		this.location = location;
	}

	@JsonProperty("subscription_id")
	public String getSubscriptionId() {
		return this.subscriptionId;
	}

	@JsonProperty("subscription_id")
	public void setSubscriptionId(String subscriptionId) {
		this.subscriptionId = subscriptionId;
	}
}
