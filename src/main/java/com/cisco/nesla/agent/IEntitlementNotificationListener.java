package com.cisco.nesla.agent;

/**
 * Interface that needs to be implemented by applications to receive notifications from Smart Agent for the entitlement.
 * 
 */
public interface IEntitlementNotificationListener {

    /**
     * Called when entitlement notification is received by the device. The callback method will be called in the context of a thread launched by the caller on behalf of the consumer of the licensing service
     * 
     * @param notification
     *            implementing applications should never throw any exception to calling function.
     */
    public void onNotify(EntitlementNotification notification);
}
