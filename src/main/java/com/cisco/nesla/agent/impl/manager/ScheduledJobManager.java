/*
 * Schedules, reschedules and cancels the agent's timed Quartz jobs for one tenant: registration
 * and renewal retries, evaluation checks and notices, RUM reporting, DLC conversion polling, and
 * export authorization retries and polls. Each schedule method builds a JobKey from a
 * ScheduledJobType name, grouped by the tenant context id. It reuses or creates the JobDetail and
 * its ScheduledJobInfo, lets an update method compute the next run through a calculate method,
 * then replaces the stored job with a fresh trigger. Many schedule methods then save the job info,
 * record the delay in eventLogData and persist agent info. Stop methods delete jobs by the same
 * keys.
 */
package com.cisco.nesla.agent.impl.manager;

import com.cisco.nesla.agent.Entitlement;
import com.cisco.nesla.agent.ISmartAgentPLR;
import com.cisco.nesla.agent.SmartAgentConversionStatus;
import com.cisco.nesla.agent.SmartAgentEventLog;
import com.cisco.nesla.agent.SmartAgentException;
import com.cisco.nesla.agent.SmartAgentStatusCode;
import com.cisco.nesla.agent.TechSupportInfo;
import com.cisco.nesla.agent.TestInfo;
import com.cisco.nesla.agent.impl.AgentStateMachine;
import com.cisco.nesla.agent.impl.MessageParam;
import com.cisco.nesla.agent.impl.PollMessageParam;
import com.cisco.nesla.agent.impl.SmartAgentRequestHandler;
import com.cisco.nesla.agent.impl.common.Constants;
import com.cisco.nesla.agent.impl.common.SyslogCode;
import com.cisco.nesla.agent.impl.job.AuthRenewJob;
import com.cisco.nesla.agent.impl.job.DLCPollJob;
import com.cisco.nesla.agent.impl.job.DLCPollRetryJob;
import com.cisco.nesla.agent.impl.job.DLCRetryJob;
import com.cisco.nesla.agent.impl.job.DeregRetryJob;
import com.cisco.nesla.agent.impl.job.EvalJob;
import com.cisco.nesla.agent.impl.job.EvalNotifyJob;
import com.cisco.nesla.agent.impl.job.ExportAuthorizationRetryJob;
import com.cisco.nesla.agent.impl.job.RegRenewJob;
import com.cisco.nesla.agent.impl.job.RegRetryJob;
import com.cisco.nesla.agent.impl.job.RumReportJob;
import com.cisco.nesla.agent.impl.job.ScheduledJobInfo;
import com.cisco.nesla.agent.impl.job.SmartAgentPollJob;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.quartz.JobBuilder;
import org.quartz.JobDetail;
import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.SimpleScheduleBuilder;
import org.quartz.Trigger;
import org.quartz.TriggerBuilder;
import org.quartz.TriggerKey;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * ScheduledJobManager is a manager class for quartz scheduler.
 *
 */
public class ScheduledJobManager {
    private static final Logger log =
            LoggerFactory.getLogger(ScheduledJobManager.class.getName());

    // Some time constants in milliseconds
    public static final long MS_1_HOUR = 3600000L;
    /**
     * 24 × MS_1_HOUR = 86,400,000; the daily and weekly values are the repeat intervals and start
     * offsets for evaluation notices.
     */
    public static final long MS_1_DAY = 86400000L;
    /**
     * 7 × 86,400,000 = 604,800,000.
     */
    public static final long MS_1_WEEK = 604800000L;
    /**
     * 30 × 86,400,000 = 2,592,000,000, which is above Integer.MAX_VALUE (2,147,483,647), so the L
     * suffix is required here and on the 180-day value.
     */
    public static final long MS_30_DAYS = 2592000000L;
    /**
     * 180 × 86,400,000 = 15,552,000,000.
     */
    public static final long MS_180_DAYS = 15552000000L;

    /**
     * Supplies the Quartz scheduler, tenant context id, entitlement list, data store manager and
     * syslog sender, and is itself put into every scheduled job's data map under
     * "smartAgentRequestHandler".
     */
    private SmartAgentRequestHandler smartAgentRequestHandler;
    /**
     * Captured once in the constructor. PLR status, state, conversion status and poll parameters
     * are read through this reference, while the DLC poll, auth renew and reg renew calculate
     * methods fetch TestInfo again from the handler.
     */
    private TestInfo testInfo;
    /**
     * Used only to reach its smartAgentRequestHandler field, for persistAgentInfo and, in
     * stopExportAuthorizationRetryJob, for the TestInfo whose return-key map is cleared.
     */
    private AgentStateMachine agentStateMachine;
    /**
     * Taken from the handler at construction; it records the register-retry event in the
     * three-argument scheduleRegisterRetryJob and the conversion-retry event in
     * scheduleDLCRetryJob.
     */
    private EventLogManager eventLogManager;

    /**
     * Various types of scheduled jobs by quartz scheduler.
     */
    public enum ScheduledJobType {
        /**
         * Each constant's toString() is the Quartz job name and, with "_Trigger" appended, the
         * trigger name; the tenant context id is the group, so each tenant has its own job of each
         * type. Example: REG_RETRY for tenant T gives job REG_RETRY in group T and trigger
         * REG_RETRY_Trigger in group T.
         */
        REG_RETRY,
        AUTH_RENEW,
        REG_RENEW,
        DEREG_RETRY,
        EVALUATION,
        EVAL_NOTIFY,
        DLC_POLL,
        DLC_RETRY,
        DLC_POLL_RETRY,
        RUM_REPORT,
        EXPORT_AUTH_RETRY,
        EXPORT_KEY_RETURN_RETRY,
        /**
         * The two poll types get "_" plus the poll id appended to the job name, so several polls
         * of one type can be pending at once, e.g. EXPORT_AUTH_POLL_42 next to
         * EXPORT_AUTH_POLL_43.
         */
        EXPORT_AUTH_POLL,
        EXPORT_KEY_RETURN_POLL
    }
    /**
     * Shared result slot: several schedule methods clear it and store "retrySeconds" when they
     * place a trigger, so after a call it holds only the latest delay. getEventLogData hands out
     * this same instance, so later calls overwrite what a caller already holds.
     */
    private Map<String, String> eventLogData = new HashMap<>();
    /**
     * Delay before the first evaluation check firing and part of each evaluation notice start
     * time; it defaults to Constants.EVAL_CHECK_FREQUENCY and is read each time a trigger is
     * built.
     */
    private long evalCheckDelay = Constants.EVAL_CHECK_FREQUENCY;

    /**
     * Constructor.
     *
     * @param smartAgentRequestHandler
     * @param agentStateMachine
     */
    public ScheduledJobManager(SmartAgentRequestHandler smartAgentRequestHandler,
                               AgentStateMachine agentStateMachine) {
        this.smartAgentRequestHandler = smartAgentRequestHandler;
        this.agentStateMachine = agentStateMachine;
        // The handler must already expose TechSupportInfo and an EventLogManager, since both are
        // read here and kept for the life of this manager.
        this.testInfo = smartAgentRequestHandler.getTechSupportInfo().getTestInfo();
        this.eventLogManager = smartAgentRequestHandler.getEventLogManager();
    }

    /**
     * Stops all the jobs.
     *
     */
    public void stopAllJobs() {
        // Each stop catches and logs its own SchedulerException, so one failing deletion does not
        // prevent the remaining ones. DLC jobs are not stopped here; stopAllDLCJobs covers them.
        stopRegisterRetryJob();
        stopAuthRenewScheduledJob();
        stopRegRenewScheduledJob();
        stopDeregisterRetryJob();
        // Besides deleting the evaluation job, this deducts the part of the current evaluation
        // interval already used from the remaining period and stops the evaluation notice job.
        stopEvalScheduledJob();
        stopRumScheduledJob();
        try {
            // Unlike the other stop methods this one declares SchedulerException, so it is caught
            // here; on success it also clears the export next-run dates and the return-key map and
            // persists agent info.
            stopExportAuthorizationRetryJob();
        } catch (SchedulerException e) {
            log.error("SchedulerException in stopExportAuthorizationRetryJob:: "
                    + e.getMessage());
        }
        // Runs last and stops one poll job per entry in the TestInfo poll parameter map.
        stopAllPollJob();
    }

    /**
     *
     * @return eventLogData
     */
    public Map<String, String> getEventLogData() {
        // Returns the live map, not a copy; it holds "retrySeconds" from the most recent schedule
        // call that set it.
        return this.eventLogData;
    }

    /**
     * Starts a scheduled job to retry registration.
     *
     * @param token
     * @param force
     * @param isFailed
     */
    public void scheduleRegisterRetryJob(String token, boolean force,
            boolean isFailed) {

        // A PLR status of UNIVERSAL or SPECIFIC means a reservation is installed and no retry is
        // scheduled. Returning here also skips persistAgentInfo, and a null testInfo bypasses the
        // guard.
        if (testInfo != null && (testInfo.getPlrStatus() ==
                ISmartAgentPLR.PLRStatus.UNIVERSAL
                || testInfo.getPlrStatus() == ISmartAgentPLR.PLRStatus.SPECIFIC)) {
            log.debug("ignore scheduleRegisterRetryJob, reservation installed: "
                    + testInfo.getPlrStatus());
            return;
        }

        try {
            Scheduler scheduler = smartAgentRequestHandler.getScheduler();
            String tenantContextId = smartAgentRequestHandler.getTenantContextId();

            // A fixed job name per tenant means a new call replaces any pending registration retry
            // rather than adding a second one.
            JobKey jobKey = new JobKey(ScheduledJobType.REG_RETRY.toString(),
                    tenantContextId);
            TriggerKey triggerKey = new TriggerKey(ScheduledJobType.REG_RETRY.toString()
                    + "_Trigger", tenantContextId);
            JobDetail jobDetail;
            ScheduledJobInfo jobInfo;

            // An existing job is reused together with its ScheduledJobInfo, whose initial run time
            // is kept; the other scheduling fields are reset so the update below starts from a
            // clean state.
            if (scheduler.checkExists(jobKey)) {
                jobDetail = scheduler.getJobDetail(jobKey);
                jobInfo = (ScheduledJobInfo) jobDetail.
                        getJobDataMap().get("scheduledJobInfo");
                jobInfo.setCanceled(true);
                jobInfo.setRecurring(false);
                jobInfo.setNumAttempts(0);
                // With next occurrence at the epoch, updateRegisterRetryJob takes the last
                // occurrence from the initial run, and zero attempts means the 15-minute step
                // applies.
                jobInfo.setNextOccurrenceDate(new Date(0L));
            } else {
                // A new JobDetail carries only the tenant id under "tcId"; the rest of the data
                // map is filled once a run time is known.
                jobDetail = JobBuilder.newJob(RegRetryJob.class).withIdentity(jobKey)
                        .usingJobData("tcId", tenantContextId)
                        .build();

                // All dates start at the epoch, which the update methods treat as unset, and the
                // attempt count starts at 0.
                jobInfo = new ScheduledJobInfo(ScheduledJobType.REG_RETRY.toString(),
                        false, true, new Date(0L), new Date(0L),
                        new Date(0L), null, false, 0);
            }
            // Recorded on the job info that goes into the data map; calculateNextRegisterRetryTime
            // itself does not read it.
            jobInfo.setFailed(isFailed);

            // Clears the canceled flag, sets the initial run if unset and moves the next
            // occurrence to now plus 15 minutes, or 1 hour from attempt 16 on, then counts the
            // attempt.
            updateRegisterRetryJob(jobInfo);

            // A canceled job or a next time left at the epoch means nothing to schedule; returning
            // here exits the method, so the persistAgentInfo call at the end is skipped as well.
            if (jobInfo.isCanceled() || jobInfo.getNextOccurrenceDate().getTime() == 0) {
                return;
            }

            long now = Calendar.getInstance().
                    getTimeInMillis();
            // Milliseconds until the computed run. Example: a next time set 900,000 ms ahead gives
            // a delay just under 900,000, less the few milliseconds spent since it was computed.
            long delay = jobInfo.getNextOccurrenceDate().getTime() - now;

            // A zero or negative delay schedules nothing and leaves any job already registered
            // under this key in the scheduler.
            if (delay > 0) {
                // No repeat schedule is set, so this trigger fires once at the computed date; each
                // retry is a separate scheduling.
                Trigger trigger = TriggerBuilder.newTrigger().withIdentity(triggerKey)
                        .startAt(jobInfo.getNextOccurrenceDate()).build();

                jobDetail.getJobDataMap().
                        put("smartAgentRequestHandler", smartAgentRequestHandler);
                jobDetail.getJobDataMap().put("scheduledJobInfo", jobInfo);
                jobDetail.getJobDataMap().put("token", token);
                jobDetail.getJobDataMap().put("force", force);

                // Quartz scheduleJob rejects a job key that already exists, so the old job and its
                // triggers are deleted first and the updated JobDetail is stored again with the
                // new trigger.
                if (scheduler.checkExists(jobKey)) {
                    scheduler.deleteJob(jobKey);
                }
                scheduler.scheduleJob(jobDetail, trigger);
                // Mirrors the job info to the data store for multi-tenant agents; a failure there
                // is logged and does not undo the scheduling.
                saveScheduledJobInfo(jobInfo);

                // Only this overload logs a SAEVT_REGISTER_RETRY event, with the token under
                // "idToken" and the force flag as text; the overload taking retrySeconds schedules
                // the same job without one.
                HashMap<String, String> addlData = new HashMap<>();
                addlData.put("idToken", token);
                addlData.put("force", String.valueOf(force));
                eventLogManager.saveEventLog(SmartAgentEventLog.SAEVT_REGISTER_RETRY,
                        addlData, smartAgentRequestHandler.getTenantContextId());
                this.eventLogData.clear();
                // Whole seconds by integer division, e.g. a delay of 899,987 ms stores "899".
                this.eventLogData.put("retrySeconds", String.valueOf(delay / 1000));
            }
        } catch (SchedulerException e) {
            // Scheduler errors are only logged; the caller gets no signal that no retry was
            // placed, and agent info is still persisted below.
            log.error("SchedulerException in scheduleRegisterRetryJob:: " + e.getMessage());
        }
        // Reached after success, after a non-positive delay or after a scheduler error, but not
        // after the early returns above.
        agentStateMachine.smartAgentRequestHandler.
                persistAgentInfo(testInfo);
    }

    /**
     * Starts a scheduled job to do authorization renew.
     *
     * @param isFailed
     */
    public void scheduleAuthRenewJob(boolean isFailed) {

        // Same reservation guard as the registration retry: with UNIVERSAL or SPECIFIC PLR status
        // no renewal is scheduled.
        if (testInfo != null && (testInfo.getPlrStatus() ==
                ISmartAgentPLR.PLRStatus.UNIVERSAL
                || testInfo.getPlrStatus() == ISmartAgentPLR.PLRStatus.SPECIFIC)) {
            log.debug("ignore scheduleAuthRenewJob, reservation installed: "
                    + testInfo.getPlrStatus());
            return;
        }

        try {
            Scheduler scheduler = smartAgentRequestHandler.getScheduler();
            String tenantContextId = smartAgentRequestHandler.getTenantContextId();

            // The AUTH_RENEW key is shared with scheduleAuthRenewRetryJob, so a regular renewal
            // and a retry replace each other.
            JobKey jobKey = new JobKey(ScheduledJobType.AUTH_RENEW.toString(),
                    tenantContextId);
            TriggerKey triggerKey = new TriggerKey(ScheduledJobType.AUTH_RENEW.toString()
                    + "_Trigger", tenantContextId);
            JobDetail jobDetail;
            ScheduledJobInfo jobInfo;

            if (scheduler.checkExists(jobKey)) {
                jobDetail = scheduler.getJobDetail(jobKey);
                jobInfo = (ScheduledJobInfo) jobDetail.
                        getJobDataMap().get("scheduledJobInfo");
                jobInfo.setCanceled(true);
                // Resetting attempts to 0 keeps calculateNextAuthRenewTime's out-of-compliance
                // case on its 15-minute step for this call.
                jobInfo.setNumAttempts(0);
                jobInfo.setNextOccurrenceDate(new Date(0L));
                jobInfo.setRecurring(false);
            } else {
                jobDetail = JobBuilder.newJob(AuthRenewJob.class).withIdentity(jobKey)
                        .usingJobData("tcId", tenantContextId)
                        .build();

                jobInfo = new ScheduledJobInfo(ScheduledJobType.AUTH_RENEW.toString()
                        , true, true, new Date(0L), new Date(0L),
                        new Date(0L), null, false, 0);
            }
            // isFailed selects the timing rule: false uses the stored authorization-next time,
            // true uses a state-based retry interval.
            jobInfo.setFailed(isFailed);

            // On a failed run in a state other than AUTHORIZED, OUT_OF_COMPLIANCE or
            // AUTHORIZED_EXPIRED the calculation yields 0 and the job info is marked canceled.
            updateAuthRenewJob(jobInfo);

            // Cancellation comes from the state check in the calculation; returning here also
            // skips persistAgentInfo.
            if (jobInfo.isCanceled() || jobInfo.getNextOccurrenceDate().getTime() == 0L) {
                return;
            }

            long now = Calendar.getInstance().
                    getTimeInMillis();
            // When not failed and no authorization-next time is stored, the next time is the
            // moment of calculation, so the delay is at or below zero and nothing is scheduled.
            long delay = jobInfo.getNextOccurrenceDate().getTime() - now;

            if (delay > 0) {
                Trigger trigger = TriggerBuilder.newTrigger().withIdentity(triggerKey)
                        .startAt(jobInfo.getNextOccurrenceDate()).build();

                jobDetail.getJobDataMap().
                        put("smartAgentRequestHandler", smartAgentRequestHandler);
                jobDetail.getJobDataMap().put("scheduledJobInfo", jobInfo);
                // Same delete-then-schedule order as the registration retry, required because the
                // key may still exist.
                if (scheduler.checkExists(jobKey)) {
                    scheduler.deleteJob(jobKey);
                }
                scheduler.scheduleJob(jobDetail, trigger);
                saveScheduledJobInfo(jobInfo);
                this.eventLogData.clear();
                this.eventLogData.put("retrySeconds", String.valueOf(delay / 1000));
            }
        } catch (SchedulerException e) {
            log.error("SchedulerException in scheduleAuthRenewJob:: " + e.getMessage());
        }
        agentStateMachine.smartAgentRequestHandler.
                persistAgentInfo(testInfo);
    }

    /**
     * Starts a scheduled job to do registration renew.
     *
     * @param isFailed
     */
    public void scheduleRegRenewJob(boolean isFailed) {

        // Same reservation guard; registration renewal is not scheduled while UNIVERSAL or
        // SPECIFIC is installed.
        if (testInfo != null && (testInfo.getPlrStatus() ==
                ISmartAgentPLR.PLRStatus.UNIVERSAL
                || testInfo.getPlrStatus() == ISmartAgentPLR.PLRStatus.SPECIFIC)) {
            log.debug("ignore scheduleRegRenewJob, reservation installed: "
                    + testInfo.getPlrStatus());
            return;
        }

        try {
            Scheduler scheduler = smartAgentRequestHandler.getScheduler();
            String tenantContextId = smartAgentRequestHandler.getTenantContextId();

            // The REG_RENEW key is also used by scheduleRegRenewRetryJob, so each replaces the
            // other's pending run.
            JobKey jobKey = new JobKey(ScheduledJobType.REG_RENEW.toString(),
                    tenantContextId);
            TriggerKey triggerKey = new TriggerKey(ScheduledJobType.REG_RENEW.toString()
                    + "_Trigger", tenantContextId);
            JobDetail jobDetail;
            ScheduledJobInfo jobInfo;

            if (scheduler.checkExists(jobKey)) {
                jobDetail = scheduler.getJobDetail(jobKey);
                jobInfo = (ScheduledJobInfo) jobDetail.
                        getJobDataMap().get("scheduledJobInfo");
                jobInfo.setCanceled(true);
                jobInfo.setNumAttempts(0);
                jobInfo.setNextOccurrenceDate(new Date(0L));
                jobInfo.setRecurring(false);
            } else {
                jobDetail = JobBuilder.newJob(RegRenewJob.class).withIdentity(jobKey)
                        .usingJobData("tcId", tenantContextId)
                        .build();

                jobInfo = new ScheduledJobInfo(ScheduledJobType.REG_RENEW.toString(),
                        true, true, new Date(0L), new Date(0L),
                        new Date(0L), null, false, 0);
            }
            jobInfo.setFailed(isFailed);

            // calculateNextRegRenewTime returns 0 once the registration expiry has passed, which
            // cancels the job and ends the method at the check below.
            updateRegRenewJob(jobInfo);

            if (jobInfo.isCanceled() || jobInfo.getNextOccurrenceDate().getTime() == 0L) {
                return;
            }

            long now = Calendar.getInstance().
                    getTimeInMillis();
            // Example: with the renewal time two days ahead and isFailed false, the delay is about
            // 172,800,000 ms and "retrySeconds" becomes "172800" or one second less.
            long delay = jobInfo.getNextOccurrenceDate().getTime() - now;
            log.debug("delay: " + delay);

            if (delay > 0) {
                Trigger trigger = TriggerBuilder.newTrigger().withIdentity(triggerKey)
                        .startAt(jobInfo.getNextOccurrenceDate()).build();

                jobDetail.getJobDataMap().
                        put("smartAgentRequestHandler", smartAgentRequestHandler);
                jobDetail.getJobDataMap().put("scheduledJobInfo", jobInfo);
                if (scheduler.checkExists(jobKey)) {
                    scheduler.deleteJob(jobKey);
                }
                scheduler.scheduleJob(jobDetail, trigger);
                saveScheduledJobInfo(jobInfo);
                this.eventLogData.clear();
                this.eventLogData.put("retrySeconds", String.valueOf(delay / 1000));
            }
        } catch (SchedulerException e) {
            log.error("SchedulerException in scheduleRegRenewJob:: " + e.getMessage());
        }
        agentStateMachine.smartAgentRequestHandler.
                persistAgentInfo(testInfo);
    }

    /**
     * Starts a scheduled job to check evaluation period.
     *
     */
    public void scheduleEvalJob() {

        // Evaluation is not started while a reservation is installed.
        if (testInfo != null && (testInfo.getPlrStatus() ==
                ISmartAgentPLR.PLRStatus.UNIVERSAL
                || testInfo.getPlrStatus() == ISmartAgentPLR.PLRStatus.SPECIFIC)) {
            log.debug("ignore scheduleEvalJob, reservation installed: "
                    + testInfo.getPlrStatus());
            return;
        }

        TechSupportInfo.SmartAgentState currentState = testInfo.getCurrentState();
        log.debug("In scheduleEvalJob - currentState: " + currentState);
        // Read here only for the debug log; the remaining period is reduced in
        // stopEvalScheduledJob.
        long evalRemaining = testInfo.getEvaluationPeriodRemaining();
        log.debug("evalRemaining: " + evalRemaining);
        // The evaluation timer runs only for an UNIDENTIFIED agent with at least one entitlement
        // whose requested count is above 0; otherwise nothing is scheduled and inEvaluation keeps
        // its value.
        if (currentState == TechSupportInfo.SmartAgentState.UNIDENTIFIED &&
                isEntitlementConsumed(smartAgentRequestHandler.getEntitlementList())) {
            try {
                Scheduler scheduler = smartAgentRequestHandler.getScheduler();
                String tenantContextId = smartAgentRequestHandler.getTenantContextId();

                JobKey jobKey = new JobKey(ScheduledJobType.EVALUATION.toString(),
                        tenantContextId);
                TriggerKey triggerKey = new TriggerKey(ScheduledJobType.EVALUATION.toString()
                        + "_Trigger", tenantContextId);
                JobDetail jobDetail;
                ScheduledJobInfo jobInfo;

                if (scheduler.checkExists(jobKey)) {
                    jobDetail = scheduler.getJobDetail(jobKey);
                    jobInfo = (ScheduledJobInfo) jobDetail.
                            getJobDataMap().get("scheduledJobInfo");
                    // Attempts are not reset for this job, so updateEvalJob keeps counting across
                    // reschedules.
                    jobInfo.setCanceled(true);
                    jobInfo.setNextOccurrenceDate(new Date(0L));
                    jobInfo.setRecurring(false);
                } else {
                    jobDetail = JobBuilder.newJob(EvalJob.class).withIdentity(jobKey)
                            .usingJobData("tcId", tenantContextId)
                            .build();

                    jobInfo = new ScheduledJobInfo(ScheduledJobType.EVALUATION.toString(),
                            false, true, new Date(0L), new Date(0L),
                            new Date(0L), null, false, 0);
                }
                // Stores now plus Constants.EVAL_CHECK_FREQUENCY as the next occurrence; that sum
                // is not 0 for a current clock, so this path does not cancel the job.
                updateEvalJob(jobInfo);

                // Unlike the retry jobs this trigger repeats forever every
                // Constants.EVAL_CHECK_FREQUENCY ms; only the first firing is offset by
                // evalCheckDelay. stopEvalScheduledJob computes the used time on the assumption of
                // this fixed interval.
                Trigger trigger = TriggerBuilder.newTrigger().withIdentity(triggerKey)
                        .withSchedule(SimpleScheduleBuilder.simpleSchedule()
                                .withIntervalInMilliseconds(Constants.EVAL_CHECK_FREQUENCY)
                                .repeatForever())
                        .startAt(new Date(System.currentTimeMillis() + evalCheckDelay))
                        .build();

                jobDetail.getJobDataMap().
                        put("smartAgentRequestHandler", smartAgentRequestHandler);
                jobDetail.getJobDataMap().put("scheduledJobInfo", jobInfo);
                if (scheduler.checkExists(jobKey)) {
                    scheduler.deleteJob(jobKey);
                }
                scheduler.scheduleJob(jobDetail, trigger);
                saveScheduledJobInfo(jobInfo);
            } catch (SchedulerException e) {
                log.error("SchedulerException in scheduleEvalJob:: " + e.getMessage());
            }
            // Set even when scheduling threw, since it follows the catch, and then persisted with
            // the agent info.
            testInfo.setInEvaluation(true);
            agentStateMachine.smartAgentRequestHandler.
                    persistAgentInfo(testInfo);
        } else {
            log.debug("eval timer not started");
        }
    }

    // type: 1 or 4 - weekly, 2 - daily, 3 - hourly
    /**
     * Starts a scheduled job for evaluation notifications.
     *
     * @param type
     */
    public void scheduleEvalNotifyJob(int type) {
        // No reservation or state check is made; once placed, the notice trigger repeats until
        // stopEvalNotifyJob, or stopEvalScheduledJob through it, deletes the job.
        try {
            Scheduler scheduler = smartAgentRequestHandler.getScheduler();
            String tenantContextId = smartAgentRequestHandler.getTenantContextId();

            JobKey jobKey = new JobKey(ScheduledJobType.EVAL_NOTIFY.toString(),
                    tenantContextId);
            TriggerKey triggerKey = new TriggerKey(ScheduledJobType.EVAL_NOTIFY.toString()
                    + "_Trigger", tenantContextId);
            JobDetail jobDetail;
            ScheduledJobInfo jobInfo;

            if (scheduler.checkExists(jobKey)) {
                jobDetail = scheduler.getJobDetail(jobKey);
                jobInfo = (ScheduledJobInfo) jobDetail.
                        getJobDataMap().get("scheduledJobInfo");
                jobInfo.setCanceled(true);
                jobInfo.setNextOccurrenceDate(new Date(0L));
                jobInfo.setRecurring(false);
            } else {
                jobDetail = JobBuilder.newJob(EvalNotifyJob.class).withIdentity(jobKey)
                        .usingJobData("tcId", tenantContextId)
                        .build();

                jobInfo = new ScheduledJobInfo(ScheduledJobType.EVAL_NOTIFY.toString(),
                        false, true, new Date(0L), new Date(0L),
                        new Date(0L), null, false, 0);
            }
            // The stored next occurrence is now plus Constants.EVAL_CHECK_FREQUENCY plus the type
            // interval, while the trigger below starts at evalCheckDelay plus the interval; the
            // two agree while evalCheckDelay keeps its default.
            updateEvalNotifyJob(jobInfo, type);
            Trigger trigger = null;
            // Types 1 to 4 are the handled values. Example for type 2: the first notice fires at
            // now + evalCheckDelay + 86,400,000 ms, then every 86,400,000 ms.
            if (type == 1 || type == 4) {
                trigger = TriggerBuilder.newTrigger().withIdentity(triggerKey)
                        .withSchedule(SimpleScheduleBuilder.simpleSchedule()
                                .withIntervalInMilliseconds(MS_1_WEEK).repeatForever())
                        .startAt(new Date(System.currentTimeMillis() + evalCheckDelay
                                + MS_1_WEEK))
                        .build();
            } else if (type == 2) {
                trigger = TriggerBuilder.newTrigger().withIdentity(triggerKey)
                        .withSchedule(SimpleScheduleBuilder.simpleSchedule()
                                .withIntervalInMilliseconds(MS_1_DAY).repeatForever())
                        .startAt(new Date(System.currentTimeMillis() + evalCheckDelay
                                + MS_1_DAY))
                        .build();
            } else if (type == 3) {
                trigger = TriggerBuilder.newTrigger().withIdentity(triggerKey)
                        .withSchedule(SimpleScheduleBuilder.simpleSchedule()
                                .withIntervalInMilliseconds(MS_1_HOUR).repeatForever())
                        .startAt(new Date(System.currentTimeMillis() + evalCheckDelay
                                + MS_1_HOUR))
                        .build();
            }
            jobDetail.getJobDataMap().
                    put("smartAgentRequestHandler", smartAgentRequestHandler);
            jobDetail.getJobDataMap().put("scheduledJobInfo", jobInfo);
            // The old notice job is replaced, so calling again with another type switches the
            // interval instead of adding a second notice.
            if (scheduler.checkExists(jobKey)) {
                scheduler.deleteJob(jobKey);
            }
            scheduler.scheduleJob(jobDetail, trigger);
            saveScheduledJobInfo(jobInfo);
        } catch (SchedulerException e) {
            log.error("SchedulerException in scheduleEvalNotifyJob:: " + e.getMessage());
        }
        agentStateMachine.smartAgentRequestHandler.
                persistAgentInfo(testInfo);
    }

    /**
     * Starts a scheduled job for RUM reporting.
     *
     */
    public void scheduleRumJob() {
        // There is no reservation guard here; eligibility depends only on the agent state and
        // entitlement use.
        TechSupportInfo.SmartAgentState currentState = testInfo.getCurrentState();
        log.debug("In scheduleRumJob - currentState: " + currentState);

        // Only AUTHORIZED, AUTHORIZED_EXPIRED, OUT_OF_COMPLIANCE and REGISTERED start reporting;
        // any other state returns without scheduling or persisting.
        switch (currentState) {
            case AUTHORIZED:
            case AUTHORIZED_EXPIRED:
            case OUT_OF_COMPLIANCE:
            case REGISTERED:
                // Reporting needs at least one entitlement with a requested count above 0; without
                // one only a debug message is logged.
                if (isEntitlementConsumed(smartAgentRequestHandler.getEntitlementList())) {
                    try {
                        Scheduler scheduler = smartAgentRequestHandler.getScheduler();
                        String tenantContextId = smartAgentRequestHandler.getTenantContextId();

                        JobKey jobKey = new JobKey(ScheduledJobType.RUM_REPORT.toString(),
                                tenantContextId);
                        TriggerKey triggerKey = new TriggerKey(ScheduledJobType.RUM_REPORT.toString()
                                + "_Trigger", tenantContextId);
                        JobDetail jobDetail;
                        ScheduledJobInfo jobInfo;

                        if (scheduler.checkExists(jobKey)) {
                            jobDetail = scheduler.getJobDetail(jobKey);
                            jobInfo = (ScheduledJobInfo) jobDetail.
                                    getJobDataMap().get("scheduledJobInfo");
                            jobInfo.setCanceled(true);
                            jobInfo.setNextOccurrenceDate(new Date(0L));
                            jobInfo.setRecurring(false);
                            // Attempts are reset to 0 as for the retry jobs, then counted up by
                            // updateRumJob.
                            jobInfo.setNumAttempts(0);
                        } else {
                            jobDetail = JobBuilder.newJob(RumReportJob.class).
                                    withIdentity(jobKey)
                                    .usingJobData("tcId", tenantContextId)
                                    .build();

                            jobInfo = new ScheduledJobInfo(ScheduledJobType.RUM_REPORT.toString(),
                                    false, true, new Date(0L), new Date(0L),
                                    new Date(0L), null, false, 0);
                        }
                        updateRumJob(jobInfo);
                        // The UTILITY_STARTED syslog is sent after the job info update and before
                        // the trigger is built, so it goes out even if scheduleJob later throws.
                        smartAgentRequestHandler.sendSyslog(SyslogCode.UTILITY_STARTED);
                        // Constants.RUM_REPORT_INTERVAL is in seconds; it is the repeat interval
                        // and, converted through TimeUnit, the offset of the first report, so
                        // nothing is reported immediately.
                        Trigger trigger = TriggerBuilder.newTrigger().withIdentity(triggerKey)
                                .withSchedule(SimpleScheduleBuilder.simpleSchedule()
                                        .withIntervalInSeconds(Constants.RUM_REPORT_INTERVAL)
                                        .repeatForever())
                                .startAt(new Date(System.currentTimeMillis() +
                                        TimeUnit.SECONDS.toMillis(Constants.RUM_REPORT_INTERVAL)))
                                .build();

                        jobDetail.getJobDataMap().
                                put("smartAgentRequestHandler", smartAgentRequestHandler);
                        jobDetail.getJobDataMap().put("scheduledJobInfo", jobInfo);
                        if (scheduler.checkExists(jobKey)) {
                            scheduler.deleteJob(jobKey);
                        }
                        scheduler.scheduleJob(jobDetail, trigger);
                        saveScheduledJobInfo(jobInfo);
                    } catch (SchedulerException e) {
                        log.error("SchedulerException in scheduleRumJob:: " + e.getMessage());
                    }
                    // Inside the entitlement branch, so agent info is persisted only when
                    // scheduling was attempted.
                    agentStateMachine.smartAgentRequestHandler.persistAgentInfo(testInfo);
                    log.debug("scheduleRumJob: RUM job started");

                } else {
                    log.debug("no entitlemnt used, RUM job not started");
                }
                break;
            default:
                break;
        }
    }

    /**
     * Starts a scheduled job to retry registration
     * with the specified retry timer value.
     *
     * @param token
     * @param force
     * @param isFailed
     * @param retrySeconds
     */
    public void scheduleRegisterRetryJob(
            String token, boolean force, boolean isFailed, int retrySeconds) {

        // Same reservation guard as the three-argument overload.
        if (testInfo != null && (testInfo.getPlrStatus() == ISmartAgentPLR.PLRStatus.UNIVERSAL
                || testInfo.getPlrStatus() == ISmartAgentPLR.PLRStatus.SPECIFIC)) {
            log.debug("ignore scheduleRegisterRetryJob, reservation installed: "
                    + testInfo.getPlrStatus());
            return;
        }

        try {
            Scheduler scheduler = smartAgentRequestHandler.getScheduler();
            String tenantContextId = smartAgentRequestHandler.getTenantContextId();

            // Same REG_RETRY key as the three-argument overload, so either call replaces the
            // other's pending retry.
            JobKey jobKey = new JobKey(ScheduledJobType.REG_RETRY.toString(), tenantContextId);
            TriggerKey triggerKey = new TriggerKey(ScheduledJobType.REG_RETRY.toString()
                    + "_Trigger", tenantContextId);
            JobDetail jobDetail;
            ScheduledJobInfo jobInfo;

            if (scheduler.checkExists(jobKey)) {
                jobDetail = scheduler.getJobDetail(jobKey);
                jobInfo = (ScheduledJobInfo) jobDetail.
                        getJobDataMap().get("scheduledJobInfo");
                jobInfo.setCanceled(true);
                jobInfo.setRecurring(false);
                jobInfo.setNumAttempts(0);
                jobInfo.setNextOccurrenceDate(new Date(0L));
            } else {
                jobDetail = JobBuilder.newJob(RegRetryJob.class).withIdentity(jobKey)
                        .usingJobData("tcId", tenantContextId)
                        .build();

                jobInfo = new ScheduledJobInfo(ScheduledJobType.REG_RETRY.toString(),
                        false, true, new Date(0L), new Date(0L),
                        new Date(0L), null, false, 0);
            }

            jobInfo.setFailed(isFailed);
            // Uses the given retrySeconds instead of the 15-minute and 1-hour steps; 0 falls back
            // to 30 seconds. Example: retrySeconds 120 sets the next run two minutes from now and
            // "retrySeconds" to about "119" or "120".
            updateRetryJob(jobInfo, retrySeconds);

            // The update never cancels on this path because calculateNextRetryTime never returns
            // 0, so this return is taken only if the next time stays at the epoch.
            if (jobInfo.isCanceled() || jobInfo.getNextOccurrenceDate().getTime() == 0L) {
                return;
            }

            long now = Calendar.getInstance().getTimeInMillis();
            long delay = jobInfo.getNextOccurrenceDate().getTime() - now;
            log.debug("delay: " + delay);

            if (delay > 0) {
                Trigger trigger = TriggerBuilder.newTrigger().withIdentity(triggerKey)
                        .startAt(jobInfo.getNextOccurrenceDate()).build();
                jobDetail.getJobDataMap().
                        put("smartAgentRequestHandler", smartAgentRequestHandler);
                jobDetail.getJobDataMap().put("scheduledJobInfo", jobInfo);
                jobDetail.getJobDataMap().put("token", token);
                jobDetail.getJobDataMap().put("force", force);

                if (scheduler.checkExists(jobKey)) {
                    scheduler.deleteJob(jobKey);
                }
                scheduler.scheduleJob(jobDetail, trigger);
                saveScheduledJobInfo(jobInfo);
                this.eventLogData.clear();
                this.eventLogData.put("retrySeconds", String.valueOf(delay / 1000));
            }
        } catch (SchedulerException e) {
            log.error("SchedulerException in scheduleRegisterRetryJob:: " + e.getMessage());
        }
        agentStateMachine.smartAgentRequestHandler.persistAgentInfo(testInfo);
    }

    /**
     * Schedules an authorization renew retry with the specified
     * retry timer value.
     *
     * @param isFailed
     * @param retrySeconds
     */
    public void scheduleAuthRenewRetryJob(boolean isFailed,
                                          int retrySeconds) {

        // Authorization renew retries are also suppressed while a reservation is installed.
        if (testInfo != null && (testInfo.getPlrStatus() == ISmartAgentPLR.PLRStatus.UNIVERSAL
                || testInfo.getPlrStatus() == ISmartAgentPLR.PLRStatus.SPECIFIC)) {
            log.debug("ignore scheduleAuthRenewRetryJob, reservation installed: "
                    + testInfo.getPlrStatus());
            return;
        }

        try {
            Scheduler scheduler = smartAgentRequestHandler.getScheduler();
            String tenantContextId = smartAgentRequestHandler.getTenantContextId();

            // Uses the AUTH_RENEW job and AuthRenewJob class, so it replaces a regular
            // authorization renewal; only the timing differs, taken from retrySeconds.
            JobKey jobKey = new JobKey(ScheduledJobType.AUTH_RENEW.toString(),
                    tenantContextId);
            TriggerKey triggerKey = new TriggerKey(ScheduledJobType.AUTH_RENEW.toString()
                    + "_Trigger", tenantContextId);
            JobDetail jobDetail;
            ScheduledJobInfo jobInfo;

            if (scheduler.checkExists(jobKey)) {
                jobDetail = scheduler.getJobDetail(jobKey);
                jobInfo = (ScheduledJobInfo) jobDetail.
                        getJobDataMap().get("scheduledJobInfo");
                jobInfo.setCanceled(true);
                jobInfo.setRecurring(false);
                jobInfo.setNumAttempts(0);
                jobInfo.setNextOccurrenceDate(new Date(0L));
            } else {
                jobDetail = JobBuilder.newJob(AuthRenewJob.class).withIdentity(jobKey)
                        .usingJobData("tcId", tenantContextId)
                        .build();

                jobInfo = new ScheduledJobInfo(ScheduledJobType.AUTH_RENEW.toString(),
                        true, true, new Date(0L), new Date(0L),
                        new Date(0L), null, false, 0);
            }

            jobInfo.setFailed(isFailed);
            // State and failure flag do not affect the time here; a negative retrySeconds gives a
            // past time that the delay check skips.
            updateRetryJob(jobInfo, retrySeconds);

            if (jobInfo.isCanceled() || jobInfo.getNextOccurrenceDate().getTime() == 0L) {
                return;
            }

            long now = Calendar.getInstance().getTimeInMillis();
            long delay = jobInfo.getNextOccurrenceDate().getTime() - now;
            log.debug("delay: " + delay);

            if (delay > 0) {
                Trigger trigger = TriggerBuilder.newTrigger().withIdentity(triggerKey)
                        .startAt(jobInfo.getNextOccurrenceDate()).build();
                jobDetail.getJobDataMap().
                        put("smartAgentRequestHandler", smartAgentRequestHandler);
                jobDetail.getJobDataMap().put("scheduledJobInfo", jobInfo);

                if (scheduler.checkExists(jobKey)) {
                    scheduler.deleteJob(jobKey);
                }
                scheduler.scheduleJob(jobDetail, trigger);
                saveScheduledJobInfo(jobInfo);
                this.eventLogData.clear();
                this.eventLogData.put("retrySeconds", String.valueOf(delay / 1000));
            }
        } catch (SchedulerException e) {
            log.error("SchedulerException in scheduleAuthRenewRetryJob:: "
                    + e.getMessage());
        }
        agentStateMachine.smartAgentRequestHandler.persistAgentInfo(testInfo);
    }

    /**
     * Schedules a registration renew retry with the specified
     * retry timer value.
     *
     * @param isFailed
     * @param retrySeconds
     */
    public void scheduleRegRenewRetryJob(boolean isFailed,
                                         int retrySeconds) {

        // Registration renew retries are suppressed while a reservation is installed.
        if (testInfo != null && (testInfo.getPlrStatus() == ISmartAgentPLR.PLRStatus.UNIVERSAL
                || testInfo.getPlrStatus() == ISmartAgentPLR.PLRStatus.SPECIFIC)) {
            log.debug("ignore scheduleRegRenewRetryJob, reservation installed: "
                    + testInfo.getPlrStatus());
            return;
        }

        try {
            Scheduler scheduler = smartAgentRequestHandler.getScheduler();
            String tenantContextId = smartAgentRequestHandler.getTenantContextId();
            // REG_RENEW key and RegRenewJob class, shared with scheduleRegRenewJob; the
            // registration expiry is not checked on this path, so the retry time is taken as
            // given.
            JobKey jobKey = new JobKey(ScheduledJobType.REG_RENEW.toString(),
                    tenantContextId);
            TriggerKey triggerKey = new TriggerKey(ScheduledJobType.REG_RENEW.toString()
                    + "_Trigger", tenantContextId);
            JobDetail jobDetail;
            ScheduledJobInfo jobInfo;

            if (scheduler.checkExists(jobKey)) {
                jobDetail = scheduler.getJobDetail(jobKey);
                jobInfo = (ScheduledJobInfo) jobDetail.
                        getJobDataMap().get("scheduledJobInfo");
                jobInfo.setCanceled(true);
                jobInfo.setRecurring(false);
                jobInfo.setNumAttempts(0);
                jobInfo.setNextOccurrenceDate(new Date(0L));
            } else {
                jobDetail = JobBuilder.newJob(RegRenewJob.class).withIdentity(jobKey)
                        .usingJobData("tcId", tenantContextId)
                        .build();

                jobInfo = new ScheduledJobInfo(ScheduledJobType.REG_RENEW.toString(),
                        true, true, new Date(0L), new Date(0L),
                        new Date(0L), null, false, 0);
            }

            jobInfo.setFailed(isFailed);
            // The next time comes from retrySeconds alone, not from the renewal and expiry dates
            // that scheduleRegRenewJob uses.
            updateRetryJob(jobInfo, retrySeconds);

            if (jobInfo.isCanceled() || jobInfo.getNextOccurrenceDate().getTime() == 0L) {
                return;
            }

            long now = Calendar.getInstance().getTimeInMillis();
            long delay = jobInfo.getNextOccurrenceDate().getTime() - now;
            log.debug("delay: " + delay);

            if (delay > 0) {
                Trigger trigger = TriggerBuilder.newTrigger().withIdentity(triggerKey)
                        .startAt(jobInfo.getNextOccurrenceDate()).build();
                jobDetail.getJobDataMap().
                        put("smartAgentRequestHandler", smartAgentRequestHandler);
                jobDetail.getJobDataMap().put("scheduledJobInfo", jobInfo);

                if (scheduler.checkExists(jobKey)) {
                    scheduler.deleteJob(jobKey);
                }
                scheduler.scheduleJob(jobDetail, trigger);
                saveScheduledJobInfo(jobInfo);
                this.eventLogData.clear();
                this.eventLogData.put("retrySeconds", String.valueOf(delay / 1000));
            }
        } catch (SchedulerException e) {
            log.error("SchedulerException in scheduleRegRenewRetryJob:: "
                    + e.getMessage());
        }
        agentStateMachine.smartAgentRequestHandler.persistAgentInfo(testInfo);
    }

    /**
     * Schedules a deregistration retry with the specified
     * retry timer value.
     *
     * @param isFailed
     * @param retrySeconds
     */
    public void scheduleDeregisterRetryJob(boolean isFailed,
                                           int retrySeconds) {

        // Deregistration retries are skipped as well while a reservation is installed.
        if (testInfo != null && (testInfo.getPlrStatus() == ISmartAgentPLR.PLRStatus.UNIVERSAL
                || testInfo.getPlrStatus() == ISmartAgentPLR.PLRStatus.SPECIFIC)) {
            log.debug("ignore scheduleDeregisterRetryJob, reservation installed: "
                    + testInfo.getPlrStatus());
            return;
        }

        try {
            Scheduler scheduler = smartAgentRequestHandler.getScheduler();
            String tenantContextId = smartAgentRequestHandler.getTenantContextId();

            // In this class DEREG_RETRY is used only by this method and stopDeregisterRetryJob.
            JobKey jobKey = new JobKey(ScheduledJobType.DEREG_RETRY.toString(),
                    tenantContextId);
            TriggerKey triggerKey = new TriggerKey(ScheduledJobType.DEREG_RETRY.toString()
                    + "_Trigger", tenantContextId);
            JobDetail jobDetail;
            ScheduledJobInfo jobInfo;

            if (scheduler.checkExists(jobKey)) {
                jobDetail = scheduler.getJobDetail(jobKey);
                jobInfo = (ScheduledJobInfo) jobDetail.
                        getJobDataMap().get("scheduledJobInfo");
                jobInfo.setCanceled(true);
                jobInfo.setRecurring(false);
                jobInfo.setNumAttempts(0);
                jobInfo.setNextOccurrenceDate(new Date(0L));
            } else {
                jobDetail = JobBuilder.newJob(DeregRetryJob.class).withIdentity(jobKey)
                        .usingJobData("tcId", tenantContextId)
                        .build();

                jobInfo = new ScheduledJobInfo(ScheduledJobType.DEREG_RETRY.toString(),
                        true, true, new Date(0L), new Date(0L),
                        new Date(0L), null, false, 0);
            }

            jobInfo.setFailed(isFailed);
            // Timing comes from retrySeconds; isFailed is only recorded on the job info.
            updateRetryJob(jobInfo, retrySeconds);

            if (jobInfo.isCanceled() || jobInfo.getNextOccurrenceDate().getTime() == 0L) {
                return;
            }

            long now = Calendar.getInstance().getTimeInMillis();
            long delay = jobInfo.getNextOccurrenceDate().getTime() - now;
            log.debug("delay: " + delay);

            if (delay > 0) {
                Trigger trigger = TriggerBuilder.newTrigger().withIdentity(triggerKey)
                        .startAt(jobInfo.getNextOccurrenceDate()).build();
                jobDetail.getJobDataMap().
                        put("smartAgentRequestHandler", smartAgentRequestHandler);
                jobDetail.getJobDataMap().put("scheduledJobInfo", jobInfo);

                if (scheduler.checkExists(jobKey)) {
                    scheduler.deleteJob(jobKey);
                }
                scheduler.scheduleJob(jobDetail, trigger);
                saveScheduledJobInfo(jobInfo);
                this.eventLogData.clear();
                this.eventLogData.put("retrySeconds", String.valueOf(delay / 1000));
            }
        } catch (SchedulerException e) {
            log.error("SchedulerException in scheduleDeregisterRetryJob:: "
                    + e.getMessage());
        }
        agentStateMachine.smartAgentRequestHandler.persistAgentInfo(testInfo);
    }

    /**
     * Updates a scheduled job info.
     *
     * @param jobInfo
     * @param retrySeconds
     */
    public void updateRetryJob(ScheduledJobInfo jobInfo, int retrySeconds) {
        // Shared update step for the overloads taking retrySeconds: mark recurring and active,
        // stamp the first run once, then advance the occurrence dates and count the attempt.
        jobInfo.setRecurring(true);
        jobInfo.setCanceled(false);
        // The epoch marks "never run"; a reused job keeps its original initial run.
        if (jobInfo.getInitialRun().getTime() == 0L) {
            jobInfo.setInitialRun(Calendar.getInstance().getTime());
        }

        long nextTime = calculateNextRetryTime(jobInfo, retrySeconds);

        if (nextTime == 0L) {
            jobInfo.setCanceled(true);
        } else {
            // Last occurrence becomes the previous next time; the schedule methods reset next to
            // the epoch beforehand, so on those paths it becomes the initial run.
            if (jobInfo.getNextOccurrenceDate().getTime() != 0L) {
                jobInfo.setLastOccurrenceDate(jobInfo.getNextOccurrenceDate());
            } else {
                jobInfo.setLastOccurrenceDate(jobInfo.getInitialRun());
            }
            jobInfo.setNextOccurrenceDate(new Date(nextTime));
            // The attempt count rises only when a next time was set.
            jobInfo.setNumAttempts(jobInfo.getNumAttempts() + 1);
        }
    }

    /**
     * Calculates next retry time.
     *
     * @param jobInfo
     * @param retrySeconds
     * @return
     */
    public long calculateNextRetryTime(ScheduledJobInfo jobInfo, int retrySeconds) {
        // The job info is not consulted; the result is always the current time plus an offset.
        Calendar next = Calendar.getInstance();
        // A retrySeconds of 0 falls back to 30 seconds; e.g. 45 gives now + 45,000 ms.
        if (retrySeconds == 0) {
            next.add(Calendar.SECOND, 30);
        } else {
            next.add(Calendar.SECOND, retrySeconds);
        }
        return next.getTimeInMillis();
    }

    /**
     * Stops a scheduled job for registration retry.
     *
     */
    public void stopRegisterRetryJob() {
        // Quartz deleteJob also removes the job's triggers and returns false without error when no
        // such job exists, so calling this with nothing scheduled just logs completion.
        String tenantContextId = smartAgentRequestHandler.getTenantContextId();
        JobKey jobKey = new JobKey(ScheduledJobType.REG_RETRY.toString(),
                tenantContextId);
        try {
            smartAgentRequestHandler.getScheduler().deleteJob(jobKey);
        } catch (SchedulerException e) {
            log.error("SchedulerException in stopRegisterRetryJob:: " + e.getMessage());
        }
        log.debug("done stopRegisterRetryJob");
    }

    /**
     * Stops a scheduled job for deregistration retry.
     *
     */
    public void stopDeregisterRetryJob() {
        String tenantContextId = smartAgentRequestHandler.getTenantContextId();
        JobKey jobKey = new JobKey(ScheduledJobType.DEREG_RETRY.toString(),
                tenantContextId);
        try {
            smartAgentRequestHandler.getScheduler().deleteJob(jobKey);
        } catch (SchedulerException e) {
            log.error("SchedulerException in stopDeregisterRetryJob:: " + e.getMessage());
        }
        log.debug("done stopDeregisterRetryJob");
    }

    /**
     * Stops a scheduled job for registration renewal.
     *
     */
    public void stopRegRenewScheduledJob() {
        // Same delete-by-key pattern; this also removes a pending scheduleRegRenewRetryJob run,
        // which shares the key.
        String tenantContextId = smartAgentRequestHandler.getTenantContextId();
        JobKey jobKey = new JobKey(ScheduledJobType.REG_RENEW.toString(),
                tenantContextId);
        try {
            smartAgentRequestHandler.getScheduler().deleteJob(jobKey);
        } catch (SchedulerException e) {
            log.error("SchedulerException in stopRegRenewScheduledJob:: " + e.getMessage());
        }
        log.debug("done stopRegRenewScheduledJob");
    }

    /**
     * Stops a scheduled job for authorization renewal.
     *
     */
    public void stopAuthRenewScheduledJob() {
        // Also removes a pending scheduleAuthRenewRetryJob run, which shares the AUTH_RENEW key.
        String tenantContextId = smartAgentRequestHandler.getTenantContextId();
        JobKey jobKey = new JobKey(ScheduledJobType.AUTH_RENEW.toString(),
                tenantContextId);
        try {
            smartAgentRequestHandler.getScheduler().deleteJob(jobKey);
        } catch (SchedulerException e) {
            log.error("SchedulerException in stopAuthRenewScheduledJob:: " + e.getMessage());
        }
        log.debug("done stopAuthRenewScheduledJob");
    }

    /**
     * Stops a scheduled job for evaluation period expiration.
     *
     */
    public void stopEvalScheduledJob() {
        try {
            String tenantContextId = smartAgentRequestHandler.getTenantContextId();
            JobKey jobKey = new JobKey(ScheduledJobType.EVALUATION.toString(),
                    tenantContextId);
            // Only a pending evaluation job has a trigger to read, so the remaining period is
            // adjusted only then; inEvaluation is cleared either way.
            if (smartAgentRequestHandler.getScheduler().checkExists(jobKey)) {
                TriggerKey triggerKey = new TriggerKey(ScheduledJobType.EVALUATION.toString()
                        + "_Trigger", tenantContextId);
                // Time used in the current interval is the interval length minus the time left
                // until the next firing. Example: if the frequency were 3,600,000 ms and the next
                // fire were 1,000,000 ms away, 2,600,000 ms would be deducted.
                long evalConsumed = Constants.EVAL_CHECK_FREQUENCY - (smartAgentRequestHandler
                        .getScheduler().getTrigger(triggerKey).getNextFireTime().getTime()
                        - System.currentTimeMillis());
                log.debug("evalConsumed: " + evalConsumed);
                long newEval = testInfo.getEvaluationPeriodRemaining() - evalConsumed;
                // Clamped at 0 so the remaining period never goes negative; e.g. 500,000 remaining
                // minus 2,600,000 used stores 0.
                if (newEval < 0) {
                    newEval = 0;
                }
                log.debug("newEval: " + newEval);
                testInfo.setEvaluationPeriodRemaining(newEval);
            }
            testInfo.setInEvaluation(false);

            // The notice job is stopped before the evaluation job is deleted, and its own errors
            // are caught inside it.
            stopEvalNotifyJob();

            // Deletes the evaluation job and its repeating trigger; this method does not persist
            // agent info itself, so the reduced period stays in TestInfo until something else
            // persists it.
            smartAgentRequestHandler.getScheduler().deleteJob(jobKey);
        } catch (SchedulerException e) {
            log.error("SchedulerException in stopEvalScheduledJob: " + e.getMessage());
        }
        log.debug("done stopEvalScheduledJob");
    }

    /**
     * Stops a scheduled job for evaluation expiration notification.
     *
     */
    public void stopEvalNotifyJob() {
        String tenantContextId = smartAgentRequestHandler.getTenantContextId();
        JobKey jobKey = new JobKey(ScheduledJobType.EVAL_NOTIFY.toString(),
                tenantContextId);
        try {
            smartAgentRequestHandler.getScheduler().deleteJob(jobKey);
        } catch (SchedulerException e) {
            log.error("SchedulerException in stopEvalNotifyJob: " + e.getMessage());
        }
        log.debug("done stopEvalNotifyJob");
    }

    /**
     * Stops a scheduled job for RUM report.
     *
     */
    public void stopRumScheduledJob() {
        String tenantContextId = smartAgentRequestHandler.getTenantContextId();
        // Removes the repeating RUM trigger with the job; scheduleRumJob must run again to restart
        // reporting.
        JobKey jobKey = new JobKey(ScheduledJobType.RUM_REPORT.toString(),
                tenantContextId);
        try {
            smartAgentRequestHandler.getScheduler().deleteJob(jobKey);
        } catch (SchedulerException e) {
            log.error("SchedulerException in stopRumScheduledJob:: " + e.getMessage());
        }
        log.debug("done stopRumScheduledJob");
    }

    /**
     * Checks if any entitlement has been consumed.
     *
     * @param entList
     * @return true if any entitlement consumed, false otherwise.
     */
    boolean isEntitlementConsumed(List<Entitlement> entList) {

        // A null list counts as nothing consumed.
        if (entList == null) {
            return false;
        }

        for (Entitlement ent : entList) {
            // Null entries are skipped and the first entitlement with a requested count above 0
            // decides. Example: [null, count 0, count 3] returns true, [count 0] returns false.
            if (ent != null && ent.getRequestedCount() > 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Updates a scheduled job info.
     *
     * @param jobInfo
     */
    public void updateRegisterRetryJob(ScheduledJobInfo jobInfo) {
        // Same update pattern as updateRetryJob, with the time from
        // calculateNextRegisterRetryTime, which never returns 0.
        jobInfo.setRecurring(true);
        jobInfo.setCanceled(false);
        if (jobInfo.getInitialRun().getTime() == 0L) {
            jobInfo.setInitialRun(Calendar.getInstance().getTime());
        }

        long nextTime = calculateNextRegisterRetryTime(jobInfo);

        if (nextTime == 0L) {
            jobInfo.setCanceled(true);
        } else {
            if (jobInfo.getNextOccurrenceDate().getTime() != 0L) {
                jobInfo.setLastOccurrenceDate(jobInfo.getNextOccurrenceDate());
            } else {
                jobInfo.setLastOccurrenceDate(jobInfo.getInitialRun());
            }
            jobInfo.setNextOccurrenceDate(new Date(nextTime));
            jobInfo.setNumAttempts(jobInfo.getNumAttempts() + 1);
        }
    }

    /**
     * Updates a scheduled job to renew authorization.
     *
     * @param jobInfo
     */
    public void updateAuthRenewJob(ScheduledJobInfo jobInfo) {
        jobInfo.setRecurring(true);
        jobInfo.setCanceled(false);
        if (jobInfo.getInitialRun().getTime() == 0) {
            jobInfo.setInitialRun(Calendar.getInstance().getTime());
        }

        // A 0 from calculateNextAuthRenewTime, from an unhandled state on a failed run, marks the
        // job canceled and leaves its next occurrence and attempts unchanged.
        long nextTime = calculateNextAuthRenewTime(jobInfo);

        if (nextTime == 0L) {
            jobInfo.setCanceled(true);
        } else {
            if (jobInfo.getNextOccurrenceDate().getTime() != 0L) {
                jobInfo.setLastOccurrenceDate(jobInfo.getNextOccurrenceDate());
            } else {
                jobInfo.setLastOccurrenceDate(jobInfo.getInitialRun());
            }
            jobInfo.setNextOccurrenceDate(new Date(nextTime));
            jobInfo.setNumAttempts(jobInfo.getNumAttempts() + 1);
        }
    }

    /**
     * Updates a scheduled job to renew registration.
     *
     * @param jobInfo
     */
    public void updateRegRenewJob(ScheduledJobInfo jobInfo) {
        jobInfo.setRecurring(true);
        jobInfo.setCanceled(false);
        if (jobInfo.getInitialRun().getTime() == 0L) {
            jobInfo.setInitialRun(Calendar.getInstance().getTime());
        }

        // A 0 here means the registration expiry has already passed.
        long nextTime = calculateNextRegRenewTime(jobInfo);

        if (nextTime == 0L) {
            jobInfo.setCanceled(true);
        } else {
            if (jobInfo.getNextOccurrenceDate().getTime() != 0L) {
                jobInfo.setLastOccurrenceDate(jobInfo.getNextOccurrenceDate());
            } else {
                jobInfo.setLastOccurrenceDate(jobInfo.getInitialRun());
            }
            jobInfo.setNextOccurrenceDate(new Date(nextTime));
            jobInfo.setNumAttempts(jobInfo.getNumAttempts() + 1);
        }
    }

    /**
     * Updates a scheduled job to perform evaluation period check.
     *
     * @param jobInfo
     */
    public void updateEvalJob(ScheduledJobInfo jobInfo) {
        jobInfo.setRecurring(true);
        jobInfo.setCanceled(false);
        if (jobInfo.getInitialRun().getTime() == 0L) {
            jobInfo.setInitialRun(Calendar.getInstance().getTime());
        }

        // A fixed interval from now; attempts and flags on the job info play no part in the
        // timing.
        long nextTime = Calendar.getInstance().getTimeInMillis() +
                Constants.EVAL_CHECK_FREQUENCY;


        if (nextTime == 0L) {
            jobInfo.setCanceled(true);
        } else {
            if (jobInfo.getNextOccurrenceDate().getTime() != 0L) {
                jobInfo.setLastOccurrenceDate(jobInfo.getNextOccurrenceDate());
            } else {
                jobInfo.setLastOccurrenceDate(jobInfo.getInitialRun());
            }
            jobInfo.setNextOccurrenceDate(new Date(nextTime));
            jobInfo.setNumAttempts(jobInfo.getNumAttempts() + 1);
        }
    }

    /**
     * Updates a scheduled job to perform evaluation notification.
     *
     * @param jobInfo
     * @param type
     */
    public void updateEvalNotifyJob(ScheduledJobInfo jobInfo, int type) {
        jobInfo.setRecurring(true);
        jobInfo.setCanceled(false);
        if (jobInfo.getInitialRun().getTime() == 0L) {
            jobInfo.setInitialRun(Calendar.getInstance().getTime());
        }

        long nextTime = Calendar.getInstance().getTimeInMillis() +
                Constants.EVAL_CHECK_FREQUENCY;

        // Example: type 3 stores now + Constants.EVAL_CHECK_FREQUENCY + 3,600,000 ms; any other
        // type outside 1 to 4 adds nothing beyond the frequency.
        if (type == 1 || type == 4) {
            nextTime += MS_1_WEEK;
        } else if (type == 2) {
            nextTime += MS_1_DAY;
        } else if (type == 3) {
            nextTime += MS_1_HOUR;
        }

        if (nextTime == 0L) {
            jobInfo.setCanceled(true);
        } else {
            if (jobInfo.getNextOccurrenceDate().getTime() != 0L) {
                jobInfo.setLastOccurrenceDate(jobInfo.getNextOccurrenceDate());
            } else {
                jobInfo.setLastOccurrenceDate(jobInfo.getInitialRun());
            }
            jobInfo.setNextOccurrenceDate(new Date(nextTime));
            jobInfo.setNumAttempts(jobInfo.getNumAttempts() + 1);
        }
    }

    /**
     * Updates a scheduled job to perform RUM reporting.
     *
     * @param jobInfo
     */
    public void updateRumJob(ScheduledJobInfo jobInfo) {
        jobInfo.setRecurring(true);
        jobInfo.setCanceled(false);
        if (jobInfo.getInitialRun().getTime() == 0L) {
            jobInfo.setInitialRun(Calendar.getInstance().getTime());
        }

        // RUM_REPORT_INTERVAL is in seconds, hence × 1000, matching the first firing that
        // scheduleRumJob gives the trigger.
        long nextTime = Calendar.getInstance().getTimeInMillis() +
                Constants.RUM_REPORT_INTERVAL * 1000;

        if (nextTime == 0L) {
            jobInfo.setCanceled(true);
        } else {
            if (jobInfo.getNextOccurrenceDate().getTime() != 0L) {
                jobInfo.setLastOccurrenceDate(jobInfo.getNextOccurrenceDate());
            } else {
                jobInfo.setLastOccurrenceDate(jobInfo.getInitialRun());
            }

            jobInfo.setNextOccurrenceDate(new Date(nextTime));
            jobInfo.setNumAttempts(jobInfo.getNumAttempts() + 1);
        }
    }

    /**
     * Calculates next registration retry time.
     *
     * @param jobInfo
     * @return
     */
    public long calculateNextRegisterRetryTime(ScheduledJobInfo jobInfo) {
        Calendar next = Calendar.getInstance();
        // Attempts 0 to 15 give now + 15 minutes and from 16 on now + 1 hour;
        // scheduleRegisterRetryJob resets attempts to 0 before calling, so that path always gets
        // 15 minutes.
        if (jobInfo.getNumAttempts() < 16) {
            next.add(Calendar.MINUTE, 15);
        } else {
            next.add(Calendar.HOUR, 1);
        }
        return next.getTimeInMillis();
    }

    /**
     * Calculates next DLC job polling time.
     *
     * @param jobInfo
     * @return
     */
    public long calculateNextDlcPollTime(ScheduledJobInfo jobInfo) {
        // Reads TestInfo fresh from the handler rather than through the field captured at
        // construction.
        TestInfo testInfo =
                smartAgentRequestHandler.getTechSupportInfo().getTestInfo();
        if (jobInfo.isCanceled()) {
            log.debug("calculateNextDlcPollTime: job is canceled");
            return 0L;
        }

        Calendar next = Calendar.getInstance();
        // A poll that did not fail follows the stored conversion next time when it is set; without
        // it the result is the current moment, which leaves the caller's delay at or below zero.
        if (!jobInfo.isFailed()) {
            log.debug("calculateNextDlcPollTime: regular period");
            Date regularNext = testInfo.getConversionNextTime();
            if (regularNext != null && regularNext.getTime() != 0L) {
                next.setTime(regularNext);
            }
            return next.getTimeInMillis();
        }

        TechSupportInfo.SmartAgentState state = testInfo.getCurrentState();
        log.debug("calculateNextDlcPollTime: current state: " + state);
        // After a failure only an AUTHORIZED agent waits 2 minutes; any other state returns the
        // current moment.
        if (state == TechSupportInfo.SmartAgentState.AUTHORIZED) {
            next.add(Calendar.MINUTE, 2);
        }

        return next.getTimeInMillis();
    }

    /**
     * Calculates next authorization renewal time.
     *
     * @param jobInfo
     * @return
     */
    public long calculateNextAuthRenewTime(ScheduledJobInfo jobInfo) {
        TestInfo testInfo =
                smartAgentRequestHandler.getTechSupportInfo().getTestInfo();
        if (jobInfo.isCanceled()) {
            log.debug("calculateNextAuthRenewTime: job is canceled");
            return 0L;
        }

        Calendar next = Calendar.getInstance();
        // A run that did not fail follows the stored authorization-next time, or returns the
        // current moment when none is stored.
        if (!jobInfo.isFailed()) {
            log.debug("calculateNextAuthRenewTime: regular period");
            Date regularNext = testInfo.getAuthorizationNext();
            if (regularNext != null && regularNext.getTime() != 0L) {
                next.setTime(regularNext);
            }
            return next.getTimeInMillis();
        }

        TechSupportInfo.SmartAgentState state = testInfo.getCurrentState();
        log.debug("calculateNextAuthRenewTime: current state: " + state);
        // After a failure: AUTHORIZED waits 23 hours; OUT_OF_COMPLIANCE waits 15 minutes for
        // attempts 0 to 7 and 4 hours from 8 on; AUTHORIZED_EXPIRED waits 1 hour.
        if (state == TechSupportInfo.SmartAgentState.AUTHORIZED) {
            next.add(Calendar.HOUR, 23);
        } else if (state == TechSupportInfo.SmartAgentState.OUT_OF_COMPLIANCE) {
            if (jobInfo.getNumAttempts() < 8) {
                next.add(Calendar.MINUTE, 15);
            } else {
                next.add(Calendar.HOUR, 4);
            }
        } else if (state == TechSupportInfo.SmartAgentState.AUTHORIZED_EXPIRED) {
            next.add(Calendar.HOUR, 1);
        } else {
            // Any other state yields 0, which updateAuthRenewJob turns into a canceled job.
            next.setTimeInMillis(0L);
        }

        return next.getTimeInMillis();
    }

    /**
     * Calculates next registration renewal time.
     *
     * @param jobInfo
     * @return
     */
    public long calculateNextRegRenewTime(ScheduledJobInfo jobInfo) {
        TestInfo testInfo =
                smartAgentRequestHandler.getTechSupportInfo().getTestInfo();
        if (jobInfo.isCanceled()) {
            log.debug("calculateNextRegRenewTime: job is canceled");
            return 0L;
        }

        Calendar next = Calendar.getInstance();

        // Once past the registration expiry this returns 0 whatever the failure flag, which
        // cancels the renewal.
        if (next.getTime().after(testInfo.getRegistrationExpire())) {
            log.debug("already past the expiration");
            return 0L;
        }

        Date regularNext = testInfo.getRegistrationNextRenew();
        // Example: not failed with renewal due in 3 hours gives that time; a renewal time already
        // passed gives now + 30 seconds; a failed run or no renewal time gives now + 1 hour.
        if (!jobInfo.isFailed() && regularNext != null && regularNext.getTime() != 0L) {
            if (next.getTime().before(regularNext)) {
                log.debug("calculateNextRegRenewTime: regular period");
                next.setTime(regularNext);
            } else {
                next.add(Calendar.SECOND, 30);
            }
        } else {
            log.debug("calculateNextRegRenewTime: every one hour");
            next.add(Calendar.HOUR, 1);
        }

        return next.getTimeInMillis();
    }

    /**
     *
     * @return evalCheckDelay
     */
    public long getEvalCheckDelay() {
        return this.evalCheckDelay;
    }

    /**
     *
     * @param evalCheckDelay
     */
    public void setEvalCheckDelay(long evalCheckDelay) {
        // Affects only triggers built after the call; an evaluation or notice trigger already
        // placed keeps its start time.
        this.evalCheckDelay = evalCheckDelay;
    }

    /**
     * Updates DLC polling job.
     *
     * @param jobInfo
     */
    public void updateDLCPollJob(ScheduledJobInfo jobInfo) {
        // Same update pattern as the other update methods, timed by calculateNextDlcPollTime.
        jobInfo.setRecurring(true);
        jobInfo.setCanceled(false);
        if (jobInfo.getInitialRun().getTime() == 0) {
            jobInfo.setInitialRun(Calendar.getInstance().getTime());
        }

        long nextTime = calculateNextDlcPollTime(jobInfo);

        if (nextTime == 0L) {
            jobInfo.setCanceled(true);
        } else {
            if (jobInfo.getNextOccurrenceDate().getTime() != 0L) {
                jobInfo.setLastOccurrenceDate(jobInfo.getNextOccurrenceDate());
            } else {
                jobInfo.setLastOccurrenceDate(jobInfo.getInitialRun());
            }
            jobInfo.setNextOccurrenceDate(new Date(nextTime));
            jobInfo.setNumAttempts(jobInfo.getNumAttempts() + 1);
        }
    }

    /**
     * Schedule a job to poll for DLC based on the poll id.
     *
     * @param pollId
     * @param forcePoll
     * @param conversionFailed
     */
    public void scheduleDLCPollJob(long pollId, boolean forcePoll, boolean conversionFailed) {

        SmartAgentConversionStatus conversionStatus = testInfo.getConversionStatus();
        // Polling is scheduled only while the conversion status is SmartAgentConversionPolling;
        // any other status returns without logging.
        if (SmartAgentConversionStatus.SmartAgentConversionPolling.equals(conversionStatus)) {
            try {
                Scheduler scheduler = smartAgentRequestHandler.getScheduler();
                String tenantContextId = smartAgentRequestHandler.getTenantContextId();
                JobKey jobKey = new JobKey(ScheduledJobType.DLC_POLL.toString(),
                        tenantContextId);
                TriggerKey triggerKey = new TriggerKey(ScheduledJobType.DLC_POLL.toString() +
                        "_Trigger", tenantContextId);

                JobDetail jobDetail;
                ScheduledJobInfo jobInfo;

                if (scheduler.checkExists(jobKey)) {
                    jobDetail = scheduler.getJobDetail(jobKey);
                    jobInfo = (ScheduledJobInfo) jobDetail.
                            getJobDataMap().get("scheduledJobInfo");
                    jobInfo.setCanceled(true);
                    jobInfo.setRecurring(false);
                    jobInfo.setNumAttempts(0);
                    jobInfo.setNextOccurrenceDate(new Date(0L));
                } else {
                    jobDetail = JobBuilder.newJob(DLCPollJob.class).withIdentity(jobKey)
                            .usingJobData("tcId", tenantContextId)
                            .build();

                    jobInfo = new ScheduledJobInfo(ScheduledJobType.DLC_POLL.toString(),
                            true, false, new Date(0L), new Date(0L),
                            new Date(0L), null, false, 0);
                }

                // conversionFailed selects the failure timing in calculateNextDlcPollTime.
                jobInfo.setFailed(conversionFailed);
                updateDLCPollJob(jobInfo);

                // There is no canceled check here; a next time at or before now simply fails the
                // delay test.
                long now = Calendar.getInstance().getTimeInMillis();
                long delay = jobInfo.getNextOccurrenceDate().getTime() - now;

                if (delay > 0) {
                    Trigger trigger = TriggerBuilder.newTrigger().withIdentity(triggerKey)
                            .startAt(jobInfo.getNextOccurrenceDate()).build();
                    jobDetail.getJobDataMap().
                            put("smartAgentRequestHandler", smartAgentRequestHandler);
                    jobDetail.getJobDataMap().put("scheduledJobInfo", jobInfo);
                    // The poll id and force flag are stored with the job so the poll run has them.
                    jobDetail.getJobDataMap().put("pollId", pollId);
                    jobDetail.getJobDataMap().put("forcePoll", forcePoll);
                    if (scheduler.checkExists(jobKey)) {
                        scheduler.deleteJob(jobKey);
                    }
                    // Unlike most schedule methods, this one neither saves the job info to the
                    // data store nor persists agent info.
                    scheduler.scheduleJob(jobDetail, trigger);
                }
            } catch (SchedulerException e) {
                log.error("SchedulerException in scheduleDLCPollJob:: " + e.getMessage());
            }
        }
    }

    /**
     * Schedule a job for DLC retry based on the force parameter.
     *
     * @param forceRetry
     */
    public void scheduleDLCRetryJob(boolean forceRetry) {

        try {
            Scheduler scheduler = smartAgentRequestHandler.getScheduler();
            String tenantContextId = smartAgentRequestHandler.getTenantContextId();
            JobKey jobKey = new JobKey(ScheduledJobType.DLC_RETRY.toString(),
                    tenantContextId);
            TriggerKey triggerKey = new TriggerKey(ScheduledJobType.DLC_RETRY.toString() +
                    "_Trigger", tenantContextId);

            // An existing retry job is left alone unless forceRetry is set; when rescheduling, a
            // new JobDetail and job info replace it, so attempts restart at 0.
            if (!scheduler.checkExists(jobKey) || forceRetry) {
                final JobDetail jobDetail = JobBuilder.newJob(DLCRetryJob.class).withIdentity(jobKey)
                        .usingJobData("tcId", tenantContextId)
                        .build();

                final ScheduledJobInfo jobInfo = new ScheduledJobInfo(ScheduledJobType.DLC_RETRY.toString(),
                        true, false, new Date(0L), new Date(0L),
                        new Date(0L), null, false, 0);

                // Takes the stored conversion next time if set, else now + 15 minutes, since this
                // job info always starts at 0 attempts.
                updateDLCRetryJob(jobInfo);

                long now = Calendar.getInstance().getTimeInMillis();
                long delay = jobInfo.getNextOccurrenceDate().getTime() - now;

                if (delay > 0) {
                    final Trigger trigger = TriggerBuilder.newTrigger().withIdentity(triggerKey)
                            .startAt(jobInfo.getNextOccurrenceDate()).build();
                    jobDetail.getJobDataMap().
                            put("smartAgentRequestHandler", smartAgentRequestHandler);
                    jobDetail.getJobDataMap().put("scheduledJobInfo", jobInfo);
                    if (scheduler.checkExists(jobKey)) {
                        scheduler.deleteJob(jobKey);
                    }
                    scheduler.scheduleJob(jobDetail, trigger);
                    // A SAEVT_CONVERT_RETRY event with no extra data is logged only when a trigger
                    // was placed.
                    eventLogManager.saveEventLog(SmartAgentEventLog.SAEVT_CONVERT_RETRY, null,
                            smartAgentRequestHandler.getTenantContextId());
                    this.eventLogData.clear();
                    this.eventLogData.put("retrySeconds", String.valueOf(delay / 1000));
                }
            }
        } catch (SchedulerException e) {
            log.error("SchedulerException in scheduleDLCRetryJob:: " + e.getMessage());
        }
    }

    /**
     * Same update steps as updateRetryJob, with calculateNextDLCRetryTime as the time source.
     */
    private void updateDLCRetryJob(ScheduledJobInfo jobInfo) {
        jobInfo.setRecurring(true);
        jobInfo.setCanceled(false);
        if (jobInfo.getInitialRun().getTime() == 0) {
            jobInfo.setInitialRun(Calendar.getInstance().getTime());
        }

        long nextTime = calculateNextDLCRetryTime(jobInfo);

        if (nextTime == 0L) {
            jobInfo.setCanceled(true);
        } else {
            if (jobInfo.getNextOccurrenceDate().getTime() != 0L) {
                jobInfo.setLastOccurrenceDate(jobInfo.getNextOccurrenceDate());
            } else {
                jobInfo.setLastOccurrenceDate(jobInfo.getInitialRun());
            }
            jobInfo.setNextOccurrenceDate(new Date(nextTime));
            jobInfo.setNumAttempts(jobInfo.getNumAttempts() + 1);
        }
    }

    /**
     * Delete a DLC job based on the polling job key.
     *
     */
    public void stopDLCPollJob() {
        JobKey jobKey = new JobKey(ScheduledJobType.DLC_POLL.toString(),
                smartAgentRequestHandler.getTenantContextId());
        try {
            smartAgentRequestHandler.getScheduler().deleteJob(jobKey);
        } catch (SchedulerException e) {
            log.error("SchedulerException in stopDLCPollJob:: " + e.getMessage());
        }
        log.debug("done stopDLCPollJob");
    }

    /**
     * Calculates next retry time: the stored conversion next time if set,
     * otherwise a locally calculated time.
     *
     * @param jobInfo
     * @return
     */
    public long calculateNextDLCRetryTime(ScheduledJobInfo jobInfo) {
        // A stored conversion next time other than the epoch is returned as is, even when it
        // already lies in the past, in which case the caller's delay check schedules nothing.
        if (testInfo.getConversionNextTime().getTime() != 0L) {
            return testInfo.getConversionNextTime().getTime();
        }

        // local next conversion time
        Calendar next = Calendar.getInstance();
        // Local fallback: 15 minutes for attempts 0 to 15, 1 hour from 16 on.
        if (jobInfo.getNumAttempts() < 16) {
            next.add(Calendar.MINUTE, 15);
        } else {
            next.add(Calendar.HOUR, 1);
        }

        return next.getTimeInMillis();
    }

    /**
     * Delete a DLC job based on retry job key.
     *
     */
    public void stopDLCRetryJob() {
        JobKey jobKey = new JobKey(ScheduledJobType.DLC_RETRY.toString(),
                smartAgentRequestHandler.getTenantContextId());
        try {
            smartAgentRequestHandler.getScheduler().deleteJob(jobKey);
        } catch (SchedulerException e) {
            log.error("SchedulerException in stopDLCRetryJob:: " + e.getMessage());
        }
        log.debug("done stopDLCRetryJob");
    }

    /**
     * Convenience method to delete all DLC jobs.
     *
     */
    public void stopAllDLCJobs() {
        // Deletes the poll, retry and poll-retry DLC jobs; each logs its own scheduler error
        // without stopping the others.
        stopDLCPollJob();
        stopDLCRetryJob();
        stopDLCPollRetryJob();
    }

    /**
     * Method to schedule a poll retry job given the poll job id.
     *
     * @param pollId
     */
    public void scheduleDLCPollRetryJob(long pollId) {

        try {
            Scheduler scheduler = smartAgentRequestHandler.getScheduler();
            String tenantContextId = smartAgentRequestHandler.getTenantContextId();

            JobKey jobKey = new JobKey(ScheduledJobType.DLC_POLL_RETRY.toString(), tenantContextId);
            TriggerKey triggerKey = new TriggerKey(ScheduledJobType.DLC_POLL_RETRY.toString()
                    + "_Trigger", tenantContextId);
            JobDetail jobDetail;
            ScheduledJobInfo jobInfo;

            // Reuse-and-reset as in scheduleRegisterRetryJob, so the attempt count is 0 and the
            // 15-minute step applies.
            if (scheduler.checkExists(jobKey)) {
                jobDetail = scheduler.getJobDetail(jobKey);
                jobInfo = (ScheduledJobInfo) jobDetail.
                        getJobDataMap().get("scheduledJobInfo");
                jobInfo.setCanceled(true);
                jobInfo.setRecurring(false);
                jobInfo.setNumAttempts(0);
                jobInfo.setNextOccurrenceDate(new Date(0L));
            } else {
                jobDetail = JobBuilder.newJob(DLCPollRetryJob.class).withIdentity(jobKey)
                        .usingJobData("tcId", tenantContextId)
                        .build();

                jobInfo = new ScheduledJobInfo(ScheduledJobType.DLC_POLL_RETRY.toString(),
                        true, true, new Date(0L), new Date(0L), new Date(0L),
                        null, false, 0);
            }

            updateDLCPollRetryJob(jobInfo);

            // The attempt-based calculation never returns 0, so this return is reached only if the
            // next time stays at the epoch.
            if (jobInfo.isCanceled() || jobInfo.getNextOccurrenceDate().getTime() == 0L) {
                return;
            }

            long now = Calendar.getInstance().getTimeInMillis();
            long delay = jobInfo.getNextOccurrenceDate().getTime() - now;
            log.debug("scheduleDLCPollRetryJob delay: " + delay);

            if (delay > 0) {
                Trigger trigger = TriggerBuilder.newTrigger().withIdentity(triggerKey)
                        .startAt(jobInfo.getNextOccurrenceDate()).build();

                jobDetail.getJobDataMap().
                        put("smartAgentRequestHandler", smartAgentRequestHandler);
                jobDetail.getJobDataMap().put("scheduledJobInfo", jobInfo);
                // Only the poll id is passed; this job gets no force flag.
                jobDetail.getJobDataMap().put("pollId", pollId);

                if (scheduler.checkExists(jobKey)) {
                    scheduler.deleteJob(jobKey);
                }
                scheduler.scheduleJob(jobDetail, trigger);
                saveScheduledJobInfo(jobInfo);
                this.eventLogData.clear();
                this.eventLogData.put("retrySeconds", String.valueOf(delay / 1000));
            }
        } catch (SchedulerException e) {
            log.error("SchedulerException in scheduleDLCPollRetryJob:: "
                    + e.getMessage());
        }
        agentStateMachine.smartAgentRequestHandler.persistAgentInfo(testInfo);
    }

    /**
     * Same update pattern, timed by calculateNextDLCPollRetryTime.
     */
    private void updateDLCPollRetryJob(ScheduledJobInfo jobInfo) {
        jobInfo.setRecurring(true);
        jobInfo.setCanceled(false);
        if (jobInfo.getInitialRun().getTime() == 0) {
            jobInfo.setInitialRun(Calendar.getInstance().getTime());
        }

        long nextTime = calculateNextDLCPollRetryTime(jobInfo);

        if (nextTime == 0L) {
            jobInfo.setCanceled(true);
        } else {
            if (jobInfo.getNextOccurrenceDate().getTime() != 0L) {
                jobInfo.setLastOccurrenceDate(jobInfo.getNextOccurrenceDate());
            } else {
                jobInfo.setLastOccurrenceDate(jobInfo.getInitialRun());
            }
            jobInfo.setNextOccurrenceDate(new Date(nextTime));
            jobInfo.setNumAttempts(jobInfo.getNumAttempts() + 1);
        }
    }

    /**
     * Same 15-minute and 1-hour steps split at 16 attempts as the registration retry, kept
     * separate for the DLC poll retry.
     */
    private long calculateNextDLCPollRetryTime(ScheduledJobInfo jobInfo) {
        Calendar next = Calendar.getInstance();
        if (jobInfo.getNumAttempts() < 16) {
            next.add(Calendar.MINUTE, 15);
        } else {
            next.add(Calendar.HOUR, 1);
        }
        return next.getTimeInMillis();
    }

    /**
     * Delete a DLC poll retry job based on the key.
     *
     */
    public void stopDLCPollRetryJob() {
        JobKey jobKey = new JobKey(ScheduledJobType.DLC_POLL_RETRY.toString(),
                smartAgentRequestHandler.getTenantContextId());
        try {
            smartAgentRequestHandler.getScheduler().deleteJob(jobKey);
        } catch (SchedulerException e) {
            log.error("SchedulerException in stopDLCPollRetryJob:: " + e.getMessage());
        }
        log.debug("done stopDLCPollRetryJob");
    }

    /**
     * Generic scheduler for export authorization/key return retry and poll jobs.
     *
     * @param scheduledJobType
     * @param messageParam
     */
    public void scheduleRetryJob(ScheduledJobType scheduledJobType, MessageParam messageParam) {
        log.debug("Scheduling RetryJob: " + scheduledJobType);

        try {
            Scheduler scheduler = smartAgentRequestHandler.getScheduler();
            String tenantContextId = smartAgentRequestHandler.getTenantContextId();
            String jobName = scheduledJobType.toString();

            // Poll types get the poll id in the job name so each poll has its own job; retry types
            // use the bare type name, so there is one export authorization retry and one key
            // return retry per tenant. The cast requires a PollMessageParam for the poll types.
            switch (scheduledJobType) {
                case EXPORT_AUTH_POLL:
                case EXPORT_KEY_RETURN_POLL:
                    PollMessageParam pollMessageParam = (PollMessageParam) messageParam;
                    jobName = jobName + "_" + pollMessageParam.getPollId();
                    break;
                default:
                    break;
            }
            JobKey jobKey = new JobKey(jobName, tenantContextId);
            TriggerKey triggerKey = new TriggerKey(jobName + "_Trigger", tenantContextId);
            JobDetail jobDetail = null;
            ScheduledJobInfo jobInfo;

            if (scheduler.checkExists(jobKey)) {
                jobDetail = scheduler.getJobDetail(jobKey);
                jobInfo = (ScheduledJobInfo) jobDetail.
                        getJobDataMap().get("scheduledJobInfo");
                jobInfo.setCanceled(true);
                jobInfo.setRecurring(false);
                jobInfo.setNumAttempts(0);
                jobInfo.setNextOccurrenceDate(new Date(0L));
            } else {
                // The job class follows the type: SmartAgentPollJob for the two poll types,
                // ExportAuthorizationRetryJob for the two retry types.
                Class jobClass = null;
                switch (scheduledJobType) {
                    case EXPORT_AUTH_POLL:
                    case EXPORT_KEY_RETURN_POLL:
                        jobClass = SmartAgentPollJob.class;
                        break;
                    case EXPORT_AUTH_RETRY:
                    case EXPORT_KEY_RETURN_RETRY:
                        jobClass = ExportAuthorizationRetryJob.class;
                        break;
                    default:
                        break;
                }

                jobDetail = JobBuilder.newJob(jobClass).withIdentity(jobKey)
                        .usingJobData("tcId", tenantContextId)
                        .build();

                // The job info name is the bare type without the poll id; calculateNextRetryTime
                // matches on it to record the export next times.
                jobInfo = new ScheduledJobInfo(scheduledJobType.toString(),
                        false, true, new Date(0L), new Date(0L),
                        new Date(0L), null, false, 0);
            }

            // Calls the private one-argument updateRetryJob, not the public overload that takes
            // retrySeconds.
            updateRetryJob(jobInfo);

            long now = Calendar.getInstance().getTimeInMillis();
            long delay = jobInfo.getNextOccurrenceDate().getTime() - now;

            if (delay > 0) {
                Trigger trigger = TriggerBuilder.newTrigger().withIdentity(triggerKey)
                        .startAt(jobInfo.getNextOccurrenceDate()).build();

                jobDetail.getJobDataMap().
                        put("smartAgentRequestHandler", smartAgentRequestHandler);
                jobDetail.getJobDataMap().put("scheduledJobInfo", jobInfo);
                // The whole message parameter is stored with the job, not just an id.
                jobDetail.getJobDataMap().put("messageParam", messageParam);

                if (scheduler.checkExists(jobKey)) {
                    scheduler.deleteJob(jobKey);
                }

                scheduler.scheduleJob(jobDetail, trigger);
                saveScheduledJobInfo(jobInfo);
            }
        } catch (SchedulerException e) {
            log.error("SchedulerException in scheduleRegisterRetryJob:: " + e.getMessage());
        }
        agentStateMachine.smartAgentRequestHandler.persistAgentInfo(testInfo);
        log.debug("done scheduleRetryJob:- scheduledJobType: " + scheduledJobType);
    }

    /**
     * Same update pattern as the public overload, but the time comes from the attempt-based
     * calculateNextRetryTime(ScheduledJobInfo).
     */
    private void updateRetryJob(ScheduledJobInfo jobInfo) {
        jobInfo.setRecurring(true);
        jobInfo.setCanceled(false);
        if (jobInfo.getInitialRun().getTime() == 0L) {
            jobInfo.setInitialRun(Calendar.getInstance().getTime());
        }

        long nextTime = calculateNextRetryTime(jobInfo);

        if (nextTime == 0L) {
            jobInfo.setCanceled(true);
        } else {
            if (jobInfo.getNextOccurrenceDate().getTime() != 0L) {
                jobInfo.setLastOccurrenceDate(jobInfo.getNextOccurrenceDate());
            } else {
                jobInfo.setLastOccurrenceDate(jobInfo.getInitialRun());
            }
            jobInfo.setNextOccurrenceDate(new Date(nextTime));
            jobInfo.setNumAttempts(jobInfo.getNumAttempts() + 1);
        }
    }

    /**
     * Calculates next retry time and records it for export retry jobs.
     *
     * @param jobInfo
     * @return
     */
    public long calculateNextRetryTime(ScheduledJobInfo jobInfo) {
        Calendar next = Calendar.getInstance();
        // Attempts 0 to 15 give now + 15 minutes, 16 and above now + 1 hour; scheduleRetryJob
        // resets reused job info to 0 attempts first.
        if (jobInfo.getNumAttempts() < 16) {
            next.add(Calendar.MINUTE, 15);
        } else {
            next.add(Calendar.HOUR, 1);
        }
        // Side effect: for EXPORT_AUTH_RETRY and EXPORT_KEY_RETURN_RETRY the computed time is also
        // written into TestInfo as the request or return next time, which
        // stopExportAuthorizationRetryJob resets to the epoch; poll types record nothing.
        if (jobInfo.getJobName().equals(ScheduledJobType.EXPORT_AUTH_RETRY.toString())) {
            testInfo.setExportAuthRequestNext(next.getTime());
        } else if (jobInfo.getJobName().equals(ScheduledJobType.EXPORT_KEY_RETURN_RETRY.toString())) {
            testInfo.setExportAuthReturnNext(next.getTime());
        }
        return next.getTimeInMillis();
    }

    /**
     * Schedule a poll job based on the PollMessageParam.
     *
     * @param pollMessageParam
     */
    public void schedulePollJob(PollMessageParam pollMessageParam) {
        long pollId = pollMessageParam.getPollId();
        String originalRequestType = pollMessageParam.getOriginalRequestType();
        log.debug("Scheduling PollJob...requestType: " + originalRequestType + ", poll id: " + pollId);

        // Maps the request type to EXPORT_AUTH_POLL or EXPORT_KEY_RETURN_POLL, ignoring case.
        ScheduledJobType scheduledJobType = getPollScheduledJobType(originalRequestType);

        try {
            Scheduler scheduler = smartAgentRequestHandler.getScheduler();
            String tenantContextId = smartAgentRequestHandler.getTenantContextId();
            // The job name is the type plus the poll id, e.g. EXPORT_KEY_RETURN_POLL_7, the same
            // name stopPollJob builds.
            String jobName = scheduledJobType.toString() + "_" + pollId;
            JobKey jobKey = new JobKey(jobName, tenantContextId);
            TriggerKey triggerKey = new TriggerKey(jobName + "_Trigger", tenantContextId);
            JobDetail jobDetail;
            ScheduledJobInfo jobInfo;

            if (scheduler.checkExists(jobKey)) {
                jobDetail = scheduler.getJobDetail(jobKey);
                jobInfo = (ScheduledJobInfo) jobDetail.
                        getJobDataMap().get("scheduledJobInfo");
                jobInfo.setCanceled(true);
                jobInfo.setRecurring(false);
                jobInfo.setNumAttempts(0);
                jobInfo.setNextOccurrenceDate(new Date(0L));
            } else {
                jobDetail = JobBuilder.newJob(SmartAgentPollJob.class)
                        .withIdentity(jobKey)
                        .usingJobData("tcId", tenantContextId)
                        .build();

                jobInfo = new ScheduledJobInfo(scheduledJobType.toString(),
                        false, true, new Date(0L), new Date(0L),
                        new Date(0L), null, false, 0);
            }

            // The next time comes from the poll parameters stored in TestInfo under pollId; with
            // no entry the job is canceled, its next occurrence stays at the epoch and the
            // negative delay below schedules nothing.
            updatePollJob(pollId, jobInfo);

            long now = Calendar.getInstance().getTimeInMillis();
            long delay = jobInfo.getNextOccurrenceDate().getTime() - now;

            if (delay > 0) {
                Trigger trigger = TriggerBuilder.newTrigger().withIdentity(triggerKey)
                        .startAt(jobInfo.getNextOccurrenceDate()).build();

                jobDetail.getJobDataMap().
                        put("smartAgentRequestHandler", smartAgentRequestHandler);
                jobDetail.getJobDataMap().put("scheduledJobInfo", jobInfo);
                jobDetail.getJobDataMap().put("messageParam", pollMessageParam);

                if (scheduler.checkExists(jobKey)) {
                    scheduler.deleteJob(jobKey);
                }

                scheduler.scheduleJob(jobDetail, trigger);
                saveScheduledJobInfo(jobInfo);
            }
        } catch (SchedulerException e) {
            log.error("SchedulerException in schedulePollJob:: " + e.getMessage());
        }
        // There is no persistAgentInfo call here, unlike scheduleRetryJob.
        log.debug("done schedulePollJob:- scheduledJobType: " + scheduledJobType);
    }

    /**
     *
     * @param originalRequestType
     * @return
     */
    public ScheduledJobType getPollScheduledJobType(String originalRequestType) {
        // Returns null for any request type other than the two names.
        ScheduledJobType scheduledJobType = null;
        if ("EXPORT_AUTH".equalsIgnoreCase(originalRequestType)) {
            scheduledJobType = ScheduledJobType.EXPORT_AUTH_POLL;
        } else if ("EXPORT_KEY_RETURN".equalsIgnoreCase(originalRequestType)) {
            scheduledJobType = ScheduledJobType.EXPORT_KEY_RETURN_POLL;
        }
        return scheduledJobType;
    }

    /**
     * Delete a poll job based on the key.
     *
     * @param pollId
     * @param originalRequestType
     */
    public void stopPollJob(long pollId, String originalRequestType) {
        String tenantContextId = smartAgentRequestHandler.getTenantContextId();
        ScheduledJobType scheduledJobType = getPollScheduledJobType(originalRequestType);
        // Builds the same name as schedulePollJob, so the job for that poll id and request type is
        // the one deleted.
        String jobName = scheduledJobType.toString() + "_" + pollId;
        JobKey jobKey = new JobKey(jobName, tenantContextId);
        try {
            smartAgentRequestHandler.getScheduler().deleteJob(jobKey);
        } catch (SchedulerException e) {
            log.error("SchedulerException in stopPollJob: " + e.getMessage());
        }
        log.debug("done stopPollJob: " + jobName);
    }

    /**
     * Update a poll job's info.
     *
     * @param pollId
     * @param jobInfo
     */
    public void updatePollJob(long pollId, ScheduledJobInfo jobInfo) {
        jobInfo.setRecurring(true);
        jobInfo.setCanceled(false);
        if (jobInfo.getInitialRun().getTime() == 0) {
            jobInfo.setInitialRun(Calendar.getInstance().getTime());
        }

        // Timing comes only from the stored PollMessageParam; attempts and the failure flag play
        // no part.
        PollMessageParam pollMessageParam = testInfo.getPollParamMap().get(pollId);
        long nextTime = pollMessageParam != null
                ? pollMessageParam.getPollNextTime().getTime() : 0L;

        if (nextTime == 0L) {
            jobInfo.setCanceled(true);
        } else {
            if (jobInfo.getNextOccurrenceDate().getTime() != 0L) {
                jobInfo.setLastOccurrenceDate(jobInfo.getNextOccurrenceDate());
            } else {
                jobInfo.setLastOccurrenceDate(jobInfo.getInitialRun());
            }
            jobInfo.setNextOccurrenceDate(new Date(nextTime));
            jobInfo.setNumAttempts(jobInfo.getNumAttempts() + 1);
        }
    }

    /**
     * Stops the export authorization retry jobs; fails if none is in progress.
     *
     * @throws SmartAgentException
     */
    public void stopExportAuthorizationRetry() throws SmartAgentException {
        String tenantContextId = smartAgentRequestHandler.getTenantContextId();
        JobKey reqJobKey = new JobKey(ScheduledJobType.EXPORT_AUTH_RETRY.toString(),
                tenantContextId);
        JobKey retJobKey = new JobKey(ScheduledJobType.EXPORT_KEY_RETURN_RETRY.toString(),
                tenantContextId);
        Scheduler scheduler = smartAgentRequestHandler.getScheduler();
        try {
            // Either retry job counts as an operation in progress; with neither, the caller gets
            // ErrorNoOperation.
            if (scheduler.checkExists(reqJobKey)
                    || scheduler.checkExists(retJobKey)) {
                stopExportAuthorizationRetryJob();
                log.debug("Operation canceled.");
            } else {
                log.error("Error: no operation in progress.");
                throw new SmartAgentException(SmartAgentStatusCode.ErrorNoOperation);
            }
        } catch (SchedulerException e) {
            log.error("SchedulerException in stopExportAuthorizationRetryJob: "
                    + e.getMessage());
            // A scheduler failure from the existence checks or the deletion is reported as
            // ErrorCancelExportRetryFailed.
            throw new SmartAgentException(SmartAgentStatusCode.ErrorCancelExportRetryFailed);
        }
    }

    /**
     * Stops Export Authorization retry jobs.
     *
     */
    public void stopExportAuthorizationRetryJob() throws SchedulerException {
        String tenantContextId = smartAgentRequestHandler.getTenantContextId();
        JobKey jobKey = new JobKey(ScheduledJobType.EXPORT_AUTH_RETRY.toString(),
                tenantContextId);
        // Both deletions run before the TestInfo changes; if the first throws, the second job and
        // the resets are not reached.
        smartAgentRequestHandler.getScheduler().deleteJob(jobKey);
        jobKey = new JobKey(ScheduledJobType.EXPORT_KEY_RETURN_RETRY.toString(),
                tenantContextId);
        smartAgentRequestHandler.getScheduler().deleteJob(jobKey);

        // Epoch dates mark that no export request or return retry is pending.
        testInfo.setExportAuthRequestNext(new Date(0L));
        testInfo.setExportAuthReturnNext(new Date(0L));
        // The return-keys-in-process map is cleared through the handler's current TestInfo, then
        // the field's TestInfo is persisted.
        agentStateMachine.smartAgentRequestHandler.getTechSupportInfo().getTestInfo().
                getReturnKeysInProcessMap().clear();
        agentStateMachine.smartAgentRequestHandler.persistAgentInfo(testInfo);
    }

    /**
     * Stops all poll jobs.
     *
     */
    public void stopAllPollJob() {
        // Iterates the stored poll parameters, not the scheduler, so a poll job without a map
        // entry is not stopped here; the map itself is left as it is.
        for (Map.Entry<Long, PollMessageParam> entry : testInfo.getPollParamMap().entrySet()) {
            PollMessageParam pollMessageParam = entry.getValue();
            stopPollJob(entry.getKey(), pollMessageParam.getOriginalRequestType());
        }
    }

    /**
     * Saves ScheduledJobInfo to db.
     *
     * @param jobInfo
     */
    public void saveScheduledJobInfo(ScheduledJobInfo jobInfo) {
        DataStoreManager dsManager = smartAgentRequestHandler.getDSManager();
        // Only multi-tenant agents with a data store plugin save job info; other agents skip this
        // step.
        if (smartAgentRequestHandler.isMultiTenantAgent() && dsManager.getDSPlugin() != null) {
            try {
                log.debug("Calling saveSchedulerInfo: " + jobInfo.getJobName());
                dsManager.saveSchedulerInfo(jobInfo, smartAgentRequestHandler.getTenantContextId());
            } catch (Exception e) {
                log.error("Error: saveSchedulerInfoToDb: " + e.getMessage());
                smartAgentRequestHandler.sendSyslog(SyslogCode.DB_OPERATION_FAILURE, e.getMessage());
            }
        }
    }
}
