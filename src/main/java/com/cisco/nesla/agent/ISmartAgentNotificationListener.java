package com.cisco.nesla.agent;

/**
 * Implemented by applications to receive notifications from Smart Agent.
 * 
 */
public interface ISmartAgentNotificationListener {

    /**
     * Called when notification is received by the device. The callback method will be called in the context of a thread launched by the caller on behalf of the consumer of the licensing service.
     * 
     * @param globalNotification
     *            Object notification from Smart Agent. Implementing applications should never throw any exception to calling function.
     */
    void onNotify(GlobalNotification globalNotification);
}
