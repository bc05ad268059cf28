/*
 * Retries an export-control operation chosen by the scheduled job's name: either a request for
 * authorization or a return of the export key. The feature and device come from the message
 * parameter in the job data. The job stamps the first-run time and runs the matching handler call.
 * For a multi-tenant agent, it then saves the ScheduledJobInfo to the data store after the call
 * succeeds.
 */
package com.cisco.nesla.agent.impl.job;

import com.cisco.nesla.agent.SmartAgentException;
import com.cisco.nesla.agent.impl.ExportAuthMessageParam;
import com.cisco.nesla.agent.impl.SmartAgentRequestHandler;
import com.cisco.nesla.agent.impl.manager.ScheduledJobManager;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.Calendar;

import org.quartz.Job;
import org.quartz.JobDataMap;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Export Authorization scheduled job
 *
 */
public class ExportAuthorizationRetryJob implements Job {

    protected static final Logger log = LoggerFactory.getLogger(ExportAuthorizationRetryJob.class.getName());

    private String featureName;
    private String device;
    private ScheduledJobInfo scheduledJobInfo;
    private SmartAgentRequestHandler smartAgentRequestHandler;

    @Override
    public void execute(JobExecutionContext context) throws JobExecutionException {
        log.debug("run ExportAuthorizationRetryJob ...");
        JobDataMap data = context.getJobDetail().getJobDataMap();
        smartAgentRequestHandler = (SmartAgentRequestHandler) data.get("smartAgentRequestHandler");
        ExportAuthMessageParam exportAuthMessageParam = (ExportAuthMessageParam) data.get("messageParam");
        featureName = exportAuthMessageParam.getFeatureName();
        device = exportAuthMessageParam.getDevice();
        scheduledJobInfo = (ScheduledJobInfo) data.get("scheduledJobInfo");

        // A zero initial-run time marks the first execution, and later retries leave it as it is.
        if (scheduledJobInfo.getInitialRun().getTime() == 0) {
            scheduledJobInfo.setInitialRun(Calendar.getInstance().getTime());
        }

        try {
            // A job name matching neither type makes no handler call, yet the multi-tenant save
            // below still runs.
            if (ScheduledJobManager.ScheduledJobType.EXPORT_AUTH_RETRY.toString()
                        .equals(scheduledJobInfo.getJobName())) {
                smartAgentRequestHandler.requestExportAuthorization(featureName, device, null);
            } else if (ScheduledJobManager.ScheduledJobType.EXPORT_KEY_RETURN_RETRY.toString()
                        .equals(scheduledJobInfo.getJobName())) {
                smartAgentRequestHandler.returnExportAuthorization(featureName, device, null, true);
            }

            // Because this sits inside the try, a SmartAgentException from either call skips the
            // save. The exception is logged with the job name and not rethrown.
            if (smartAgentRequestHandler.isMultiTenantAgent()) {
                smartAgentRequestHandler.getDSManager().saveSchedulerInfo(scheduledJobInfo,
                                smartAgentRequestHandler.getTenantContextId());
            }
        } catch (SmartAgentException e) {
            log.error("Failed to run exportAuthRetry- scheduledJobType: " +
                          scheduledJobInfo.getJobName() + ": " + e.getMessage());
        }
    }

    /**
     * JsonIgnore keeps featureName out of Jackson serialization of this job.
     */
    @JsonIgnore
    public String getFeatureName() {
        return featureName;
    }

    public void setFeatureName(String featureName) {
        this.featureName = featureName;
    }

    /**
     * JsonIgnore likewise keeps device out of Jackson serialization.
     */
    @JsonIgnore
    public String getDevice() {
        return device;
    }

    public void setDevice(String device) {
        this.device = device;
    }
}
