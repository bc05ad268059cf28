/*
 * Serializable copy of a device identity as pid, sn, vid, suvi, uuid, host identifier and MAC
 * address strings. The UDI constructor reads each value once through the UDI getters, so later
 * changes to that UDI object are not reflected here. The no-argument constructor leaves all seven
 * fields null for the setters to fill.
 */
package com.cisco.nesla.agent.impl.datastore;

import com.cisco.nesla.agent.UDI;

import java.io.Serializable;

public class UDIDTO implements Serializable {
	
	private static final long serialVersionUID = 1L;
	
	/**
	 * The fields are protected, so subclasses can read them directly without the getters.
	 */
	protected String pid;
    protected String sn;
    protected String vid;
    protected String suvi;
    protected String uuid;
    protected String hostIdentifier;
    protected String macAddress;

    public UDIDTO() {
    }

    /**
     * A null udi throws NullPointerException on the first getter call.
     */
    public UDIDTO(UDI udi) {
        this.pid = udi.getPID();
        this.sn = udi.getSN();
        this.vid = udi.getVID();
        this.suvi = udi.getSUVI();
        this.uuid = udi.getUUID();
        this.hostIdentifier = udi.getHostIdentifier();
        this.macAddress = udi.getMACAddress();
    }

    /**
     * Accessor names use upper-case forms such as getPID and getSN to match UDI, while the MAC
     * accessors here are getMacAddress and setMacAddress.
     */
    public String getPID() {
        return this.pid;
    }

    public void setPID(String pid) {
        this.pid = pid;
    }

    public String getSN() {
        return this.sn;
    }

    public void setSN(String sn) {
        this.sn = sn;
    }

    public String getVID() {
        return this.vid;
    }

    public void setVID(String vid) {
        this.vid = vid;
    }

    public String getSUVI() {
        return this.suvi;
    }

    public void setSUVI(String suvi) {
        this.suvi = suvi;
    }

    public String getUUID() {
        return this.uuid;
    }

    public void setUUID(String uuid) {
        this.uuid = uuid;
    }

    public String getHostIdentifier() {
        return this.hostIdentifier;
    }

    public void setHostIdentifier(String hostIdentifier) {
        this.hostIdentifier = hostIdentifier;
    }

    public String getMacAddress() {
        return this.macAddress;
    }

    public void setMacAddress(String macAddress) {
        this.macAddress = macAddress;
    }
    
	@Override
	public String toString() {
		return "UDI [pid=" + pid + ", sn=" + sn + ", vid=" + vid + ", suvi="
				+ suvi + ", uuid=" + uuid + ", hostIdentifier=" + hostIdentifier
				+ ", macAddress=" + macAddress + "]";
	}

}
