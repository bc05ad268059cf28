/*
 * Holds the bookkeeping for one scheduled job: its name, recurring and canceled flags, first, next
 * and last run times, an attempt count, and failure state with a message. The retry and poll jobs
 * take an instance from their Quartz data map and fill in the initial run time on first execution.
 * For multi-tenant agents they then hand it to the data-store manager to be saved. Every field has
 * a plain getter and setter, and toString prints all of them.
 */
package com.cisco.nesla.agent.impl.job;

import java.util.Date;

public class ScheduledJobInfo {
    private String jobName;
    private boolean canceledFlag;
    private boolean recurringFlag;
    private Date initialRun;
    private Date nextOccurrenceDate;
    private Date lastOccurrenceDate;
    /**
     * The full constructor fills this count from its numFailedRetry argument.
     */
    private int numAttempts;
    private boolean isFailed;
    private String errMsg;

    /**
     * The arguments come in a different order from the fields: recurring before canceled, and the
     * error message before the failure flag. Check argument positions carefully when calling it.
     */
    public ScheduledJobInfo(String jobName, boolean recurringFlag, boolean canceledFlag, Date initialRun, 
                    Date nextOccurrenceDate, Date lastOccurrenceDate, String errMsg, boolean isFailed, int numFailedRetry) {
        this.jobName = jobName;
        this.recurringFlag = recurringFlag;
        this.canceledFlag = canceledFlag;
        this.nextOccurrenceDate = nextOccurrenceDate;
        this.lastOccurrenceDate = lastOccurrenceDate;
        this.errMsg = errMsg;
        this.isFailed = isFailed;
        this.initialRun = initialRun;
        this.numAttempts = numFailedRetry;
    }

    /**
     * Leaves every date and string null, both flags false and the count zero. The retry and poll
     * jobs call getInitialRun().getTime(), so initialRun must be set before those jobs run.
     */
    public ScheduledJobInfo() {
    }

    public Date getLastOccurrenceDate() {
        return lastOccurrenceDate;
    }

    public boolean isFailed() {
        return isFailed;
    }

    public String getErrMsg() {
        return errMsg;
    }

    public Date getInitialRun() {
        return initialRun;
    }

    public String getJobName() {
        return jobName;
    }

    public boolean isRecurring() {
        return recurringFlag;
    }

    public boolean isCanceled() {
        return canceledFlag;
    }

    public Date getNextOccurrenceDate() {
        return nextOccurrenceDate;
    }

    public void setJobName(String jobName) {
        this.jobName = jobName;
    }

    public int getNumAttempts() {
        return this.numAttempts;
    }

    public void setRecurring(boolean recurringFlag) {
        this.recurringFlag = recurringFlag;
    }

    public void setCanceled(boolean canceledFlag) {
        this.canceledFlag = canceledFlag;
    }

    public void setNextOccurrenceDate(Date nextOccurrenceDate) {
        this.nextOccurrenceDate = nextOccurrenceDate;
    }

    public void setLastOccurrenceDate(Date lastOccurrenceDate) {
        this.lastOccurrenceDate = lastOccurrenceDate;
    }

    public void setFailed(boolean isFailed) {
        this.isFailed = isFailed;
    }

    public void setErrMsg(String errMsg) {
        this.errMsg = errMsg;
    }

    public void setInitialRun(Date initialRun) {
        this.initialRun = initialRun;
    }

    public void setNumAttempts(int numAttempts) {
        this.numAttempts = numAttempts;
    }

    @Override
    public String toString() {
        return "ScheduledJobInfo [jobName=" + jobName + ", canceledFlag=" + canceledFlag + ", recurringFlag="
                + recurringFlag + ", initialRun=" + initialRun + ", nextOccurrenceDate=" + nextOccurrenceDate
                + ", lastOccurrenceDate=" + lastOccurrenceDate + ", numAttempts=" + numAttempts + ", isFailed="
                + isFailed + ", errMsg=" + errMsg + "]";
    }
}
