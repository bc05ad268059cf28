/*
 * String codes for license operation outcomes, from plain OK and ERROR to specific failures in
 * connecting, validating data, or checking credentials and signatures.
 */
package com.cisco.elo.common.model.lic;

public class StatusCode {
	public static final String OK = "OK";
	public static final String ERROR = "ERROR";
	/**
	 * Error to indicate that internal system process failed, please retry after some
	 * time.
	 */
	public static final String LS_FAILED_PROCESS_RETRY_LATER = "LS_RETRY_LATER";
	/**
	 * LS_FAILED_PROCESS_RETRY_LATER above carries the value LS_RETRY_LATER rather than its own
	 * name, so code matching on the string must use that value.
	 */
	public static final String LS_INVALID_DATA = "LS_INVALID_DATA";
	public static final String LS_LICENGINE_FAIL_TO_CONNECT = "LS_LICENGINE_FAIL_TO_CONNECT";
	public static final String LS_LICENGINE_INVALID_CREDENTIAL = "LS_LICENGINE_INVALID_CREDENTIAL";
	public static final String LS_MISSING_OR_INVALID_DATA = "LS_MISSING_OR_INVALID_DATA";
	public static final String LS_CRYPTO_INVALID_CREDENTIAL = "LS_CRYPTO_INVALID_CREDENTIAL";
	public static final String LS_CRYPTO_INVALID_SIGNATURE = "LS_CRYPTO_INVALID_SIGNATURE";
	public static final String LS_CRYPTO_SERVER_EXCEPTION = "LS_CRYPTO_SERVER_EXCEPTION";
}
