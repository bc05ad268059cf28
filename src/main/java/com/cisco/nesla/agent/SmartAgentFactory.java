package com.cisco.nesla.agent;

import com.cisco.nesla.agent.impl.SmartAgentDLCImpl;
import com.cisco.nesla.agent.impl.SmartAgentImpl;
import com.cisco.nesla.agent.impl.common.Constants;
import com.cisco.nesla.agent.impl.manager.EventLogManager;
import com.cisco.nesla.plugin.ICommunication;
import com.cisco.nesla.plugin.ICrypto;
import com.cisco.nesla.plugin.IPlatformDependent;
import com.cisco.nesla.plugin.IPlatformIndependent;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.impl.StdSchedulerFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds the four plugin implementations and the listener, and hands out one shared agent instance
 * per factory.
 */
public class SmartAgentFactory {
    protected static final Logger log = LoggerFactory.getLogger(SmartAgentFactory.class.getName());

    private ICommunication commImpl;
    private IPlatformIndependent piImpl;
    private IPlatformDependent pdImpl;
    private ICrypto cryptoImpl;
    private ISmartAgentNotificationListener agentListener;
    
    private IStandAloneAgent theAgentInstance = null;
    private ISmartAgentDLC theDLCAgentInstance = null;
    
    private Scheduler scheduler;
    private EventLogManager eventLogManager;


    public Scheduler getScheduler() {
        return scheduler;
    }

    public EventLogManager getEventLogManager() {
        return eventLogManager;
    }

    /**
     * Constructor to create agent factory.
     * 
     * @param commImpl interface layer to Communication implementation
     * @param piImpl interface layer to Platform Independent implementation
     * @param pdImpl interface layer to Platform Dependent implementation
     * @param cryptoImpl interface layer to Crypto library implementation
     * @param agentListener interface to the listener for Smart Agent notifications/events
     */
    public SmartAgentFactory(ICommunication commImpl, IPlatformIndependent piImpl, IPlatformDependent pdImpl,
            ICrypto cryptoImpl, ISmartAgentNotificationListener agentListener) throws IllegalArgumentException {

        // All five collaborators are required. The check runs before any field is assigned or any
        // plugin is linked.
        if ((commImpl == null) || (piImpl == null) || (pdImpl == null) || (cryptoImpl == null)
                || (agentListener == null))
            throw new IllegalArgumentException("null input is not allowed.");

        this.pdImpl = pdImpl;
        this.piImpl = piImpl;
        this.commImpl = commImpl;
        this.cryptoImpl = cryptoImpl;
        this.agentListener = agentListener;

        log.debug("pdImpl: " + pdImpl.toString());
        log.debug("piImpl: " + piImpl.toString());
        log.debug("commImpl: " + commImpl.toString());
        log.debug("cryptoImpl: " + cryptoImpl.toString());

        // Plugins are linked before the scheduler and EventLogManager exist. getScheduler() or
        // getEventLogManager() called from inside setAgentFactory still returns null.
        this.pdImpl.setAgentFactory(this);
        this.piImpl.setAgentFactory(this);
        this.commImpl.setAgentFactory(this);
        this.cryptoImpl.setAgentFactory(this);

        try {
            // With default properties, Quartz hands back the scheduler already registered under
            // the default name, so several factories in one JVM may share it.
            scheduler = new StdSchedulerFactory().getScheduler();
            scheduler.start();
        } catch (SchedulerException e) {
            // The failure is only printed. Construction continues, and getScheduler() may then
            // return null.
            e.printStackTrace();
        }
        
        // Built from the pdImpl given here; a later setPdImpl() does not rebuild it.
        eventLogManager = new EventLogManager(this.pdImpl);
    }

    /**
     * Method for setting the agent factory for all of the current platform pieces.
     */
    public void associateAgentFactory() {
        // The setters below do not link a new plugin back to this factory, so call this after
        // replacing one.
        this.pdImpl.setAgentFactory(this);
        this.piImpl.setAgentFactory(this);
        this.commImpl.setAgentFactory(this);
        this.cryptoImpl.setAgentFactory(this);
    }

    /**
     * Returns the shared agent instance as ISmartAgent, creating it on first use.
     * 
     * @return instance of ISmartAgent
     */
    public ISmartAgent getSmartAgent() {
        // getSmartAgent, getSmartAgentHA, getSmartAgentPLR and getSmartAgentDLC all return the
        // same SmartAgentImpl. Each cast throws ClassCastException if that object does not
        // implement the requested interface.
        return getTestAgent();
    }

    /**
     * Returns the shared agent instance as ISmartAgentHA, creating it on first use.
     * 
     * @return instance of ISmartAgentHA
     */
    public ISmartAgentHA getSmartAgentHA() {
        return (ISmartAgentHA) getTestAgent();
    }

    public ISmartAgentPLR getSmartAgentPLR() {
        return (ISmartAgentPLR) getTestAgent();
    }

    // Switches the message version to 1.3 before handing out the shared agent
    public ISmartAgentDLC getSmartAgentDLC() {
        // MESSAGE_VERSION is static, so this changes it for the whole process, and it stays set
        // for later calls.
        Constants.MESSAGE_VERSION = "1.3"; 
        return (ISmartAgentDLC) getTestAgent();
    }

    /**
     * Returns the shared agent instance as IAgentTest, creating it on first use.
     * 
     * @return instance of IAgentTest
     */
    public synchronized IAgentTest getTestAgent() {
        // Shares theAgentInstance and the lock on this factory with getStandAloneAgent(), so both
        // return the same object.
        if (theAgentInstance == null) {
            theAgentInstance = new SmartAgentImpl(this);
            log.debug("construced new SmartAgentJavaTest instance");
        } else {
            log.debug("re-use existing SmartAgentJavaTest instance");
        }
        return theAgentInstance;
    }

    /**
     * Returns the shared DLC agent instance, creating it on first use.
     * 
     * @return instance of ISmartAgentDLC
     */
    public synchronized ISmartAgentDLC getTestAgentDLC() {
        // Kept apart from theAgentInstance; getSmartAgentDLC() does not return this object.
        if (theDLCAgentInstance == null) {
            theDLCAgentInstance = new SmartAgentDLCImpl(this);
            log.debug("construced new SmartAgentJavaTest instance");
        } else {
            log.debug("re-use existing SmartAgentJavaTest instance");
        }
        return theDLCAgentInstance;
    }

    // Getters and setters for the platform pieces

    public ICommunication getCommImpl() {
        return this.commImpl;
    }

    public void setCommImpl(ICommunication commImpl) {
        this.commImpl = commImpl;
    }

    public IPlatformIndependent getPiImpl() {
        return this.piImpl;
    }

    public void setPiImpl(IPlatformIndependent piImpl) {
        this.piImpl = piImpl;
    }

    public IPlatformDependent getPdImpl() {
        return pdImpl;
    }

    public void setPdImpl(IPlatformDependent pdImpl) {
        this.pdImpl = pdImpl;
    }

    public ICrypto getCryptoImpl() {
        return cryptoImpl;
    }

    public void setCryptoImpl(ICrypto cryptoImpl) {
        this.cryptoImpl = cryptoImpl;
    }

    public ISmartAgentNotificationListener getAgentListener() {
        return agentListener;
    }

    public void setAgentListener(ISmartAgentNotificationListener agentListener) {
        this.agentListener = agentListener;
    }
    
    //This method is used to find out if the agent is in a cmd disabled state.
    public boolean isAgentEnabled(){
        // Reports false until some getter has created the shared agent.
        if( theAgentInstance == null )
            return false;
        else
            return theAgentInstance.isEnabled();
    }
    
    //This method is used to get the version of the agent.
    public static String getAgentVersion() {
        // The leading slash resolves from the classpath root rather than this class's package.
        String filePath = "/version.prop";
        InputStream versionFileStream = SmartAgentFactory.class.getResourceAsStream(filePath);
        // A missing or unreadable file falls back to Constants.AGENT_VERSION. A file without a
        // "version" key returns null.
        if(null == versionFileStream) {
            return Constants.AGENT_VERSION;
        }
        
        Properties versionProperties = new Properties();
        try {
            versionProperties.load(versionFileStream);
            versionFileStream.close();
            
            return (String) versionProperties.get("version");
        } catch (IOException e) {
            return Constants.AGENT_VERSION;
        }
    }
    
    /**
     * Returns the shared agent instance as IStandAloneAgent, creating it on first use.
     * 
     * @return instance of IStandAloneAgent
     */
    public synchronized IStandAloneAgent getStandAloneAgent() {
        if (theAgentInstance == null) {
            theAgentInstance = new SmartAgentImpl(this);
            log.debug("construced new SmartAgentJavaTest instance");
        } else {
            log.debug("re-use existing SmartAgentJavaTest instance");
        }
        return theAgentInstance;
    }

}
