/*
 * Login data (user name, password and token) read from JSON, with a toString that hides the secret
 * fields.
 */
package com.cisco.elo.common.model.lic;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class CredentialData {
/*
 * {
 * 		"userName":"xxx",
 * 		"password":"xxx",
 * 		"token":"xxx"
 * }
 */
	private String userName;
	private String password;
	private String authToken;
	
	public CredentialData() {}

	public String getUserName() {
		return this.userName;
	}
	
	public String getPassword() {
		return this.password;
	}
	
	/**
	 * This is mapped to the JSON key "token", not "authToken".
	 */
	@JsonProperty("token")
	public String getAuthToken() {
		return this.authToken;
	}

	public void setUserName(String username) {
		this.userName = username;
	}
	
	public void setPassword(String password) {
		this.password = password;
	}
	
	@JsonProperty("token")
	public void setAuthToken(String authToken) {
		this.authToken = authToken;
	}
	
	/**
	 * The password and token print as null when unset and as **** otherwise, so their values never
	 * appear through this method. The list opens with a comma after the bracket, for example
	 * "...[,userName=u1,password=****,authToken=null]".
	 */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder(super.toString());
		sb.append("[");
		sb.append(",").append("userName=").append(userName);
		sb.append(",").append("password=").append(password == null ? null : "****");
		sb.append(",").append("authToken=").append(authToken == null ? null : "****");
		sb.append("]");
		return sb.toString();
	}
	

}
