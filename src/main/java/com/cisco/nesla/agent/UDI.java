/*
 * Holds a device identity as seven nullable strings (pid, sn, vid, suvi, uuid, hostIdentifier,
 * macAddress). JAXB reads and writes it as XML through the annotated getters. It converts to three
 * other forms: a colon-separated short string that fromShortFormatString parses back, a SudiData
 * object, and a comma-separated key string that skips null fields.
 */
package com.cisco.nesla.agent;

import com.cisco.elo.common.model.lic.SudiData;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class UDI {

    protected String pid;

    protected String sn;

    protected String vid;

    protected String suvi;

    protected String uuid;

    protected String hostIdentifier;

    protected String macAddress;

    public UDI(final String pid, final String sn, final String vid, final String suvi, final String uuid,
                          final  String hostIdentifier, final  String macAddress) {
        this.pid = pid;
        this.sn = sn;
        this.vid= vid;
        this.suvi = suvi;
        this.uuid = uuid;
        this.hostIdentifier = hostIdentifier;
        this.macAddress = macAddress;
    }

    /**
     * JAXB needs a no-argument constructor to create the object when unmarshalling; every field
     * starts out null.
     */
    public UDI() {
    }

    @XmlElement(name = "pid", required = true)
    public String getPID() {
        return pid;
    }

    @XmlElement(name = "sn", required = true)
    public String getSN() {
        return sn;
    }

    @XmlElement(name = "vid")
    public String getVID() {
        return vid;
    }

    @XmlElement(name = "suvi")
    public String getSUVI() {
        return suvi;
    }

    @XmlElement(name = "uuid")
    public String getUUID() {
        return uuid;
    }

    public String getHostIdentifier() {
        return hostIdentifier;
    }

    @XmlElement(name = "macaddress")
    public String getMACAddress() {
        return macAddress;
    }

    public void setPID(String pid) {
        this.pid = pid;
    }

    public void setSN(String sn) {
        this.sn = sn;
    }

    public void setVID(String vid) {
        this.vid = vid;
    }

    public void setSUVI(String suvi) {
        this.suvi = suvi;
    }

    public void setUUID(String uuid) {
        this.uuid = uuid;
    }

    public void setHostIdentifier(String hostIdentifier) {
        this.hostIdentifier = hostIdentifier;
    }

    public void setMACAddress(String macAddress) {
        this.macAddress = macAddress;
    }

    @Override
    public String toString() {
        return "UDI [pid=" + pid + ", sn=" + sn + ", vid=" + vid + ", suvi=" + suvi
                + ", uuid=" + uuid + ", hostIdentifier=" + hostIdentifier + ", macAddress=" + macAddress + "]";
    }

    public String convertToShortString() {
        // Nulls become empty fields, so there are always exactly two colons: pid "P", vid null, sn
        // "S" gives "P::S".
        String udiStr = (pid != null ? pid: "") + ":" + (vid != null ? vid: "") + ":" + (sn != null ? sn: "");
        return udiStr;
    }

    /**
     * Reads the short form "pid:vid:sn", the fields and order convertToShortString names. An
     * empty field stays null.
     * 
     * @return the UDI, or null when the string does not have exactly these three fields
     */
    public static UDI fromShortFormatString(String udiStr) {
        if (udiStr == null) {
            return null;
        }
        // The -1 limit keeps trailing empty strings, so "P:V:" still yields three parts rather
        // than two. A field that itself holds a colon gives more than three parts, and the parse
        // returns null.
        String[] parts = udiStr.split(":", -1);
        if (parts.length != 3) {
            return null;
        }
        for (int i = 0; i < parts.length; i++) {
            // Turning empty fields back into null lets a UDI with null fields survive
            // convertToShortString and this parse unchanged.
            parts[i] = parts[i].isEmpty() ? null : parts[i];
        }
        // The string order is pid, vid, sn, but the constructor takes pid, sn, vid, hence indices
        // 0, 2, 1. The four fields the short form lacks stay null.
        return new UDI(parts[0], parts[2], parts[1], null, null, null, null);
    }

    // hostIdentifier, macAddress => hostId, macAddr
    public SudiData convertToSudiData() {
        // Copies all seven fields into the SudiData setters under their SudiData names; nulls are
        // copied as null.
        SudiData sd = new SudiData();
        sd.setHostId(hostIdentifier);
        sd.setMacAddr(macAddress);
        sd.setSuvi(suvi);
        sd.setUdiPid(pid);
        sd.setUdiSn(sn);
        sd.setUdiVid(vid);
        sd.setUuid(uuid);
        return sd;
    }

    /**
     * Uses exactly the same field mapping as convertToSudiData.
     */
    public SudiData convertToObjectModelSudiData() {
        SudiData sd = new SudiData();
        sd.setHostId(hostIdentifier);
        sd.setMacAddr(macAddress);
        sd.setSuvi(suvi);
        sd.setUdiPid(pid);
        sd.setUdiSn(sn);
        sd.setUdiVid(vid);
        sd.setUuid(uuid);
        return sd;
    }

    public String convertToKeyString() {
        StringBuilder udiStr = new StringBuilder();
        // Each non-null field adds a "NAME:value" pair and null fields are left out. pid "P", sn
        // null, vid "V" gives "PID:P,VID:V". When pid is null the result starts with a comma, as
        // in ",SN:S".
        udiStr.append(pid != null ? "PID:" + pid: "");
        udiStr.append(sn != null ? ",SN:" + sn: "");
        udiStr.append(vid != null ? ",VID:" + vid: "");
        udiStr.append(suvi != null ? ",SUVI:" + suvi: "");
        udiStr.append(uuid != null ? ",UUID:" + uuid: "");
        udiStr.append(macAddress != null ? ",MAC:" + macAddress: "");
        udiStr.append(hostIdentifier != null ? ",HOSTID:" + hostIdentifier: "");
        return udiStr.toString();
    }
}
