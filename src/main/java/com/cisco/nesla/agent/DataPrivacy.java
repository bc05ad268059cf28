package com.cisco.nesla.agent;

/**
 * This Class is used to represent Privacy settings related to Telemetry Data exchanged between the Endpoint and Licensing Authority.
 * 
 */
public class DataPrivacy {

    /**
     * All three flags default to false, which means the data is sent. Privacy is applied only once
     * a flag is set to true.
     */
    private boolean hostnamePrivacyCallhome;
    
    /**
     * The licensing hostname flag is independent of the callhome one, so setting one leaves the
     * other unchanged.
     */
    private boolean hostnamePrivacyLicense;

    /**
     * This flag covers the software version only. Hostname privacy is controlled separately by the
     * two flags above.
     */
    private boolean versionPrivacy;

    /**
     * Returns true if hostname privacy is enabled for hostname used by callhome else false.
     * 
     * @return true/false for hostname privacy setting.
     */
    public boolean isHostnamePrivacyCallhome() {
        return hostnamePrivacyCallhome;
    }

    /**
     * Sets hostname privacy flag for hostname used by callhome.
     * 
     * @param enablePrivacy
     *            Hostname privacy flag used by callhome. Set to true if you do not want to send hostname used by callhome else false (default is false).
     */
    public void setHostnamePrivacyCallhome(boolean enablePrivacy) {
        this.hostnamePrivacyCallhome = enablePrivacy;
    }

    /**
     * Returns true if hostname privacy is enabled for hostname used by licensing else false.
     * 
     * @return true/false for hostname privacy setting.
     */
    public boolean isHostnamePrivacyLicense() {
        return hostnamePrivacyLicense;
    }

    /**
     * Sets hostname privacy flag for hostname used by licensing.
     * 
     * @param enablePrivacy
     *            Hostname privacy flag used by licensing. Set to true if you do not want to send hostname used by licensing else false (default is false).
     */
    public void setHostnamePrivacyLicense(boolean enablePrivacy) {
        this.hostnamePrivacyLicense = enablePrivacy;
    }

    /**
     * Returns true if version privacy is enabled else false.
     * 
     * @return true/false for version privacy setting.
     */
    public boolean isVersionPrivacy() {
        return versionPrivacy;
    }

    /**
     * Sets version privacy flag.
     * 
     * @param enablePrivacy
     *            Version privacy flag. Set to true if you do not want to send software version else false (default is false).
     */
    public void setVersionPrivacy(boolean enablePrivacy) {
        this.versionPrivacy = enablePrivacy;
    }
}
