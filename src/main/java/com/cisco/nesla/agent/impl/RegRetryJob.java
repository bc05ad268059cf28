/*
 * Runs one registration retry. When run, it records the current time as the first run if none is
 * stored yet. It then asks the agent to register with the token and force flag it holds, and logs
 * a registration failure instead of throwing it. The scheduler sets the token and force flag
 * before each scheduling. Jackson leaves both out through the ignore annotations on their getters.
 */
package com.cisco.nesla.agent.impl;

import com.cisco.nesla.agent.ScheduledJobInfo;
import com.cisco.nesla.agent.SmartAgentException;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.Calendar;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RegRetryJob extends ScheduledJobInfo implements Runnable {
	protected static final Logger log = LoggerFactory
			.getLogger(RegRetryJob.class.getName());

	private SmartAgentImpl agent;
	private String token;
	private boolean force;
	
	public RegRetryJob(String jobName, boolean recurringFlag, boolean canceledFlag, 
			Date initialRun, Date nextOccurrenceDate, Date lastOccurrenceDate,
			String errMsg, boolean isFailed, int numFailedRetry,
			SmartAgentImpl agent, String token, boolean force) {
		super(jobName, recurringFlag, canceledFlag, initialRun, nextOccurrenceDate,
				lastOccurrenceDate, errMsg, isFailed, numFailedRetry);
		
		this.agent = agent;
		this.token = token;
		this.force = force;
	}
	
	@Override
	public void run() {
		// An initial run time of epoch zero means the job has never run, because the manager
		// creates every job with new Date(0).
		if (this.getInitialRun().getTime() == 0)
			this.setInitialRun(Calendar.getInstance().getTime());
		try {
			this.agent.register(token, force);
		} catch (SmartAgentException e) {
			log.error("failed to run renewAuth in AuthTimerTask: " + e.getMessage());
		}
	}

	@JsonIgnore
	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}

	@JsonIgnore
	public boolean isForce() {
		return force;
	}

	public void setForce(boolean force) {
		this.force = force;
	}
}
