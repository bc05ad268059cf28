/*
 * Sends a bulk usage report from a Quartz trigger, then waits and polls for its status, using the
 * request handler stored in the job data map.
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

public class RumReportJob implements Job {

	protected final static Logger log = LoggerFactory.getLogger(RumReportJob.class.getName());

    private SmartAgentRequestHandler smartAgentRequestHandler;

	@Override
	public void execute(JobExecutionContext context) throws JobExecutionException {

        log.debug("run rum report timer job ...");

        JobDataMap data = context.getJobDetail().getJobDataMap();
        smartAgentRequestHandler = (SmartAgentRequestHandler) data.get("smartAgentRequestHandler");

        try {
            smartAgentRequestHandler.sendBulkRumReport(false);
            // Blocks the Quartz worker thread for ten seconds between sending and polling.
            Thread.sleep(10*1000);
            smartAgentRequestHandler.pollRumStatus();
		} catch (SmartAgentException e) {
            log.error("failed to run sendBulkRumReport in RumReportJob: " + e.getMessage());
        } catch(InterruptedException e) {
            log.error("failed to run RumReportJob: " + e.getMessage());
			log.debug(e.getMessage());
        }
    }
}
