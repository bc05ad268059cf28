/*
 * Performs one poll of a pending request from a Quartz trigger. It takes the request handler, a
 * PollMessageParam carrying the poll id and original request type, and a ScheduledJobInfo from the
 * job data map. The poll id and request type are copied into fields and passed to the handler's
 * doPoll. The initial run time is stamped on first execution, and a multi-tenant agent saves the
 * job info after a poll that did not throw. The getters carry JsonIgnore, so Jackson leaves those
 * two properties out of JSON.
 */
package com.cisco.nesla.agent.impl.job;

import com.cisco.nesla.agent.SmartAgentException;
import com.cisco.nesla.agent.impl.PollMessageParam;
import com.cisco.nesla.agent.impl.SmartAgentRequestHandler;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.Calendar;

import org.quartz.Job;
import org.quartz.JobDataMap;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmartAgentPollJob implements Job {

	protected final static Logger log = LoggerFactory.getLogger(SmartAgentPollJob.class.getName());

    private SmartAgentRequestHandler smartAgentRequestHandler;
    private long pollId;
    // Original request type as String
    private String originalRequestType;
    private ScheduledJobInfo scheduledJobInfo;
    
    // Polls using the poll id and original request type from the JobDataMap.
	@Override
	public void execute(JobExecutionContext context) throws JobExecutionException {

        log.debug("run poll job ...");

        JobDataMap data = context.getJobDetail().getJobDataMap();
        smartAgentRequestHandler = (SmartAgentRequestHandler) data.get("smartAgentRequestHandler");
        PollMessageParam pollMessageParam = (PollMessageParam) data.get("messageParam");
        pollId = pollMessageParam.getPollId();
        originalRequestType = pollMessageParam.getOriginalRequestType();
        scheduledJobInfo = (ScheduledJobInfo) data.get("scheduledJobInfo");
		// A zero epoch time marks a first run. It is replaced with the current time before
		// polling, so the in-memory info keeps that time even if the poll fails.
		if (scheduledJobInfo.getInitialRun().getTime() == 0)
			scheduledJobInfo.setInitialRun(Calendar.getInstance().getTime());
        try {
            smartAgentRequestHandler.doPoll(pollId, originalRequestType);
            if (smartAgentRequestHandler.isMultiTenantAgent())
                smartAgentRequestHandler.getDSManager().saveSchedulerInfo(scheduledJobInfo, smartAgentRequestHandler.getTenantContextId());
        } catch (SmartAgentException e) {
            // The failure is logged and swallowed, and the scheduler info is not saved for this
            // run.
            log.error("failed to run poll task: " + e.getMessage());
        }
    }

    @JsonIgnore
    public long getPollId() {
        return pollId;
    }

    public void setPollId(long pollId) {
        this.pollId = pollId;
    }

    @JsonIgnore
    public String getOriginalRequestType() {
        return originalRequestType;
    }

    public void setOriginalRequestType(String originalRequestType) {
        this.originalRequestType = originalRequestType;
    }
}
