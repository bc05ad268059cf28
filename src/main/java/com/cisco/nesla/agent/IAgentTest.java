package com.cisco.nesla.agent;

import javax.xml.bind.annotation.XmlEnum;

/**
 * Interface used for testing agent functionality via a test application for internal development purposes.
 * 
 */
public interface IAgentTest extends ISmartAgent {

    /**
     * Triggers expiration for the requested timer. The expiration time is the current time plus timeoutExpire. E.g. if the current time is 11:45 GMT and an expire time of 2 hr is specified, then the timer will be reset will expire at 1:45 GMT.
     * 
     * @param testExpireType
     *            Timer to expire.
     * @param timeoutExpire
     *            Expire offset time.
     */
    void triggerTestExpire(TestExpireType testExpireType, long timeoutExpire);

    /**
     * Returns the expire time for the specified timer. E.g. getTestExpire(TestExpireEvalPeriod) can be used to retrieve the evaluation period expire time.
     * 
     * @param testExpireType
     *            Timer for which expire information is required.
     * @return Expire time.
     */
    long getTestExpire(TestExpireType testExpireType);

    /**
     * Clears the RUM report information stored on the device.
     */
    void clearRumReport();

    /**
     * Prints the JSON of the next response from licensing authority.
     */
    void printNextResponse();

    /**
     * Sets the measurement interval for the utility component. The reporting interval will be dynamically changed when the reporting intervals are next processed.
     * 
     * @param interval_sec
     *            Measurement interval in seconds.
     */
    void setUtilityMeasurementPeriod(int interval_sec);

    /**
     * Sets the reporting interval for the utility component. The reporting interval will be dynamically changed when the reporting intervals are next processed.
     * 
     * @param interval_sec
     *            Reporting interval in seconds.
     */
    void setUtilityReportInterval(int interval_sec);
    
    /**
     * Sets Retry period when failing to communicate with CSSM.
     * 
     * @param interval_sec
     *            Retry period in seconds.
     */
    void setUtilityCommRetryPeriod(int interval_sec);

    /**
     * Sets communication failure forced flag for testing.
     * 
     * @param enable
     *            Enable/disable communication failure.
     */
    void setUtilityCommSendFailure(boolean enable);

    /**
     * Enables the server id check for testing.
     * 
     * @throws SmartAgentException if an error is encountered
     */
    void enableServerIdCheck() throws SmartAgentException;

    /**
     * Disables the server id check for testing.
     * 
     * @throws SmartAgentException if an error is encountered
     */
    void disableServerIdCheck() throws SmartAgentException;

    /**
     * Test hook for the DLC poll: passes the poll id and seconds to the agent.
     * 
     * @param pollId
     *            Poll id.
     * @param seconds
     *            Seconds.
     */
    void testPollDLC(long pollId, long seconds);

    /**
     * Test hook that clears the device-led conversion state.
     * 
     * @throws SmartAgentException if an error is encountered
     */
    void testClearConversion() throws SmartAgentException;

    /**
     * Types of timers.
     * 
     */
	@XmlEnum
    public static enum TestExpireType {
        /**
         * Evaluation period end time.
         */
        TestExpireEvalPeriod,
        /**
         * Authorization lease end time.
         */
        TestExpireAuth,
        /**
         * Authorization lease renewal time.
         */
        TestExpireAuthRenew,
        /**
         * Identity cert expiry time.
         */
        TestExpireIdCert,
        /**
         * Identity cert renewal time.
         */
        TestExpireIdCertRenew,
        /**
         * Bulk RUM scheduled export time.
         */
        TestExpireBulkRum,
        /**
         * RUM status check time.
         */
        TestExpireRUMStatus
    }
}
