/*
 * Mutable record for one DLC conversion entry: the no-argument constructor leaves every field
 * null, and callers fill it through setters and read it back through getters, with no checks or
 * conversion in between.
 */
package com.cisco.nesla.agent;

import java.util.Date;

/**
 * Class to hold information pertaining to the current DLC conversion entry.
 */
public class SmartAgentConversionEntry {
    private UDI udi;
    private ConversionStatus conversionStatus;
    private String status;
    private Date initialTime;
    private String failureMessage;
    private Date nextTime;

    /**
     * Nothing is set here, so each getter returns null until its setter has been called.
     */
    public SmartAgentConversionEntry() {
    }

 // Getters and setters
    public UDI getUdi() {
        return udi;
    }

    public void setUdi(UDI udi) {
        this.udi = udi;
    }

    public ConversionStatus getConversionStatus() {
        return conversionStatus;
    }

    public void setConversionStatus(ConversionStatus conversionStatus) {
        this.conversionStatus = conversionStatus;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public Date getInitialTime() {
        return initialTime;
    }

    /**
     * Stores the caller's Date object itself, so later changes to that Date show through
     * getInitialTime; setNextTime behaves the same way.
     */
    public void setInitialTime(Date initialTime) {
        this.initialTime = initialTime;
    }

    public String getFailureMessage() {
        return failureMessage;
    }

    public void setFailureMessage(String failureMessage) {
        this.failureMessage = failureMessage;
    }

    public Date getNextTime() {
        return nextTime;
    }

    public void setNextTime(Date nextTime) {
        this.nextTime = nextTime;
    }

    
}
