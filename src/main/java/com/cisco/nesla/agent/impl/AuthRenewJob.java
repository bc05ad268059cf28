/*
 * Runs the authorization check on each timer tick. When now is past the authorization deadline, it
 * records the expiry time and fires AUTH_EXPIRE on the agent's state machine; in every case it
 * then asks the agent to renew authorization.
 */
package com.cisco.nesla.agent.impl;

import com.cisco.nesla.agent.ScheduledJobInfo;
import com.cisco.nesla.agent.SmartAgentException;
import com.cisco.nesla.agent.TestInfo;

import java.util.Calendar;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AuthRenewJob extends ScheduledJobInfo implements Runnable{

	protected static final Logger log = LoggerFactory.getLogger(AuthRenewJob.class.getName());
	private SmartAgentImpl agent;
	
	public AuthRenewJob(){
		
	}
	
	/**
	 * run dereferences agent, so the job must be built with this constructor rather than the
	 * no-argument one.
	 */
	public AuthRenewJob(String jobName, boolean recurringFlag,boolean canceledFlag, Date initialRun, 
			Date nextOccurrenceDate, Date lastOccurrenceDate, String errMsg, boolean isFailed, int numFailedRetry, SmartAgentImpl agent){
		super(jobName, recurringFlag, canceledFlag, initialRun,
				nextOccurrenceDate, lastOccurrenceDate, errMsg, isFailed, numFailedRetry);	
		this.agent = agent;
	}
	
	@Override
	public void run() {
		TestInfo testInfo = agent.getTechSupportInfo().getTestInfo();
		AgentStateMachine agentStateMachine = agent.getStateMachine();
		log.debug("run auth timer job ...");
		Date now = Calendar.getInstance().getTime();
		// For example, with a 10:00 deadline a 10:05 run stores 10:05, and a 10:10 run keeps it
		// because 10:05 is not before 10:00.
		if(now.after(testInfo.getAuthorizationDeadline())){
			//record the expiry time if it is unset or older than the current deadline
			if(testInfo.getAuthorizationExpiredAt().getTime() == 0 || testInfo.getAuthorizationExpiredAt().before(testInfo.getAuthorizationDeadline()))
				testInfo.setAuthorizationExpiredAt(now);
			agentStateMachine.fireEvent(AgentStateMachine.FSMEvent.AUTH_EXPIRE);
		}

		try {
			// Renewal is attempted even after expiry; a SmartAgentException is only logged, since
			// run cannot throw it.
			agent.renewAuth();
		} catch (SmartAgentException e) {
			log.error("failed to run renewAuth in AuthTimerTask: "+e.getMessage());
		}

	}

}
