package com.cisco.nesla.agent;

/**
 * Base of the notifications the agent hands to its listeners: the notification type, the agent id
 * and the tenant context id.
 */
public class SmartAgentNotification {

    /**
     * Notification types
     */
    public static enum NotificationType {
        NotifyRegisterSuccess,
        NotifyRegisterFailed,
        NotifyDeRegisterSuccess,
        NotifyDeRegisterFailed,
        NotifyAuthRenewSuccess,
        NotifyAuthRenewFailure,
        NotifyIdCertRenewSuccess,
        NotifyIdCertRenewFail,
        NotifyIdCertExpired,
        NotifyIdCertNotStarted,
        NotifyEnforcementMode,
        NotifyEvalExpiryWarning,
        NotifyEvalExpired,
        NotifyExportControlled,
        NotifyExportRequestFailure,
        NotifyExportReturnFailure,
        NotifyRumReportSuccess,
        NotifyRumReportFailure,
        NotifyRumStatusFailure,
        NotifyConversionStarted,
        NotifyConversionStatus,
        NotifyConversionComplete,
        NotifyConversionFailed,
        NotifyReservationInProgress,
        NotifyCommFailure,
        CommRestored
    }

    protected NotificationType notificationType;
    protected String agentID;
    // null unless a subclass stores one; subclasses never store "N.A.".
    protected String tenantContextId;

    /**
     * Default Constructor
     */
    public SmartAgentNotification() {
    }

    /**
     * Constructor
     * 
     * @param nType notification type
     */
    public SmartAgentNotification(NotificationType nType) {
        this.notificationType = nType;
    }

    /**
     * Returns the type a listener tells notifications apart by.
     * 
     * @return notification type
     */
    public NotificationType getNotificationType() {
        return notificationType;
    }
}
