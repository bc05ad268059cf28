package com.cisco.nesla.agent;

import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.List;

/**
 * Class containing X.509 Certificate information and other data encapsulated in same.
 * 
 * This class contains public info from an X509 certificate, plus common Smart Agent information to help the caller to quickly
 * determine if the certificate is being used properly.
 */
public class SmartAgentCertificate {
    // Certificate type constants
    public enum CertificateType {
        ROOT_CA, SUB_CA, SIGNING_CERT, ID_CERT, SATELLITE_SIGNING_CA, CUSTOMER_SATELLITE_CA, UNKNOWN
    };
    
    // Certificate DN patterns
    public static final String ROOT_CA_DN_PATTERN = "CN=Licensing Root.*";
    public static final String SUB_CA_DN_PATTERN = "CN=Smart Licensing CA.*";
    public static final String SIGNING_CERT_DN_PATTERN = "CN=MMI Signer.*";
    /**
     * Matches any DN whose text after "CN=" contains SERIALNUMBER anywhere, not only inside the
     * CN.
     */
    public static final String ID_CERT_DN_PATTERN = "CN=.*SERIALNUMBER.*";
    public static final String SATELLITE_SIGNING_CA_DN_PATTERN_PROD = "CN=Satellite CA, O=Cisco.*";
    public static final String SATELLITE_SIGNING_CA_DN_PATTERN_DEV = "CN=Lindos CA - DEV, O=Cisco.*";
    /**
     * The patterns overlap. A DN beginning "CN=Smart Licensing CA, OU=Smart Licensing, O=Cisco"
     * matches both SUB_CA_DN_PATTERN and this one, so the order in which patterns are tested
     * decides the type.
     */
    public static final String CUSTOMER_SATELLITE_CA_DN_PATTERN = "CN=.*, OU=Smart Licensing, O=Cisco.*";
 
    // Certificate elements            
    private String commonName;
    private String serialNumber;
    private List<SUDI> haSudiList;
    private int versionNumber;
    private Date validStart;
    private Date validEnd;
    private String productInstanceIdentifier;
    private X509Certificate x509Cert;
    private CertificateType certificateType;
   
    /**
     * The list, dates and certificate are stored as given, not copied. Changes made through the
     * caller's references show up in this object and in what the getters return.
     */
    public SmartAgentCertificate(String commonName, String serialNumber, int versionNumber, 
            Date validStart, Date validEnd, String productInstanceIdentifier, List<SUDI> haSudiList, 
            X509Certificate x509Cert, CertificateType certType) {
        this.commonName = commonName;
        this.serialNumber = serialNumber;
        this.haSudiList = haSudiList;
        this.versionNumber = versionNumber;
        this.validStart = validStart;
        this.validEnd = validEnd;
        this.productInstanceIdentifier = productInstanceIdentifier;
        this.x509Cert = x509Cert;
        this.certificateType = certType;
    }

    //
    // Returns certificate common name
    //
    public String getCommonName() {
        return commonName;
    }

    //
    // Return serial number of certificate
    //
    public String getSerialNumber() {
        return serialNumber;
    }

    //
    // Returns list of HA SUDIs held by the certificate
    //
    public List<SUDI> getHaSudiList() {
        return haSudiList;
    }

    //
    // Returns certificate version
    //
    public int getVersionNumber() {
        return versionNumber;
    }

    //
    // Return certificate start date
    //
    public Date getValidStart() {
        return validStart;
    }

    //
    // Returns certificate end/expiration date
    //
    public Date getValidEnd() {
        return validEnd;
    }

    //
    // Returns product identifier that this certificate is made for
    //
    public String getProductInstanceIdentifier() {
        return productInstanceIdentifier;
    }

    //
    // Returns reference to the X.509 certificate itself
    //
    public X509Certificate getX509Certificate() {
        return x509Cert;
    }

    //
    // Returns the public key from this certificate
    //
    public PublicKey getPublicKey() {
        // Throws NullPointerException when the object was constructed with a null x509Cert.
        return x509Cert.getPublicKey();
    }

    //
    // Returns the type of the certificate
    //
    public CertificateType getCertificateType() {
        return certificateType;
    }
    
    //
    // Method to set the certificate type
    //
    public void setCertificateType(CertificateType certificateType) {
        // certificateType is the only field that can change after construction.
        this.certificateType = certificateType;
    }
    
    @Override
    public String toString() {
        // Includes the full toString() of the X.509 certificate, so the result can be long.
        return "SmartAgentCertificate [commonName=" + commonName + ", serialNumber=" + serialNumber + ", haSudiList="
                + haSudiList + ", versionNumber=" + versionNumber + ", validStart=" + validStart + ", validEnd="
                + validEnd + ", productInstanceIdentifier=" + productInstanceIdentifier + ", x509Cert=" + x509Cert
                + "]";
    }

}
