package com.cisco.nesla.agent;

import com.cisco.elo.common.model.lic.ConversionData;

/**
 * This callback object is used to retrieve mapping data for conversion from the smart agent enabled object or host device.
 * 
 */
public interface ISmartAgentConversionCallback {

    /**
     * Returns conversion data.
     * 
     * @param udi
     *            UDI information.
     * @param containsDate
     *            True if eventTime is non-null else false.
     * @return Object containing the conversion data associated with the received udi.
     */
    ConversionData onInvoke(UDI udi, boolean containsDate);
}
