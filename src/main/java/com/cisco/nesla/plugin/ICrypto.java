/*
 * Declares the crypto plugin contract: init with a trusted store path and a digest choice, then
 * sign, hash and verify messages, build CSRs, parse and validate certificates and trust chains,
 * and read the stored keys and certificates. One flag switches crypto on or off and another
 * selects the production root certificate. Failures are raised as SmartAgentException.
 */
package com.cisco.nesla.plugin;

import com.cisco.nesla.agent.CSR;
import com.cisco.nesla.agent.SmartAgentCertificate;
import com.cisco.nesla.agent.SmartAgentException;

import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.PublicKey;

public interface ICrypto extends IPluginBase {

    /**
     * The digest picked at init. toString returns the hyphenated Java algorithm name accepted by
     * MessageDigest.getInstance, so SHA256 prints as SHA-256 and SHA1 as SHA-1, while name() still
     * returns the constant name.
     */
    enum SignatureDigestHash {
        MD5("MD5"),
        SHA1("SHA-1"),
        SHA256("SHA-256");

        private final String strValue;

        SignatureDigestHash(String value) {
            this.strValue = value;
        }

        @Override
        public String toString() {
            return strValue;
        }
    }

    void init(String trustedStorePath, SignatureDigestHash digestHash) throws SmartAgentException;

    void shutdown() throws SmartAgentException;

    String generateSignature(PrivateKey privateKey, String signData) throws SmartAgentException;

    /**
     * Two overloads exist; the second adds an explicit KeyPair argument alongside the same name
     * and format.
     */
    CSR getCSR(String productInstanceName, CSR.CSRFormat csrFormat) throws SmartAgentException;

    CSR getCSR(String productInstanceName, CSR.CSRFormat csrFormat, KeyPair keyPair) throws SmartAgentException;

    String hashMessage(String message) throws SmartAgentException;

    SmartAgentCertificate parseCertificate(String skiKey) throws SmartAgentException;

    boolean validateSignature(PublicKey publicKey, String messageInByte, String signatureInByte) throws SmartAgentException;

    boolean validateTrustChain(String idCertificateChain, String[] idCertificateSerialNumber, PrivateKey privateKey) throws SmartAgentException;

    boolean checkIDCertificate(String idCertificate, PrivateKey privateKey) throws SmartAgentException;

    boolean validateIDCertificate(String idCertificate, String tagCertificate, PrivateKey privateKey) throws SmartAgentException;

    boolean validateSigningCertificate(String signingCertificate) throws SmartAgentException;

    /**
     * Getter and setter pair for the on or off state of crypto handling.
     */
    boolean isCryptoEnabled();

    void setCryptoEnabled(boolean cryptoEnabled);

    /**
     * Selects whether the production root certificate is used; isProdRootCertUsed reports the
     * current choice.
     */
    void useProdRootCert(boolean useProdRootCert);

    boolean isProdRootCertUsed();

    String getRootCert();

    PublicKey getPublicKey();

    PrivateKey getPrivateKey();

    String getStoredSubCACert();

    String getStoredSigningCert();

    String getStoredIDCert();

    void rollbackKeyPair();
}
