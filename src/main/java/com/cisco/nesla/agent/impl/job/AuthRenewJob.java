/*
 * Runs on each authorization renewal schedule, taking the shared request handler from the Quartz
 * job data. Once the deadline has passed, it marks authorization as expired, and then it always
 * attempts a renewal. Because expiry handling comes first, the state machine has already received
 * AUTH_EXPIRE when renewAuth runs.
 */
package com.cisco.nesla.agent.impl.job;

import com.cisco.nesla.agent.SmartAgentException;
import com.cisco.nesla.agent.TestInfo;
import com.cisco.nesla.agent.impl.AgentStateMachine;
import com.cisco.nesla.agent.impl.SmartAgentRequestHandler;

import java.util.Calendar;
import java.util.Date;

import org.quartz.Job;
import org.quartz.JobDataMap;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * agent authentication renewal scheduled job
 *
 */
public class AuthRenewJob implements Job {

    protected static final Logger log = LoggerFactory.getLogger(AuthRenewJob.class.getName());
    private SmartAgentRequestHandler smartAgentRequestHandler;

    @Override
    public void execute(JobExecutionContext context) throws JobExecutionException {
        log.debug("run auth timer job ...");

        JobDataMap data = context.getJobDetail().getJobDataMap();
        smartAgentRequestHandler = (SmartAgentRequestHandler) data.get("smartAgentRequestHandler");

        TestInfo testInfo = smartAgentRequestHandler.getTechSupportInfo().getTestInfo();
        AgentStateMachine agentStateMachine = smartAgentRequestHandler.getStateMachine();
        Date now = Calendar.getInstance().getTime();

        // The expiry time is recorded only when it is unset (a zero time) or older than the
        // current deadline, so a time already stamped for this deadline survives later runs.
        // AUTH_EXPIRE is still fired on every run past the deadline.
        if (now.after(testInfo.getAuthorizationDeadline())) {
            if ((testInfo.getAuthorizationExpiredAt().getTime() == 0) ||
                    testInfo.getAuthorizationExpiredAt().before(testInfo.getAuthorizationDeadline())) {
                testInfo.setAuthorizationExpiredAt(now);
            }
            agentStateMachine.fireEvent(AgentStateMachine.FSMEvent.AUTH_EXPIRE);
        }

        // renew authentication
        try {
            smartAgentRequestHandler.renewAuth();
        } catch (SmartAgentException e) {
            // The failure is only logged, so Quartz sees a normal completion.
            log.error("failed to run renewAuth in AuthTimerTask: " + e.getMessage());
        }
    }
}
