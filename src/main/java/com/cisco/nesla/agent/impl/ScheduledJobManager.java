/*
 * Drives four background jobs for the agent: registration retry, authorization renewal,
 * registration renewal and evaluation. Each job record is kept in the agent's tech-support job
 * list and is also the Runnable that gets scheduled. A schedule method finds its record by name,
 * stops any earlier run, recomputes the next occurrence through its update and calculate methods,
 * then hands the record to a new single-thread daemon executor and persists the test info. A stop
 * method cancels the future, shuts down the executor and resets the record to canceled with a next
 * occurrence of epoch zero. Evaluation runs at a fixed rate instead, and stopping it subtracts the
 * elapsed part of the current period from the remaining evaluation time.
 */
package com.cisco.nesla.agent.impl;

import com.cisco.nesla.agent.Entitlement;
import com.cisco.nesla.agent.ScheduledJobInfo;
import com.cisco.nesla.agent.TechSupportInfo;
import com.cisco.nesla.agent.TestInfo;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ScheduledJobManager {
	private static final Logger log = LoggerFactory
			.getLogger(ScheduledJobManager.class.getName());

	/**
	 * 30 * 86400 is computed as an int (2,592,000), and the 1000L factor promotes the product to
	 * long, giving 2,592,000,000. An int result would overflow, and the same holds for 180 days at
	 * 15,552,000,000.
	 */
	public static final long MS_30_DAYS = 30 * 86400 * 1000L;
	public static final long MS_180_DAYS = 180 * 86400 * 1000L;

	private SmartAgentImpl agent;
	private TestInfo testInfo;
	private AgentStateMachine agentStateMachine;
	/**
	 * These four fields point to the same objects held in the tech-support job list; each is cast
	 * and stored when its job is scheduled.
	 */
	private RegRetryJob regRetryTimerTask;
	private AuthRenewJob authTimerTask;
	private RegRenewJob regRenewTimerTask;
	private EvalJob evalTimerTask;
	
	/**
	 * Each job type gets its own executor, which is replaced on every scheduling and shut down by
	 * the matching stop method.
	 */
	private ScheduledExecutorService regRetryScheduler;
	private ScheduledExecutorService authScheduler;
	private ScheduledExecutorService regRenewScheduler;
	private ScheduledExecutorService evalScheduler;
	
	/**
	 * A future is null whenever nothing is pending for that job, so every stop method can be
	 * called on a job that was never started.
	 */
	private ScheduledFuture<?> regRetryFuture;
	private ScheduledFuture<?> authFuture;
	private ScheduledFuture<?> regRenewFuture;
	private ScheduledFuture<?> evalFuture;
	
	public static enum ScheduledJobType {
		REG_RETRY, AUTH_RENEW, REG_RENEW, EVALUATION 
	};
	
	/**
	 * Used only as the initial delay of the fixed-rate evaluation task. Later periods always use
	 * the constant frequency.
	 */
	private long evalCheckDelay = Constants.EVAL_CHECK_FREQUENCY;
	
	/**
	 * Creates exactly one record per job type, all canceled and with epoch-zero dates, and
	 * replaces whatever list the tech-support info held. The agent's tech-support info must
	 * already exist.
	 */
	public ScheduledJobManager(SmartAgentImpl agent, AgentStateMachine agentStateMachine) {
		this.agent = agent;
		this.agentStateMachine = agentStateMachine;
		this.testInfo = agent.getTechSupportInfo().getTestInfo();
		List<ScheduledJobInfo> jobList = new ArrayList<ScheduledJobInfo>();
		
		for (ScheduledJobType jobType : ScheduledJobType.values()) {
			ScheduledJobInfo jobInfo = null;
			switch (jobType) {
			case AUTH_RENEW:
				jobInfo = new AuthRenewJob(jobType.toString(), true, true, new Date(0),
						new Date(0), new Date(0), null, false, 0, agent);
				break;
			case EVALUATION:
				jobInfo = new EvalJob(jobType.toString(), false, true, new Date(0),
						new Date(0), new Date(0), null, false, 0, agent);
				break;
			case REG_RENEW:
				jobInfo = new RegRenewJob(jobType.toString(), true, true, new Date(0),
						new Date(0), new Date(0), null, false, 0, agent);
				break;
			case REG_RETRY:
				jobInfo = new RegRetryJob(jobType.toString(), false, true, new Date(0),
						new Date(0), new Date(0), null, false, 0, agent, null, false);
				break;
			}
			if (jobInfo != null)
				jobList.add(jobInfo);
		}
		
		agent.getTechSupportInfo().setScheduledJobInfoList(jobList);
	}
	
	/**
	 * Each stop tolerates a job that never started, so the order here only decides the sequence of
	 * record resets.
	 */
	public void stopAllJobs() {
		this.stopRegisterRetryJob();
		this.stopAuthRenewScheduledJob();
		this.stopRegRenewScheduledJob();
		this.stopEvalScheduledJob();
	}
	
	/**
	 * Schedules a single run (not repeating) of the registration retry. The token and force flag
	 * are stored on the task and passed to register when it fires.
	 */
	public void scheduleRegisterRetryJob(String token, boolean force, boolean isFailed) {
	    ScheduledJobInfo jobInfo = getScheduledJobInfoByName(ScheduledJobType.REG_RETRY.toString());
	    if (jobInfo == null) {
	    	log.debug("scheduleRegisterRetryJob: jobInfo is null");
	    	return;
	    }
	    
	    // Stopping first resets the attempt count to zero and the next occurrence to epoch zero.
	    // The update that follows therefore takes the initial run as the last occurrence and
	    // counts one attempt.
	    this.stopRegisterRetryJob();
	    
	    jobInfo.setFailed(isFailed);
	    updateRegisterRetryJob(jobInfo);
	    
	    // A canceled record or a zero next time leaves nothing scheduled, and the test info is not
	    // persisted on this path.
	    if (jobInfo.isCanceled() || jobInfo.getNextOccurrenceDate().getTime() == 0)
	    	return;
        
        long now = Calendar.getInstance().getTimeInMillis();
        
        // Daemon threads keep a pending job from holding the JVM open at shutdown.
        regRetryScheduler = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {  
 		   @Override  
 		   public Thread newThread(Runnable runnable) {  
 		      Thread thread = Executors.defaultThreadFactory().newThread(runnable);  
 		      thread.setDaemon(true);
 		      return thread;  
 		   }  
 		})  ;
        
        // The cast depends on the constructor storing a RegRetryJob under the REG_RETRY name.
        this.regRetryTimerTask = (RegRetryJob) jobInfo;
        this.regRetryTimerTask.setToken(token);
        this.regRetryTimerTask.setForce(force);

        // For a next time 15 minutes ahead, the delay is 900,000 ms. If the delay is zero or less,
        // nothing is scheduled, the future stays null, and the test info is still persisted.
        long delay = jobInfo.getNextOccurrenceDate().getTime() - now;     
        if (delay > 0)
        	regRetryFuture = regRetryScheduler.schedule(this.regRetryTimerTask, 
        		jobInfo.getNextOccurrenceDate().getTime() - now, TimeUnit.MILLISECONDS);
        
        // Persisting after the update means the saved state holds the newly computed next
        // occurrence.
        this.agentStateMachine.agent.persistAgentInfo(this.testInfo);
	}
	
	/**
	 * Schedules one authorization renewal at the time chosen by calculateNextAuthRenewTime. The
	 * failed flag picks between the regular time and the state-based retry intervals.
	 */
	public void scheduleAuthRenewJob(boolean isFailed) {
	    ScheduledJobInfo jobInfo = getScheduledJobInfoByName(ScheduledJobType.AUTH_RENEW.toString());
	    if (jobInfo == null) {
	    	log.debug("scheduleAuthRenewJob: jobInfo is null");
	    	return;
	    }
	    
	    this.stopAuthRenewScheduledJob();
	    
	    jobInfo.setFailed(isFailed);
	    updateAuthRenewJob(jobInfo);
	    
	    if (jobInfo.isCanceled() || jobInfo.getNextOccurrenceDate().getTime() == 0)
	    	return;
        
        long now = Calendar.getInstance().getTimeInMillis();
        
        authScheduler = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {  
 		   @Override  
 		   public Thread newThread(Runnable runnable) {  
 		      Thread thread = Executors.defaultThreadFactory().newThread(runnable);  
 		      thread.setDaemon(true);
 		      return thread;  
 		   }  
 		})  ;
        
        // The cast depends on the constructor storing an AuthRenewJob under the AUTH_RENEW name.
        this.authTimerTask = (AuthRenewJob) jobInfo;

        long delay = jobInfo.getNextOccurrenceDate().getTime() - now;
        if (delay > 0)
        	authFuture = authScheduler.schedule(this.authTimerTask, delay, TimeUnit.MILLISECONDS);

        this.agentStateMachine.agent.persistAgentInfo(this.testInfo);
	}
	
	/**
	 * Schedules one registration renewal. It is skipped when the registration has expired, because
	 * the calculation then returns zero and the record is canceled.
	 */
	public void scheduleRegRenewJob(boolean isFailed) {
	    ScheduledJobInfo jobInfo = getScheduledJobInfoByName(ScheduledJobType.REG_RENEW.toString());
	    if (jobInfo == null) {
	    	log.debug("scheduleRegRenewJob: jobInfo is null");
	    	return;
	    }
	    
	    this.stopRegRenewScheduledJob();
	    
	    jobInfo.setFailed(isFailed);
	    updateRegRenewJob(jobInfo);
	    
	    if (jobInfo.isCanceled() || jobInfo.getNextOccurrenceDate().getTime() == 0)
	    	return;
        
        long now = Calendar.getInstance().getTimeInMillis();
        
        regRenewScheduler = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {  
 		   @Override  
 		   public Thread newThread(Runnable runnable) {  
 		      Thread thread = Executors.defaultThreadFactory().newThread(runnable);  
 		      thread.setDaemon(true);
 		      return thread;  
 		   }  
 		})  ;
        
        this.regRenewTimerTask = (RegRenewJob) jobInfo;

        // A regular renewal date already in the past gives a negative delay, so no run is
        // scheduled.
        long delay = jobInfo.getNextOccurrenceDate().getTime() - now;
        
        log.debug("jobInfo.getNextOccurrenceDate(): " + jobInfo.getNextOccurrenceDate());
        log.debug("Calendar.getInstance().getTime(): " + Calendar.getInstance().getTime());
        log.debug("delay: " + delay);
        
        if (delay > 0)
	        regRenewFuture = regRenewScheduler.schedule(this.regRenewTimerTask, 
	        		jobInfo.getNextOccurrenceDate().getTime() - now, TimeUnit.MILLISECONDS);
        
        this.agentStateMachine.agent.persistAgentInfo(this.testInfo);
	}
	
	/**
	 * Starts the evaluation timer only when the agent is UNIDENTIFIED and some entitlement has a
	 * requested count above zero. Otherwise any running evaluation job is left untouched, because
	 * stop is called only inside the branch.
	 */
	public void scheduleEvalJob() {
		TechSupportInfo.SmartAgentState currentState = this.testInfo.getCurrentState();
		
	    ScheduledJobInfo jobInfo = getScheduledJobInfoByName(ScheduledJobType.EVALUATION.toString());
	    if (jobInfo == null)
	    	return;
        
	    // The remaining evaluation time is only logged here; it is reduced when the job is
	    // stopped.
	    long evalRemaining = this.testInfo.getEvaluationPeriodRemaining();
	    log.debug("evalRemaining: " + evalRemaining);
        if (currentState == TechSupportInfo.SmartAgentState.UNIDENTIFIED &&
    		isEntitlementConsumed(this.agent.getEntitlementList())) {
	    	this.stopEvalScheduledJob();
	    	
	    	updateEvalJob(jobInfo);
	        
	        this.evalScheduler = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {  
	 		   @Override  
	 		   public Thread newThread(Runnable runnable) {  
	 		      Thread thread = Executors.defaultThreadFactory().newThread(runnable);  
	 		      thread.setDaemon(true);
	 		      return thread;  
	 		   }  
	 		})  ;
	        
	        this.evalTimerTask = (EvalJob) jobInfo;
	        
	        // The first check runs after evalCheckDelay, and later checks run every
	        // EVAL_CHECK_FREQUENCY milliseconds.
	        evalFuture = evalScheduler.scheduleAtFixedRate(this.evalTimerTask, this.evalCheckDelay,
		        	Constants.EVAL_CHECK_FREQUENCY, TimeUnit.MILLISECONDS);
	        // The in-evaluation flag is set before persisting, so the saved state shows evaluation
	        // as active. stopEvalScheduledJob clears it.
	        this.testInfo.setInEvaluation(true);
	        this.agentStateMachine.agent.persistAgentInfo(this.testInfo);
	    } else {
        	log.debug("eval timer not started");
        }
	}
	
	/**
	 * cancel(false) lets a registration call already in progress finish. shutdown stops the
	 * executor from taking new tasks without interrupting its thread.
	 */
	public void stopRegisterRetryJob() {
		if (this.regRetryFuture != null) {
			this.regRetryFuture.cancel(false);
			this.regRetryFuture = null;
		}
		if (this.regRetryScheduler != null)
			this.regRetryScheduler.shutdown();
		
	    // The record is reset even when nothing was scheduled, so a later schedule always starts
	    // from zero attempts.
	    ScheduledJobInfo jobInfo = getScheduledJobInfoByName(ScheduledJobType.REG_RETRY.toString());
	    if (jobInfo == null) {
	    	log.debug("stopRegisterRetryJob: jobInfo is null");
	    	return;
	    }
	    
	    jobInfo.setCanceled(true);
	    jobInfo.setRecurring(false);
	    jobInfo.setNumAttempts(0);
	    jobInfo.setNextOccurrenceDate(new Date(0));
        
	    log.debug("done stopRegisterRetryJob");
	}
	
	public void stopRegRenewScheduledJob() {
		if (this.regRenewFuture != null) {
			this.regRenewFuture.cancel(false);
			this.regRenewFuture = null;
		}
		if (this.regRenewScheduler != null)
			this.regRenewScheduler.shutdown();
		
	    ScheduledJobInfo jobInfo = getScheduledJobInfoByName(ScheduledJobType.REG_RENEW.toString());
	    if (jobInfo == null) {
	    	log.debug("stopRegRenewScheduledJob: jobInfo is null");
	    	return;
	    }
	    
	    jobInfo.setCanceled(true);
	    jobInfo.setNumAttempts(0);
	    jobInfo.setNextOccurrenceDate(new Date(0));
	    jobInfo.setRecurring(false);
        
	    log.debug("done stopRegRenewScheduledJob");
	}
	
	public void stopAuthRenewScheduledJob() {
		if (this.authFuture != null) {
			this.authFuture.cancel(false);
			this.authFuture = null;
		}
		if (this.authScheduler != null)
			this.authScheduler.shutdown();
		
	    ScheduledJobInfo jobInfo = getScheduledJobInfoByName(ScheduledJobType.AUTH_RENEW.toString());
	    if (jobInfo == null) {
	    	log.debug("stopRegRenewScheduledJob: jobInfo is null");
	    	return;
	    }
	    
	    jobInfo.setCanceled(true);
	    jobInfo.setNumAttempts(0);
	    jobInfo.setNextOccurrenceDate(new Date(0));
	    jobInfo.setRecurring(false);
        
	    log.debug("done stopAuthRenewScheduledJob");
	}
	
	/**
	 * Before cancelling, charges the time used in the current period against the remaining
	 * evaluation time. With a period of 3,600,000 ms and 1,000,000 ms left until the next check,
	 * 2,600,000 ms are consumed. The result is clamped at zero.
	 */
	public void stopEvalScheduledJob() {
		if (this.evalFuture != null) {
			if (!this.evalFuture.isCancelled()) {
				long evalConsumed = Constants.EVAL_CHECK_FREQUENCY - this.evalFuture.getDelay(TimeUnit.MILLISECONDS);
				log.debug("evalConsumed: " + evalConsumed);
				long newEval = this.testInfo.getEvaluationPeriodRemaining() - evalConsumed;
				if (newEval < 0)
					newEval = 0;
				log.debug("newEval: " + newEval);
		        this.testInfo.setEvaluationPeriodRemaining(newEval);
			}
			this.evalFuture.cancel(false);
			this.evalFuture = null;
		}
		
		if (this.evalScheduler != null)
			this.evalScheduler.shutdown();
		// Cleared whether or not a future existed, so the flag is false after any stop.
		this.testInfo.setInEvaluation(false);
		
	    ScheduledJobInfo jobInfo = getScheduledJobInfoByName(ScheduledJobType.EVALUATION.toString());
	    if (jobInfo == null) {
	    	log.debug("stopRegRenewScheduledJob: jobInfo is null");
	    	return;
	    }
	    
	    jobInfo.setCanceled(true);
	    jobInfo.setNextOccurrenceDate(new Date(0));
	    jobInfo.setRecurring(false);
        
	    log.debug("done stopEvalScheduledJob");
	}
	
	/**
	 * Linear search of the job list, returning the first record whose name equals the given one.
	 * It returns null when the list is missing or no name matches.
	 */
	ScheduledJobInfo getScheduledJobInfoByName(String name) {
		if (this.agent.getTechSupportInfo().getScheduledJobInfoList() == null)
			return null;
		for (ScheduledJobInfo jobInfo : 
			this.agent.getTechSupportInfo().getScheduledJobInfoList())
			if (jobInfo.getJobName().equals(name))
				return jobInfo;
		return null;
	}

	/**
	 * Returns true as soon as any non-null entitlement has a requested count above zero. A null
	 * list, null entries and zero counts all count as not consumed.
	 */
	boolean isEntitlementConsumed(List<Entitlement> entList) {
		if (entList == null)
			return false;
		
		for (Entitlement ent : entList) {
			if (ent != null && ent.getRequestedCount() > 0)
				return true;
		}

		return false;
	}

	/**
	 * Marks the record recurring and not canceled, and stamps the initial run on first use. A
	 * calculated time of zero cancels the record. Otherwise the previous next occurrence, or the
	 * initial run if there was none, becomes the last occurrence, the new time is stored and the
	 * attempt count goes up by one.
	 */
	public void updateRegisterRetryJob(ScheduledJobInfo jobInfo) {
		jobInfo.setRecurring(true);
		jobInfo.setCanceled(false);
		if (jobInfo.getInitialRun().getTime() == 0)
			jobInfo.setInitialRun(Calendar.getInstance().getTime());
		long nextTime = calculateNextRegisterRetryTime(jobInfo);
		if (nextTime == 0)
			jobInfo.setCanceled(true);
		else {
			if (jobInfo.getNextOccurrenceDate().getTime() != 0)
				jobInfo.setLastOccurrenceDate(jobInfo.getNextOccurrenceDate());
			else
				jobInfo.setLastOccurrenceDate(jobInfo.getInitialRun());
			jobInfo.setNextOccurrenceDate(new Date(nextTime));
			jobInfo.setNumAttempts(jobInfo.getNumAttempts() + 1);
		}
	}

	/**
	 * Same bookkeeping as the retry update. Here a zero from calculateNextAuthRenewTime, which
	 * happens when a failed job is in a state with no retry interval, cancels the record.
	 */
	public void updateAuthRenewJob(ScheduledJobInfo jobInfo) {
		jobInfo.setRecurring(true);
		jobInfo.setCanceled(false);
		if (jobInfo.getInitialRun().getTime() == 0)
			jobInfo.setInitialRun(Calendar.getInstance().getTime());
		long nextTime = calculateNextAuthRenewTime(jobInfo);
		if (nextTime == 0)
			jobInfo.setCanceled(true);
		else {
			if (jobInfo.getNextOccurrenceDate().getTime() != 0)
				jobInfo.setLastOccurrenceDate(jobInfo.getNextOccurrenceDate());
			else
				jobInfo.setLastOccurrenceDate(jobInfo.getInitialRun());
			jobInfo.setNextOccurrenceDate(new Date(nextTime));
			jobInfo.setNumAttempts(jobInfo.getNumAttempts() + 1);
		}
	}

	/**
	 * Same bookkeeping, driven by calculateNextRegRenewTime. That method returns zero once the
	 * registration is past its expiry, which cancels the record.
	 */
	public void updateRegRenewJob(ScheduledJobInfo jobInfo) {
		jobInfo.setRecurring(true);
		jobInfo.setCanceled(false);
		if (jobInfo.getInitialRun().getTime() == 0)
			jobInfo.setInitialRun(Calendar.getInstance().getTime());
		long nextTime = calculateNextRegRenewTime(jobInfo);
		if (nextTime == 0)
			jobInfo.setCanceled(true);
		else {
			if (jobInfo.getNextOccurrenceDate().getTime() != 0)
				jobInfo.setLastOccurrenceDate(jobInfo.getNextOccurrenceDate());
			else
				jobInfo.setLastOccurrenceDate(jobInfo.getInitialRun());
			jobInfo.setNextOccurrenceDate(new Date(nextTime));
			jobInfo.setNumAttempts(jobInfo.getNumAttempts() + 1);
		}
	}
	
	public void updateEvalJob(ScheduledJobInfo jobInfo) {
		jobInfo.setRecurring(true);
		jobInfo.setCanceled(false);
		if (jobInfo.getInitialRun().getTime() == 0)
			jobInfo.setInitialRun(Calendar.getInstance().getTime());
		// The next evaluation check is the current time plus one check period.
		long nextTime = Calendar.getInstance().getTimeInMillis() + Constants.EVAL_CHECK_FREQUENCY; 
		if (nextTime == 0)
			jobInfo.setCanceled(true);
		else {
			if (jobInfo.getNextOccurrenceDate().getTime() != 0)
				jobInfo.setLastOccurrenceDate(jobInfo.getNextOccurrenceDate());
			else
				jobInfo.setLastOccurrenceDate(jobInfo.getInitialRun());
			jobInfo.setNextOccurrenceDate(new Date(nextTime));
			jobInfo.setNumAttempts(jobInfo.getNumAttempts() + 1);
		}
	}

	/**
	 * Attempts 0 through 15 wait 15 minutes, and from the sixteenth attempt on the wait is one
	 * hour. Both are measured from the current time.
	 */
	public long calculateNextRegisterRetryTime(ScheduledJobInfo jobInfo) {
		Calendar next = Calendar.getInstance();
		
		if (jobInfo.getNumAttempts() < 16)
			next.add(Calendar.MINUTE, 15);
		else
			next.add(Calendar.HOUR, 1);

		return next.getTimeInMillis();
	}

	/**
	 * When the job has not failed, it returns the stored authorization-next time, or the current
	 * time if that is unset or zero. When it has failed, the wait depends on state: 23 hours when
	 * AUTHORIZED, 15 minutes for the first eight attempts and then 4 hours when OUT_OF_COMPLIANCE,
	 * and 1 hour when AUTHORIZED_EXPIRED. Any other state returns zero, which cancels the job.
	 */
	public long calculateNextAuthRenewTime(ScheduledJobInfo jobInfo) {
		TestInfo testInfo = this.agent.getTechSupportInfo().getTestInfo();
		if (jobInfo.isCanceled()) {
			log.debug("calculateNextAuthRenewTime: job is canceled");
			return 0;
		}

		Calendar next = Calendar.getInstance();

		if (!jobInfo.isFailed()) {
			log.debug("calculateNextAuthRenewTime: regular period");
			Date regularNext = testInfo.getAuthorizationNext();
			if (regularNext != null && regularNext.getTime() != 0) {
				next.setTime(regularNext);
			}
		}
		else {
			TechSupportInfo.SmartAgentState state = testInfo.getCurrentState();
			log.debug("calculateNextAuthRenewTime: current state: " + state);
			if (state == TechSupportInfo.SmartAgentState.AUTHORIZED) {
				next.add(Calendar.HOUR, 23);
			} else if (state == TechSupportInfo.SmartAgentState.OUT_OF_COMPLIANCE) {
				if (jobInfo.getNumAttempts() < 8)
					next.add(Calendar.MINUTE, 15);
				else
					next.add(Calendar.HOUR, 4);
			} else if (state == TechSupportInfo.SmartAgentState.AUTHORIZED_EXPIRED) {
				next.add(Calendar.HOUR, 1);
			} else {
				next.setTimeInMillis(0);
			}
		};
			
		return next.getTimeInMillis();
	}

	/**
	 * Returns zero for a canceled job or once the registration expiry has passed; the expiry date
	 * must not be null, since Date.after throws on null. A job that has not failed uses the stored
	 * next-renew date when one is set, and every other case retries one hour from now.
	 */
	public long calculateNextRegRenewTime(ScheduledJobInfo jobInfo) {
		TestInfo testInfo = this.agent.getTechSupportInfo().getTestInfo();
		if (jobInfo.isCanceled()) {
			log.debug("calculateNextRegRenewTime: job is canceled");
			return 0;
		}

		Calendar next = Calendar.getInstance();
		
		if (next.getTime().after(testInfo.getRegistrationExpire())) {
			log.debug("already past the expiration");
			return 0;
		}
		
		Date regularNext = testInfo.getRegistrationNextRenew();
		if (!jobInfo.isFailed() && regularNext != null && regularNext.getTime() != 0) {
			log.debug("calculateNextRegRenewTime: regular period");
			next.setTime(regularNext);
		}
		else {
			log.debug("calculateNextRegRenewTime: every one hour");
			next.add(Calendar.HOUR, 1);
		}
		
		return next.getTimeInMillis();
	}

	public long getEvalCheckDelay() {
		return evalCheckDelay;
	}

	/**
	 * Only takes effect the next time scheduleEvalJob starts the evaluation timer.
	 */
	public void setEvalCheckDelay(long evalCheckDelay) {
		this.evalCheckDelay = evalCheckDelay;
	}
}
