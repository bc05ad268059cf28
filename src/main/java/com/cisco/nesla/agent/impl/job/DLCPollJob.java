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
 * DLC poll scheduled job
 *
 */
public class DLCPollJob implements Job {

    protected static final Logger log = LoggerFactory.getLogger(DLCPollJob.class.getName());
    private SmartAgentRequestHandler smartAgentRequestHandler;
    private long pollId;
    private ScheduledJobInfo scheduledJobInfo;

    @Override
    public void execute(JobExecutionContext context) throws JobExecutionException {
        log.debug("run DLC poll job ...");

        JobDataMap data = context.getJobDetail().getJobDataMap();
        smartAgentRequestHandler = (SmartAgentRequestHandler) data.get("smartAgentRequestHandler");
        // Unboxing needs a Long under "pollId". An Integer throws ClassCastException and a missing
        // entry throws NullPointerException.
        pollId = (Long) data.get("pollId");
        scheduledJobInfo = (ScheduledJobInfo) data.get("scheduledJobInfo");

        // Zero marks a job that has never run, so only the first execution records its start time.
        if (scheduledJobInfo.getInitialRun().getTime() == 0) {
            scheduledJobInfo.setInitialRun(Calendar.getInstance().getTime());
        }

        try {
            smartAgentRequestHandler.dlcPOLL(pollId);
        } catch (SmartAgentException e) {
            // Failures are logged and not rethrown, so Quartz records a normal completion. The poll
            // retry job takes over; it ends its chain on a failure that is not a communication one.
            log.error("failed to run dlc poll task: " + e.getMessage());
            smartAgentRequestHandler.getStateMachine().getScheduledJobManager().scheduleDLCPollRetryJob(pollId);
        }
    }
}
