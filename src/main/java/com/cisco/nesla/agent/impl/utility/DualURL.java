/*
 * Holds connection settings for two separate endpoints, an authenticator and a collector, each
 * with its own URL, proxy address, proxy port and proxy credentials. It is a plain mutable holder
 * with no checks: values go in through the constructor or the setters and come back unchanged
 * through the getters.
 */
package com.cisco.nesla.agent.impl.utility;

public class DualURL {

    /**
     * Authenticator group: its URL plus the proxy used to reach it; a proxy port left unset stays
     * 0.
     */
    private String authenticatorURL;
    private String authenticatorProxyAddress;
    private int authenticatorProxyPort;
    private String authenticatorProxyUsername;
    private String authenticatorProxyPassword;
    /**
     * The collector group has the same five settings as the authenticator group and is set
     * independently, so the two endpoints may use different proxies or none.
     */
    private String collectorURL;
    private String collectorProxyAddress;
    private int collectorProxyPort;
    private String collectorProxyUsername;
    private String collectorProxyPassword;

    /**
     * Leaves every string null and both ports 0; callers fill the fields through the setters.
     */
    public DualURL() {
        super();
    }

    /**
     * Sets URL, proxy address and proxy port for both endpoints but no proxy usernames or
     * passwords, which stay null until their setters are called.
     */
    public DualURL(String authenticatorURL, String authenticatorProxyAddress, int authenticatorProxyPort,
            String collectorURL, String collectorProxyAddress, int collectorProxyPort) {
        super();
        this.authenticatorURL = authenticatorURL;
        this.authenticatorProxyAddress = authenticatorProxyAddress;
        this.authenticatorProxyPort = authenticatorProxyPort;
        this.collectorURL = collectorURL;
        this.collectorProxyAddress = collectorProxyAddress;
        this.collectorProxyPort = collectorProxyPort;
    }

    public String getAuthenticatorURL() {
        return authenticatorURL;
    }

    public String getAuthenticatorProxyAddress() {
        return authenticatorProxyAddress;
    }

    public int getAuthenticatorProxyPort() {
        return authenticatorProxyPort;
    }

    public String getAuthenticatorProxyUsername() {
        return authenticatorProxyUsername;
    }

    public String getAuthenticatorProxyPassword() {
        return authenticatorProxyPassword;
    }

    public String getCollectorURL() {
        return collectorURL;
    }

    public String getCollectorProxyAddress() {
        return collectorProxyAddress;
    }

    public int getCollectorProxyPort() {
        return collectorProxyPort;
    }

    public String getCollectorProxyUsername() {
        return collectorProxyUsername;
    }

    public String getCollectorProxyPassword() {
        return collectorProxyPassword;
    }

    public void setAuthenticatorURL(String authenticatorURL) {
        this.authenticatorURL = authenticatorURL;
    }

    public void setAuthenticatorProxyAddress(String authenticatorProxyAddress) {
        this.authenticatorProxyAddress = authenticatorProxyAddress;
    }

    /**
     * No range check: any int is kept, including 0 or negative values.
     */
    public void setAuthenticatorProxyPort(int authenticatorProxyPort) {
        this.authenticatorProxyPort = authenticatorProxyPort;
    }

    /**
     * Credentials can only be set through these setters, since neither constructor takes them.
     */
    public void setAuthenticatorProxyUsername(String authenticatorProxyUsername) {
        this.authenticatorProxyUsername = authenticatorProxyUsername;
    }

    public void setAuthenticatorProxyPassword(String authenticatorProxyPassword) {
        this.authenticatorProxyPassword = authenticatorProxyPassword;
    }

    public void setCollectorURL(String collectorURL) {
        this.collectorURL = collectorURL;
    }

    public void setCollectorProxyAddress(String collectorProxyAddress) {
        this.collectorProxyAddress = collectorProxyAddress;
    }

    public void setCollectorProxyPort(int collectorProxyPort) {
        this.collectorProxyPort = collectorProxyPort;
    }

    public void setCollectorProxyUsername(String collectorProxyUsername) {
        this.collectorProxyUsername = collectorProxyUsername;
    }

    public void setCollectorProxyPassword(String collectorProxyPassword) {
        this.collectorProxyPassword = collectorProxyPassword;
    }

    @Override
    public String toString() {
        return "DualURL [authenticatorURL=" + authenticatorURL + ", authenticatorProxyAddress="
                + authenticatorProxyAddress + ", authenticatorProxyPort=" + authenticatorProxyPort
                + ", authenticatorProxyUsername=" + authenticatorProxyUsername + ", authenticatorProxyPassword="
                + authenticatorProxyPassword + ", collectorURL=" + collectorURL + ", collectorProxyAddress="
                + collectorProxyAddress + ", collectorProxyPort=" + collectorProxyPort + ", collectorProxyUsername="
                + collectorProxyUsername + ", collectorProxyPassword=" + collectorProxyPassword + "]";
    }


}
