package com.cisco.nesla.agent;

/**
 * Marker interface for receiving notifications for metered usage information.
 * 
 */
public interface IMeteredUsageListener {
}
