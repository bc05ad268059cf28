/*
 * Runs as a Quartz job that either renews the agent's identity certificate or reports that it has
 * expired. The request handler comes from the job data map under the key smartAgentRequestHandler.
 * It supplies the registration expiry time (through its tech-support test info), the state
 * machine, the listener and the renewal call. Once the expiry has passed, the job fires a
 * state-machine event and then returns without renewing. It sends a notification and a syslog
 * entry only when a listener is set.
 */
package com.cisco.nesla.agent.impl.job;

import com.cisco.nesla.agent.Entitlement;
import com.cisco.nesla.agent.GlobalNotification;
import com.cisco.nesla.agent.SmartAgentException;
import com.cisco.nesla.agent.SmartAgentNotification;
import com.cisco.nesla.agent.SmartAgentStatusCode;
import com.cisco.nesla.agent.TestInfo;
import com.cisco.nesla.agent.impl.AgentStateMachine;
import com.cisco.nesla.agent.impl.SmartAgentRequestHandler;
import com.cisco.nesla.agent.impl.common.SyslogCode;

import java.util.Calendar;
import java.util.Date;

import org.quartz.Job;
import org.quartz.JobDataMap;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RegRenewJob implements Job {

	protected final static Logger log = LoggerFactory.getLogger(RegRenewJob.class.getName());

    /**
     * Reassigned from the job data map at the start of every execute call.
     */
    private SmartAgentRequestHandler smartAgentRequestHandler;

	@Override
	public void execute(JobExecutionContext context) throws JobExecutionException {

        log.debug("run reg renew timer job ...");

        JobDataMap data = context.getJobDetail().getJobDataMap();
        smartAgentRequestHandler = (SmartAgentRequestHandler) data.get("smartAgentRequestHandler");

		TestInfo testInfo = smartAgentRequestHandler.getTechSupportInfo().getTestInfo();
		AgentStateMachine agentStateMachine = smartAgentRequestHandler.getStateMachine();

		// The check uses a strict after, so when now equals the expiry instant the certificate
		// still counts as valid and renewal goes ahead.
		Date now = Calendar.getInstance().getTime();
        // If the id cert has expired, do not renew it; fire the expiry event and notify instead.
		if (now.after(testInfo.getRegistrationExpire())) {
			agentStateMachine.fireEvent(AgentStateMachine.FSMEvent.IDCERT_EXPIRE);
			if (smartAgentRequestHandler.getAgentListener() != null) {
				GlobalNotification notification = new GlobalNotification(SmartAgentNotification.NotificationType.NotifyIdCertExpired, SmartAgentStatusCode.CertExpired, 
                                                                        SmartAgentStatusCode.CertExpired.getMessage(), Entitlement.EntitlementEnforceMode.NotApplicable, 
																		false, smartAgentRequestHandler.getTenantContextId());
				smartAgentRequestHandler.getAgentListener().onNotify(notification);
                smartAgentRequestHandler.sendSyslog(SyslogCode.ID_CERT_EXPIRED);
			}
			return;
		}
		
		try {
            smartAgentRequestHandler.renewIdCert();
    } catch (SmartAgentException e) {
            // A failed renewal is only logged and not rethrown, so Quartz sees the run as
            // completed.
            log.error("failed to run renewAuth in AuthTimerTask: " + e.getMessage());
        }
    }
}
