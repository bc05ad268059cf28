/*
 * Exposes the agent's operations as methods and turns each into changes on the shared TestInfo,
 * events on the AgentStateMachine, requests queued on the AsyncRequestProcessor, scheduled jobs
 * and event log entries. The two constructors differ in where state comes from and where it goes.
 * The single-device one loads and saves a state file guarded by a key store; the tenant one reads
 * a TenantContext and saves through the DataStoreManager. Both end with init, which must run after
 * the plugins, tenant id and testInfo are set. Many mutating methods finish with persistAgentInfo,
 * and notifications to callers go through one fan-out listener.
 */
package com.cisco.nesla.agent.impl;

import com.cisco.elo.common.model.lic.Ability;
import com.cisco.elo.common.model.lic.ConversionData;
import com.cisco.elo.common.model.rum.Location;
import com.cisco.nesla.agent.DataPrivacy;
import com.cisco.nesla.agent.Entitlement;
import com.cisco.nesla.agent.EntitlementNotification;
import com.cisco.nesla.agent.GlobalNotification;
import com.cisco.nesla.agent.IAgentTest;
import com.cisco.nesla.agent.IEntitlementNotificationListener;
import com.cisco.nesla.agent.ISmartAgentConversionCallback;
import com.cisco.nesla.agent.ISmartAgentNotificationListener;
import com.cisco.nesla.agent.ISmartAgentPLR;
import com.cisco.nesla.agent.SmartAgentCertificate;
import com.cisco.nesla.agent.SmartAgentConversionStatus;
import com.cisco.nesla.agent.SmartAgentEventLog;
import com.cisco.nesla.agent.SmartAgentException;
import com.cisco.nesla.agent.SmartAgentFactory;
import com.cisco.nesla.agent.SmartAgentNotification;
import com.cisco.nesla.agent.SmartAgentStatusCode;
import com.cisco.nesla.agent.TechSupportInfo;
import com.cisco.nesla.agent.TenantManager;
import com.cisco.nesla.agent.TestInfo;
import com.cisco.nesla.agent.ThirdPartyKeysParam;
import com.cisco.nesla.agent.ThirdPartyKeysValue;
import com.cisco.nesla.agent.UDI;
import com.cisco.nesla.agent.impl.AgentStateMachine.FSMEvent;
import com.cisco.nesla.agent.impl.common.Constants;
import com.cisco.nesla.agent.impl.common.SyslogCode;
import com.cisco.nesla.agent.impl.common.Utility;
import com.cisco.nesla.agent.impl.datastore.TenantContext;
import com.cisco.nesla.agent.impl.exportcontrol.EntitlementFeatureMap;
import com.cisco.nesla.agent.impl.manager.AgentKeyStoreManager;
import com.cisco.nesla.agent.impl.manager.DataStoreManager;
import com.cisco.nesla.agent.impl.manager.EventLogManager;
import com.cisco.nesla.agent.impl.manager.ExportControlManager;
import com.cisco.nesla.agent.impl.manager.RumManager;
import com.cisco.nesla.agent.impl.manager.ScheduledJobManager;
import com.cisco.nesla.agent.impl.reservation.PLR;
import com.cisco.nesla.plugin.ICommunication;
import com.cisco.nesla.plugin.ICrypto;
import com.cisco.nesla.plugin.IPlatformDependent;
import com.cisco.nesla.plugin.IPlatformIndependent;

import java.io.File;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.IllegalFormatException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.xml.bind.JAXB;

import org.quartz.Scheduler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Does the work behind SmartAgentImpl and TenantImpl. It builds and holds the agent's
 * collaborators (state machine, request processor, rules, managers, PLR) and its single TestInfo,
 * and hands each operation to the class that holds it.
 */
public class SmartAgentRequestHandler {

    protected static final Logger log = LoggerFactory.getLogger(SmartAgentRequestHandler.class.getName());

    /**
     * Set once by setPlugins from either constructor and passed to Rules (all four) and PLR in
     * init; the getters below expose them to the other collaborators.
     */
    private ICommunication commImpl;
    private IPlatformIndependent piImpl;
    private IPlatformDependent pdImpl;
    private ICrypto cryptoImpl;

    /**
     * The collaborators keep the listener they read at construction, so notifications go through
     * this one fan-out listener and addNotificationListener adds to its list.
     */
    private final List<ISmartAgentNotificationListener> listeners = new CopyOnWriteArrayList<ISmartAgentNotificationListener>();
    /**
     * Iterates a copy-on-write snapshot, so a listener added during a notification receives only
     * later ones; an exception thrown by one listener propagates out of the loop and the listeners
     * after it are not called.
     */
    private final ISmartAgentNotificationListener agentListener = new ISmartAgentNotificationListener() {
        public void onNotify(GlobalNotification notification) {
            for (ISmartAgentNotificationListener l : listeners) {
                l.onNotify(notification);
            }
        }
    };

    /**
     * Taken from the caller or the tenant manager, not created here, and shutdown does not stop
     * it.
     */
    private Scheduler scheduler;
    private EventLogManager eventLogManager;
    private DataStoreManager dsManager;
    /**
     * STANDALONE_AGENT_TCID for a single device, the tenant's id otherwise; it tags event log
     * entries, notifications and data store writes from this handler.
     */
    private String tenantContextId;
    /**
     * Chooses the persistence path in persistAgentInfo and saveEntitlement: false writes the state
     * file, true writes the data store.
     */
    private boolean multiTenantAgent;

    // single-device state file and the key store that guards part of it
    private String stateFile;
    /**
     * Set only by the single-device constructor and null for a tenant; persistAgentInfo reads it
     * only when multiTenantAgent is false.
     */
    private AgentKeyStoreManager keyStoreManager;
    /**
     * Composed from the device UDI once at construction; changeUDI does not recompute it.
     */
    private String keyPassword;

    private TechSupportInfo techSupportInfo;
    /**
     * The single state object this class reads and changes; techSupportInfo wraps the same
     * instance, and persistAgentInfo writes it out.
     */
    private TestInfo testInfo;

    /**
     * Package-private so other classes in this package can reach them directly; both stay null
     * until init assigns them.
     */
    AgentStateMachine stateMachine;
    AsyncRequestProcessor asyncRequestProcessor;
    private Rules rules;
    private RumManager rumManager;
    private ExportControlManager exportControlManager;
    private PLR plr;

    /**
     * requestEntitlement reuses the entry it finds by tag and adds one only when none is found;
     * copy-on-write so the loops in this class can run while another thread adds.
     */
    private final List<Entitlement> entitlementList = new CopyOnWriteArrayList<Entitlement>();
    /**
     * Entries created by requestExportAuthorization, one per entitlement tag mapped from a
     * feature; kept apart from entitlementList, and setEntitlementListener searches both.
     */
    private final List<Entitlement> featureEntitlementList = new CopyOnWriteArrayList<Entitlement>();
    /**
     * A plain ArrayList that startConversion replaces with a new list rather than clearing, so
     * code that took the old reference through getConversionDataList keeps the old data.
     */
    List<ConversionData> conversionDataList = new ArrayList<ConversionData>();
    private final List<ISmartAgentConversionCallback> conversionCallbacks = new CopyOnWriteArrayList<ISmartAgentConversionCallback>();
    /**
     * Reached by package code through getRegData; among the methods here only factoryReset clears
     * it.
     */
    private final Map<String, GenericRequest> regData = new ConcurrentHashMap<String, GenericRequest>();

    /**
     * The last mapping text seen; getEntitlementFeatureMap compares against it so that it parses
     * again only when the platform returns different text.
     */
    private String featureMappingXml;
    private EntitlementFeatureMap entitlementFeatureMap;
    /**
     * volatile so that a flag set through setCommFailure on one thread is seen by readers on other
     * threads without locking.
     */
    private volatile boolean commFailure;
    private ISmartAgentPLR.SLREnforcementMode slrEnforcementMode;

    // test hooks; utilityCommRetryPeriod has no reader in the agent
    private boolean printNextResponse;
    private int utilityCommRetryPeriod;
    private boolean utilityCommSendFailure;
    // the tenant manager's listener, for entitlements that have none of their own
    private IEntitlementNotificationListener entitlementListener;

    /**
     * Single-device agent. Its state lives in state.yml under the platform's trusted store path.
     */
    public SmartAgentRequestHandler(ICommunication commImpl, IPlatformIndependent piImpl, IPlatformDependent pdImpl,
            ICrypto cryptoImpl, ISmartAgentNotificationListener agentListener, Scheduler scheduler,
            EventLogManager eventLogManager) {
        // setPlugins runs first so the listener list and plugin fields exist before pdImpl and
        // piImpl are used below.
        setPlugins(commImpl, piImpl, pdImpl, cryptoImpl, agentListener, scheduler, eventLogManager);
        tenantContextId = Constants.STANDALONE_AGENT_TCID;
        multiTenantAgent = false;
        // A single device does not use the data store: persistAgentInfo and saveEntitlement take
        // their other branch when multiTenantAgent is false, so a null plugin here is not read.
        dsManager = new DataStoreManager(null);

        String storePath = pdImpl.getTrustedStorePath();
        // With a trusted store path of /var/store, the state file is /var/store/ followed by
        // AGENT_STATE_FILE, and the key store sits in the same directory under KEYSTORE_NAME.
        stateFile = storePath + "/" + Constants.AGENT_STATE_FILE;
        keyStoreManager = new AgentKeyStoreManager(piImpl, storePath + "/" + Constants.KEYSTORE_NAME);
        // The password must exist before loadTestInfo, which takes it to read the part of the
        // state file the key store guards.
        keyPassword = keyStoreManager.getPasswordComposer().compose(pdImpl.getUDI());
        techSupportInfo = new TechSupportInfo();
        // Reads the state file with the key store and password; the tenant constructor instead
        // takes its TestInfo from the context.
        testInfo = Utility.loadTestInfo(stateFile, this, keyStoreManager, keyPassword);
        techSupportInfo.setTestInfo(testInfo);

        // init comes last because it reads testInfo to start the state machine.
        init();
    }

    /**
     * One tenant of a multi-tenant agent. Its state lives in the tenant manager's data store, when
     * there is one.
     */
    public SmartAgentRequestHandler(TenantContext tenantContext, TenantManager tenantManager, DataStoreManager dsManager) {
        // Communication, platform-dependent and crypto plugins come per tenant; the
        // platform-independent plugin, listener, scheduler and event log manager come from the
        // shared tenant manager.
        setPlugins(tenantContext.getCommImpl(), tenantManager.getPiPlugin(), tenantContext.getPdImpl(),
                tenantContext.getCryptoImpl(), tenantManager.getAgentListener(), tenantManager.getScheduler(),
                tenantManager.getEventLogManager());
        tenantContextId = tenantContext.getTenantContextId();
        multiTenantAgent = true;
        this.dsManager = dsManager;

        techSupportInfo = new TechSupportInfo();
        testInfo = tenantContext.getTestInfo();
        // With no stored state, a new TestInfo bound to this handler is created.
        if (testInfo == null) {
            testInfo = new TestInfo(this);
        } else {
            // A stored TestInfo is rebound to this handler instance before use.
            testInfo.setSmartAgentRequestHandler(this);
            // the data store keeps the state but not the enabled flag
            testInfo.setEnabled(testInfo.getCurrentState() != TechSupportInfo.SmartAgentState.UNCONFIGURED);
        }
        techSupportInfo.setTestInfo(testInfo);
        // Kept for entitlements requested later without a listener of their own; the single-device
        // constructor leaves it null.
        entitlementListener = tenantManager.getEntitlementListener();
        if (tenantContext.getEntitlementInfo() != null) {
            entitlementList.addAll(tenantContext.getEntitlementInfo());
            // listeners are not stored
            entitlementList.forEach(ent -> ent.setNotificationListener(entitlementListener));
        }

        init();
    }

    /**
     * Shared by both constructors. A null listener is not added, so the fan-out list can start
     * empty until addNotificationListener is called.
     */
    private void setPlugins(ICommunication commImpl, IPlatformIndependent piImpl, IPlatformDependent pdImpl,
            ICrypto cryptoImpl, ISmartAgentNotificationListener agentListener, Scheduler scheduler,
            EventLogManager eventLogManager) {
        this.commImpl = commImpl;
        this.piImpl = piImpl;
        this.pdImpl = pdImpl;
        this.cryptoImpl = cryptoImpl;
        if (agentListener != null) {
            listeners.add(agentListener);
        }
        this.scheduler = scheduler;
        this.eventLogManager = eventLogManager;
    }

    /**
     * Builds the collaborators in the order their constructors read from this handler, starts the
     * state machine in the stored state, then initializes the plugins.
     */
    private void init() {
        // Refreshes the event log's UDI from the platform before anything is logged; changeUDI
        // does the same later on demand.
        eventLogManager.setUDI(eventLogManager.buildUDI(pdImpl.getUDI()));

        rules = new Rules(this, commImpl, piImpl, pdImpl, cryptoImpl);
        stateMachine = new AgentStateMachine(this);
        exportControlManager = new ExportControlManager(this);
        rumManager = new RumManager(this);
        plr = new PLR(this, pdImpl, cryptoImpl);
        asyncRequestProcessor = new AsyncRequestProcessor(this);

        // Hands the state machine the stored state, evaluation flag and remaining evaluation time,
        // so a restored agent resumes where it was.
        stateMachine.init(testInfo.getCurrentState(), testInfo.isInEvaluation(), testInfo.getEvaluationPeriodRemaining());

        // A plugin init failure is logged and swallowed, so the handler is still built and
        // AGENT_READY is still sent; plugins after the failing one in this order are not
        // initialized.
        try {
            pdImpl.init();
            piImpl.init();
            commImpl.init();
            cryptoImpl.init(cryptoImpl.getRootCert(), Constants.SIGNATURE_TYPE);
        } catch (Exception e) {
            log.error("plugin init failed: " + e.getMessage());
        }
        sendSyslog(SyslogCode.AGENT_READY);
    }

    /**
     * Pairs varargs as key and value: saveEvent(e, "a", "1", "b") stores only a=1 because the loop
     * needs i + 1 in range. With no varargs, null is passed instead of an empty map.
     */
    private void saveEvent(SmartAgentEventLog event, String... keyValues) {
        HashMap<String, String> addlData = null;
        if (keyValues.length > 0) {
            addlData = new HashMap<String, String>();
            for (int i = 0; i + 1 < keyValues.length; i += 2) {
                addlData.put(keyValues[i], keyValues[i + 1]);
            }
        }
        eventLogManager.saveEventLog(event, addlData, tenantContextId);
    }

    /**
     * Asks the state machine every time, so it works only after init has built it.
     */
    private ScheduledJobManager jobs() {
        return stateMachine.getScheduledJobManager();
    }

    // ---- lifecycle

    public void enable() throws SmartAgentException {
        // a restored agent is already enabled
        if (testInfo.isEnabled() && testInfo.getCurrentState() != TechSupportInfo.SmartAgentState.UNCONFIGURED) {
            return;
        }
        // The component version is recorded before the ENABLE event, so the state the transition
        // persists includes it.
        testInfo.setComponentVersion(piImpl.getCompVersion());
        // the state machine persists the new state
        stateMachine.fireEvent(FSMEvent.ENABLE);
        // The syslog and event below are written only if the ENABLE event did not throw.
        sendSyslog(SyslogCode.AGENT_ENABLED);
        // Logged under ENABLED_FLAG as "true"; disable writes "false" under the same key.
        saveEvent(SmartAgentEventLog.SAEVT_ENABLED, Constants.ENABLED_FLAG, "true");
    }

    public boolean isEnabled() {
        return testInfo.isEnabled();
    }

    public boolean isEvaluationMode() {
        return testInfo.isInEvaluation();
    }

    public void disable() throws SmartAgentException {
        disable(false);
    }

    public void disable(boolean cleanup) throws SmartAgentException {
        // The DISABLE event goes first; if it throws, the DLC jobs keep running and no cleanup
        // happens.
        stateMachine.fireEvent(FSMEvent.DISABLE);
        // Only stopAllDLCJobs is called here, unlike shutdown, which also calls stopAllJobs.
        jobs().stopAllDLCJobs();
        sendSyslog(SyslogCode.DISABLED);
        saveEvent(SmartAgentEventLog.SAEVT_DISABLED, Constants.ENABLED_FLAG, "false");
        // Cleanup is opt-in; factoryReset passes true.
        if (cleanup) {
            // authorizations, reservation and export state
            Utility.resetTestInfo(testInfo);
            testInfo.setPlrStatus(ISmartAgentPLR.PLRStatus.NONE);
            testInfo.setPlrRequestCode(null);
            testInfo.setPlrAuthorizationCode(null);
            testInfo.setConfirmationCode(null);
            testInfo.setPlrReturnCode(null);
            exportControlManager.clear();
            exportControlManager.clearExportKeyCacheFromStore();
            // The RUM report cache is emptied, but entitlement usage, which clearRumReport also
            // clears, is left as is.
            rumManager.getRumReportCache().clear();
            // One write at the end covers all the resets above.
            persistAgentInfo(testInfo);
        }
    }

    public void shutdown() throws SmartAgentException {
        // the jobs run in the shared scheduler: stopped first, so none persists this state later
        jobs().stopAllJobs();
        jobs().stopAllDLCJobs();
        saveEvent(SmartAgentEventLog.SAEVT_SHUTDOWN);
        // State is written after the jobs stop and before the plugins shut down; the key store
        // used by the single-device save was built with the platform-independent plugin.
        persistAgentInfo(testInfo);
        // An exception from one plugin's shutdown skips the shutdowns after it.
        commImpl.shutdown();
        cryptoImpl.shutdown();
        piImpl.shutdown();
        pdImpl.shutdown();
    }

    public void factoryReset() throws SmartAgentException {
        // State is persisted twice: once inside disable(true), and again at the end after the
        // conversion status and reservation flag are reset.
        disable(true);
        entitlementList.clear();
        featureEntitlementList.clear();
        conversionDataList.clear();
        conversionCallbacks.clear();
        regData.clear();
        testInfo.setConversionStatus(SmartAgentConversionStatus.SmartAgentConversionNotStarted);
        testInfo.setPlrEnabled(false);
        saveEvent(SmartAgentEventLog.SAEVT_CONFIG_ERASED);
        persistAgentInfo(testInfo);
    }

    // ---- registration and authorization

    public void register(String token, boolean force) throws SmartAgentException {
        // Only queues the REG request; force is passed through unchanged.
        asyncRequestProcessor.sendREG(token, force);
    }

    /**
     * The DEREG request is queued first, so it is composed while the registration data is still
     * present; the agent then moves back to the unidentified state.
     */
    public void deregister() throws SmartAgentException {
        // The start event is logged before queueing, so it exists even if sendDEREG throws.
        saveEvent(SmartAgentEventLog.SAEVT_DEREGISTER_START);
        asyncRequestProcessor.sendDEREG();
        stateMachine.fireEvent(FSMEvent.DEREGISTER);
    }

    /**
     * Queued, since response processing calls it on the dispatcher thread.
     */
    public void renewAuth() throws SmartAgentException {
        // Every sendAUTH call in this class passes false.
        asyncRequestProcessor.sendAUTH(false);
    }

    public void renewIdCert() throws SmartAgentException {
        saveEvent(SmartAgentEventLog.SAEVT_REGISTER_RENEW_START);
        asyncRequestProcessor.sendRENEW();
    }

    public ThirdPartyKeysValue[] requestThirdPartyKeys(boolean live, boolean complianceRequired,
            ThirdPartyKeysParam[] params) throws SmartAgentException {
        // validateAuthRequest runs first, and its exception stops the request before anything is
        // queued; this method returns the values sendTPK gives back.
        rules.validateAuthRequest();
        return asyncRequestProcessor.sendTPK(live, complianceRequired, params);
    }

    // ---- entitlements

    /**
     * Updates the entry for the tag in place, or adds it. Unidentified, it runs in evaluation;
     * registered, it waits for the next authorization; with a reservation installed, it is
     * reserved.
     */
    public void requestEntitlement(String entitlementTag, String entitlementVersion, int count,
            IEntitlementNotificationListener notifyListener) throws SmartAgentException {
        // A null or empty tag is rejected before the enabled check, so a bad tag on a disabled
        // agent gives ErrorBadInputParams.
        if (entitlementTag == null || entitlementTag.length() == 0) {
            throw new SmartAgentException(SmartAgentStatusCode.ErrorBadInputParams);
        }
        if (!isEnabled()) {
            throw new SmartAgentException(SmartAgentStatusCode.ErrorNotEnabled);
        }
        // A found entry is changed in place, so its export status and current mode stay until the
        // branch below sets the mode.
        Entitlement ent = Utility.getEntitlementByName(entitlementTag, entitlementList);
        boolean isNew = (ent == null);
        if (isNew) {
            ent = new Entitlement();
            ent.setEntitlementTag(entitlementTag);
            ent.setEnforceMode(Entitlement.EntitlementEnforceMode.Init);
            // Three-way choice made only for new entries: an unrestricted tag gives
            // NOT_RESTRICTED, a restricted tag with allowRestricted true gives RESTRICTED_ALLOWED,
            // and a restricted tag otherwise gives RESTRICTED_NOTALLOWED.
            ent.setExportStatus(!exportControlManager.isEntitlementTagExportRestricted(entitlementTag)
                    ? TechSupportInfo.ExportStatus.NOT_RESTRICTED
                    : testInfo.isAllowRestricted() ? TechSupportInfo.ExportStatus.RESTRICTED_ALLOWED
                    : TechSupportInfo.ExportStatus.RESTRICTED_NOTALLOWED);
        }
        // A null version keeps the stored one, so repeat calls may pass null.
        if (entitlementVersion != null) {
            ent.setEntitlementVersion(entitlementVersion);
        }
        // The count replaces the earlier request rather than adding to it: requesting 5 and then 3
        // leaves 3.
        ent.setRequestedCount(count);
        ent.setRequestedDate(Calendar.getInstance().getTime());
        // An explicit listener wins; otherwise an entry with none gets the tenant manager's
        // listener, which is null on a single device.
        if (notifyListener != null) {
            ent.setNotificationListener(notifyListener);
        } else if (ent.getNotificationListener() == null) {
            ent.setNotificationListener(entitlementListener);
        }
        // The entry is added only once it is fully set up, so readers of the copy-on-write list do
        // not see a half-built one.
        if (isNew) {
            entitlementList.add(ent);
        }

        // The mode is chosen in this order: an installed reservation, then the unidentified state,
        // then any other state.
        ISmartAgentPLR.PLRStatus plrStatus = testInfo.getPlrStatus();
        if (plrStatus == ISmartAgentPLR.PLRStatus.UNIVERSAL || plrStatus == ISmartAgentPLR.PLRStatus.SPECIFIC) {
            ent.setEnforceMode(Entitlement.EntitlementEnforceMode.ReservedInCompliance);
            saveEvent(SmartAgentEventLog.SAEVT_TAG_RESERVE_AUTHORIZED, "entitlementTag", entitlementTag, "count", String.valueOf(count));
        } else if (testInfo.getCurrentState() == TechSupportInfo.SmartAgentState.UNIDENTIFIED) {
            // A remaining evaluation period of 0 or less counts as expired; for example, 0 gives
            // EvalExpired with no eval job, syslog or event.
            boolean expired = testInfo.getEvaluationPeriodRemaining() <= 0;
            ent.setEnforceMode(expired ? Entitlement.EntitlementEnforceMode.EvalExpired : Entitlement.EntitlementEnforceMode.Eval);
            if (!expired) {
                jobs().scheduleEvalJob();
                sendSyslog(SyslogCode.EVAL_START);
                saveEvent(SmartAgentEventLog.SAEVT_TAG_EVAL, "entitlementTag", entitlementTag, "count", String.valueOf(count));
            }
            // Only this branch notifies from this method; the reserved and waiting branches send
            // no notification here.
            if (ent.getNotificationListener() != null) {
                ent.getNotificationListener().onNotify(new EntitlementNotification(
                        SmartAgentNotification.NotificationType.NotifyEnforcementMode, ent,
                        Calendar.getInstance().getTime(), tenantContextId));
            }
        } else {
            // Any state other than UNIDENTIFIED, with no reservation installed, sets Waiting and
            // queues an authorization request.
            ent.setEnforceMode(Entitlement.EntitlementEnforceMode.Waiting);
            asyncRequestProcessor.sendAUTH(false);
        }
        // Saved after the mode is set so the stored entry carries it; only a tenant with a data
        // store writes anything.
        saveEntitlement(ent, isNew);
    }

    /**
     * isNew picks create or save in the data store. A failure is logged and sent as syslog but not
     * thrown, so the in-memory entry stays changed.
     */
    private void saveEntitlement(Entitlement ent, boolean isNew) {
        if (multiTenantAgent && dsManager.getDSPlugin() != null) {
            try {
                if (isNew) {
                    dsManager.createEntitlementInfo(ent, tenantContextId);
                } else {
                    dsManager.saveEntitlementInfo(ent, tenantContextId);
                }
            } catch (SmartAgentException e) {
                log.error("Error: save entitlement: " + e.getMessage());
                sendSyslog(SyslogCode.DB_OPERATION_FAILURE, e.getMessage());
            }
        }
    }

    public void releaseEntitlement(Entitlement entitlement) throws SmartAgentException {
        // Only the argument's tag is used; the entry found in entitlementList is the one that is
        // changed.
        if (entitlement == null || entitlement.getEntitlementTag() == null) {
            throw new SmartAgentException(SmartAgentStatusCode.ErrorBadInputParams);
        }
        Entitlement ent = Utility.getEntitlementByName(entitlement.getEntitlementTag(), entitlementList);
        if (ent == null) {
            throw new SmartAgentException(SmartAgentStatusCode.ErrorNotFound);
        }
        // Release keeps the entry in the list with a count of 0 instead of removing it.
        ent.setRequestedCount(0);
        TechSupportInfo.SmartAgentState state = testInfo.getCurrentState();
        // Unidentified: the entry returns to Init, and the evaluation job stops only when no entry
        // has a count above 0; if another tag still holds 2, the job keeps running.
        if (state == TechSupportInfo.SmartAgentState.UNIDENTIFIED) {
            ent.setEnforceMode(Entitlement.EntitlementEnforceMode.Init);
            boolean consumed = false;
            for (Entitlement e : entitlementList) {
                consumed |= e.getRequestedCount() > 0;
            }
            if (!consumed) {
                jobs().stopEvalScheduledJob();
            }
        } else if (state != TechSupportInfo.SmartAgentState.UNCONFIGURED
                && testInfo.getPlrStatus() != ISmartAgentPLR.PLRStatus.UNIVERSAL
                && testInfo.getPlrStatus() != ISmartAgentPLR.PLRStatus.SPECIFIC) {
            // Other states queue an authorization request, except UNCONFIGURED and an installed
            // reservation, where nothing is sent.
            asyncRequestProcessor.sendAUTH(false);
        }
        saveEntitlement(ent, false);
        persistAgentInfo(testInfo);
    }

    /**
     * Matches the exact tag in both lists and changes every match; a tag with no entry changes
     * nothing and raises no error.
     */
    public void setEntitlementListener(String entitlementTag, IEntitlementNotificationListener notifyListener) {
        for (Entitlement ent : entitlementList) {
            if (ent.getEntitlementTag().equals(entitlementTag)) {
                ent.setNotificationListener(notifyListener);
            }
        }
        for (Entitlement ent : featureEntitlementList) {
            if (ent.getEntitlementTag().equals(entitlementTag)) {
                ent.setNotificationListener(notifyListener);
            }
        }
    }

    /**
     * Initial authorization of an export restricted tag: a count of 1.
     */
    public void requestExportRestrictedEntitlement(String entitlementTag, String entitlementVersion,
            IEntitlementNotificationListener notifyListener) throws SmartAgentException {
        // Checked before requestEntitlement, so the general checks there run only for restricted
        // tags, with a count of 1.
        if (!exportControlManager.isEntitlementTagExportRestricted(entitlementTag)) {
            throw new SmartAgentException(SmartAgentStatusCode.NotExportRestrictedEntTag);
        }
        requestEntitlement(entitlementTag, entitlementVersion, 1, notifyListener);
    }

    // ---- export control

    public void requestExportAuthorization(String featureName, String device,
            IEntitlementNotificationListener notifyListener) throws SmartAgentException {
        if (!exportControlManager.isFeatureExportRestricted(featureName)) {
            throw new SmartAgentException(SmartAgentStatusCode.NotExportRestrictedFeature);
        }
        // The feature is stored under its mapped tag, so two features mapped to one tag share a
        // single entry in featureEntitlementList.
        String tag = exportControlManager.getEntitlementTagForFeature(featureName);
        Entitlement ent = Utility.getEntitlementByName(tag, featureEntitlementList);
        if (ent == null) {
            ent = new Entitlement();
            ent.setEntitlementTag(tag);
            ent.setFeatureName(featureName);
            ent.setEnforceMode(Entitlement.EntitlementEnforceMode.Init);
            // New feature entries start as RESTRICTED_NOTALLOWED whatever allowRestricted says.
            ent.setExportStatus(TechSupportInfo.ExportStatus.RESTRICTED_NOTALLOWED);
            featureEntitlementList.add(ent);
        }
        // Unlike requestEntitlement, no fallback listener is set when none is given.
        if (notifyListener != null) {
            ent.setNotificationListener(notifyListener);
        }
        // The request is queued even when the entry already existed.
        asyncRequestProcessor.sendExportAuthRequest(featureName, device);
    }

    public void returnExportAuthorization(String featureName, String device,
            IEntitlementNotificationListener notifyListener) throws SmartAgentException {
        returnExportAuthorization(featureName, device, notifyListener, false);
    }

    public void returnExportAuthorization(String featureName, String device,
            IEntitlementNotificationListener notifyListener, boolean retry) throws SmartAgentException {
        // The listener goes to every entry with the feature's mapped tag in both lists, through
        // setEntitlementListener.
        if (notifyListener != null) {
            setEntitlementListener(exportControlManager.getEntitlementTagForFeature(featureName), notifyListener);
        }
        asyncRequestProcessor.sendExportAuthReturn(featureName, device, retry);
    }

    public void cancelExportRetry() throws SmartAgentException {
        jobs().stopExportAuthorizationRetry();
    }

    // ---- reservation

    public void enableReservation() throws SmartAgentException {
        // Only sets the flag; requestReservation and installReservation refuse to run until it is
        // on.
        testInfo.setPlrEnabled(true);
        saveEvent(SmartAgentEventLog.SAEVT_RESERVE_ENABLED);
        persistAgentInfo(testInfo);
    }

    /**
     * UNIVERSAL and SPECIFIC count as installed; any other status, such as NONE or IN_PROGRESS,
     * does not.
     */
    private boolean isReservationInstalled() {
        return testInfo.getPlrStatus() == ISmartAgentPLR.PLRStatus.UNIVERSAL
                || testInfo.getPlrStatus() == ISmartAgentPLR.PLRStatus.SPECIFIC;
    }

    public String requestReservation(ISmartAgentPLR.PLRType type) throws SmartAgentException {
        if (!testInfo.isPlrEnabled()) {
            throw new SmartAgentException(SmartAgentStatusCode.PLRNotEnabled);
        }
        if (isReservationInstalled()) {
            throw new SmartAgentException(SmartAgentStatusCode.PLRAlreadyInstalled);
        }
        if (testInfo.getCurrentState() != TechSupportInfo.SmartAgentState.UNIDENTIFIED) {
            throw new SmartAgentException(SmartAgentStatusCode.ErrorNotInUnidentified);
        }
        // The code comes from plr.generateUniversalRequestCode; this method sets no TestInfo field
        // itself, and installReservation refuses while plrStatus is still NONE.
        String code = plr.generateUniversalRequestCode();
        saveEvent(SmartAgentEventLog.SAEVT_RESERVE_REQUEST, "requestCode", code);
        return code;
    }

    /**
     * A valid specific code returns its confirmation code, a valid universal code its type. Either
     * moves the agent to the authorized state, where the renewal jobs stay off while the
     * reservation is installed.
     */
    public String installReservation(String authCode) throws SmartAgentException {
        if (!testInfo.isPlrEnabled()) {
            throw new SmartAgentException(SmartAgentStatusCode.PLRNotEnabled);
        }
        // Refused while no reservation process exists, that is while plrStatus is NONE.
        if (testInfo.getPlrStatus() == ISmartAgentPLR.PLRStatus.NONE) {
            throw new SmartAgentException(SmartAgentStatusCode.PLRNoReservationProcess);
        }
        saveEvent(SmartAgentEventLog.SAEVT_RESERVE_INSTALL_START);
        ISmartAgentPLR.PLRStatus status;
        String result;
        // Specific is tried first; its confirmation code is both stored and returned.
        if (plr.validateSpecificAuthorizationCode(authCode)) {
            status = ISmartAgentPLR.PLRStatus.SPECIFIC;
            result = plr.generateConfirmationCode(authCode);
            testInfo.setConfirmationCode(result);
        } else if (plr.parseSpecificAuthCode(authCode) == null && plr.validateUniversalAuthorizationCode(authCode)) {
            // The universal branch also needs parseSpecificAuthCode to return null, so a code that
            // parses as specific but fails validation is rejected rather than tried as universal.
            status = ISmartAgentPLR.PLRStatus.UNIVERSAL;
            result = status.toString();
        } else {
            saveEvent(SmartAgentEventLog.SAEVT_RESERVE_INSTALL_FAIL);
            sendSyslog(SyslogCode.RESERVE_AUTH_FAILED, "");
            throw new SmartAgentException(SmartAgentStatusCode.PLRInvalidAuthCode);
        }
        testInfo.setPlrStatus(status);
        // All jobs stop before the two events; REGISTER followed by ENTITLEMENT_OK is the order
        // that reaches the authorized state.
        jobs().stopAllJobs();
        stateMachine.fireEvent(FSMEvent.REGISTER);
        stateMachine.fireEvent(FSMEvent.ENTITLEMENT_OK);
        // Every entry in entitlementList becomes ReservedInCompliance, and the SLR flag is true
        // only for a specific reservation; featureEntitlementList is not touched.
        for (Entitlement ent : entitlementList) {
            ent.setEnforceMode(Entitlement.EntitlementEnforceMode.ReservedInCompliance);
            ent.setSLRInstalled(status == ISmartAgentPLR.PLRStatus.SPECIFIC);
        }
        sendSyslog(SyslogCode.RESERVED_INSTALLED, status.toString());
        saveEvent(SmartAgentEventLog.SAEVT_RESERVE_INSTALL_SUCCESS);
        saveEvent(SmartAgentEventLog.SAEVT_STATE_RESERVE_AUTHORIZED);
        persistAgentInfo(testInfo);
        return result;
    }

    public void cancelReservation() throws SmartAgentException {
        // Only a reservation in progress can be cancelled; an installed one goes through
        // returnReservation instead.
        if (testInfo.getPlrStatus() != ISmartAgentPLR.PLRStatus.IN_PROGRESS) {
            throw new SmartAgentException(SmartAgentStatusCode.PLRNoReservationProcess);
        }
        testInfo.setPlrStatus(ISmartAgentPLR.PLRStatus.NONE);
        testInfo.setPlrRequestCode(null);
        testInfo.setPlrInProgressStartTime(null);
        saveEvent(SmartAgentEventLog.SAEVT_RESERVE_CANCEL);
        persistAgentInfo(testInfo);
    }

    public String returnReservation() throws SmartAgentException {
        // Needs a stored authorization code; the overload taking authCode has no such check and
        // hands its code to generateReturnCode.
        if (testInfo.getPlrAuthorizationCode() == null) {
            throw new SmartAgentException(SmartAgentStatusCode.PLRNoAuthCodeInstalled);
        }
        return returnReservation(plr.generateReturnCode(), testInfo.getPlrStatus());
    }

    public String returnReservation(String authCode) throws SmartAgentException {
        return returnReservation(plr.generateReturnCode(authCode), testInfo.getPlrStatus());
    }

    /**
     * type is read by both callers before the reset below, so the syslog names the reservation
     * type that was returned.
     */
    private String returnReservation(String returnCode, ISmartAgentPLR.PLRStatus type) throws SmartAgentException {
        saveEvent(SmartAgentEventLog.SAEVT_RESERVE_RETURN_START);
        // A null return code leaves every field unchanged; only the failure event is logged before
        // the exception.
        if (returnCode == null) {
            saveEvent(SmartAgentEventLog.SAEVT_RESERVE_RETURN_FAIL);
            throw new SmartAgentException(SmartAgentStatusCode.PLRInvalidAuthCode);
        }
        testInfo.setPlrStatus(ISmartAgentPLR.PLRStatus.NONE);
        testInfo.setPlrAuthorizationCode(null);
        testInfo.setConfirmationCode(null);
        testInfo.setPlrReturnCode(returnCode);
        // DEREGISTER takes the agent out of the authorized state that installReservation entered.
        stateMachine.fireEvent(FSMEvent.DEREGISTER);
        sendSyslog(SyslogCode.RESERVE_RETURNED, type.toString());
        saveEvent(SmartAgentEventLog.SAEVT_RESERVE_RETURN_SUCCESS, "returnCode", returnCode);
        persistAgentInfo(testInfo);
        return returnCode;
    }

    public void disableReservation() throws SmartAgentException {
        // Refused while a reservation is installed; an in-progress one is dropped by resetting the
        // status to NONE.
        if (isReservationInstalled()) {
            throw new SmartAgentException(SmartAgentStatusCode.PLRAlreadyInstalled);
        }
        testInfo.setPlrEnabled(false);
        testInfo.setPlrStatus(ISmartAgentPLR.PLRStatus.NONE);
        saveEvent(SmartAgentEventLog.SAEVT_RESERVE_DISABLED);
        persistAgentInfo(testInfo);
    }

    public void setSLREnforcementMode(ISmartAgentPLR.SLREnforcementMode enforcementMode) {
        this.slrEnforcementMode = enforcementMode;
    }

    // ---- utility, RUM and event log

    public void enableUtility() throws SmartAgentException {
        enableUtility(TechSupportInfo.UtilityReportingMode.Automatic);
    }

    /**
     * Automatic by default; reportUtilityLicensingUsage accepts calls only in Voluntary mode.
     */
    public void enableUtility(TechSupportInfo.UtilityReportingMode mode) throws SmartAgentException {
        testInfo.setUtilityEnabled(true);
        testInfo.setUtilityReportingMode(mode);
        saveEvent(SmartAgentEventLog.SAEVT_UTILITY_ENABLED);
        // The RUM job is scheduled in either mode.
        jobs().scheduleRumJob();
        persistAgentInfo(testInfo);
    }

    public void disableUtility() throws SmartAgentException {
        testInfo.setUtilityEnabled(false);
        jobs().stopRumScheduledJob();
        saveEvent(SmartAgentEventLog.SAEVT_UTILITY_DISABLED);
        persistAgentInfo(testInfo);
    }

    public void sendRumReport() throws SmartAgentException {
        asyncRequestProcessor.sendRUM();
    }

    public void sendBulkRumReport(boolean emptyReport) throws SmartAgentException {
        asyncRequestProcessor.sendBulkRUM(emptyReport);
    }

    public void pollRumStatus() throws SmartAgentException {
        asyncRequestProcessor.sendRUMPollStatus();
    }

    public TechSupportInfo.RumPollStatus pollRumStatus(long reportId) throws SmartAgentException {
        return asyncRequestProcessor.sendRUMPollStatus(reportId);
    }

    /**
     * Sends one voluntary usage report at once and returns its report id.
     */
    public long reportUtilityLicensingUsage(String entitlementTag, int count, String subscriptionId, Date startTime,
            Date endTime, String extraAttribsJson, IEntitlementNotificationListener listener) throws SmartAgentException {
        if (!testInfo.isUtilityEnabled()) {
            throw new SmartAgentException(SmartAgentStatusCode.UtilityReportingNotEnabled);
        }
        if (testInfo.getUtilityReportingMode() != TechSupportInfo.UtilityReportingMode.Voluntary) {
            throw new SmartAgentException(SmartAgentStatusCode.UtilityReportingNotAllowed);
        }
        if (subscriptionId == null) {
            throw new SmartAgentException(SmartAgentStatusCode.ErrorNullSubsriptionId);
        }
        // Start must be strictly before end; equal dates are rejected with ErrorReportingTime.
        if (startTime == null || endTime == null || !startTime.before(endTime)) {
            throw new SmartAgentException(SmartAgentStatusCode.ErrorReportingTime);
        }
        // The parameters and usage are logged before sendVoluntaryBulkRUM runs, and its return
        // value is the report id; the count itself is not checked here.
        rumManager.logVoluntaryRumReportParam(entitlementTag, subscriptionId, startTime, endTime, extraAttribsJson);
        rumManager.logEntitlementUsage(entitlementTag, count, startTime.getTime());
        return asyncRequestProcessor.sendVoluntaryBulkRUM();
    }

    public void clearEventLog() throws SmartAgentException {
        // the manager's lock keeps its dispatcher from writing while the files go
        synchronized (eventLogManager) {
            // Each queued file name is deleted under the log file path; File.delete returns false
            // instead of throwing for a missing file, and that result is not checked.
            for (String fileName : eventLogManager.getFileQueue()) {
                new File(eventLogManager.getLogFilePath() + "/" + fileName).delete();
            }
            // The manager resets its own bookkeeping after the files are gone, while still holding
            // the lock.
            eventLogManager.resetAfterClearEventLog();
        }
    }

    public void clearRumReport() {
        rumManager.getRumReportCache().clear();
        rumManager.clearEntitlementUsage();
    }

    // ---- conversion (DLC)

    private void verifyConversionAllowed() throws SmartAgentException {
        // Guards the callback, automatic-conversion, start and stop methods below.
        if (!pdImpl.isConversionAllowed()) {
            throw new SmartAgentException(SmartAgentStatusCode.ConversionNotAllowed);
        }
    }

    public void addConversionCallback(ISmartAgentConversionCallback callback) throws SmartAgentException {
        verifyConversionAllowed();
        conversionCallbacks.add(callback);
    }

    public void removeConversionCallback(ISmartAgentConversionCallback callback) throws SmartAgentException {
        verifyConversionAllowed();
        // Removal uses the list's equals match; an unknown callback is an error rather than a
        // no-op.
        if (!conversionCallbacks.remove(callback)) {
            throw new SmartAgentException(SmartAgentStatusCode.ErrorNotFound);
        }
    }

    public void removeAllConversionCallbacks() throws SmartAgentException {
        verifyConversionAllowed();
        // An empty list is reported as ErrorNotFound as well.
        if (conversionCallbacks.isEmpty()) {
            throw new SmartAgentException(SmartAgentStatusCode.ErrorNotFound);
        }
        conversionCallbacks.clear();
    }

    public void setAutomaticConversion(boolean autoConversion) throws SmartAgentException {
        verifyConversionAllowed();
        testInfo.setAutoConversionEnabled(autoConversion);
    }

    private void notifyConversion(SmartAgentNotification.NotificationType type, SmartAgentStatusCode code) {
        // Goes through the fan-out listener, so every registered listener gets it, with
        // NotApplicable as the mode and the status code's message as text.
        agentListener.onNotify(new GlobalNotification(type, code, code.getMessage(),
                Entitlement.EntitlementEnforceMode.NotApplicable, false, tenantContextId));
    }

    public void startConversion() throws SmartAgentException {
        verifyConversionAllowed();
        // State values below 3 count as not registered; changeHostname uses the same threshold.
        if (testInfo.getCurrentState().getValue() < 3) {
            throw new SmartAgentException(SmartAgentStatusCode.ErrorNotRegistered);
        }
        SmartAgentConversionStatus status = testInfo.getConversionStatus();
        // Started or Polling blocks a second start; Success does not and is reported further down
        // instead.
        if (status == SmartAgentConversionStatus.SmartAgentConversionStarted
                || status == SmartAgentConversionStatus.SmartAgentConversionPolling) {
            throw new SmartAgentException(SmartAgentStatusCode.ConversionAlreadyStarted);
        }
        // ConversionStarted goes out before the callbacks run, even when the run ends as already
        // done or with no data.
        notifyConversion(SmartAgentNotification.NotificationType.NotifyConversionStarted, SmartAgentStatusCode.ConversionInProgress);
        sendSyslog(SyslogCode.CONVERT_START, getUDI());
        saveEvent(SmartAgentEventLog.SAEVT_CONVERT_START, "udi", eventLogManager.getUDI());

        // A new list on each run; callbacks that return null add nothing.
        conversionDataList = new ArrayList<ConversionData>();
        for (ISmartAgentConversionCallback callback : conversionCallbacks) {
            ConversionData data = callback.onInvoke(getUDI(), testInfo.isAutoConversionEnabled());
            if (data != null) {
                conversionDataList.add(data);
            }
        }
        // Checked after the callbacks: a prior Success reports ConversionAlreadyDone without
        // sending, even if data was gathered.
        if (status == SmartAgentConversionStatus.SmartAgentConversionSuccess) {
            notifyConversion(SmartAgentNotification.NotificationType.NotifyConversionStatus, SmartAgentStatusCode.ConversionAlreadyDone);
        } else if (conversionDataList.isEmpty()) {
            notifyConversion(SmartAgentNotification.NotificationType.NotifyConversionStatus, SmartAgentStatusCode.ConversionNoCallBackRegistered);
        } else {
            // The status moves to Started before the request is queued.
            testInfo.setConversionStatus(SmartAgentConversionStatus.SmartAgentConversionStarted);
            asyncRequestProcessor.sendCONVERSION();
        }
    }

    public void stopConversion() throws SmartAgentException {
        verifyConversionAllowed();
        SmartAgentConversionStatus status = testInfo.getConversionStatus();
        // Success, Polling and AlreadyConverted cannot be stopped; any other status, NotStarted
        // included, is reset to NotStarted after the retry job stops.
        if (status == SmartAgentConversionStatus.SmartAgentConversionSuccess
                || status == SmartAgentConversionStatus.SmartAgentConversionPolling
                || status == SmartAgentConversionStatus.SmartAgentConversionAlreadyConverted) {
            throw new SmartAgentException(SmartAgentStatusCode.ConversionCantBeStopped);
        }
        jobs().stopDLCRetryJob();
        testInfo.setConversionStatus(SmartAgentConversionStatus.SmartAgentConversionNotStarted);
    }

    public void dlcPOLL(long pollId) throws SmartAgentException {
        // The rules check runs first, and a failure throws before the poll is queued.
        rules.validateConvertRequest();
        asyncRequestProcessor.sendDlcPOLL(pollId);
    }

    /**
     * The callbacks of a DLC agent live in the agent, not here, so a retry re-sends the data the
     * last start collected.
     */
    public void dlcRetry() throws SmartAgentException {
        // With no callbacks here and two items from the last start, those two are sent again; with
        // callbacks registered, or nothing collected, startConversion runs again with all its
        // checks.
        if (conversionCallbacks.isEmpty() && !conversionDataList.isEmpty()) {
            testInfo.setConversionStatus(SmartAgentConversionStatus.SmartAgentConversionStarted);
            asyncRequestProcessor.sendCONVERSION();
        } else {
            startConversion();
        }
    }

    public void doPoll(long pollId, String originalRequestType) throws SmartAgentException {
        asyncRequestProcessor.sendPollMessage(pollId, originalRequestType);
    }

    public void testPollDLC(long pollId, long seconds) {
        testInfo.setPollId(pollId);
        // seconds * 1000 is long arithmetic, so 3600 sets the next time one hour from now.
        testInfo.setConversionNextTime(new Date(System.currentTimeMillis() + seconds * 1000));
        testInfo.setConversionStatus(SmartAgentConversionStatus.SmartAgentConversionPolling);
        jobs().scheduleDLCPollJob(pollId, true, false);
    }

    public void testClearConversion() throws SmartAgentException {
        jobs().stopAllDLCJobs();
        testInfo.setConversionStatus(SmartAgentConversionStatus.SmartAgentConversionNotStarted);
        // Times are reset to the epoch, new Date(0), rather than to null.
        testInfo.setConversionInitialTime(new Date(0));
        testInfo.setConversionNextTime(new Date(0));
        testInfo.setConversionFailureMessage(null);
        testInfo.setPollId(0);
        conversionDataList.clear();
        persistAgentInfo(testInfo);
    }

    // ---- high availability

    public void switchHARole() {
        // Toggles the role: Active becomes StandBy, and any other role becomes Active.
        IPlatformDependent.HARole role = pdImpl.getHARole() == IPlatformDependent.HARole.Active
                ? IPlatformDependent.HARole.StandBy : IPlatformDependent.HARole.Active;
        pdImpl.setHARole(role);
        sendSyslog(SyslogCode.HA_ROLE_CHANGED, role.toString());
        saveEvent(SmartAgentEventLog.SAEVT_HA_ROLE, Constants.HA_ROLE, role.toString());
    }

    public void changeUDI() {
        // The old UDI is read before the rebuild so the event records both values.
        String oldUdi = eventLogManager.getUDI();
        eventLogManager.setUDI(eventLogManager.buildUDI(pdImpl.getUDI()));
        saveEvent(SmartAgentEventLog.SAEVT_UDI_CHANGE, Constants.OLD_UDI, oldUdi, Constants.NEW_UDI, eventLogManager.getUDI());
    }

    /**
     * The new hostname reaches the back end with the next authorization.
     */
    public void changeHostname() {
        saveEvent(SmartAgentEventLog.SAEVT_HOSTNAME_CHANGE);
        try {
            // Only states with value 3 or more send; a SmartAgentException from queueing is logged
            // at debug and not rethrown.
            if (testInfo.getCurrentState().getValue() >= 3) {
                asyncRequestProcessor.sendAUTH(false);
            }
        } catch (SmartAgentException e) {
            log.debug("changeHostname: no authorization sent: " + e.getMessage());
        }
    }

    // ---- simple state

    public void addNotificationListener(ISmartAgentNotificationListener listener) {
        // Null is ignored; duplicates are allowed and are then notified once per copy.
        if (listener != null) {
            listeners.add(listener);
        }
    }

    public void setCustomId(String customId) {
        testInfo.setCustomId(customId);
        persistAgentInfo(testInfo);
    }

    public String getCustomId() {
        return testInfo.getCustomId();
    }

    public void clearCustomId() {
        // Storing and persisting null is how the id is cleared.
        setCustomId(null);
    }

    public void setLocation(Location location) {
        testInfo.setLocation(location);
        persistAgentInfo(testInfo);
    }

    public void setPrivacy(DataPrivacy privacy) {
        testInfo.setPrivacy(privacy);
        saveEvent(SmartAgentEventLog.SAEVT_PRIVACY_CHANGED);
        persistAgentInfo(testInfo);
    }

    public void enableServerIdCheck() throws SmartAgentException {
        testInfo.setServerIdCheckEnabled(true);
        persistAgentInfo(testInfo);
    }

    public void disableServerIdCheck() throws SmartAgentException {
        testInfo.setServerIdCheckEnabled(false);
        persistAgentInfo(testInfo);
    }

    public String getVersion() {
        return SmartAgentFactory.getAgentVersion();
    }

    public UDI getUDI() {
        return pdImpl.getUDI();
    }

    public SmartAgentCertificate getIDCertificate() {
        // Any failure to read or parse gives null, so callers cannot tell a missing certificate
        // from a bad one.
        try {
            return cryptoImpl.parseCertificate(cryptoImpl.getStoredIDCert());
        } catch (Exception e) {
            return null;
        }
    }

    public SmartAgentCertificate getSigningCertificate() {
        try {
            return cryptoImpl.parseCertificate(cryptoImpl.getStoredSigningCert());
        } catch (Exception e) {
            return null;
        }
    }

    public Ability[] getCapabilities() {
        // A new one-element array on each call.
        return new Ability[] { Ability.OK_TRY_AGAIN };
    }

    public String dumpShowCommandOutput(TechSupportInfo.ShowCommandType cmdType, String... args) {
        // A new dumper on each call; a type with no case returns null, and args reach only the RUM
        // report and event log views.
        ShowCommandDumper dumper = new ShowCommandDumper(this);
        switch (cmdType) {
            case ShowLicenseStatus: return dumper.showStatus();
            case ShowLicenseSummary: return dumper.showSummary();
            case ShowLicenseUDI: return dumper.showUDI();
            case ShowLicenseUsage: return dumper.showUsage();
            case ShowLicenseAll: return dumper.showAll();
            case ShowLicenseTechSupport: return dumper.showTechSupport();
            case ShowRegistrationStatus: return dumper.showRegistrationStatus();
            case ShowLicenseAuthorizationStatus: return dumper.showLicenseAuthorizationStatus();
            case ShowProductInstanceName: return dumper.showProductInstanceName();
            case ShowRumReportlist: return dumper.showRumReportlist(args);
            case ShowRumReport: return dumper.showRumReport(args);
            case ShowLicenseReservation: return dumper.showLicenseReservation();
            case ShowEventLog: return dumper.showEventLog(args);
            default: return null;
        }
    }

    // ---- test hooks

    /**
     * Sets the date the given expiry reads to now + seconds and reschedules its job.
     */
    public void triggerTestExpire(IAgentTest.TestExpireType expireType, long seconds) {
        // For example, seconds = 60 gives a date one minute from now for the date-based cases.
        Date at = new Date(System.currentTimeMillis() + seconds * 1000);
        switch (expireType) {
            case TestExpireEvalPeriod:
                // Evaluation stores a duration in milliseconds rather than a date, the eval check
                // delay gets the same value, and the job is rescheduled only while in evaluation.
                testInfo.setEvaluationPeriodRemaining(seconds * 1000);
                jobs().setEvalCheckDelay(seconds * 1000);
                if (testInfo.isInEvaluation()) {
                    jobs().scheduleEvalJob();
                }
                break;
            case TestExpireAuth:
                // The authorization and ID certificate deadlines only change the stored date; no
                // job is rescheduled for them.
                testInfo.setAuthorizationDeadline(at);
                break;
            case TestExpireAuthRenew:
                testInfo.setAuthorizationNext(at);
                jobs().scheduleAuthRenewJob(false);
                break;
            case TestExpireIdCert:
                testInfo.setRegistrationExpire(at);
                break;
            case TestExpireIdCertRenew:
                testInfo.setRegistrationNextRenew(at);
                jobs().scheduleRegRenewJob(false);
                break;
            // Both RUM types move the same next-send date.
            case TestExpireBulkRum:
            case TestExpireRUMStatus:
                testInfo.setSendRumReportNext(at);
                break;
            default:
                break;
        }
        // Every branch, the default included, ends in this one persist.
        persistAgentInfo(testInfo);
    }

    public long getTestExpire(IAgentTest.TestExpireType expireType) {
        Date at;
        switch (expireType) {
            // Evaluation returns the remaining milliseconds as seconds, so 90000 gives 90; the
            // other cases return seconds until the stored date, which is negative once the date
            // has passed.
            case TestExpireEvalPeriod: return testInfo.getEvaluationPeriodRemaining() / 1000;
            case TestExpireAuth: at = testInfo.getAuthorizationDeadline(); break;
            case TestExpireAuthRenew: at = testInfo.getAuthorizationNext(); break;
            case TestExpireIdCert: at = testInfo.getRegistrationExpire(); break;
            case TestExpireIdCertRenew: at = testInfo.getRegistrationNextRenew(); break;
            // Any other type, both RUM types included, reads the next RUM send date.
            default: at = testInfo.getSendRumReportNext(); break;
        }
        return (at.getTime() - System.currentTimeMillis()) / 1000;
    }

    public void printNextResponse() {
        printNextResponse = true;
    }

    public void setUtilityMeasurementPeriod(int seconds) {
        // Writes a static field in Constants, so the change reaches every handler in the process,
        // not only this tenant.
        Constants.RUM_MEASUREMENT_INTERVAL = seconds;
    }

    public void setUtilityReportInterval(int seconds) {
        // Same static write, then this handler's RUM job is rescheduled so that the new interval
        // is used.
        Constants.RUM_REPORT_INTERVAL = seconds;
        jobs().scheduleRumJob();
    }

    public void setUtilityCommRetryPeriod(int seconds) {
        utilityCommRetryPeriod = seconds;
    }

    public void setUtilityCommSendFailure(boolean fail) {
        utilityCommSendFailure = fail;
    }

    public boolean isUtilityCommSendFailure() {
        return utilityCommSendFailure;
    }

    /** True once after printNextResponse. */
    public boolean takePrintNextResponse() {
        // The flag is cleared after reading, so one printNextResponse call yields true only once.
        boolean print = printNextResponse;
        printNextResponse = false;
        return print;
    }

    // ---- helpers the collaborators call

    /**
     * Never throws: it runs inside state machine actions, jobs and catch blocks. A UDI argument
     * is written as text.
     */
    public void sendSyslog(SyslogCode code, Object... args) {
        try {
            // The args are cloned so that replacing UDI entries with text does not change the
            // caller's array.
            Object[] values = args.clone();
            for (int i = 0; i < values.length; i++) {
                if (values[i] instanceof UDI) {
                    values[i] = Utility.getUDIString((UDI) values[i]);
                }
            }
            String message;
            try {
                // A message whose placeholders do not fit the arguments, for example %d given a
                // string, falls back to the raw message text.
                message = String.format(code.getMessage(), values);
            } catch (IllegalFormatException e) {
                message = code.getMessage();
            }
            // The level comes from the syslog code, not from the caller.
            piImpl.syslog(code.getLevel(), message);
        } catch (Exception e) {
            log.error("sendSyslog failed: " + e.getMessage());
        }
    }

    /**
     * Single device: state.yml plus the key store. Tenant: the data store, when there is one.
     * Never throws.
     */
    public void persistAgentInfo(TestInfo testInfo) {
        try {
            if (!multiTenantAgent) {
                Utility.saveTestInfo(stateFile, testInfo, keyStoreManager, keyPassword);
            } else if (dsManager.getDSPlugin() != null) {
                dsManager.saveTestInfo(testInfo, tenantContextId);
            }
        } catch (Exception e) {
            // The failure is logged and sent as syslog; the in-memory TestInfo keeps its changes.
            log.error("persistAgentInfo failed: " + e.getMessage());
            sendSyslog(SyslogCode.DB_OPERATION_FAILURE, e.getMessage());
        }
    }

    // ---- accessors

    public TechSupportInfo getTechSupportInfo() {
        return techSupportInfo;
    }

    public List<Entitlement> getEntitlementList() {
        // Returns the live list, so callers see later changes and their own changes affect this
        // handler.
        return entitlementList;
    }

    public List<Entitlement> getFeatureEntitlementList() {
        return featureEntitlementList;
    }

    List<ConversionData> getConversionDataList() {
        return conversionDataList;
    }

    Map<String, GenericRequest> getRegData() {
        return regData;
    }

    public ICommunication getCommImpl() {
        return commImpl;
    }

    public IPlatformIndependent getPiImpl() {
        return piImpl;
    }

    public IPlatformDependent getPdImpl() {
        return pdImpl;
    }

    public ICrypto getCryptoImpl() {
        return cryptoImpl;
    }

    public ISmartAgentNotificationListener getAgentListener() {
        return agentListener;
    }

    public Scheduler getScheduler() {
        return scheduler;
    }

    public EventLogManager getEventLogManager() {
        return eventLogManager;
    }

    public DataStoreManager getDSManager() {
        return dsManager;
    }

    public AgentStateMachine getStateMachine() {
        return stateMachine;
    }

    Rules getRules() {
        return rules;
    }

    RumManager getRumManager() {
        return rumManager;
    }

    public ExportControlManager getExportControlManager() {
        return exportControlManager;
    }

    PLR getPlr() {
        return plr;
    }

    /**
     * The platform's feature mapping XML, parsed once per distinct text. Null when there is none
     * or it does not parse.
     */
    public EntitlementFeatureMap getEntitlementFeatureMap() {
        String xml = pdImpl.getFeatureMapping();
        // The same text twice is parsed once. New text replaces the cached map, or on a parse
        // failure sets it null and logs BAD_FEATURE_MAPPING. A null from the platform returns null
        // but keeps the cache and the last text.
        if (xml != null && !xml.equals(featureMappingXml)) {
            // Recorded before parsing, so text that failed once is not parsed or reported again
            // until it changes, and meanwhile returns null.
            featureMappingXml = xml;
            try {
                entitlementFeatureMap = JAXB.unmarshal(new StringReader(xml), EntitlementFeatureMap.class);
            } catch (Exception e) {
                entitlementFeatureMap = null;
                sendSyslog(SyslogCode.BAD_FEATURE_MAPPING);
            }
        }
        return xml == null ? null : entitlementFeatureMap;
    }

    public String getTenantContextId() {
        return tenantContextId;
    }

    public boolean isMultiTenantAgent() {
        return multiTenantAgent;
    }

    public boolean isCommFailure() {
        return commFailure;
    }

    public void setCommFailure(boolean commFailure) {
        this.commFailure = commFailure;
    }
}
