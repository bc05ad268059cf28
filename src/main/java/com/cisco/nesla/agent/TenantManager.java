package com.cisco.nesla.agent;

import com.cisco.nesla.agent.impl.TenantImpl;
import com.cisco.nesla.agent.impl.manager.DataStoreManager;
import com.cisco.nesla.agent.impl.manager.EventLogManager;
import com.cisco.nesla.plugin.ICommunication;
import com.cisco.nesla.plugin.ICrypto;
import com.cisco.nesla.plugin.IDataStore;
import com.cisco.nesla.plugin.IPlatformDependent;
import com.cisco.nesla.plugin.IPlatformIndependent;

import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.impl.StdSchedulerFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class to manage instances of Tenant Instances
 */
public class TenantManager {
	
	private  IDataStore dataStore;
	private  IPlatformIndependent piPlugin;
	private  IPlatformDependent pdPlugin;
	private  ISmartAgentNotificationListener agentListener;
	private  IEntitlementNotificationListener entitlementListener;
	// needed only if no data store plugin is provided
	private ConcurrentHashMap<String,ITenant> tenantMap;
	private DataStoreManager dsManager;
	
	protected static final Logger log = LoggerFactory.getLogger(TenantManager.class.getName());
	private Scheduler scheduler;
	
	public Scheduler getScheduler() {
		return scheduler;
	}

	private EventLogManager eventLogManager;
	
	public EventLogManager getEventLogManager() {
		return eventLogManager;
	}

	public TenantManager(IDataStore dsPlugin, IPlatformIndependent piPlugin,
			IPlatformDependent pdPlugin, ISmartAgentNotificationListener agentListener,
			IEntitlementNotificationListener entitlementListener){
		// The data store plugin must be non-null here because setTenantManager is called on it
		// below. The null-store branches further down only apply after setDSPlugin(null).
		dataStore = dsPlugin;
		this.piPlugin = piPlugin;
		this.pdPlugin = pdPlugin;
		this.agentListener = agentListener;
		this.entitlementListener = entitlementListener;
		dsManager =  new DataStoreManager(dsPlugin);
		tenantMap = new ConcurrentHashMap<String, ITenant>();
		dsPlugin.setTenantManager(this);
		// If the scheduler cannot be created or started, construction fails with an
		// unchecked exception carrying the cause.
		try {
			scheduler = new StdSchedulerFactory().getScheduler();
			scheduler.start();
		} catch (SchedulerException e) {
			log.error("Error: scheduler start: " + e.getMessage());
			throw new IllegalStateException("Scheduler could not be created or started", e);
		}
		eventLogManager = new EventLogManager(pdPlugin);
	}

	/**
	 *Creates new tenant instance
	 *
	 * @param commPlugin: instance of ICommunication plugin 
	 * @param pdPlugin: instance of IPlatform Dependent plugin 
	 * @param cryptoPlugin: instance of ICrypto plugin 
	 * @return Tenant instance
	 * @throws SmartAgentException if fails to create tenant instance
	 */
public ITenant createTenant(ICommunication commPlugin, IPlatformDependent pdPlugin, ICrypto cryptoPlugin) 
		throws SmartAgentException {
	// The in-memory map only holds tenants when there is no data store. With a data store, the new
	// instance is not kept here.
	ITenant theTenantInstance = new TenantImpl(commPlugin, pdPlugin, cryptoPlugin, this);	
	log.debug("Construced new tenant instance");
	if ( dataStore == null){
		tenantMap.put(theTenantInstance.getTenantContextId(), theTenantInstance);
	}
	return theTenantInstance;
}

/**
 * Get tenant instance by context Id
 *
 *@param tcId context Id string 
 *@return tenant instance corresponding to the context Id; a new instance is built if none is held in memory
 * @throws SmartAgentException if the tenant instance cannot be built
 */
public ITenant getTenantByContextId(String tcId) throws SmartAgentException{

     // Without a data store, tenants are found by scanning the map and comparing context ids.
     // Objects.equals lets a null id match a tenant whose id is null.
     if ( dataStore == null){
		 ITenant tenant = null;
	     for (Map.Entry<String, ITenant> entry : tenantMap.entrySet()) {
	         tenant = entry.getValue();
	         // Every map entry must be a TenantImpl, or this cast throws ClassCastException.
	         if (Objects.equals(((TenantImpl) tenant).getTenantContextId(), tcId)){
	        	 return tenant;
	         }
	    }
	
     }
     
     // Reached when a data store exists or no in-memory tenant matched. Each call builds a new
     // instance, so two lookups of the same id never return the same object.
     ITenant tenant = new TenantImpl(tcId, this);
     
     return tenant;
}

public ITenant getTenantByUDI( UDI udi){
	return null;
}

public ConcurrentHashMap<String,ITenant> getTenantMap(){
	return tenantMap;
}

/**
 * Delete tenant instance by context Id
 *
 *@param tenantContextId context Id string 
 * @throws SmartAgentException if deleting the tenant context from the data store fails
 */
public void deleteTenantByContextId(String tenantContextId) throws SmartAgentException{

    // The in-memory removal returns right away and never reaches the data store. An id missing
    // from the map falls through to the data store delete.
    if ( dataStore == null){
    	ITenant tenant = null;
        for (Map.Entry<String, ITenant> entry : tenantMap.entrySet()) {
            tenant = entry.getValue();
            if (Objects.equals(((TenantImpl) tenant).getTenantContextId(), tenantContextId)){
           	 // Removing through the ConcurrentHashMap while iterating does not throw
           	 // ConcurrentModificationException, and the loop exits straight after.
           	 tenantMap.remove(entry.getKey());
           	 return;
            }
       }
   }
   // Any failure from the data store delete is logged by message only and rethrown as
   // DBDeleteFailed. The original exception is not attached.
   try{
	   dsManager.deleteTenantContext(tenantContextId);
   } catch(Exception e){
	   log.error("Error: deleteTenantContext: " + e.getMessage());
	   throw new SmartAgentException(SmartAgentStatusCode.DBDeleteFailed);	   
   }
}

public IDataStore getDSPlugin(){
	return dataStore;
}

public void setDSPlugin(IDataStore dsPlugin){
	dataStore = dsPlugin;
}

public IPlatformIndependent getPiPlugin() {
	return piPlugin;
}

public ISmartAgentNotificationListener getAgentListener() {
	return agentListener;
}

public IPlatformDependent getPdPlugin() {
	return pdPlugin;
}

public IEntitlementNotificationListener getEntitlementListener() {
	return entitlementListener;
}

}
