package com.cisco.nesla.agent;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * A secured universal device identifier (SUDI) is a key and certificate on the device that are used to identify a device.
 * 
 */
@XmlRootElement
public class SUDI extends UDI {

    /**
     * IP address of the device.
     */
    private String ipAddress;

    /**
     * Constructor.
     * 
     * @param pid
     *            Product identification string.
     * @param sn
     *            Serial number string.
     * @param vid
     *            Version identification string.
     * @param suvi
     *            Secure unique version identifier.
     * @param uuid
     *            UUID string.
     * @param hostIdentifier
     *            Host identifier string.
     * @param macAddress
     *            MAC address of the device.
     * @param ipAddress
     *            IP address of the device.
     */
    public SUDI(String pid, String sn, String vid, String suvi, String uuid, String hostIdentifier, String macAddress,
            String ipAddress) {
        // The first seven arguments go to UDI in the same order. Only ipAddress is kept in this
        // class.
        super(pid, sn, vid, suvi, uuid, hostIdentifier, macAddress);
        this.ipAddress = ipAddress;
    }

    /**
     * Default constructor.
     */
    public SUDI() {
        // ipAddress stays null with this constructor until setIpAddress is called.
        super();
    }

    /**
     * Returns the IP address associated with the UDI.
     * 
     * @return IP address.
     */
    public String getIpAddress() {
        return ipAddress;
    }

    /**
     * Sets the IP address to be associated with the UDI.
     * 
     * @param ipAddress
     *            IP address.
     */
    public void setIpAddress(String ipAddress) {
        this.ipAddress = ipAddress;
    }

    @Override
    public String toString() {
        // This reads the UDI fields directly, so they must stay visible to subclasses.
        return "SUDI [ipAddress=" + ipAddress + ", pid=" + pid + ", sn=" + sn + ", vid=" + vid + ", suvi=" + suvi + ", uuid=" + uuid + ", hostIdentifier=" + hostIdentifier
                + ", macAddress=" + macAddress + "]";
    }

}
