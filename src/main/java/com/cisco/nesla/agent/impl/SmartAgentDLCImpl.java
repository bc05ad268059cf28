/*
 * Adds license conversion to the smart agent. Applications register conversion callbacks, and
 * startConversion validates the state, notifies the listener, writes a syslog message and an event
 * log entry, then asks each callback for ConversionData, which it collects in the request
 * handler's shared conversionDataList. The conversion request is sent asynchronously only if the
 * device is not already converted and at least one callback returned data. The conversion status
 * lives in the tech-support test info: startConversion sets it to Started, and stopConversion
 * cancels the retry job and resets it to NotStarted. Every public conversion operation except
 * dlcPOLL first checks that the platform allows conversion.
 */
package com.cisco.nesla.agent.impl;

import com.cisco.elo.common.model.lic.ConversionData;
import com.cisco.nesla.agent.Entitlement;
import com.cisco.nesla.agent.GlobalNotification;
import com.cisco.nesla.agent.ISmartAgentConversionCallback;
import com.cisco.nesla.agent.ISmartAgentDLC;
import com.cisco.nesla.agent.SmartAgentConversionStatus;
import com.cisco.nesla.agent.SmartAgentEventLog;
import com.cisco.nesla.agent.SmartAgentException;
import com.cisco.nesla.agent.SmartAgentFactory;
import com.cisco.nesla.agent.SmartAgentNotification;
import com.cisco.nesla.agent.SmartAgentStatusCode;
import com.cisco.nesla.agent.TechSupportInfo;
import com.cisco.nesla.agent.impl.common.Constants;
import com.cisco.nesla.agent.impl.common.SyslogCode;
import com.cisco.nesla.agent.impl.manager.EventLogManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SmartAgentDLCImpl extends SmartAgentImpl implements ISmartAgentDLC {

    /**
     * Null until the first addConversionCallback, which is why every read goes through isEmpty.
     */
    protected   List<ISmartAgentConversionCallback> registeredConversionCallbackList;
    /**
     * Passed to each callback's onInvoke, so it must be set through setAutoConvertCall before
     * startConversion; it keeps its value across later calls.
     */
    private    boolean isAutoConvertCall;
    private    List<ConversionData> conversionDataList;

    /**
     * MESSAGE_VERSION is a static field, so creating any instance changes the value for every
     * reader of Constants, not just this agent.
     */
    public SmartAgentDLCImpl(SmartAgentFactory agentFactory) {
        super(agentFactory);
        Constants.MESSAGE_VERSION = "1.3";
    }

    /**
     * API call to set Automatic conversion. Fails if conversion is not
     * allowed on this platform.
     *
     * @param autoConversion
     * @throws SmartAgentException
     */
    @Override
    public void setAutomaticConversion(boolean autoConversion) throws SmartAgentException {

        verifyConversionAllowed();
        getTechSupportInfo().getTestInfo().setAutoConversionEnabled(autoConversion);

    }

    private void verifyConversionAllowed() throws SmartAgentException {
        if (!smartAgentRequestHandler.getPdImpl().isConversionAllowed()) {
            throw new SmartAgentException(SmartAgentStatusCode.ConversionNotAllowed);
        }

    }
    @Override
    public void addConversionCallback(ISmartAgentConversionCallback smartAgentConversionCallback) throws
            SmartAgentException {
        verifyConversionAllowed();
        // Duplicates are allowed, so the same callback added twice is invoked twice per
        // conversion.
        registeredConversionCallbackList = (registeredConversionCallbackList == null) ? new ArrayList<ISmartAgentConversionCallback>() : registeredConversionCallbackList;
        registeredConversionCallbackList.add(smartAgentConversionCallback);
    }

    @Override
    public void removeConversionCallback(ISmartAgentConversionCallback smartAgentConversionCallback) throws
            SmartAgentException {
        verifyConversionAllowed();
        // List.remove drops only the first equal entry, so a callback added twice needs two
        // removals; an absent callback or an empty list gives ErrorNotFound.
        if (isEmpty(registeredConversionCallbackList) || !registeredConversionCallbackList.remove(smartAgentConversionCallback)) {
            throw new SmartAgentException(SmartAgentStatusCode.ErrorNotFound);
        }
    }

    @Override
    public void removeAllConversionCallbacks() throws SmartAgentException {
        verifyConversionAllowed();
        if (isEmpty(registeredConversionCallbackList)) {
            throw new SmartAgentException(SmartAgentStatusCode.ErrorNotFound);
        }
        // Removing the list from itself empties it while keeping the same list object.
        registeredConversionCallbackList.removeAll(registeredConversionCallbackList);
    }

    @Override
    public void startConversion() throws SmartAgentException {
        // Validation runs before any notification, so a rejected call sends no start notification,
        // syslog or event log.
        validateStartConversionCall();
        // Send a notification to application that conversion has started
        doNotification(SmartAgentNotification.NotificationType.NotifyConversionStarted, SmartAgentStatusCode.ConversionInProgress);

        // Send Syslog Message
        smartAgentRequestHandler.sendSyslog(SyslogCode.CONVERT_START, getUDI());

        // Add in Event Log
        EventLogManager eventLogManager = smartAgentRequestHandler.getEventLogManager();
        // The event log's extra data carries the UDI under the key "udi", taken from the event log
        // manager.
        HashMap<String, String> addlData = new HashMap<>();
        addlData.put("udi", eventLogManager.getUDI());
        eventLogManager.saveEventLog(SmartAgentEventLog.SAEVT_CONVERT_START, addlData, smartAgentRequestHandler.getTenantContextId());

        // invoke All the callbacks
        smartAgentRequestHandler.conversionDataList = new ArrayList<ConversionData>();

        // The handler's list was just replaced, so only data from this run decides whether
        // conversion proceeds.
        if (!isEmpty(registeredConversionCallbackList)) {

            for (ISmartAgentConversionCallback registeredCallback : registeredConversionCallbackList) {

                // Callbacks run in registration order, and a null result is dropped instead of
                // being stored.
                ConversionData conversionData = registeredCallback.onInvoke(getUDI(), isAutoConvertCall);

                if (conversionData != null) {
                    smartAgentRequestHandler.conversionDataList.add(conversionData);
                }
            }
        }

        // Here we check if we are ready to send conversion
        boolean proceedWithConversion = isProceedWithConversion();

        // The status is set to Started before the asynchronous send, so a second startConversion
        // is rejected by validateStartConversionCall while this one runs.
        if (proceedWithConversion) {
            getTechSupportInfo().getTestInfo().setConversionStatus(SmartAgentConversionStatus.SmartAgentConversionStarted);
            smartAgentRequestHandler.asyncRequestProcessor.sendCONVERSION();
        }
    }

    /**
     * Decides after the start notification is already sent, so a stopped run gives the listener a
     * second status notification. For example, two callbacks that both return null leave the data
     * list empty and produce ConversionNoCallBackRegistered with false.
     */
    private boolean isProceedWithConversion() throws SmartAgentException {
        boolean proceedWithConversion = true;
        SmartAgentConversionStatus conversionStatus = getTechSupportInfo().getTestInfo().getConversionStatus();

        if (SmartAgentConversionStatus.SmartAgentConversionSuccess.equals(conversionStatus)) {
            // DLC device has already converted
            // Send a notification to application CONVERSION_DONE
            doNotification(SmartAgentNotification.NotificationType.NotifyConversionStatus, SmartAgentStatusCode.ConversionAlreadyDone);
            proceedWithConversion = false;
        } else if (isEmpty(registeredConversionCallbackList) || isEmpty(smartAgentRequestHandler.conversionDataList)) {
            // Send a notification to application CONVERSION_ERROR
            doNotification(SmartAgentNotification.NotificationType.NotifyConversionStatus, SmartAgentStatusCode.ConversionNoCallBackRegistered);
            proceedWithConversion = false;
        }
        return proceedWithConversion;
    }

    /**
     * Builds the notification with enforce mode NotApplicable and the tenant id and hands it
     * straight to the listener's onNotify.
     */
    private void doNotification(SmartAgentNotification.NotificationType notificationType, SmartAgentStatusCode statusCode) {
        GlobalNotification notification = new GlobalNotification(notificationType, statusCode,
                statusCode.getMessage(), Entitlement.EntitlementEnforceMode.NotApplicable, false,smartAgentRequestHandler.getTenantContextId());

        smartAgentRequestHandler.getAgentListener().onNotify(notification);
    }

    private void validateStartConversionCall() throws SmartAgentException {
        verifyConversionAllowed();

        TechSupportInfo.SmartAgentState currentState = getTechSupportInfo().getTestInfo().getCurrentState();
        // Compares the state's numeric value: any state whose value is below 3 is rejected as
        // ErrorNotRegistered.
        if (currentState.getValue() < 3) {
            throw new SmartAgentException(SmartAgentStatusCode.ErrorNotRegistered);
        }

        SmartAgentConversionStatus currentStatus = getTechSupportInfo().getTestInfo().getConversionStatus();
        // Only Started and Polling are rejected here; Success passes and is handled in
        // isProceedWithConversion with an already-done notification.
        if (SmartAgentConversionStatus.SmartAgentConversionStarted.equals(currentStatus) ||
                SmartAgentConversionStatus.SmartAgentConversionPolling.equals(currentStatus)) {
            throw new SmartAgentException(SmartAgentStatusCode.ConversionAlreadyStarted);
        }
    }

    @Override
    public void stopConversion() throws SmartAgentException {
        verifyConversionAllowed();

        SmartAgentConversionStatus currentStatus = getTechSupportInfo().getTestInfo().getConversionStatus();
        // Success, Polling and AlreadyConverted cannot be stopped; any other status cancels the
        // DLC retry job and returns to NotStarted, which lets a later startConversion pass
        // validation.
        if (SmartAgentConversionStatus.SmartAgentConversionSuccess.equals(currentStatus)
                || SmartAgentConversionStatus.SmartAgentConversionPolling.equals(currentStatus) || SmartAgentConversionStatus.SmartAgentConversionAlreadyConverted.equals(currentStatus)) {
            throw new SmartAgentException(SmartAgentStatusCode.ConversionCantBeStopped);
        }
        smartAgentRequestHandler.stateMachine.getScheduledJobManager().stopDLCRetryJob();
        getTechSupportInfo().getTestInfo().setConversionStatus(SmartAgentConversionStatus.SmartAgentConversionNotStarted);
    }

    protected void setAutoConvertCall(boolean autoConvertCall) {
        this.isAutoConvertCall = autoConvertCall;
    }

    private boolean isEmpty(List list) {
        // Treats null and empty alike, so callers never need to create the list first.
        return list == null || list.size() < 1;
    }

    /**
     * Delegates the poll id to the asynchronous processor without the conversion-allowed check
     * that the other operations make.
     */
    public void dlcPOLL(long pollId) throws SmartAgentException {

        smartAgentRequestHandler.asyncRequestProcessor.sendDlcPOLL(pollId);
    }

    /**
     * Runs the full start path again, validation included, so a retry is rejected while the status
     * is Started or Polling.
     */
    public void dlcRetry() throws SmartAgentException {
        startConversion();
    }

}
