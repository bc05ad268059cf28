/*
 * Mutable in-memory bundle for one tenant: its identifier, the communication, crypto and
 * platform-dependent plugin implementations, plus test info, scheduled job info and entitlement
 * lists. Getters and setters hand references straight through without copying, so a caller that
 * obtains a list shares it with this object. Unlike the DTO classes in this package, it does not
 * implement Serializable.
 */
package com.cisco.nesla.agent.impl.datastore;

import com.cisco.nesla.agent.Entitlement;
import com.cisco.nesla.agent.TestInfo;
import com.cisco.nesla.agent.impl.job.ScheduledJobInfo;
import com.cisco.nesla.plugin.ICommunication;
import com.cisco.nesla.plugin.ICrypto;
import com.cisco.nesla.plugin.IPlatformDependent;

import java.util.List;

public class TenantContext {

	/**
	 * Package-private rather than private, so classes in the same package can read or set it
	 * without going through the accessors.
	 */
	String tenantContextId;

	private IPlatformDependent pdImpl;
	private ICrypto cryptoImpl;
	private ICommunication commImpl;
	
	private TestInfo testInfo;
	private List<ScheduledJobInfo> scheduledJobInfo;
	private List<Entitlement> entitlementInfo;
	
	public TenantContext() {
		
	}

	
	/**
	 * The argument order is communication, crypto, then platform. testInfo and entitlementInfo are
	 * not parameters, so they stay null until their setters are called.
	 */
	public TenantContext(String tenantContextId, ICommunication commImpl, ICrypto cryptoImpl,
			IPlatformDependent pdImpl, List<ScheduledJobInfo> scheduledJobInfoList) {
		this.tenantContextId = tenantContextId;

		this.pdImpl = pdImpl;
		this.cryptoImpl = cryptoImpl;
		this.commImpl = commImpl;
		
		this.scheduledJobInfo = scheduledJobInfoList;
	}

	public String getTenantContextId() {
		return tenantContextId;
	}

	public void setTenantContextId(String tenantContextId) {
		this.tenantContextId = tenantContextId;
	}


	public IPlatformDependent getPdImpl() {
		return pdImpl;
	}


	public void setPdImpl(IPlatformDependent pdImpl) {
		this.pdImpl = pdImpl;
	}


	public ICrypto getCryptoImpl() {
		return cryptoImpl;
	}


	public void setCryptoImpl(ICrypto cryptoImpl) {
		this.cryptoImpl = cryptoImpl;
	}


	public ICommunication getCommImpl() {
		return commImpl;
	}


	public void setCommImpl(ICommunication commImpl) {
		this.commImpl = commImpl;
	}


	public TestInfo getTestInfo() {
		return testInfo;
	}


	public void setTestInfo(TestInfo testInfo) {
		this.testInfo = testInfo;
	}


	public List<ScheduledJobInfo> getScheduledJobInfo() {
		return scheduledJobInfo;
	}


	public void setScheduledJobInfo(List<ScheduledJobInfo> scheduledJobInfo) {
		this.scheduledJobInfo = scheduledJobInfo;
	}


	public List<Entitlement> getEntitlementInfo() {
		return entitlementInfo;
	}


	public void setEntitlementInfo(List<Entitlement> entitlementInfo) {
		this.entitlementInfo = entitlementInfo;
	}


	@Override
	public String toString() {
		// Each plugin, list and testInfo is rendered through its own toString during
		// concatenation, and null fields print as null.
		return "TenantContext [tenantContextId=" + tenantContextId
				+ ", pdImpl=" + pdImpl + ", cryptoImpl=" + cryptoImpl
				+ ", commImpl=" + commImpl + ", testInfo=" + testInfo
				+ ", scheduledJobInfo=" + scheduledJobInfo + ", entitlementInfo=" + entitlementInfo + "]";
	}

}
