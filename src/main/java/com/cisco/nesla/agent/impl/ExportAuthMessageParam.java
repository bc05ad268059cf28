/*
 * Carries the feature name and device for an export authorization message, plus whether the
 * request is a retry. The two-argument constructor leaves retry false, and the nonce and message
 * type are inherited from MessageParam.
 */
package com.cisco.nesla.agent.impl;

public class ExportAuthMessageParam extends MessageParam {

	private String featureName;
	private String device;
	private boolean retry;
	
	public ExportAuthMessageParam(String featureName, String device) {
		this.featureName = featureName;
		this.device = device;
	}
	
	public ExportAuthMessageParam(String featureName, String device, boolean retry) {
		this.featureName = featureName;
		this.device = device;
		this.retry = retry;
	}

	public String getFeatureName() {
		return featureName;
	}

	public String getDevice() {
		return device;
	}
	
	public boolean isRetry() {
		return retry;
	}

	@Override
	public String toString() {
		return "ExportAuthMessageParam [featureName=" + featureName + ", device=" + device + ", retry=" + retry + "]";
	}

}
