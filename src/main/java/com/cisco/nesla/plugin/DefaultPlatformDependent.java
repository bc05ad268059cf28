/*
 * Holds per-platform agent settings as a JAXB-bound bean whose init and shutdown do nothing.
 * Values arrive through setters and are read back through getters. Two getters fill gaps: the UDI
 * getter creates and keeps an empty UDI on first read, and the event log path falls back to the
 * trusted store path until a path is set. The agent factory and the tenant are excluded from XML.
 * The tenant is never stored, so its getter always returns null.
 */
package com.cisco.nesla.plugin;

import com.cisco.nesla.agent.ITenant;
import com.cisco.nesla.agent.SmartAgentException;
import com.cisco.nesla.agent.SmartAgentFactory;
import com.cisco.nesla.agent.UDI;

import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

@XmlRootElement
public class DefaultPlatformDependent implements IPlatformDependent {

    /**
     * Also the fallback that getEventLogPath returns while eventLogPath is null.
     */
    protected String trustedStorePath; // must be initialized with something

    protected String softwareIdTag;

    protected UDI udi;

    protected List<UDI> udiList;

    protected HAType haType;

    protected HARole haRole;

    protected boolean isConversionAllowed;

    /**
     * Null means unset, and getEventLogPath then answers with trustedStorePath instead.
     */
    protected String eventLogPath = null;

    /**
     * The default limit is 5 * 1024 * 1024 = 5,242,880, and setEventLogMaxSize replaces it.
     */
    protected long eventLogMaxSize = 5 * 1024 * 1024;

    protected SmartAgentFactory parentFactory;
    
    protected String featureMappingXml;


    public DefaultPlatformDependent() {
        super();
        trustedStorePath = "."; // must be initialized with something
    }

    @Override
    public void init() throws SmartAgentException {
    }

    @Override
    public void shutdown() throws SmartAgentException {
    }

    @Override
    public String getSoftwareID() {
        return softwareIdTag;
    }

    @Override
    public void setSoftwareID(String softwareId) {
        this.softwareIdTag = softwareId;
    }

    @Override
    public String getTrustedStorePath() {
        return trustedStorePath;
    }

    @Override
    public void setTrustedStorePath(String trustedStorePath) {
        this.trustedStorePath = trustedStorePath;
    }

    @Override
    public void setUDI(UDI udi) {
        this.udi = udi;
    }

    @XmlElement(name="udi")
    @Override
    public UDI getUDI() {
        // Creating and keeping an empty UDI means this getter never returns null. A later setUDI
        // replaces that instance, and setUDI(null) makes the next read create a fresh one.
        if (udi == null) {
            udi = new UDI();
        }
        return udi;
    }

    @XmlElement(name="udilist")
    @Override
    public List<UDI> getUDIList() {
        return udiList;
    }

    @Override
    public void setUDIList(List<UDI> udiList) {
        this.udiList = udiList;
    }

    @XmlElement(name="hatype")
    @Override
    public HAType getHAType() {
        return haType;
    }

    @Override
    public void setHAType(HAType haType) {
        this.haType = haType;
    }

    @XmlElement(name="harole")
    @Override
    public HARole getHARole() {
        return haRole;
    }

    @Override
    public void setHARole(HARole haRole) {
        this.haRole = haRole;
    }

    @Override
    @XmlTransient
    public SmartAgentFactory getAgentFactory() {
        return parentFactory;
    }

    @Override
    public void setAgentFactory(SmartAgentFactory agentFactory) {
        parentFactory = agentFactory;
    }


    @Override
    public boolean isConversionAllowed() {
        return isConversionAllowed;
    }

    @Override
    public void setConversionAllowed(boolean isConversionAllowed) {
        this.isConversionAllowed = isConversionAllowed;
    }

    @XmlElement(name="eventLogPath")
    @Override
    public String getEventLogPath() {
        // The fallback is read on each call, not copied. With eventLogPath unset and the store
        // path still ".", this returns "."; after setTrustedStorePath("logs") it returns "logs".
        if (eventLogPath == null) {
            return trustedStorePath;
        }
        return eventLogPath;
    }

    @Override
    public long getEventLogMaxSize() {
        return eventLogMaxSize;
    }

    @Override
    public void setEventLogPath(String eventLogPath) {
        this.eventLogPath = eventLogPath;
    }

    @Override
    public void setEventLogMaxSize(long eventLogMaxSize) {
        this.eventLogMaxSize = eventLogMaxSize;
    }


    @XmlElement(name="featuremapping")
    @Override
    public String getFeatureMapping() {
        return featureMappingXml;
    }

    @Override
    public void setFeatureMapping(String mappingXml) {
        this.featureMappingXml = mappingXml;
    }
    
    @Override
    @XmlTransient
    public ITenant getTenant() {
        // setTenant discards its argument, so a tenant is never available from this object.
        return null;
    }

    @Override
    public void setTenant(ITenant tenant) {
        // no op
    }

	@Override
	public String toString() {
		// Shows the raw eventLogPath field, so an unset path prints "null" even though
		// getEventLogPath would return the store path. The factory reference is left out.
		return "DefaultPlatformDependent [trustedStorePath=" + trustedStorePath + ", softwareIdTag=" + softwareIdTag
				+ ", udi=" + udi + ", udiList=" + udiList + ", haType=" + haType + ", haRole=" + haRole
				+ ", isConversionAllowed=" + isConversionAllowed + ", eventLogPath=" + eventLogPath
				+ ", eventLogMaxSize=" + eventLogMaxSize + ", featureMappingXml=" + featureMappingXml + "]";
	}

}
