package com.cisco.nesla.agent;

/**
 * This is the interface implemented by all "Smart Agent" enabled objects or host devices that support HA enabled smart agent.
 * 
 */
public interface ISmartAgentHA extends ISmartAgent {

    /**
     * Changes the HA role (active and standby) on the specified object.
     */
    void switchHARole();

    /**
     * Invokes a change in the associated UDI.
     */
    void changeUDI();

    /**
     * Change hostname.
     */
    void changeHostname();

}
