/*
 * Binds an XML document rooted at an entitlementMapList element to an array of entries, each tying
 * an entitlement tag to a feature name, a description and an export-restricted flag. The outer
 * class only wraps the array, and the nested static class carries the fields of each entry.
 */
package com.cisco.nesla.agent.impl.exportcontrol;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Entitlement tag to feature Name and Description map
 *
 */
@XmlRootElement(name = "entitlementMapList")
public class EntitlementFeatureMap {
	/**
	 * Stays null until the setter or unmarshalling fills it, and the getter returns this same
	 * array rather than a copy.
	 */
	private EntitlementMap[] entitlementMap;

	public EntitlementMap[] getEntitlementMap() {
		return entitlementMap;
	}

	public void setEntitlementMap(EntitlementMap[] entitlementMapArray) {
		this.entitlementMap = entitlementMapArray;
	}

	/**
	 * Every bound property must appear in propOrder, so adding or renaming a getter and setter
	 * pair needs the same change in this list.
	 */
	@XmlType(propOrder = { "entitlementTag", "featureName", "featureDescription", "exportRestricted" })
	public static class EntitlementMap {
		private String entitlementTag;
		private String featureName;
		private String featureDescription;
		private boolean exportRestricted;

		public String getEntitlementTag() {
			return entitlementTag;
		}
		public void setEntitlementTag(String tag) {
			this.entitlementTag = tag;
		}
		public String getFeatureName() {
			return featureName;
		}
		public void setFeatureName(String feature) {
			this.featureName = feature;
		}
		
		public String getFeatureDescription() {
			return featureDescription;
		}
		public void setFeatureDescription(String featureDescription) {
			this.featureDescription = featureDescription;
		}
		public boolean isExportRestricted() {
			return exportRestricted;
		}
		public void setExportRestricted(boolean exportRestricted) {
			this.exportRestricted = exportRestricted;
		}

		@Override
		public String toString() {
			return "Entitlement [entitlementTag=" + entitlementTag + ", "
					+ ", featureName=" + featureName
					+ ", featureDescription="+ featureDescription
					+ ", exportRestricted=" + exportRestricted
					+"]";
		}
	}
}
