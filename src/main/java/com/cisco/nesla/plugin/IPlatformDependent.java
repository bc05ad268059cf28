/*
 * Declares the platform plugin contract: init and shutdown, plus properties describing the host.
 * These cover software ID, trusted store path, device UDI and UDI list, high-availability type and
 * role, conversion permission, event log path and size limit, and feature mapping.
 */
package com.cisco.nesla.plugin;

import com.cisco.nesla.agent.SmartAgentException;
import com.cisco.nesla.agent.UDI;

import java.util.List;

import javax.xml.bind.annotation.XmlEnum;

public interface IPlatformDependent  extends IPluginBase {

    @XmlEnum
    enum HAType {
        None,
        Cold,
        Hot,
        Unknown
    }

    @XmlEnum
    enum HARole {
        Active,
        StandBy,
        Unknown
    }

    void init() throws SmartAgentException;

    void shutdown() throws SmartAgentException;

    String getSoftwareID();

    void setSoftwareID(String softwareID);

    String getTrustedStorePath();

    void setTrustedStorePath(String trustedStorePath);

    UDI getUDI();

    void setUDI(UDI udi);

    /**
     * Holds a list of UDI values alongside the single UDI exposed by getUDI.
     */
    List<UDI> getUDIList();

    void setUDIList(List<UDI> udiList);

    HAType getHAType();

    void setHAType(HAType haType);

    HARole getHARole();

    void setHARole(HARole haRole);

    void setConversionAllowed(boolean conversionAllowed);

    boolean isConversionAllowed();

    String getEventLogPath();

    void setEventLogPath(String eventLogPath);

    /**
     * The event log size limit is a long.
     */
    long getEventLogMaxSize();

    void setEventLogMaxSize(long eventLogMaxSize);

    String getFeatureMapping();

    void setFeatureMapping(String featureMapping);
}
