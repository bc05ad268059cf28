package com.cisco.nesla.agent;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * A device-wide notification carrying a failure reason, a message, an enforce mode and the
 * allowRestricted flag.
 */
@XmlRootElement
public class GlobalNotification extends SmartAgentNotification {

    protected SmartAgentStatusCode failReasonCode; // Failure Status code.
    protected String failMessage; // Failure Reason Message.
    protected Entitlement.EntitlementEnforceMode enforceMode;
    protected boolean allowRestricted;

    /**
     * Constructor
     * 
     * @param nType notification type
     * @param failReason failure reason code
     * @param failMessage failure reason message text
     * @param enforceMode enforce mode of the entitlement
     * @param allowRestricted allow restricted mode flag
     */
    public GlobalNotification(NotificationType nType, SmartAgentStatusCode failReason, String failMessage, Entitlement.EntitlementEnforceMode enforceMode,
            boolean allowRestricted) {
        // This constructor never touches tenantContextId, so it keeps whatever value the
        // superclass gives it.
        super(nType);
        this.failReasonCode = failReason;
        this.failMessage = failMessage;
        this.enforceMode = enforceMode;
        this.allowRestricted = allowRestricted;
    }

    /**
     * Constructor with tenant context id
     * 
     * @param nType notification type
     * @param failReason failure reason code
     * @param failMessage failure reason message text
     * @param enforceMode enforce mode of the entitlement
     * @param allowRestricted allow restricted mode flag
     * @param tenantContextId tenant context id for this notification
     */
    public GlobalNotification(NotificationType nType, SmartAgentStatusCode failReason, String failMessage, Entitlement.EntitlementEnforceMode enforceMode,
            boolean allowRestricted, String tenantContextId) {
        super(nType);
        this.failReasonCode = failReason;
        this.failMessage = failMessage;
        this.enforceMode = enforceMode;
        this.allowRestricted = allowRestricted;
        // As in EntitlementNotification, "N.A." in any case is not stored. A null argument is
        // stored as given.
        if (!"N.A.".equalsIgnoreCase(tenantContextId)) {
            this.tenantContextId = tenantContextId;
        }
    }

    /**
     * Default Constructor
     */
    public GlobalNotification() {
    }

    /**
     * @return global failure reason code
     */
    public SmartAgentStatusCode getFailReasonCode() {
        return failReasonCode;
    }

    /**
     * @return global failure reason message.
     */
    public String getFailMessage() {
        return failMessage;
    }

    /**
     * @return global enforce mode.
     */
    public Entitlement.EntitlementEnforceMode getEnforceMode() {
        return enforceMode;
    }

    /**
     * Sets the allowRestricted flag value in the global notification on agent device.
     * 
     * @param allowRestricted
     *            allowRestricted modeFlag.
     */
    public void setAllowRestricted(boolean allowRestricted) {
        this.allowRestricted = allowRestricted;
    }

    /**
     * Sets the global failure reason code value in the global notification on agent device.
     * 
     * @param failReason
     *            failReason Code.
     */
    public void setFailReasonCode(SmartAgentStatusCode failReason) {
        this.failReasonCode = failReason;
    }

    /**
     * Sets the reason message in the global notification on agent device.
     * 
     * @param failMessage
     *            reason message.
     */
    public void setFailMessage(String failMessage) {
        this.failMessage = failMessage;
    }

    /**
     * Sets the global enforce mode set in the global notification on agent device.
     * 
     * @param enforceMode
     *            global enforce mode.
     */
    public void setEnforceMode(Entitlement.EntitlementEnforceMode enforceMode) {
        this.enforceMode = enforceMode;
    }

    /**
     * This is false when the no-arg constructor was used and no setter ran.
     */
    public boolean isAllowRestricted() {
        return allowRestricted;
    }

    @Override
    public String toString() {
        // Unlike EntitlementNotification, this output includes tenantContextId.
        return "GlobalNotification [failReasonCode=" + failReasonCode + ", failMessage=" + failMessage
                + ", enforceMode=" + enforceMode + ", allowRestricted=" + allowRestricted
                + ", notificationType=" + notificationType + ", agentID=" + agentID + ", tenantContextId=" + tenantContextId + "]";
    }

}
