package com.cisco.nesla.agent;

/**
 * This interface is implemented by any platform that interacts with smart agent as an endpoint. It essentially interacts with CSSM via HLM protocol or IVSP MSL protocol.
 * 
 */
public interface IStandAloneAgent extends ISmartAgentDLC, ISmartAgentPLR, ISmartAgentHA, IAgentTest {

}
