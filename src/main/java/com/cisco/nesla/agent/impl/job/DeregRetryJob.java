/*
 * Retries deregistration as a Quartz job by taking the request handler from the job data map and
 * calling deregister on it.
 */
package com.cisco.nesla.agent.impl.job;

import com.cisco.nesla.agent.SmartAgentException;
import com.cisco.nesla.agent.impl.SmartAgentRequestHandler;

import org.quartz.Job;
import org.quartz.JobDataMap;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Deregistration scheduled job
 *
 */
public class DeregRetryJob implements Job {

    protected static final Logger log = LoggerFactory.getLogger(DeregRetryJob.class.getName());
    private SmartAgentRequestHandler smartAgentRequestHandler;

    @Override
    public void execute(JobExecutionContext context) throws JobExecutionException {
        log.debug("run dereg retry job ...");
        
        JobDataMap data = context.getJobDetail().getJobDataMap();
        // The handler must be stored under the key smartAgentRequestHandler, because a missing
        // entry leaves it null and the deregister call then throws NullPointerException.
        smartAgentRequestHandler = (SmartAgentRequestHandler) data.get("smartAgentRequestHandler");
        
        try {
            smartAgentRequestHandler.deregister();
        } catch (SmartAgentException e) {
            // A SmartAgentException is logged and not rethrown, so Quartz sees the run as
            // completed.
            log.error("failed to run renewAuth in AuthTimerTask: " + e.getMessage());
        }
    }
}
