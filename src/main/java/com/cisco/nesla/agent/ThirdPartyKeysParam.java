/*
 * Holder of seven strings that are set once through the constructor and then only read through
 * getters. There are no setters and no checks, so null values pass through unchanged.
 * SmartAgentRequestHandler.requestThirdPartyKeys forwards an array of these to the request
 * processor after its authorization check.
 */
package com.cisco.nesla.agent;

/**
 * One third-party key request entry, passed to requestThirdPartyKeys.
 */
public class ThirdPartyKeysParam {

    private String action;
    private String ID;
    private String keyID;
    private String name;
    private String routing;
    private String value;
    private String additionalInfo;

    /**
     * Constructor
     */
    public ThirdPartyKeysParam(String action, String ID, String keyID, String name, String routing, String value,
            String additionalInfo) {
        // All seven parameters are Strings, so swapping two arguments in a call still compiles;
        // the order here is the only mapping from argument to field.
        this.action = action;
        this.ID = ID;
        this.keyID = keyID;
        this.name = name;
        this.routing = routing;
        this.value = value;
        this.additionalInfo = additionalInfo;
    }

    public String getAction() {
        return action;
    }

    public String getID() {
        return ID;
    }

    public String getKeyID() {
        return keyID;
    }

    public String getName() {
        return name;
    }

    public String getRouting() {
        return routing;
    }

    public String getValue() {
        return value;
    }

    public String getAdditionalInfo() {
        return additionalInfo;
    }
}
