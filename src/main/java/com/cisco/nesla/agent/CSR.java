package com.cisco.nesla.agent;

import java.security.PublicKey;

/**
 * CSR is used to represent a CSR. A CSR may be in DER encoding or PEM format or
 * base-64 encoded.
 * 
 */
public class CSR {

    /**
     * Nothing in this class records which of these formats rawCSR holds, so callers must know or
     * detect the format themselves.
     */
    public enum CSRFormat {

        /**
         * PEM format. Contains prologue and epilogue.
         */
        PEM,
        /**
         * DER format. Binary encoded.
         */
        DER,
        /**
         * Base-64 encoded, no prologue and epilogue.
         */
        B64
    }

    private PublicKey publicKey;
    private String rawCSR;

    /**
     * Constructor.
     * 
     * @param pub
     *            Public key.
     * @param csr
     *            CSR in DER or PEM format or base-64 encoded.
     */
    public CSR(PublicKey pub, String csr) {
        // Both values are stored as given, with no null or format check. Nothing here ties pub to
        // the key encoded inside csr.
        this.publicKey = pub;
        this.rawCSR = csr;
    }

    /**
     * Returns the public key to be included in the CSR.
     * 
     * @return Public Key.
     */
    public PublicKey getPublicKey() {
        return publicKey;
    }

    /**
     * Returns the CSR in either DER or PEM format or as base-64 encoded string.
     * 
     * @return CSR.
     */
    public String getRawCSR() {
        return rawCSR;
    }

    @Override
    public String toString() {
        // The output includes the full CSR text and the key's own toString.
        return "CSR [publicKey=" + publicKey + ", rawCSR=" + rawCSR + "]";
    }
}
