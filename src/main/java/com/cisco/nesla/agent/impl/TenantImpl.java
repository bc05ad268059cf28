/*
 * Implements one tenant of the agent. One constructor builds a new tenant context with a generated
 * id and a default job list, then stores it; the other loads an existing context from the data
 * store by id. Both then run the same setup. It takes the crypto, communication and
 * platform-dependent plugins from the context, and the platform-independent plugin, data store and
 * listeners from the tenant manager. It points each of those four plugins back at this tenant,
 * then creates and enables a request handler that nearly every public operation forwards to.
 */
package com.cisco.nesla.agent.impl;

import com.cisco.elo.common.model.lic.Ability;
import com.cisco.elo.common.model.rum.Location;
import com.cisco.nesla.agent.DataPrivacy;
import com.cisco.nesla.agent.Entitlement;
import com.cisco.nesla.agent.IAgentTest;
import com.cisco.nesla.agent.IEntitlementNotificationListener;
import com.cisco.nesla.agent.ISmartAgentNotificationListener;
import com.cisco.nesla.agent.ISmartAgentPLR;
import com.cisco.nesla.agent.ITenant;
import com.cisco.nesla.agent.SmartAgentCertificate;
import com.cisco.nesla.agent.SmartAgentException;
import com.cisco.nesla.agent.SmartAgentStatusCode;
import com.cisco.nesla.agent.TechSupportInfo;
import com.cisco.nesla.agent.TenantManager;
import com.cisco.nesla.agent.ThirdPartyKeysParam;
import com.cisco.nesla.agent.ThirdPartyKeysValue;
import com.cisco.nesla.agent.UDI;
import com.cisco.nesla.agent.impl.common.SyslogCode;
import com.cisco.nesla.agent.impl.datastore.TenantContext;
import com.cisco.nesla.agent.impl.job.ScheduledJobInfo;
import com.cisco.nesla.agent.impl.manager.DataStoreManager;
import com.cisco.nesla.agent.impl.manager.ScheduledJobManager;
import com.cisco.nesla.plugin.ICommunication;
import com.cisco.nesla.plugin.ICrypto;
import com.cisco.nesla.plugin.IDataStore;
import com.cisco.nesla.plugin.IPlatformDependent;
import com.cisco.nesla.plugin.IPlatformIndependent;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Random;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TenantImpl implements ITenant {
	protected static final Logger log = LoggerFactory.getLogger(TenantImpl.class.getName());
	
	/**
	 * Decimal text id of this tenant, generated by the first constructor or supplied to the
	 * second, which uses it as the key to load the context.
	 */
	private String tenantContextId;
	/**
	 * Per-tenant state: built and then written to the data store by the first constructor, read
	 * back by the second, and passed to the request handler in init.
	 */
	private TenantContext tenantContext;
	private TenantManager tenantManager;
	/**
	 * The crypto, communication and platform-dependent plugin fields are set in init from the
	 * tenant context. The first constructor's arguments of the same names reach them only through
	 * the context.
	 */
	private ICrypto  cryptoPlugin;
    private ICommunication commPlugin;
    /**
     * Taken from the tenant manager in init, because the platform-independent plugin is not kept
     * in the tenant context.
     */
    private IPlatformIndependent piPlugin;
    private IPlatformDependent pdPlugin;
    /**
     * Data store plugin from the tenant manager; when it is null, the first constructor skips
     * storing the new context.
     */
    private IDataStore dataStore;
    private ISmartAgentNotificationListener agentListener;
    private IEntitlementNotificationListener entitlementListener;
	/**
	 * Target of nearly every forwarded operation. It is created at the end of init, so it is null
	 * until init has run.
	 */
	private SmartAgentRequestHandler smartAgentRequestHandler;
	/**
	 * Wraps dataStore. It is built by initDSManager before init, because the request handler takes
	 * it as a constructor argument.
	 */
	private DataStoreManager dsManager;
	
	public TenantImpl(ICommunication commPlugin, IPlatformDependent pdPlugin, ICrypto cryptoPlugin, TenantManager tenantManager) {
		//the remaining plugins and listeners are not part of TenantContext,
		//they are taken from TenantManager
		
		this.tenantManager = tenantManager;
		
		//tenantContextId is generated
		tenantContextId = generateTenantContextId();
	
		//scheduled job info is part of the tenant context stored in the dataStore
		List<ScheduledJobInfo> jobList = initScheduledJobInfo();
		// The context keeps the plugins passed in here, and init reads them back from it.
		tenantContext = new TenantContext(tenantContextId, commPlugin, cryptoPlugin, pdPlugin, jobList);
		
		// Must run before init, which hands dsManager to the request handler it creates.
		initDSManager();
		
		//initialize with tenant context
		init(tenantContext);
		
		//copy the test info from the technical support info into the tenant context
		tenantContext.setTestInfo(smartAgentRequestHandler.getTechSupportInfo().getTestInfo());
			
		// The test-info copy just above relies on the handler that init created. When the data
		// store plugin is null, nothing is stored and the tenant exists only in memory.
		if (dataStore != null) {
			try {
			    // A failure is logged and sent to syslog but not rethrown, so the constructor
			    // still returns a working tenant. Its context is not stored, so the second
			    // constructor could not load it later by this id.
			    dsManager.createTenantContext(tenantContext);
		       } catch (Exception e) {
		    	   log.error("Error: createTenantContext: " + e.getMessage());
		    	   smartAgentRequestHandler.sendSyslog(SyslogCode.DB_OPERATION_FAILURE, e.getMessage());
		       }
       }
	}
	
	//need to pass in TenantManager to access in-memory data structure
	public TenantImpl(String tenantContextId, TenantManager tenantManager) throws SmartAgentException{
		// Loads an existing tenant by id. dsManager is built first, because both the load below
		// and init use it.
		this.tenantManager = tenantManager;
		this.tenantContextId = tenantContextId;
		
		initDSManager();
		
		//read tenant context from the database using tenant context id
		try {
		// An exception from the load is only logged and leaves tenantContext null. A null return
		// takes the same path, and the check below turns either case into a SmartAgentException.
		tenantContext = dsManager.loadTenantContext(tenantContextId);
		log.debug("tenantContext from Database:" + tenantContext);
		} catch (Exception e) {
			log.error("Error: loadTenantContext: " + e.getMessage());
		}
		
		// Throws before init runs, so no plugin is bound to this object and no handler is created.
		if (tenantContext == null) {
			// no handler exists yet here: syslog through the manager's platform-independent plugin
			tenantManager.getPiPlugin().syslog(SyslogCode.DB_OPERATION_FAILURE.getLevel(), String.format(SyslogCode.DB_OPERATION_FAILURE.getMessage(), "TenantContext is null"));
			throw new SmartAgentException(SmartAgentStatusCode.ErrorNullPointer);
		}
		
		init(tenantContext);
	}
		
	/**
	 * Setup shared by both constructors; it requires tenantManager and dsManager to be set. The
	 * four plugin fields must be assigned before associateTenantToPlugins dereferences them, and
	 * the handler is created only after the plugins are bound.
	 */
	private void init(TenantContext tenantContext) {			
		cryptoPlugin = tenantContext.getCryptoImpl();
		commPlugin = tenantContext.getCommImpl();
		
		// The context's platform-dependent plugin gets its software id and trusted store path from
		// the manager's plugin, replacing any values it held. A loaded context therefore picks up
		// the manager's current values.
		tenantContext.getPdImpl().setSoftwareID(tenantManager.getPdPlugin().getSoftwareID());
		tenantContext.getPdImpl().setTrustedStorePath(tenantManager.getPdPlugin().getTrustedStorePath());
		pdPlugin = tenantContext.getPdImpl();		
		
		piPlugin = tenantManager.getPiPlugin();

		// Listeners come from the manager, so a loaded tenant gets them again without storing them
		// in the context.
		agentListener = tenantManager.getAgentListener();	
		entitlementListener = tenantManager.getEntitlementListener();

		//TenantImpl object set to plugin
		associateTenantToPlugins();
		
		smartAgentRequestHandler = new SmartAgentRequestHandler(tenantContext, tenantManager, dsManager);
	
		// A SmartAgentException from enabling is printed and swallowed, so construction succeeds
		// even if the handler did not enable. Callers can check isEnabled afterwards.
		try {
			smartAgentRequestHandler.enable();
		} catch (SmartAgentException e) {
			e.printStackTrace();
		}
				
	}
	
	/**
	 * Reads the data store plugin from the manager and wraps it. This must run before init and
	 * before any create or load call.
	 */
	private void initDSManager() {
		dataStore = tenantManager.getDSPlugin();
		dsManager = new DataStoreManager(dataStore);
	}
	
	/**
	 * The id is the decimal text of the absolute value of a random long whose generator is given
	 * a distinct default seed on each call.
	 */
	private String generateTenantContextId() {
		Random random = new Random();
		String tcId = String.valueOf(Math.abs(random.nextLong()));
		
		return tcId;
	}
	
	/**
	 * Gives each of the four plugins a reference back to this tenant. A null plugin here throws
	 * NullPointerException and aborts construction.
	 */
	private void associateTenantToPlugins() {
		pdPlugin.setTenant(this);
		piPlugin.setTenant(this);
		commPlugin.setTenant(this);
		cryptoPlugin.setTenant(this);
		
	}

	/**
	 * Builds the default job list for a new tenant context: one entry per job type that has a case
	 * below. Each entry is named by the type's toString, has all three dates at the epoch (new
	 * Date(0)), a null field, false and 0. Only the two booleans after the name differ between job
	 * types.
	 */
	public List<ScheduledJobInfo> initScheduledJobInfo() {
		List<ScheduledJobInfo> jobList = new ArrayList<ScheduledJobInfo>();
		for (ScheduledJobManager.ScheduledJobType jobType : ScheduledJobManager.ScheduledJobType.values()) {
			ScheduledJobInfo jobInfo = null;
			switch(jobType) {
			// AUTH_RENEW and REG_RENEW get true, true.
			case AUTH_RENEW :
				jobInfo = new ScheduledJobInfo(jobType.toString(), true, true, new Date(0), new Date(0), new Date(0), null, false, 0);
				break;

			case EVALUATION :
				jobInfo = new ScheduledJobInfo(jobType.toString(), false, true, new Date(0), new Date(0), new Date(0), null, false, 0);
				break;

			case REG_RENEW :
				jobInfo = new ScheduledJobInfo(jobType.toString(), true, true, new Date(0), new Date(0), new Date(0), null, false, 0);
				break;

			case REG_RETRY :
				jobInfo = new ScheduledJobInfo(jobType.toString(), false, true, new Date(0), new Date(0), new Date(0), null, false, 0);
				break;

			// DLC_POLL and DLC_RETRY get true, false, the only types with false in the second
			// flag.
			case DLC_POLL :
				jobInfo = new ScheduledJobInfo(jobType.toString(), true, false, new Date(0), new Date(0), new Date(0), null, false, 0);
				break;

			case DLC_RETRY :
				jobInfo = new ScheduledJobInfo(jobType.toString(), true, false, new Date(0), new Date(0), new Date(0), null, false, 0);
				break;

			case RUM_REPORT :
				jobInfo = new ScheduledJobInfo(jobType.toString(), false, true, new Date(0), new Date(0), new Date(0), null, false, 0);
				break;

			// Cases that share a body still add one entry each, named by their own type.
			case EXPORT_AUTH_RETRY:
			case EXPORT_KEY_RETURN_RETRY:
				jobInfo = new ScheduledJobInfo(jobType.toString(), false, true, new Date(0), new Date(0), new Date(0), null, false, 0);
				break;

			case EXPORT_AUTH_POLL:
			case EXPORT_KEY_RETURN_POLL:
				jobInfo = new ScheduledJobInfo(jobType.toString(), false, true, new Date(0), new Date(0), new Date(0), null, false, 0);
				break;

			// A job type with no case leaves jobInfo null, and the check below leaves it out of
			// the list.
			default :
			}
			
			if (jobInfo != null) {
				jobList.add(jobInfo);
			}
       }
		
		return jobList;
		
	}
	
	public TenantManager getTenantManager() {
		return tenantManager;
	}
	
	/**
	 * Non-null once a constructor returns normally: the first always runs init, and the second
	 * throws before returning if init cannot run.
	 */
	public SmartAgentRequestHandler getSmartAgentRequestHandler() {
		return smartAgentRequestHandler;
	}
	
	public IPlatformDependent getPdPlugin() {
		return pdPlugin;
	}
	
	public IPlatformIndependent getPiPlugin() {
		return piPlugin;
	}
	
	public DataStoreManager getDSManager() {
		return dsManager;
	}

	public ICrypto getCryptoPlugin() {
		return cryptoPlugin;
	}
	
	public ICommunication getCommPlugin() {
		return commPlugin;
	}
	
	public ISmartAgentNotificationListener getAgentListener() {
		return agentListener;
	}
	
	@Override
	public TenantContext getTenantContext() {
		return tenantContext;
	}
	
	@Override
	public String getTenantContextId() {
		return tenantContextId;
	}
	/**
	 * From here on, each ITenant operation forwards to the request handler with the same arguments
	 * and returns its result or exception unchanged. The exceptions are enable, disable and
	 * disable(boolean), which throw instead.
	 */
	@Override
	public void enableReservation() throws SmartAgentException {
		smartAgentRequestHandler.enableReservation();
	}

	@Override
	public String requestReservation(ISmartAgentPLR.PLRType type) throws SmartAgentException {
		String code = smartAgentRequestHandler.requestReservation(type);
		return code;
	}

	@Override
	public String installReservation(String authCode) throws SmartAgentException {
		return smartAgentRequestHandler.installReservation(authCode);
	}

	@Override
	public void cancelReservation() throws SmartAgentException {
		smartAgentRequestHandler.cancelReservation();
	}

	@Override
	public String returnReservation() throws SmartAgentException {
		return smartAgentRequestHandler.returnReservation();
	}

	@Override
	public String returnReservation(String authCode) throws SmartAgentException {
		// Overload that passes an auth code, unlike the no-argument returnReservation above; each
		// forwards to the matching handler overload.
		return smartAgentRequestHandler.returnReservation(authCode);
	}

	@Override
	public void disableReservation() throws SmartAgentException {
		smartAgentRequestHandler.disableReservation();
	}
	
	@Override
	public void shutdown() throws SmartAgentException {
		smartAgentRequestHandler.shutdown();
	}

	/**
	 * Always throws ErrorNotSupported. The handler is enabled once during init, and this class
	 * offers no other way to enable it again.
	 */
	@Override
	public void enable() throws SmartAgentException {
		throw new SmartAgentException(SmartAgentStatusCode.ErrorNotSupported);
	}

	@Override
	public boolean isEnabled() {
		return smartAgentRequestHandler.isEnabled();
	}

	@Override
	public boolean isEvaluationMode() {
		return smartAgentRequestHandler.isEvaluationMode();
	}

	/**
	 * Always throws ErrorNotSupported, as enable does, and never reaches the handler.
	 */
	@Override
	public void disable() throws SmartAgentException {
		throw new SmartAgentException(SmartAgentStatusCode.ErrorNotSupported);
	}

	/**
	 * The deregister flag is ignored, because the method throws before using it.
	 */
	@Override
	public void disable(boolean deregister) throws SmartAgentException {
		throw new SmartAgentException(SmartAgentStatusCode.ErrorNotSupported);
	}

	@Override
	public void register(String token, boolean force) throws SmartAgentException {
		smartAgentRequestHandler.register(token, force);
	}

	@Override
	public void deregister() throws SmartAgentException {
		smartAgentRequestHandler.deregister();
	}

	@Override
	public void requestEntitlement(String entitlementTag, String entitlementVersion, int count,
			IEntitlementNotificationListener notifyListener) throws SmartAgentException {
		smartAgentRequestHandler.requestEntitlement(entitlementTag, entitlementVersion, count, notifyListener);
	}

	@Override
	public void releaseEntitlement(Entitlement entitlement) throws SmartAgentException {
		smartAgentRequestHandler.releaseEntitlement(entitlement);
	}

	@Override
	public void renewIdCert() throws SmartAgentException {
		smartAgentRequestHandler.renewIdCert();
	}

	@Override
	public void renewAuth() throws SmartAgentException {
		smartAgentRequestHandler.renewAuth();
	}

	@Override
	public void addNotificationListener(ISmartAgentNotificationListener listener) {
		smartAgentRequestHandler.addNotificationListener(listener);
	}

	@Override
	public TechSupportInfo getTechSupportInfo() {
		return smartAgentRequestHandler.getTechSupportInfo();
	}

	@Override
	public UDI getUDI() {
		return smartAgentRequestHandler.getUDI();
	}

	@Override
	public List<Entitlement> getEntitlementList() {
		return smartAgentRequestHandler.getEntitlementList();
	}

	@Override
	public SmartAgentCertificate getIDCertificate() {
		return smartAgentRequestHandler.getIDCertificate();
	}

	@Override
	public SmartAgentCertificate getSigningCertificate() {
		return smartAgentRequestHandler.getSigningCertificate();
	}

	@Override
	public String getVersion() {
		return smartAgentRequestHandler.getVersion();
	}

	@Override
	public String dumpShowCommandOutput(TechSupportInfo.ShowCommandType cmdType, String... args) {
		return smartAgentRequestHandler.dumpShowCommandOutput(cmdType, args);
	}
	
	@Override
	public ThirdPartyKeysValue[] requestThirdPartyKeys(boolean live, 
			boolean complianceRequired, ThirdPartyKeysParam[] params) throws SmartAgentException {
		return smartAgentRequestHandler.requestThirdPartyKeys(live, complianceRequired, params);
	}

	@Override
	public void enableUtility() throws SmartAgentException {
		smartAgentRequestHandler.enableUtility();
	}

	@Override
	public void disableUtility() throws SmartAgentException {
		smartAgentRequestHandler.disableUtility();
	}

	@Override
	public void sendRumReport() throws SmartAgentException {
		smartAgentRequestHandler.sendRumReport();
	}

	@Override
	public void sendBulkRumReport(boolean emptyReport) throws SmartAgentException {
		smartAgentRequestHandler.sendBulkRumReport(emptyReport);
	}

	@Override
	public void pollRumStatus() throws SmartAgentException {
		smartAgentRequestHandler.pollRumStatus();
	}
	
	@Override
	public void setCustomId(String customId) {
		smartAgentRequestHandler.setCustomId(customId);
	}

	@Override
	public String getCustomId() {
		return smartAgentRequestHandler.getCustomId();
	}

	@Override
	public void clearCustomId() {
		smartAgentRequestHandler.clearCustomId();
	}

	@Override
	public void setLocation(Location location) {
		smartAgentRequestHandler.setLocation(location);
	}

	@Override
	public void setPrivacy(DataPrivacy privacy) {
		smartAgentRequestHandler.setPrivacy(privacy);
	}
	
	@Override
	public void triggerTestExpire(IAgentTest.TestExpireType expireType, long seconds) {
		smartAgentRequestHandler.triggerTestExpire(expireType, seconds);
	}
	
	@Override
	public long getTestExpire(IAgentTest.TestExpireType expireType) {
		return smartAgentRequestHandler.getTestExpire(expireType);
	}
	
	@Override
	public void clearRumReport() {
		smartAgentRequestHandler.clearRumReport();
	}

	@Override
	public void printNextResponse() {
		smartAgentRequestHandler.printNextResponse();
	}

	@Override
	public void setUtilityMeasurementPeriod(int seconds) {
		smartAgentRequestHandler.setUtilityMeasurementPeriod(seconds);
	}

	@Override
	public void setUtilityCommRetryPeriod(int seconds) {
		smartAgentRequestHandler.setUtilityCommRetryPeriod(seconds);
	}
	
	@Override
	public void setUtilityCommSendFailure(boolean fail) {
		smartAgentRequestHandler.setUtilityCommSendFailure(fail);
	}

	@Override
	public void setUtilityReportInterval(int seconds) {
		smartAgentRequestHandler.setUtilityReportInterval(seconds);
	}

	@Override
	public void requestExportAuthorization(String featureName, String device, 
			IEntitlementNotificationListener notifyListener) throws SmartAgentException {
		smartAgentRequestHandler.requestExportAuthorization(featureName, device, notifyListener);
	}

	@Override
	public void returnExportAuthorization(String featureName, String device, 
			IEntitlementNotificationListener notifyListener) throws SmartAgentException {
		smartAgentRequestHandler.returnExportAuthorization(featureName, device, notifyListener);
	}

	@Override
	public void cancelExportRetry() throws SmartAgentException {
		smartAgentRequestHandler.cancelExportRetry();
	}

	@Override
	public void factoryReset() throws SmartAgentException {
		smartAgentRequestHandler.factoryReset();
	}

	@Override
	public Ability[] getCapabilities() {
		return smartAgentRequestHandler.getCapabilities();
	}

	@Override
	public void requestExportRestrictedEntitlement(String entitlementTag, String entitlementVersion, 
			IEntitlementNotificationListener notifyListener)  throws SmartAgentException {
		smartAgentRequestHandler.requestExportRestrictedEntitlement(entitlementTag, entitlementVersion, notifyListener);
	}

	@Override
	public void setEntitlementListener(String entitlementTag, IEntitlementNotificationListener notifyListener) {
		smartAgentRequestHandler.setEntitlementListener(entitlementTag, notifyListener);
	}

	@Override
	public void setSLREnforcementMode(ISmartAgentPLR.SLREnforcementMode enforcementMode) {
		smartAgentRequestHandler.setSLREnforcementMode(enforcementMode);
	}

	@Override
	public void enableUtility(TechSupportInfo.UtilityReportingMode mode) throws SmartAgentException {
		smartAgentRequestHandler.enableUtility(mode);
	}

	@Override
	public long reportUtilityLicensingUsage(String entitlementTag, 
			int count, String subscriptionId, Date startTime, Date endTime, String extraAttribsJson, 
			IEntitlementNotificationListener listener) throws SmartAgentException {
		return smartAgentRequestHandler.reportUtilityLicensingUsage(entitlementTag, count, 
				subscriptionId, startTime, endTime, extraAttribsJson, listener);	
    }

	@Override
	public TechSupportInfo.RumPollStatus pollRumStatus(long reportId) throws SmartAgentException {
		return smartAgentRequestHandler.pollRumStatus(reportId);
	}

	@Override
	public void clearEventLog() throws SmartAgentException {
		smartAgentRequestHandler.clearEventLog();
	}

	@Override
	public void enableServerIdCheck() throws SmartAgentException {
		smartAgentRequestHandler.enableServerIdCheck();
	}

	@Override
	public void disableServerIdCheck() throws SmartAgentException {
		smartAgentRequestHandler.disableServerIdCheck();
	}
	
	@Override
	public void testPollDLC(long pollId, long seconds) {
		smartAgentRequestHandler.testPollDLC(pollId, seconds);
	}

	@Override
	public void testClearConversion() throws SmartAgentException {
		smartAgentRequestHandler.testClearConversion();
	}

}
