/*
 * Runs one retry of a DLC poll as a Quartz job and tracks whether the agent is in a
 * communication-failure state. It reads the request handler, poll id and scheduled-job info from
 * the job data map, then calls dlcPOLL for that poll id. If the poll succeeds after an earlier
 * failure, it clears the handler's shared comm-failure flag and reports that communication is
 * restored. If the poll fails with a communication-class status, it schedules the next retry for
 * the same poll id and reports the failure only when entering the failure state. Other failure
 * codes end the job with no retry and no notification.
 */
package com.cisco.nesla.agent.impl.job;

import com.cisco.nesla.agent.Entitlement;
import com.cisco.nesla.agent.GlobalNotification;
import com.cisco.nesla.agent.SmartAgentException;
import com.cisco.nesla.agent.SmartAgentNotification;
import com.cisco.nesla.agent.SmartAgentStatusCode;
import com.cisco.nesla.agent.impl.SmartAgentRequestHandler;
import com.cisco.nesla.agent.impl.common.SyslogCode;

import java.util.Calendar;

import org.quartz.Job;
import org.quartz.JobDataMap;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DLCPollRetryJob implements Job
{
    protected static final Logger log = LoggerFactory.getLogger( DLCPollRetryJob.class.getName() );

    /**
     * Filled again from the job data map on every execute, so these fields only hold the values of
     * the latest run.
     */
    private SmartAgentRequestHandler smartAgentRequestHandler;
    private long pollId;
    private ScheduledJobInfo scheduledJobInfo;

    @Override
    public void execute( JobExecutionContext context ) throws JobExecutionException
    {
        log.debug( "run DLC poll retry job ..." );

        JobDataMap data = context.getJobDetail().getJobDataMap();

        smartAgentRequestHandler = (SmartAgentRequestHandler) data.get( "smartAgentRequestHandler" );
        // Unboxed from the Long stored under "pollId" in the data map.
        pollId = (Long) data.get( "pollId" );
        scheduledJobInfo = (ScheduledJobInfo) data.get( "scheduledJobInfo" );

        // set initialRun time to now if not set yet
        if ( scheduledJobInfo.getInitialRun().getTime() == 0L )
        {
            // A zero epoch time marks "not set", so only the first run that sees it stamps the
            // time and later runs on the same object keep it.
            scheduledJobInfo.setInitialRun( Calendar.getInstance().getTime() );
        }

        try
        {
            smartAgentRequestHandler.dlcPOLL( pollId );

            // The comm-failure flag lives on the handler and is set by the failure branch below,
            // so a successful poll while it is set marks the move from failed back to working.
            if ( smartAgentRequestHandler.isCommFailure() )
            {
                if ( smartAgentRequestHandler.getAgentListener() != null )
                {
                    GlobalNotification commRestoredNotification = new GlobalNotification( SmartAgentNotification.NotificationType.CommRestored,
                            SmartAgentStatusCode.Success, SmartAgentStatusCode.Success.getMessage(),
                            Entitlement.EntitlementEnforceMode.NotApplicable, false, smartAgentRequestHandler.getTenantContextId() );
                    smartAgentRequestHandler.getAgentListener().onNotify( commRestoredNotification );
                    smartAgentRequestHandler.sendSyslog( SyslogCode.COMM_RESTORED, SmartAgentStatusCode.Success.getMessage() );
                }
                // Cleared even when no listener is registered, so the next communication failure
                // sends a failure notification again.
                smartAgentRequestHandler.setCommFailure( false );
            }
        }
        catch ( SmartAgentException e )
        {
            // Only the listed communication and response codes lead to a retry; any other code
            // falls to default, and the exception is not rethrown.
            switch ( e.getStatusCode() )
            {
            case ErrorCallhomeServiceOff:
            case ErrorCommDisabled:
            case ErrorCommResponse:
            case ErrorCommRetry:
            case ErrorCommSend:
            case ErrorCommUnknown:
            case ErrorInvalidResponse:
            case ErrorMsgParse:
            case ResponseError:
                log.debug( "statuscode in DLCPoll job" + e.getStatusCode() );
                // The retry is scheduled on every communication failure, before the flag check, so
                // retries go on even while failure has already been reported.
                smartAgentRequestHandler.getStateMachine().getScheduledJobManager().scheduleDLCPollRetryJob( pollId );

                log.error( "failed to run dlc poll task: " + e.getMessage() );
                // Check if already failed then do no need to set again
                if ( smartAgentRequestHandler.isCommFailure() == false )
                {
                    // Set whether or not a listener exists, so further failures stay silent until
                    // a successful poll clears the flag.
                    smartAgentRequestHandler.setCommFailure( true );

                    // notify comm failure
                    if ( null != smartAgentRequestHandler.getAgentListener() )
                    {
                        GlobalNotification commFailureNotification = new GlobalNotification(
                                SmartAgentNotification.NotificationType.NotifyCommFailure, e.getStatusCode(), e.getStatusCode().getMessage(),
                                Entitlement.EntitlementEnforceMode.NotApplicable, false,
                                smartAgentRequestHandler.getTenantContextId() );
                        smartAgentRequestHandler.getAgentListener().onNotify( commFailureNotification );
                        smartAgentRequestHandler.sendSyslog( SyslogCode.COMM_FAILED, e.getStatusCode().getMessage() );
                    }
                }
                break;

            default:
                break;
            }
        }
    }
}
