/*
 * Serializable record of one scheduled job's run state: job number, scheduled and last-attempt
 * times, execution flag and time, attempt count, cancel and recurring flags, first run, failure
 * flag and error text. Plain getters and setters move values in and out with no checks. Keeping
 * the flags, times and counts consistent with each other is left to callers.
 */
package com.cisco.nesla.agent.impl.datastore;

import java.io.Serializable;
import java.util.Date;

public class TenantSchedulerDTO implements Serializable{
	private static final long serialVersionUID = 1L;

	/**
	 * Integer job identifier. The full constructor does not take it, so it stays 0 until setJob is
	 * called.
	 */
	private int job;
	private Date jobTime;
	private Date lastAttemptTime;
	/**
	 * The full constructor does not set this; it starts false, with executingTime null, until the
	 * setters run.
	 */
	private boolean executing;
	private Date executingTime;
	private int numAttempts;
	private boolean canceledFlag;
	private boolean recurringFlag;
	private Date initialRun;
	/**
	 * The field is named isFailed, but its accessors are isFailed() and setFailed(), the bean
	 * naming for a boolean property called failed.
	 */
	private boolean isFailed;
	private String errMsg;
	
	public TenantSchedulerDTO() {
		
	}

	/**
	 * Leaves job, executing and executingTime at their Java defaults of 0, false and null; set
	 * them separately after construction.
	 */
	public TenantSchedulerDTO(Date jobTime,
			Date lastAttemptTime, int numAttempts,
			boolean canceledFlag, boolean recurringFlag, Date initialRun,
			boolean isFailed, String errMsg) {
		super();

		this.jobTime = jobTime;
		this.lastAttemptTime = lastAttemptTime;
		this.numAttempts = numAttempts;
		this.canceledFlag = canceledFlag;
		this.recurringFlag = recurringFlag;
		this.initialRun = initialRun;
		this.isFailed = isFailed;
		this.errMsg = errMsg;
	}

	public int getJob() {
		return job;
	}

	public void setJob(int job) {
		this.job = job;
	}

	public Date getJobTime() {
		return jobTime;
	}

	public void setJobTime(Date jobTime) {
		this.jobTime = jobTime;
	}

	public Date getLastAttemptTime() {
		return lastAttemptTime;
	}

	public void setLastAttemptTime(Date lastAttemptTime) {
		this.lastAttemptTime = lastAttemptTime;
	}

	public boolean isExecuting() {
		return executing;
	}

	public void setExecuting(boolean executing) {
		this.executing = executing;
	}

	public Date getExecutingTime() {
		return executingTime;
	}

	public void setExecutingTime(Date executingTime) {
		this.executingTime = executingTime;
	}

	public int getNumAttempts() {
		return numAttempts;
	}

	public void setNumAttempts(int numAttempts) {
		this.numAttempts = numAttempts;
	}

	public boolean isCanceledFlag() {
		return canceledFlag;
	}

	public void setCanceledFlag(boolean canceledFlag) {
		this.canceledFlag = canceledFlag;
	}

	public boolean isRecurringFlag() {
		return recurringFlag;
	}

	public void setRecurringFlag(boolean recurringFlag) {
		this.recurringFlag = recurringFlag;
	}

	public Date getInitialRun() {
		return initialRun;
	}

	public void setInitialRun(Date initialRun) {
		this.initialRun = initialRun;
	}

	public boolean isFailed() {
		return isFailed;
	}

	public void setFailed(boolean isFailed) {
		this.isFailed = isFailed;
	}

	public String getErrMsg() {
		return errMsg;
	}

	public void setErrMsg(String errMsg) {
		this.errMsg = errMsg;
	}

	/**
	 * Reports every field, including errMsg, with nulls printed as null.
	 */
	@Override
	public String toString() {
		return "TenantScheduler [job=" + job + ", jobTime=" + jobTime
				+ ", lastAttemptTime=" + lastAttemptTime
				+ ", executing=" + executing + ", executingTime="
				+ executingTime + ", numAttempts=" + numAttempts
				+ ", canceledFlag=" + canceledFlag + ", recurringFlag="
				+ recurringFlag + ", initialRun=" + initialRun
				+ ", isFailed=" + isFailed + ", errMsg=" + errMsg + "]";
	}
	
}
