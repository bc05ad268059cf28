package com.cisco.nesla.agent;

/**
 * This is the interface implemented by "Smart Agent" enabled platforms that enable the Permanent License Reservation (PLR) and Node Locked licensing model component of the smart agent.
 * 
 */
public interface ISmartAgentPLR extends ISmartAgent {

    /**
     * Types of PLR Reservations
     */
    public static enum PLRType {

        /**
         * Universal PLR
         */
        UNIVERSAL,
        /**
         * Specific PLR
         */
        SPECIFIC,
    }

    /**
     * Status of PLR Reservations
     */
    public static enum PLRStatus {

        /**
         * PLR is disabled.
         */
        NONE,
        /**
         * In progress PLR reservation
         */
        IN_PROGRESS,
    	/**
    	 * PLR is Enabled
    	 */
    	UNIVERSAL,
    	 /**
    	 * Specific PLR is Enabled
    	 */
    	SPECIFIC,
               
    }

    /**
     * Enforcement types for SLR 
     */
    public static enum SLREnforcementMode {
        /**
         * Hard enforcement Mode
         */
        HARD,
        /**
         * Soft enforcement Mode
         */
        SOFT,
    }
    
    /**
     * Sets the SLR mode for the smart agent enabled object to be enabled.
     * 
     * @throws SmartAgentException
     */
    void enableReservation() throws SmartAgentException;

    /**
     * Requests redemption/release code for specific/universal PLR reservation based on the input type value.
     * 
     * @param type
     *            the reservation request type
     * @return Reservation code.
     * @throws SmartAgentException
     */
    String requestReservation(PLRType type) throws SmartAgentException;

    /**
     * Installs/Redeems the specific reservation from a node-locked license.
     * 
     * @param authCode
     *            the reservation code
     * @return install status as string.
     * @throws SmartAgentException
     */
    String installReservation(String authCode) throws SmartAgentException;

    /**
     * Cancels current PLR reservation request.
     * 
     * @throws SmartAgentException
     */
    void cancelReservation() throws SmartAgentException;

    /**
     * Requests for return license code of Universal PLR.
     * 
     * @return Response message.
     * @throws SmartAgentException
     */
    String returnReservation() throws SmartAgentException;

    /**
     * Requests for return code of installed PLR authorization code.
     * 
     * @param authCode
     *            the reservation code
     * @return Response message.
     * @throws SmartAgentException
     */
    String returnReservation(String authCode) throws SmartAgentException;
    
    /**
     * Sets the SLR mode for the smart agent enabled object to be disabled.
     * 
     * @throws SmartAgentException
     */
    void disableReservation() throws SmartAgentException;
    
    /**
     * Sets the SLR enforcement mode for the specific or universal SLR.
     * 
     * @param slrEnforcementMode
     *            SLR enforcement mode.
     */
    public void setSLREnforcementMode(SLREnforcementMode slrEnforcementMode);
}
