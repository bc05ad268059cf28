/*
 * Counts down the evaluation period on each run of the evaluation timer by subtracting one check
 * interval from the stored remaining time. It raises a one-off warning as the remaining time
 * crosses 60, 30, 7 and 1 days, and on expiry it switches every entitlement in use to EvalExpired.
 * The 30-day, 1-week and 1-day crossings and expiry also schedule an EvalNotifyJob with a stage
 * number. The updated TestInfo is persisted at the end of every run, so the new remaining time is
 * saved even when nothing else happened.
 */
package com.cisco.nesla.agent.impl.job;

import com.cisco.nesla.agent.Entitlement;
import com.cisco.nesla.agent.EntitlementNotification;
import com.cisco.nesla.agent.GlobalNotification;
import com.cisco.nesla.agent.SmartAgentEventLog;
import com.cisco.nesla.agent.SmartAgentNotification;
import com.cisco.nesla.agent.SmartAgentStatusCode;
import com.cisco.nesla.agent.TestInfo;
import com.cisco.nesla.agent.impl.AgentStateMachine;
import com.cisco.nesla.agent.impl.SmartAgentRequestHandler;
import com.cisco.nesla.agent.impl.common.Constants;
import com.cisco.nesla.agent.impl.common.SyslogCode;
import com.cisco.nesla.agent.impl.manager.DataStoreManager;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import org.quartz.Job;
import org.quartz.JobDataMap;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * evaluation mode job
 *
 */
public class EvalJob implements Job {

    protected static final Logger log = LoggerFactory.getLogger(EvalJob.class.getName());

    /**
     * These thresholds are in milliseconds for 60, 30, 7 and 1 days, for example 86400000 = 24 ×
     * 3600 × 1000.
     */
    public static long LAST_60_DAYS = 5184000000L;
    public static long LAST_30_DAYS = 2592000000L;
    public static long LAST_WEEK = 604800000L;
    public static long LAST_DAY = 86400000L;
    private SmartAgentRequestHandler smartAgentRequestHandler;

	@Override
    public void execute(JobExecutionContext context) throws JobExecutionException {
        log.debug("run eval timer job ...");

        JobDataMap data = context.getJobDetail().getJobDataMap();
        smartAgentRequestHandler = (SmartAgentRequestHandler) data.get("smartAgentRequestHandler");

        TestInfo testInfo = smartAgentRequestHandler.getTechSupportInfo().getTestInfo();
        AgentStateMachine agentStateMachine = smartAgentRequestHandler.getStateMachine();

        // update time remaining
        long timeRemaining = testInfo.getEvaluationPeriodRemaining();
        // The remaining time is clamped at zero rather than going negative. With F as the check
        // frequency, a remaining time of F or less becomes 0, so expiry is handled in this same
        // run.
        if (timeRemaining <= Constants.EVAL_CHECK_FREQUENCY) {
            timeRemaining = 0;
        } else {
            timeRemaining -= Constants.EVAL_CHECK_FREQUENCY;
        }
        testInfo.setEvaluationPeriodRemaining(timeRemaining);

        // check for expiry warnings

        // 2 months to expiration
        if (timeRemaining <= LAST_60_DAYS + Constants.EVAL_CHECK_FREQUENCY && timeRemaining > LAST_60_DAYS) {
            GlobalNotification notification =
                        new GlobalNotification(SmartAgentNotification.NotificationType.NotifyEvalExpiryWarning,
                                SmartAgentStatusCode.Success, Entitlement.EntitlementEnforceMode.Eval.toString(),
                                Entitlement.EntitlementEnforceMode.Eval, false);
            smartAgentRequestHandler.getAgentListener().onNotify(notification);
            smartAgentRequestHandler.sendSyslog(SyslogCode.EVAL_WILL_EXPIRE_WARNING, "60 days");
        }

        // 1 month to expiration
        if (timeRemaining <= LAST_30_DAYS + Constants.EVAL_CHECK_FREQUENCY && timeRemaining > LAST_30_DAYS) {
            GlobalNotification notification =
                        new GlobalNotification(SmartAgentNotification.NotificationType.NotifyEvalExpiryWarning,
                                SmartAgentStatusCode.Success, Entitlement.EntitlementEnforceMode.Eval.toString(),
                                Entitlement.EntitlementEnforceMode.Eval, false);
            smartAgentRequestHandler.getAgentListener().onNotify(notification);
            smartAgentRequestHandler.sendSyslog(SyslogCode.EVAL_WILL_EXPIRE_WARNING, "30 days");

            // Also schedule an evaluation notification job once it enters last one
            // month of evaluation
            agentStateMachine.getScheduledJobManager().scheduleEvalNotifyJob(1);
        }

        // 1 week to expiration
        if (timeRemaining <= LAST_WEEK + Constants.EVAL_CHECK_FREQUENCY && timeRemaining > LAST_WEEK) {
            GlobalNotification notification =
                        new GlobalNotification(SmartAgentNotification.NotificationType.NotifyEvalExpiryWarning,
                                SmartAgentStatusCode.Success, Entitlement.EntitlementEnforceMode.Eval.toString(),
                                Entitlement.EntitlementEnforceMode.Eval, false);
            smartAgentRequestHandler.getAgentListener().onNotify(notification);
            smartAgentRequestHandler.sendSyslog(SyslogCode.EVAL_WILL_EXPIRE_WARNING, "1 week");

            // Also schedule an evaluation notification job once it enters last one
            // week of evaluation
            agentStateMachine.getScheduledJobManager().scheduleEvalNotifyJob(2);
        }

        // expires within a day
        if (timeRemaining <= LAST_DAY + Constants.EVAL_CHECK_FREQUENCY && timeRemaining > LAST_DAY) {
            GlobalNotification notification =
                        new GlobalNotification(SmartAgentNotification.NotificationType.NotifyEvalExpiryWarning,
                                SmartAgentStatusCode.Success, Entitlement.EntitlementEnforceMode.Eval.toString(),
                                Entitlement.EntitlementEnforceMode.Eval, false);
            smartAgentRequestHandler.getAgentListener().onNotify(notification);
            smartAgentRequestHandler.sendSyslog(SyslogCode.EVAL_WILL_EXPIRE_WARNING, "1 day");

            // Also schedule an evaluation notification job once it enters last day
            // of evaluation
            agentStateMachine.getScheduledJobManager().scheduleEvalNotifyJob(3);
        }

        // Evaluation has expired.
        if (timeRemaining <= 0L) {
            Date now = Calendar.getInstance().getTime();
            log.debug("eval timer job: old EvaluationExpiredAt: " + testInfo.getEvaluationExpiredAt());
            // The expiry time is stamped when it is unset (zero) or lies in the future, so the
            // first past expiry time is kept across later runs and feeds the expiredTime log
            // below.
            if (testInfo.getEvaluationExpiredAt().getTime() == 0 || testInfo.getEvaluationExpiredAt().after(now)) {
                testInfo.setEvaluationExpiredAt(now);
            }
            log.debug("eval timer job: new EvaluationExpiredAt: " + testInfo.getEvaluationExpiredAt());

            // A null list means no entitlement is in use, and then only the notify job is
            // scheduled.
            if (smartAgentRequestHandler.getEntitlementList() != null) {
                // switch every entitlement in use to evaluation expired mode
                for (Entitlement ent : smartAgentRequestHandler.getEntitlementList()) {
                    ent.setEnforceMode(Entitlement.EntitlementEnforceMode.EvalExpired);

                    // The map holds the tag and the requested count for the tag log, and is then
                    // cleared so that the state log's map carries only expiredTime.
                    HashMap<String, String> addlData = new HashMap<String, String>();
		    addlData.put("entitlementTag", ent.getEntitlementTag());
		    addlData.put("count", String.valueOf(ent.getRequestedCount()));
                    smartAgentRequestHandler.getEventLogManager()
                                .saveEventLog(SmartAgentEventLog.SAEVT_TAG_EVAL_EXP, addlData,
                                                smartAgentRequestHandler.getTenantContextId());
		    addlData.clear();

		    Timestamp time = new java.sql.Timestamp(testInfo.getEvaluationExpiredAt().getTime());
		    // Formats the stored expiry time with millisecond precision and a zone abbreviation
		    // taken from the JVM default time zone.
		    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS z");
		    addlData.put("expiredTime",  sdf.format(time));
                    smartAgentRequestHandler.getEventLogManager()
                                .saveEventLog(SmartAgentEventLog.SAEVT_STATE_EVAL_EXP, addlData,
                                                smartAgentRequestHandler.getTenantContextId());

                    // notify "EvalExpired" status
                    EntitlementNotification notification = new EntitlementNotification(
                                SmartAgentNotification.NotificationType.NotifyEnforcementMode, ent, now, smartAgentRequestHandler.getTenantContextId());
                    // An entitlement without a listener still switches mode and gets both event
                    // logs; only its notification is skipped.
                    if (ent.getNotificationListener() != null) {
                        ent.getNotificationListener().onNotify(notification);
                    }
                }
                DataStoreManager dsManager = smartAgentRequestHandler.getDSManager();
                // Entitlement state is written to the data store only for a multi-tenant agent
                // with a plugin present. A failure is logged and sent to syslog but not thrown, so
                // the notify job scheduling and the persist below still run.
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
                log.debug("eval expired but no entitlement in use.");
            }

            // Also schedule an evaluation notification job
            agentStateMachine.getScheduledJobManager().scheduleEvalNotifyJob(4);
        }
        // Goes through the state machine's handler field rather than the local variable, and saves
        // the updated TestInfo on every run, including runs that changed only the remaining time.
        agentStateMachine.smartAgentRequestHandler.persistAgentInfo(testInfo);
    }
}
