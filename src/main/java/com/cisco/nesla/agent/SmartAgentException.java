package com.cisco.nesla.agent;

public class SmartAgentException extends Exception {
    private static final long serialVersionUID = 1L;
    private SmartAgentStatusCode statusCode;

    /**
     * Creates a SmartAgentException.
     * 
     * @param statusCode
     * @see SmartAgentStatusCode
     */
    public SmartAgentException(SmartAgentStatusCode statusCode) {
        // statusCode must not be null: its message is read before the field is set, so null throws
        // NullPointerException.
        super(statusCode.getMessage());
        this.statusCode = statusCode;
    }

    /**
     * Creates a SmartAgentException.
     * 
     * @param message
     * @see Exception
     */
    public SmartAgentException(String message) {
        // Leaves statusCode null, so getStatusCode() returns null for exceptions built this way.
        super(message);
    }

    /**
     * Creates a SmartAgentException.
     * 
     * @param statusCode
     * @param message
     * @see Exception
     * @see SmartAgentStatusCode
     */
    public SmartAgentException(SmartAgentStatusCode statusCode, String message) {
        super(message);
        this.statusCode = statusCode;
    }

    /**
     * SmartAgentException's constructor with status code and another exception as associated cause.
     * 
     * @param statusCode
     * @param cause
     * @see SmartAgentStatusCode
     */
    public SmartAgentException(SmartAgentStatusCode statusCode, Throwable cause) {
        // getMessage() then yields the cause's toString(), or null when the cause is null.
        super(cause);
        this.statusCode = statusCode;
    }

    public SmartAgentStatusCode getStatusCode() {
        return statusCode;
    }
}
