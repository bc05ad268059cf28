package com.cisco.nesla.agent.impl;

import com.cisco.elo.common.model.lic.AgentActions;
import com.cisco.elo.common.model.lic.AuthResponse;
import com.cisco.elo.common.model.lic.EntitlementUsageData;
import com.cisco.elo.common.model.lic.ExportAuthResponse;
import com.cisco.elo.common.model.lic.ExportAuthReturnResponse;
import com.cisco.elo.common.model.lic.ExportKey;
import com.cisco.elo.common.model.lic.ExportStatus;
import com.cisco.elo.common.model.lic.LicenseResponse;
import com.cisco.elo.common.model.lic.LicenseServiceResponse;
import com.cisco.elo.common.model.lic.PollResponse;
import com.cisco.elo.common.model.lic.RegisterResponse;
import com.cisco.elo.common.model.lic.RenewResponse;
import com.cisco.elo.common.model.lic.ReturnStatus;
import com.cisco.elo.common.model.lic.ReturnStatusList;
import com.cisco.elo.common.model.lic.SudiData;
import com.cisco.elo.common.model.lic.ThirdPartyKey;
import com.cisco.elo.common.model.lic.ThirdPartyKeysResponse;
import com.cisco.elo.common.model.rum.BulkRumAck;
import com.cisco.elo.common.model.rum.ReportStatus;
import com.cisco.elo.common.model.rum.RumAck;
import com.cisco.elo.common.model.rum.RumStatus;
import com.cisco.nesla.agent.Entitlement;
import com.cisco.nesla.agent.EntitlementNotification;
import com.cisco.nesla.agent.GlobalNotification;
import com.cisco.nesla.agent.ISmartAgentNotificationListener;
import com.cisco.nesla.agent.SmartAgentEventLog;
import com.cisco.nesla.agent.SmartAgentException;
import com.cisco.nesla.agent.SmartAgentNotification;
import com.cisco.nesla.agent.SmartAgentStatusCode;
import com.cisco.nesla.agent.TechSupportInfo;
import com.cisco.nesla.agent.TestInfo;
import com.cisco.nesla.agent.ThirdPartyKeysValue;
import com.cisco.nesla.agent.UDI;
import com.cisco.nesla.agent.impl.common.Constants;
import com.cisco.nesla.agent.impl.common.SyslogCode;
import com.cisco.nesla.agent.impl.common.Utility;
import com.cisco.nesla.agent.impl.exportcontrol.ExportKeyCache;
import com.cisco.nesla.agent.impl.manager.DataStoreManager;
import com.cisco.nesla.agent.impl.manager.EventLogManager;
import com.cisco.nesla.agent.impl.manager.ExportControlManager;
import com.cisco.nesla.agent.impl.manager.ScheduledJobManager;
import com.cisco.nesla.agent.impl.utility.RumReportCache;
import com.cisco.nesla.plugin.ICommunication;
import com.cisco.nesla.plugin.ICrypto;
import com.cisco.nesla.plugin.IPlatformDependent;
import com.cisco.nesla.plugin.IPlatformIndependent;

import java.security.PublicKey;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.quartz.JobKey;
import org.quartz.SchedulerException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Each instance is bound to one request handler and its tenant; the handlers here read and write
 * agent state through that handler's TestInfo, entitlement lists and managers, so they mutate
 * shared objects rather than returning new ones.
 */
public class AsyncResponseProcessor {
    private static final Logger log = LoggerFactory.getLogger(AsyncResponseProcessor.class.getName());

    // Status reported back from the License Service
    protected final String SUCCESS_STATUS = "OK";
    /**
     * Reply code asking for the request to be sent again later; the registration, authorization,
     * renew and deregister handlers react to it by scheduling a retry after
     * licResp.getRetryTimeSeconds().
     */
    protected final String OK_TRY_AGAIN_STATUS = "OK_TRY_AGAIN";
    /**
     * Same literal as SUCCESS_STATUS but compared against compliance-status fields by
     * mapComplianceStatus, not against reply status codes.
     */
    private final String IN_COMPLIANCE_STATUS = "OK";
    /**
     * Compliance status that mapComplianceStatus turns into InvalidTag; in processAUTH an
     * entitlement newly entering that mode makes the agent call renewAuth and stop handling the
     * reply.
     */
    private final String INVALID_TAG_STATUS = "INVALID_TAG";
    /**
     * Static and package-visible, unlike the other codes; a reply carrying it holds a PollResponse
     * and is handed to handleOkPollResponse, which schedules a later poll instead of finishing the
     * request.
     */
    final static String OK_POLL_STATUS = "OK_POLL";

    /**
     * Owner of the agent state used by every handler: TestInfo through getTechSupportInfo, the
     * entitlement and feature-entitlement lists, the export control, RUM and data store managers,
     * syslog and persistence.
     */
    protected SmartAgentRequestHandler smartAgentRequestHandler;
    protected ICommunication commImpl;
    protected IPlatformIndependent piImpl;
    protected IPlatformDependent pdImpl;
    protected ICrypto cryptoImpl;
    protected ISmartAgentNotificationListener agentListener;
    /**
     * Receives FSM events (REGISTER, ENTITLEMENT_OK, ENTITLEMENT_OOC, DEREGISTER) and supplies the
     * ScheduledJobManager through which every retry, renew, poll and RUM job here is scheduled.
     */
    protected AgentStateMachine stateMachine;
    protected EventLogManager eventLogManager;
    /**
     * Created on first use by getDlcResponseProcessor; stays null until a POLL or CONVERT reply
     * arrives.
     */
    protected DLCResponseProcessor dlcResponseProcessor;
    private DataStoreManager dsManager;
    /**
     * Copy of the handler's tenant id taken in the constructor; the multi-tenant entitlement saves
     * and the utility-stop event log use this copy, while most other calls ask the handler again
     * each time.
     */
    private String tenantContextId;

    /**
     * Stores the plugins and listener as given and pulls the event log manager, data store manager
     * and tenant id from the handler once, so the handler must already hold them when this is
     * constructed; later replacements on the handler are not seen by these fields.
     */
    public AsyncResponseProcessor (SmartAgentRequestHandler smartAgentRequestHandler,
                                   ICommunication commImpl,
                                   IPlatformIndependent piImpl,
                                   IPlatformDependent pdImpl,
                                   ICrypto cryptoImpl,
                                   ISmartAgentNotificationListener agentListener,
                                   AgentStateMachine stateMachine) {
        this.smartAgentRequestHandler = smartAgentRequestHandler;
        this.commImpl = commImpl;
        this.piImpl = piImpl;
        this.pdImpl = pdImpl;
        this.cryptoImpl = cryptoImpl;
        this.agentListener = agentListener;
        this.stateMachine = stateMachine;
        this.eventLogManager = smartAgentRequestHandler.getEventLogManager();
        this.dsManager = smartAgentRequestHandler.getDSManager();
        this.tenantContextId = smartAgentRequestHandler.getTenantContextId();

        // Trace output only; records which plugin implementations were wired in.
        log.trace("AsyncResponseProcessor: commImpl" + this.commImpl);
        log.trace("AsyncResponseProcessor: piImpl" + this.piImpl);
        log.trace("AsyncResponseProcessor: pdImpl" + this.pdImpl);
        log.trace("AsyncResponseProcessor: cryptoImpl" + this.cryptoImpl);
    }

    /**
     * Dispatches on messageType and returns the handler's result; a type not listed in the switch
     * reaches default and returns false without reading the body. Handlers may throw
     * SmartAgentException, which propagates to the caller unchanged.
     */
    public boolean process(ICommunication.MessageType messageType, String messageBody) throws SmartAgentException {
        log.debug("process MessageType: " + messageType);
        log.debug("process message body: " + messageBody);
        boolean status = false;

        switch (messageType) {
            case SmartAgentMessageACK:
                status = processACK(messageBody);
                break;

            case SmartAgentMessageAUTH:
                status = processAUTH(messageBody);
                break;

            case SmartAgentMessageReg:
                status = processREG(messageBody);
                break;

            case SmartAgentMessageRenew:
                status = processRENEW(messageBody);
                // Renew is the only case that schedules after its handler returns: the flag passed
                // is the inverse of the result, so a failed renew calls scheduleRegRenewJob(true)
                // and a success calls it with false. This also runs when processRENEW returned
                // early on a certificate failure.
                stateMachine.getScheduledJobManager().scheduleRegRenewJob(!status);
                break;

            case SmartAgentMessageUnReg:
                status = processDEREG(messageBody);
                break;

            case SmartAgentMessageCONVERT:
                status = processCONVERT(messageBody);
                break;

            case SmartAgentMessagePOLL:
                status = processPOLL(messageBody);
                break;

            case SmartAgentMessageRUM:
                status = processRUM(messageBody);
                break;
            case SmartAgentMessageBulkRUM:
            // The three bulk RUM variants share one reply shape and one handler.
            case SmartAgentMessageEmptyBulkRUM:
            case SmartAgentMessageVoluntaryBulkRUM:
                status = processBulkRUM(messageBody);
                break;
            case SmartAgentMessageRUMStatus:
                status = processRUMStatus(messageBody);

                break;
            case SmartAgentMessageExportAuthRequest:
                status = processExportAuthRequest(messageBody);
                break;
            case SmartAgentMessageExportAuthReturn:
                status = processExportAuthReturn(messageBody);
                break;
            case SmartAgentMessagePolling:
                status = processPollMessage(messageBody);
                break;
            default:
                break;
        }
        return status;
    }

    /**
     * Handles SmartAgentMessagePOLL by delegation; this is separate from processPollMessage, which
     * handles SmartAgentMessagePolling replies for export polls.
     */
    public boolean processPOLL(String messageBody) throws SmartAgentException {
        return getDlcResponseProcessor().processPOLL(messageBody);
    }

    public boolean processCONVERT(String messageBody) throws SmartAgentException {
        return getDlcResponseProcessor().processCONVERT(messageBody);
    }

    /**
     * Lazily creates the DLC processor on the first POLL or CONVERT reply and reuses it
     * afterwards; it is constructed with this instance.
     */
    private DLCResponseProcessor getDlcResponseProcessor(){
        if(dlcResponseProcessor==null){
            this.dlcResponseProcessor = new DLCResponseProcessor(this);
        }
        return this.dlcResponseProcessor;
    }

    /**
     * Handles a registration reply. On "OK" it validates the returned ID and signing certificates,
     * records the registration, reconciles each entitlement's export status with the
     * allowRestricted flag and notifies success; "OK_TRY_AGAIN" schedules a registration retry;
     * any other code records a failure. Returns true only for a validated "OK" reply, and no outer
     * signature is checked here.
     */
    public boolean processREG(String messageBody) throws SmartAgentException {
        LicenseServiceResponse lsResp = (LicenseServiceResponse) Utility.convertStrToJavaObj(messageBody, LicenseServiceResponse.class);
        String licRespStr = lsResp.getResponse();
        LicenseResponse licResp = (LicenseResponse) Utility.convertStrToJavaObj(licRespStr, LicenseResponse.class);
        String licRespDataStr = null;
        boolean status = false;
        HashMap<String, String> regStatus = new HashMap<>();
        // msgStatus is filled before branching so the register-status event log below always names
        // the server's code, e.g. "OK_TRY_AGAIN".
        regStatus.put("msgStatus", licResp.getStatusCode());

        // Exact, case-sensitive match; a code such as "ok" falls through to the failure branch.
        if (licResp.getStatusCode().equals(SUCCESS_STATUS)) {
            licRespDataStr = licResp.getResponseData();
            RegisterResponse regResp = (RegisterResponse) Utility.convertStrToJavaObj(licRespDataStr, RegisterResponse.class);

            // validate returned certs against the returned trust chain
            String[] additionalCerts = regResp.getAdditionalCerts();
            // Trust chain order is the sub-CA certificate first, then any additional certificates
            // in reply order; with two extras the array has three entries, and with none it holds
            // only the sub-CA.
            List <String> trustChainList = new ArrayList<>();
            trustChainList.add(regResp.getSubCaCert());
            if (additionalCerts != null) {
                for (String acStr : additionalCerts) {
                    trustChainList.add(acStr);
                }
            }

            String[] trustChain = trustChainList.toArray(new String[0]);
            // The ID certificate is checked first; if it fails, the signing certificate is never
            // checked.
            boolean valid = cryptoImpl.validateTrustChain(regResp.getIdCert(), trustChain, cryptoImpl.getPrivateKey());
            log.debug("validate ID cert result: " + valid);
            if (!valid) {
                GlobalNotification notification = new GlobalNotification(SmartAgentNotification.NotificationType.NotifyRegisterFailed,
                        SmartAgentStatusCode.NodeCertVerificationFailed,
                        SmartAgentStatusCode.NodeCertVerificationFailed.getMessage(),
                        Entitlement.EntitlementEnforceMode.NotApplicable,
                        false,
                        smartAgentRequestHandler.getTenantContextId());
                agentListener.onNotify(notification);
                smartAgentRequestHandler.sendSyslog(SyslogCode.AGENT_REG_FAILED,
                        SmartAgentStatusCode.NodeCertVerificationFailed.getMessage());
                // Returning here skips updateAgentInfo, the register-status event log and
                // persistAgentInfo at the end, so a certificate failure leaves TestInfo as it was.
                return false;
            }

            valid = cryptoImpl.validateTrustChain(regResp.getSigningCert(), trustChain, cryptoImpl.getPrivateKey());
            log.debug("validate signing cert result: " + valid);
            if (!valid) {
                GlobalNotification notification = new GlobalNotification(SmartAgentNotification.NotificationType.NotifyRegisterFailed,
                        SmartAgentStatusCode.SignCertVerificationFailed,
                        SmartAgentStatusCode.SignCertVerificationFailed.getMessage(),
                        Entitlement.EntitlementEnforceMode.NotApplicable,
                        false,
                        smartAgentRequestHandler.getTenantContextId());
                agentListener.onNotify(notification);
                smartAgentRequestHandler.sendSyslog(SyslogCode.AGENT_REG_FAILED,
                        SmartAgentStatusCode.SignCertVerificationFailed.getMessage());
                return false;
            }

            // update agent info from the registration response
            updateAgentInfo(regResp);

            // notification of export flag
            if (regResp.getAllowRestricted()) {
                // Sent only when the account allows restricted features; a false flag gets no
                // global export notification or syslog, though the event log just below still
                // records it.
                GlobalNotification expNotification = new GlobalNotification(SmartAgentNotification.NotificationType.NotifyExportControlled,
                        SmartAgentStatusCode.Success,
                        SmartAgentStatusCode.Success.getMessage(),
                        Entitlement.EntitlementEnforceMode.NotApplicable,
                        regResp.getAllowRestricted(),
                        smartAgentRequestHandler.getTenantContextId());
                agentListener.onNotify(expNotification);
                smartAgentRequestHandler.sendSyslog(SyslogCode.EXPORT_CONTROLLED,
                        regResp.getAllowRestricted());
            }

            // The export flag is logged on every successful registration, as "true" or "false".
            HashMap<String, String> eventDataMap = new HashMap<>();
            eventDataMap.put("exportAllowed", String.valueOf(regResp.getAllowRestricted()));
            eventLogManager.saveEventLog(SmartAgentEventLog.SAEVT_EXPORT_FLAG, eventDataMap, smartAgentRequestHandler.getTenantContextId());

            // notification of entitlement export restrictions
            Map<String, ExportKeyCache> expKeyCacheMap = smartAgentRequestHandler.getExportControlManager().getExportKeyCacheFromStore();
            // The entitlement list and the feature-entitlement list are walked as one list; this
            // combined list is also what the multi-tenant save below persists.
            List<Entitlement> entitlements = new ArrayList<>();

            entitlements.addAll(smartAgentRequestHandler.getEntitlementList());
            entitlements.addAll(smartAgentRequestHandler.getFeatureEntitlementList());

            // When export is allowed, only entitlements marked RESTRICTED_NOTALLOWED flip to
            // RESTRICTED_ALLOWED. When it is not, an entitlement marked RESTRICTED_ALLOWED is
            // demoted unless the export key cache already holds an authorization key for it on
            // this device, so a key obtained earlier keeps the entitlement allowed.
            for (Entitlement ent : entitlements) {
                if (regResp.getAllowRestricted()) {
                    if(TechSupportInfo.ExportStatus.RESTRICTED_NOTALLOWED.equals(ent.getExportStatus())) {
                        ent.setExportStatus(TechSupportInfo.ExportStatus.RESTRICTED_ALLOWED);

                        HashMap<String, String> tagEventDataMap = new HashMap<>();
                        tagEventDataMap.put("entitlementTag", ent.getEntitlementTag());
                        tagEventDataMap.put("count", String.valueOf(ent.getRequestedCount()));
                        tagEventDataMap.put("exportAllowed", "true");
                        eventLogManager.saveEventLog(SmartAgentEventLog.SAEVT_TAG_EXPORT, tagEventDataMap, smartAgentRequestHandler.getTenantContextId());
                    }
                } else {
                    // Cache entries are keyed as entitlement tag, a colon, then the device UDI's
                    // key string, the same form handleExportAuthRequestSuccess uses when storing
                    // keys; a null cache map counts as no key.
                    String mapKey = ent.getEntitlementTag() + ":" + pdImpl.getUDI().convertToKeyString();
                    ExportKeyCache exportKeyCache = expKeyCacheMap != null ? expKeyCacheMap.get(mapKey) : null;

                    if ( TechSupportInfo.ExportStatus.RESTRICTED_ALLOWED.equals(ent.getExportStatus()) &&
                            (exportKeyCache == null || exportKeyCache.getAuthorizationKey() == null)) {
                        ent.setExportStatus(TechSupportInfo.ExportStatus.RESTRICTED_NOTALLOWED);
                        // Only entitlements in use lose their enforce mode; a tag requested with
                        // count 0 keeps its mode and only changes export status.
                        if (ent.getRequestedCount() > 0) {
                            // if count > 0, set state to not authorized
                            ent.setEnforceMode(Entitlement.EntitlementEnforceMode.NotAuthorized);
                        }

                        HashMap<String,String> tagEventDataMap = new HashMap<>();
                        tagEventDataMap.put("entitlementTag", ent.getEntitlementTag());
                        tagEventDataMap.put("count", String.valueOf(ent.getRequestedCount()));
                        tagEventDataMap.put("exportAllowed", "false");
                        eventLogManager.saveEventLog(SmartAgentEventLog.SAEVT_TAG_EXPORT, tagEventDataMap, smartAgentRequestHandler.getTenantContextId());
                    }
                }

                // Every entitlement in the combined list gets an export notification, whether or
                // not its status changed, but only when it has its own listener.
                EntitlementNotification notification = new EntitlementNotification(SmartAgentNotification.NotificationType.NotifyExportControlled,
                        ent, Calendar.getInstance().getTime(), smartAgentRequestHandler.getTenantContextId());
                if (ent.getNotificationListener() != null) {
                    ent.getNotificationListener().onNotify(notification);
                }
            }

            // Only multi-tenant agents with a data store plugin save here; a save failure is
            // logged and sent to syslog but does not stop the success notification or change the
            // result.
            if(smartAgentRequestHandler.isMultiTenantAgent() && dsManager.getDSPlugin() != null) {
                try {
                    dsManager.saveEntitlementInfo(entitlements, tenantContextId);
                }catch (Exception e) {
                    log.error("Error: saveEntitlementInfo :" + e.getMessage());
                    smartAgentRequestHandler.sendSyslog(SyslogCode.DB_OPERATION_FAILURE, e.getMessage());
                }
            }

            // notify success and send syslog
            GlobalNotification regNotification = new GlobalNotification(SmartAgentNotification.NotificationType.NotifyRegisterSuccess,
                    SmartAgentStatusCode.Success,
                    SmartAgentStatusCode.Success.getMessage(),
                    Entitlement.EntitlementEnforceMode.NotApplicable,
                    false,
                    smartAgentRequestHandler.getTenantContextId());
            agentListener.onNotify(regNotification);
            smartAgentRequestHandler.sendSyslog(SyslogCode.AGENT_REG_SUCCESS);

            status = true;
        } else if (licResp.getStatusCode().equals(OK_TRY_AGAIN_STATUS)) {
            smartAgentRequestHandler.getTechSupportInfo().getTestInfo().setRegistrationFailed(true);
            smartAgentRequestHandler.getTechSupportInfo().getTestInfo().setRegistrationFailedReason(licResp.getStatusMessage());

            GlobalNotification notification = new GlobalNotification(SmartAgentNotification.NotificationType.NotifyRegisterFailed,
                    SmartAgentStatusCode.ErrorCommResponse, licResp.getStatusMessage(),
                    Entitlement.EntitlementEnforceMode.NotApplicable,
                    false,
                    smartAgentRequestHandler.getTenantContextId());
            agentListener.onNotify(notification);
            smartAgentRequestHandler.sendSyslog(SyslogCode.AGENT_REG_FAILED,
                    licResp.getStatusMessage());
            smartAgentRequestHandler.getTechSupportInfo().getTestInfo().setRegistrationAttempt(true);

            // retry the registration request at the time specified
            String nonce = licResp.getHeader().getNonce();
            // The retry reuses the ID token and force flag stored under the reply header's nonce,
            // so getRegData must still hold an entry for that nonce when this reply arrives.
            String idToken = smartAgentRequestHandler.getRegData().get(nonce).getIdToken();
            boolean force = smartAgentRequestHandler.getRegData().get(nonce).isForce();
            // The delay comes from the server and is narrowed to int seconds, e.g. 3600 schedules
            // the retry an hour out.
            int retrySeconds = (int) licResp.getRetryTimeSeconds();
            stateMachine.getScheduledJobManager().scheduleRegisterRetryJob(idToken, force, true, retrySeconds);
            // retrySeconds in the event log is read back from the job manager's event-log data
            // filled by the scheduling call just above, so that call must come first.
            regStatus.put("retrySeconds", stateMachine.getScheduledJobManager().getEventLogData().get("retrySeconds"));
            regStatus.put("error", licResp.getStatusMessage());

            status = false;
        } else {
            smartAgentRequestHandler.getTechSupportInfo().getTestInfo().setRegistrationFailed(true);
            smartAgentRequestHandler.getTechSupportInfo().getTestInfo().setRegistrationFailedReason(licResp.getStatusMessage());

            GlobalNotification notification = new GlobalNotification(SmartAgentNotification.NotificationType.NotifyRegisterFailed,
                    SmartAgentStatusCode.ErrorCommResponse,
                    licResp.getStatusMessage(),
                    Entitlement.EntitlementEnforceMode.NotApplicable,
                    false,
                    smartAgentRequestHandler.getTenantContextId());
            agentListener.onNotify(notification);
            smartAgentRequestHandler.sendSyslog(SyslogCode.AGENT_REG_FAILED,
                    licResp.getStatusMessage());
            regStatus.put("error", licResp.getStatusMessage());

            status = false;
        }

        // Reached by all three status branches but not by the certificate-failure returns; the
        // updated TestInfo, including registration fields or failure flags, is saved through the
        // handler.
        eventLogManager.saveEventLog(SmartAgentEventLog.SAEVT_REGISTER_STATUS, regStatus, smartAgentRequestHandler.getTenantContextId());
        smartAgentRequestHandler.persistAgentInfo(smartAgentRequestHandler.getTechSupportInfo().getTestInfo());
        return status;
    }

    /**
     * Handles the acknowledgement that completes registration. Only "OK" has an effect; any other
     * code returns false and changes nothing, including TestInfo.
     */
    public boolean processACK(String messageBody) throws SmartAgentException {
        LicenseServiceResponse lsResp = (LicenseServiceResponse) Utility.convertStrToJavaObj(messageBody, LicenseServiceResponse.class);
        String licRespStr = lsResp.getResponse();
        LicenseResponse licResp = (LicenseResponse) Utility.convertStrToJavaObj(licRespStr, LicenseResponse.class);
        boolean status = false;

        if (licResp.getStatusCode().equals(SUCCESS_STATUS)) {
            status = true;
            smartAgentRequestHandler.getTechSupportInfo().getTestInfo().setRegistrationAttempt(false);

            // update current state
            if (stateMachine.getAgentState() == TechSupportInfo.SmartAgentState.UNIDENTIFIED) {
                // A first registration moves the state machine out of UNIDENTIFIED with REGISTER;
                // an agent already past that state instead has its registration retry job stopped
                // and the regular renew job scheduled.
                stateMachine.fireEvent(AgentStateMachine.FSMEvent.REGISTER);
            } else {
                stateMachine.getScheduledJobManager().stopRegisterRetryJob();
                // schedule renew timing
                stateMachine.getScheduledJobManager().scheduleRegRenewJob(false);
            }
            // The PLR authorization code is cleared on every successful acknowledgement, before
            // TestInfo is persisted.
            smartAgentRequestHandler.getTechSupportInfo().getTestInfo().setPlrAuthorizationCode(null);

            // persist agent state
            smartAgentRequestHandler.persistAgentInfo(smartAgentRequestHandler.getTechSupportInfo().getTestInfo());
        }
        return status;
    }

    /**
     * Handles an authorization reply. The outer signature must be present: without one the failure
     * is logged and SmartAgentException is thrown, while a present but invalid signature only
     * notifies and returns false. On "OK" it updates overall and per-entitlement enforcement,
     * subscriptions and utility reporting.
     */
    public boolean processAUTH(String messageBody) throws SmartAgentException {
        LicenseServiceResponse lsResp = (LicenseServiceResponse) Utility.convertStrToJavaObj(messageBody, LicenseServiceResponse.class);
        String licRespStr = lsResp.getResponse();
        HashMap<String, String> authStatus = new HashMap<>();

        if ((lsResp.getSignature() != null) && (lsResp.getSignature().getValue() != null)) {
            // verify signature
            PublicKey pk = null;

            if (smartAgentRequestHandler.getSigningCertificate() != null) {
                // pk stays null when no signing certificate is stored; validateSignature still
                // receives it and its result alone decides the branch.
                pk = smartAgentRequestHandler.getSigningCertificate().getPublicKey();
            }

            String sig = lsResp.getSignature().getValue();
            boolean valid = cryptoImpl.validateSignature(pk, licRespStr, sig);
            if (!valid) {
                GlobalNotification notification = new GlobalNotification(SmartAgentNotification.NotificationType.NotifyAuthRenewFailure,
                        SmartAgentStatusCode.VerifySignatureFailed,
                        SmartAgentStatusCode.VerifySignatureFailed.getMessage(),
                        Entitlement.EntitlementEnforceMode.NotApplicable,
                        false,
                        smartAgentRequestHandler.getTenantContextId());
                agentListener.onNotify(notification);
                smartAgentRequestHandler.sendSyslog(SyslogCode.AUTH_RENEW_FAILED, SmartAgentStatusCode.VerifySignatureFailed.getMessage());
                authStatus.put("msgStatus", "FAILED");
                authStatus.put("error", SmartAgentStatusCode.VerifySignatureFailed.getMessage());
                eventLogManager.saveEventLog(SmartAgentEventLog.SAEVT_AUTH_RENEW_STATUS, authStatus, smartAgentRequestHandler.getTenantContextId());
                return false;
            }

            // The inner response is parsed only after the signature over its raw string has been
            // checked.
            LicenseResponse licResp = (LicenseResponse) Utility.convertStrToJavaObj(licRespStr, LicenseResponse.class);
            String licRespDataStr = null;
            boolean status = false;

            authStatus.put("msgStatus", licResp.getStatusCode());
            if (licResp.getStatusCode().equals(SUCCESS_STATUS)) {
                licRespDataStr = licResp.getResponseData();
                AuthResponse authResp = (AuthResponse) Utility.convertStrToJavaObj(licRespDataStr, AuthResponse.class);
                // A missing auth payload returns false without notification or event log.
                if (authResp == null) {
                    return false;
                }

                // Fires ENTITLEMENT_OK or ENTITLEMENT_OOC on the state machine and sets the
                // authorization dates before any entitlement is touched.
                updateAgentInfo(authResp);
                // Entitlements requested with count 0 are reset to Init on every successful reply;
                // only the main entitlement list is reset, not the feature-entitlement list.
                for(Entitlement ent : smartAgentRequestHandler.getEntitlementList()) {
                    if(ent.getRequestedCount() == 0) {
                        ent.setEnforceMode(Entitlement.EntitlementEnforceMode.Init);
                    }
                }

                // implement check based on messages
                if (authResp.getMessages() == null || authResp.getMessages().length == 0) {
                    // send notification, overall enforcement mode
                    GlobalNotification notification = new GlobalNotification(SmartAgentNotification.NotificationType.NotifyEnforcementMode,
                            SmartAgentStatusCode.Success,
                            SmartAgentStatusCode.Success.getMessage(),
                            mapComplianceStatus(authResp.getComplianceStatus()),
                            false,
                            smartAgentRequestHandler.getTenantContextId());
                    agentListener.onNotify(notification);
                    // The syslog choice reuses mapComplianceStatus, so INVALID_TAG and any unknown
                    // status both log as out of compliance.
                    if (mapComplianceStatus(authResp.getComplianceStatus()) == Entitlement.EntitlementEnforceMode.InCompliance) {
                        smartAgentRequestHandler.sendSyslog(SyslogCode.IN_COMPLIANCE);
                    } else {
                        smartAgentRequestHandler.sendSyslog(SyslogCode.OUT_OF_COMPLIANCE);
                    }
                } else {
                    // prep for each entitlement and send notification for each entitlement
                    for (EntitlementUsageData eud : authResp.getMessages()) {
                        // Usage messages are matched by name against the main entitlement list
                        // only; a message for an unknown name is skipped.
                        Entitlement ent = Utility.getEntitlementByName(eud.getName(), smartAgentRequestHandler.getEntitlementList());
                        if (ent != null) {
                            Entitlement.EntitlementEnforceMode oldMode = ent.getEnforceMode();
                            ent.setDescription(eud.getDescription());
                            ent.setDisplayName(eud.getDisplayName());
                            ent.setEnforceMode(mapComplianceStatus(eud.getComplianceStatus()));
                            ent.setVendor(eud.getVendorString());
                            // Expiry and requested dates come from the reply as a whole, so every
                            // matched entitlement gets the same pair of dates.
                            ent.setExpiryDate(new Date(authResp.getExpiryDate()));
                            ent.setRequestedDate(new Date(authResp.getStartDate()));

                            // if mode changed, notification
                            if (oldMode != ent.getEnforceMode()) {
                                // Runs only when the mapped mode differs from the mode held before
                                // this reply, so a repeated InCompliance reply sends no
                                // notification, event or syslog.
                                EntitlementNotification notification = new EntitlementNotification(SmartAgentNotification.NotificationType.NotifyEnforcementMode,
                                        ent, Calendar.getInstance().getTime(), smartAgentRequestHandler.getTenantContextId());
                                if (ent.getNotificationListener() != null) {
                                    ent.getNotificationListener().onNotify(notification);
                                }

                                HashMap<String, String> addlData = new HashMap<>();
                                addlData.put("entitlementTag", ent.getEntitlementTag());
                                addlData.put("count", String.valueOf(ent.getRequestedCount()));

                                if (ent.getEnforceMode() == Entitlement.EntitlementEnforceMode.InCompliance) {
                                    eventLogManager.saveEventLog(SmartAgentEventLog.SAEVT_TAG_AUTHORIZED, addlData, smartAgentRequestHandler.getTenantContextId());
                                    smartAgentRequestHandler.sendSyslog(SyslogCode.ENTITLEMENT_RENEW_SUCCESS);
                                } else if (ent.getEnforceMode() == Entitlement.EntitlementEnforceMode.InvalidTag) {
                                    eventLogManager.saveEventLog(SmartAgentEventLog.SAEVT_TAG_INVALID, addlData, smartAgentRequestHandler.getTenantContextId());
                                    smartAgentRequestHandler.sendSyslog(SyslogCode.ENTITLEMENT_RENEW_FAILED, ent.getEnforceMode());
                                    // An InvalidTag mode triggers renewAuth and returns false at
                                    // once: later messages, subscriptions for this entitlement,
                                    // the success notification, the multi-tenant save and the
                                    // auth-renew event log are all skipped for this reply.
                                    smartAgentRequestHandler.renewAuth();
                                    return false;
                                } else if (ent.getEnforceMode() == Entitlement.EntitlementEnforceMode.OutOfCompliance) {
                                    eventLogManager.saveEventLog(SmartAgentEventLog.SAEVT_TAG_OOC, addlData, smartAgentRequestHandler.getTenantContextId());
                                    smartAgentRequestHandler.sendSyslog(SyslogCode.ENTITLEMENT_RENEW_FAILED, ent.getEnforceMode());
                                }
                            }

                            // Whether a subscription existed is captured before setSubscription
                            // overwrites it, so updateUtilityInfo can tell a newly added
                            // subscription from a removed one.
                            boolean entHadSubscription = false;
                            if(ent.getSubscription()!=null){
                                entHadSubscription = true;
                            }

                            ent.setSubscription(eud.getSubscription());
                            log.debug("MSLA: Subscription recieved from backend: "+eud.getSubscription() +" for Ent Tag: "+ent.getEntitlementTag());
                            ent.setIntervals(eud.getIntervals());
                            // Runs for every matched entitlement, whether or not its mode changed.
                            updateUtilityInfo(ent, entHadSubscription);
                        }
                    }
                }

                // Reached after the message loop unless an InvalidTag entitlement returned early.
                GlobalNotification notification = new GlobalNotification(
                        SmartAgentNotification.NotificationType.NotifyAuthRenewSuccess,
                        SmartAgentStatusCode.Success,
                        SmartAgentStatusCode.Success.getMessage(),
                        Entitlement.EntitlementEnforceMode.NotApplicable,
                        false,
                        smartAgentRequestHandler.getTenantContextId());
                agentListener.onNotify(notification);
                smartAgentRequestHandler.sendSyslog(SyslogCode.AUTH_RENEW_SUCCESS,
                        SmartAgentStatusCode.Success.getMessage());

                // Saves the main entitlement list only, and only for multi-tenant agents with a
                // data store plugin; failures are logged and sent to syslog without changing the
                // result.
                if(smartAgentRequestHandler.isMultiTenantAgent() && dsManager.getDSPlugin() != null) {
                    try {
                        dsManager.saveEntitlementInfo(smartAgentRequestHandler.getEntitlementList(), tenantContextId);
                    }catch (Exception e) {
                        log.error("Error: saveEntitlementInfo :" + e.getMessage());
                        smartAgentRequestHandler.sendSyslog(SyslogCode.DB_OPERATION_FAILURE, e.getMessage());
                    }
                }

                status = true;
            } else if (licResp.getStatusCode().equals(OK_TRY_AGAIN_STATUS)) {
                // Marks authorization failed in TestInfo and persists it through the state
                // machine's handler reference before scheduling a retry after the server's delay.
                updateAgentInfo("ENTITLEMENT", licResp.getStatusCode(), licResp.getStatusMessage());

                GlobalNotification notification = new GlobalNotification(SmartAgentNotification.NotificationType.NotifyAuthRenewFailure,
                        SmartAgentStatusCode.ErrorCommResponse, licResp.getStatusMessage(),
                        Entitlement.EntitlementEnforceMode.NotApplicable,
                        false,
                        smartAgentRequestHandler.getTenantContextId());
                agentListener.onNotify(notification);
                smartAgentRequestHandler.sendSyslog(SyslogCode.AUTH_RENEW_FAILED, licResp.getStatusMessage());

                // retry the auth/renew request at the time specified
                int retrySeconds = (int) licResp.getRetryTimeSeconds();
                stateMachine.getScheduledJobManager().scheduleAuthRenewRetryJob(true, retrySeconds);
                // Read back after scheduling, as in processREG, so the scheduled delay appears in
                // the event log.
                authStatus.put("retrySeconds", stateMachine.getScheduledJobManager().getEventLogData().get("retrySeconds"));
                authStatus.put("error", licResp.getStatusMessage());

                status = false;
            } else {
                // Other codes mark authorization failed, but no retry is scheduled here.
                updateAgentInfo("ENTITLEMENT", licResp.getStatusCode(), licResp.getStatusMessage());

                GlobalNotification notification = new GlobalNotification(SmartAgentNotification.NotificationType.NotifyAuthRenewFailure,
                        SmartAgentStatusCode.ErrorCommResponse, licResp.getStatusMessage(),
                        Entitlement.EntitlementEnforceMode.NotApplicable,
                        false,
                        smartAgentRequestHandler.getTenantContextId());
                agentListener.onNotify(notification);
                smartAgentRequestHandler.sendSyslog(SyslogCode.AUTH_RENEW_FAILED, licResp.getStatusMessage());
                authStatus.put("error", licResp.getStatusMessage());

                status = false;
            }

            // Saved for the OK, retry and failure branches; the early returns above leave this
            // event out.
            eventLogManager.saveEventLog(SmartAgentEventLog.SAEVT_AUTH_RENEW_STATUS, authStatus, smartAgentRequestHandler.getTenantContextId());
            return status;
        }
        // Reached only when the reply carries no signature value; the failure is logged as a
        // verification failure and thrown rather than returned.
        authStatus.put("msgStatus", "FAILED");
        authStatus.put("error", SmartAgentStatusCode.VerifySignatureFailed.getMessage());
        eventLogManager.saveEventLog(SmartAgentEventLog.SAEVT_AUTH_RENEW_STATUS, authStatus, smartAgentRequestHandler.getTenantContextId());
        throw new SmartAgentException(SmartAgentStatusCode.VerifySignatureFailed);
    }

    /**
     * Starts or stops usage (RUM) reporting for one entitlement after an auth reply. If utility is
     * allowed for the tag, usage is logged each time, and the first time a subscription appears
     * the RUM job is scheduled when none exists yet. If utility is not allowed but a subscription
     * existed before, reporting is wound down and the RUM job is stopped once no entitlement has a
     * subscription.
     */
    private void updateUtilityInfo(Entitlement ent, boolean entHadSubscription) throws SmartAgentException{
        if(smartAgentRequestHandler.getRumManager().isUtilityAllowed(ent.getEntitlementTag())) {
            smartAgentRequestHandler.getRumManager().logEntitlementUsage(ent.getEntitlementTag(),ent.getRequestedCount());
            if(!entHadSubscription) {
                // A new subscription still gets a RUM job when transport is not HTTP or the HTTP
                // URL is empty; the only effect of this check is a UTILITY_HTTP syslog warning.
                if (!smartAgentRequestHandler.getTechSupportInfo().getTestInfo().getTransportMode().equals(TechSupportInfo.TransportMode.TransportHTTP)
                        || smartAgentRequestHandler.getTechSupportInfo().getTestInfo().getHttpURL().isEmpty()) {
                    smartAgentRequestHandler.sendSyslog(SyslogCode.UTILITY_HTTP);
                    log.debug("MSLA: Subscription added however transport not set.");
                }
                String tenantContextId = this.smartAgentRequestHandler.getTenantContextId();
                // The job key uses the RUM_REPORT job type as name and the tenant id as group; the
                // start event and scheduling happen only when checkExists finds no job under that
                // name and group.
                JobKey jobKey = new JobKey(ScheduledJobManager.ScheduledJobType.RUM_REPORT.toString(), tenantContextId);
                try {
                    if (!smartAgentRequestHandler.getScheduler().checkExists(jobKey)) {
                        eventLogManager.saveEventLog(SmartAgentEventLog.SAEVT_UTILITY_REPORT_START, null, tenantContextId);
                        stateMachine.getScheduledJobManager().scheduleRumJob();
                    }
                } catch (SchedulerException e) {
                    // A scheduler lookup failure is only logged; no job is scheduled for this
                    // reply.
                    log.error("Exception: "+e.getMessage());
                }
            }
        } else if(entHadSubscription) {
            // Stop path: a final bulk report is sent and RUM status polled before deciding whether
            // the job can stop.
            log.debug("MSLA: Subscription is removed OR utility is disabled.");
            eventLogManager.saveEventLog(SmartAgentEventLog.SAEVT_UTILITY_REPORT_STOP, null, this.tenantContextId);
            smartAgentRequestHandler.sendSyslog(SyslogCode.UTILITY_STOPPED,ent.getEntitlementTag());
            smartAgentRequestHandler.sendBulkRumReport(false);
            smartAgentRequestHandler.pollRumStatus();
            // Only the main entitlement list is scanned; if any entitlement in it still has a
            // subscription the RUM job keeps running.
            boolean hasSubscription = false;
            List<Entitlement> entitlementList = smartAgentRequestHandler.getEntitlementList();
            for(Entitlement entitlement : entitlementList){
                if(entitlement.getSubscription()!=null){
                    hasSubscription = true;
                    break;
                }
            }
            if(!hasSubscription) {
                log.debug("MSLA: All subscriptions removed..Stopping Rum Job.");
                stateMachine.getScheduledJobManager().stopRumScheduledJob();
            }
        }
    }


    /**
     * Handles the reply to an export authorization key request; the inner response is parsed
     * before the signature is checked. After a valid signature and nonce, "OK" stores returned
     * keys, "OK_POLL" schedules a poll and any other code reports failure for each pending
     * request; the pending list is then cleared and TestInfo persisted. A missing signature throws
     * SmartAgentException.
     */
    public boolean processExportAuthRequest(String messageBody) throws SmartAgentException {
        log.debug("Processing export authorization response: " + messageBody);
        LicenseServiceResponse lsResp = (LicenseServiceResponse) Utility.convertStrToJavaObj(messageBody, LicenseServiceResponse.class);
        String licRespStr = lsResp.getResponse();
        LicenseResponse licResp = (LicenseResponse) Utility.convertStrToJavaObj(licRespStr, LicenseResponse.class);

        if ((lsResp.getSignature() != null) && (lsResp.getSignature().getValue() != null)) {
            PublicKey pk = null;
            if (smartAgentRequestHandler.getSigningCertificate() != null) {
                pk = smartAgentRequestHandler.getSigningCertificate().getPublicKey();
            }

            String sig = lsResp.getSignature().getValue();
            boolean valid = cryptoImpl.validateSignature(pk, licRespStr, sig);
            if (!valid) {
                GlobalNotification notification = new GlobalNotification(SmartAgentNotification.NotificationType.NotifyExportRequestFailure,
                        SmartAgentStatusCode.VerifySignatureFailed,
                        SmartAgentStatusCode.VerifySignatureFailed.getMessage(),
                        Entitlement.EntitlementEnforceMode.NotApplicable,
                        false,
                        smartAgentRequestHandler.getTenantContextId());
                agentListener.onNotify(notification);
                return false;
            }

            // check to see if the nonce match
            ExportAuthMessageParam exportAuthMessageParam =
                    smartAgentRequestHandler.getExportControlManager().getExportAuthRequestList().get(0);
            // Only the first pending request's nonce is compared with the reply header; get(0)
            // needs at least one pending request, and a null first entry skips the check.
            if (exportAuthMessageParam != null) {
                if (!exportAuthMessageParam.getNonce().equals(licResp.getHeader().getNonce())) {
                    log.error("Export authorization key request & response nonce mismatch");
                    GlobalNotification notification = new GlobalNotification(SmartAgentNotification.NotificationType.NotifyExportRequestFailure,
                            SmartAgentStatusCode.ErrorMatchNonce,
                            SmartAgentStatusCode.ErrorMatchNonce.getMessage(),
                            Entitlement.EntitlementEnforceMode.NotApplicable,
                            false,
                            smartAgentRequestHandler.getTenantContextId());
                    agentListener.onNotify(notification);
                    // Early returns on signature or nonce failure leave the pending request list
                    // in place and TestInfo unpersisted.
                    return false;
                }
            }

            // One event map is shared by every event-log entry below; keys such as error,
            // entitlementTag and udi are overwritten on each pass, so each saved entry reflects
            // the current request and device.
            HashMap<String, String> eventDataMap = new HashMap<>();
            eventDataMap.put("msgStatus", licResp.getStatusCode());
            boolean status = false;
            if (licResp.getStatusCode().equals(SUCCESS_STATUS)) {
                eventLogManager.saveEventLog(SmartAgentEventLog.SAEVT_EXPORT_KEY_REQUEST_STATUS, eventDataMap, smartAgentRequestHandler.getTenantContextId());
                // The status event is saved before the payload is handled, so it is recorded even
                // if key handling throws.
                status = handleExportAuthRequestSuccess(licResp);
            } else if (licResp.getStatusCode().equals(OK_POLL_STATUS)) {
                eventLogManager.saveEventLog(SmartAgentEventLog.SAEVT_EXPORT_KEY_REQUEST_STATUS, eventDataMap, smartAgentRequestHandler.getTenantContextId());
                status = handleOkPollResponse(licResp);
            } else {
                // Failure sets TestInfo's export-auth status to FAILED with the server message and
                // persists it, then each pending request is reported individually.
                updateAgentInfo("EXPORT_AUTH", licResp.getStatusCode(), licResp.getStatusMessage());

                for (ExportAuthMessageParam expAuthRequestParam : smartAgentRequestHandler.getExportControlManager().getExportAuthRequestList()) {
                    // notify entitlement that export auth request failed
                    String featureName = expAuthRequestParam.getFeatureName();

                    Entitlement ent = Utility.getEntitlementByFeatureName(featureName, smartAgentRequestHandler.getEntitlementList());
                    // Feature names are looked up in the main entitlement list first, then in the
                    // feature-entitlement list.
                    ent = ent == null ? Utility.getEntitlementByFeatureName(featureName, smartAgentRequestHandler.getFeatureEntitlementList()) : ent;

                    if (ent != null) {
                        EntitlementNotification notification = new EntitlementNotification(SmartAgentNotification.NotificationType.NotifyExportRequestFailure,
                                ent, Calendar.getInstance().getTime(), smartAgentRequestHandler.getTenantContextId());
                        if (ent.getNotificationListener() != null) {
                            ent.getNotificationListener().onNotify(notification);
                        }
                    }

                    // log to syslog
                    smartAgentRequestHandler.sendSyslog(SyslogCode.EXPORT_REQUEST_FAILURE,
                            featureName, licResp.getStatusMessage());
                    eventDataMap.put("error", licResp.getStatusMessage());
                    // The entitlement tag comes from the export control manager's feature mapping,
                    // not from the entitlement found above, so it is recorded even when no
                    // entitlement matched.
                    eventDataMap.put("entitlementTag", smartAgentRequestHandler.getExportControlManager().getEntitlementTagForFeature(featureName));

                    // log to event log
                    if ("local".equalsIgnoreCase(expAuthRequestParam.getDevice())) {
                        // Event entries depend on the request's device: "local" saves one entry
                        // with the event log manager's UDI, "all" saves one per platform UDI, and
                        // any other value saves nothing.
                        eventDataMap.put("udi", eventLogManager.getUDI());
                        eventLogManager.saveEventLog(SmartAgentEventLog.SAEVT_EXPORT_KEY_REQUEST_STATUS, eventDataMap, smartAgentRequestHandler.getTenantContextId());
                    } else if ("all".equalsIgnoreCase(expAuthRequestParam.getDevice())) {
                        List<UDI> udiList = new ArrayList<>();
                        // A null or empty UDI list falls back to the single platform UDI, so "all"
                        // saves at least one entry.
                        if (pdImpl.getUDIList() != null && !pdImpl.getUDIList().isEmpty()) {
                            udiList.addAll(pdImpl.getUDIList());
                        } else {
                            udiList.add(pdImpl.getUDI());
                        }
                        for (UDI udi : udiList) {
                            eventDataMap.put("udi", eventLogManager.buildUDI(udi));
                            eventLogManager.saveEventLog(SmartAgentEventLog.SAEVT_EXPORT_KEY_REQUEST_STATUS, eventDataMap, smartAgentRequestHandler.getTenantContextId());
                        }
                    }
                }
                status = false;
            }

            // clear request list
            smartAgentRequestHandler.getExportControlManager().clearExportAuthRequestList();

            // persist agent state
            smartAgentRequestHandler.persistAgentInfo(smartAgentRequestHandler.getTechSupportInfo().getTestInfo());

            // The pending list was cleared for OK, OK_POLL and failure alike, so a later poll
            // reply is matched by the poll entry's nonce in processPollMessage, not by this list.
            return status;
        }

        // Thrown when the reply has no signature value; an invalid signature instead notifies and
        // returns false.
        throw new SmartAgentException(SmartAgentStatusCode.VerifySignatureFailed);
    }

    private boolean handleExportAuthRequestSuccess(LicenseResponse licResp) throws SmartAgentException {
        log.debug("handleExportAuthRequestSuccess: " + licResp);
        boolean status = false;
        String licRespDataStr = licResp.getResponseData();
        ExportAuthResponse expAuthResp = (ExportAuthResponse)
                Utility.convertStrToJavaObj(licRespDataStr, ExportAuthResponse.class);
        if (expAuthResp == null) return status;

        // Marks TestInfo's export-auth request status SUCCEEDED before any key is checked.
        updateAgentInfo(expAuthResp);

        boolean isVaildAuthKeyFound = false;
        for (ExportStatus expStatus : expAuthResp.getExportStatusArray()) {
            String entitlementTag = expStatus.getEntitlementTag();
            String featureName = smartAgentRequestHandler.getExportControlManager().
                    getFeatureForEntitlementTag(entitlementTag);
            HashMap<String, String> eventDataMap = new HashMap<>();
            eventDataMap.put("entitlementTag", entitlementTag);
            eventDataMap.put("exportStatus", expStatus.getStatus());
            // The status match ignores case; any other status only logs and sends a syslog with
            // the server's message.
            if (expStatus.getStatus().equalsIgnoreCase("AUTHORIZED")) {
                ExportKey[] exportKeyArray = expStatus.getExportKeyArray();
                for (ExportKey exportKey : exportKeyArray) {
                    // check SUDI and validate export key
                    SudiData sudi = exportKey.getSudi();
                    // Each key carries its own SUDI, so one AUTHORIZED status can hold keys for
                    // several devices.
                    UDI udi = smartAgentRequestHandler.getExportControlManager().convertSudiDataToUdi(sudi);
                    eventDataMap.put("udi", eventLogManager.getUDI());
                    String expAuthKey = exportKey.getAuthorizationKey();
                    if (smartAgentRequestHandler.getExportControlManager().validateAuthorizationKey(expAuthKey, udi)) {
                        isVaildAuthKeyFound = true;
                        // store export key
                        String mapKey = entitlementTag + ":" + udi.convertToKeyString();
                        // The map is fetched again for each valid key, the key is put under
                        // mapKey, and the whole map is handed back to storeExportKey.
                        Map<String, ExportKeyCache> expKeyCacheMap =
                                smartAgentRequestHandler.getExportControlManager().getExportKeyCacheFromStore();

                        ExportKeyCache exportKeyCache = null;
                        // With no stored map a new map and entry are created; an existing entry
                        // only has its authorization key replaced, keeping its other fields such
                        // as a return key.
                        if (expKeyCacheMap != null) {
                            exportKeyCache = expKeyCacheMap.get(mapKey);
                        } else {
                            expKeyCacheMap = new HashMap<>();
                            exportKeyCache = new ExportKeyCache();
                        }

                        if (exportKeyCache != null) {
                            exportKeyCache.setAuthorizationKey(expAuthKey);
                        } else {
                            exportKeyCache = new ExportKeyCache();
                            exportKeyCache.setAuthorizationKey(expAuthKey);
                        }
                        expKeyCacheMap.put(mapKey, exportKeyCache);
                        smartAgentRequestHandler.getExportControlManager().storeExportKey(expKeyCacheMap);
                        // Records the UDI key string under the feature name in TestInfo's
                        // features-authorized map.
                        smartAgentRequestHandler.getTechSupportInfo().getTestInfo().addValueToMapSet(featureName,
                                udi.convertToKeyString(),
                                smartAgentRequestHandler.getTechSupportInfo().getTestInfo().getFeaturesAuthorizedMap());
                    } else {
                        log.error("Failed to validate Authorization Key");
                        smartAgentRequestHandler.sendSyslog(SyslogCode.EXPORT_REQUEST_FAILURE,
                                featureName, "Failed to validate Authorization Key");
                    }
                }
            } else {
                log.error("Error: " + expStatus.getStatusMessage());
                smartAgentRequestHandler.sendSyslog(SyslogCode.EXPORT_REQUEST_FAILURE,
                        featureName, expStatus.getStatusMessage());
            }

            // send notification to Entitlement
            Entitlement ent = Utility.getEntitlementByName(entitlementTag, smartAgentRequestHandler.getEntitlementList());
            // Export statuses name entitlement tags, so this lookup is by name, falling back to
            // the feature-entitlement list.
            ent = ent == null ? Utility.getEntitlementByName(entitlementTag, smartAgentRequestHandler.getFeatureEntitlementList()) : ent;
            if (ent != null) {
                // A valid key marks the entitlement RESTRICTED_ALLOWED and, when it is in use
                // (count above zero), InCompliance; without one its status is left as is but it is
                // still notified below.
                if (isVaildAuthKeyFound) {
                    ent.setExportStatus(TechSupportInfo.ExportStatus.RESTRICTED_ALLOWED);
                    if (ent.getRequestedCount() > 0) {
                        ent.setEnforceMode(Entitlement.EntitlementEnforceMode.InCompliance);
                    }
                    smartAgentRequestHandler.sendSyslog(SyslogCode.EXPORT_CONTROLLED,
                            SmartAgentStatusCode.ExportControlAllowed.getParameterizedMessage(featureName));

                    HashMap<String, String> tagEventDataMap = new HashMap<>();
                    tagEventDataMap.put("entitlementTag", entitlementTag);
                    tagEventDataMap.put("count", String.valueOf(ent.getRequestedCount()));
                    tagEventDataMap.put("exportAllowed", "true");
                    eventLogManager.saveEventLog(SmartAgentEventLog.SAEVT_TAG_EXPORT, tagEventDataMap, smartAgentRequestHandler.getTenantContextId());

                    // This multi-tenant save covers only this entitlement, and only after a valid
                    // key was found.
                    if (smartAgentRequestHandler.isMultiTenantAgent() && dsManager.getDSPlugin() != null) {
                        try {
                            dsManager.saveEntitlementInfo(ent, tenantContextId);
                        }catch (Exception e) {
                            log.error("Error: saveEntitlementInfo :" + e.getMessage());
                            smartAgentRequestHandler.sendSyslog(SyslogCode.DB_OPERATION_FAILURE, e.getMessage());
                        }
                    }
                }
                EntitlementNotification notification = new EntitlementNotification(
                        SmartAgentNotification.NotificationType.NotifyExportControlled, ent,
                        Calendar.getInstance().getTime(), smartAgentRequestHandler.getTenantContextId());
                if (ent.getNotificationListener() != null) {
                    ent.getNotificationListener().onNotify(notification);
                }
            }
            // One request-status event per export status, carrying tag, status string and, for
            // authorized tags, the event log manager's UDI; status becomes true after the first
            // pass, so an empty status array returns false.
            eventLogManager.saveEventLog(SmartAgentEventLog.SAEVT_EXPORT_KEY_REQUEST_STATUS, eventDataMap, smartAgentRequestHandler.getTenantContextId());
            status = true;
        }
        log.debug("handleExportAuthRequestSuccess processing status: " + status);
        return status;
    }

    public boolean processExportAuthReturn(String messageBody) throws SmartAgentException {
        log.debug("Processing Export Authorization Return Response");
        LicenseServiceResponse lsResp = (LicenseServiceResponse) Utility.convertStrToJavaObj(messageBody, LicenseServiceResponse.class);
        String licRespStr = lsResp.getResponse();
        LicenseResponse licResp = (LicenseResponse) Utility.convertStrToJavaObj(licRespStr, LicenseResponse.class);

        if ((lsResp.getSignature() != null) && (lsResp.getSignature().getValue() != null)) {
            PublicKey pk = null;
            if (smartAgentRequestHandler.getSigningCertificate() != null) {
                pk = smartAgentRequestHandler.getSigningCertificate().getPublicKey();
            }

            String sig = lsResp.getSignature().getValue();
            boolean valid = cryptoImpl.validateSignature(pk, licRespStr, sig);
            if (!valid) {
                GlobalNotification notification = new GlobalNotification(SmartAgentNotification.NotificationType.NotifyExportReturnFailure,
                        SmartAgentStatusCode.VerifySignatureFailed,
                        SmartAgentStatusCode.VerifySignatureFailed.getMessage(),
                        Entitlement.EntitlementEnforceMode.NotApplicable,
                        false,
                        smartAgentRequestHandler.getTenantContextId());
                agentListener.onNotify(notification);
                return false;
            }

            // check to see if the nonce match
            List<ExportAuthMessageParam> exportAuthReturnList = smartAgentRequestHandler.
                    getExportControlManager().getExportAuthReturnList();
            // Unlike the request handler, the nonce check is skipped entirely when no return is
            // pending.
            if (exportAuthReturnList != null && exportAuthReturnList.size() > 0) {
                ExportAuthMessageParam exportAuthMessageParam =
                        smartAgentRequestHandler.getExportControlManager().getExportAuthReturnList().get(0);
                if (exportAuthMessageParam != null) {
                    if (!exportAuthMessageParam.getNonce().equals(licResp.getHeader().getNonce())) {
                        log.error("Export authorization return request & response nonce mismatch");
                        GlobalNotification notification = new GlobalNotification(SmartAgentNotification.NotificationType.NotifyExportReturnFailure,
                                SmartAgentStatusCode.ErrorMatchNonce,
                                SmartAgentStatusCode.ErrorMatchNonce.getMessage(),
                                Entitlement.EntitlementEnforceMode.NotApplicable,
                                false,
                                smartAgentRequestHandler.getTenantContextId());
                        agentListener.onNotify(notification);
                        return false;
                    }
                }
            }

            boolean status = false;
            // This cleanup runs before the status code is examined, so a failed return still drops
            // the cached return key while keeping the authorization key.
            for (ExportAuthMessageParam expAuthReturnParam : smartAgentRequestHandler.getExportControlManager().getExportAuthReturnList()) {
                String featureName = expAuthReturnParam.getFeatureName();
                String device = expAuthReturnParam.getDevice();

                Map<String, ExportKeyCache> expKeyCacheMap = smartAgentRequestHandler.getExportControlManager().getExportKeyCacheFromStore();

                // if successfully returned, remove the returnKey field only, leaving authorizationKey alone.
                if ("local".equalsIgnoreCase(device)) {
                    // For "local", the store write and the retry-map removal both happen only when
                    // a cache entry exists for this device.
                    String entTag = smartAgentRequestHandler.getExportControlManager().getEntitlementTagForFeature(featureName);
                    String mapKey = entTag + ":" + pdImpl.getUDI().convertToKeyString();
                    ExportKeyCache exportKeyCache = expKeyCacheMap != null ? expKeyCacheMap.get(mapKey) : null;
                    if (exportKeyCache != null) {
                        exportKeyCache.setReturnKey(null);
                        expKeyCacheMap.put(mapKey, exportKeyCache);
                        smartAgentRequestHandler.getExportControlManager().storeExportKey(expKeyCacheMap);
                        smartAgentRequestHandler.getExportControlManager().getRetryAuthorizationKeyMap().remove(mapKey);
                    }
                } else if ("all".equalsIgnoreCase(device)) {
                    // For "all", the retry entry is removed for every non-null UDI even without a
                    // cache entry, and the map is stored once after the loop.
                    List<UDI> udiList = new ArrayList<>();
                    if (pdImpl.getUDIList() != null && !pdImpl.getUDIList().isEmpty()) {
                        udiList.addAll(pdImpl.getUDIList());
                    } else {
                        udiList.add(pdImpl.getUDI());
                    }
                    String entTag = smartAgentRequestHandler.getExportControlManager().getEntitlementTagForFeature(featureName);
                    for (UDI udi : udiList) {
                        if (udi != null) {
                            String mapKey = entTag + ":" + udi.convertToKeyString();
                            ExportKeyCache exportKeyCache = expKeyCacheMap != null ? expKeyCacheMap.get(mapKey) : null;
                            if (exportKeyCache != null) {
                                exportKeyCache.setReturnKey(null);
                                expKeyCacheMap.put(mapKey, exportKeyCache);
                            }
                            smartAgentRequestHandler.getExportControlManager().getRetryAuthorizationKeyMap().remove(mapKey);
                        }
                    }
                    smartAgentRequestHandler.getExportControlManager().storeExportKey(expKeyCacheMap);
                }
            }

            HashMap<String, String> eventDataMap = new HashMap<>();
            eventDataMap.put("msgStatus", licResp.getStatusCode());
            // The status event is saved first, then the payload handler decides the result, as for
            // export requests.
            if (licResp.getStatusCode().equals(SUCCESS_STATUS)) {
                eventLogManager.saveEventLog(SmartAgentEventLog.SAEVT_EXPORT_KEY_RETURN_STATUS, eventDataMap, smartAgentRequestHandler.getTenantContextId());
                status = handleExportAuthReturnSuccess(licResp);
            } else if (licResp.getStatusCode().equals(OK_POLL_STATUS)) {
                eventLogManager.saveEventLog(SmartAgentEventLog.SAEVT_EXPORT_KEY_RETURN_STATUS, eventDataMap, smartAgentRequestHandler.getTenantContextId());

                // only poll for export return status if the agent is registered
                if (!smartAgentRequestHandler.getTechSupportInfo().getTestInfo().getCurrentState().equals(TechSupportInfo.SmartAgentState.UNIDENTIFIED)) {
                    // An UNIDENTIFIED agent schedules no poll and the result stays false.
                    status = handleOkPollResponse(licResp);
                }
            } else {
                // Other codes set the export-return status to FAILED and persist TestInfo before
                // notifying each pending return's entitlement.
                updateAgentInfo("EXPORT_KEY_RETURN", licResp.getStatusCode(), licResp.getStatusMessage());

                for (ExportAuthMessageParam exportAuthReturnData : smartAgentRequestHandler.getExportControlManager().getExportAuthReturnList()) {
                    String featureName = exportAuthReturnData.getFeatureName();

                    // notify entitlement that export auth return failed
                    Entitlement ent = Utility.getEntitlementByFeatureName(featureName, smartAgentRequestHandler.getEntitlementList());
                    ent = ent == null ? Utility.getEntitlementByFeatureName(featureName, smartAgentRequestHandler.getFeatureEntitlementList()) : ent;

                    if (ent != null) {
                        EntitlementNotification notification = new EntitlementNotification(SmartAgentNotification.NotificationType.NotifyExportReturnFailure,
                                ent, Calendar.getInstance().getTime(), smartAgentRequestHandler.getTenantContextId());
                        if (ent.getNotificationListener() != null) {
                            ent.getNotificationListener().onNotify(notification);
                        }
                    }

                    // log to syslog
                    smartAgentRequestHandler.sendSyslog(SyslogCode.EXPORT_RETURN_FAILURE, featureName, licResp.getStatusMessage());
                }
                status = false;
            }

            // clear return request list
            smartAgentRequestHandler.getExportControlManager().clearExportAuthReturnList();

            // persist agent state
            smartAgentRequestHandler.persistAgentInfo(smartAgentRequestHandler.getTechSupportInfo().getTestInfo());

            return status;
        }

        // A missing signature throws; an invalid one only notifies and returns false.
        throw new SmartAgentException(SmartAgentStatusCode.VerifySignatureFailed);
    }

    /**
     * Applies an "OK" export return payload from a direct reply or a finished poll. Each
     * return-status list names one device by SUDI; every return key in it is removed from that
     * device's in-process entry, and each "OK" status sends one export-controlled syslog per
     * pending return feature. Returns false for a missing payload or an empty list, true
     * otherwise, even when individual statuses failed.
     */
    private boolean handleExportAuthReturnSuccess (LicenseResponse licResp) throws SmartAgentException {
        log.debug("handleExportAuthReturnSuccess: " + licResp);
        boolean status = false;

        String licRespDataStr = licResp.getResponseData();
        ExportAuthReturnResponse expAuthReturnResp = (ExportAuthReturnResponse)
                Utility.convertStrToJavaObj(licRespDataStr, ExportAuthReturnResponse.class);
        if (expAuthReturnResp == null) return status;

        // Marks TestInfo's export-return status SUCCEEDED before the per-device lists are read.
        updateAgentInfo(expAuthReturnResp);

        for (ReturnStatusList returnStatusList : expAuthReturnResp.getReturnStatusArray()) {
            // convert SUDI to UDI
            SudiData sudi = returnStatusList.getSudi();
            UDI udi = smartAgentRequestHandler.getExportControlManager().convertSudiDataToUdi(sudi);
            ReturnStatus[] returnStatusArray = returnStatusList.getReturnStatusArray();
            for (ReturnStatus returnStatus : returnStatusArray) {
                // The in-process entry is removed whatever the status, so a failed return key is
                // no longer tracked as in process.
                smartAgentRequestHandler.getTechSupportInfo().getTestInfo().removeValueFromMapSet(returnStatus.getReturnKey(),
                        udi.convertToKeyString(), smartAgentRequestHandler.getTechSupportInfo().getTestInfo().getReturnKeysInProcessMap());
                if (returnStatus.getStatus().equals("OK")) {
                    // successful. notify smart agent client
                    for (ExportAuthMessageParam exportAuthReturnData : smartAgentRequestHandler.getExportControlManager().getExportAuthReturnList()) {
                        String featureName = exportAuthReturnData.getFeatureName();
                        smartAgentRequestHandler.sendSyslog(SyslogCode.EXPORT_CONTROLLED,
                                SmartAgentStatusCode.ExportControlNotAllowed.getParameterizedMessage(featureName));
                    }
                } else {
                    // failed
                    log.error("Error: " + returnStatus.getStatus());
                }
            }
            status = true;
        }
        log.debug("handleExportAuthReturnSuccess processing status: " + status);
        return status;
    }

    /**
     * Schedules a follow-up poll from an "OK_POLL" payload. Returns false without scheduling when
     * the payload or its original request type is missing; otherwise marks the matching export
     * operation IN_PROGRESS, stores a PollMessageParam under the poll id and schedules its job.
     */
    private boolean handleOkPollResponse(LicenseResponse licResp) throws SmartAgentException {
        log.debug("handleOkPoll: " + licResp);
        PollResponse pollResponse = (PollResponse) Utility.convertStrToJavaObj(licResp.getResponseData(), PollResponse.class);
        String originalRequestType = pollResponse != null ? pollResponse.getOriginalRequestType() : null;
        if (pollResponse != null && originalRequestType != null) {
            // process poll message, and schedule poll
            long pollId = pollResponse.getId();

            // Next poll time is now plus the server's interval in seconds, e.g. an interval of 300
            // schedules the poll five minutes out.
            Calendar nextPollCal = Calendar.getInstance();
            nextPollCal.add(Calendar.SECOND, pollResponse.getPollInterval());

            // Only the two export types update TestInfo status; any other original request type is
            // still stored and scheduled.
            if ("EXPORT_AUTH".equalsIgnoreCase(originalRequestType)) {
                smartAgentRequestHandler.getTechSupportInfo().getTestInfo().setExportAuthRequestStatus(
                        ExportControlManager.ExportAuthorizationStatus.IN_PROGRESS);
                smartAgentRequestHandler.getTechSupportInfo().getTestInfo().setExportAuthRequestLast(Calendar.getInstance().getTime());
            } else if ("EXPORT_KEY_RETURN".equalsIgnoreCase(originalRequestType)) {
                smartAgentRequestHandler.getTechSupportInfo().getTestInfo().setExportAuthReturnStatus(
                        ExportControlManager.ExportAuthorizationStatus.IN_PROGRESS);
                smartAgentRequestHandler.getTechSupportInfo().getTestInfo().setExportAuthReturnLast(Calendar.getInstance().getTime());
            }

            PollMessageParam pollMessageParam = new PollMessageParam(pollId, originalRequestType, nextPollCal.getTime());

            // store per poll id
            smartAgentRequestHandler.getTechSupportInfo().getTestInfo().getPollParamMap().put(pollId, pollMessageParam);
            // The stored entry is what processPollMessage searches by nonce when the poll reply
            // arrives; an existing entry with the same poll id is replaced.
            stateMachine.getScheduledJobManager().schedulePollJob(pollMessageParam);
            return true;
        } else {
            log.debug("pollResponse = null OR originalRequestType = null");
            return false;
        }
    }

    /**
     * Handles the reply to an export poll. A missing or invalid signature throws
     * SmartAgentException, as does a reply whose nonce matches no stored poll. The matched entry
     * is removed, then "OK" runs the original request's success handler and stops the poll job,
     * "OK_POLL" stores and schedules a fresh poll, and any other code only logs.
     */
    public boolean processPollMessage(String messageBody) throws SmartAgentException {
        log.debug("Processing poll response");
        boolean status = false;
        LicenseServiceResponse lsResp = (LicenseServiceResponse)
                Utility.convertStrToJavaObj(messageBody, LicenseServiceResponse.class);
        String licRespStr = lsResp.getResponse();
        if ((lsResp.getSignature() != null) && (lsResp.getSignature().getValue() != null)) {
            PublicKey pk = null;
            if (smartAgentRequestHandler.getSigningCertificate() != null) {
                pk = smartAgentRequestHandler.getSigningCertificate().getPublicKey();
            }

            String sig = lsResp.getSignature().getValue();
            boolean valid = cryptoImpl.validateSignature(pk, licRespStr, sig);
            if (!valid) {
                throw new SmartAgentException(SmartAgentStatusCode.VerifySignatureFailed);
            }

            LicenseResponse licResp = (LicenseResponse) Utility.convertStrToJavaObj(licRespStr, LicenseResponse.class);
            long pollId = 0;
            String originalRequestType = null;
            boolean nonceFound = false;

            // Linear search over pending polls; entries whose nonce is still null are skipped and
            // the first match wins.
            for (Map.Entry<Long, PollMessageParam> entry :
                    smartAgentRequestHandler.getTechSupportInfo().getTestInfo().getPollParamMap().entrySet()) {
                PollMessageParam pollMessageParam = entry.getValue();
                if (pollMessageParam.getNonce() != null &&
                        pollMessageParam.getNonce().equals(licResp.getHeader().getNonce())) {
                    pollId = pollMessageParam.getPollId();
                    originalRequestType = pollMessageParam.getOriginalRequestType();
                    nonceFound = true;
                    break;
                }
            }

            if (!nonceFound) {
                log.error("Poll request & response nonce mismatch");
                throw new SmartAgentException(SmartAgentStatusCode.ErrorMatchNonce);
            }

            // Removed before dispatch, so after a failure code nothing remains in the poll map for
            // this id.
            smartAgentRequestHandler.getTechSupportInfo().getTestInfo().getPollParamMap().remove(pollId);
            log.debug("PollId: " + pollId);
            log.debug("Response Status Code: " + licResp.getStatusCode());
            if (licResp.getStatusCode().equals(SUCCESS_STATUS)) {
                log.debug("Poll Response for RequestType: " + originalRequestType);
                // An original request type other than the two export types leaves status false but
                // still stops the poll job.
                if ("EXPORT_AUTH".equalsIgnoreCase(originalRequestType)) {
                    status = handleExportAuthRequestSuccess(licResp);
                } else if ("EXPORT_KEY_RETURN".equalsIgnoreCase(originalRequestType)) {
                    status = handleExportAuthReturnSuccess(licResp);
                }
                // stop polling for this id
                stateMachine.getScheduledJobManager().stopPollJob(pollId, originalRequestType);
            } else if (licResp.getStatusCode().equals(OK_POLL_STATUS)) {
                // schedule next poll
                status = handleOkPollResponse(licResp);
            } else {
                // poll failed, nothing more to do
                log.debug("Poll Failed, Reason:" + licResp.getStatusCode() + ", message=" + licResp.getStatusMessage());
            }
        } else {
            throw new SmartAgentException(SmartAgentStatusCode.VerifySignatureFailed);
        }
        return status;
    }

    /**
     * Handles an ID certificate renew reply, mirroring registration: on "OK" it validates the
     * returned ID and signing certificates against the returned trust chain, updates registration
     * fields and notifies success. Both non-OK branches call rollbackKeyPair on the crypto plugin
     * before recording the failure, and OK_TRY_AGAIN also schedules a renew retry. process()
     * schedules the regular renew job afterwards from the result.
     */
    public boolean processRENEW(String messageBody) throws SmartAgentException {
        LicenseServiceResponse lsResp = (LicenseServiceResponse) Utility.convertStrToJavaObj(messageBody, LicenseServiceResponse.class);
        String licRespStr = lsResp.getResponse();
        LicenseResponse licResp = (LicenseResponse) Utility.convertStrToJavaObj(licRespStr, LicenseResponse.class);
        String licRespDataStr = null;
        boolean status = false;
        HashMap<String, String> renewStatus = new HashMap<>();
        renewStatus.put("msgStatus", licResp.getStatusCode());

        if (licResp.getStatusCode().equals(SUCCESS_STATUS)) {
            licRespDataStr = licResp.getResponseData();
            RenewResponse renewResp = (RenewResponse) Utility.convertStrToJavaObj(licRespDataStr, RenewResponse.class);

            // validate returned certs against the returned trust chain
            String[] additionalCerts = renewResp.getAdditionalCerts();
            // Same chain layout as registration: sub-CA certificate first, then any additional
            // certificates.
            List <String> trustChainList = new ArrayList<>();
            trustChainList.add(renewResp.getSubCaCert());

            if (additionalCerts != null) {
                for (String acStr : additionalCerts) {
                    trustChainList.add(acStr);
                }
            }

            String[] trustChain = trustChainList.toArray(new String[0]);
            boolean valid = cryptoImpl.validateTrustChain(renewResp.getIdCert(), trustChain, cryptoImpl.getPrivateKey());
            if (!valid) {
                GlobalNotification notification = new GlobalNotification(SmartAgentNotification.NotificationType.NotifyIdCertRenewFail,
                        SmartAgentStatusCode.NodeCertVerificationFailed,
                        SmartAgentStatusCode.NodeCertVerificationFailed.getMessage(),
                        Entitlement.EntitlementEnforceMode.NotApplicable,
                        false,
                        smartAgentRequestHandler.getTenantContextId());
                agentListener.onNotify(notification);
                smartAgentRequestHandler.sendSyslog(SyslogCode.ID_CERT_RENEW_FAILED,
                        SmartAgentStatusCode.NodeCertVerificationFailed.getMessage());
                // Certificate failures return before the renew-status event log, and no key
                // rollback is done on this path.
                return false;
            }

            valid = cryptoImpl.validateTrustChain(renewResp.getSigningCert(), trustChain, cryptoImpl.getPrivateKey());
            if (!valid) {
                GlobalNotification notification = new GlobalNotification(SmartAgentNotification.NotificationType.NotifyIdCertRenewFail,
                        SmartAgentStatusCode.SignCertVerificationFailed,
                        SmartAgentStatusCode.SignCertVerificationFailed.getMessage(),
                        Entitlement.EntitlementEnforceMode.NotApplicable,
                        false,
                        smartAgentRequestHandler.getTenantContextId());
                agentListener.onNotify(notification);
                smartAgentRequestHandler.sendSyslog(SyslogCode.ID_CERT_RENEW_FAILED,
                        SmartAgentStatusCode.SignCertVerificationFailed.getMessage());
                return false;
            }

            // update agent info from the renew response
            updateAgentInfo(renewResp);

            // updateAgentInfo(renewResp) has already persisted TestInfo by the time listeners hear
            // of success.
            GlobalNotification notification = new GlobalNotification(SmartAgentNotification.NotificationType.NotifyIdCertRenewSuccess,
                    SmartAgentStatusCode.Success,
                    SmartAgentStatusCode.Success.getMessage(),
                    Entitlement.EntitlementEnforceMode.NotApplicable,
                    false,
                    smartAgentRequestHandler.getTenantContextId());
            agentListener.onNotify(notification);
            smartAgentRequestHandler.sendSyslog(SyslogCode.ID_CERT_RENEW_SUCCESS,
                    SmartAgentStatusCode.Success.getMessage());
            status = true;
        } else if (licResp.getStatusCode().equals(OK_TRY_AGAIN_STATUS)) {
            // roll back to elder key pairs
            cryptoImpl.rollbackKeyPair();
            // RENEW marks registration failed with the server's message and persists TestInfo.
            updateAgentInfo("RENEW", licResp.getStatusCode(), licResp.getStatusMessage());

            GlobalNotification notification = new GlobalNotification(SmartAgentNotification.NotificationType.NotifyIdCertRenewFail,
                    SmartAgentStatusCode.ErrorCommResponse, licResp.getStatusMessage(),
                    Entitlement.EntitlementEnforceMode.NotApplicable,
                    false,
                    smartAgentRequestHandler.getTenantContextId());
            agentListener.onNotify(notification);
            smartAgentRequestHandler.sendSyslog(SyslogCode.ID_CERT_RENEW_FAILED,
                    licResp.getStatusMessage());

            // retry the renew request at the specified time
            int retrySeconds = (int) licResp.getRetryTimeSeconds();
            // Schedules the renew retry after the server's delay; retrySeconds is then read back
            // for the event log.
            stateMachine.getScheduledJobManager().scheduleRegRenewRetryJob(true, retrySeconds);
            renewStatus.put("retrySeconds", stateMachine.getScheduledJobManager().getEventLogData().get("retrySeconds"));
            renewStatus.put("error", licResp.getStatusMessage());

            status = false;
        } else {
            // roll back to elder key pairs
            cryptoImpl.rollbackKeyPair();
            updateAgentInfo("RENEW", licResp.getStatusCode(), licResp.getStatusMessage());

            GlobalNotification notification = new GlobalNotification(SmartAgentNotification.NotificationType.NotifyIdCertRenewFail,
                    SmartAgentStatusCode.ErrorCommResponse,
                    licResp.getStatusMessage(),
                    Entitlement.EntitlementEnforceMode.NotApplicable,
                    false,
                    smartAgentRequestHandler.getTenantContextId());
            agentListener.onNotify(notification);
            smartAgentRequestHandler.sendSyslog(SyslogCode.ID_CERT_RENEW_FAILED,
                    licResp.getStatusMessage());
            renewStatus.put("error", licResp.getStatusMessage());

            status = false;
        }

        // Reached by the three status branches, not by the certificate failures.
        eventLogManager.saveEventLog(SmartAgentEventLog.SAEVT_REGISTER_RENEW_STATUS, renewStatus, smartAgentRequestHandler.getTenantContextId());
        return status;
    }

    /**
     * Handles a deregistration reply without any signature check. Each branch prepares a
     * notification and a syslog; OK_TRY_AGAIN also schedules a deregister retry. The notification
     * is sent once at the end and the deregister-status event is always saved.
     */
    public boolean processDEREG (String messageBody) throws SmartAgentException {
        LicenseServiceResponse lsResp = (LicenseServiceResponse) Utility.convertStrToJavaObj(messageBody, LicenseServiceResponse.class);
        String licRespStr = lsResp.getResponse();
        LicenseResponse licResp = (LicenseResponse) Utility.convertStrToJavaObj(licRespStr, LicenseResponse.class);
        boolean status = false;
        GlobalNotification notification = null;
        HashMap<String, String> deregStatus = new HashMap<>();
        deregStatus.put("msgStatus", licResp.getStatusCode());

        // Success only reports; no state-machine event is fired and TestInfo is not touched here.
        if (licResp.getStatusCode().equals(SUCCESS_STATUS)) {
            status = true;
            notification = new GlobalNotification(SmartAgentNotification.NotificationType.NotifyDeRegisterSuccess,
                    SmartAgentStatusCode.Success,
                    licResp.getStatusMessage(),
                    Entitlement.EntitlementEnforceMode.NotApplicable,
                    false,
                    smartAgentRequestHandler.getTenantContextId());
            smartAgentRequestHandler.sendSyslog(SyslogCode.AGENT_DEREG_SUCCESS,
                    licResp.getStatusMessage());
        } else if (licResp.getStatusCode().equals(OK_TRY_AGAIN_STATUS)) {
            status = false;
            notification = new GlobalNotification(SmartAgentNotification.NotificationType.NotifyDeRegisterFailed,
                    SmartAgentStatusCode.ErrorCommResponse, licResp.getStatusMessage(),
                    Entitlement.EntitlementEnforceMode.NotApplicable,
                    false,
                    smartAgentRequestHandler.getTenantContextId());
            smartAgentRequestHandler.sendSyslog(SyslogCode.AGENT_DEREG_FAILED,
                    licResp.getStatusMessage());

            // retry the deregister request at the time specified
            int retrySeconds = (int) licResp.getRetryTimeSeconds();
            // The delay comes from the server and is read back into the event data as in the other
            // retry paths.
            stateMachine.getScheduledJobManager().scheduleDeregisterRetryJob(true, retrySeconds);
            deregStatus.put("retrySeconds", stateMachine.getScheduledJobManager().getEventLogData().get("retrySeconds"));
            deregStatus.put("error", licResp.getStatusMessage());
        } else {
            status = false;
            notification = new GlobalNotification(SmartAgentNotification.NotificationType.NotifyDeRegisterFailed,
                    SmartAgentStatusCode.ErrorCommResponse,
                    licResp.getStatusMessage(),
                    Entitlement.EntitlementEnforceMode.NotApplicable,
                    false,
                    smartAgentRequestHandler.getTenantContextId());
            smartAgentRequestHandler.sendSyslog(SyslogCode.AGENT_DEREG_FAILED,
                    licResp.getStatusMessage());
            deregStatus.put("error", licResp.getStatusMessage());
        }

        // Unlike the other handlers, a null listener is tolerated here.
        if(agentListener != null && notification != null) {
            agentListener.onNotify(notification);
        }
        eventLogManager.saveEventLog(SmartAgentEventLog.SAEVT_DEREGISTER_STATUS, deregStatus, smartAgentRequestHandler.getTenantContextId());
        return status;
    }

    /**
     * Fetches third-party keys from a signed reply and is not reached through process(). Returns
     * one ThirdPartyKeysValue per key in reply order, null when the reply has no keys, and throws
     * SmartAgentException for a missing or invalid signature, a null payload or any status other
     * than "OK".
     */
    public ThirdPartyKeysValue[] processTPK (String messageBody) throws SmartAgentException {
        LicenseServiceResponse lsResp = (LicenseServiceResponse) Utility.convertStrToJavaObj(messageBody, LicenseServiceResponse.class);
        String licRespStr = lsResp.getResponse();
        if ((lsResp.getSignature() != null) && (lsResp.getSignature().getValue() != null)) {
            // verify signature
            PublicKey pk = null;
            if (smartAgentRequestHandler.getSigningCertificate() != null) {
                pk = smartAgentRequestHandler.getSigningCertificate().getPublicKey();
            }
            String sig = lsResp.getSignature().getValue();
            boolean valid = cryptoImpl.validateSignature(pk, licRespStr, sig);
            if (!valid) {
                throw new SmartAgentException(SmartAgentStatusCode.VerifySignatureFailed);
            }

            LicenseResponse licResp = (LicenseResponse) Utility.convertStrToJavaObj(licRespStr, LicenseResponse.class);
            String licRespDataStr = null;
            if (licResp.getStatusCode().equals(SUCCESS_STATUS)) {
                licRespDataStr = licResp.getResponseData();
                ThirdPartyKeysResponse tpkResp = (ThirdPartyKeysResponse)
                        Utility.convertStrToJavaObj(licRespDataStr, ThirdPartyKeysResponse.class);
                if (tpkResp == null) {
                    throw new SmartAgentException(SmartAgentStatusCode.ResponseError,
                            "ThirdPartyKeysResponse is empty or contains error");
                }

                // build return array
                if (tpkResp.getKeys() != null && tpkResp.getKeys().length > 0) {
                    // The array is sized to the key count and filled in order, e.g. three keys
                    // fill indices 0 to 2; each field is copied across one-to-one.
                    ThirdPartyKeysValue[] tpkValues = new ThirdPartyKeysValue[tpkResp.getKeys().length];
                    int i = 0;
                    for (ThirdPartyKey tpk : tpkResp.getKeys()) {
                        tpkValues[i] = new ThirdPartyKeysValue();
                        tpkValues[i].setID(tpk.getId());
                        tpkValues[i].setKeyID(tpk.getKeyId());
                        tpkValues[i].setMessage(tpk.getMessage());
                        tpkValues[i].setName(tpk.getName());
                        tpkValues[i].setRouting(tpk.getRouting());
                        tpkValues[i].setStatus(tpk.getStatus());
                        tpkValues[i].setValue(tpk.getValue());
                        i++;
                    }
                    return tpkValues;
                } else {
                    // An absent or empty key array returns null, not an empty array, so callers
                    // must check for null.
                    return null;
                }
            } else {
                throw new SmartAgentException(SmartAgentStatusCode.ResponseError, "LicenseResponse status code: " +
                        licResp.getStatusCode() + ", message: " + licResp.getStatusMessage());
            }
        } else {
            throw new SmartAgentException(SmartAgentStatusCode.VerifySignatureFailed);
        }
    }

    /**
     * Handles a single RUM report reply. On "OK" the acknowledged report is marked PENDING,
     * success is notified, and an agent action in the header may trigger an immediate
     * authorization renew; other codes record the failure.
     */
    public boolean processRUM(String messageBody) throws SmartAgentException {
        LicenseServiceResponse lsResp = (LicenseServiceResponse) Utility.convertStrToJavaObj(messageBody, LicenseServiceResponse.class);
        String licRespStr = lsResp.getResponse();

        {
            boolean valid = true;

            // With the MockTest system property set, valid stays true and no signature is checked.
            if (System.getProperties().getProperty("MockTest") == null) {
                // The chained && means validateSignature runs only when a signature value exists,
                // so an unsigned reply fails the same way as an invalid one, with a notification
                // and false.
                valid = (lsResp.getSignature() != null) && (lsResp.getSignature().getValue() != null)
                        && cryptoImpl.validateSignature(smartAgentRequestHandler.
                        getSigningCertificate().getPublicKey(), licRespStr, lsResp.getSignature().getValue());
            }
            if (!valid) {
                GlobalNotification notification = new GlobalNotification(SmartAgentNotification.NotificationType.NotifyRumReportFailure,
                        SmartAgentStatusCode.VerifySignatureFailed,
                        SmartAgentStatusCode.VerifySignatureFailed.getMessage(),
                        Entitlement.EntitlementEnforceMode.NotApplicable,
                        false,
                        smartAgentRequestHandler.getTenantContextId());
                agentListener.onNotify(notification);
                smartAgentRequestHandler.sendSyslog(SyslogCode.RUM_REPORT_FAILED,
                        SmartAgentStatusCode.VerifySignatureFailed.getMessage());
                return false;
            }
        }

        // process license response
        LicenseResponse licResp = (LicenseResponse) Utility.convertStrToJavaObj(licRespStr, LicenseResponse.class);
        boolean status = false;

        if (licResp.getStatusCode().equals(SUCCESS_STATUS)) {
            String licRespDataStr = licResp.getResponseData();
            RumAck rumAck = (RumAck) Utility.convertStrToJavaObj(licRespDataStr, RumAck.class);
            log.debug("rumAck obj: " + rumAck);
            log.debug("rumAck json: " + Utility.convertObjToJsonStr(rumAck));
            // A null acknowledgement returns false with no notification and no TestInfo change.
            if (rumAck == null) return false;

            // update agent info
            updateAgentInfo(rumAck);
            GlobalNotification notification = new GlobalNotification(SmartAgentNotification.NotificationType.NotifyRumReportSuccess,
                    SmartAgentStatusCode.Success, SmartAgentStatusCode.Success.getMessage(),
                    Entitlement.EntitlementEnforceMode.NotApplicable,
                    false,
                    smartAgentRequestHandler.getTenantContextId());

            agentListener.onNotify(notification);
            smartAgentRequestHandler.sendSyslog(SyslogCode.RUM_REPORT_SUCCESS,
                    SmartAgentStatusCode.Success.getMessage());

            // process agentActions response if present and have action to renew Auth/Entitlement
            AgentActions agentActions = licResp.getHeader().getAgentActions();
            // The server can request an immediate entitlement renew through the header's agent
            // actions; renewAuth runs after the success notification and before returning true.
            if (null != agentActions && agentActions.isRenewEntitlementNow()) {
                smartAgentRequestHandler.renewAuth();
            }
            status = true;
        } else {
            // failed
            updateAgentInfo("RUM_REPORT", licResp.getStatusCode(), licResp.getStatusMessage());
            // Failure records RUM_REPORT in TestInfo (send failed, with message) and persists it;
            // the report cache is left unchanged.
            GlobalNotification notification = new GlobalNotification(SmartAgentNotification.NotificationType.NotifyRumReportFailure,
                    SmartAgentStatusCode.ErrorCommResponse, licResp.getStatusMessage(),
                    Entitlement.EntitlementEnforceMode.NotApplicable,
                    false,
                    smartAgentRequestHandler.getTenantContextId());
            agentListener.onNotify(notification);
            smartAgentRequestHandler.sendSyslog(SyslogCode.RUM_REPORT_FAILED, licResp.getStatusMessage());
            status = false;
        }
        return status;
    }

    /**
     * Clears the send-failed flag, storing the server message as reason, and moves the
     * acknowledged report, by id, to PENDING in the report cache.
     */
    private void updateAgentInfo(RumAck rumAck) {
        TestInfo agentInfo = smartAgentRequestHandler.getTechSupportInfo().getTestInfo();
        agentInfo.setSendRumReportFailed(false);
        agentInfo.setSendRumReportFailedReason(rumAck.getStatusMessage());
        smartAgentRequestHandler.getRumManager().getRumReportCache().updateRumReportStatus(
                rumAck.getReportId(), RumReportCache.ReportStatus.PENDING);
    }

    /**
     * Processes the response to SmartAgentMessageBulkRUM, SmartAgentMessageEmptyBulkRUM & SmartAgentMessageVoluntaryBulkRUM
     */
    public boolean processBulkRUM(String messageBody) throws SmartAgentException {
        // Same flow as processRUM, including the MockTest bypass and the agent-action renew, but
        // the payload is a BulkRumAck and the cache is updated per report by
        // updateAgentInfo(bulkRumAck).
        LicenseServiceResponse lsResp = (LicenseServiceResponse) Utility.convertStrToJavaObj(messageBody, LicenseServiceResponse.class);
        String licRespStr = lsResp.getResponse();

        {
            boolean valid = true;
            if (System.getProperties().getProperty("MockTest") == null) {
                valid = lsResp.getSignature() != null && lsResp.getSignature().getValue() != null
                        && cryptoImpl.validateSignature(
                        smartAgentRequestHandler.getSigningCertificate().getPublicKey(),
                        licRespStr, lsResp.getSignature().getValue());
            }

            if (!valid) {
                GlobalNotification notification = new GlobalNotification(
                        SmartAgentNotification.NotificationType.NotifyRumReportFailure,
                        SmartAgentStatusCode.VerifySignatureFailed,
                        SmartAgentStatusCode.VerifySignatureFailed.getMessage(),
                        Entitlement.EntitlementEnforceMode.NotApplicable,
                        false,
                        smartAgentRequestHandler.getTenantContextId());
                agentListener.onNotify(notification);
                smartAgentRequestHandler.sendSyslog(SyslogCode.RUM_REPORT_FAILED,
                        SmartAgentStatusCode.VerifySignatureFailed.getMessage());
                return false;
            }
        }

        // process license response
        LicenseResponse licResp = (LicenseResponse) Utility.convertStrToJavaObj(licRespStr, LicenseResponse.class);
        boolean status = false;

        if (licResp.getStatusCode().equals(SUCCESS_STATUS)) {
            String licRespDataStr = licResp.getResponseData();
            BulkRumAck bulkRumAck = (BulkRumAck) Utility.convertStrToJavaObj(licRespDataStr, BulkRumAck.class);
            log.debug("bulkRumAck obj: " + bulkRumAck);
            log.debug("MSLA: bulkRumAck json: " + Utility.convertObjToJsonStr(bulkRumAck));
            // A null bulk acknowledgement returns false with nothing changed.
            if (bulkRumAck == null) return false;

            updateAgentInfo(bulkRumAck);

            GlobalNotification notification = new GlobalNotification(SmartAgentNotification.NotificationType.NotifyRumReportSuccess,
                    SmartAgentStatusCode.Success,
                    SmartAgentStatusCode.Success.getMessage(),
                    Entitlement.EntitlementEnforceMode.NotApplicable,
                    false,
                    smartAgentRequestHandler.getTenantContextId());
            agentListener.onNotify(notification);
            smartAgentRequestHandler.sendSyslog(SyslogCode.RUM_REPORT_SUCCESS,
                    SmartAgentStatusCode.Success.getMessage());

            // process agentActions response if present and have action to renew Auth/Entitlement
            AgentActions agentActions = licResp.getHeader().getAgentActions();
            if (null != agentActions && agentActions.isRenewEntitlementNow()) {
                smartAgentRequestHandler.renewAuth();
            }

            status = true;
        } else {
            // failed
            updateAgentInfo("RUM_REPORT", licResp.getStatusCode(), licResp.getStatusMessage());
            // Failure is recorded under RUM_REPORT, the same TestInfo fields the single-report
            // path uses.
            GlobalNotification notification = new GlobalNotification(
                    SmartAgentNotification.NotificationType.NotifyRumReportFailure,
                    SmartAgentStatusCode.ErrorCommResponse, licResp.getStatusMessage(),
                    Entitlement.EntitlementEnforceMode.NotApplicable,
                    false,
                    smartAgentRequestHandler.getTenantContextId());
            agentListener.onNotify(notification);
            smartAgentRequestHandler.sendSyslog(SyslogCode.RUM_REPORT_FAILED, licResp.getStatusMessage());
            status = false;
        }

        return status;
    }

    /**
     * Records a bulk acknowledgement: clears the failure flag, stamps the last send time, sets the
     * next send time to now plus Constants.RUM_REPORT_INTERVAL seconds, and updates the report
     * cache from the ack's overall status code.
     */
    private void updateAgentInfo(BulkRumAck bulkRumAck) {
        TestInfo agentInfo = smartAgentRequestHandler.getTechSupportInfo().getTestInfo();
        agentInfo.setSendRumReportFailed(false);
        agentInfo.setSendRumReportFailedReason(bulkRumAck.getStatusMessage());

        Date nowDate = new Date(Calendar.getInstance().getTimeInMillis());
        agentInfo.setSendRumReportLast(nowDate);

        // next RUM report time from now
        long seconds = Constants.RUM_REPORT_INTERVAL;
        // The next time is counted from now, not taken from the server; an interval of 86400 would
        // give exactly one day later.
        Calendar nextRumReportDate = Calendar.getInstance();
        nextRumReportDate.add(Calendar.SECOND, (int) seconds);
        agentInfo.setSendRumReportNext(nextRumReportDate.getTime());

        RumAck[] rumAcks = bulkRumAck.getRumAcks();
        RumReportCache rumReportCache = smartAgentRequestHandler.getRumManager().getRumReportCache();

        log.debug("BulkRumAck Status::" + bulkRumAck.getStatusCode());

        // An overall "OK" moves every cached report to PENDING through the id-less overload.
        if (bulkRumAck.getStatusCode().equals(SUCCESS_STATUS)) {
            rumReportCache.updateRumReportStatus(RumReportCache.ReportStatus.PENDING);
        } else if (bulkRumAck.getStatusCode().equals("ERROR")) {
            if (rumAcks != null) {
                for (RumAck rumAck : rumAcks) {
                    if (rumAck.getStatusCode().equals(SUCCESS_STATUS)) {
                        rumReportCache.updateRumReportStatus(rumAck.getReportId(), RumReportCache.ReportStatus.PENDING);
                    } else if (rumAck.getStatusCode().equals("DROP")) {
                        rumReportCache.removeRumReport(rumAck.getReportId());
                    }
                    log.debug("ReportStatus: " + rumAck.getReportId() + ", " + rumAck.getStatusCode());
                }
            }
        }
    }

    /**
     * Handles a RUM status poll reply, with the same MockTest rule and signature failure handling
     * as processRUM. With "OK", each reported id updates the report cache and, in Voluntary mode,
     * the poll-status map, and the cache is stored once after the loop. Any other status code
     * returns false without notification or syslog.
     */
    public boolean processRUMStatus(String messageBody) throws SmartAgentException {
        LicenseServiceResponse lsResp = (LicenseServiceResponse) Utility.convertStrToJavaObj(messageBody, LicenseServiceResponse.class);
        String licRespStr = lsResp.getResponse();
        {
            boolean valid = true;

            if (System.getProperties().getProperty("MockTest") == null) {
                valid = (lsResp.getSignature() != null) && (lsResp.getSignature().getValue() != null)
                        && cryptoImpl.validateSignature(smartAgentRequestHandler.getSigningCertificate().getPublicKey(),
                        licRespStr, lsResp.getSignature().getValue());
            }

            if (!valid) {
                GlobalNotification notification = new GlobalNotification(SmartAgentNotification.NotificationType.NotifyRumStatusFailure,
                        SmartAgentStatusCode.VerifySignatureFailed,
                        SmartAgentStatusCode.VerifySignatureFailed.getMessage(),
                        Entitlement.EntitlementEnforceMode.NotApplicable,
                        false,
                        smartAgentRequestHandler.getTenantContextId());
                agentListener.onNotify(notification);
                smartAgentRequestHandler.sendSyslog(SyslogCode.RUM_STATUS_FAILED,
                        SmartAgentStatusCode.VerifySignatureFailed.getMessage());
                return false;
            }
        }

        // process license response
        LicenseResponse licResp = (LicenseResponse) Utility.convertStrToJavaObj(licRespStr, LicenseResponse.class);
        boolean status = false;
        if (licResp.getStatusCode().equals(SUCCESS_STATUS)) {
            String licRespDataStr = licResp.getResponseData();
            RumStatus rumStatus = (RumStatus) Utility.convertStrToJavaObj(licRespDataStr, RumStatus.class);
            log.debug("RumStatus obj: " + rumStatus);
            log.debug("rumStatus json: " + Utility.convertObjToJsonStr(rumStatus));

            status = true;
            // Map owned by the report cache; entries are only added or replaced here, keyed by
            // report id.
            HashMap<Long, TechSupportInfo.RumPollStatus> rumPollStatusMap =
                    smartAgentRequestHandler.getRumManager().getRumReportCache().getRumPollStatusMap();
            TechSupportInfo.RumPollStatus rumPollStatus = null;
            // Each id is handled on its own; an unrecognised code changes nothing in the cache for
            // that id.
            for (ReportStatus repStatus : rumStatus.getReportStatuses()) {
                long id = repStatus.getReportId();
                String statusStr = repStatus.getReportStatusCode();

                log.debug("ReportStatus: " + id + ", " + statusStr);
                // OK and DROP remove the report, RESEND sets it back to UNREPORTED, and
                // IN_PROGRESS keeps it PENDING.
                if (statusStr.equals(SUCCESS_STATUS)) {
                    // remove report from cache
                    smartAgentRequestHandler.getRumManager().getRumReportCache().removeRumReport(id);
                    rumPollStatus = TechSupportInfo.RumPollStatus.OK;
                    log.debug("Remove report from cache: " + id);
                } else if (statusStr.equals("RESEND")) {
                    smartAgentRequestHandler.getRumManager().getRumReportCache().updateRumReportStatus(id, RumReportCache.ReportStatus.UNREPORTED);
                    rumPollStatus = TechSupportInfo.RumPollStatus.RESEND;
                } else if (statusStr.equals("IN_PROGRESS")) {
                    smartAgentRequestHandler.getRumManager().getRumReportCache().updateRumReportStatus(id, RumReportCache.ReportStatus.PENDING);
                    rumPollStatus = TechSupportInfo.RumPollStatus.IN_PROGRESS;
                } else if (statusStr.equals("DROP")) {
                    smartAgentRequestHandler.getRumManager().getRumReportCache().removeRumReport(id);
                    rumPollStatus = TechSupportInfo.RumPollStatus.DROP;
                    log.debug("Remove report from cache: " + id);
                }

                // if utility is set to Voluntary, record the statues returned so getUtilityStatistics API
                // call can make use of it.
                if (TechSupportInfo.UtilityReportingMode.Voluntary.equals(smartAgentRequestHandler.getTechSupportInfo().getTestInfo().getUtilityReportingMode())) {
                    // A repeated id replaces the earlier poll status for that report.
                    rumPollStatusMap.put(id, rumPollStatus);
                }
            }
            // Stored once, even when the reply listed no reports.
            smartAgentRequestHandler.getRumManager().getRumReportCache().storeRumReport();
        }

        return status;
    }

    /**
     * Maps a server compliance string: "OK" gives InCompliance, "INVALID_TAG" gives InvalidTag,
     * and every other string gives OutOfCompliance. The input must not be null, since equals is
     * called on it.
     */
    private Entitlement.EntitlementEnforceMode mapComplianceStatus(String complianceStatus) {
        if (complianceStatus.equals(IN_COMPLIANCE_STATUS)) {
            return Entitlement.EntitlementEnforceMode.InCompliance;
        } else if (complianceStatus.equals(INVALID_TAG_STATUS)) {
            return Entitlement.EntitlementEnforceMode.InvalidTag;
        } else {
            return Entitlement.EntitlementEnforceMode.OutOfCompliance;
        }
    }

    /**
     * Copies registration results into TestInfo and works out when to renew. Expiry is read from
     * the stored ID certificate, not from the reply; the next renew uses the server's interval
     * unless that would leave less than 30 days before expiry, in which case it lands halfway
     * between now and expiry.
     */
    private void updateAgentInfo(RegisterResponse regResp) {
        TestInfo agentInfo = smartAgentRequestHandler.getTechSupportInfo().getTestInfo();
        agentInfo.setProductInstanceID(regResp.getProductInstanceId());
        agentInfo.setSmartAccountName(regResp.getSmartAccountName());
        agentInfo.setVirtualAccountName(regResp.getPoolName());
        agentInfo.setAllowRestricted(regResp.getAllowRestricted());

        // A zero registration-init time is treated as unset, so only the first successful
        // registration stamps it.
        if (agentInfo.getRegistrationInit().getTime() == 0L) {
            agentInfo.setRegistrationInit(new Date(Calendar.getInstance().getTimeInMillis()));
        }

        Date regExpireDate = null;

        // A parse failure is logged and leaves regExpireDate null.
        try {
            regExpireDate = cryptoImpl.parseCertificate(cryptoImpl.getStoredIDCert()).getX509Certificate().getNotAfter();
        } catch (Exception e) {
            log.error("failed to parse ID cert, or the ID cert has expired");
        }

        agentInfo.setRegistrationExpire(regExpireDate);
        agentInfo.setRegistrationFailed(false);
        agentInfo.setRegistrationFailedReason(SmartAgentStatusCode.Success.getMessage());
        agentInfo.setRegistrationLastRenew(Calendar.getInstance().getTime());

        // time until next renew in seconds, as returned by the license server
        long seconds = regResp.getRenewInterval() / 1000L;
        // renewInterval is in milliseconds; 15552000000 ms becomes 15552000 s, 180 days ahead.
        Calendar nextRenewCal = Calendar.getInstance();
        nextRenewCal.add(Calendar.SECOND, (int) seconds);
        Date nextRenewDate = nextRenewCal.getTime();
        // 30 days in seconds is 2592000.
        long minSeconds = 30*24*60*60; // check if next renew date is 30 days before expiration
        log.debug("regExpireDate.getTime(): " + regExpireDate.getTime());
        log.debug("nextRenewDate.getTime(): " + nextRenewDate.getTime());
        log.debug("minSeconds: " + minSeconds);
        // With expiry 200 days away and the renew 180 days ahead, only 20 days remain, under 30,
        // so the else branch halves each timestamp before adding them and lands at day 100 without
        // forming the sum of two epoch millisecond values.
        if ((regExpireDate.getTime() - nextRenewDate.getTime()) / 1000L >= minSeconds) {
            agentInfo.setRegistrationNextRenew(nextRenewDate);
            log.debug("use renew time in the response: " + nextRenewDate);
        } else {
            // use half of the remaining time instead
            Date newRenewDate = new Date(Calendar.getInstance().getTimeInMillis() / 2 + regExpireDate.getTime() / 2);
            agentInfo.setRegistrationNextRenew(newRenewDate);
            log.debug("use re-calculated renew time: " + newRenewDate);
        }
    }

    /**
     * Copies an authorization result into TestInfo and drives the state machine: in compliance
     * fires ENTITLEMENT_OK and clears the out-of-compliance start, anything else fires
     * ENTITLEMENT_OOC and keeps or sets that start time. Protected, unlike the other typed
     * overloads.
     */
    protected void updateAgentInfo(AuthResponse authResp) {
        TestInfo agentInfo = smartAgentRequestHandler.getTechSupportInfo().getTestInfo();
        Date nowDate = new Date(Calendar.getInstance().getTimeInMillis());

        // A zero authorization-init time is treated as unset, so the first successful
        // authorization stamps it and later ones keep it.
        if (agentInfo.getAuthorizationInit().getTime() == 0L) {
            agentInfo.setAuthorizationInit(nowDate);
        }

        agentInfo.setAuthorizationDeadline(new Date(authResp.getExpiryDate()));
        agentInfo.setAuthorizationFailed(false);
        agentInfo.setAuthorizationFailedReason(SmartAgentStatusCode.Success.getMessage());
        agentInfo.setAuthorizationLast(nowDate);

        // time until next auth renewal in seconds, as returned by the license server
        long seconds = authResp.getRetryInterval() / 1000L;
        // retryInterval is in milliseconds; 2592000000 ms becomes 2592000 s, putting the next
        // authorization 30 days out.
        Calendar nextAuthDate = Calendar.getInstance();
        nextAuthDate.add(Calendar.SECOND, (int) seconds);
        agentInfo.setAuthorizationNext(nextAuthDate.getTime());

        agentInfo.setVirtualAccountName(authResp.getPoolName());

        // Date(0L) marks the out-of-compliance start as cleared.
        if (mapComplianceStatus(authResp.getComplianceStatus()) == Entitlement.EntitlementEnforceMode.InCompliance) {
            agentInfo.setOutOfComplianceStartAt(new Date(0L));

            // update current state
            stateMachine.fireEvent(AgentStateMachine.FSMEvent.ENTITLEMENT_OK);
            eventLogManager.saveEventLog(SmartAgentEventLog.SAEVT_STATE_AUTHORIZED, null, smartAgentRequestHandler.getTenantContextId());
        } else {
            Date renewDate = null;

            // The state is read from TestInfo before the event fires; an agent already
            // OUT_OF_COMPLIANCE keeps its original start time instead of restarting it, otherwise
            // the start is now.
            if (agentInfo.getCurrentState() == TechSupportInfo.SmartAgentState.OUT_OF_COMPLIANCE) {
                renewDate = agentInfo.getOutOfComplianceStartAt();
                log.debug("Your SA has already in OOC state!");
            } else {
                renewDate = new Date(Calendar.getInstance().getTimeInMillis());
                log.debug("This is the first time your SA state is identified as OOC! OOC start at now!");
            }
            agentInfo.setOutOfComplianceStartAt(renewDate);

            // update current state
            stateMachine.fireEvent(AgentStateMachine.FSMEvent.ENTITLEMENT_OOC);
            eventLogManager.saveEventLog(SmartAgentEventLog.SAEVT_STATE_OOC, null, smartAgentRequestHandler.getTenantContextId());
        }
    }

    /**
     * Copies renew results into TestInfo and persists it. Expiry is read from the stored ID
     * certificate, and the next renew is simply now plus the server's interval, without the 30-day
     * check used after registration.
     */
    private void updateAgentInfo(RenewResponse renewResp) {
        TestInfo agentInfo = smartAgentRequestHandler.getTechSupportInfo().getTestInfo();

        // update product instance id
        if (renewResp.getNewProductInstanceId() != null && renewResp.getNewProductInstanceId().length() != 0) {
            // The product instance id changes only when the reply carries a non-empty new one.
            agentInfo.setProductInstanceID(renewResp.getNewProductInstanceId());
        }

        agentInfo.setSmartAccountName(renewResp.getSmartAccountName());
        agentInfo.setVirtualAccountName(renewResp.getPoolName());

        // registration renew
        Date regExpireDate = null;
        try {
            // A parse failure leaves regExpireDate null, which is stored as is.
            regExpireDate = cryptoImpl.parseCertificate(cryptoImpl.getStoredIDCert()).getX509Certificate().getNotAfter();
        } catch (Exception e) {
            log.debug("failed to parse ID cert");
        }
        agentInfo.setRegistrationExpire(regExpireDate);
        agentInfo.setRegistrationFailed(false);
        agentInfo.setRegistrationFailedReason(SmartAgentStatusCode.Success.getMessage());
        agentInfo.setRegistrationLastRenew(Calendar.getInstance().getTime());

        // time until next renew in seconds, as returned by the license server
        long seconds = renewResp.getrenewInterval() / 1000L;
        // The interval is in milliseconds; 7776000000 ms becomes 7776000 s, 90 days ahead.
        Calendar nextRenewDate = Calendar.getInstance();
        nextRenewDate.add(Calendar.SECOND, (int) seconds);
        agentInfo.setRegistrationNextRenew(nextRenewDate.getTime());

        // persist agent info
        stateMachine.smartAgentRequestHandler.persistAgentInfo(agentInfo);
    }

    /**
     * Records a failed request in TestInfo by request type string and always persists it.
     * REGISTRATION also fires DEREGISTER, ACKNOWLEDGEMENT only logs, RENEW marks registration
     * failed, RUM_REPORT and BULK_RUM_REPORT mark RUM sending failed, and the two export types set
     * FAILED with the message; an unknown type changes nothing but is still persisted.
     */
    void updateAgentInfo(String requestType, String statusCode, String statusMessage) {
        TestInfo agentInfo = smartAgentRequestHandler.getTechSupportInfo().getTestInfo();

        if (requestType.equals("REGISTRATION")) {
            agentInfo.setRegistrationFailed(true);
            agentInfo.setRegistrationFailedReason(statusMessage);

            // de-register, so change state to unidentified
            stateMachine.fireEvent(AgentStateMachine.FSMEvent.DEREGISTER);
        } else if (requestType.equals("ACKNOWLEDGEMENT")) {
            log.error("ACK failed");
        } else if (requestType.equals("ENTITLEMENT")) {
            agentInfo.setAuthorizationFailed(true);
            agentInfo.setAuthorizationFailedReason(statusMessage);
        } else if (requestType.equals("RENEW")) {
            agentInfo.setRegistrationFailed(true);
            agentInfo.setRegistrationFailedReason(statusMessage);
        } else if (requestType.equals("RUM_REPORT") || requestType.equals("BULK_RUM_REPORT")) {
            agentInfo.setSendRumReportFailed(true);
            agentInfo.setSendRumReportFailedReason(statusMessage);
        } else if (requestType.equals("EXPORT_AUTH")) {
            agentInfo.setExportAuthRequestStatus(ExportControlManager.ExportAuthorizationStatus.FAILED);
            agentInfo.setExportAuthRequestFailedReason(statusMessage);
        } else if (requestType.equals("EXPORT_KEY_RETURN")) {
            agentInfo.setExportAuthReturnStatus(ExportControlManager.ExportAuthorizationStatus.FAILED);
            agentInfo.setExportAuthReturnFailedReason(statusMessage);
        }

        // persist agent info
        stateMachine.smartAgentRequestHandler.persistAgentInfo(agentInfo);
    }

    /**
     * Only sets the export-auth request status to SUCCEEDED; the response itself is not read.
     */
    private void updateAgentInfo(ExportAuthResponse expAuthResp) {
        TestInfo agentInfo = smartAgentRequestHandler.getTechSupportInfo().getTestInfo();
        agentInfo.setExportAuthRequestStatus(ExportControlManager.ExportAuthorizationStatus.SUCCEEDED);
    }

    /**
     * Only sets the export-return status to SUCCEEDED; the response itself is not read.
     */
    private void updateAgentInfo(ExportAuthReturnResponse expAuthReturnResp) {
        TestInfo agentInfo = smartAgentRequestHandler.getTechSupportInfo().getTestInfo();
        agentInfo.setExportAuthReturnStatus(ExportControlManager.ExportAuthorizationStatus.SUCCEEDED);
    }

}
