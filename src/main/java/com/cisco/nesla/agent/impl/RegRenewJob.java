/*
 * Checks on each timer tick whether the registration has expired. If it has, the job fires
 * IDCERT_EXPIRE on the agent's state machine, reports the expired certificate and stops; otherwise
 * it asks the agent to renew the ID certificate.
 */
package com.cisco.nesla.agent.impl;

import com.cisco.nesla.agent.Entitlement;
import com.cisco.nesla.agent.GlobalNotification;
import com.cisco.nesla.agent.ScheduledJobInfo;
import com.cisco.nesla.agent.SmartAgentException;
import com.cisco.nesla.agent.SmartAgentNotification;
import com.cisco.nesla.agent.SmartAgentStatusCode;
import com.cisco.nesla.agent.TestInfo;

import java.util.Calendar;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RegRenewJob extends ScheduledJobInfo implements Runnable {

	public RegRenewJob(){
		
	}
	
	public RegRenewJob(String jobName, boolean recurringFlag,boolean canceledFlag, Date initialRun, 
			Date nextOccurrenceDate, Date lastOccurrenceDate, String errMsg, boolean isFailed, int numFailedRetry, SmartAgentImpl agent){
		super(jobName, recurringFlag, canceledFlag, initialRun,
				nextOccurrenceDate, lastOccurrenceDate, errMsg, isFailed, numFailedRetry);	
		this.agent = agent;
	}

	
	protected static final Logger log = LoggerFactory.getLogger(RegRenewJob.class.getName());
	/**
	 * Set only by the full constructor; run dereferences it, so a job built with the no-argument
	 * constructor cannot run.
	 */
	private SmartAgentImpl agent;
	
	@Override
	public void run() {
		log.debug("run reg renew timer job ...");
		TestInfo testInfo = agent.getTechSupportInfo().getTestInfo();
		AgentStateMachine agentStateMachine = agent.getStateMachine();
		
		Date now = Calendar.getInstance().getTime();
		// The check is strictly after the expiry date, so a run at exactly that instant still goes
		// on to renewal.
		if(now.after(testInfo.getRegistrationExpire())){
			agentStateMachine.fireEvent(AgentStateMachine.FSMEvent.IDCERT_EXPIRE);
			// The syslog message is sent only when a listener is registered, together with the
			// CertExpired global notification.
			if(agent.getAgentListener() != null){
				GlobalNotification notification = new GlobalNotification(SmartAgentNotification.NotificationType.NotifyIdCertExpired, SmartAgentStatusCode.CertExpired, SmartAgentStatusCode.CertExpired.getMessage(), Entitlement.EntitlementEnforceMode.NotApplicable, false);
				agent.getAgentListener().onNotify(notification);
				agent.sendSyslog(SyslogCode.ID_CERT_EXPIRED);
			}
			
			//no need to re-check for new id certificate when the old certificate expired
			return;
		}
				
		try {
			// SmartAgentException is caught because run cannot throw checked exceptions; the
			// failure is only logged.
			agent.renewIdCert();
		} catch (SmartAgentException e) {
			log.error("failed to run renewAuth in AuthTimerTask: "+e.getMessage());
		}

	}

}
