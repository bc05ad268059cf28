package com.cisco.nesla.agent;

import com.cisco.elo.common.model.lic.Ability;
import com.cisco.elo.common.model.rum.Location;

import java.util.Date;
import java.util.List;

/**
 * This is the base interface implemented by all "Smart Agent" enabled objects.
 * 
 */
public interface ISmartAgent {

    /**
     * Shuts down a smart agent enabled object or its host device. This may trigger reloading or rebooting.
     * 
     * @throws SmartAgentException
     */
    void shutdown() throws SmartAgentException;

    /**
     * Enables Smart Agent.
     * 
     * @throws SmartAgentException
     */
    void enable() throws SmartAgentException;

    /**
     * Returns true if Smart Agent is enabled.
     * 
     * @return True if Smart Agent is enabled else false.
     */
    boolean isEnabled();

    /**
     * Returns true if unit is in evaluation mode. In EVAL mode modeExpires indicates how much time is left in this mode.
     * 
     * @return True if unit is in evaluation mode else false.
     */
    boolean isEvaluationMode();

    /**
     * Disables Smart Agent.
     * 
     * @throws SmartAgentException
     */
    void disable() throws SmartAgentException;

    /**
     * Disables Smart Agent. Optionally cleans up all authorization state, including trust-anchors, keys, authorizations and reservation state.
     * 
     * @param cleanup
     *            Cleanup all authorization state.
     * @throws SmartAgentException
     */
    void disable(boolean cleanup) throws SmartAgentException;

    /**
     * Registers the Smart Agent.
     * 
     * @param token
     *            Token.
     * @param force
     *            True: Forces registration. False: Does not force registration.
     * @throws SmartAgentException
     */
    void register(String token, boolean force) throws SmartAgentException;

    /**
     * Deregisters the Smart Agent.
     * 
     * @throws SmartAgentException
     */
    void deregister() throws SmartAgentException;

    /**
     * Requests the entitlement.
     * 
     * @param entitlementTag
     *            Entitlement tag.
     * @param entitlementVersion
     *            Entitlement version.
     * @param requestedCount
     *            Requested count. Set its value to -1 for unlimited entitlement.
     * @param notificationListener
     *            Listens to all the notification.
     * @throws SmartAgentException
     */
    void requestEntitlement(String entitlementTag, String entitlementVersion, int requestedCount, IEntitlementNotificationListener notificationListener) throws SmartAgentException;

    /**
     * Releases entitlement.
     * 
     * @param entitlement
     *            Entitlement.
     * @throws SmartAgentException
     */
    void releaseEntitlement(Entitlement entitlement) throws SmartAgentException;

    /**
     * Renews ID certificate.
     * 
     * @throws SmartAgentException
     */
    void renewIdCert() throws SmartAgentException;

    /**
     * Renews authorization or registration.
     * 
     * @throws SmartAgentException
     */
    void renewAuth() throws SmartAgentException;

    /**
     * Adds notification listener to receive notifications from Smart Agent.
     * 
     * @param notificationListener
     *            Notification Listener.
     */
    void addNotificationListener(ISmartAgentNotificationListener notificationListener);

    /**
     * Sets the listener that receives the notifications for one entitlement.
     * 
     * @param entitlementTag
     *            Entitlement tag.
     * @param notifyListener
     *            Entitlement Notification Listener.
     */
    void setEntitlementListener(String entitlementTag, IEntitlementNotificationListener notifyListener);

    /**
     * Returns the technical support information that can be used as an aid for diagnosing issues.
     * 
     * @return TechSupport Info.
     */
    TechSupportInfo getTechSupportInfo();

    /**
     * Returns the UDI of the agent.
     * 
     * @return UDI.
     */
    UDI getUDI();

    /**
     * Returns an array of all entitlements currently authorized.
     * 
     * @return Entitlement List.
     */
    List<Entitlement> getEntitlementList();

    /**
     * Returns agent's IDCertificate to sign a message.
     * 
     * @return SmartAgentCertificate - Agent's IDCertificate.
     */
    SmartAgentCertificate getIDCertificate();

    /**
     * Returns agent's Signing Certificate to sign a message.
     * 
     * @return SmartAgentCertificate.
     */
    SmartAgentCertificate getSigningCertificate();

    /**
     * Returns the version of the smart agent object or host device.
     * 
     * @return Smart Agent Version as a string.
     */
    String getVersion();

    /**
     * Returns the "show" command output as an XML. The application to call this API. It does some additional processing before generating the final report.
     * 
     * @param showCommandType
     *            Type of the show command output: ShowOutput, ShowUDI or ShowTech.
     * @param showCommandData
     *            Command Data.
     * @return "show" command output XML.
     */
    String dumpShowCommandOutput(TechSupportInfo.ShowCommandType showCommandType, String... showCommandData);

    /**
     * This method is called by a licensed feature to request third party encryption keys. This API is synchronous and the API waits until a response from the vendor is returned and passed back to the requester.
     * 
     * @param forceRefresh
     *            forceRefresh: If this is set to true, keys will always be retrieved from the licensing backend. If set to false, a key may be returned that is cached in the agent but which may be stale.
     * @param retry
     *            1. True: Retry in case of communication failure. 2. False: No retry in case of communication failure.
     * @param keyParams
     *            VendorKeyParam [] <vendor tag, vendor description, license tag>. Vendor tag is case-sensitive. Vendor description is ignored for licensing purposes and should ideally be used for UI display purposes.
     * @return Array of Key object
     * @throws SmartAgentException
     */
    ThirdPartyKeysValue[] requestThirdPartyKeys(boolean forceRefresh, boolean retry, ThirdPartyKeysParam[] keyParams) throws SmartAgentException;

    /**
     * Enables Resource Utilization support.
     * 
     * @throws SmartAgentException
     */
    void enableUtility() throws SmartAgentException;

    /**
     * Disables Resource Utilization support.
     * 
     * @throws SmartAgentException
     */
    void disableUtility() throws SmartAgentException;

    /**
     * Sends the RUM report to licensing authorities (CSSM).
     * 
     * @throws SmartAgentException
     */
    void sendRumReport() throws SmartAgentException;

    /**
     * Sends the quanity reporting information to licensing authority.
     * 
     * @param isEUSAllowed
     *            True: End user support is allowed. False: End user support is not allowed.
     * @throws SmartAgentException
     */
    void sendBulkRumReport(boolean isEUSAllowed) throws SmartAgentException;

    /**
     * Fetches RUM report status.
     * 
     * @throws SmartAgentException
     */
    void pollRumStatus() throws SmartAgentException;

    /**
     * Sets a customer specific ID that can be used by the end user for troubleshooting.
     * 
     * @param customId
     *            Custom Id.
     */
    void setCustomId(String customId);

    /**
     * Returns the customer ID for the smart agent.
     * 
     * @return Customized id.
     */
    String getCustomId();

    /**
     * Clears the customer ID for the smart agent.
     */
    void clearCustomId();

    /**
     * Sets the location of the smart agent enabled device. It identifies the location where smart agent is running.
     * 
     * @param location
     *            Object containing Device Location.
     */
    void setLocation(Location location);

    /**
     * This call allows dynamic control of privacy data included for transmission to the licensing authorities.
     * 
     * @param dataPrivacy
     *            Data privacy object.
     */
    void setPrivacy(DataPrivacy dataPrivacy);

    /**
     * Requests an export authorization via an embedded entitlement. If the embedded entitlement ID chosen to make the request is currently installed via smart agent on this device, this will be successfully executed. If the embedded entitlement ID is not currently installed via smart agent on this device but the user has reserved the ID for export purposes and has entitled the device to authorize the reserved ID (for export purposes only), this will also be successfully executed. Otherwise, this API call will return an error indicating the embedded entitlement ID is not installed.
     * 
     * @param embeddedEntitlementTag
     *            the ID of the embedded entitlement
     * @param entitlementVersion
     *            the version of the entitlement. Versioning system starts and increments automatically as follows: After a new registration (Re) where the current entitlement was not requested, the version is "1.0". After a new registration (Re) where the current entitlement was requested, the version is "1.1". After a renewal where the request has not been received, the version is "1.2". Subsequent renewals increase the minor version number by one. After a new request, the version is "2.0", and subsequent renewal usage requests increment the minor version number by 1.
     * @param notificationListener
     *            listener class to receive entitlement-related notifications
     * @throws SmartAgentException
     */
    void requestExportAuthorization(String embeddedEntitlementTag, String entitlementVersion, IEntitlementNotificationListener notificationListener) throws SmartAgentException;

    /**
     * Returns a previously acquired export authorization (entitlement). The return of the export authorization may be initiated only for an entitlement that was authorized via applications which use the smart agent infrastructure, and only on this same device. The embedded entitlement ID used to request the export authorization on the device must be a persistently stored entitlement in this device's smart agent, and this request will remove it from the store.
     * 
     * @param embeddedEntitlementTag
     *            the ID of the embedded entitlement
     * @param entitlementVersion
     *            the version of the entitlement. Versioning system starts and increments automatically as follows: After a new registration (Re) where the current entitlement was not requested, the version is "1.0". After a new registration (Re) where the current entitlement was requested, the version is "1.1". After a renewal where the request has not been received, the version is "1.2". Subsequent renewals increase the minor version number by one. After a new request, the version is "2.0", and subsequent renewal usage requests increment the minor version number by 1.
     * @param notificationListener
     *            listener class to receive entitlement-related notifications
     * @throws SmartAgentException
     */
    void returnExportAuthorization(String embeddedEntitlementTag, String entitlementVersion, IEntitlementNotificationListener notificationListener) throws SmartAgentException;

    /**
     * Stops an in-progress export authorization request retry or returns a completed export authorization request.
     * 
     * @throws SmartAgentException
     */
    void cancelExportRetry() throws SmartAgentException;

    /**
     * Factory reset smart agent.
     * 
     * @throws SmartAgentException
     */
    void factoryReset() throws SmartAgentException;

    /**
     * Returns an array of all capabilities of the Smart Agent enabled object.
     * 
     * @return Ability Array.
     */
    Ability[] getCapabilities();

    /**
     * Requests an export restricted authorization via an embedded entitlement. If the embedded entitlement ID chosen to make the request is currently installed via smart agent on this device, this will be successfully executed. If the user has reserved the ID for export purposes and the device either does not have any other non-export such entitlements or is set to authorize that particular entitlement ID, this will also be successfully executed. Otherwise, this API call will return an error indicating the embedded entitlement ID is not installed.
     * An important thing to note is that applications use this call for any export-restricted entitlement's *initial* authorization (where the request_count field = 1) as well. This is in contrast to how usual non-export entitlements are mainly authorized using this call for incrementing their request counts, rather than for their initial requests.
     *   !!! IMPORTANT: For export-restricted entitlements, their returns should still be done via the returnExportAuthorization API call mentioned above, NOT via this API
     *                by passing a request_count equal to 0. !!!
     * Besides, Export Control Authorization is essentially the same as Export Authorization but may be used by mechanisms other than smart agent.
     * This is provided to build in the capability to share or assign export controlled entitlements (perpetual only therefore) between a group of devices via
     * other technologies besides Cisco GLO, including secure communication with 3rd-parties in the field like Cisco Partners, smart agent is downloaded to which
     * may be connected/communicating with the customer's GLO account.
     * 
     * @param entitlementTag
     *            the ID of the entitlement
     * @param entitlementVersion
     *            the version of the entitlement. Versioning system starts and increments automatically as follows: After a new registration (Re) where the current entitlement was not requested, the version is "1.0". After a new registration (Re) where the current entitlement was requested, the version is "1.1". After a renewal where the request has not been received, the version is "1.2". Subsequent renewals increase the minor version number by one. After a new request, the version is "2.0", and subsequent renewal usage requests increment the minor version number by 1.
     * @param notificationListener
     *            listener class to receive entitlement-related notifications
     * @throws SmartAgentException
     */
    void requestExportRestrictedEntitlement(String entitlementTag, String entitlementVersion, IEntitlementNotificationListener notificationListener) throws SmartAgentException;

    /**
     * Enables Resource Utilization support.
     * 
     * @param reportingMode
     *            Utility Reporting Mode
     * @throws SmartAgentException
     */
    void enableUtility(TechSupportInfo.UtilityReportingMode reportingMode) throws SmartAgentException;

    /**
     * Reports application's license usage in non event-based model to the licensing authority so that 
     * utility licensing can bill accordingly as product was used for this much time.
     * 
     * @param entitlementTag
     *            the ID of application license tag
     * @param usage
     *            the usage count of the license
     * @param displayName
     *            display name for the entitlement for GUI use.
     * @param startDate
     *            license usage start date.
     * @param endDate
     *            license usage end date (to facilitate recovery of past usage)
     *            only sent if endTimeSupported smart agent capability is present
     * @param sessionId
     *            sessionId to carry out 2 calls to report begin and end in non event-based model (optional).
     * @param notificationListener
     *            listener class to receive notifications on out of compliance, enforcemode changes, rum units notifications
     *  @return datetime value which needs to be reported back for license usage ending
     *  @throws SmartAgentException if utility licensing is disabled on the device or if there's an error
     *          (except communication) is encountered from licensing authority   
     */
    long reportUtilityLicensingUsage(String entitlementTag, int usage, String displayName, Date startDate, Date endDate, String sessionId, IEntitlementNotificationListener notificationListener) throws SmartAgentException;

    /**
     * Fetches RUM status report.
     * @param getStatusFetchFromServerTimeout
     *                The amount of the time in seconds client wait to get the response from server.
     * 
     * @return refresh status object.
     * @throws SmartAgentException if server encounters a communication error during poll.
     */
    TechSupportInfo.RumPollStatus pollRumStatus(long getStatusFetchFromServerTimeout) throws SmartAgentException;
    
    /**
     * Simply clears the RUM report event log along with a related ACK in TinyDB on the device.
     * 
     * @throws SmartAgentException if an error is encountered
     */
    void clearEventLog() throws SmartAgentException;
}
