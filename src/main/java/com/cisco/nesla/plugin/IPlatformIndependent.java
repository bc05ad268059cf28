package com.cisco.nesla.plugin;

import com.cisco.nesla.agent.SmartAgentException;

/**
 * Interface for platform specific functions
 *
 */
public interface IPlatformIndependent extends IPluginBase {
    /**
     * init call will be called before the plugin is used, custom plugin implemented should override this method
     * 
     * @throws SmartAgentException
     */
    public void init() throws SmartAgentException;

    /*
     * shutdown call will be called before the agent shuts down, custom plugin implemented should override this method
     * 
     * @throws SmartAgentException
     */
    public void shutdown() throws SmartAgentException;

    /**
     * get the locale string
     * 
     * @return locale
     */
    public String getLocale();

    /**
     * set the locale string for translation
     * 
     * @param locale
     */
    public void setLocale(String locale);

    /**
     * get the hostname
     * 
     * @return hostname
     */
    public String getHostname();

    /**
     * set the hostname
     * 
     * @param hostname
     */
    public void setHostname(String hostname);

    /**
     * get the ip address
     * 
     * @return ip address
     */
    public String getIPAddress();

    /**
     * set the ip address
     * 
     * @param ipAddress
     */
    public void setIPAddress(String ipAddress);

    /**
     * @return the compVersion
     */
    public String getCompVersion();

    /**
     * @param compVersion
     *            the compVersion to set
     */
    public void setCompVersion(String compVersion);

    /**
     * generate syslog message
     * 
     * @param severity
     * @param message
     */
    public void syslog(SysLogSeverity severity, String message);

    /**
     * debug message
     * 
     * @param message
     */
    public void debugMessage(String message);

    /**
     * error message
     * 
     * @param message
     */
    public void errorMessage(String message);

    /**
     * trace message
     * 
     * @param message
     */
    public void traceMessage(String message);

    /**
     * Syslog Severity levels
     * 
     */
    public enum SysLogSeverity {
        /**
         * Emergency 0 Emergency: system is unusable
         */
        EMERG,

        /**
         * Alert 1 Alert: action must be taken immediately
         */
        ALERT,

        /**
         * Critical
         */
        CRIT,

        /**
         * Error
         */
        ERR,

        /**
         * Warning
         */
        WARNING,

        /**
         * Notice
         */
        NOTICE,

        /**
         * Informational
         */
        INFO,

        /**
         * Debug
         */
        DEBUG
    }

}
