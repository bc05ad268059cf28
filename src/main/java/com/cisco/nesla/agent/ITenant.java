package com.cisco.nesla.agent;

import com.cisco.nesla.agent.impl.datastore.TenantContext;

/**
 * Interface for all Tenant/DE specific API's
 * 
 */
public interface ITenant extends ISmartAgentPLR, IAgentTest {

    /**
     * Returns the Tenant Context object for this tenant
     * 
     * @return Tenant Context
     */
    TenantContext getTenantContext();

    /**
     * Returns the Tenant Context id for this tenant
     * 
     * @return Tenant Context ID
     */
    String getTenantContextId();
}
