/*
 * Runs the handler's DLC retry step as a Quartz job. It pulls the handler and the job's
 * ScheduledJobInfo from the job data map and stamps the first run time before calling dlcRetry.
 */
package com.cisco.nesla.agent.impl.job;

import com.cisco.nesla.agent.SmartAgentException;
import com.cisco.nesla.agent.impl.SmartAgentRequestHandler;

import java.util.Calendar;

import org.quartz.Job;
import org.quartz.JobDataMap;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * DLC retry scheduled job
 *
 */
public class DLCRetryJob implements Job {

    protected static final Logger log = LoggerFactory.getLogger(DLCRetryJob.class.getName());
    private SmartAgentRequestHandler smartAgentRequestHandler;
    private ScheduledJobInfo scheduledJobInfo;

    @Override
    public void execute(JobExecutionContext context) throws JobExecutionException {
        log.debug("run DLC retry job ...");

        JobDataMap data = context.getJobDetail().getJobDataMap();
        smartAgentRequestHandler = (SmartAgentRequestHandler) data.get("smartAgentRequestHandler");
        scheduledJobInfo = (ScheduledJobInfo) data.get("scheduledJobInfo");

        // A zero initial-run time means the job has not run yet, and only then is the time set, so
        // later runs keep the first timestamp.
        if (scheduledJobInfo.getInitialRun().getTime() == 0) {
            scheduledJobInfo.setInitialRun(Calendar.getInstance().getTime());
        }

        try {
            smartAgentRequestHandler.dlcRetry();
        } catch (SmartAgentException e) {
            // Exceptions are logged and swallowed, so Quartz records a normal completion.
            log.error("failed to run renewAuth in AuthTimerTask: " + e.getMessage());
        }
    }
}
