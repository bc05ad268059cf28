/*
 * Holds the scheduling and outcome state of one timer job. It stores the job's name, its cancel
 * and recurrence flags, its first, next and last run dates, an attempt count, and a failure flag
 * with a message. The full constructor fills every field at once. The no-argument constructor
 * leaves dates and strings null, flags false and the count zero, for the setters to fill in.
 * AuthRenewJob, EvalJob and RegRenewJob extend it and add the run logic that works on the agent.
 */
package com.cisco.nesla.agent;

import java.util.Date;

public class ScheduledJobInfo {
	private String jobName; // name of the timer job
	private boolean canceledFlag;  //flag for canceling: is canceled if true
	private boolean recurringFlag; //flag for recurrence: is recurring if true
	private Date initialRun; 
	private Date nextOccurrenceDate; //when the next run will be
	private Date lastOccurrenceDate; // last time job was run
	/**
	 * Set only from the constructor's numFailedRetry argument or from setNumAttempts; nothing here
	 * increments it.
	 */
	private int numAttempts;
	private boolean isFailed; // if failure occurs, set to true
	private String errMsg; // message for failures

	/**
	 * The flags come recurringFlag first, then canceledFlag, which is the reverse of the field
	 * order, so callers passing positional booleans must follow this signature.
	 */
	public ScheduledJobInfo(String jobName, boolean recurringFlag, boolean canceledFlag, Date initialRun, 
			Date nextOccurrenceDate, Date lastOccurrenceDate, String errMsg, boolean isFailed, int numFailedRetry){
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
		return numAttempts;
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
		// Null dates and messages print as "null" through string concatenation.
		return "ScheduledJobInfo [jobName=" + jobName + ", canceledFlag="
				+ canceledFlag + ", recurringFlag=" + recurringFlag
				+ ", initialRun=" + initialRun + ", nextOccurrenceDate="
				+ nextOccurrenceDate + ", lastOccurrenceDate="
				+ lastOccurrenceDate + ", numAttempts=" + numAttempts
				+ ", isFailed=" + isFailed + ", errMsg=" + errMsg + "]";
	}
	
	
}
