package com.cisco.nesla.agent;

import java.util.Date;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * Carries one entitlement with its notification time. The notification type comes from the
 * superclass.
 */
@XmlRootElement
public class EntitlementNotification extends SmartAgentNotification {

    protected Entitlement entitlement;
    protected Date notificationTime;

    /**
     * Constructor
     * 
     * @param nType Notification Type
     * @param entitlement Entitlement
     * @param notificationTime notification time
     */
    public EntitlementNotification(NotificationType nType, Entitlement entitlement, Date notificationTime) {
        super(nType);
        // The entitlement is stored by reference, so later changes to it are visible through this
        // notification.
        this.entitlement = entitlement;
        this.notificationTime = notificationTime;
    }

    /**
     * Constructor with tenant context id
     * 
     * @param nType Notification Type
     * @param entitlement Entitlement
     * @param notificationTime notification time
     * @param tenantContextId Tenant context id of this notification
     */
    public EntitlementNotification(NotificationType nType, Entitlement entitlement, Date notificationTime, String tenantContextId) {
        super(nType);
        this.entitlement = entitlement;
        this.notificationTime = notificationTime;
        // "N.A." in any letter case leaves tenantContextId at the superclass value. A null
        // argument fails the equalsIgnoreCase test and is assigned.
        if (!"N.A.".equalsIgnoreCase(tenantContextId)) {
            this.tenantContextId = tenantContextId;
        }
    }

    /**
     * Default Constructor
     */
    public EntitlementNotification() {
    }

    /**
     * Returns the entitlement carried by this notification.
     * 
     * @return Entitlement Entitlement usage information.
     */
    public Entitlement getEntitlement() {
        return entitlement;
    }

    /**
     * @return Date notification Time
     */
    public Date getNotificationTime() {
        return notificationTime;
    }

    /**
     * Sets the entitlement returned in the notification information on agent device.
     * 
     * @param entitlement
     *            Entitlement usage information.
     */
    public void setEntitlement(Entitlement entitlement) {
        this.entitlement = entitlement;
    }

    /**
     * Sets the notification time returned in the notification information on agent device.
     * 
     * @param notificationTime
     *            Date notification Time.
     */
    public void setNotificationTime(Date notificationTime) {
        this.notificationTime = notificationTime;
    }

    @Override
    public String toString() {
        // tenantContextId is not included in this output. notificationType and agentID come from
        // the superclass.
        return "EntitlementNotification [entitlement=" + entitlement + ", notificationTime="
                + notificationTime + ", notificationType=" + notificationType + ", agentID=" + agentID + "]";
    }
}
