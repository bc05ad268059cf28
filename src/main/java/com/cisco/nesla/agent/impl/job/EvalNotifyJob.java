/*
 * Repeats evaluation warnings based on the stored remaining time without changing that time,
 * taking the request handler from the job data map. The band the remaining time falls in decides a
 * single listener notification and syslog message. The bands are under 30 days, under a week,
 * under a day, and expired.
 */
package com.cisco.nesla.agent.impl.job;

import com.cisco.nesla.agent.Entitlement;
import com.cisco.nesla.agent.GlobalNotification;
import com.cisco.nesla.agent.SmartAgentNotification;
import com.cisco.nesla.agent.SmartAgentStatusCode;
import com.cisco.nesla.agent.TestInfo;
import com.cisco.nesla.agent.impl.SmartAgentRequestHandler;
import com.cisco.nesla.agent.impl.common.SyslogCode;

import org.quartz.Job;
import org.quartz.JobDataMap;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * evaluation expiration warning notification job
 *
 */
public class EvalNotifyJob implements Job {

    protected static final Logger log = LoggerFactory.getLogger(EvalNotifyJob.class.getName());

    /**
     * These are the same millisecond thresholds as in EvalJob: 30 days, 7 days and 1 day.
     * LAST_30_DAYS serves only as an upper bound, and there is no 60-day band here.
     */
    public static long LAST_30_DAYS = 2592000000L;
    public static long LAST_WEEK = 604800000L;
    public static long LAST_DAY = 86400000L;
    private SmartAgentRequestHandler smartAgentRequestHandler;

    @Override
    public void execute(JobExecutionContext context) throws JobExecutionException {
        JobDataMap data = context.getJobDetail().getJobDataMap();
        smartAgentRequestHandler = (SmartAgentRequestHandler) data.get("smartAgentRequestHandler");

        TestInfo testInfo = smartAgentRequestHandler.getTechSupportInfo().getTestInfo();
        // The remaining time is only read here, and this job never writes it back or persists
        // TestInfo.
        long timeRemaining = testInfo.getEvaluationPeriodRemaining();

        log.debug("run eval notify job ...");

        // warn user about expiration at last one month of evaluation
        if (timeRemaining < LAST_30_DAYS && timeRemaining > LAST_WEEK) {
            GlobalNotification notification =
                        new GlobalNotification(SmartAgentNotification.NotificationType.NotifyEvalExpiryWarning,
                                SmartAgentStatusCode.Success, Entitlement.EntitlementEnforceMode.Eval.toString(),
                                Entitlement.EntitlementEnforceMode.Eval, false);
            smartAgentRequestHandler.getAgentListener().onNotify(notification);
            smartAgentRequestHandler.sendSyslog(SyslogCode.EVAL_WILL_EXPIRE_WARNING, "less than 30 days");
        }

        // warn user about expiration at last one week of evaluation
        if (timeRemaining < LAST_WEEK && timeRemaining > LAST_DAY) {
            GlobalNotification notification =
                        new GlobalNotification(SmartAgentNotification.NotificationType.NotifyEvalExpiryWarning,
                                SmartAgentStatusCode.Success, Entitlement.EntitlementEnforceMode.Eval.toString(),
                                Entitlement.EntitlementEnforceMode.Eval, false);
            smartAgentRequestHandler.getAgentListener().onNotify(notification);
            smartAgentRequestHandler.sendSyslog(SyslogCode.EVAL_WILL_EXPIRE_WARNING, "less than 1 week");
        }

        // warn user about expiration at last day of evaluation
        if (timeRemaining < LAST_DAY && timeRemaining > 0) {
            GlobalNotification notification =
                        new GlobalNotification(SmartAgentNotification.NotificationType.NotifyEvalExpiryWarning,
                                SmartAgentStatusCode.Success, Entitlement.EntitlementEnforceMode.Eval.toString(),
                                Entitlement.EntitlementEnforceMode.Eval, false);
            smartAgentRequestHandler.getAgentListener().onNotify(notification);
            smartAgentRequestHandler.sendSyslog(SyslogCode.EVAL_WILL_EXPIRE_WARNING, "less than 1 day");
        }

        // inform user evaluation expired
        if (timeRemaining <= 0L) {
            GlobalNotification notification =
                        new GlobalNotification(SmartAgentNotification.NotificationType.NotifyEvalExpired,
                                SmartAgentStatusCode.Success, Entitlement.EntitlementEnforceMode.EvalExpired.toString(),
                                Entitlement.EntitlementEnforceMode.EvalExpired, false);
            smartAgentRequestHandler.getAgentListener().onNotify(notification);
            smartAgentRequestHandler.sendSyslog(SyslogCode.EVAL_EXPIRED_WARNING, testInfo.getEvaluationExpiredAt());
        }
    }
}
