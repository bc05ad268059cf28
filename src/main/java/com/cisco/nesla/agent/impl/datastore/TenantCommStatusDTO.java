/*
 * Holds one tenant's communication record as a serializable bean: the kind of exchange, its
 * outcome, the last and next attempt times and the last reason. Fields are filled only through the
 * setters after the no-argument constructor runs.
 */
package com.cisco.nesla.agent.impl.datastore;

import java.io.Serializable;
import java.util.Date;

/**
 * Serializable communication status of a tenant: type 1 = registration, 3 = renewal,
 * 4 = authorization; state 0 = failed, 1 = succeeded.
 */
public class TenantCommStatusDTO implements Serializable{
	/**
	 * Fixed at 1. Changing it makes instances serialized earlier fail to deserialize with
	 * InvalidClassException.
	 */
	private static final long serialVersionUID = 1L;

	private int communicationType;
	private int communicationState;
	private Date lastAttempt;
	private String lastReason;
	private Date nextAttempt;

	public TenantCommStatusDTO() {

	}
	public int getCommunicationType() {
		return communicationType;
	}
	public void setCommunicationType(int communicationType) {
		this.communicationType = communicationType;
	}
	public int getCommunicationState() {
		return communicationState;
	}
	public void setCommunicationState(int communicationState) {
		this.communicationState = communicationState;
	}
	/**
	 * The setters store the Date they are given, and the getters return that same object, so
	 * changing the Date outside this class also changes this record.
	 */
	public Date getLastAttempt() {
		return lastAttempt;
	}
	public void setLastAttempt(Date lastAttempt) {
		this.lastAttempt = lastAttempt;
	}
	public String getLastReason() {
		return lastReason;
	}
	public void setLastReason(String lastReason) {
		this.lastReason = lastReason;
	}
	public Date getNextAttempt() {
		return nextAttempt;
	}
	public void setNextAttempt(Date nextAttempt) {
		this.nextAttempt = nextAttempt;
	}
}
