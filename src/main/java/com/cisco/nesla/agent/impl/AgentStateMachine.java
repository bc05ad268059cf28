/*
 * Drives the agent's licensing state through a stateless4j state machine with seven states and
 * FSMEvent triggers. init builds the transition table, starts the machine in a state mapped from
 * the persisted TechSupportInfo state, and schedules the recurring jobs that state needs. The
 * constructor leaves the machine null, so init must run before fireEvent or getAgentState. Entry
 * and exit actions stop and schedule jobs through ScheduledJobManager, write to the shared
 * TestInfo, and, on authorization expiry, notify listeners and save event logs. fireEvent fires an
 * event only if the current state permits it, then persists the resulting state.
 */
package com.cisco.nesla.agent.impl;

import com.cisco.nesla.agent.Entitlement;
import com.cisco.nesla.agent.EntitlementNotification;
import com.cisco.nesla.agent.GlobalNotification;
import com.cisco.nesla.agent.SmartAgentEventLog;
import com.cisco.nesla.agent.SmartAgentException;
import com.cisco.nesla.agent.SmartAgentNotification;
import com.cisco.nesla.agent.SmartAgentStatusCode;
import com.cisco.nesla.agent.TechSupportInfo;
import com.cisco.nesla.agent.TestInfo;
import com.cisco.nesla.agent.impl.common.SyslogCode;
import com.cisco.nesla.agent.impl.manager.DataStoreManager;
import com.cisco.nesla.agent.impl.manager.ScheduledJobManager;
import com.github.oxo42.stateless4j.StateMachine;
import com.github.oxo42.stateless4j.StateMachineConfig;
import com.github.oxo42.stateless4j.delegates.Action;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AgentStateMachine {
    private static final Logger log = LoggerFactory.getLogger(AgentStateMachine.class.getName());

    // Smart Agent FSM states
    // - map one-to-one onto TechSupportInfo.SmartAgentState
    // - NOT_AUTHORIZED is re-entrant on NOT_AUTHORIZE
    enum FSMState {UNCONFIGURED, UNIDENTIFIED, REGISTERED, AUTHORIZED, OUT_OF_COMPLIANCE, AUTHORIZED_EXPIRED, NOT_AUTHORIZED};
    public enum FSMEvent {ENABLE, REGISTER, ENTITLEMENT_EVAL, ENTITLEMENT_OK, ENTITLEMENT_OOC,
                          DEREGISTER, DISABLE, EVAL_EXPIRE, AUTH_EXPIRE, IDCERT_EXPIRE, RUMREPORT_EXPIRE, RUMSTATUS_EXPIRE, NOT_AUTHORIZE};

    // actions
    Action unconfiguredStateEntryAction = new Action() {
        public void doIt() {
            log.debug("unconfiguredStateEntryAction");

            // Clearing the enabled flag makes a later init(saState, ...) return before scheduling
            // any job.
            testInfo.setEnabled(false);
            scheduledJobManager.stopAllJobs();
        }
    };

    Action unidentifiedStateEntryAction = new Action() {
        public void doIt() {
            log.debug("unidentifiedStateEntryAction");
            // Entering this state re-enables the agent, so a DISABLE followed by ENABLE brings
            // testInfo back to enabled.
            testInfo.setEnabled(true);
            testInfo.setCurrentState(TechSupportInfo.SmartAgentState.UNIDENTIFIED);
            testInfo.setAllowRestricted(false);
            // Jobs left over from a registered or authorized state are stopped before entitlements
            // are requested again.
            scheduledJobManager.stopAllJobs();

            // request entitlements if any
            if(smartAgentRequestHandler.getEntitlementList() != null && smartAgentRequestHandler.getEntitlementList().size() > 0) {
                for(Entitlement ent: smartAgentRequestHandler.getEntitlementList()) {
                    // Only entitlements with a tag and a nonzero requested count are requested
                    // again; null entries are skipped.
                    if (ent != null && ent.getEntitlementTag() != null && ent.getRequestedCount() != 0) {
                        try {
                            smartAgentRequestHandler.requestEntitlement(ent.getEntitlementTag(),
                                    ent.getEntitlementVersion(), ent.getRequestedCount(), ent.getNotificationListener());
                        } catch (SmartAgentException e) {
                            // The exception is logged and dropped, so one failed request does not
                            // stop the loop from requesting the remaining entitlements.
                            log.debug("falied to request entitlement: " + ent);
                        }
                    }
                }
            }
        }
    };

    /**
     * Runs on every transition out of UNIDENTIFIED, including its reentries on ENTITLEMENT_EVAL
     * and EVAL_EXPIRE.
     */
    Action unidentifiedStateExitAction = new Action() {
        public void doIt() {
            log.debug("unidentifiedStateExitAction");
            // cancel eval timer
            scheduledJobManager.stopEvalScheduledJob();
        }
    };

    Action registerStateEntryAction = new Action() {

        // Also runs when REGISTER re-enters REGISTERED, so each re-registration stops the retry
        // job and schedules the renewal again.
        public void doIt() {
            log.debug("registerStateEntryAction");
            // stop registration retry job
            scheduledJobManager.stopRegisterRetryJob();

            // start periodic ID cert renewal job
            scheduledJobManager.scheduleRegRenewJob(false);
        }
    };

    // "AUTHORIZED" state action
    Action authStateEntryAction = new Action() {
        // AUTHORIZED re-enters on ENTITLEMENT_OK, so each successful authorization runs this again
        // and passes false to the scheduler.
        public void doIt() {
            log.debug("authAction");

            // schedule reauthorization request job
            scheduledJobManager.scheduleAuthRenewJob(false);
        }

    };

    // "OUT_OF_COMPLIANCE" state action
    Action oocStateEntryAction = new Action() {
        // OUT_OF_COMPLIANCE re-enters on ENTITLEMENT_OOC, so this scheduling runs on each such
        // event.
        public void doIt() {
            log.debug("oocStateEntryAction");

            // schedule reauthorization request job
            scheduledJobManager.scheduleAuthRenewJob(false);
        }
    };

    // "NOT_AUTHORIZED" state action
    Action naStateEntryAction = new Action() {
        public void doIt() {
            log.debug("naStateEntryAction");
        }
    };

    // "AUTHORIZED_EXPIRED" state action
    Action authExpireStateEntryAction = new Action() {
        public void doIt() {
            log.debug("authStateExpireEntryAction");

            if(testInfo != null) {
                testInfo.setCurrentState(TechSupportInfo.SmartAgentState.AUTHORIZED_EXPIRED);
            }

            // trigger global notification for auth expiration
            if(smartAgentRequestHandler.getAgentListener() != null) {
                GlobalNotification notification =new GlobalNotification(SmartAgentNotification.NotificationType.NotifyEnforcementMode,
                        SmartAgentStatusCode.Success, Entitlement.EntitlementEnforceMode.AuthorizedPeriodExpired.toString(),
                        Entitlement.EntitlementEnforceMode.AuthorizedPeriodExpired, false,
                        smartAgentRequestHandler.getTenantContextId());
                smartAgentRequestHandler.getAgentListener().onNotify(notification);
                smartAgentRequestHandler.sendSyslog(SyslogCode.AUTHORIZATION_EXPIRED);
                smartAgentRequestHandler.getEventLogManager().saveEventLog(SmartAgentEventLog.SAEVT_STATE_AUTH_EXP,
                        null, smartAgentRequestHandler.getTenantContextId());
            }

            // set enforcement mode of all entitlements to auth expired and notify their listeners
            if (smartAgentRequestHandler.getEntitlementList() != null) {
                // One timestamp is taken before the loop, so every entitlement notification in a
                // single expiry carries the same time.
                Date now = Calendar.getInstance().getTime();
                for (Entitlement ent : smartAgentRequestHandler.getEntitlementList()) {
                    if (ent == null) continue;
                    ent.setEnforceMode(Entitlement.EntitlementEnforceMode.AuthorizedPeriodExpired);

                    HashMap<String, String> addlData = new HashMap<String, String>();
                    addlData.put("entitlementTag", ent.getEntitlementTag());
                    // The event log data is string to string, so the requested count is stored in
                    // decimal text form.
                    addlData.put("count", String.valueOf(ent.getRequestedCount()));
                    smartAgentRequestHandler.getEventLogManager().saveEventLog(SmartAgentEventLog.SAEVT_TAG_AUTH_EXP,
                            addlData, smartAgentRequestHandler.getTenantContextId());

                    EntitlementNotification notification = new EntitlementNotification(
                            SmartAgentNotification.NotificationType.NotifyEnforcementMode, ent, now,
                            smartAgentRequestHandler.getTenantContextId());
                    // Each entitlement's enforce mode and event log are updated even when it has
                    // no listener; only the notification is skipped.
                    if (ent.getNotificationListener() != null) {
                        ent.getNotificationListener().onNotify(notification);
                    }
                }
                // save entitlement
                DataStoreManager dsManager = smartAgentRequestHandler.getDSManager();
                // Entitlement info is saved only for a multi-tenant agent whose DataStoreManager
                // has a plugin. A failure is logged and sent to syslog but not rethrown, so the
                // renewal job below is still scheduled.
                if (smartAgentRequestHandler.isMultiTenantAgent() && dsManager.getDSPlugin() != null) {
                    try {
                        dsManager.saveEntitlementInfo(smartAgentRequestHandler.getEntitlementList(),
                                smartAgentRequestHandler.getTenantContextId());
                    } catch (Exception e) {
                        log.error("Error: saveEntitlementInfo :" + e.getMessage());
                        smartAgentRequestHandler.sendSyslog(SyslogCode.DB_OPERATION_FAILURE, e.getMessage());
                    }
                }
            } else {
                log.debug("authorized period expired but no entitlement in use.");
            }

            // Scheduled whether or not there are entitlements, so renewal keeps being attempted
            // while authorization stays expired.
            scheduledJobManager.scheduleAuthRenewJob(false);
        }
    };

    // evaluation actions, currently only logged
    Action evalStateEntryAction = new Action() {
        public void doIt() {
            log.debug("startEvaluation");
        }
    };

    Action evalExpireEntryAction = new Action() {
        public void doIt() {
            log.debug("expireEvaluation");
        }
    };

    // SA FSM related
    private StateMachine<FSMState, FSMEvent> agentFSM;
    /**
     * Rebuilt on every call to init(FSMState), together with a new agentFSM.
     */
    private StateMachineConfig<FSMState, FSMEvent> fsmConfig;
    public SmartAgentRequestHandler smartAgentRequestHandler;
    /**
     * The same TestInfo object held by the request handler's TechSupportInfo. Actions write to it,
     * and fireEvent persists it after each event.
     */
    private  TestInfo testInfo;

    // Job
    private ScheduledJobManager scheduledJobManager;

    public AgentStateMachine(SmartAgentRequestHandler smartAgentRequestHandler) {
        this.smartAgentRequestHandler = smartAgentRequestHandler;
        this.testInfo = smartAgentRequestHandler.getTechSupportInfo().getTestInfo();
        // The job manager receives this instance, and the entry and exit actions rely on it to
        // schedule and stop jobs.
        this.scheduledJobManager = new ScheduledJobManager(smartAgentRequestHandler, this);
    }

    /**
     * Builds the machine first and then schedules jobs. A disabled agent and a PLR agent get the
     * state but no jobs.
     */
    void init(TechSupportInfo.SmartAgentState saState, boolean inEval, long evalRemaining) {
        // initialize FSM state
        init(toFSMState(saState, inEval, evalRemaining));

        if(!testInfo.isEnabled()) {
            return;
        }

        if(testInfo.isPlrEnabled()) {
            // no job scheduling needed since it is PLR
            return;
        }

        // schedule recurrent Auth Renewal/ID Cert Renew jobs
        startScheduledJobs(saState);
    }

    // initialize fsmConfig, agentFSM with initial state
    void init(FSMState initialState) {
        // set up a state machine configuration for initial state
        fsmConfig = new StateMachineConfig<FSMState, FSMEvent>();

        // FSMEvent, transition to FSMState;
        fsmConfig.configure(FSMState.UNCONFIGURED)
                .onEntry(unconfiguredStateEntryAction)
                .permit(FSMEvent.ENABLE, FSMState.UNIDENTIFIED);

        // Reentry on ENTITLEMENT_EVAL or EVAL_EXPIRE runs the exit action and then the entry
        // action. This stops the eval job, stops all jobs and requests the entitlements again.
        fsmConfig.configure(FSMState.UNIDENTIFIED)
                .onEntry(unidentifiedStateEntryAction)
                .onExit(unidentifiedStateExitAction)
                .permit(FSMEvent.REGISTER, FSMState.REGISTERED)
                .permit(FSMEvent.DISABLE, FSMState.UNCONFIGURED)
                .permitReentry(FSMEvent.ENTITLEMENT_EVAL)
                .permitReentry(FSMEvent.EVAL_EXPIRE);


        // AUTH_EXPIRE and NOT_AUTHORIZE are not permitted here, so fireEvent only logs them in
        // this state.
        fsmConfig.configure(FSMState.REGISTERED)
                .onEntry(registerStateEntryAction)
                .permit(FSMEvent.ENTITLEMENT_OK, FSMState.AUTHORIZED)
                .permit(FSMEvent.ENTITLEMENT_OOC, FSMState.OUT_OF_COMPLIANCE)
                .permit(FSMEvent.DEREGISTER, FSMState.UNIDENTIFIED)
                .permit(FSMEvent.IDCERT_EXPIRE, FSMState.UNIDENTIFIED)
                .permit(FSMEvent.DISABLE, FSMState.UNCONFIGURED)
                .permitReentry(FSMEvent.REGISTER);


        // NOT_AUTHORIZE is permitted only from AUTHORIZED, so AUTHORIZED is the only way into
        // NOT_AUTHORIZED.
        fsmConfig.configure(FSMState.AUTHORIZED)
                .onEntry(authStateEntryAction)
                .permit(FSMEvent.AUTH_EXPIRE, FSMState.AUTHORIZED_EXPIRED)
                .permit(FSMEvent.ENTITLEMENT_OOC, FSMState.OUT_OF_COMPLIANCE)
                .permit(FSMEvent.REGISTER, FSMState.REGISTERED)
                .permit(FSMEvent.DEREGISTER, FSMState.UNIDENTIFIED)
                .permit(FSMEvent.IDCERT_EXPIRE, FSMState.UNIDENTIFIED)
                .permit(FSMEvent.DISABLE, FSMState.UNCONFIGURED)
                .permit(FSMEvent.NOT_AUTHORIZE, FSMState.NOT_AUTHORIZED)
                .permitReentry(FSMEvent.ENTITLEMENT_OK);

        fsmConfig.configure(FSMState.OUT_OF_COMPLIANCE)
                .onEntry(oocStateEntryAction)
                .permit(FSMEvent.AUTH_EXPIRE, FSMState.AUTHORIZED_EXPIRED)
                .permit(FSMEvent.ENTITLEMENT_OK, FSMState.AUTHORIZED)
                .permit(FSMEvent.REGISTER, FSMState.REGISTERED)
                .permit(FSMEvent.DEREGISTER, FSMState.UNIDENTIFIED)
                .permit(FSMEvent.IDCERT_EXPIRE, FSMState.UNIDENTIFIED)
                .permit(FSMEvent.DISABLE, FSMState.UNCONFIGURED)
                .permitReentry(FSMEvent.ENTITLEMENT_OOC);

        // The entry action here only logs, so no renewal job is started when this state is
        // entered.
        fsmConfig.configure(FSMState.NOT_AUTHORIZED)
                .onEntry(naStateEntryAction)
                .permit(FSMEvent.AUTH_EXPIRE, FSMState.AUTHORIZED_EXPIRED)
                .permit(FSMEvent.ENTITLEMENT_OK, FSMState.AUTHORIZED)
                .permit(FSMEvent.REGISTER, FSMState.REGISTERED)
                .permit(FSMEvent.DEREGISTER, FSMState.UNIDENTIFIED)
                .permit(FSMEvent.IDCERT_EXPIRE, FSMState.UNIDENTIFIED)
                .permit(FSMEvent.DISABLE, FSMState.UNCONFIGURED)
                .permitReentry(FSMEvent.NOT_AUTHORIZE);

        // Reentry on AUTH_EXPIRE runs the whole expiry action again: notifications, event logs,
        // entitlement save and renewal scheduling.
        fsmConfig.configure(FSMState.AUTHORIZED_EXPIRED)
                .onEntry(authExpireStateEntryAction)
                .permit(FSMEvent.ENTITLEMENT_OK, FSMState.AUTHORIZED)
                .permit(FSMEvent.ENTITLEMENT_OOC, FSMState.OUT_OF_COMPLIANCE)
                .permit(FSMEvent.REGISTER, FSMState.REGISTERED)
                .permit(FSMEvent.DEREGISTER, FSMState.UNIDENTIFIED)
                .permit(FSMEvent.IDCERT_EXPIRE, FSMState.UNIDENTIFIED)
                .permit(FSMEvent.DISABLE, FSMState.UNCONFIGURED)
                .permitReentry(FSMEvent.AUTH_EXPIRE);

        // create new FSM
        agentFSM = new StateMachine<FSMState, FSMEvent>(initialState, fsmConfig);
    }

    // start different jobs based on initial state
    void startScheduledJobs(TechSupportInfo.SmartAgentState saState) {
        // The cases fall through on purpose. AUTHORIZED may schedule the poll job, then the auth
        // renewal, then the registration renewal. AUTHORIZED_EXPIRED and OUT_OF_COMPLIANCE get
        // both renewals. REGISTERED gets only the registration renewal.
        switch (saState) {
            case UNCONFIGURED:
            case UNIDENTIFIED:
                break;
            case AUTHORIZED:
                // The poll job resumes only with auto conversion on, a conversion status whose
                // text equals "WAITING FOR RESPONSE" ignoring case, and a nonzero poll id.
                if(testInfo.isAutoConversionEnabled() && "WAITING FOR RESPONSE".equalsIgnoreCase(testInfo.getConversionStatus().toString())
                        && testInfo.getPollId() != 0) {
                    scheduledJobManager.scheduleDLCPollJob(testInfo.getPollId(), false, true);
                }
            case AUTHORIZED_EXPIRED:
            case OUT_OF_COMPLIANCE:
                // Unlike the entry actions, which pass false, this passes the stored failure flag
                // on to the scheduler.
                scheduledJobManager.scheduleAuthRenewJob(testInfo.isAuthorizationFailed());
            case REGISTERED:
                scheduledJobManager.scheduleRegRenewJob(testInfo.isRegistrationFailed());
                break;
            case NOT_AUTHORIZED:
                break;
            default:
                break;
        }
    }

    TechSupportInfo.SmartAgentState getAgentState() {
        // agentFSM is null until init has run.
        return toSmartAgentState(this.agentFSM.getState());
    }

    public void fireEvent(FSMEvent event) {
        // can't fire event due to counter flow, just log the current state in this case
        if(agentFSM.canFire(event)) {
            agentFSM.fire(event);
        } else {
            log.error("unable to trigger " + event + " from state " + agentFSM.getState());
        }

        // persist state in techSupportInfo
        testInfo.setCurrentState(toSmartAgentState(agentFSM.getState()));
        // Persisting happens after the entry and exit actions have run, so the changes they made
        // to testInfo are saved as well.
        smartAgentRequestHandler.persistAgentInfo(testInfo);
    }

    // getter for agentFSM
    StateMachine<FSMState, FSMEvent> getAgentFSM() {
        return agentFSM;
    }

    // map of state between fsm and methods: same list, so direct mapping
    TechSupportInfo.SmartAgentState toSmartAgentState(FSMState fsmState) {
        TechSupportInfo.SmartAgentState agentState = TechSupportInfo.SmartAgentState.UNCONFIGURED;
        // A null machine state maps to UNCONFIGURED, as does any state without a case.
        if(fsmState == null) return agentState;
        switch (fsmState) {
            case AUTHORIZED:
                agentState = TechSupportInfo.SmartAgentState.AUTHORIZED;
                break;
            case AUTHORIZED_EXPIRED:
                agentState = TechSupportInfo.SmartAgentState.AUTHORIZED_EXPIRED;
                break;
            case UNIDENTIFIED:
                agentState = TechSupportInfo.SmartAgentState.UNIDENTIFIED;
                break;
            case OUT_OF_COMPLIANCE:
                agentState = TechSupportInfo.SmartAgentState.OUT_OF_COMPLIANCE;
                break;
            case REGISTERED:
                agentState = TechSupportInfo.SmartAgentState.REGISTERED;
                break;
            case UNCONFIGURED:
                agentState = TechSupportInfo.SmartAgentState.UNCONFIGURED;
                break;
            case NOT_AUTHORIZED:
                agentState = TechSupportInfo.SmartAgentState.NOT_AUTHORIZED;
                break;
            default:
                break;
        }
        return agentState;
    }

    // maps the persisted agent state to the FSM state; the evaluation arguments are not used
    FSMState toFSMState(TechSupportInfo.SmartAgentState saState, boolean inEval, long evalRemaining) {
        FSMState fsmState = FSMState.UNCONFIGURED;
        // A null persisted state starts the machine in UNCONFIGURED.
        if(saState == null) return fsmState;

        switch(saState) {
            case AUTHORIZED:
                fsmState = FSMState.AUTHORIZED;
                break;
            case AUTHORIZED_EXPIRED:
                fsmState = FSMState.AUTHORIZED_EXPIRED;
                break;
            case OUT_OF_COMPLIANCE:
                fsmState = FSMState.OUT_OF_COMPLIANCE;
                break;
            case REGISTERED:
                fsmState = FSMState.REGISTERED;
                break;
            case UNCONFIGURED:
                fsmState = FSMState.UNCONFIGURED;
                break;
            case UNIDENTIFIED:
                fsmState = FSMState.UNIDENTIFIED;
                break;
            case NOT_AUTHORIZED:
                fsmState = FSMState.NOT_AUTHORIZED;
                break;
            default:
                break;
        }

        return fsmState;
    }

    public ScheduledJobManager getScheduledJobManager() {
        return scheduledJobManager;
    }
}
