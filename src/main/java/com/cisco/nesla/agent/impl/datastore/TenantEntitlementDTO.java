/*
 * Serializable record of one requested entitlement: tag, index, version, requested count and date,
 * feature, description, and an integer mode with the time it was set. Both constructors call
 * init() first, which seeds mode, index, count and both timestamps. The full constructor then
 * overrides index, count and requestedDate, but keeps mode at 1 and modeTime at construction time.
 */
package com.cisco.nesla.agent.impl.datastore;

import java.io.Serializable;
import java.util.Date;

public class TenantEntitlementDTO implements Serializable {
	
	private static final long serialVersionUID = 1L;
	private String tag;
	private int index;
    private String version;
    private int requestedCount;
    private Date requestedDate;
    private String feature;
    private String description;
    private int mode;
    private Date modeTime;
    
    public TenantEntitlementDTO() {
    	init();
    }
    
    public TenantEntitlementDTO(String tag, int index, String version,
			int requestedCount, Date requestedDate, String feature,
			String description) {
		// Must run before the assignments; placed after them, it would reset index, requestedCount
		// and requestedDate to their defaults.
		init();
		this.tag = tag;
		this.index = index;
		this.version = version;
		this.requestedCount = requestedCount;
		this.requestedDate = requestedDate;
		this.feature = feature;
		this.description = description;
	}

	/**
	 * index starts at 1 rather than 0, and requestedCount at 0. Both Dates take the current clock,
	 * so an object built with no arguments reports a request made at its creation time.
	 */
	private void init() {
		mode = 1;
		modeTime = new Date();
		index = 1;
		requestedCount = 0;
		requestedDate = new Date();
	}

	public String getTag() {
		return tag;
	}

	public void setTag(String tag) {
		this.tag = tag;
	}

	public int getIndex() {
		return index;
	}

	public void setIndex(int index) {
		this.index = index;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public int getRequestedCount() {
		return requestedCount;
	}

	public void setRequestedCount(int requestedCount) {
		this.requestedCount = requestedCount;
	}

	public Date getRequestedDate() {
		return requestedDate;
	}

	public void setRequestedDate(Date requestedDate) {
		this.requestedDate = requestedDate;
	}

	public String getFeature() {
		return feature;
	}

	public void setFeature(String feature) {
		this.feature = feature;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public int getMode() {
		return mode;
	}

	public void setMode(int mode) {
		this.mode = mode;
	}

	public Date getModeTime() {
		return modeTime;
	}

	public void setModeTime(Date modeTime) {
		this.modeTime = modeTime;
	}

	/**
	 * All nine fields are printed, and nulls print as null.
	 */
	@Override
	public String toString() {
		return "TenantEntitlement [tag=" + tag + ", index=" + index
				+ ", version=" + version + ", requestedCount=" + requestedCount
				+ ", requestedDate=" + requestedDate + ", feature=" + feature
				+ ", description=" + description + ", mode=" + mode
				+ ", modeTime=" + modeTime + "]";
	}

}
