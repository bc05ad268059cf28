package com.cisco.nesla.plugin;

import com.cisco.nesla.agent.ITenant;
import com.cisco.nesla.agent.SmartAgentFactory;

/**
 * Interface for all plugins to define setAgentFactory() and getAgentFactory()
 *
 */
public interface IPluginBase {
    /**
     * @return parent agent factory
     */
    public SmartAgentFactory getAgentFactory();

    /**
     * set the current SmartAgentFactory
     * @param agentFactory
     */
    public void setAgentFactory(SmartAgentFactory agentFactory);

    /**
     * @return tenant
     */
    public ITenant getTenant();

    /**
     * set the tenant used when API call is issued
     * @param tenant
     */
    public void setTenant(ITenant tenant);
}
