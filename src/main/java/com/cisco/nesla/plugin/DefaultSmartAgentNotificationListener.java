package com.cisco.nesla.plugin;

import com.cisco.nesla.agent.GlobalNotification;
import com.cisco.nesla.agent.ISmartAgentNotificationListener;

/**
 * Sample implementation of notification listener of events from the Smart Agent
 * 
 */
public class DefaultSmartAgentNotificationListener implements ISmartAgentNotificationListener {

    /**
     * A null notification throws NullPointerException here, because toString is called directly on
     * it.
     */
    @Override
    public void onNotify(GlobalNotification notification) {
        // simple event display
        System.out.println("notification received: " + notification.toString());
    }

}
