/*
 * Parameters for a poll message: the poll id, the type of the request being polled, and optionally
 * when the next poll is due. The two-argument constructor leaves pollNextTime null, and toString
 * then prints it as null.
 */
package com.cisco.nesla.agent.impl;

import java.util.Date;

public class PollMessageParam extends MessageParam {
	
	private long pollId;
	private String originalRequestType;
	private Date pollNextTime;
	
	public PollMessageParam(long pollId, String originalRequestType, Date pollNextTime) {
		this.pollId = pollId;
		this.originalRequestType = originalRequestType;
		this.pollNextTime = pollNextTime;
	}
	
	public PollMessageParam(long pollId, String originalRequestType) {
		this.pollId = pollId;
		this.originalRequestType = originalRequestType;
	}

	public long getPollId() {
		return pollId;
	}
	
	public String getOriginalRequestType() {
		return originalRequestType;
	}

	public Date getPollNextTime() {
		return pollNextTime;
	}

	@Override
	public String toString() {
		return "PollData [nonce=" + getNonce() + ", pollId=" + pollId + ", originalRequestType=" + originalRequestType
				+ ", pollNextTime=" + pollNextTime + "]";
	}
	
}
