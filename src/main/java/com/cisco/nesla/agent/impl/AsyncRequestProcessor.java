/*
 * Turns agent operations such as registration, renewal, authorization, deregistration, conversion,
 * export authorization, utility reports and polls into requests, and sends them to the backend,
 * mostly through a bounded queue drained by a daemon dispatcher thread. Public send methods check
 * the request with Rules, stamp attempt times in the shared TestInfo through preUpdateAgentInfo,
 * then enqueue. The dispatcher takes each request, builds it with MessageComposer, sends it
 * through ICommunication and hands the reply to AsyncResponseProcessor. On a SmartAgentException
 * it records the failure, may schedule a retry job, notifies the listener and writes syslog and
 * event log entries. A few methods skip the queue and send on the caller's thread, and safeEnqueue
 * starts a new dispatcher if the current one has died.
 */
package com.cisco.nesla.agent.impl;

import com.cisco.nesla.agent.Entitlement;
import com.cisco.nesla.agent.GlobalNotification;
import com.cisco.nesla.agent.ISmartAgentNotificationListener;
import com.cisco.nesla.agent.SmartAgentConversionStatus;
import com.cisco.nesla.agent.SmartAgentEventLog;
import com.cisco.nesla.agent.SmartAgentException;
import com.cisco.nesla.agent.SmartAgentStatusCode;
import com.cisco.nesla.agent.TechSupportInfo.RumPollStatus;
import com.cisco.nesla.agent.TestInfo;
import com.cisco.nesla.agent.ThirdPartyKeysParam;
import com.cisco.nesla.agent.ThirdPartyKeysValue;
import com.cisco.nesla.agent.impl.AgentStateMachine.FSMEvent;
import com.cisco.nesla.agent.impl.common.SyslogCode;
import com.cisco.nesla.agent.impl.manager.EventLogManager;
import com.cisco.nesla.agent.impl.manager.ExportControlManager;
import com.cisco.nesla.agent.impl.manager.ScheduledJobManager.ScheduledJobType;
import com.cisco.nesla.plugin.ICommunication;
import com.cisco.nesla.plugin.ICommunication.MessageType;
import com.cisco.nesla.plugin.ICrypto;
import com.cisco.nesla.plugin.IPlatformDependent;
import com.cisco.nesla.plugin.IPlatformIndependent;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingDeque;
import java.util.concurrent.LinkedBlockingDeque;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static com.cisco.nesla.agent.SmartAgentNotification.NotificationType.*;
import static com.cisco.nesla.plugin.ICommunication.MessageType.*;

/**
 * Holds the queue, the dispatcher thread and the collaborators it uses, all taken from the
 * SmartAgentRequestHandler passed to the constructor, which also starts the dispatcher and adds a
 * shutdown hook.
 */
public class AsyncRequestProcessor {
    /**
     * Upper bound for requestQueue; safeEnqueue refuses new requests at this size and warns once
     * fewer than half the slots, 250, are free.
     */
    static final int QUEUE_CAPACITY = 500;

    protected static final Logger log = LoggerFactory.getLogger(AsyncRequestProcessor.class.getName());

    /**
     * Written as the msgStatus entry of every failure event log built in the dispatcher's
     * SmartAgentException handler.
     */
    private final String COMM_FAILURE_STATUS = "COMMUNICATION_FAILURE";

    /**
     * Source of every collaborator and of shared state read during dispatch, such as TestInfo, the
     * registration data map, the tenant context id and the utility report manager.
     */
    private SmartAgentRequestHandler smartAgentRequestHandler;

    private ICommunication commImpl;
    private IPlatformIndependent piImpl;
    private IPlatformDependent pdImpl;
    private ICrypto cryptoImpl;

    private ISmartAgentNotificationListener agentListener;

    /**
     * Bounded to QUEUE_CAPACITY; producers add through safeEnqueue (non-blocking offer) or put
     * (blocks while full), and the dispatcher removes with take.
     */
    private BlockingDeque<GenericRequest> requestQueue;

    private AsyncResponseProcessor responseProcessor;

    private MessageComposer messageComposer;

    private Rules rules;

    private AgentStateMachine stateMachine;

    private EventLogManager eventLogManager;

    /**
     * Read by the dispatcher loop before each request; set true by the shutdown hook and reset to
     * false whenever a dispatcher thread is started.
     */
    private boolean dispatcherStopped;
    /**
     * Replaced by safeEnqueue when the running thread is no longer alive, so the shutdown hook
     * interrupts whichever thread the field holds when the hook runs.
     */
    private Thread requestDispatcherThread;

    /**
     * Loop run by the dispatcher thread: requests are handled one at a time in queue order, and
     * for registration and renewal the ACK and AUTH exchanges happen inline on this thread before
     * the next request is taken.
     */
    class RequestDispatcher implements Runnable {
        public void run() {

            log.debug("Running RequestDispatcher: " + dispatcherStopped);

            // The loop leaves only when dispatcherStopped is set, the thread is interrupted or
            // take is interrupted; any other exception is logged and the loop goes on.
            while (!dispatcherStopped) {

                GenericRequest request = null;

                // Checked before blocking so an interrupt that arrived while the previous request
                // was being handled ends the thread instead of waiting for another request.
                if (Thread.currentThread().isInterrupted()) {
                    log.error("RequestDispatcher thread is interrupted, return from run()");
                    return;
                }

                try {
                    // take blocks until a request is queued, so the thread sleeps while the queue
                    // is empty.
                    request = requestQueue.take();
                    log.debug("take from requestQueue: " + request.getMessageType());
                } catch (InterruptedException e1) {
                    log.error("BlockingDeque.take() is interrupted");
                    // Restores the interrupt flag that InterruptedException cleared, then ends the
                    // thread; safeEnqueue will start a replacement on the next enqueue.
                    Thread.currentThread().interrupt();
                    return;
                } catch (Exception e2) {
                    log.error("BlockingDeque.take() exception: " + e2.getMessage());
                }

                // request stays null only when take threw something other than
                // InterruptedException, so that round is skipped.
                if (request == null)
                    continue; // something very wrong has happened!

                try {

                    MessageType mesgType = request.getMessageType();
                    // Throws ErrorCommSend for utility report types when the test hook is set,
                    // which sends control to the SmartAgentException handler below as if the send
                    // had failed.
                    failUtilitySendIfForced(mesgType);

                    String reqMesg = messageComposer.compose(request);

                    // If it is a registration message, save reg data (with
                    // nonce)
                    if (mesgType == MessageType.SmartAgentMessageReg) {
                        // The registration data map is emptied and given this request under its
                        // nonce before sending, so it holds only the latest registration while its
                        // response is processed.
                        Map<String, GenericRequest> regData = smartAgentRequestHandler.getRegData();
                        regData.clear();
                        regData.put(request.getNonce(), request);
                    }

                    log.debug("RequestDispatcher: reqMesg: " + reqMesg);
                    // Sends synchronously on the dispatcher thread; the id token is passed
                    // through, and for requests built without a token this is whatever
                    // GenericRequest holds.
                    final String respMsg = commImpl.sendMessage(mesgType, reqMesg, request.getIdToken());
                    log.debug("RequestDispatcher: respMsg: " + respMsg);
                    // When the handler says the next response should be printed, the raw response
                    // text also goes to standard output.
                    if (smartAgentRequestHandler.takePrintNextResponse()) {
                        System.out.println(respMsg);
                    }
                    // The boolean from process gates the follow-up exchanges: a registration
                    // answered with true gets an ACK and, if that succeeds, an AUTH; a renewal
                    // answered with true gets an ACK.
                    boolean status = responseProcessor.process(mesgType, respMsg);

                    //skipping the ACK for the TPBP case
                    if (smartAgentRequestHandler.getRumManager() != null && smartAgentRequestHandler.getRumManager().isSkipSigning()) {
                        // When the utility report manager reports skip-signing mode, neither the
                        // registration nor the renewal ACK is sent.
                        log.debug("is TPBP mode, ACK is skipped");
                    } else if (mesgType == MessageType.SmartAgentMessageReg && status) {
                        // In case of registration request, once
                        // the response is
                        // received perform ack is send from here
                        boolean ackOK = sendACK(true);
                        // sendACK(true) and sendAUTH(true) compose and send on this same thread,
                        // so the ACK reaches the backend before the AUTH and before any later
                        // queued request; a false ACK only logs.
                        if (ackOK) {
                            sendAUTH(true);
                        } else {
                            log.error("ACK failed");
                            //TODO: need to handle this case?
                        }
                    }

                    // The second skip-signing check ends this round early so the renewal ACK below
                    // is not sent.
                    if (smartAgentRequestHandler.getRumManager() != null && smartAgentRequestHandler.getRumManager().isSkipSigning()) {
                        log.debug("is TPBP mode, ACK is skipped");
                        continue;
                    }

                    // In case of register renew message, once
                    // the response
                    // is processed, ack is sent from here.
                    if (mesgType == MessageType.SmartAgentMessageRenew && status) {
                        // Renewal needs only the ACK; unlike registration, no AUTH follows here.
                        boolean ackOK = sendACK(true);
                        if (!ackOK) {
                            log.error("ACK failed");
                            //TODO: need to handle this case?
                        }
                    }

                } catch (SmartAgentException e) {
                    // Any SmartAgentException from the test hook, compose, send, response
                    // processing or the inline ACK/AUTH lands here and is handled by the type of
                    // the original queued request.
                    log.error("failed to send request / process response: " + request.getMessageType());
                    log.error("Reason: " + e.getMessage());

                    // Inner try keeps an error during failure handling, such as a failed cast or a
                    // missing value, from escaping and ending the dispatcher thread.
                    try {
                        TestInfo agentInfo = smartAgentRequestHandler.getTechSupportInfo().getTestInfo();
                        // Event log payload shared by the cases below: msgStatus, the error text
                        // and, when a retry is scheduled, the retry delay.
                        HashMap<String, String> addlData = new HashMap<String,String>();
                        addlData.put("msgStatus", COMM_FAILURE_STATUS);
                        addlData.put("error", e.getStatusCode().getMessage());

                        // After processing Request, handling SmartAgentStatusCode percolated from response processing
                        switch (request.getMessageType()) {

                            case SmartAgentMessageAUTH:
                                agentInfo.setAuthorizationFailed(true);
                                agentInfo.setAuthorizationFailedReason(e.getStatusCode().getMessage());

                                // Only these nine status codes count as communication-type
                                // failures that get a retry job; any other code records the
                                // failure and notifies without retrying.
                                switch (e.getStatusCode()) {
                                    case ErrorCallhomeServiceOff:
                                    case ErrorCommDisabled:
                                    case ErrorCommResponse:
                                    case ErrorCommRetry:
                                    case ErrorCommSend:
                                    case ErrorCommUnknown:
                                    case ErrorInvalidResponse:
                                    case ErrorMsgParse:
                                    case ResponseError:
                                        smartAgentRequestHandler.getStateMachine().getScheduledJobManager().scheduleAuthRenewJob(true);
                                        // Read right after scheduling so the event log carries the
                                        // delay the scheduler just stored in its event log data.
                                        addlData.put("retrySeconds", stateMachine.getScheduledJobManager().getEventLogData().get("retrySeconds"));
                                        log.error("scheduled AuthRenewJob");
                                        break;
                                    default: //If we receive any failure reason not covered by accepted response list, do nothing
                                        break;
                                }
                                // Sending error msg to customer via notification handler
                                GlobalNotification authNotification = new GlobalNotification(NotifyAuthRenewFailure,
                                        e.getStatusCode(), e.getStatusCode().getMessage(), Entitlement.EntitlementEnforceMode.NotApplicable, false, smartAgentRequestHandler.getTenantContextId());
                                // agentListener was captured in the constructor and is called here
                                // without a null check, unlike the deregistration and expiry cases
                                // that check the handler's listener first.
                                agentListener.onNotify(authNotification);
                                smartAgentRequestHandler.sendSyslog(SyslogCode.AUTH_RENEW_FAILED, e.getStatusCode().getMessage());
                                eventLogManager.saveEventLog(SmartAgentEventLog.SAEVT_AUTH_RENEW_STATUS, addlData,
                                        smartAgentRequestHandler.getTenantContextId());
                                break;

                            case SmartAgentMessageReg:
                                agentInfo.setRegistrationFailed(true);
                                // Guards against a null status code or message, falling back to
                                // "N/A" as the failure reason.
                                if (e.getStatusCode() != null && e.getStatusCode().getMessage() != null) {
                                    agentInfo.setRegistrationFailedReason(e.getStatusCode().getMessage());
                                } else {
                                    agentInfo.setRegistrationFailedReason("N/A");
                                }

                                switch (e.getStatusCode()) {
                                    case ErrorCallhomeServiceOff:
                                    case ErrorCommDisabled:
                                    case ErrorCommResponse:
                                    case ErrorCommRetry:
                                    case ErrorCommSend:
                                    case ErrorCommUnknown:
                                    case ErrorInvalidResponse:
                                    case ErrorMsgParse:
                                    case ResponseError:
                                        agentInfo.setRegistrationAttempt(true);  //TODO: still needed?
                                        // The retry job gets the original id token and force flag,
                                        // so the retried registration is sent with the same
                                        // parameters.
                                        smartAgentRequestHandler.getStateMachine().getScheduledJobManager().scheduleRegisterRetryJob(request.getIdToken(), request.isForce(), true);
                                        addlData.put("retrySeconds", stateMachine.getScheduledJobManager().getEventLogData().get("retrySeconds"));
                                        log.error("scheduled RegisterRetryJob");
                                        break;
                                    default: //If we receive any failure reason not covered by accepted response list, do nothing
                                        break;
                                }

                                // Sending error msg to customer via notification handler
                                GlobalNotification regNotification = new GlobalNotification(NotifyRegisterFailed,
                                        e.getStatusCode(), e.getStatusCode().getMessage(), Entitlement.EntitlementEnforceMode.NotApplicable, false, smartAgentRequestHandler.getTenantContextId());
                                agentListener.onNotify(regNotification);
                                smartAgentRequestHandler.sendSyslog(SyslogCode.AGENT_REG_FAILED, e.getStatusCode().getMessage());
                                eventLogManager.saveEventLog(SmartAgentEventLog.SAEVT_REGISTER_STATUS, addlData,
                                        smartAgentRequestHandler.getTenantContextId());
                                break;

                            case SmartAgentMessageRenew:
                                log.error("schedule next reg renew");
                                // A failed renewal is recorded in TestInfo as a registration
                                // failure, with the same "N/A" fallback for the reason.
                                agentInfo.setRegistrationFailed(true);
                                if (e.getStatusCode() != null && e.getStatusCode().getMessage() != null) {
                                    agentInfo.setRegistrationFailedReason(e.getStatusCode().getMessage());
                                } else {
                                    agentInfo.setRegistrationFailedReason("N/A");
                                }

                                GlobalNotification regRenewNotification = new GlobalNotification(NotifyIdCertRenewFail,
                                        e.getStatusCode(), e.getStatusCode().getMessage(), Entitlement.EntitlementEnforceMode.NotApplicable, false, smartAgentRequestHandler.getTenantContextId());
                                agentListener.onNotify(regRenewNotification);
                                smartAgentRequestHandler.sendSyslog(SyslogCode.ID_CERT_RENEW_FAILED, e.getStatusCode().getMessage());

                                // In case of failure for register renew request, schedule another renew attempt,
                                // unless the registration has already expired, in which case deregister.
                                Date next = Calendar.getInstance().getTime();
                                // If the current time is already past the registration expiry, the
                                // agent stops retrying: for example, expiry at 10:00 and a failure
                                // at 10:05 takes this branch, while a failure at 09:55 schedules
                                // another renewal.
                                if (next.after(agentInfo.getRegistrationExpire())) {
                                    // The expiry notification, syslog and DEREGISTER event are all
                                    // skipped when the handler has no listener, but the expired
                                    // event log below is still saved.
                                    if (smartAgentRequestHandler.getAgentListener() != null) {
                                        GlobalNotification notification = new GlobalNotification(
                                                NotifyIdCertExpired,
                                                SmartAgentStatusCode.CertExpired,
                                                SmartAgentStatusCode.CertExpired.toString(),
                                                Entitlement.EntitlementEnforceMode.NotApplicable,
                                                agentInfo.isAllowRestricted(),
                                                smartAgentRequestHandler.getTenantContextId());
                                        smartAgentRequestHandler.getAgentListener().onNotify(notification);
                                        smartAgentRequestHandler.sendSyslog(SyslogCode.ID_CERT_EXPIRED, SmartAgentStatusCode.CertExpired.toString());
                                        stateMachine.fireEvent(FSMEvent.DEREGISTER);
                                    }
                                    // Saved with no payload; the renewal status event after this
                                    // branch is saved in both branches, without retrySeconds when
                                    // the registration has expired.
                                    eventLogManager.saveEventLog(SmartAgentEventLog.SAEVT_REGISTER_EXPIRED, null,
                                            smartAgentRequestHandler.getTenantContextId());
                                } else {
                                    smartAgentRequestHandler.getStateMachine().getScheduledJobManager().scheduleRegRenewJob(true);
                                    addlData.put("retrySeconds", stateMachine.getScheduledJobManager().getEventLogData().get("retrySeconds"));
                                    log.error("scheduled RegRenewJob");
                                }
                                eventLogManager.saveEventLog(SmartAgentEventLog.SAEVT_REGISTER_RENEW_STATUS, addlData,
                                        smartAgentRequestHandler.getTenantContextId());
                                break;

                            // A failed deregistration only notifies and logs; no retry job is
                            // scheduled.
                            case SmartAgentMessageUnReg:
                                log.error("failed to send deregistration request ");
                                if (smartAgentRequestHandler.getAgentListener() != null) {
                                    GlobalNotification unRegNotification = new GlobalNotification(NotifyDeRegisterFailed,
                                            e.getStatusCode(), e.getStatusCode().getMessage(), Entitlement.EntitlementEnforceMode.NotApplicable, false, smartAgentRequestHandler.getTenantContextId());
                                    smartAgentRequestHandler.getAgentListener().onNotify(unRegNotification);
                                    smartAgentRequestHandler.sendSyslog(SyslogCode.AGENT_DEREG_FAILED, e.getStatusCode().getMessage());
                                }
                                //Event log to capture failed response
                                eventLogManager.saveEventLog(SmartAgentEventLog.SAEVT_DEREGISTER_STATUS, addlData,
                                        smartAgentRequestHandler.getTenantContextId());
                                break;

                            case SmartAgentMessageCONVERT:
                                agentInfo.setConversionFailureMessage(e.getStatusCode().getMessage());
                                agentInfo.setConversionStatus(SmartAgentConversionStatus.SmartAgentConversionFailed);

                                // Uses scheduleDLCRetryJob with false, unlike the true passed to
                                // the auth, registration and renewal schedulers.
                                switch (e.getStatusCode()) {
                                    case ErrorCallhomeServiceOff:
                                    case ErrorCommDisabled:
                                    case ErrorCommResponse:
                                    case ErrorCommRetry:
                                    case ErrorCommSend:
                                    case ErrorCommUnknown:
                                    case ErrorInvalidResponse:
                                    case ErrorMsgParse:
                                    case ResponseError:
                                        smartAgentRequestHandler.getStateMachine().getScheduledJobManager().scheduleDLCRetryJob(false);
                                        log.error("scheduled ConvertRetryJob");
                                        addlData.put("retrySeconds", stateMachine.getScheduledJobManager().getEventLogData().get("retrySeconds"));
                                        break;
                                    default: //If we receive any failure reason not covered by accepted response list, do nothing
                                        break;
                                }

                                // Sending error msg to customer via notification handler
                                GlobalNotification convertNotification = new GlobalNotification(NotifyConversionFailed,
                                        e.getStatusCode(), e.getStatusCode().getMessage(), Entitlement.EntitlementEnforceMode.NotApplicable, false, smartAgentRequestHandler.getTenantContextId());
                                agentListener.onNotify(convertNotification);
                                // The conversion syslog entry also carries the device UDI from the
                                // handler.
                                smartAgentRequestHandler.sendSyslog(SyslogCode.CONVERT_FAILED, smartAgentRequestHandler.getUDI(), e.getStatusCode().getMessage());
                                eventLogManager.saveEventLog(SmartAgentEventLog.SAEVT_CONVERT_STATUS, addlData,
                                        smartAgentRequestHandler.getTenantContextId());
                                break;

                            case SmartAgentMessageExportAuthRequest:
                                // Update export auth request related info
                                agentInfo.setExportAuthRequestFailedReason(e.getStatusCode().getMessage());
                                agentInfo.setExportAuthRequestStatus(ExportControlManager.ExportAuthorizationStatus.FAILED);

                                // The original message parameter is handed to the retry job so a
                                // retried request keeps its feature name and device.
                                scheduleRetryForCommFailure(e.getStatusCode(), ScheduledJobType.EXPORT_AUTH_RETRY,
                                        request.getMessageParam());

                                GlobalNotification expAuthNotification = new GlobalNotification(NotifyExportRequestFailure,
                                        e.getStatusCode(), e.getStatusCode().getMessage(), Entitlement.EntitlementEnforceMode.NotApplicable, false, smartAgentRequestHandler.getTenantContextId());
                                agentListener.onNotify(expAuthNotification);

                                // The cast holds because sendExportAuthRequest and
                                // sendExportAuthReturn build these requests with an
                                // ExportAuthMessageParam.
                                ExportAuthMessageParam expAuthMessageParam = (ExportAuthMessageParam)request.getMessageParam();
                                smartAgentRequestHandler.sendSyslog(SyslogCode.EXPORT_REQUEST_FAILURE, expAuthMessageParam.getFeatureName(),
                                        e.getStatusCode().getMessage());
                                break;

                            case SmartAgentMessageExportAuthReturn:
                                // Update export auth return related info
                                agentInfo.setExportAuthReturnFailedReason(e.getStatusCode().getMessage());
                                agentInfo.setExportAuthReturnStatus(ExportControlManager.ExportAuthorizationStatus.FAILED);

                                scheduleRetryForCommFailure(e.getStatusCode(), ScheduledJobType.EXPORT_KEY_RETURN_RETRY,
                                        request.getMessageParam());

                                GlobalNotification expAuthReturnNotification = new GlobalNotification(NotifyExportReturnFailure,
                                        e.getStatusCode(), e.getStatusCode().getMessage(), Entitlement.EntitlementEnforceMode.NotApplicable, false, smartAgentRequestHandler.getTenantContextId());
                                agentListener.onNotify(expAuthReturnNotification);

                                ExportAuthMessageParam expAuthReturnMessageParam = (ExportAuthMessageParam)request.getMessageParam();
                                smartAgentRequestHandler.sendSyslog(SyslogCode.EXPORT_RETURN_FAILURE,
                                        expAuthReturnMessageParam.getFeatureName(), e.getStatusCode().getMessage());
                                break;

                            // Only SmartAgentMessageBulkRUM reaches this branch; failures of RUM,
                            // empty bulk, voluntary bulk and status requests fall to default and
                            // are only logged.
                            case SmartAgentMessageBulkRUM:
                                agentInfo.setSendRumReportFailed(true);
                                agentInfo.setSendRumReportFailedReason(e.getStatusCode().getMessage());

                                GlobalNotification rumNotification = new GlobalNotification(NotifyRumReportFailure,
                                        e.getStatusCode(), e.getStatusCode().getMessage(), Entitlement.EntitlementEnforceMode.NotApplicable, false, smartAgentRequestHandler.getTenantContextId());
                                agentListener.onNotify(rumNotification);
                                //TODO: no RUM reporting to Syslog?

                                eventLogManager.saveEventLog(SmartAgentEventLog.SAEVT_UTILITY_RUM_FAIL, addlData,
                                        smartAgentRequestHandler.getTenantContextId());

                                break;

                            case SmartAgentMessagePolling:
                                // The retry job type is derived from the request type that started
                                // the poll, so a retried poll is scheduled as that flow's own job.
                                PollMessageParam pollMessageParam = (PollMessageParam)request.getMessageParam();
                                ScheduledJobType scheduledJobType =
                                        stateMachine.getScheduledJobManager().getPollScheduledJobType(pollMessageParam.getOriginalRequestType());

                                scheduleRetryForCommFailure(e.getStatusCode(), scheduledJobType, request.getMessageParam());
                                break;
                            default:
                                break;
                        }
                    } catch (Exception e1) {
                        log.error("Error in handling SmartAgentException: {}", e1.getMessage());
                    }
                } catch (Exception e) {
                    // Catches everything else from handling the request, so one bad request is
                    // logged and the loop moves on to the next.
                    log.error("Exception in request processor: {}", e.getMessage());
                }
            }
        }
    }

    /**
     * Must be called after the handler has its plugins, listener, state machine, rules and event
     * log manager set, because each is read once here and kept in fields.
     */
    public AsyncRequestProcessor(SmartAgentRequestHandler saInfo) {

        smartAgentRequestHandler = saInfo;

        commImpl = saInfo.getCommImpl();
        piImpl = saInfo.getPiImpl();
        pdImpl = saInfo.getPdImpl();
        cryptoImpl = saInfo.getCryptoImpl();

        agentListener = saInfo.getAgentListener();
        stateMachine = saInfo.getStateMachine();

        rules = saInfo.getRules();
        eventLogManager = saInfo.getEventLogManager();

        // Both helpers get the same plugin instances as this class, so composing, sending and
        // parsing share one communication and crypto setup.
        responseProcessor = new AsyncResponseProcessor(saInfo, commImpl, piImpl, pdImpl, cryptoImpl, agentListener, stateMachine);
        messageComposer = new MessageComposer(saInfo, commImpl, piImpl, pdImpl, cryptoImpl);

        requestQueue = new LinkedBlockingDeque<GenericRequest>(QUEUE_CAPACITY);

        //start the single request dispatcher thread
        requestDispatcherThread = new Thread(new RequestDispatcher());
        requestDispatcherThread.setDaemon(true);
        requestDispatcherThread.start();
        // Set after start, so the flag is false once the constructor returns.
        dispatcherStopped = false;

        //register shutdown hook so we can exit cleanly on quit
        Runtime.getRuntime().addShutdownHook(new Thread() {
            @Override
            public void run() {
                log.warn("Shutdown Hook called");
                requestDispatcherThread.interrupt();
                dispatcherStopped = true;
                log.warn("interrupt requestDispatcherThread");
            }
        });
        log.debug("added Shutdown Hook");
    }

    /**
     * Enqueues a registration; the dispatcher does the sending and, on a positive response, the
     * inline ACK and AUTH.
     */
    public void sendREG(String token, boolean force) throws SmartAgentException {

        // Validation runs first, so a rejected registration throws to the caller before any event
        // log is written or anything is queued.
        rules.validateRegRequest(token, force);
        
        HashMap<String, String> addlData = new HashMap<String, String>();
        // The start event records the id token and the force flag as text, for example "true".
        addlData.put("idToken", token);
        addlData.put("force", String.valueOf(force));
        eventLogManager.saveEventLog(SmartAgentEventLog.SAEVT_REGISTER_START, addlData,
                smartAgentRequestHandler.getTenantContextId());

        final GenericRequest req = new GenericRequest(SmartAgentMessageReg, token, force);

        try {
            // Stamps the registration attempt time and attempt flag before queuing, so TestInfo
            // shows the attempt even while the request waits.
            preUpdateAgentInfo(SmartAgentMessageReg);
            // The boolean from safeEnqueue is not read, so a refused request shows only in the
            // log.
            safeEnqueue(req);
        } catch (Exception e) {
            log.error("failed to put the request to requestQueue" + e.getMessage());
        }
    }

    // Invoked after a REG or RENEW response; the ACK is either sent
    // immediately or put on the request queue.
    public boolean sendACK(boolean immediate) throws SmartAgentException {

        // With immediate true the ACK is composed, sent and processed on the caller's thread, and
        // the result of process is returned; otherwise the result is whether the queue accepted
        // the request. Any exception in between is logged and yields false.
        final GenericRequest req = new GenericRequest(SmartAgentMessageACK);
        boolean status = false;

        try {
            if (immediate) {
                String reqMesg = messageComposer.compose(req);
                String respMsg = commImpl.sendMessage(SmartAgentMessageACK, reqMesg, null);
                status = responseProcessor.process(SmartAgentMessageACK, respMsg);
            } else {

                status = safeEnqueue(req);

            }
        } catch (Exception e) {
            log.error("failed to put the request to requestQueue" + e.getMessage());
        }

        return status;
    }

    /**
     * With immediate true the AUTH is sent on the calling thread, as the dispatcher does after a
     * registration ACK; otherwise it is queued. The computed status is only logged, and exceptions
     * after validation are logged, not thrown.
     */
    public void sendAUTH(boolean immediate) throws SmartAgentException {
        
        // The start event is saved before validation, so a rejected AUTH still leaves a start
        // entry in the event log.
        eventLogManager.saveEventLog(SmartAgentEventLog.SAEVT_AUTH_RENEW_START, null,
                smartAgentRequestHandler.getTenantContextId());

        rules.validateAuthRequest();

        final GenericRequest req = new GenericRequest(SmartAgentMessageAUTH);
        boolean status = false;

        try {
            preUpdateAgentInfo(SmartAgentMessageAUTH);

            if (immediate) {
                String reqMesg = messageComposer.compose(req);
                String respMsg = commImpl.sendMessage(SmartAgentMessageAUTH, reqMesg, null);
                status = responseProcessor.process(SmartAgentMessageAUTH, respMsg);
                log.debug("send auth message immediately, status: " + status);
            } else {
                status = safeEnqueue(req);
                log.debug("queue auth message, status: " + status);
            }
        } catch (Exception e) {
            log.error("failed to put the request to requestQueue" + e.getMessage());
        }
    }

    /**
     * Queues a registration renewal after validation; the dispatcher sends the ACK on success or
     * schedules another renewal or deregisters on failure.
     */
    public void sendRENEW() throws SmartAgentException {

        rules.validateRegRenewRequest();

        final GenericRequest req = new GenericRequest(SmartAgentMessageRenew);

        try {
            preUpdateAgentInfo(SmartAgentMessageRenew);
            safeEnqueue(req);
        } catch (Exception e) {
            log.error("failed to put the request to requestQueue" + e.getMessage());
        }
    }

    /**
     * Queues a deregistration after validation; no TestInfo timestamps are updated for it.
     */
    public void sendDEREG() throws SmartAgentException {

        rules.validateDeregRequest();

        final GenericRequest req = new GenericRequest(SmartAgentMessageUnReg);
        try {
            safeEnqueue(req);
        } catch (Exception e) {
            log.error("failed to put the request to requestQueue" + e.getMessage());
        }
    }
    
    /**
	 * Send Third Party Key Exchange (TPK) request with provided params
	 */
	public ThirdPartyKeysValue[] sendTPK(boolean live, boolean complianceRequired,
			ThirdPartyKeysParam[] params) throws SmartAgentException {

		// A null message from the composer is turned into ErrorMsgBuild before anything is sent.
		String reqMesg = messageComposer.composeTPK(live, complianceRequired, params);
		if (reqMesg == null) {
			throw new SmartAgentException(SmartAgentStatusCode.ErrorMsgBuild);
		}

		// TPK message is sent over ACK endpoint
		log.debug("sendTPK reqMesg: " + reqMesg);
		// Sent synchronously with the ACK message type and no id token; exceptions from sending or
		// parsing go straight to the caller.
		final String respMsg = commImpl.sendMessage(SmartAgentMessageACK, reqMesg, null);
		log.debug("sendTPK respMsg: " + respMsg);
		// The returned array may be null or empty; both are passed back as is.
		final ThirdPartyKeysValue[] values = responseProcessor.processTPK(respMsg);
		if (values == null || values.length == 0) {
			log.debug("ThirdPartyKeysValue: empty");
		} else {
			for (ThirdPartyKeysValue v : values) {
				log.debug("ThirdPartyKeysValue: " + v.toString());
			}
		}

		return values;

	}
	
    /**
     * Uses put instead of safeEnqueue, so it blocks while the queue is full and does not restart a
     * dead dispatcher; an interrupt while waiting drops the request after a debug log.
     */
    public void sendRUM() throws SmartAgentException {
        rules.validateRumReport();

        final GenericRequest req = new GenericRequest(SmartAgentMessageRUM);

        try {
            preUpdateAgentInfo(SmartAgentMessageRUM);
            requestQueue.put(req);
        } catch (InterruptedException e) {
            log.debug("failed to put the request to requestQueue");
        }
    }

    /**
     * The test hook setUtilityCommSendFailure makes a utility report send fail as a send failure,
     * before anything is sent.
     */
    private void failUtilitySendIfForced(MessageType type) throws SmartAgentException {
        // Matches four utility report types: RUM, bulk, empty bulk and voluntary bulk; the
        // exception is thrown before any message is composed or sent.
        if (smartAgentRequestHandler.isUtilityCommSendFailure() && (type == SmartAgentMessageRUM
                || type == SmartAgentMessageBulkRUM || type == SmartAgentMessageEmptyBulkRUM
                || type == SmartAgentMessageVoluntaryBulkRUM)) {
            throw new SmartAgentException(SmartAgentStatusCode.ErrorCommSend);
        }
    }

    /**
     * Queued status request; unlike the overload that takes a report id, it returns nothing and
     * does not touch the poll status map.
     */
    public void sendRUMPollStatus() throws SmartAgentException {
        rules.validateRumReport();

        final GenericRequest req = new GenericRequest(SmartAgentMessageRUMStatus);

        try {
            preUpdateAgentInfo(SmartAgentMessageRUMStatus);
            requestQueue.put(req);
        } catch (InterruptedException e) {
            log.debug("failed to put the request to requestQueue");
        }
    }

    /**
     * emptyReport selects the message type: false sends a bulk report, true an empty bulk report;
     * both go through the same validation and queue.
     */
    public void sendBulkRUM(boolean emptyReport) throws SmartAgentException {
        //TODO: define customer exception types (super-class) for this type of processing - for example,
        // transport disabled

        MessageType messageType;
        if (!emptyReport) {
            messageType = SmartAgentMessageBulkRUM;
        } else {
            messageType = SmartAgentMessageEmptyBulkRUM;
        }

        rules.validateRumReport();

        final GenericRequest req = new GenericRequest(messageType);

        try {
            // Stamps with SmartAgentMessageRUM so preUpdateAgentInfo records the report send time;
            // the bulk types themselves would fall to its default branch.
            preUpdateAgentInfo(SmartAgentMessageRUM);
            requestQueue.put(req);
        } catch (InterruptedException e) {
            log.debug("failed to put the request to requestQueue");
        }
    }

    /**
     * Runs fully on the caller's thread and returns the report id; validation, the test hook, send
     * and parse errors all reach the caller as SmartAgentException.
     */
    public long sendVoluntaryBulkRUM() throws SmartAgentException {
        log.debug("Sending voluntary bulkRUM");

        rules.validateRumReport();
        // Called here as well because this request never passes through the dispatcher, where the
        // same check otherwise runs.
        failUtilitySendIfForced(SmartAgentMessageVoluntaryBulkRUM);

        final GenericRequest req = new GenericRequest(SmartAgentMessageVoluntaryBulkRUM);
        preUpdateAgentInfo(SmartAgentMessageRUM);
        String reqMesg = messageComposer.compose(req);
        String respMsg = commImpl.sendMessage(SmartAgentMessageVoluntaryBulkRUM, reqMesg, null);
        boolean status = responseProcessor.process(SmartAgentMessageVoluntaryBulkRUM, respMsg);
        log.debug("sendVoluntaryBulkRUM status: " + status);
        // A false result from process becomes ErrorInvalidResponse; on success the id is read from
        // TestInfo after processing.
        if (status) {
            return smartAgentRequestHandler.getTechSupportInfo().getTestInfo().getCurrentRumReportID();
        } else {
            throw new SmartAgentException(SmartAgentStatusCode.ErrorInvalidResponse);
        }
    }

    /**
     * Synchronous status query for one report: the report id is put into the poll status map with
     * a null value, the request is sent and processed, then the entry stored under that id is read
     * and returned.
     */
    public RumPollStatus sendRUMPollStatus(long reportId) throws SmartAgentException {
        rules.validateRumReport();

        final GenericRequest req = new GenericRequest(SmartAgentMessageRUMStatus);

        preUpdateAgentInfo(SmartAgentMessageRUMStatus);
        // Put before sending, so the map holds this id while the response is processed.
        smartAgentRequestHandler.getRumManager().getRumReportCache().getRumPollStatusMap().put(reportId, null);
        String reqMesg = messageComposer.compose(req);
        String respMsg = commImpl.sendMessage(SmartAgentMessageRUMStatus, reqMesg, null);
        boolean status = responseProcessor.process(SmartAgentMessageRUMStatus, respMsg);
        log.debug("sendRUMPollStatus status: " + status);
        if (status) {
            RumPollStatus rumPollStatus = smartAgentRequestHandler.getRumManager().getRumReportCache().getRumPollStatusByReportId(reportId);
            // The whole map is cleared after the read, so entries do not carry over to the next
            // query; on failure the exception is thrown before this line and the entry stays.
            smartAgentRequestHandler.getRumManager().getRumReportCache().getRumPollStatusMap().clear();
            return rumPollStatus;
        } else {
            throw new SmartAgentException(SmartAgentStatusCode.ErrorInvalidResponse);
        }
    }

    /**
     * Records attempt times and in-progress states in the shared TestInfo before a request is
     * queued or sent; types without a branch, such as deregistration or polling, leave it
     * unchanged.
     */
    private void preUpdateAgentInfo(MessageType reqType) {
        TestInfo agentInfo = smartAgentRequestHandler.getTechSupportInfo().getTestInfo();
        Date nowDate = Calendar.getInstance().getTime();
        switch (reqType) {
            case SmartAgentMessageAUTH:
                agentInfo.setAuthorizationLast(nowDate);
                break;
            // Registration and renewal share one branch, so both update the last-renew time and
            // set the attempt flag.
            case SmartAgentMessageReg:
            case SmartAgentMessageRenew:
                agentInfo.setRegistrationLastRenew(nowDate);
                agentInfo.setRegistrationAttempt(true);
                break;
            case SmartAgentMessageCONVERT:
                // A stored start time of 0 ms is taken as unset, so only the first conversion
                // attempt records its time and later retries keep it.
                if (agentInfo.getConversionInitialTime().getTime() == 0) {
                    agentInfo.setConversionInitialTime(nowDate);
                }
                break;
            case SmartAgentMessageExportAuthRequest:
                agentInfo.setExportAuthRequestLast(nowDate);
                agentInfo.setExportAuthRequestStatus(ExportControlManager.ExportAuthorizationStatus.IN_PROGRESS);
                break;
            case SmartAgentMessageExportAuthReturn:
                agentInfo.setExportAuthReturnLast(nowDate);
                agentInfo.setExportAuthReturnStatus(ExportControlManager.ExportAuthorizationStatus.IN_PROGRESS);
                break;
            case SmartAgentMessageRUM:
                agentInfo.setSendRumReportLast(nowDate);
                break;
            default:
                break;
        }
    }

    /**
     * Queues a conversion with put after validation; like the utility report senders it blocks
     * while the queue is full and drops the request if interrupted.
     */
    public void sendCONVERSION() throws SmartAgentException {

        rules.validateConvertRequest();

        final GenericRequest req = new GenericRequest(SmartAgentMessageCONVERT);

        try {
            preUpdateAgentInfo(SmartAgentMessageCONVERT);
            requestQueue.put(req);
        } catch (InterruptedException e) {
            log.debug("failed to put the request to requestQueue");
        }

    }

    /**
     * Sends the POLL message type synchronously and ignores the boolean from process; errors reach
     * the caller. It is separate from sendPollMessage, which queues the Polling type.
     */
    public void sendDlcPOLL(long pollId) throws SmartAgentException {

        String requestMessage = messageComposer.composePOLL(pollId);

        final String respMsg = commImpl.sendMessage(MessageType.SmartAgentMessagePOLL, requestMessage, null);

        responseProcessor.process(MessageType.SmartAgentMessagePOLL, respMsg);
    }

    /**
     * Validates the feature and device, marks the export request in progress in TestInfo, then
     * queues it with put; failures are handled by the dispatcher's export request case.
     */
    public void sendExportAuthRequest(String featureName, String device) throws SmartAgentException {
        rules.validateExportAuthRequest(featureName, device);
        ExportAuthMessageParam exportAuthMessageParam = new ExportAuthMessageParam(featureName, device);
        final GenericRequest req = new GenericRequest(SmartAgentMessageExportAuthRequest, exportAuthMessageParam);
        try {
            preUpdateAgentInfo(SmartAgentMessageExportAuthRequest);
            requestQueue.put(req);
            log.debug("queue export auth message");
        } catch (InterruptedException e) {
            log.debug("failed to put the request to requestQueue");
        }

    }

    /**
     * Unlike sendExportAuthRequest, no rules validation runs here; the retry flag is carried in
     * the message parameter.
     */
    public void sendExportAuthReturn(String featureName, String device, boolean retry) throws SmartAgentException {
        ExportAuthMessageParam exportAuthMessageParam = new ExportAuthMessageParam(featureName, device, retry);
        final GenericRequest req = new GenericRequest(SmartAgentMessageExportAuthReturn, exportAuthMessageParam);
        try {
            preUpdateAgentInfo(SmartAgentMessageExportAuthReturn);
            requestQueue.put(req);
            log.debug("queue export auth return message");
        } catch (InterruptedException e) {
            log.debug("failed to put the request to requestQueue");
        }

    }

    /**
     * Queues a poll for a poll id, keeping one PollMessageParam per id in TestInfo so scheduled
     * retries reuse the same object.
     */
    public void sendPollMessage(long pollId, String originalRequestType) throws SmartAgentException {
        log.debug("Sending poll request for pollId: " + pollId);
        PollMessageParam pollMessageParam; //Reusing polling message param for retries
        //TODO: populate the param with required fields
        pollMessageParam = smartAgentRequestHandler.getTechSupportInfo().getTestInfo().getPollParamMap().get(pollId);
        // Only the first call for a poll id creates the entry: for example, id 7 first queued with
        // type A keeps type A even if a later call passes type B.
        if (pollMessageParam == null) {
            pollMessageParam = new PollMessageParam(pollId, originalRequestType);
            smartAgentRequestHandler.getTechSupportInfo().getTestInfo().getPollParamMap().put(pollId, pollMessageParam);
        }
        final GenericRequest req = new GenericRequest(SmartAgentMessagePolling, pollMessageParam);
        try {
            // Polling has no branch in preUpdateAgentInfo, so this call changes nothing in
            // TestInfo.
            preUpdateAgentInfo(SmartAgentMessagePolling);
            requestQueue.put(req);
            log.debug("queue export auth message");
        } catch (InterruptedException e) {
            log.debug("failed to put the request to requestQueue");
        }
    }

    /**
     * Shared by the export and polling failure cases: schedules the given job type with the
     * original parameter for the same nine communication-type status codes used in the inline
     * switches, and ignores any other code.
     */
    private void scheduleRetryForCommFailure(SmartAgentStatusCode statusCode,
                                             ScheduledJobType scheduledJobType,
                                             MessageParam messageParam) {
        switch (statusCode) {
            case ErrorCallhomeServiceOff:
            case ErrorCommDisabled:
            case ErrorCommResponse:
            case ErrorCommRetry:
            case ErrorCommSend:
            case ErrorCommUnknown:
            case ErrorInvalidResponse:
            case ErrorMsgParse:
            case ResponseError:
                log.debug("scheduleRetryForCommFailure-> [statusCode: " + statusCode + "],[scheduledJobType -> " + scheduledJobType);
                smartAgentRequestHandler.getStateMachine().getScheduledJobManager().scheduleRetryJob(scheduledJobType, messageParam);
                log.error("scheduled job: " + scheduledJobType);
                break;
            default: //If we receive any failure reason not covered by accepted response list, do nothing
                break;
        }
    }

    /**
     * synchronized so the capacity check, dispatcher restart and offer are not interleaved by
     * concurrent callers of this method; offer does not block, so a full queue gives false at
     * once.
     */
    private synchronized boolean safeEnqueue(GenericRequest req) {
        boolean status = false;

        // remainingCapacity is QUEUE_CAPACITY minus the queued count: 0 refuses the request, and a
        // value below 250, meaning more than 250 queued, only logs a warning.
        int cap = requestQueue.remainingCapacity();
        if (cap <= 0) {
            log.error("requestQueue is full, remaining capacity: " + cap);
            return status;
        } else if (cap < (QUEUE_CAPACITY/2)) {  //If we reached halfway of the queue capacity, throw warning
            log.warn("requestQueue remaining capacity: " + cap);
        }

        //must ensure the requestDispatcherThread is running or else no polling/scheduled messages can be sent
        if (!requestDispatcherThread.isAlive()) {
            // A dead dispatcher, for example one that returned after an interrupt, is replaced
            // before queuing, since nothing would otherwise take requests off the queue.
            log.error("requestDispatcherThread not running; spawning a new Thread");
            requestDispatcherThread = new Thread(new RequestDispatcher());
            requestDispatcherThread.setDaemon(true);
            requestDispatcherThread.start();
            dispatcherStopped = false;
        }

        try {
            // offer returns false when the queue is full; each catch only logs, so every failure
            // comes back as a false status.
            status = requestQueue.offer(req);
        } catch (ClassCastException e) {
            log.error("Exception calling requestQueue.offer: " + e.getMessage());
        } catch (NullPointerException e) {
            log.error("Exception calling requestQueue.offer: " + e.getMessage());
        } catch (IllegalArgumentException e) {
            log.error("Exception calling requestQueue.offer: " + e.getMessage());
        } catch (Exception e) {
            log.error("Exception calling requestQueue.offer: " + e.getMessage());
        }

        return status;
    }
}
