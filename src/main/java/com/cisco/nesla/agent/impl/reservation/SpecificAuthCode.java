/*
 * Holds a signed authorization code as a JAXB-bound object tree: the outer object carries the code
 * data, its signature, a UDI string, an array of export keys and an export signature.
 * AuthorizationCode groups version, flag, piid, timestamp and an EntitlementArray of Entitlement
 * records. EntitlementArray and ExportKeyArray wrap plain arrays so each maps to a nested element
 * holding repeated children. extractSignatureData flattens the code data into a single string,
 * taking only tag and count from each entitlement.
 */
package com.cisco.nesla.agent.impl.reservation;

import java.util.Arrays;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The XML root element is specificPLR. With JAXB's default access the child names follow the
 * public getter/setter pairs, so the code data and signature appear as authorizationCode and
 * signature, not as the field names.
 */
@XmlRootElement(name="specificPLR")
public class SpecificAuthCode
{
    /**
     * Every field is mutable and starts null or 0 until set, so an instance built by hand must be
     * filled before extractSignatureData is called.
     */
    public static class AuthorizationCode
    {
        private String version;
        private String flag;
        private String piid;
        private long   timestamp;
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
         * Concatenates version, flag, the PLR.encodeUUID form of piid, timestamp and each
         * entitlement's toData, with no separators. For example, version 1, flag A, timestamp 100
         * and one entitlement with tag t and count 2 give 1A, then the encoded piid, then 100t2.
         * Both entitlements and its array must be set, or the loop throws NullPointerException. A
         * null version or flag becomes the text null.
         */
        public String extractSignatureData() {
            StringBuilder esb = new StringBuilder();
            // Entitlements are taken in array order, so reordering the array changes the result.
            for (Entitlement ent : entitlements.getEntitlement()) {
                esb.append(ent.toData());
            }
            String encodedPiid = PLR.encodeUUID(piid);
            return version + flag + encodedPiid + timestamp + esb.toString();
        }

        @Override
        public String toString() {
            return "AuthCodeData [version=" + version + ", flag=" + flag + ", piid=" + piid + ", timestamp=" + timestamp
                    + ", entitlements=" + entitlements + "]";
        }

    }

    /**
     * Lets an entitlements element hold one entitlement child per array slot; the array is stored
     * and returned as is, without copying.
     */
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
            return "Entitlements [elements=" + Arrays.toString(entitlement) + "]";
        }
    }

    /**
     * propOrder fixes the order of child elements when marshalling. It lists every bound property,
     * so a new property must be added here too.
     */
    @XmlType(propOrder={"tag","count","startDate","endDate","licenseType","displayName","tagDescription","subscriptionID"})
    public static class Entitlement {
        private String tag;
        private int count;
        private String startDate;
        private String endDate;
        private String licenseType;
        private String displayName;
        private String tagDescription;
        private String subscriptionID;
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

        public String getStartDate() {
            return startDate;
        }
        public void setStartDate(String startDate) {
            this.startDate = startDate;
        }
        public String getEndDate() {
            return endDate;
        }
        public void setEndDate(String endDate) {
            this.endDate = endDate;
        }
        public String getLicenseType() {
            return licenseType;
        }
        public void setLicenseType(String licenseType) {
            this.licenseType = licenseType;
        }
        public String getDisplayName() {
            return displayName;
        }
        public void setDisplayName(String displayName) {
            this.displayName = displayName;
        }
        public String getTagDescription() {
            return tagDescription;
        }
        public void setTagDescription(String tagDescription) {
            this.tagDescription = tagDescription;
        }
        public String getSubscriptionID() {
            return subscriptionID;
        }
        public void setSubscriptionID(String subscriptionID) {
            this.subscriptionID = subscriptionID;
        }

        // Only tag and count feed extractSignatureData: tag abc with count 3 yields abc3, and a
        // null tag yields null3.
        public String toData() {
            return tag + count;
        }

        @Override
        public String toString() {
            return "Entitlement [tag=" + tag + ", count=" + count + ", startDate=" + startDate + ", endDate=" + endDate
                    + ", licenseType=" + licenseType + ", displayName=" + displayName + ", tagDescription=" + tagDescription
                    + ", subscriptionID=" + subscriptionID + "]";
        }


    }

    /**
     * Code data with its signature string; the accessor names getAuthorizationCode and
     * getSignature set the XML names.
     */
    private AuthorizationCode authCodeData;
    private String authCodeSignature;
    private String udi;
    private ExportKeyArray exportKeys;
    private String exportSignature;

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
    public String getUdi() {
        return udi;
    }
    public void setUdi(String udi) {
        this.udi = udi;
    }

    /**
     * Makes the export keys marshal as repeated key children; the array is shared, not copied,
     * through the getter and setter.
     */
    public static class ExportKeyArray {
        private String[] key;

        public String[] getKey() {
            return key;
        }

        public void setKey(String[] keyArray) {
            this.key = keyArray;
        }

        @Override
        public String toString() {
            return "exportKeys [keys=" + Arrays.toString(key) + "]";
        }
    }

    public ExportKeyArray getExportKeys() {
        return exportKeys;
    }

    public void setExportKeys(ExportKeyArray exportKeys) {
        this.exportKeys = exportKeys;
    }

    public String getExportSignature() {
        return exportSignature;
    }

    public void setExportSignature(String exportSignature) {
        this.exportSignature = exportSignature;
    }

    @Override
    public String toString() {
        // Leaves out exportKeys and exportSignature, so they don't show in log output built from
        // this string.
        return "SpecificAuthCode [authCodeData=" + authCodeData + ", authCodeSignature=" + authCodeSignature + ", udi=" + udi
                + "]";
    }
}
