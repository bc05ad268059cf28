package com.cisco.nesla.agent;

/**
 * ConversionStatus is used to represent the status of a DLC conversion operation.
 * 
 */
public class ConversionStatus {

    /**
     * Status of conversion.
     */
    private SmartAgentConversionStatus status;

    /**
     * Status message for a failed conversion. Use this for logging purposes but do not show it to customer.
     */
    private String statusMessage;
    
    /**
     * Status message for a failed conversion that is appropriately localized so it can be shown to customer.
     */
    private String statusMessageLocalized;
    
    /**
     * If conversion was failed, then set this to true
     */
    private boolean isConversionFailed;

    /**
     * Returns the status of conversion.
     * 
     * @return Status of conversion.
     */
    public SmartAgentConversionStatus getStatus() {
        // status and isConversionFailed are separate fields, and nothing here keeps them
        // consistent. A caller testing for failure should read isConversionFailed rather than
        // infer it from status.
        return status;
    }

    /**
     * Sets the status of conversion.
     * 
     * @param status
     *            Conversion status.
     */
    public void setStatus(SmartAgentConversionStatus status) {
        this.status = status;
    }

    /**
     * Returns the status message for a failed conversion. Use this only for logging purposes.
     * 
     * @return Status message for a failed conversion.
     */
    public String getStatusMessage() {
        // This is null until set. Only a failed conversion is meant to populate it.
        return statusMessage;
    }

    /**
     * Sets the status message for a failed conversion. Populate this field only for a failed conversion.
     * 
     * @param statusMessage
     *            Status message for a failed conversion.
     */
    public void setStatusMessage(String statusMessage) {
        this.statusMessage = statusMessage;
    }

    /**
     * Returns the status message for a failed conversion that has been appropriately localized for the customer. Use this only for showing to customer.
     * 
     * @return Status message for a failed conversion that has been appropriately localized for the customer.
     */
    public String getStatusMessageLocalized() {
        // This is null until set. It is kept apart from statusMessage so that log text and
        // customer-facing text can differ.
        return statusMessageLocalized;
    }

    /**
     * Sets the status message for a failed conversion that has been appropriately localized for the customer. Populate this field only for a failed conversion.
     * 
     * @param statusMessageLocalized
     *            Status message for a failed conversion that has been appropriately localized for the customer.
     */
    public void setStatusMessageLocalized(String statusMessageLocalized) {
        this.statusMessageLocalized = statusMessageLocalized;
    }

    /**
     * Returns true if the result of conversion was failure
     * 
     * @return true if the result of conversion was failure
     */
    public boolean isConversionFailed() {
		// This defaults to false, so a newly built object reports no failure until
		// setConversionFailed(true) is called.
		return isConversionFailed;
	}

    /**
     * Sets the field showing the result of conversion
     * 
     * @param isConversionFailed
     *            true if the result of conversion was failure
     */
	public void setConversionFailed(boolean isConversionFailed) {
		this.isConversionFailed = isConversionFailed;
	}
}
