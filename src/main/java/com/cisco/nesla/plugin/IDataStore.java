/*
 * Declares persistence for per-tenant agent state: tenant contexts, plugin info, registration test
 * info, trust store data, scheduler entries and entitlements, each addressed by a tenant ID
 * string. init takes a database URL, user name, password and driver name, and shutdown ends use of
 * the store. Every save, load, update and delete method reports failure as SmartAgentException,
 * while init, shutdown and the tenant-manager accessors declare none.
 */
package com.cisco.nesla.plugin;

import com.cisco.nesla.agent.SmartAgentException;
import com.cisco.nesla.agent.TenantManager;
import com.cisco.nesla.agent.impl.datastore.TenantContextDTO;
import com.cisco.nesla.agent.impl.datastore.TenantEntitlementDTO;
import com.cisco.nesla.agent.impl.datastore.TenantSchedulerDTO;

import java.util.List;

public interface IDataStore {
    // common methods
    void init(String databaseUrl, String userName, String userPassword, String driver);

    void shutdown();

    // CRUD methods
    //// tenant section
    void saveTenantContext(TenantContextDTO tenantContext) throws SmartAgentException;

    /**
     * The tenant, agent, registration and trust store sections all load and store
     * TenantContextDTO, so one DTO type carries each of these sections.
     */
    TenantContextDTO loadTenantContext(String tenantID) throws SmartAgentException;

    void deleteTenantContext(String tenantId) throws SmartAgentException;

    //// agent section
    void saveTenant(TenantContextDTO tenantContextDTO) throws SmartAgentException;

    TenantContextDTO loadTenantPluginInfo(String tenantId) throws SmartAgentException;

    //// registration info section
    void updateTestInfo(TenantContextDTO tenantContextDTO) throws SmartAgentException;

    TenantContextDTO loadTestInfo(String tenantId) throws SmartAgentException;

    //// trusted store section
    void updateTrustStore(TenantContextDTO tenantContextDTO) throws SmartAgentException;

    TenantContextDTO loadTrustStore(String tenantId) throws SmartAgentException;

    void deleteTrustStore(String tenantId) throws SmartAgentException;

    //// scheduling store section
    void saveSchedulerInfo(TenantSchedulerDTO schedulerDTO, String tenantID) throws SmartAgentException;

    void updateSchedulerInfo(TenantSchedulerDTO schedulerDTO, String tenantID) throws SmartAgentException;

    /**
     * Returns a list because a tenant can hold several scheduler entries; deleteSchedulerInfo
     * removes one of them by its int ID.
     */
    List<TenantSchedulerDTO> loadSchedulerInfo(String tenantID) throws SmartAgentException;

    void deleteSchedulerInfo(String tenantID, int deleteSchedulerId) throws SmartAgentException;

    //// entitlement section
    void saveEntitlementInfo(List<TenantEntitlementDTO> tenantEntitlementsDTO, String tenantID) throws SmartAgentException;

    /**
     * Both entitlement methods take the whole list for one tenant in a single call.
     */
    void updateEntitlementInfo(List<TenantEntitlementDTO> tenantEntitlementsDTO, String tenantID) throws SmartAgentException;

    // tenant manager
    TenantManager getTenantManager();

    /**
     * Holds the TenantManager through this getter and setter pair; neither declares
     * SmartAgentException.
     */
    void setTenantManager(TenantManager tenantManager);
}
