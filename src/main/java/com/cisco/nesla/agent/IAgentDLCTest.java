package com.cisco.nesla.agent;

/**
 * Interface used for testing Data License Connector functionality via a test application for internal development purposes.
 * 
 */
public interface IAgentDLCTest extends ISmartAgentDLC {

}
