/*
 * Mutable holder for one returned key, filled field by field through setters. It has no getters,
 * so the only way shown to read its fields is toString.
 */
package com.cisco.nesla.agent;

/**
 * One third-party key returned by requestThirdPartyKeys.
 */
public class ThirdPartyKeysValue {

    private String ID;
    private String keyID;
    private String message;
    private String name;
    private String routing;
    private String status;
    private String value;

    public void setID(String ID) {
        this.ID = ID;
    }

    public void setKeyID(String keyID) {
        this.keyID = keyID;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setRouting(String routing) {
        this.routing = routing;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setValue(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        // Lists all seven fields in one bracketed line, and a null field prints as the text null.
        return "ThirdPartyKeysValue [ID=" + ID + ", keyID=" + keyID + ", message=" + message + ", name=" + name
                + ", routing=" + routing + ", status=" + status + ", value=" + value + "]";
    }
}
