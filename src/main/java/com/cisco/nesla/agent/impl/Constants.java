/*
 * Holds shared static settings: version values, the state file name, the signature hash, the
 * default registration mode, evaluation timing, service endpoints and the keystore file name.
 */
package com.cisco.nesla.agent.impl;

import com.cisco.nesla.plugin.ICrypto;

/**
 * This class contains constant variables for use by other classes
 *
 */
public class Constants {

	/**
	 * These fields are not final, so any code can reassign them at runtime; only KEYSTORE_NAME is
	 * a compile-time constant.
	 */
	public static String AGENT_VERSION = "1.3";
	public static String AGENT_STATE_FILE = "state.yml";
	public static String MESSAGE_VERSION = "1.1";
	public static byte PLR_VERSION  = 1;
	public static ICrypto.SignatureDigestHash SIGNATURE_TYPE = ICrypto.SignatureDigestHash.SHA256;
	public static String DEFAULT_REG_MODE = "PREPAID";
	
	public static long DEFAULT_EVALUATION_PERIOD = 7776000000L;
	
	/**
	 * In milliseconds; EvalJob subtracts it from the remaining evaluation time on each run.
	 */
	public static int EVAL_CHECK_FREQUENCY = 1000 * 60; //60 seconds
	
	public static String PRODUCTION_URL = "https://licensing.example/its/service/oddce/services/DDCEService";
	public static String ALPHA_URL = "https://licensing-alpha.example/its/service/oddce/services/DDCEService";
	
	public static final String KEYSTORE_NAME = "agentStore";
}
