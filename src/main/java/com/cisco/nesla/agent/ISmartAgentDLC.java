package com.cisco.nesla.agent;

/**
 * This is the interface implemented by all "Smart Agent" enabled platforms that enable the Data Licensing Connector component of the smart agent.
 * 
 */
public interface ISmartAgentDLC extends ISmartAgent {

    /**
     * Adds a conversion callback, which is invoked to retrieve mapping data from the smart agent enabled object or host device.
     * 
     * @param smartAgentConversionCallback
     *            Smart agent conversion callback.
     * @throws SmartAgentException
     */
    void addConversionCallback(ISmartAgentConversionCallback smartAgentConversionCallback) throws SmartAgentException;

    /**
     * Removes the registered conversion callback.
     * 
     * @param smartAgentConversionCallback
     *            Smart agent conversion callback.
     * @throws SmartAgentException
     */
    void removeConversionCallback(ISmartAgentConversionCallback smartAgentConversionCallback) throws SmartAgentException;

    /**
     * Removes all the registered conversion callbacks.
     * 
     * @throws SmartAgentException
     */
    void removeAllConversionCallbacks() throws SmartAgentException;

    /**
     * Sets the conversion mode for the smart agent enabled object to conversion automatic - DLC determines licenses to convert and the associated conversion data without intervention.
     * 
     * @param automatic
     *            If automatic is set to true, licenses are determined from the ISmartAgentConversionCallback set by the API startConversion() without intervention. DLC determines the need based on changes made to the license(s) on the smart agent enabled object or host device.
     *            Else if automatic is set to false, DLC selects all the currently committed licenses and (a valid eventTime) when any automatic change occurs in the configuration of optional packages or licenses. Conversion callback is made by DLC to the application to get eventTime at this point.
     * @throws SmartAgentException
     */
    void setAutomaticConversion(boolean automatic) throws SmartAgentException;

    /**
     * Starts conversion of the requested licenses. This may entail the conversion of ALL currently committed licenses but this depends on whether conversion is configured to ‘automatic’ or ‘manual’.
     * 
     * @throws SmartAgentException
     */
    void startConversion() throws SmartAgentException;

    /**
     * Stops conversion of requested licenses.
     * 
     * @throws SmartAgentException
     */
    void stopConversion() throws SmartAgentException;
}
