package com.cisco.nesla.agent;

import com.cisco.elo.common.model.lic.Interval;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

/**
 * Entitlement is used to represent an Entitlement object.
 * 
 */
@XmlRootElement
@JsonIgnoreProperties(ignoreUnknown = true)
public class Entitlement {

    // Enforcement mode
    public enum EntitlementEnforceMode {

        /**
         * Invalid license state
         */
        Invalid,
        /**
         * Initial authorization (Progress State) after request is satisfied locally. Reflects a REQUEST_PENDING state from Dev IDs perspective.
         */
        Init,
        /**
         * Authorization request is sent to licensing authority and is waiting for a response from licensing authority.
         */
        Waiting,
        /**
         * Authorization received.
         */
        InCompliance,
        /**
         * Unexpected authorization configuration error.
         */
        OutOfCompliance,
        /**
         * Authorization was not fulfilled completely. Reflects a REQUEST_PENDING state from Dev IDs perspective.
         */
        Overage,
        /**
         * Authorization requested is for demo mode.
         */
        Eval,
        /**
         * Authorization period has expired (either authorization lease expired or evaluation validity period has expired).
         */
        EvalExpired,
        /**
         * Authorization period has expired.
         */
        AuthorizedPeriodExpired,
        /**
         * Authorization has been disabled.
         */
        Disabled,
        /**
         * License tag specified is invalid.
         */
        InvalidTag,
        /**
         * Authorization is not applicable on this smart agent enabled platform.
         */
        NotApplicable,
        /**
         * Authorization has been reserved in licensing authority and is in compliance.
         */
        ReservedInCompliance,
        /**
         * Authorization has not been authorized by any vendor.
         */
        NotAuthorized, 
        /**
         * Authorized but not in use.
         */
        NotInUse,
    }

    /**
     * Entitlement Tag that uniquely identifies a particular licensing capability.
     */
    private String entitlementTag;

    /**
     * User-friendly entitlement tag.
     */
    private String displayName;

    /**
     * Version of entitlement. The versioning system starts and increments automatically as follows: After a new registration (Re) where the current entitlement was not requested, the version is "1.0". After a new registration (Re) where the current entitlement was requested, the version is "1.1". After a renewal where the request has not been received, the version is "1.2". Subsequent renewals increase the minor version number by one. After a new request, the version is "2.0", and subsequent renewal usage requests increment the minor version number by 1.
     */
    private String entitlementVersion = "1.0";

    /**
     * Enforcement mode.
     */
    private EntitlementEnforceMode enforceMode;

    /**
     * Requested date for the entitlement.
     */
    private Date requestedDate;

    /**
     * Entitlement expiry date.
     */
    private Date expiryDate;

    /**
     * Requested count for the entitlement. Returns -1 if unlimited entitlement has been requested.
     */
    private int requestedCount;

    /**
     * Entitlement vender. Empty string means no vender or key information returned.
     */
    private String vendor;

    /**
     * License description.
     */
    private String description;

    /**
     * SLR installation status on this entitlement
     */
    private boolean isSlrInstalled;
    
    /**
     * Notification listener
     */
    private IEntitlementNotificationListener listener;

    /**
     * Specific License Term information list
     */
    private List<LicenseTermInfo> slrTermInfoList;
    
    /*
     * Constant declaration for 1 day in milliseconds.
     */
    private long MSECS_A_DAY = 24 * 60 * 60 * 1000; // 1 day in msec

    /**
     * Usage Report and Licensing subscription ID
     */
    private String subscription;
    
    /**
     * Intervals during which feature is authorized
     */
    private Interval [] intervals;
    
    /**
     * Feature name
     */
    private String featureName;
    
    /**
     * Short description of feature
     */
    private String featureDescription;
    
	/**
	 * Export status of a feature that requires Export Authorization.
	 */
    private TechSupportInfo.ExportStatus exportStatus;
    
    /**
	 * Constructor.
	 * 
	 * @param entitlementTag
	 *            Entitlement tag.
	 * @param displayName
	 *            User-friendly entitlement tag.
	 * @param entitlementVersion
	 *            Version of entitlement.Versioning system starts and increments automatically as follows: After a new registration (Re) where the current entitlement was not requested, the version is "1.0". After a new registration (Re) where the current entitlement was requested, the version is "1.1". After a renewal where the request has not been received, the version is "1.2". Subsequent renewals increase the minor version number by one. After a new request, the version is "2.0", and subsequent renewal usage requests increment the minor version number by 1.
	 * @param requestedCount
	 *            Requested count.If unlimited entitlement, set its value to -1.
	 * @param enforceMode
	 *            Enforcement mode.
	 * @param daysLeft
	 *            Days left. Valid Number can be either positive or 0. Invalid Number (like -1, or A negative Number) can be passed, which means the days left will be ZERO
	 * @param requestedDate
	 *            Last checked in date. This implementation computes the exact End date based on the number of days left.
	 * @param vendor
	 *            Vendor name.
	 * @param description
	 *            License description.
	 */
    public Entitlement(String entitlementTag, String displayName, String entitlementVersion, int requestedCount, EntitlementEnforceMode enforceMode, long daysLeft, Date requestedDate,
            String vendor, String description) {

        this.entitlementTag = entitlementTag;
        this.displayName = displayName;
        // The parameter overwrites the "1.0" field default, so a null argument leaves the version
        // null. The default applies only through the no-arg constructor.
        this.entitlementVersion = entitlementVersion;
        this.requestedCount = requestedCount;
        this.enforceMode = enforceMode;
        // requestedDate must be non-null here. daysLeft is a long, so the product does not
        // overflow int. Example: daysLeft 3 gives requestedDate + 259,200,000 ms. A negative
        // daysLeft puts expiry before requestedDate, so getDaysLeft reports 0 once that time has
        // passed.
        this.expiryDate = new Date(daysLeft * MSECS_A_DAY + requestedDate.getTime());
        // requestedDate is assigned after being used above. Later calls to setRequestedDate do not
        // recompute expiryDate.
        this.requestedDate = requestedDate;
        this.vendor = vendor;
        this.description = description;

    }

    /**
     * Constructor.
     * 
     * @param entitlementTag
     *            Entitlement tag.
     * @param displayName
     *            User-friendly entitlement tag.
     * @param entitlementVersion
     *            Version of entitlement. Versioning system starts and increments automatically as follows: After a new registration (Re) where the current entitlement was not requested, the version is "1.0". After a new registration (Re) where the current entitlement was requested, the version is "1.1". After a renewal where the request has not been received, the version is "1.2". Subsequent renewals increase the minor version number by one. After a new request, the version is "2.0", and subsequent renewal usage requests increment the minor version number by 1.
     * @param requestedCount
     *            Requested count. If unlimited entitlement, set its value to -1.
     * @param enforceMode
     *            Enforcement mode.
     * @param expiryDate
     *            Entitlement expiry date.
     * @param requestedDate
     *            Last checked in date.
     * @param vendor
     *            Vendor name.
     * @param description
     *            License description.
     */
    public Entitlement(String entitlementTag, String displayName, String entitlementVersion, int requestedCount, EntitlementEnforceMode enforceMode, Date expiryDate, Date requestedDate,
            String vendor, String description) {

        this.entitlementTag = entitlementTag;
        this.displayName = displayName;
        this.entitlementVersion = entitlementVersion;
        this.requestedCount = requestedCount;
        this.enforceMode = enforceMode;
        // The date is stored as given, with no null check. A null expiry makes getDaysLeft return
        // 0.
        this.expiryDate = expiryDate;
        this.requestedDate = requestedDate;
        this.vendor = vendor;
        this.description = description;
    }

    /**
     * Default constructor.
     */
    public Entitlement() {
    }

    /**
     * Returns the entitlement tag.
     * 
     * @return Entitlement tag.
     */
    public String getEntitlementTag() {
        return entitlementTag;
    }

    /**
     * Sets the entitlement tag.
     * 
     * @param entitlementTag
     *            Entitlement tag.
     */
    public void setEntitlementTag(String entitlementTag) {
        this.entitlementTag = entitlementTag;
    }

    /**
     * Returns the description of the entitlement.
     * 
     * @return description.
     */
    public String getDescription() {
        return description;
    }

    /**
     * Sets the description text for the entitlement.
     * 
     * @param description
     *            Display name.
     */
    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * Returns the display name (same as description but intended as a shorter text for use in GUIs).
     * 
     * @return Display name.
     */
    public String getDisplayName() {
        return displayName;
    }

    /**
     * Sets the description text for the entitlement.
     * 
     * @param displayName
     *            Display name.
     */
    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    /**
     * Returns the entitlement version.
     * 
     * @return Entitlement version.
     */
    public String getEntitlementVersion() {
        // This returns "1.0" only if the no-arg constructor was used and no setter ran. Both full
        // constructors overwrite it.
        return entitlementVersion;
    }

    /**
     * Sets the entitlement version.
     * 
     * @param entitlementVersion
     *            Entitlement version.
     */
    public void setEntitlementVersion(String entitlementVersion) {
        this.entitlementVersion = entitlementVersion;
    }

    /**
     * Returns the requested count for the entitlement. Returns -1 if unlimited entitlement has been requested.
     * 
     * @return Requested count.
     */
    public int getRequestedCount() {
        // A value of -1 means unlimited. This count is unrelated to aggregatedSLRCount, which sums
        // the SLR term counts.
        return requestedCount;
    }

    /**
     * Sets the requested count for the entitlement.
     * 
     * @param requestedCount
     *            Requested count. If unlimited entitlement, set its value to -1.
     */
    public void setRequestedCount(int requestedCount) {
        this.requestedCount = requestedCount;
    }

    /**
     * Returns the enforcement mode for the entitlement.
     * 
     * @return Enforcement mode.
     */
    public EntitlementEnforceMode getEnforceMode() {
        return enforceMode;
    }

    /**
     * Sets the enforcement mode on the entitlement.
     * 
     * @param enforceMode
     *            Enforcement mode.
     */
    public void setEnforceMode(EntitlementEnforceMode enforceMode) {
        this.enforceMode = enforceMode;
    }

    /**
     * Returns the remaining days on the entitlement. Returns 0 if no details about entitlement has been returned from licensing authority i.e. if no days left information is available.
     * 
     * @return Days left.
     */
    @XmlElement
    public long getDaysLeft() {
        // No expiry date means no days-left information, reported as 0 rather than an error.
        if (expiryDate == null) {
            return 0;
        }

        // The value is computed from the current clock on every call and is never stored. Two
        // calls can differ, and setDaysLeft deliberately ignores its input.
        long msecLeft = expiryDate.getTime() - Calendar.getInstance().getTimeInMillis();

        // Examples: 1 ms left gives 1; 1.5 days (129,600,000 ms) gives 1 + 1 = 2. An exact whole
        // day (86,400,000 ms) also gives 2, because the +1 is applied even with no partial day.
        if (msecLeft > 0) {
            // Add 1 day so that a partial remaining day counts as a full day.
            return (msecLeft / MSECS_A_DAY) + 1;
        } else {
            // An expiry at or before now gives 0, so the result is never negative.
            return 0;
        }
    }
    
    // Dummy method to make the object marshalling happy.
    @JsonIgnore
    private void setDaysLeft(long days) {

    }

    /**
     * Returns the expiry date of the entitlement.
     * 
     * @return Expiry date.
     */
    public Date getExpiryDate() {
        // The stored Date object itself is returned. Changing it changes this entitlement's expiry
        // and days left.
        return expiryDate;
    }

    /**
     * Sets the expiry date of the entitlement.
     * 
     * @param expiryDate
     *            Expiry date.
     */
    public void setExpiryDate(Date expiryDate) {
        // This directly changes what getDaysLeft returns. requestedDate is not adjusted to match.
        this.expiryDate = expiryDate;
    }

    /**
     * Returns the requested date of the entitlement. Corresponds to a last checked in date and useful for units that have timers and never call renewEntilementUsage due to being disconnected for example.
     * 
     * @return Requested date.
     */
    public Date getRequestedDate() {
        return requestedDate;
    }

    /**
     * Sets the requested date of the entitlement.
     * 
     * @param requestedDate
     *            Requested date. Corresponds to a last checked in date and useful for units that have timers and never call renewEntilementUsage due to being disconnected for example.
     */
    public void setRequestedDate(Date requestedDate) {
        // Only the field is replaced. expiryDate is not recomputed from the new date.
        this.requestedDate = requestedDate;
    }

    /**
     * Returns the vendor for the entitlement. Empty string means no vendor or key information returned.
     * 
     * @return Vendor.
     */
    public String getVendor() {
        return vendor;
    }

    /**
     * Sets the vendor for the entitlement.
     * 
     * @param vendor
     *            Vendor.
     */
    public void setVendor(String vendor) {
        this.vendor = vendor;
    }

    /**
     * Returns the notification listener for entitlement.
     * 
     * @return Notification Listener.
     */
    @JsonIgnore
	@XmlTransient
	public IEntitlementNotificationListener getNotificationListener() {
		// The annotations on this getter keep the listener out of JSON and XML output.
		return listener;
	}

    /**
     * Sets the notification listener for entitlement.
     * 
     * @param listener
     *            Notification Listener.
     */
	public void setNotificationListener(IEntitlementNotificationListener listener) {
		this.listener = listener;
	}

    /**
     * Returns the usage reporting subscription ID.
     * 
     * @return Subscription ID to be used for usage reporting.
     */
    public String getSubscription() {
		return subscription;
	}

        /**
     * Set the subscription ID assigned for usage reporting.
	 * 
     * @param subscriptionId -
     *            Subscription ID to be used for usage reporting.
	 */
    public void setSubscription(String subscriptionId) {
        this.subscription = subscriptionId;
    }

    /**
     * Gets the intervals during which feature is authorized.
     * 
     * @return Array of Intervals for this Entitlement
     */
    public Interval [] getIntervals() {
		// The stored array is returned, not a copy, so changes made by the caller are seen here.
		return intervals;
	}
    
    /**
     * Sets the intervals during which feature is authorized.
     * 
     * @param intervals - Array of Interval Objects defining when feature is authorized
     */
    public void setIntervals(Interval [] intervals) {
		// The array reference is kept as passed, so later changes by the caller show through.
		this.intervals = intervals;
	}

    /**
     * Returns the Feature name.
     * 
     * @return Feature name.
     */
    public String getFeatureName() {
		return featureName;
	}

    /**
     * Sets an entitlement feature name.
     * 
     * @param featureName
     *            Feature name.
     */
    public void setFeatureName(String featureName) {
		this.featureName = featureName;
	}

    /**
     * Returns the Feature Description.
     * 
     * @return Feature description.
     */
    public String getFeatureDescription() {
		return featureDescription;
	}

    
    /**
     * Sets an entitlement feature description.
     * 
     * @param featureDescription - long description of feature
     */
    public void setFeatureDescription(String featureDescription) {
		this.featureDescription = featureDescription;
	}
    
	/**
	 * Returns the status of an exportable Entitlement feature.
	 * 
	 * @return Export Status of an exportable Entitlement feature.
	 */
    public TechSupportInfo.ExportStatus getExportStatus() {
		return exportStatus;
	}

	/**
	 * Sets the export status of an entitlement feature.
	 * 
	 * @param exportStatus Export Status of an entitlement feature.
	 */
    public void setExportStatus(TechSupportInfo.ExportStatus exportStatus) {
		this.exportStatus = exportStatus;
	}    
    
    /*
     * Gets the SLR installation status
     */
    public boolean isSLRInstalled() {
        // This flag is independent of slrTermInfoList. It may be true while the list is null or
        // empty, and the reverse.
        return isSlrInstalled;
    }

    /*
     * Sets the SLR installation status
     */
    public void setSLRInstalled(boolean isSlrInstalled) {
        this.isSlrInstalled = isSlrInstalled;
    }

    /*
     * Gets the Specific License Term information list
     */
    public List<LicenseTermInfo> getSLRTermInfoList() {
        // The stored list is returned, not a copy. Changes to it affect aggregatedSLRCount.
        return slrTermInfoList;
    }

    /*
     * Sets the Specific License Term information list
     */
    public void setSLRTermInfoList(List<LicenseTermInfo> slrTermInfoList) {
        this.slrTermInfoList = slrTermInfoList;
    }
    
    /*
     * Aggregates the Specific License count
     */
    public int aggregatedSLRCount() {
        // A null or empty list gives 0. Example: terms with counts 2 and 3 give 5.
        int count = 0;
        if (slrTermInfoList != null) {
            for (LicenseTermInfo term : slrTermInfoList) {
                count += term.getCount();
            }
        }
        return count;
    }
    
    @Override
    public String toString() {
        // aggregatedSLRCount is recomputed on every call. Arrays.toString prints "null" for a null
        // intervals array.
        return "Entitlement [entitlementTag=" + entitlementTag + ", displayName=" + displayName
                + ", entitlementVersion=" + entitlementVersion + ", enforceMode=" + enforceMode
                + ", requestedDate=" + requestedDate + ", expiryDate=" + expiryDate + ", requestedCount="
                + requestedCount + ", vendor=" + vendor + ", description=" + description + ", exportStatus="
                + exportStatus + ", featureName=" + featureName + ", featureDescription=" + featureDescription
                + ", listener=" + listener + ", subscription=" + subscription + ", intervals=" + Arrays.toString(intervals)
                + ", isSlrInstalled=" + isSlrInstalled + ", aggregatedSLRCount=" + aggregatedSLRCount()
                + ", slrTermInfoList=" + slrTermInfoList + "]";
    }

}
