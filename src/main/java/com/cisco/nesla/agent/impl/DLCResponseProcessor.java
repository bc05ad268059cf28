/*
 * Handles signed license-service replies to a device license conversion request and to its
 * follow-up polls. Each public entry point parses the outer message, checks its signature against
 * the handler's signing certificate, then branches on the inner status code. Success walks every
 * converted line and each per-device result, a poll reply schedules the next poll, retryable codes
 * schedule a retry, and most other codes mark conversion failed. Every branch reports through
 * collaborators reached via the wrapped AsyncResponseProcessor: listener notifications, syslog,
 * event-log entries, the tech-support test info that holds conversion status, and the scheduled
 * job manager.
 */
package com.cisco.nesla.agent.impl;

import com.cisco.elo.common.model.lic.ConversionResponse;
import com.cisco.elo.common.model.lic.ConversionResponseData;
import com.cisco.elo.common.model.lic.ConversionResponseLine;
import com.cisco.elo.common.model.lic.LicenseResponse;
import com.cisco.elo.common.model.lic.LicenseServiceResponse;
import com.cisco.elo.common.model.lic.PollResponse;
import com.cisco.elo.common.model.lic.SudiData;
import com.cisco.nesla.agent.Entitlement;
import com.cisco.nesla.agent.GlobalNotification;
import com.cisco.nesla.agent.SmartAgentConversionStatus;
import com.cisco.nesla.agent.SmartAgentEventLog;
import com.cisco.nesla.agent.SmartAgentException;
import com.cisco.nesla.agent.SmartAgentNotification;
import com.cisco.nesla.agent.SmartAgentStatusCode;
import com.cisco.nesla.agent.impl.common.SyslogCode;
import com.cisco.nesla.agent.impl.common.Utility;

import java.security.PublicKey;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DLCResponseProcessor {
	
	/**
	 * Every collaborator used here comes from this object: the event log manager, request handler,
	 * state machine, crypto implementation and agent listener. This class keeps no state of its
	 * own besides this reference.
	 */
	protected AsyncResponseProcessor baseResponseProcessor;

	protected static final Logger log = LoggerFactory.getLogger(DLCResponseProcessor.class.getName());

	/**
	 * Inner status codes compared against LicenseResponse.getStatusCode(); the plain "OK" code is
	 * written inline in the two public methods.
	 */
	private static final String CONVERSION_STATUS_OK_POLL = "OK_POLL";
	private static final String CONVERSION_STATUS_ERROR = "ERROR";
	private static final String CONVERSION_STATUS_LS_INVALID_DATA = "LS_INVALID_DATA";
	private static final String CONVERSION_STATUS_LS_LICENGINE_FAIL_TO_CONNECT = "LS_LICENGINE_FAIL_TO_CONNECT";
	private static final String CONVERSION_STATUS_LS_LICENGINE_INVALID_CREDENTIAL = "LS_LICENGINE_INVALID_CREDENTIAL";
	private static final String CONVERSION_STATUS_FAILED = "FAILED";
	private static final String CONVERSION_STATUS_UNKNOWN_MESSAGE = "UNKNOWN_MESSAGE";
	private static final String CONVERSION_STATUS_VERSION_TOO_HIGH = "VERSION_TOO_HIGH";
	private static final String CONVERSION_STATUS_NOT_REGISTERED = "NOT_REGISTERED";
	private static final String CONVERSION_STATUS_SATELLITE_NOT_REGISTERED = "SATELLITE_NOT_REGISTERED";
	private static final String CONVERSION_STATUS_OK_TRY_AGAIN = "OK_TRY_AGAIN";
	
	public DLCResponseProcessor(AsyncResponseProcessor processor) {
		
		 this.baseResponseProcessor = processor;
	}

	/**
	 * Returns true only when the verified inner status is "OK". The poll status, the retryable
	 * statuses and the failures all return false even though they are handled. Whichever branch
	 * runs, one SAEVT_CONVERT_STATUS event is saved at the end carrying msgStatus, and for the
	 * non-OK branches other than OK_POLL it also carries the status message as error.
	 */
	public boolean processCONVERT(String message) throws SmartAgentException {
		boolean status = false;

		LicenseResponse licResp = getLicenseResponseFromMessage(message);

		HashMap<String, String> addlData = new HashMap<>();
		addlData.put("msgStatus", licResp.getStatusCode());
		
		if (licResp.getStatusCode().equals("OK")) {
			processConversionSuccess(licResp);
			status = true;
		} else if (licResp.getStatusCode().equals(CONVERSION_STATUS_OK_POLL)) {
			processConversionPOLL(licResp);
		} else if (licResp.getStatusCode().equals(CONVERSION_STATUS_OK_TRY_AGAIN) ||
				licResp.getStatusCode().equals(CONVERSION_STATUS_SATELLITE_NOT_REGISTERED) ||
				licResp.getStatusCode().equals(CONVERSION_STATUS_LS_LICENGINE_FAIL_TO_CONNECT)) {
			// These three codes are treated as transient. The response data is parsed as a
			// ConversionResponse here so that its retry time can also go into the event log.
			final ConversionResponse conversionResponse = (ConversionResponse) Utility.convertStrToJavaObj(licResp.getResponseData(),
					ConversionResponse.class);
			processConversionRetry(conversionResponse, licResp.getStatusMessage());
			addlData.put("error", licResp.getStatusMessage());
			// Example: a retry time of 600 is logged as retrySeconds "600".
			addlData.put("retrySeconds", String.valueOf(conversionResponse.getRetryTimeSeconds()));
		} else if (licResp.getStatusCode().equals(CONVERSION_STATUS_VERSION_TOO_HIGH)) {
			// VERSION_TOO_HIGH only records the error in the event log; no notification, syslog or
			// job change happens.
			addlData.put("error", licResp.getStatusMessage());
		} else {
			// Any other code, such as ERROR, FAILED or NOT_REGISTERED, ends the conversion as
			// failed.
			processConversionFailure(licResp);
			addlData.put("error", licResp.getStatusMessage());
		} 
		
		// save conversion status
		baseResponseProcessor.eventLogManager.saveEventLog(SmartAgentEventLog.SAEVT_CONVERT_STATUS, addlData, baseResponseProcessor.smartAgentRequestHandler.getTenantContextId());

		return status;
	}

	/**
	 * Reports a terminal failure in this order: a failed notification, a CONVERT_FAILED syslog
	 * built from the response's device identity, a complete notification with failed status, a
	 * SAEVT_CONVERT_COMPLETE event, and the failed status in test info. Last, it stops every DLC
	 * job so that no retry or poll fires afterwards.
	 */
	private void processConversionFailure(LicenseResponse licResp) throws SmartAgentException {
		HashMap<String, String> addlData;
		ConversionResponse conversionResponse = (ConversionResponse) Utility.convertStrToJavaObj(licResp.getResponseData(), ConversionResponse.class);
		
		//SEND Notification
		doNotification(SmartAgentNotification.NotificationType.NotifyConversionFailed,
				SmartAgentStatusCode.ConversionFailed,
				licResp.getStatusMessage());

		//SEND SysLog
		baseResponseProcessor.smartAgentRequestHandler.sendSyslog(SyslogCode.CONVERT_FAILED , 
				getUDIString(conversionResponse.getSudi()), conversionResponse.getStatusMessage());

		// notify conversion Complete
		doNotification(SmartAgentNotification.NotificationType.NotifyConversionComplete,
				SmartAgentStatusCode.ConversionFailed,
				licResp.getStatusMessage());

		// save conversion Complete
		addlData = new HashMap<>();
		// The event log's own UDI is used here, not the device identity carried in the response.
		addlData.put("udi", baseResponseProcessor.eventLogManager.getUDI());
		addlData.put("conversionStatus", "conversionFailed");
		addlData.put("error", licResp.getStatusMessage());

		baseResponseProcessor.eventLogManager.saveEventLog(SmartAgentEventLog.SAEVT_CONVERT_COMPLETE, addlData, baseResponseProcessor.smartAgentRequestHandler.getTenantContextId());

		// updateAgentInfo
		baseResponseProcessor.smartAgentRequestHandler.getTechSupportInfo().getTestInfo().setConversionStatus(
				SmartAgentConversionStatus.SmartAgentConversionFailed);
		
		baseResponseProcessor.stateMachine.getScheduledJobManager().stopAllDLCJobs();
	}

	// Notify ConversionRetry situation to User
	private void processConversionRetry(ConversionResponse conversionResponse, String failureMessage) {

		//SEND Notification
		doNotification(SmartAgentNotification.NotificationType.NotifyConversionFailed,
				SmartAgentStatusCode.ConversionFailed,
				failureMessage);

		//SEND SysLog
		baseResponseProcessor.smartAgentRequestHandler.sendSyslog(SyslogCode.CONVERT_FAILED,
				getUDIString(conversionResponse.getSudi()), conversionResponse.getStatusMessage());

		//Update TechSupport Info
		baseResponseProcessor.smartAgentRequestHandler.getTechSupportInfo().getTestInfo().setConversionStatus(SmartAgentConversionStatus.SmartAgentConversionRetry);
		
		//Schedule for Retry
		Calendar nextPollCal = Calendar.getInstance();
		// The retry time is narrowed to int. With zero, the next-time field keeps its old value;
		// otherwise it becomes now plus that many seconds, so 3600 gives one hour from now.
		int retrySeconds = (int)conversionResponse.getRetryTimeSeconds();
		if(retrySeconds != 0) {
			nextPollCal.add(Calendar.SECOND, retrySeconds);
			baseResponseProcessor.smartAgentRequestHandler.getTechSupportInfo().getTestInfo().setConversionNextTime(nextPollCal.getTime());
		}

		// The retry job is scheduled whether or not a retry time was given, and the failure
		// message is kept in test info.
		baseResponseProcessor.stateMachine.getScheduledJobManager().scheduleDLCRetryJob(true);
		baseResponseProcessor.smartAgentRequestHandler.getTechSupportInfo().getTestInfo().setConversionFailureMessage(failureMessage);
	}


	/**
	 * Handles an OK_POLL reply. The next poll time is now plus the poll interval in seconds, so
	 * 300 gives five minutes later. The poll id is recorded, a poll job is scheduled for that id,
	 * and then the test info is persisted.
	 */
	private void processConversionPOLL(LicenseResponse licResp) throws SmartAgentException {
		PollResponse pollResponse = (PollResponse) Utility.convertStrToJavaObj(licResp.getResponseData(), PollResponse.class);
		
		//Calculate the Next Poll Time
		Calendar nextPollCal = Calendar.getInstance();
		nextPollCal.add(Calendar.SECOND, pollResponse.getPollInterval());

		updateAgentInfo(SmartAgentConversionStatus.SmartAgentConversionPolling, nextPollCal.getTime(), licResp.getStatusMessage());
		
		baseResponseProcessor.smartAgentRequestHandler.getTechSupportInfo().getTestInfo().setPollId(pollResponse.getId());

		baseResponseProcessor.stateMachine.getScheduledJobManager().scheduleDLCPollJob(pollResponse.getId(), true, false);
		
		//Persist the information
		baseResponseProcessor.smartAgentRequestHandler.persistAgentInfo(baseResponseProcessor.smartAgentRequestHandler.getTechSupportInfo().getTestInfo());
	}

	/**
	 * Writes the polling status, the next time and the status message into the shared test info.
	 * It does not persist them; the caller does that.
	 */
	private void updateAgentInfo(SmartAgentConversionStatus conversionStatus, Date nextTime, String statusMessage) {
		baseResponseProcessor.smartAgentRequestHandler.getTechSupportInfo().getTestInfo().setConversionStatus(SmartAgentConversionStatus.SmartAgentConversionPolling);
		baseResponseProcessor.smartAgentRequestHandler.getTechSupportInfo().getTestInfo().setConversionNextTime(nextTime);
		baseResponseProcessor.smartAgentRequestHandler.getTechSupportInfo().getTestInfo().setConversionFailureMessage(statusMessage);
	}

	/**
	 * Handles an OK reply. For each per-device data entry it first reports every converted line
	 * and then that device's outcome, and after all entries it applies the overall status once. A
	 * null or empty data array goes straight to the overall status.
	 */
	private void processConversionSuccess(LicenseResponse licResp) throws SmartAgentException {
		final ConversionResponse conversionResponse = (ConversionResponse) Utility.convertStrToJavaObj(licResp.getResponseData(),	ConversionResponse.class);
		ConversionResponseData[] responseDataArr = conversionResponse.getConversionResponseData();
		
		
		if(responseDataArr != null && responseDataArr.length > 0) {
			for(ConversionResponseData respData : responseDataArr) {
				notifyForEachConvertedLine(respData.getConversionResponseLine(), respData.getSudi());
				notifyForConversionData(respData);
			}
		}
		
		updateOverallConversionStatus(conversionResponse);
		
		//Make sure all DLC jobs are stopped
		baseResponseProcessor.stateMachine.getScheduledJobManager().stopAllDLCJobs();
	}

	/**
	 * Sends one notification, one syslog and one SAEVT_CONVERT_TAG_STATUS event for each line
	 * whose code is CONVERT_SUCCESS, CONVERT_ALREADY or CONVERT_FAILED. Lines with any other code,
	 * or a null array, produce nothing.
	 */
	private void notifyForEachConvertedLine(ConversionResponseLine[] conversionResponseLineArr, SudiData sudiData) { 
		if(conversionResponseLineArr != null && conversionResponseLineArr.length > 0) {
			HashMap<String, String> addlData = new HashMap<>();
			for(final ConversionResponseLine conversionrespLine : conversionResponseLineArr) {
				String notifMessage;
				String conversionStatusCode = conversionrespLine.getConvertStatusCode();
				// The map is reused across lines, so it is cleared first; otherwise a displayName
				// or error key from an earlier line would show up in this line's event.
				addlData.clear();
				addlData.put("udi", baseResponseProcessor.eventLogManager.getUDI());
				addlData.put("entitlementTag", conversionrespLine.getEntitlementTag());
				// An already-converted license gets the same success notification and syslog; only
				// the logged conversionStatus value differs.
				if("CONVERT_SUCCESS".equals(conversionStatusCode) ||
						"CONVERT_ALREADY".equals(conversionStatusCode)) {
					
					notifMessage = "License " + conversionrespLine.getEntitlementTag() + " has been successfully converted into " + conversionrespLine.getDisplayName();
					doNotification(SmartAgentNotification.NotificationType.NotifyConversionStatus, SmartAgentStatusCode.Success, notifMessage);
					
					baseResponseProcessor.smartAgentRequestHandler.sendSyslog(SyslogCode.CONVERT_LIC_SUCCESS, getUDIString(sudiData),
							conversionrespLine.getDisplayName(), conversionrespLine.getEntitlementTag(), conversionrespLine.getCount());

					String status;
					if("CONVERT_ALREADY".equals(conversionStatusCode)) {
						status = "conversionAlreadyConverted";
					}
					else {
						status = "conversionSuccess";
					}
					// save conversion tag status
					addlData.put("conversionStatus", status);
					addlData.put("displayName", conversionrespLine.getDisplayName());
					baseResponseProcessor.eventLogManager.saveEventLog(SmartAgentEventLog.SAEVT_CONVERT_TAG_STATUS,
							addlData, baseResponseProcessor.smartAgentRequestHandler.getTenantContextId());
				}
				else if ("CONVERT_FAILED".equals(conversionStatusCode)) {
					notifMessage = "Conversion failed for  " + conversionrespLine.getEntitlementTag() + " due to " + conversionrespLine.getStatusMessage(); 
					doNotification(SmartAgentNotification.NotificationType.NotifyConversionStatus, SmartAgentStatusCode.ConversionFailed, notifMessage);
					baseResponseProcessor.smartAgentRequestHandler.sendSyslog(SyslogCode.CONVERT_LIC_FAIL, getUDIString(sudiData),
							conversionrespLine.getDisplayName(), conversionrespLine.getStatusMessage());

					// save conversion tag status
					String status = "conversionFailed";
					addlData.put("conversionStatus", status);
					addlData.put("error", conversionrespLine.getStatusMessage());
					baseResponseProcessor.eventLogManager.saveEventLog(SmartAgentEventLog.SAEVT_CONVERT_TAG_STATUS,
							addlData, baseResponseProcessor.smartAgentRequestHandler.getTenantContextId());
				}
			}
		}
	}

	/**
	 * Reports one device's result from its conversionStatus and ignores codes other than the three
	 * handled. On failure it persists the test info but, unlike processConversionFailure, it does
	 * not stop DLC jobs.
	 */
	private void notifyForConversionData(ConversionResponseData conversionResponseData) {
		String conversionStatus = conversionResponseData.getConversionStatus();
		HashMap<String, String> addlData;
		SyslogCode sysLogCode;
		if("CONVERT_SUCCESS".equals(conversionStatus) ||
				"CONVERT_ALREADY".equals(conversionStatus)) {
			doNotification(SmartAgentNotification.NotificationType.NotifyConversionComplete, SmartAgentStatusCode.Success, null);

			// save conversion complete status
			addlData = new HashMap<>();
			addlData.put("udi", baseResponseProcessor.eventLogManager.getUDI());

			String status;
			if("CONVERT_ALREADY".equals(conversionStatus)) {
				status = "conversionAlreadyConverted";
				sysLogCode = SyslogCode.CONVERT_ALREADY;
			}
			else {
				status = "conversionSuccess";
				sysLogCode = SyslogCode.CONVERT_SUCCESS;
			}
			addlData.put("conversionStatus", status);
			baseResponseProcessor.eventLogManager.saveEventLog(SmartAgentEventLog.SAEVT_CONVERT_COMPLETE, addlData, baseResponseProcessor.smartAgentRequestHandler.getTenantContextId());

			baseResponseProcessor.smartAgentRequestHandler.sendSyslog(sysLogCode , getUDIString(conversionResponseData.getSudi()));
		}
		else if("CONVERT_FAILED".equals(conversionStatus)) {
			SmartAgentConversionStatus converStatus = SmartAgentConversionStatus.SmartAgentConversionFailed; 
			// The failed status written here can be replaced by updateOverallConversionStatus,
			// which runs after all entries have been reported.
			baseResponseProcessor.smartAgentRequestHandler.getTechSupportInfo().getTestInfo().setConversionStatus(converStatus);
			baseResponseProcessor.smartAgentRequestHandler.getTechSupportInfo().getTestInfo().setConversionFailureMessage(conversionResponseData.getStatusMessage());
			baseResponseProcessor.smartAgentRequestHandler.persistAgentInfo(baseResponseProcessor.smartAgentRequestHandler.getTechSupportInfo().getTestInfo());

			// notify conversion Complete
			doNotification(SmartAgentNotification.NotificationType.NotifyConversionComplete, SmartAgentStatusCode.ConversionFailed, null);
			// save conversion complete status
			addlData = new HashMap<>();
			addlData.put("udi", baseResponseProcessor.eventLogManager.getUDI());
			String status = "conversionFailed";
			addlData.put("conversionStatus", status);
			addlData.put("error", conversionResponseData.getStatusMessage());
			baseResponseProcessor.eventLogManager.saveEventLog(SmartAgentEventLog.SAEVT_CONVERT_COMPLETE,
					addlData, baseResponseProcessor.smartAgentRequestHandler.getTenantContextId());

			// The failure syslog uses the request handler's UDI, whereas the success branch
			// formats the entry's own SUDI.
			baseResponseProcessor.smartAgentRequestHandler.sendSyslog(SyslogCode.CONVERT_FAILED, baseResponseProcessor.smartAgentRequestHandler.getUDI());    
		}
	}
	
	/**
	 * Maps the overall status string to the stored status. OVERALL_CONVERT_SUCCESS also sends a
	 * complete notification, an event and a syslog. CONVERT_ALREADY and CONVERT_RETRY only set the
	 * status. Anything else, null included, counts as failed and sends a failed notification and a
	 * syslog. In every case the response's status message is then stored and the test info
	 * persisted.
	 */
	private void updateOverallConversionStatus(ConversionResponse conversionResponse) {

		SmartAgentConversionStatus  conversionStatus;
		String conversionStatusStr  = conversionResponse.getOverallConversionStatus();
		if("OVERALL_CONVERT_SUCCESS".equals(conversionStatusStr)) {
			conversionStatus = SmartAgentConversionStatus.SmartAgentConversionSuccess;
			//notify conversion Complete
			doNotification(SmartAgentNotification.NotificationType.NotifyConversionComplete,
					SmartAgentStatusCode.Success,
					null);

			// save conversion complete status
			HashMap<String, String> addlData = new HashMap<>();
			addlData.put("udi", baseResponseProcessor.eventLogManager.getUDI());
			addlData.put("conversionStatus", "conversionSuccess");
			baseResponseProcessor.eventLogManager.saveEventLog(SmartAgentEventLog.SAEVT_CONVERT_COMPLETE, addlData, baseResponseProcessor.smartAgentRequestHandler.getTenantContextId());

			baseResponseProcessor.smartAgentRequestHandler.sendSyslog(SyslogCode.CONVERT_SUCCESS , baseResponseProcessor.smartAgentRequestHandler.getUDI());
		}
		else if("CONVERT_ALREADY".equals(conversionStatusStr)) {
			conversionStatus = SmartAgentConversionStatus.SmartAgentConversionAlreadyConverted;
		}
			
		else if("CONVERT_RETRY".equals(conversionStatusStr)) {
				conversionStatus = SmartAgentConversionStatus.SmartAgentConversionRetry;
		}
		else{
			conversionStatus = SmartAgentConversionStatus.SmartAgentConversionFailed;
			doNotification(SmartAgentNotification.NotificationType.NotifyConversionFailed,
					SmartAgentStatusCode.ConversionFailed,
					null);
			baseResponseProcessor.smartAgentRequestHandler.sendSyslog(SyslogCode.CONVERT_FAILED , baseResponseProcessor.smartAgentRequestHandler.getUDI());
		}

		//Update the AgentInfo
		baseResponseProcessor.smartAgentRequestHandler.getTechSupportInfo().getTestInfo().setConversionStatus(conversionStatus);

		//Update the error code message info for success/not eligibility
		baseResponseProcessor.smartAgentRequestHandler.getTechSupportInfo().getTestInfo().setConversionFailureMessage(conversionResponse.getStatusMessage());
		//Update the persist info
		baseResponseProcessor.smartAgentRequestHandler.persistAgentInfo(baseResponseProcessor.smartAgentRequestHandler.getTechSupportInfo().getTestInfo());
	}
	
	
	/**
	 * Throws VerifySignatureFailed when the signature or its value is missing, or when the crypto
	 * implementation rejects the signature over the raw inner response string.
	 */
	private void verifySignature(LicenseServiceResponse lsResp) throws SmartAgentException {
		String licRespStr = lsResp.getResponse();

		if( (lsResp.getSignature() == null) ||  (lsResp.getSignature().getValue() == null) ) {
			throw new SmartAgentException(SmartAgentStatusCode.VerifySignatureFailed);
		}

		// The public key is taken from the handler's signing certificate when one is set.
		PublicKey pk = null;
		if(baseResponseProcessor.smartAgentRequestHandler.getSigningCertificate() != null) {
			pk = baseResponseProcessor.smartAgentRequestHandler.getSigningCertificate().getPublicKey();
		}
		String sig = lsResp.getSignature().getValue();

		boolean valid = baseResponseProcessor.cryptoImpl.validateSignature(pk, licRespStr, sig);

		if(!valid) {
			throw new SmartAgentException(SmartAgentStatusCode.VerifySignatureFailed);
		}
	}

	
	private void doNotification(SmartAgentNotification.NotificationType notificationType,
			SmartAgentStatusCode statusCode, String message) {

		// A null message falls back to the status code's own text; the complete-notification calls
		// pass null to get this.
		message = (message == null) ? statusCode.getMessage() : message;

		// The notification is scoped to the current tenant, with enforcement mode not applicable,
		// and is delivered to the agent listener.
		GlobalNotification notification = new GlobalNotification(notificationType,
				statusCode,
				message,
				Entitlement.EntitlementEnforceMode.NotApplicable,
				false,
				baseResponseProcessor.smartAgentRequestHandler.getTenantContextId());        

		baseResponseProcessor.agentListener.onNotify(notification);
	}
	
	private String getUDIString(SudiData sudiData) {
		// Formats the device identity as labelled pairs, for example "PID:a,SN:b,VID:c".
		return "PID:" + sudiData.getUdiPid() + ",SN:" + sudiData.getUdidSn() + ",VID:" + 
				sudiData.getUdiVid();
		}
	
	private LicenseResponse getLicenseResponseFromMessage(String message) throws SmartAgentException {
		// Parsing is done in two stages. The outer LicenseServiceResponse carries the inner
		// response as a string together with a signature, and that exact string is verified before
		// it is parsed, so a bad signature throws before any handler runs.
		final LicenseServiceResponse lsResp = (LicenseServiceResponse) Utility.convertStrToJavaObj(message, LicenseServiceResponse.class);
		String licRespStr = lsResp.getResponse();

		//1. Verify the Signature
		verifySignature(lsResp);

		//2. Convert the msg to License Response
		LicenseResponse licResp = (LicenseResponse) Utility.convertStrToJavaObj(licRespStr, LicenseResponse.class);
		return licResp;
	}
	
	/**
	 * Handles the reply to a poll request, and both OK and OK_POLL return true. Any other code
	 * falls back to processCONVERT on the same message, which parses and verifies it again,
	 * applies the retry or failure handling and saves the status event. That fallback returns
	 * false because the code is not OK.
	 */
	public boolean processPOLL(String message) throws SmartAgentException {
		boolean status = false;
		
		LicenseResponse licResp = getLicenseResponseFromMessage(message);

		// Unlike processCONVERT, these two branches save no SAEVT_CONVERT_STATUS event.
		if (licResp.getStatusCode().equals("OK")) {
			processConversionSuccess(licResp);
			status = true;
		} else if (licResp.getStatusCode().equals(CONVERSION_STATUS_OK_POLL)) {
			processConversionPOLL(licResp);
			status = true;
		} else {
			log.debug("DLC_POLL Failed, Reason:" + licResp.getStatusCode() + ", message=" + licResp.getStatusMessage());
			status = processCONVERT(message);
		}
		
		return status;
	}
}
