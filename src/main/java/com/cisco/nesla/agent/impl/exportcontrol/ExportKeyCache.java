package com.cisco.nesla.agent.impl.exportcontrol;

import java.io.Serializable;

/**
 * The serialized form is tied to the fixed serialVersionUID. Renaming or retyping fields can break
 * reading instances written earlier.
 */
public class ExportKeyCache implements Serializable {

	private static final long serialVersionUID = -6416770314484867745L;
	/**
	 * Both keys stay null until set.
	 */
	private String authorizationKey = null;
	private String returnKey = null;

	/**
	 * @return the authorizationKey
	 */
	public String getAuthorizationKey() {
		return authorizationKey;
	}

	/**
	 * @param authorizationKey
	 *            the authorizationKey to set
	 */
	public void setAuthorizationKey(String authorizationKey) {
		this.authorizationKey = authorizationKey;
	}

	/**
	 * @return the returnKey
	 */
	public String getReturnKey() {
		return returnKey;
	}

	/**
	 * @param returnKey
	 *            the returnKey to set
	 */
	public void setReturnKey(String returnKey) {
		this.returnKey = returnKey;
	}

	@Override
	public String toString() {
		return "Authorization Key [authorizationKey=" + authorizationKey + ", returnKey=" + returnKey + "]";
	}

}
