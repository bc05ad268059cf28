/*
 * Conversion states, each paired with a display label; toString returns that label, so printing
 * SmartAgentConversionPolling gives WAITING FOR RESPONSE.
 */
package com.cisco.nesla.agent;

public enum SmartAgentConversionStatus {
    SmartAgentConversionInvalid ("INVALID CONVERSION"),
    SmartAgentConversionNotStarted ("NOT STARTED"),
    SmartAgentConversionSuccess ("SUCCEEDED"),
    SmartAgentConversionAlreadyConverted ("ALREADY CONVERTED"),
    SmartAgentConversionFailed ("FAILED"),
    SmartAgentConversionPolling ("WAITING FOR RESPONSE"),
    SmartAgentConversionStarted ("CONVERSION STARTED"),
    SmartAgentConversionRetry ("CONVERSION RETRY");
    
    private String value;
    
    SmartAgentConversionStatus(String value) {
        this.value = value;  
    }
    
    /**
     * Overrides Enum.toString, while name() still returns the constant name.
     */
    public String toString() {
        return value;
    }
}
