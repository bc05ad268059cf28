/*
 * Retries agent registration from a Quartz trigger, reading the request handler, token, force flag
 * and a ScheduledJobInfo from the job data map. The first run stamps the info's initial run time.
 * After a register call that did not throw, a multi-tenant agent saves that info through the
 * handler's data-store manager under its tenant context id.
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

public class RegRetryJob implements Job {

	protected final static Logger log = LoggerFactory.getLogger(RegRetryJob.class.getName());

    private SmartAgentRequestHandler smartAgentRequestHandler;
	private String token;
	private boolean force;
	private ScheduledJobInfo scheduledJobInfo;

	/**
	 * Retries registration with the token and force flag taken from the JobDataMap.
	 * 
	 * @param context is the runtime background information: JobDetail, Trigger
	 * @throws JobExecutionException if there is an exception while executing the job.
	 */
	@Override
	public void execute(JobExecutionContext context) throws JobExecutionException {

        log.debug("run reg retry job ...");

        JobDataMap data = context.getJobDetail().getJobDataMap();
        smartAgentRequestHandler = (SmartAgentRequestHandler) data.get("smartAgentRequestHandler");
        token = (String) data.get("token");
        // This value is unboxed from a Boolean, so the data map must hold a non-null force entry.
        force = (Boolean) data.get("force");
        scheduledJobInfo = (ScheduledJobInfo) data.get("scheduledJobInfo");
		// An initial run time of zero milliseconds since the epoch marks a job that has not run
		// yet. Once it is set to the current time, later runs leave it alone.
		if (scheduledJobInfo.getInitialRun().getTime() == 0)
			scheduledJobInfo.setInitialRun(Calendar.getInstance().getTime());
		try {
            smartAgentRequestHandler.register(token, force);
            // This line is reached only if register did not throw, so a failed retry does not save
            // the info on that run.
            if (smartAgentRequestHandler.isMultiTenantAgent())
                smartAgentRequestHandler.getDSManager().saveSchedulerInfo(scheduledJobInfo, smartAgentRequestHandler.getTenantContextId());
    }
    catch (SmartAgentException e) {
            log.error("failed to run renewAuth in AuthTimerTask: " + e.getMessage());
        }
    }
}
