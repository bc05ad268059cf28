/*
 * Supplies platform-independent agent settings and logging as a JAXB-bound bean whose init and
 * shutdown do nothing. Locale and component version fall back to defaults when unset: the locale
 * to what I18nHandler reports, and the version to "1.0.0". syslog hands a message to the external
 * logger command and, if that cannot be launched, writes it to this class's SLF4J logger at a
 * level mapped from the severity. The debug, error and trace message methods write straight to the
 * logger named "ROOT". The agent factory and the tenant are excluded from XML, and the tenant is
 * never stored.
 */
package com.cisco.nesla.plugin;

import com.cisco.nesla.agent.ITenant;
import com.cisco.nesla.agent.SmartAgentException;
import com.cisco.nesla.agent.SmartAgentFactory;
import com.cisco.nesla.agent.impl.common.I18nHandler;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@XmlRootElement
public class DefaultPlatformIndependent implements IPlatformIndependent {

    private static final Logger log = LoggerFactory.getLogger(DefaultPlatformIndependent.class.getName());

    /**
     * getCompVersion returns this while compVersion is null.
     */
    protected final String DEFAULT_COMP_VERSION = "1.0.0";

    protected String locale;

    protected String hostname;

    protected String ipAddress;

    protected String compVersion;

    protected SmartAgentFactory parentFactory;

    @Override
    public void init() throws SmartAgentException {
    }

    @Override
    public void shutdown() throws SmartAgentException {
    }

    @Override
    public String getLocale() {
        // A set locale wins. Otherwise the I18nHandler singleton is asked on every call with no
        // caching, so changes there show up here.
        if (locale != null) {
            return locale;
        }
        // Appending turns the result into a String, and a null result becomes the text "null".
        StringBuilder sb = new StringBuilder();
        sb.append(I18nHandler.getInstance().getPidLocale());
        return sb.toString();
    }

    @Override
    public void setLocale(String locale) {
        this.locale = locale;
    }

    @Override
    public String getHostname() {
        return hostname;
    }

    @Override
    public void setHostname(String hostname) {
        this.hostname = hostname;
    }

    @XmlElement(name="ipaddress")
    @Override
    public String getIPAddress() {
        return ipAddress;
    }

    @Override
    public void setIPAddress(String ipaddress) {
        ipAddress = ipaddress;
    }

    @Override
    public String getCompVersion() {
        if (compVersion != null) {
            return compVersion;
        }
        return DEFAULT_COMP_VERSION;
    }

    @Override
    public void setCompVersion(String compversion) {
        compVersion = compversion;
    }

    @Override
    public void syslog(SysLogSeverity severity, String message) {
        // A null severity, or a null or empty message, is dropped silently with nothing logged
        // anywhere.
        if ((severity == null) || (message == null) || (message.length() == 0)) {
            return;
        }
        // message is passed as a single argument after "--" so it cannot be read as logger options
        String[] logcmd = { "logger", "-p", "USER." + severity.name(), "--", message };
        // Example: severity WARNING with message "disk full" runs logger, -p, USER.WARNING, --,
        // disk full as separate arguments, with no shell involved.
        try {
            // The process is started but not waited on, and its exit status is not checked. Its pipes
            // are closed at once. Only a failure to launch or to close a pipe reaches the fallback below.
            Process process = Runtime.getRuntime().exec(logcmd);
            process.getOutputStream().close();
            process.getInputStream().close();
            process.getErrorStream().close();
        } catch (Exception e) {
            String forwardMeg = "[syslog redirect]: " + message;
            // ALERT and WARNING map to warn, and CRIT, EMERG and ERR map to error. INFO and NOTICE
            // map to info, and DEBUG maps to debug. Any other constant logs nothing.
            switch (severity) {
                case ALERT: {
                    log.warn(forwardMeg);
                }
                    break;
                case CRIT: {
                    log.error(forwardMeg);
                }
                    break;
                case DEBUG: {
                    log.debug(forwardMeg);
                }
                    break;
                case EMERG: {
                    log.error(forwardMeg);
                }
                    break;
                case ERR: {
                    log.error(forwardMeg);
                }
                    break;
                case INFO: {
                    log.info(forwardMeg);
                }
                    break;
                case NOTICE: {
                    log.info(forwardMeg);
                }
                    break;
                case WARNING: {
                    log.warn(forwardMeg);
                }
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void debugMessage(String message) {
        // Each of the three message methods looks up the "ROOT" logger on every call instead of
        // using the class field. Messages therefore follow that logger's level and appenders, not
        // this class's.
        Logger logger = LoggerFactory.getLogger("ROOT");
        logger.debug(message);
    }

    @Override
    public void errorMessage(String message) {
        Logger logger = LoggerFactory.getLogger("ROOT");
        logger.error(message);
    }

    @Override
    public void traceMessage(String message) {
        Logger logger = LoggerFactory.getLogger("ROOT");
        logger.trace(message);
    }

    @Override
    @XmlTransient
    public SmartAgentFactory getAgentFactory() {
        return parentFactory;
    }

    @Override
    public void setAgentFactory(SmartAgentFactory agentFactory) {
        parentFactory = agentFactory;
    }

 
    @Override
    @XmlTransient
    public ITenant getTenant() {
        // setTenant discards its argument, so this is null even after a tenant is passed in.
        return null;
    }

    @Override
    public void setTenant(ITenant tenant) {
        // no op
    }

    @Override
    public String toString() {
        // Shows raw fields, so an unset locale or version prints "null" rather than its fallback.
        // The factory reference is left out.
        return "DefaultPlatformIndependent [locale=" + locale + ", hostname=" + hostname + ", ipAddress=" + ipAddress
                + ", compVersion=" + compVersion + "]";
    }

}
