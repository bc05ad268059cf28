/*
 * Holds agent-wide settings as static fields: agent identity and versions, licensing cloud
 * endpoints, timing defaults, storage size limits, the string keys shared by messages, and RUM
 * intervals. Fields declared without final can be reassigned by any code at runtime, and every
 * later read sees the new value. The final ones are fixed when the class loads.
 */
package com.cisco.nesla.agent.impl.common;

import com.cisco.nesla.plugin.ICrypto;

/**
 * General constants used throughout the API code.
 *
 */

public class Constants {
    // static settings
    public static String AGENT_VERSION = "1.3";
    public static String AGENT_NAME = "JAVA_AGENT";
    public static String AGENT_STATE_FILE = "state.yml";

    public static String MESSAGE_VERSION = "1.1";

    public static byte PLR_VERSION = 2;

    public static ICrypto.SignatureDigestHash SIGNATURE_TYPE = ICrypto.SignatureDigestHash.SHA256;

    public static String DEFAULT_REG_MODE = "PREPAID";

    /**
     * The L on the last factor matters. 90*24*3600 is 7,776,000 as an int, and multiplying by
     * 1000L makes it the long 7,776,000,000 ms, a value beyond the int limit of 2,147,483,647.
     */
    public static long DEFAULT_EVALUATION_PERIOD = 90 * 24 * 3600 * 1000L; // 90 days

    /**
     * This is in milliseconds, like DEFAULT_EVALUATION_PERIOD, not in seconds like the RUM
     * intervals.
     */
    public static int EVAL_CHECK_FREQUENCY = 60000; // 1 minute

    // Alpha and production URLs for the cisco licensing cloud.

    public static String PRODUCTION_URL = "https://tools.cisco.com/its/service/oddce/services/DDCEService";
    public static String RECEIVER_PRODUCTION_URL = "https://smartreceiver.cisco.com/licservice/license";
    public static String ALPHA_URL = "https://licensing-alpha.example/its/service/oddce/services/DDCEService";
    public static String RECEIVER_ALPHA_URL = "http://receiver-alpha.example/Transportgateway";

    /**
     * It is copied from RECEIVER_ALPHA_URL once at class initialisation. Because that source is
     * not final, reassigning it later leaves this value unchanged.
     */
    public final static String ENHANCED_RECEIVER_URL = RECEIVER_ALPHA_URL;

    // file name constants
    public final static String KEYSTORE_NAME = "agentStore";
    /**
     * SimpleDateFormat pattern giving abbreviated month, unpadded day, 24-hour time, four-digit
     * year, then time zone name.
     */
    public static final String GLOBAL_SIMPLE_DATEFORMAT = "MMM d HH:mm:ss yyyy z";
    public static final String GLOBAL_SIMPLE_DATEFORMAT_KEY = "smartagent_dateFormat";

    public static final String DEVICE_LOCAL = "local";
    public static final String DEVICE_ALL = "all";

    public static final String EXPORT_KEY_STORE = "exportkeyStore";

    public static final String AUTHORIZED = "AUTHORIZED";

    public static final String STANDALONE_AGENT_TCID = "N.A.";

    // Constants for trusted storage file sizes
    public final static long DEFAULT_EVENTLOG_MAX_SIZE = 5 * 1024 * 1024; // 5 MB
    public final static long DEFAULT_EACH_LOG_FILE_SIZE = 100 * 1024; // 100Kb



    // keys used in several messages.
    public static final String MSG_STATUS = "msgStatus";
    public static final String RETRY_SECONDS = "retrySeconds";
    public static final String REMAIN_SECONDS = "remainingSeconds";
    public static final String EXPIRED_TIME = "expiredTime";
    public static final String ERROR = "error";

    public static final String UDI = "udi";
    public static final String VERSION = "version";
    public static final String ID_TOKEN = "idToken";
    public static final String FORCE = "force";
    public static final String ENT_TAG = "entitlementTag";
    public static final String COUNT = "count";
    public static final String TYPE = "type";
    public static final String DISPLAY_NAME = "displayName";
    public static final String CONVERSION_STATUS = "conversionStatus";


    public static final String EXPORT_ALLOWED = "exportAllowed";
    public static final String EXPORT_STATUS = "exportStatus";

    public static final String ENABLED_FLAG = "enabled";

    public static final String HA_ROLE = "haRole";
    public static final String EVENT_TYPE ="eventType";
    public static final String OLD_UDI ="oldUdi";
    public static final String NEW_UDI ="newUdi";
    public static final String REQUEST_CODE ="requestCode";
    public static final String AUTH_CODE ="authorizationCode";
    public static final String RETURN_CODE ="returnCode";

    // for rum
    public final static int DEFAULT_RUM_MEASUREMENT_INTERVAL = 15 * 60; // seconds
    /**
     * Mutable working value seeded from the default. At the defaults, 900 seconds between
     * measurements and 14,400 seconds between reports gives one report per 16 measurement
     * intervals.
     */
    public static int RUM_MEASUREMENT_INTERVAL = DEFAULT_RUM_MEASUREMENT_INTERVAL;
    public final static int DEFAULT_RUM_REPORT_INTERVAL = 4 * 60 * 60; // seconds
    public static int RUM_REPORT_INTERVAL = DEFAULT_RUM_REPORT_INTERVAL;
    public static String RUM_REPORT_FILE = "pendingRUM";
}
