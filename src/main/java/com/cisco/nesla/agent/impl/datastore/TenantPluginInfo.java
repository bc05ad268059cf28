/*
 * Holds the three plugin implementations a tenant uses: communication, platform-dependent and
 * crypto. The constructor accepts any implementation of each interface, while the setters accept
 * only DefaultMTCommunication, DefaultPlatformDependent and DefaultMTCrypto or their subclasses.
 * The getters return the interface types.
 */
package com.cisco.nesla.agent.impl.datastore;

import com.cisco.nesla.plugin.DefaultMTCommunication;
import com.cisco.nesla.plugin.DefaultMTCrypto;
import com.cisco.nesla.plugin.DefaultPlatformDependent;
import com.cisco.nesla.plugin.ICommunication;
import com.cisco.nesla.plugin.ICrypto;
import com.cisco.nesla.plugin.IPlatformDependent;

public class TenantPluginInfo {
	
	private ICommunication commImpl;
	private IPlatformDependent pdImpl;
	private ICrypto cryptoImpl;
	
	public TenantPluginInfo() {
		
	}
	/**
	 * The parameter order here is communication, platform, crypto, which differs from
	 * TenantContext's constructor.
	 */
	public TenantPluginInfo(ICommunication commImpl,
			IPlatformDependent pdImpl, ICrypto cryptoImpl) {
		super();
		this.commImpl = commImpl;
		this.pdImpl = pdImpl;
		this.cryptoImpl = cryptoImpl;
	}
	public ICommunication getCommImpl() {
		return commImpl;
	}
	public void setCommImpl(DefaultMTCommunication commImpl) {
		this.commImpl = commImpl;
	}
	public IPlatformDependent getPdImpl() {
		return pdImpl;
	}
	public void setPdImpl(DefaultPlatformDependent pdImpl) {
		this.pdImpl = pdImpl;
	}
	public ICrypto getCryptoImpl() {
		return cryptoImpl;
	}
	public void setCryptoImpl(DefaultMTCrypto cryptoImpl) {
		this.cryptoImpl = cryptoImpl;
	}
	
}
