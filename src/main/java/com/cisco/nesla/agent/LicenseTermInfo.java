package com.cisco.nesla.agent;

import java.util.Date;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * licensesTermInfo is used to represent the License Term Info object returned as part of Entitlement Usage Report.
 * 
 */
@XmlRootElement
public class LicenseTermInfo {

    /**
     * Licensing term types
     */
    public static enum TermType {

        /**
         * Unknown
         */
        UNKNOWN,
        /**
         * Perpetual
         */
        PERPETUAL,
        /**
         * Term
         */
        TERM,
        /**
         * Subscription
         */
        SUBSCRIPTION
    }

    /**
     * The type defaults to UNKNOWN, so it is null only after setType(null).
     */
    private TermType type = TermType.UNKNOWN; // Licensing term type
    /**
     * Both dates are null until set. Nothing here checks that startDate precedes endDate.
     */
    private Date startDate;
    private Date endDate;
    /**
     * Entitlement.aggregatedSLRCount sums this value across terms. The default is 0, so an unset
     * term adds nothing.
     */
    private int count; // Slr license term count
    private String subscriptionID; // slr subscription ID		

    /**
     * Returns the term type.
     * 
     * @return TermType
     */
    public TermType getType() {
        return type;
    }

    /**
     * Returns the start date.
     * 
     * @return Start date.
     */
    public Date getStartDate() {
        return startDate;
    }

    /**
     * Returns the end date.
     * 
     * @return End date.
     */
    public Date getEndDate() {
        return endDate;
    }

    /**
     * Returns the term count.
     * 
     * @return Term count.
     */
    public int getCount() {
        return count;
    }

    /**
     * Returns the subscription ID.
     * 
     * @return Subscription ID.
     */
    public String getSubscriptionID() {
        return subscriptionID;
    }

    /**
     * The setters store values as given, with no validation.
     */
    public void setType(TermType type) {
        this.type = type;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void setSubscriptionID(String subscriptionID) {
        this.subscriptionID = subscriptionID;
    }

    @Override
    public String toString() {
        return "LicenseTermInfo [type=" + type + ", startDate=" + startDate + ", endDate=" + endDate
                + ", count=" + count + ", subscriptionID=" + subscriptionID + "]";
    }

}
