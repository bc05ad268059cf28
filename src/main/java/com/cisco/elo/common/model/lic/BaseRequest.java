/*
 * Base request model holding the sudi data that the request subclasses inherit.
 */
package com.cisco.elo.common.model.lic;

public class BaseRequest {
	private SudiData sudi;

	public BaseRequest() {
	}

	public SudiData getSudi() {
		return sudi;
	}

	public void setSudi(SudiData sudiData) {
		sudi = sudiData;
	}
}
