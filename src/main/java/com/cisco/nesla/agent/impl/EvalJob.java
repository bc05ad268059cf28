/*
 * Counts down the evaluation period kept in the agent's TestInfo on each timer tick. Once the
 * remaining time reaches zero, it stamps the expiry time, switches every in-use entitlement to
 * EvalExpired and notifies each entitlement's listener. Every run then persists TestInfo through
 * the agent.
 */
package com.cisco.nesla.agent.impl;

import com.cisco.nesla.agent.Entitlement;
import com.cisco.nesla.agent.EntitlementNotification;
import com.cisco.nesla.agent.ScheduledJobInfo;
import com.cisco.nesla.agent.SmartAgentNotification;
import com.cisco.nesla.agent.TestInfo;

import java.util.Calendar;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EvalJob extends ScheduledJobInfo implements Runnable {

	protected static final Logger log = LoggerFactory.getLogger(EvalJob.class.getName());
	private SmartAgentImpl agent;
	
	public EvalJob(){
		
	}
	
	public EvalJob(String jobName, boolean recurringFlag,boolean canceledFlag, Date initialRun, 
			Date nextOccurrenceDate, Date lastOccurrenceDate, String errMsg, boolean isFailed, int numFailedRetry, SmartAgentImpl agent){
		super(jobName, recurringFlag, canceledFlag, initialRun,
				nextOccurrenceDate, lastOccurrenceDate, errMsg, isFailed, numFailedRetry);	
		this.agent = agent;
	}

	@Override
	public void run() {
		TestInfo testInfo = agent.getTechSupportInfo().getTestInfo();
		AgentStateMachine agentStateMachine = agent.getStateMachine();
		
		log.debug("run eval timer job ...");
		
		// A fixed EVAL_CHECK_FREQUENCY is subtracted per run, not measured elapsed time, and the
		// result clamps at zero: 150000 ms left becomes 90000, while 60000 or less becomes 0.
		long remaining = testInfo.getEvaluationPeriodRemaining();
		if (remaining <= Constants.EVAL_CHECK_FREQUENCY) {
			remaining = 0;
		} else {
			remaining -= Constants.EVAL_CHECK_FREQUENCY;
		}
		testInfo.setEvaluationPeriodRemaining(remaining);
		
		if (remaining <= 0) {
			Date now = Calendar.getInstance().getTime();
			log.debug("eval timer job: old EvaluationExpiredAt: "+testInfo.getEvaluationExpiredAt());
			
			// Only an unset (epoch zero) or later expiry time is replaced by now, so the earliest
			// expiry time found is kept across runs.
			if(testInfo.getEvaluationExpiredAt().getTime() == 0 || testInfo.getEvaluationExpiredAt().after(now))
				testInfo.setEvaluationExpiredAt(now);
			
			log.debug("eval timer job: new EvaluationExpiredAt: "+testInfo.getEvaluationExpiredAt());
			
			//update entitlement 
			//notify entitlement enforce mode change
			if(agent.getEntitlementList()!=null){
				// Because remaining stays at zero, every later run repeats this loop and sends the
				// enforcement-mode notification again.
				for(Entitlement ent:agent.getEntitlementList()){ 
					ent.setEnforceMode(Entitlement.EntitlementEnforceMode.EvalExpired);
					EntitlementNotification notification = new EntitlementNotification(SmartAgentNotification.NotificationType.NotifyEnforcementMode, ent, now);
					if(ent.getNotificationListener() != null){
						ent.getNotificationListener().onNotify(notification);
					}
				}
			}else{
				log.debug("eval expired but no entitlement in use.");
			}
		}
		
		// Runs whether or not the period expired, so the decremented remaining time is saved on
		// each tick.
		agentStateMachine.agent.persistAgentInfo(testInfo);
		
		

	}

}
