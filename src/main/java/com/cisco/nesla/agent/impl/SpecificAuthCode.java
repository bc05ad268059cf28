/*
 * Holds a signed license reservation authorization code as a JAXB-bound bean under the root
 * element specificPLR. It pairs an AuthorizationCode, which carries its entitlement array, with a
 * separate signature string. AuthorizationCode.extractSignatureData flattens the code into one
 * string with no separators, so field order decides the result.
 */
package com.cisco.nesla.agent.impl;

import java.util.Arrays;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name = "specificPLR")
public class SpecificAuthCode {

	public static class AuthorizationCode {
		private String version;
		private String flag;
		private String piid;
		private long timestamp;

		private EntitlementArray entitlements;

		public String getVersion() {
			return version;
		}

		public void setVersion(String version) {
			this.version = version;
		}

		public String getFlag() {
			return flag;
		}

		public void setFlag(String flag) {
			this.flag = flag;
		}

		public String getPiid() {
			return piid;
		}

		public void setPiid(String piid) {
			this.piid = piid;
		}

		public long getTimestamp() {
			return timestamp;
		}

		public void setTimestamp(long timestamp) {
			this.timestamp = timestamp;
		}

		public EntitlementArray getEntitlements() {
			return entitlements;
		}

		public void setEntitlements(EntitlementArray entitlements) {
			this.entitlements = entitlements;
		}

		/**
		 * Joins, in this order, version, flag, the piid after PLR.encodeUUID, the timestamp, and
		 * each entitlement's tag and count in array order. Example: version "1", flag "A",
		 * timestamp 1700 and entitlements (x,2),(y,10) give "1A" + encoded piid + "1700x2y10".
		 * entitlements and its array must be non-null, or the loop throws NullPointerException; an
		 * empty array adds nothing.
		 */
		public String extractSignatureData() {
			StringBuilder esb = new StringBuilder();
			for (Entitlement ent : entitlements.getEntitlement()) {
				esb.append(ent.toData());
			}
			String encodedPiid = PLR.encodeUUID(piid);
			return version + flag + encodedPiid + timestamp + esb.toString();
		}

		@Override
		public String toString() {
			return "AuthCodeData [version=" + version + ", flag=" + flag
					+ ", piid=" + piid + ", timestamp=" + timestamp
					+ ", entitlements=" + entitlements + "]";
		}

	}

	public static class EntitlementArray {
		private Entitlement[] entitlement;

		public Entitlement[] getEntitlement() {
			return entitlement;
		}

		public void setEntitlement(Entitlement[] elements) {
			this.entitlement = elements;
		}

		@Override
		public String toString() {
			return "Entitlements [elements=" + Arrays.toString(entitlement)
					+ "]";
		}
	}

	/**
	 * propOrder fixes the XML child order as tag, then count.
	 */
	@XmlType(propOrder={"tag", "count"})
	public static class Entitlement {
		private String tag;
		private int count;

		public String getTag() {
			return tag;
		}

		public int getCount() {
			return count;
		}

		public void setTag(String tag) {
			this.tag = tag;
		}

		public void setCount(int count) {
			this.count = count;
		}

		@Override
		public String toString() {
			return "Entitlement [tag=" + tag + ", count=" + count + "]";
		}

		// Appends the decimal count right after the tag, for example tag "x" with count 2 gives
		// "x2".
		public String toData() {
			return tag + count;
		}
	}

	/**
	 * Under JAXB's default access, the XML names come from the public getter/setter pairs,
	 * authorizationCode and signature, not from these field names.
	 */
	private AuthorizationCode authCodeData;
	private String authCodeSignature;

	public AuthorizationCode getAuthorizationCode() {
		return authCodeData;
	}

	public void setAuthorizationCode(AuthorizationCode authCodeData) {
		this.authCodeData = authCodeData;
	}

	public String getSignature() {
		return authCodeSignature;
	}

	public void setSignature(String signature) {
		this.authCodeSignature = signature;
	}

	@Override
	public String toString() {
		return "SpecificAuthCode [authCodeData=" + authCodeData
				+ ", authCodeSignature=" + authCodeSignature + "]";
	}

}
