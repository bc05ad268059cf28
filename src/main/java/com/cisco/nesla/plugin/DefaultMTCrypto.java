/*
 * Supplies the agent's cryptographic services for one tenant: RSA key generation and PKCS#10
 * requests, RSA signing and verification, hex hashing, parsing Base64 DER X.509 certificates into
 * SmartAgentCertificate objects, and verifying ID and signing certificates up to a root
 * certificate rebuilt from the embedded string fragments. setTenant and init must run before the
 * other calls, because init fixes the root certificate and the digest that every signature and
 * hash uses, and the trust-store methods dereference the tenant. Each successful validation
 * records the verified certificates in fields and calls saveTrustStore. That method hands the
 * whole object to the tenant's data-store plugin when one is set, and otherwise writes a
 * password-protected keystore file named after the tenant; loadTrustStore reverses this. Under
 * JAXB only the two @XmlAttribute flags are bound, since the access type is NONE.
 */
package com.cisco.nesla.plugin;

import com.cisco.nesla.agent.CSR;
import com.cisco.nesla.agent.CSR.CSRFormat;
import com.cisco.nesla.agent.Entitlement;
import com.cisco.nesla.agent.GlobalNotification;
import com.cisco.nesla.agent.ITenant;
import com.cisco.nesla.agent.SUDI;
import com.cisco.nesla.agent.SmartAgentCertificate;
import com.cisco.nesla.agent.SmartAgentCertificate.CertificateType;
import com.cisco.nesla.agent.SmartAgentException;
import com.cisco.nesla.agent.SmartAgentFactory;
import com.cisco.nesla.agent.SmartAgentNotification;
import com.cisco.nesla.agent.SmartAgentStatusCode;
import com.cisco.nesla.agent.impl.TenantImpl;
import com.cisco.nesla.agent.impl.common.PasswordComposer;
import com.cisco.nesla.agent.impl.common.SyslogCode;
import com.cisco.nesla.agent.impl.common.Utility;
import com.cisco.nesla.agent.impl.manager.DataStoreManager;
import com.cisco.nesla.agent.impl.manager.KeyStoreManager;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.UnrecoverableEntryException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.security.auth.x500.X500Principal;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.digest.DigestUtils;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A default implementation of cryptographic operations using Bouncy Castle
 * FIPS provider, with the trust store kept per tenant.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.NONE)
public class DefaultMTCrypto implements ICrypto {
    private static final Logger log = LoggerFactory.getLogger(DefaultMTCrypto.class.getName());

    /**
     * Set through setTenant; the key-store manager, data-store manager, platform plugins, listener
     * and the tenant id used in file names are all reached through it, so it must be set before
     * any trust-store method runs.
     */
    private TenantImpl tenantImpl;

    /**
     * Algorithm passed to KeyPairGenerator.getInstance in generateKeyPair; the signature names
     * from mapSignatureAlgorithm are all RSA variants, so the generated keys must stay RSA for
     * signing to work.
     */
    public final String DEFAULT_KEY_GEN_ALGORITHM = "RSA";
    /**
     * File name of the older shared keystore in the trusted-store directory;
     * loadTrustStoreFromFile reads it only when no per-tenant file exists, and nothing in this
     * class writes or deletes it.
     */
    protected final String DEFAULT_KEYSTORE_NAME = "sacerts";
    /**
     * Prefix of the per-tenant keystore file, named agentCerts_ followed by the tenant context id;
     * its password is composed from the device UDI, and it is the only file saveTrustStoreToFile
     * writes and deleteTrustStore removes.
     */
    protected final String PASSWORD_KEYSTORE_NAME = "agentCerts";
    /**
     * Entry aliases shared by saveTrustStoreToFile and loadTrustStoreFromFile; renaming one would
     * make entries written earlier unreadable, because a missing alias simply loads as null.
     */
    protected final String PRIV_KEY_ALIAS = "saPrivKey";
    protected final String ID_CERT_ALIAS = "saIDCert";
    protected final String SIGNING_CERT_ALIAS = "saSigningCert";
    protected final String ROOT_CERT_ALIAS = "saRootCert";
    protected final String SUBCA_CERT_ALIAS = "saSubCACert";
    // This is the alias entry the satellite cert should be related to.
    protected final String SATELLITECA_CERT_ALIAS = "satelliteCACert";
    /**
     * Fixed password for the older shared keystore, used only when loadTrustStoreFromFile falls
     * back to that file.
     */
    protected final char[] ksPassword = {'c', 'h', 'a', 'n', 'g', 'e', 'i', 't'};
    /**
     * Fragments joined by combineRootString and getSecondPart in numeric order, 1 through 13, to
     * form the Base64 input that getRootCert decodes when prodRootCertUsed is false.
     */
    protected final String rootString = "Ijo9LCYTIiwtXz8Mc05xdiUFJjE1PCAnIwgHSRgAW34BQ1QgLiIHLiAtIBkhaUQcdnhhcDI";
    protected final String rootString2 = "zPjgxHzctADciUhIRd111dhclLkIhLSARLDo4fxwBaG4NTgU1Wh09LisfA1w9Xzw4cHxqYj0VJxsXJiw9LBgifDlbf1N9BSo2PgkjAAInLBUhTz4vewl1XiFTISclE";
    protected final String rootString3 = "jYDIBkhaUQcdnhhcDIzPjgxHzctADciUhIRd111dhclLkIhLSARLDo4fxwBaG4NTgU1Wh09LisfA1w9Xzw4cHxqYj0VCBQxASwoUSgvawEsYXBaByAzKj";
    protected final String rootString4 = "E1OTQoIFslejQcc05fUyEpLhw9KiA4Igw6VjUpA1EPUigQFTcBBhMOU1gmegNcY0BRRBcjWUcFKVEqEAAOCUcTQEsXURAMGSQGMFMdBF88CRcFZw4XDBMBHxIRLSY";
    protected final String rootString5 = "OBR8idj8dX2hde10KCiEYHhE5EkAgTD8+fnFuRlwBADgaJQwiBAFHXSFYeHdWWSw3CjlCDQQ6UjVUVgQtdA";
    protected final String rootString6 = "FzDVMzWUIBCQQhFAgEXB1cCnhoQzIIGRQELTQkCxcmDyYyfxJOdiskIykBHAwuCzseXxQIeAxQDAVWKT8ZOQAuEjocXikzZ";
    protected final String rootString7 = "wFfYCcoWgJDLQsuC11dfjoFdlNiUjYuPTUWACY+UiMAaTkRS3IKAUsXGgUxGjkTFF0KdyUDRl9yB1JNNjcA";
    protected final String rootString8 = "XyICDTYVWxY9YF5PUxIyAT5bICclBj87dCUGW2xcQCcgKQo+GCcbMAkfcENbfktVATUrWDcmAC4qMVhedSExWXNZbAsVBzVMHykvIAghejEqdVNpXiYjIjJALy";
    protected final String rootString9 = "BYNAsoTzUpHU5pcSUVJjE2AiA5Iwgibjg5f3t5UlwnLSc1LCA4KUAhekAscwhtUCAFPiQ2KjMtKDo5UAQNQVFdXBQsKEQXKy8cOwQVEwknaG15eiYF";
    protected final String rootString10 = "BAIcAwguWBhcejE6QX95dSshLiIxKQkPJhdUSUYeVGoTVxUVISEDEQ8DWQ5aYTwNd19gXh0zVhQ3EhsMUA4qcjhcAU5eUwYpACMlETYPFSI/TTkidgtcbRNV";
    protected final String rootString11 = "CgAiJxAYIEQUWiUgfgtbf0tWCQcEAzgfG1c9DSpTc1JJTigXPz5HOA4sFAseUAVdRwBKfVdTODsOWSklKS4uWTsoGXVtbRQDBTRfCjEiEFkifSkSBUNIBRMUPSYhIBALG1Yhd";
    protected final String rootString12 = "RlAZHJ9bQcWWz5MOyAnJT0tYV8xQH5QbgUgNVglABgLFlo4TB1TWmxhACsbCCYtIBIbUhtfADYMZQkIYyUqGxwXAlUFNzUvfjUABUt7Wicb";
    protected final String rootString13 = "H0MDGRgRViYLSz0DZQ1cQhxSIjY+KlQzUFcKeTwsAAB1cShTKCRCKixaESo+SSMpe24NQx5TIyM9BCIHUQVbDh5ZQXETQ10IBwNHJS5eGQMmaRE/fXQBRhQRGjxbOVxU";
    /**
     * Fragments joined by combineRoot2String and getMiddlePart when prodRootCertUsed is true; the
     * join order is 15, 14, 13, 12, 11, 10, 9, 8, 6, 7, 5, 4, 3, 2, 1, so a fragment's number does
     * not give its position in the result.
     */
    protected final String root2String1 = "ZMAwJ6GwA+HQozbh5JIwEWAA4/F1knC15FZQsyHgxkfxtIGwNhUHZIF2pwLXw0UkU+IVUKQ3gNJmwJMxwPMCcpDgFyc0MLTHQQBEASejUEBAI=";
    protected final String root2String2 = "1cmcA5jXl4UHx48DRBtNyNmPgpDfyske1JGak46DFE/MScuPhR5IXFLYhJ6CRNJLwhLbRY6MwgMXF47IXc8VQY4KglxChoWTANDJDwiC3cWPAo2cgA0fXIEXD";
    protected final String root2String3 = "SyooPyYxOiQbFDlDCSkAC1g6MwxRVjRNJSESNTM2IRUUJio4JiRKYT1EDEpZSCFxbmUsDAo0VQR2MCQRDhYrWyVqBT9zHBdVYXgpHXQdDBVNFCgtPgASCC0CNjENfQZzH";
    protected final String root2String4 = "96WEJzFSV/Gh4JYWkBITtjbkgWMEVcSD9BDmIyKS8sDiYIahheDRxXWBAeDkkVY3wXD08zfVJrFgocLDxNGx4sLzVdfD8lVgc8";
    protected final String root2String5 = "YwFn8uTXErZzdtGX5mHGouSAF5VBM/HTIBZGMOHBsPY2gSKT0WWRQGWyseVXU/DkR8WR5fW19WJXoXHCgeGlcPAStUNF5nDgYwIXQtF2B9HWAmLg";
    protected final String root2String6 = "dvAl1SdwdhS3kZUgccBSN+DWY7EmgTE3w3IA4SDg8pAi52Rh0wARgHEDkQJzcqFg8TFj";
    protected final String root2String7 = "";
    protected final String root2String8 = "JOxIgFkohDxkBWUkKRWc5WzcRNRZUDx4cGh8fKBo7AQJkERgiHmMFOB4fVFYLXhxyYxJcbggAfgEbTx9YAXoOd2x+KSlSYXd3HBwiBgxRG31YHVVFMCdAfzhPMlhnLw91f1I7PG4cSCEADwciDg";
    protected final String root2String9 = "WH3AAHEB2YkMbHhMKNg0oLSpYahw8Gg17DCwaARZaICQPLg43RS9XU10uBwVTHUsxei8NHyU8c1UQBSopA0kFEiRfTCg2T3V5XVZNc3V";
    protected final String root2String10 = "2AfJCooPy0pTGc9clg2HjtTJB03VHAfUCwhSBQmKWdzFToGLgYJHV8WQFl0VlQpaDRZKCt1GwAjZ2d7Rm0TAxlOWR5SJzwyPyhlIzEkGzhiGBYBFA5BGGpmBR44U2MYXT9";
    protected final String root2String11 = "bUBZ9RBE5Xi4MSS5UCDl8EVxCEVkCMn4yDWAtGykUR149SX8Gd";
    protected final String root2String12 = "UazdkFUJyVQ9yHxQ5F1huAzlcKDQJQgo+DiYFKxtwTQt2Lhl0BmI3BBkFcDQGfnBxajk1XzxMMS43AXI4bDVpFzgIWjgINgc";
    protected final String root2String13 = "oEAoWPkYCIQ0YAwYQSikjOUIWLx8dMAUKPzF1MHcgeAlka0RxKBkedg8kIRwyHXEVCw9gaW9/JjQxDwc/BjdoYABjCVp";
    protected final String root2String14 = "oACSgofAMHFxFyVzc/TzI/ax08C0gfInBhZDlCfR85S0cvJ3cBWAJ+KiF+ClEkM3B4PAgkOjZKFCtJOwJxTixDO3sHCgkVdzN6Jh19NWIHNDAMEAI";
    protected final String root2String15 = "OA4DfXp6DTdpPEYTJAEneTtKLWg7GgUmLSolQjUCB2gYFnBrHGxVCngKAUwpYhAua3";

    /**
     * Chooses which embedded root getRootCert rebuilds and is serialized as an XML attribute;
     * loadTrustStoreFromDb restores it and then calls useProdRootCert so rootCA matches. Changing
     * it through setProdRootCertUsed alone does not re-parse rootCA.
     */
    @XmlAttribute
    protected boolean prodRootCertUsed = true;

    /**
     * When false, validateSignature, validateIDCertificate and validateSigningCertificate return
     * true without checking anything; the two satellite validators do not consult it and still
     * verify.
     */
    @XmlAttribute
    protected boolean cryptoEnabled = true;

    /**
     * Parsed root certificate whose public key anchors every chain check, set by init and
     * useProdRootCert. The fields below hold the current key pair, the pair it replaced (for
     * rollbackKeyPair), and the certificates that passed verification, which saveTrustStore
     * persists.
     */
    protected SmartAgentCertificate rootCA = null;
    protected PublicKey publicKey = null;
    protected PrivateKey privateKey = null;
    protected PublicKey savedPublicKey = null;
    protected PrivateKey savedPrivateKey = null;
    protected X509Certificate idX509Cert = null;
    protected X509Certificate signX509Cert = null;
    protected X509Certificate rootX509Cert = null;
    protected X509Certificate subcaX509Cert = null;
    protected X509Certificate satellitecaX509Cert = null;
    protected X509Certificate customercaX509Cert = null;

    /**
     * Set only by init; until then mapSignatureAlgorithm and hashMessage switch on null and throw
     * NullPointerException, so signing, CSR creation, verification and hashing all need init
     * first.
     */
    protected ICrypto.SignatureDigestHash hashAlgorithm = null;
    /**
     * Non-null only once loadTrustStoreFromFile has created it; saveTrustStoreToFile does nothing
     * while it is null, so a file-backed save needs a prior load in the same instance.
     */
    protected KeyStore keyStore = null;

    /**
     * Created lazily by getKeyStoreManager and then reused for every later load and save.
     */
    private KeyStoreManager cryptoKeyStoreManager;


    public DefaultMTCrypto() {
        cryptoEnabled = true;
    }

    @Override
    public void init(String certStr, SignatureDigestHash algorithm) throws SmartAgentException {
        if (certStr == null || algorithm == null) {
            throw new SmartAgentException(SmartAgentStatusCode.ErrorBadInputParams);
        }
        rootCA = parseCertificate(certStr);
        rootX509Cert = rootCA.getX509Certificate();
        hashAlgorithm = algorithm;

        // Add the FIPS provider.
        java.security.Security.addProvider(new org.bouncycastle.jcajce.provider.BouncyCastleFipsProvider());

        // Logs every installed provider at debug level, which shows where the FIPS provider sits
        // in the preference order.
        Provider secProviders[] = java.security.Security.getProviders();
        for (Provider sp : secProviders) {
            log.debug("security provider: " + sp.getName());
        }
    }

    /**
     * Builds the manager once and caches it; if no tenant is set at that moment the manager gets a
     * null platform-independent plugin, and a later setTenant call does not replace it.
     */
    private KeyStoreManager getKeyStoreManager() {
        if (cryptoKeyStoreManager == null) {
            IPlatformIndependent piImpl = null;
            if (getTenant() != null)
                piImpl = tenantImpl.getPiPlugin();
            cryptoKeyStoreManager = new KeyStoreManager(piImpl);
        }
        return cryptoKeyStoreManager;
    }

    @Override
    public void shutdown() throws SmartAgentException {
        // Removes this tenant's persisted trust store, so the key and certificates saved by the
        // validators are gone after shutdown unless saved again.
        deleteTrustStore();
    }

    @Override
    public String generateSignature(PrivateKey key, String data) throws SmartAgentException {
        if (data == null) {
            throw new SmartAgentException(SmartAgentStatusCode.ErrorBadInputParams);
        }
        // if key is not provided, use id priv key by default
        if (key == null) {
            key = this.privateKey;
        }
        try {
            Signature sig = Signature.getInstance(mapSignatureAlgorithm(this.hashAlgorithm));
            sig.initSign(key);
            byte[] dataBytes = data.getBytes("UTF8");

            sig.update(dataBytes);

            byte[] signature = sig.sign();

            String sigStr = bytesToBase64(signature).replaceAll("\n", "").replaceAll("\r", "");
            log.trace(sig.getProvider().getInfo());
            log.trace("\nSignature: " + sigStr);

            return sigStr;
        } catch (NoSuchAlgorithmException e) {
            throw new SmartAgentException(SmartAgentStatusCode.GenerateSignatureFailed, e);
        } catch (InvalidKeyException e) {
            throw new SmartAgentException(SmartAgentStatusCode.GenerateSignatureFailed, e);
        } catch (UnsupportedEncodingException e) {
            throw new SmartAgentException(SmartAgentStatusCode.GenerateSignatureFailed, e);
        } catch (SignatureException e) {
            throw new SmartAgentException(SmartAgentStatusCode.GenerateSignatureFailed, e);
        } catch (CertificateEncodingException e) {
            throw new SmartAgentException(SmartAgentStatusCode.GenerateSignatureFailed, e);
        }
    }

    @Override
    public CSR getCSR(String udi, CSRFormat csrOutputFormat) throws SmartAgentException {
        if (udi == null || csrOutputFormat == null) {
            throw new SmartAgentException(SmartAgentStatusCode.ErrorBadInputParams);
        }

        // if there is not public key, create key pair
        if (this.publicKey == null) {
            KeyPair keypair = generateKeyPair();
            if (keypair == null) {
                throw new SmartAgentException(SmartAgentStatusCode.CSRGenerationError);
            } else {
                // publicKey is null at this point, so savedPublicKey becomes null and a later
                // rollbackKeyPair keeps the new public key; savedPrivateKey may still receive a
                // key loaded from the trust store.
                this.savedPublicKey = publicKey;
                this.savedPrivateKey = privateKey;
                this.publicKey = keypair.getPublic();
                this.privateKey = keypair.getPrivate();
            }
        }

        X500Principal principal = new X500Principal("CN=" + udi);
        PKCS10CertificationRequest kpGen = null;
        ContentSigner signer;
        byte[] raw;
        String csrStr = null;
        try {
            signer = new JcaContentSignerBuilder(mapSignatureAlgorithm(this.hashAlgorithm)).build(this.privateKey);

            kpGen = new JcaPKCS10CertificationRequestBuilder(principal, this.publicKey).build(signer);

            raw = kpGen.getEncoded();

        } catch (OperatorCreationException e) {
            throw new SmartAgentException(SmartAgentStatusCode.CSRGenerationError, e);
        } catch (IOException e) {
            throw new SmartAgentException(SmartAgentStatusCode.CSRGenerationError, e);
        }

        try {
            csrStr = bytesToBase64(raw);
            // The request is logged at trace level between certificate markers; the string placed
            // in the CSR has no markers, only the Base64 lines.
            log.trace("-----BEGIN CERTIFICATE-----");
            log.trace("\n" + csrStr);
            log.trace("-----END CERTIFICATE-----");
        } catch (CertificateEncodingException e) {
            throw new SmartAgentException(SmartAgentStatusCode.CSRGenerationError, e);
        }

        CSR csr = new CSR(this.publicKey, csrStr);
        return csr;
    }

    @Override
    public CSR getCSR(String udi, CSRFormat csrOutputFormat, KeyPair keyPair) throws SmartAgentException {
        if (udi == null || csrOutputFormat == null || keyPair == null) {
            throw new SmartAgentException(SmartAgentStatusCode.ErrorBadInputParams);
        }

        this.savedPublicKey = publicKey;
        this.savedPrivateKey = privateKey;
        this.publicKey = keyPair.getPublic();
        this.privateKey = keyPair.getPrivate();

        X500Principal principal = new X500Principal("CN=" + udi);
        PKCS10CertificationRequest kpGen = null;
        ContentSigner signer;
        byte[] raw;
        String csrStr = null;
        try {
            signer = new JcaContentSignerBuilder(mapSignatureAlgorithm(this.hashAlgorithm)).build(this.privateKey);

            kpGen = new JcaPKCS10CertificationRequestBuilder(principal, this.publicKey).build(signer);

            raw = kpGen.getEncoded();

        } catch (OperatorCreationException e) {
            throw new SmartAgentException(SmartAgentStatusCode.CSRGenerationError, e);
        } catch (IOException e) {
            throw new SmartAgentException(SmartAgentStatusCode.CSRGenerationError, e);
        }

        try {
            csrStr = bytesToBase64(raw);
            log.trace("-----BEGIN CERTIFICATE-----");
            log.trace("\n" + csrStr);
            log.trace("-----END CERTIFICATE-----");
        } catch (CertificateEncodingException e) {
            throw new SmartAgentException(SmartAgentStatusCode.CSRGenerationError, e);
        }

        CSR csr = new CSR(this.publicKey, csrStr);
        return csr;
    }

    /**
     * Returns a fresh 2048-bit RSA pair seeded by a new SecureRandom, or null when the RSA
     * generator is unavailable; getCSR turns that null into CSRGenerationError.
     */
    protected KeyPair generateKeyPair() {
        KeyPairGenerator keyGen = null;
        try {
            keyGen = KeyPairGenerator.getInstance(DEFAULT_KEY_GEN_ALGORITHM);
        } catch (NoSuchAlgorithmException e) {
            log.error("unable to generate key pair");
            return null;

        }

        keyGen.initialize(2048, new java.security.SecureRandom());
        KeyPair keypair = keyGen.generateKeyPair();

        return keypair;
    }

    /**
     * Encodes with Commons Codec in 64-character lines separated by CRLF, so 256 bytes give 344
     * characters over six lines. Callers that need a single line strip the separators afterwards,
     * as generateSignature and the getStored methods do.
     */
    protected String bytesToBase64(byte[] code) throws CertificateEncodingException {
        org.apache.commons.codec.binary.Base64 encoder = new org.apache.commons.codec.binary.Base64(64);
        return new String(encoder.encode(code));
    }

    /**
     * Decodes with the same line length; Commons Codec skips the line separators, so output of
     * bytesToBase64 is accepted unchanged.
     */
    protected byte[] base64ToBytes(String str) throws CertificateEncodingException {
        org.apache.commons.codec.binary.Base64 encoder = new org.apache.commons.codec.binary.Base64(64);
        return encoder.decode(str);
    }

    @Override
    public String hashMessage(String message) throws SmartAgentException {
        if (message == null) {
            throw new SmartAgentException(SmartAgentStatusCode.ErrorBadInputParams);
        }
        String digetStr = null;

        switch (hashAlgorithm) {
            case MD5:
                digetStr = DigestUtils.md5Hex(message);
                break;
            case SHA1:
                digetStr = DigestUtils.sha1Hex(message);
                break;
            case SHA256:
                digetStr = DigestUtils.sha256Hex(message);
                break;
            default:
                digetStr = DigestUtils.md5Hex(message);
                break;
        }
        log.trace("hashMessage: input = " + message);
        log.trace("hashMessage: digest = " + digetStr);
        return digetStr;
    }

    /**
     * XOR key that getRootCert applies to combineRootString when prodRootCertUsed is false;
     * changing it changes the rebuilt certificate.
     */
    protected String getKey1() {
        return "osthaiaol8pk2984db";
    }

    @Override
    public SmartAgentCertificate parseCertificate(String cert) throws SmartAgentException {
        if (cert == null) {
            return null;
        }

        InputStream is = new ByteArrayInputStream(org.apache.commons.codec.binary.Base64.decodeBase64(cert));
        CertificateFactory cf = null;

        try {
            cf = java.security.cert.CertificateFactory.getInstance("X.509");
        } catch (java.security.cert.CertificateException e) {
            throw new SmartAgentException(SmartAgentStatusCode.ParseCertificateFailed, e);
        }
        if (is != null && cf != null) {
            try {
                X509Certificate jcert = (X509Certificate) cf.generateCertificate(is);

                log.trace(jcert.toString());
                log.debug("In parseCertificate: getSubjectDN().getName: " + jcert.getSubjectDN().getName());
                log.debug("In parseCertificate: getSubjectDN().toString: " + jcert.getSubjectDN().toString());
                // The regexes in extractProdInstID and extractCertificateType are matched against
                // this getSubjectDN text, so any change in how the DN is rendered changes both
                // results.
                String subjectDnName = jcert.getSubjectDN().toString();
                String prodInstID = extractProdInstID(subjectDnName);
                Collection<List<?>> clc = jcert.getSubjectAlternativeNames();
                List<SUDI> sudiList = extractSubjectAlternativeNames(clc);

                CertificateType certType = extractCertificateType(subjectDnName);
                log.trace("extractCertificateType: " + certType);

                SmartAgentCertificate sacert = new SmartAgentCertificate(jcert.getSubjectDN().toString(), jcert.getSerialNumber().toString(), jcert.getVersion(), jcert.getNotBefore(), jcert.getNotAfter(), prodInstID, sudiList, jcert,
                    certType);
                log.trace("SmartAgentCertificate created: " + sacert.toString());
                return sacert;
            } catch (java.security.cert.CertificateException e) {
                throw new SmartAgentException(SmartAgentStatusCode.ParseCertificateFailed, e);
            }
        }

        return null;
    }

    /**
     * Captures everything between SERIALNUMBER= and the last ", O=" in the subject, since .* is
     * greedy. For CN=dev, SERIALNUMBER=PID:X SN:Y, O=Org the result is PID:X SN:Y; with no match,
     * or on null input, it returns null.
     */
    protected String extractProdInstID(String subjectDnName) {
        if (subjectDnName == null) {
            return null;
        }

        Pattern p = Pattern.compile("SERIALNUMBER=(.*), O=");
        if (p == null) {
            return null;
        }
        Matcher m = p.matcher(subjectDnName);
        if (m == null) {
            return null;
        }

        String prodInstID = null;
        if (m.find()) {
            prodInstID = m.group(1);
        }
        return prodInstID;
    }

    /**
     * Tests the subject against anchored patterns in a fixed order and returns the first type that
     * matches, so the order settles overlaps: any subject starting with CN= and containing
     * SERIALNUMBER is an ID_CERT even if its CN would fit a later pattern. Every pattern starts
     * with CN=, so a subject whose first attribute is not CN is UNKNOWN. For example CN=Licensing
     * Root - X, O=Y gives ROOT_CA, and CN=Foo, OU=Bar gives UNKNOWN.
     */
    protected CertificateType extractCertificateType(String subjectDnName) {
        if (subjectDnName == null) {
            return null;
        }

        Pattern p = Pattern.compile("CN=.*SERIALNUMBER.*");
        if (p == null) {
            return null;
        }
        Matcher m = p.matcher(subjectDnName);
        if (m == null) {
            return null;
        }

        if (m.matches()) {
            return CertificateType.ID_CERT;
        }

        p = Pattern.compile("CN=Licensing Root.*");
        if (p == null) {
            return null;
        }
        m = p.matcher(subjectDnName);
        if (m == null) {
            return null;
        }
        if (m.matches()) {
            return CertificateType.ROOT_CA;
        }

        p = Pattern.compile("CN=Smart Licensing CA.*");
        if (p == null) {
            return null;
        }
        m = p.matcher(subjectDnName);
        if (m == null) {
            return null;
        }
        if (m.matches()) {
            return CertificateType.SUB_CA;
        }

        p = Pattern.compile("CN=MMI Signer.*");
        if (p == null) {
            return null;
        }
        m = p.matcher(subjectDnName);
        if (m == null) {
            return null;
        }
        if (m.matches()) {
            return CertificateType.SIGNING_CERT;
        }

        // This pattern and the next both yield SATELLITE_SIGNING_CA; each needs the O= value shown
        // after the CN for the whole subject to match.
        p = Pattern.compile("CN=Satellite CA.*, O=Cisco.*");
        if (p == null) {
            return null;
        }
        m = p.matcher(subjectDnName);
        if (m == null) {
            return null;
        }
        if (m.matches()) {
            return CertificateType.SATELLITE_SIGNING_CA;
        }

        p = Pattern.compile("CN=Lindos CA - DEV, O=Cisco.*");
        if (p == null) {
            return null;
        }
        m = p.matcher(subjectDnName);
        if (m == null) {
            return null;
        }
        if (m.matches()) {
            return CertificateType.SATELLITE_SIGNING_CA;
        }

        // Tells the customer CA apart from the Cisco CA in a two-tier
        // satellite certificate chain. Anything else is
        // CertificateType.UNKNOWN.
        p = Pattern.compile("CN=.*, OU=Smart Licensing, O=Cisco.*");
        if (p == null) {
            return null;
        }
        m = p.matcher(subjectDnName);
        if (m == null) {
            return null;
        }
        if (m.matches()) {
            return CertificateType.CUSTOMER_SATELLITE_CA;
        }

        return CertificateType.UNKNOWN;
    }

    /**
     * Turns each subject-alternative-name entry, a two-element list of type and value, into a SUDI
     * when the value is DER bytes. The DER object's text is scanned for PID:, SN:, UUID: and MAC:
     * tags, and each value runs to the next whitespace or closing bracket, so text ending PID:ABC
     * SN:123] yields PID ABC and SN 123. A missing tag leaves that field null and the SUDI is
     * still added. String-valued entries and unreadable DER add nothing, and null input gives
     * null.
     */
    protected List<SUDI> extractSubjectAlternativeNames(Collection<List<?>> clc) {
        if (clc == null) {
            return null;
        }

        List<SUDI> sudiList = new ArrayList<SUDI>();
        for (List<?> l : clc) {
            if (l == null) {
                continue;
            }
            // Index 1 is the value; index 0 is the integer name type, which is not checked here.
            Object data = l.get(1);
            if (data == null) {
                continue;
            }

            String sudiStr = null;
            if (data instanceof String) {
                sudiStr = (String) data;
            } else if (data instanceof byte[]) {
                ByteArrayInputStream inStream = new ByteArrayInputStream((byte[]) data);
                ASN1InputStream asnInputStream = new ASN1InputStream(inStream);
                ASN1Primitive derObj = null;
                try {
                    derObj = asnInputStream.readObject();
                    if (derObj == null) {
                        continue;
                    }

                    sudiStr = derObj.toString();
                    asnInputStream.close();
                    if (sudiStr == null) {
                        continue;
                    }

                    // find() takes the first occurrence, so if a tag appears twice only its first
                    // value is kept.
                    Pattern p = Pattern.compile("PID:([^\\s\\]]*)");
                    if (p == null) {
                        continue;
                    }
                    Matcher m = p.matcher(sudiStr);
                    if (m == null) {
                        continue;
                    }

                    String pid = null;
                    if (m.find()) {
                        pid = m.group(1);
                        log.debug("PID found: " + pid);
                    }

                    p = Pattern.compile("SN:([^\\s\\]]*)");
                    if (p == null) {
                        continue;
                    }
                    m = p.matcher(sudiStr);
                    if (m == null) {
                        continue;
                    }

                    String sn = null;
                    if (m.find()) {
                        sn = m.group(1);
                        log.debug("SN found: " + sn);
                    }

                    p = Pattern.compile("UUID:([^\\s\\]]*)");
                    if (p == null) {
                        continue;
                    }
                    m = p.matcher(sudiStr);
                    if (m == null) {
                        continue;
                    }

                    String uuid = null;
                    if (m.find()) {
                        uuid = m.group(1);
                        log.debug("UUID found: " + uuid);
                    }

                    p = Pattern.compile("MAC:([^\\s\\]]*)");
                    if (p == null) {
                        continue;
                    }
                    m = p.matcher(sudiStr);
                    if (m == null) {
                        continue;
                    }

                    String mac = null;
                    if (m.find()) {
                        mac = m.group(1);
                        log.debug("MAC found: " + mac);
                    }

                    SUDI sudi = new SUDI();
                    sudi.setPID(pid);
                    sudi.setSN(sn);
                    sudi.setUUID(uuid);
                    sudi.setMACAddress(mac);

                    log.trace("SUDI: " + sudi.toString());
                    sudiList.add(sudi);
                } catch (IOException e) {
                    log.debug("unable to parse Subject Alternative Name DERObject");
                }
            }
        }
        return sudiList;
    }

    @Override
    public boolean validateSignature(PublicKey pubKey, String data, String signature) throws SmartAgentException {
        if (!cryptoEnabled) {
            log.debug("Crypto is disabled, skip validation");
            return true;
        }
        if (pubKey == null || data == null || signature == null) {
            return false;
        }
        Boolean verified = false;

        try {
            byte[] dataBytes = data.getBytes("UTF8");
            String trimmedSignature = signature.replaceAll("\n", "");
            byte[] sigBytes = org.apache.commons.codec.binary.Base64.decodeBase64(trimmedSignature);

            log.debug("hashAlgorithm: " + mapSignatureAlgorithm(this.hashAlgorithm));
            Signature sig = Signature.getInstance(mapSignatureAlgorithm(this.hashAlgorithm));
            sig.initVerify(pubKey);
            sig.update(dataBytes);

            verified = sig.verify(sigBytes);
            log.debug("Signature verified: " + verified);
        } catch (UnsupportedEncodingException e) {
            throw new SmartAgentException(SmartAgentStatusCode.VerifySignatureFailed, e);
        } catch (NoSuchAlgorithmException e) {
            throw new SmartAgentException(SmartAgentStatusCode.VerifySignatureFailed, e);
        } catch (InvalidKeyException e) {
            throw new SmartAgentException(SmartAgentStatusCode.VerifySignatureFailed, e);
        } catch (SignatureException e) {
            throw new SmartAgentException(SmartAgentStatusCode.VerifySignatureFailed, e);
        }
        return verified;
    }

    @Override
    public boolean validateTrustChain(String certToValidate, String[] trustChain, PrivateKey privateKey) throws SmartAgentException {
        log.debug("Inside validateTrustChain");
        if (certToValidate == null || trustChain == null) {
            throw new SmartAgentException(SmartAgentStatusCode.ErrorBadInputParams);
        }
        SmartAgentCertificate targetCert = parseCertificate(certToValidate);
        SmartAgentCertificate subCACert = null;
        String subCACertStr = null;
        SmartAgentCertificate satelliteCACert = null;
        SmartAgentCertificate customerCACert = null;
        String customerCACertStr = null;
        for (String certStr : trustChain) {
            if (certStr == null || certStr.length() == 0) {
                continue;
            }
            SmartAgentCertificate cert = parseCertificate(certStr);
            if (cert.getCertificateType() == CertificateType.SUB_CA) {
                subCACert = cert;
                subCACertStr = certStr;

                log.trace("subCACert: " + subCACert);
                log.trace("subCACertStr: " + subCACertStr);

            } else if (cert.getCertificateType() == CertificateType.SATELLITE_SIGNING_CA) {
                satelliteCACert = cert;
            } else if (cert.getCertificateType() == CertificateType.CUSTOMER_SATELLITE_CA) {
                customerCACert = cert;
                customerCACertStr = certStr;
            }
        }
        log.trace("targetCert: CertificateType: " + targetCert.getCertificateType());
        boolean validated = false;

        // Direct
        if (satelliteCACert == null) {
            // Without a sub CA, the customer CA takes its place.
            if (subCACert == null) {
                // Example: a chain holding a customer CA but no sub CA sends an ID cert through
                // validateIDCertificate with the customer CA in the sub CA role, so subcaX509Cert
                // ends up holding the customer CA; with neither present the sub CA string stays
                // null and validateIDCertificate returns false.
                subCACert = customerCACert;
                subCACertStr = customerCACertStr;
            }
            if (targetCert.getCertificateType() == CertificateType.ID_CERT) {
                validated = validateIDCertificate(certToValidate, subCACertStr, privateKey);
            } else if (targetCert.getCertificateType() == CertificateType.SIGNING_CERT || targetCert.getCertificateType() == CertificateType.CUSTOMER_SATELLITE_CA) {
                validated = validateSigningCertificate(certToValidate);
            }
            // Satellite
        } else {

            if (targetCert.getCertificateType() == CertificateType.ID_CERT) {
                validated = validateSatelliteIDCertificate(targetCert, satelliteCACert, customerCACert);
            } else if (targetCert.getCertificateType() == CertificateType.SIGNING_CERT || targetCert.getCertificateType() == CertificateType.CUSTOMER_SATELLITE_CA) {
                validated = validateSatelliteSigningCertificate(targetCert, satelliteCACert);
            }
        }
        return validated;
    }

    /**
     * Walks the satellite chain bottom-up: the ID cert must be signed by the customer CA, the
     * customer CA by the satellite CA, and the satellite CA by the root from init, each inside its
     * validity dates. The first failure throws NodeCertVerificationFailed; on success the three
     * certificates are recorded and the trust store saved. It does not consult cryptoEnabled, and
     * a missing customer CA throws ErrorBadInputParams.
     */
    protected boolean validateSatelliteIDCertificate(SmartAgentCertificate idCert, SmartAgentCertificate satelliteCACert, SmartAgentCertificate customerCACert) throws SmartAgentException {
        log.debug("In validateSatelliteIDCertificate()");
        if (idCert == null || satelliteCACert == null || customerCACert == null) {
            throw new SmartAgentException(SmartAgentStatusCode.ErrorBadInputParams);
        }

        PublicKey customerCAPubKey = customerCACert.getX509Certificate().getPublicKey();
        try {
            // verify ID cert using customer CA public key
            idCert.getX509Certificate().verify(customerCAPubKey);
            // The field is set as soon as the signature checks out, before the date check, so a
            // correctly signed but expired ID cert stays in idX509Cert when the exception below is
            // thrown.
            this.idX509Cert = idCert.getX509Certificate();
            log.debug("ID cert is verified, serial number:" + idCert.getSerialNumber());
        } catch (InvalidKeyException e) {
            throw new SmartAgentException(SmartAgentStatusCode.NodeCertVerificationFailed, e);
        } catch (java.security.cert.CertificateException e) {
            throw new SmartAgentException(SmartAgentStatusCode.NodeCertVerificationFailed, e);
        } catch (NoSuchAlgorithmException e) {
            throw new SmartAgentException(SmartAgentStatusCode.NodeCertVerificationFailed, e);
        } catch (NoSuchProviderException e) {
            throw new SmartAgentException(SmartAgentStatusCode.NodeCertVerificationFailed, e);
        } catch (SignatureException e) {
            log.error("failed to verify id cert: " + e.getMessage());
            throw new SmartAgentException(SmartAgentStatusCode.NodeCertVerificationFailed, e);
        }

        if (isCertificateValid(idCert) == false) {
            log.error("idCert is not valid");
            throw new SmartAgentException(SmartAgentStatusCode.NodeCertVerificationFailed);
        }

        PublicKey satelliteCAPubKey = satelliteCACert.getX509Certificate().getPublicKey();
        try {
            // verify customer CA cert using satellite CA public key
            customerCACert.getX509Certificate().verify(satelliteCAPubKey);
            this.customercaX509Cert = customerCACert.getX509Certificate();
            log.debug("customerCAcert is verified, serial number:" + customerCACert.getSerialNumber());
        } catch (InvalidKeyException e) {
            throw new SmartAgentException(SmartAgentStatusCode.NodeCertVerificationFailed, e);
        } catch (java.security.cert.CertificateException e) {
            throw new SmartAgentException(SmartAgentStatusCode.NodeCertVerificationFailed, e);
        } catch (NoSuchAlgorithmException e) {
            throw new SmartAgentException(SmartAgentStatusCode.NodeCertVerificationFailed, e);
        } catch (NoSuchProviderException e) {
            throw new SmartAgentException(SmartAgentStatusCode.NodeCertVerificationFailed, e);
        } catch (SignatureException e) {
            log.error("failed to verify customerCACert: " + e.getMessage());
            throw new SmartAgentException(SmartAgentStatusCode.NodeCertVerificationFailed, e);
        }

        if (isCertificateValid(customerCACert) == false) {
            log.error("customerCACert is not valid");
            throw new SmartAgentException(SmartAgentStatusCode.NodeCertVerificationFailed);
        }

        PublicKey rootPubKey = this.rootCA.getX509Certificate().getPublicKey();
        try {
            // verify satellite CA cert using root CA public key
            satelliteCACert.getX509Certificate().verify(rootPubKey);
            this.satellitecaX509Cert = satelliteCACert.getX509Certificate();
            log.debug("satelliteCAcert is verified");
        } catch (InvalidKeyException e) {
            throw new SmartAgentException(SmartAgentStatusCode.NodeCertVerificationFailed, e);
        } catch (java.security.cert.CertificateException e) {
            throw new SmartAgentException(SmartAgentStatusCode.NodeCertVerificationFailed, e);
        } catch (NoSuchAlgorithmException e) {
            throw new SmartAgentException(SmartAgentStatusCode.NodeCertVerificationFailed, e);
        } catch (NoSuchProviderException e) {
            throw new SmartAgentException(SmartAgentStatusCode.NodeCertVerificationFailed, e);
        } catch (SignatureException e) {
            log.error("failed to verify satelliteCACert: " + e.getMessage());
            throw new SmartAgentException(SmartAgentStatusCode.NodeCertVerificationFailed, e);

        }

        if (isCertificateValid(satelliteCACert) == false) {
            log.error("satelliteCACert is not valid");
            throw new SmartAgentException(SmartAgentStatusCode.NodeCertVerificationFailed);
        }

        // Save the cert to the trust store.
        saveTrustStore();
        return true;
    }

    @Override
    public boolean checkIDCertificate(String nodeCert, PrivateKey privateKey) throws SmartAgentException {
        if (nodeCert == null || privateKey == null) {
            throw new SmartAgentException(SmartAgentStatusCode.ErrorBadInputParams);
        }
        SmartAgentCertificate idCert = parseCertificate(nodeCert);

        String data = "NESLA verification data";
        String signature = generateSignature(privateKey, data);

        boolean valid = validateSignature(idCert.getPublicKey(), data, signature);
        return valid;
    }

    @Override
    public boolean validateIDCertificate(String cert, String subCA, PrivateKey privateKey) throws SmartAgentException {
        log.debug("in validateIDCertificate(), subCA=" + subCA);
        if (!cryptoEnabled) {
            log.debug("Crypto is disabled, skip validation");
            return true;
        }
        if (cert == null || subCA == null) {
            log.debug("input param is null");
            return false;
        }
        SmartAgentCertificate idCert = parseCertificate(cert);
        SmartAgentCertificate subCACert = parseCertificate(subCA);
        PublicKey subcaPubKey = subCACert.getX509Certificate().getPublicKey();
        try {
            // verify ID cert using sub CA public key
            log.debug("validating ID cert ...");
            idCert.getX509Certificate().verify(subcaPubKey);
            log.debug("Node cert is verified, serial number:" + idCert.getSerialNumber());
            this.idX509Cert = idCert.getX509Certificate();
        } catch (InvalidKeyException e) {
            throw new SmartAgentException(SmartAgentStatusCode.NodeCertVerificationFailed, e);
        } catch (java.security.cert.CertificateException e) {
            throw new SmartAgentException(SmartAgentStatusCode.NodeCertVerificationFailed, e);
        } catch (NoSuchAlgorithmException e) {
            throw new SmartAgentException(SmartAgentStatusCode.NodeCertVerificationFailed, e);
        } catch (NoSuchProviderException e) {
            throw new SmartAgentException(SmartAgentStatusCode.NodeCertVerificationFailed, e);
        } catch (SignatureException e) {
            throw new SmartAgentException(SmartAgentStatusCode.NodeCertVerificationFailed, e);
        }

        if (isCertificateValid(idCert) == false) {
            log.error("idCert is not valid");
            throw new SmartAgentException(SmartAgentStatusCode.NodeCertVerificationFailed);
        }

        // rootCA must have been set by init or useProdRootCert; the sub CA is checked against that
        // single root only.
        PublicKey rootPubKey = this.rootCA.getX509Certificate().getPublicKey();
        try {
            log.debug("validating sub CA cert ...");
            // verify SubCA cert using root CA public key
            subCACert.getX509Certificate().verify(rootPubKey);
            log.debug("SubCA is valid");
            this.subcaX509Cert = subCACert.getX509Certificate();

        } catch (InvalidKeyException e) {
            log.error("exception: " + e);
            throw new SmartAgentException(SmartAgentStatusCode.NodeCertVerificationFailed, e);
        } catch (java.security.cert.CertificateException e) {
            log.error("exception: " + e);
            throw new SmartAgentException(SmartAgentStatusCode.NodeCertVerificationFailed, e);
        } catch (NoSuchAlgorithmException e) {
            log.error("exception: " + e);
            throw new SmartAgentException(SmartAgentStatusCode.NodeCertVerificationFailed, e);
        } catch (NoSuchProviderException e) {
            log.error("exception: " + e);
            throw new SmartAgentException(SmartAgentStatusCode.NodeCertVerificationFailed, e);
        } catch (SignatureException e) {
            log.error("exception: " + e);
            throw new SmartAgentException(SmartAgentStatusCode.NodeCertVerificationFailed, e);
        }

        if (isCertificateValid(subCACert) == false) {
            log.error("subCACert is not valid");
            throw new SmartAgentException(SmartAgentStatusCode.NodeCertVerificationFailed);
        }

        saveTrustStore();
        return true;
    }

    /**
     * XOR key applied to combineRoot2String when prodRootCertUsed is true; getRootCert cycles
     * through its characters by index.
     */
    protected String getKey2() {

        return "" + "uGJ93.Nt([+tevn;z-d*zNDhoMN3]in/!a@)]=&L9N@5d3$Y/;YM~" + "y-HB`G66oq%PE.zqI|XcA4!x:0Ghy+U~E9?V9FK$]d^R'MRAbp@('z.j249d+" + "X5J^Db9g7QP)^RHpa?GjK^GlY1Lu@oNR{zfghqAE^d}T>Hu4i3v)X/.3'lxF8e" + "F[YUP3!LNQ<*>^yi^5S|nZXg7N6>1`Qo#%`a;Y^Ouk?dhlmCn%OWCg5lX#<L%g" + "{GB3rFXT%";
    }

    @Override
    public boolean validateSigningCertificate(String cert) throws SmartAgentException {
        log.debug("in validateSigningCertificate()");
        if (!cryptoEnabled) {
            log.debug("Crypto is disabled, skip validation");
            return true;
        }
        if (cert == null) {
            throw new SmartAgentException(SmartAgentStatusCode.ErrorBadInputParams);
        }

        SmartAgentCertificate signingCert = parseCertificate(cert);
        PublicKey rootPubKey = this.rootCA.getX509Certificate().getPublicKey();
        try {
            // verify signing cert using current root CA public key
            signingCert.getX509Certificate().verify(rootPubKey);

            if (isCertificateValid(signingCert) == false) {
                log.error("signingCert is not valid");
                throw new SmartAgentException(SmartAgentStatusCode.SignCertVerificationFailed);
            }

            this.signX509Cert = signingCert.getX509Certificate();

            saveTrustStore();

        } catch (InvalidKeyException e) {
            throw new SmartAgentException(SmartAgentStatusCode.SignCertVerificationFailed, e);
        } catch (java.security.cert.CertificateException e) {
            throw new SmartAgentException(SmartAgentStatusCode.SignCertVerificationFailed, e);
        } catch (NoSuchAlgorithmException e) {
            throw new SmartAgentException(SmartAgentStatusCode.SignCertVerificationFailed, e);
        } catch (NoSuchProviderException e) {
            throw new SmartAgentException(SmartAgentStatusCode.SignCertVerificationFailed, e);
        } catch (SignatureException e) {
            throw new SmartAgentException(SmartAgentStatusCode.SignCertVerificationFailed, e);
        }
        return true;
    }

    /**
     * Verifies only that the signing cert is signed by the satellite CA and is inside its dates,
     * then records it and saves; failures here report NodeCertVerificationFailed. cryptoEnabled is
     * not consulted.
     */
    protected boolean validateSatelliteSigningCertificate(SmartAgentCertificate signCert, SmartAgentCertificate satelliteCACert) throws SmartAgentException {
        log.debug("In validateSatelliteSigningCertificate()");
        if (signCert == null || satelliteCACert == null) {
            throw new SmartAgentException(SmartAgentStatusCode.ErrorBadInputParams);
        }

        PublicKey satelliteCAPubKey = satelliteCACert.getX509Certificate().getPublicKey();
        try {
            // verify signing cert using satellite CA public key
            signCert.getX509Certificate().verify(satelliteCAPubKey);
            this.signX509Cert = signCert.getX509Certificate();
            log.debug("Signing cert is verified, serial number:" + signCert.getSerialNumber());
        } catch (InvalidKeyException e) {
            throw new SmartAgentException(SmartAgentStatusCode.NodeCertVerificationFailed, e);
        } catch (java.security.cert.CertificateException e) {
            throw new SmartAgentException(SmartAgentStatusCode.NodeCertVerificationFailed, e);
        } catch (NoSuchAlgorithmException e) {
            throw new SmartAgentException(SmartAgentStatusCode.NodeCertVerificationFailed, e);
        } catch (NoSuchProviderException e) {
            throw new SmartAgentException(SmartAgentStatusCode.NodeCertVerificationFailed, e);
        } catch (SignatureException e) {
            log.error("failed to verify signing cert: " + e.getMessage());
            throw new SmartAgentException(SmartAgentStatusCode.NodeCertVerificationFailed, e);
        }

        if (isCertificateValid(signCert) == false) {
            log.error("signCert is not valid");
            throw new SmartAgentException(SmartAgentStatusCode.NodeCertVerificationFailed);
        }

        saveTrustStore();
        return true;
    }

    @Override
    public PublicKey getPublicKey() {
        return publicKey;
    }

    @Override
    public String getStoredIDCert() {
        if (this.idX509Cert == null) {
            return null;
        }

        try {
            return this.bytesToBase64(this.idX509Cert.getEncoded()).replaceAll("\\s", "");
        } catch (CertificateEncodingException e) {
            return null;
        }
    }

    @Override
    public String getStoredSigningCert() {
        if (this.signX509Cert == null) {
            return null;
        }

        try {
            return this.bytesToBase64(this.signX509Cert.getEncoded()).replaceAll("\\s", "");
        } catch (CertificateEncodingException e) {
            return null;
        }
    }

    @Override
    public String getStoredSubCACert() {
        if (this.subcaX509Cert == null) {
            return null;
        }

        try {
            return this.bytesToBase64(this.subcaX509Cert.getEncoded()).replaceAll("\\s", "");
        } catch (CertificateEncodingException e) {
            return null;
        }
    }

    @Override
    public PrivateKey getPrivateKey() {
        return this.privateKey;
    }

    /**
     * These setters change only in-memory state; nothing is persisted until saveTrustStore next
     * runs.
     */
    public void setPrivateKey(PrivateKey privateKey) {
        this.privateKey = privateKey;
    }

    public void setIdX509Cert(X509Certificate idX509Cert) {
        this.idX509Cert = idX509Cert;
    }

    public void setSignX509Cert(X509Certificate signX509Cert) {
        this.signX509Cert = signX509Cert;
    }

    public void setSubcaX509Cert(X509Certificate subcaX509Cert) {
        this.subcaX509Cert = subcaX509Cert;
    }

    /**
     * Restores key and certificates from the data-store plugin when one is set, otherwise from the
     * tenant's keystore file under the platform's trusted-store path; failures are logged rather
     * than thrown, leaving the fields unchanged or partly filled.
     */
    protected void loadTrustStore() {
        DataStoreManager dsManager = tenantImpl.getDSManager();
        if (dsManager.getDSPlugin() != null) {
            try {
                loadTrustStoreFromDb();
            } catch (Exception e) {
                log.error("Error: " + e.getMessage());
            }
        } else {
            loadTrustStoreFromFile(getKeystorePath());
        }
    }

    /**
     * Reads the stored crypto object for this tenant, copies its private key, ID, signing and sub
     * CA certs and root choice into this instance, then re-parses the root. The result must be a
     * DefaultMTCrypto; another type or a null result fails the cast or the dereference and is only
     * logged. The public key and satellite cert are not copied.
     */
    private void loadTrustStoreFromDb() {
        try {
            DataStoreManager dsManager = tenantImpl.getDSManager();
            ICrypto crypto = dsManager.loadTrustStore(tenantImpl.getTenantContextId());

            this.privateKey = ((DefaultMTCrypto) crypto).getPrivateKey();
            this.idX509Cert = ((DefaultMTCrypto) crypto).getIdX509Cert();
            this.signX509Cert = ((DefaultMTCrypto) crypto).getSignX509Cert();
            this.subcaX509Cert = ((DefaultMTCrypto) crypto).getSubcaX509Cert();
            this.prodRootCertUsed = ((DefaultMTCrypto) crypto).isProdRootCertUsed();
            useProdRootCert(this.prodRootCertUsed);

        } catch (Exception e) {
            log.error("Error: loadTrustStore: " + e.getMessage());
        }
    }

    /**
     * Chooses between the per-tenant keystore with a UDI-derived password and the older shared
     * keystore with the fixed password, then loads the chosen file and copies its entries into the
     * fields. When neither file exists the password stays null and the per-tenant path is still
     * chosen, so an empty keystore is created in memory for later saves. Load errors fall back to
     * an empty keystore where possible and are logged, never thrown.
     */
    private void loadTrustStoreFromFile(String trustedStorePath) {

        try {
            keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
        } catch (KeyStoreException e) {
            log.error("unable to load trust store");
        }

        if (keyStore == null) {
            return;
        }

        KeyStore.PrivateKeyEntry pkEntry;
        FileInputStream fis = null;
        char[] password = null;
        // Both candidate files live in the same trusted-store directory; the per-tenant name ends
        // in the tenant context id, so tenants sharing a directory get separate stores.
        String storeFileName = trustedStorePath + "/" + PASSWORD_KEYSTORE_NAME + "_" + tenantImpl.getTenantContextId();
        String oldKeystorePath = trustedStorePath + "/" + DEFAULT_KEYSTORE_NAME;
        // Use the per-tenant keystore if present, otherwise fall back to the
        // old keystore with its fixed password.
        if ((new File(storeFileName)).exists() == true) {
            KeyStoreManager manager = getKeyStoreManager();
            manager.setKeystorePath(storeFileName);
            IPlatformDependent pdImpl = tenantImpl.getPdPlugin();

            PasswordComposer composer = manager.getPasswordComposer();
            // The password is composed once from the current UDI, and the load below uses this
            // value whether or not updatePassword ran.
            password = composer.compose(pdImpl.getUDI()).toCharArray();
            // When the store does not open with the current UDI's password, updatePassword is
            // given that UDI and the inventory list of UDIs; if it fails, a registered listener
            // gets an IdCertNotStarted notification with CertInvalid, and a config-out-of-sync
            // syslog entry is written.
            if (!manager.checkPassword(pdImpl.getUDI())) {
                boolean updateSuccessful = manager.updatePassword(pdImpl.getUDI(), pdImpl.getUDIList());
                // if  udi doesnt work, then try all the UDIs from
                // inventory information.
                if (!updateSuccessful) {
                    log.debug("update unsuccessful");
                    if (tenantImpl.getAgentListener() != null) {
                        String failMessage = "unable to retrieve idcert";
                        GlobalNotification notification = new GlobalNotification(
                            SmartAgentNotification.NotificationType.NotifyIdCertNotStarted,
                            SmartAgentStatusCode.CertInvalid,
                            failMessage,
                            Entitlement.EntitlementEnforceMode.NotApplicable,
                            false,
                            tenantImpl.getTenantContextId()
                        );
                        tenantImpl.getAgentListener().onNotify(notification);
                        // We also try to log this to syslog.
                        tenantImpl.getPiPlugin().syslog(IPlatformIndependent.SysLogSeverity.ERR, SyslogCode.CONFIG_OUT_OF_SYNC.getMessage());
                    }

                    // Initialize an empty keystore.
                    try {
                        // This empty keystore is replaced below, because control still reaches the
                        // file load with the same password.
                        keyStore.load(null, password);
                    } catch (NoSuchAlgorithmException e1) {
                        log.debug(e1.getMessage());
                    } catch (java.security.cert.CertificateException e1) {
                        log.debug(e1.getMessage());
                    } catch (IOException e1) {
                        log.debug(e1.getMessage());
                    }
                }
            }
        } else if ((new File(oldKeystorePath)).exists() == true) {
            // The older shared file is used only when no per-tenant file exists;
            // saveTrustStoreToFile always writes the per-tenant name, so its contents move to the
            // per-tenant file on the next save.
            password = ksPassword;
            storeFileName = oldKeystorePath;
        }

        // With neither file present the password is null here; the empty keystore below is then
        // loaded with that null password.
        KeyStore.ProtectionParameter protParam = new KeyStore.PasswordProtection(password);
        try {
            File ksFile = new File(storeFileName);
            if (ksFile.exists()) {
                fis = new FileInputStream(storeFileName);
                keyStore.load(fis, password);

                // getEntry returns null for a missing alias, so the current privateKey is kept
                // unless the store holds a key entry.
                pkEntry = (KeyStore.PrivateKeyEntry) keyStore.getEntry(PRIV_KEY_ALIAS, protParam);
                if (pkEntry != null) {
                    this.privateKey = pkEntry.getPrivateKey();
                }
                // getCertificate returns null for each missing alias, so these assignments
                // overwrite the fields, including rootX509Cert set by init, with null wherever the
                // store lacks the entry.
                this.idX509Cert = (X509Certificate) keyStore.getCertificate(ID_CERT_ALIAS);
                this.signX509Cert = (X509Certificate) keyStore.getCertificate(SIGNING_CERT_ALIAS);
                this.rootX509Cert = (X509Certificate) keyStore.getCertificate(ROOT_CERT_ALIAS);
                this.subcaX509Cert = (X509Certificate) keyStore.getCertificate(SUBCA_CERT_ALIAS);
                this.satellitecaX509Cert = (X509Certificate) keyStore.getCertificate(SATELLITECA_CERT_ALIAS);
            } else { // Key store does not exist yet
                keyStore.load(null, password);
            }
        } catch (FileNotFoundException e) {
            // Raised if the file disappears between the exists check and the open; the keystore
            // then starts empty.
            log.debug("keystroe does not exist yet - " + storeFileName);
            try {
                keyStore.load(null, password);
            } catch (NoSuchAlgorithmException e1) {
                log.error("unable to load key store, no such algorithm");
            } catch (java.security.cert.CertificateException e1) {
                log.error("unable to load key store, certificate exception");

            } catch (IOException e1) {
                log.error("unable to load key store, I/O exception");
            }
            log.debug("initiaize keystore");
        } catch (NoSuchAlgorithmException e) {
            log.error("unable to load key store, no such algorithm");
        } catch (java.security.cert.CertificateException e) {
            log.error("unable to load key store, certificate exception");
        } catch (IOException e) {
            // KeyStore.load reports a wrong password or damaged content as an IOException, so this
            // path also discards an unreadable store and starts with an empty one.
            log.debug("keystroe is empty - " + storeFileName);
            try {
                keyStore.load(null, password);
            } catch (NoSuchAlgorithmException e1) {
                log.error("unable to load key store, no such algorithm");
            } catch (java.security.cert.CertificateException e1) {
                log.error("unable to load key store, certificate exception");
            } catch (IOException e1) {
                log.debug("keystroe is empty - " + storeFileName);
            }
            log.debug("initiaize keystore: " + e.getMessage());
        } catch (UnrecoverableEntryException e) {
            // Errors reading the private-key entry leave the keystore loaded but the key
            // unchanged, and skip the certificate reads that follow.
            log.debug("initiaize keystore: " + e.getMessage());
        } catch (KeyStoreException e) {
            log.debug("initiaize keystore: " + e.getMessage());
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (Exception e) {
                    log.debug(e.getMessage());
                }
            }
        }
    }

    /**
     * Mirror of loadTrustStore: with a data-store plugin it passes this object and the tenant id
     * to the data-store manager, otherwise it writes the keystore file. Errors are only logged, so
     * the validators that call it return true even when persisting failed.
     */
    protected void saveTrustStore() {
        DataStoreManager dsManager = tenantImpl.getDSManager();
        if (dsManager.getDSPlugin() != null) {
            try {
                dsManager.saveTrustStore(this, tenantImpl.getTenantContextId());
            } catch (Exception e) {
                log.error("Error: saveTrustStore: " + e.getMessage());
            }
        } else {
            saveTrustStoreToFile(getKeystorePath());
        }
    }

    /**
     * Writes the private key and every non-null certificate field into the loaded keystore, stores
     * it to a temporary file under the UDI-derived password, and moves that file over the
     * per-tenant keystore only after a successful store, so a failed write leaves the previous
     * file in place. Entries whose field is null keep whatever the keystore already held.
     */
    private void saveTrustStoreToFile(String trustedStorePath) {

        if (keyStore == null) {
            log.debug("keystore has not loaded.");
            return;
        }
        KeyStoreManager manager = getKeyStoreManager();
        PasswordComposer composer = manager.getPasswordComposer();
        // The UDI here comes from the request handler's platform plugin while loading reads the
        // tenant's platform plugin directly; both must report the same UDI for the saved file to
        // open with the composed password.
        String password = composer.compose(tenantImpl.getSmartAgentRequestHandler().getPdImpl().getUDI());
        KeyStore.ProtectionParameter protParam = new KeyStore.PasswordProtection(password.toCharArray());

        // first, create the private key entry and put the entries in the keystore
        Certificate[] certs = {idX509Cert};
        KeyStore.PrivateKeyEntry pkEntry = null;
        // A private-key entry needs a certificate chain, so the key is written only together with
        // the ID cert.
        if (this.privateKey != null && idX509Cert != null) {
            pkEntry = new KeyStore.PrivateKeyEntry(this.privateKey, certs);
        }
        try {
            if (pkEntry != null) {
                keyStore.setEntry(PRIV_KEY_ALIAS, pkEntry, protParam);
            }
            if (this.idX509Cert != null) {
                keyStore.setCertificateEntry(ID_CERT_ALIAS, this.idX509Cert);
            }
            if (this.signX509Cert != null) {
                keyStore.setCertificateEntry(SIGNING_CERT_ALIAS, this.signX509Cert);
            }
            if (this.rootX509Cert != null) {
                keyStore.setCertificateEntry(ROOT_CERT_ALIAS, this.rootX509Cert);
            }
            if (this.subcaX509Cert != null) {
                keyStore.setCertificateEntry(SUBCA_CERT_ALIAS, this.subcaX509Cert);
            }
            if (this.satellitecaX509Cert != null) {
                keyStore.setCertificateEntry(SATELLITECA_CERT_ALIAS, this.satellitecaX509Cert);
            }
        } catch (KeyStoreException e1) {
            log.debug(e1.getMessage());
        }

        String storeFileName = trustedStorePath + "/" + PASSWORD_KEYSTORE_NAME + "_" + tenantImpl.getTenantContextId();
        String tempStoreFileName = storeFileName + ".tmp";

        FileOutputStream fos = null;
        boolean stored = false;
        try {
            fos = new FileOutputStream(tempStoreFileName);
            // Example: with tenant id 7 and trusted-store path /var/sa, the store goes to
            // /var/sa/agentCerts_7.tmp and is then moved to /var/sa/agentCerts_7.
            keyStore.store(fos, password.toCharArray());
            stored = true;

        } catch (FileNotFoundException e) {
            log.debug(e.getMessage());
        } catch (KeyStoreException e) {
            log.debug(e.getMessage());
        } catch (NoSuchAlgorithmException e) {
            log.debug(e.getMessage());
        } catch (java.security.cert.CertificateException e) {
            log.debug(e.getMessage());
        } catch (IOException e) {
            log.debug(e.getMessage());
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                    // replace the keystore file with the temp file
                    if (stored) {
                        // The move happens only if store succeeded and the stream closed without
                        // error.
                        Utility.safeMoveFile(tempStoreFileName, storeFileName);
                    }
                } catch (IOException e) {
                    log.debug("error moving file: " + e.getMessage());
                } catch (Exception e) {
                    log.debug(e.getMessage());
                }
            }
        }
    }

    /**
     * Rebuilds the Base64 text for the root used when prodRootCertUsed is false: fragments 1, 2
     * and 3, then 4 to 12 from getSecondPart, then 13.
     */
    protected String combineRootString() {
        StringBuilder thing = new StringBuilder();
        thing.append(rootString);
        thing.append(rootString2);
        thing.append(rootString3);
        thing.append(getSecondPart());
        thing.append(rootString13);
        return thing.toString();
    }

    protected String getSecondPart() {
        StringBuilder thing = new StringBuilder();
        thing.append(rootString4);
        thing.append(rootString5);
        thing.append(rootString6);
        thing.append(rootString7);
        thing.append(rootString8);
        thing.append(rootString9);
        thing.append(rootString10);
        thing.append(rootString11);
        thing.append(rootString12);
        return thing.toString();
    }

    /**
     * Rebuilds the Base64 text for the root used when prodRootCertUsed is true by joining
     * fragments 15 down to 12, the middle part, then 4 down to 1; changing this order stops
     * getRootCert from yielding a certificate that parses.
     */
    protected String combineRoot2String() {
        StringBuilder thing = new StringBuilder();
        thing.append(root2String15);
        thing.append(root2String14);
        thing.append(root2String13);
        thing.append(root2String12);
        thing.append(getMiddlePart());
        thing.append(root2String4);
        thing.append(root2String3);
        thing.append(root2String2);
        thing.append(root2String1);
        return thing.toString();
    }

    /**
     * Supplies fragments 11, 10, 9, 8, 6, 7 and 5 in that order, with 6 ahead of 7.
     */
    protected String getMiddlePart() {
        StringBuilder thing = new StringBuilder();
        thing.append(root2String11);
        thing.append(root2String10);
        thing.append(root2String9);
        thing.append(root2String8);
        thing.append(root2String6);
        thing.append(root2String7);
        thing.append(root2String5);
        return thing.toString();
    }

    /**
     * delete the trust store (from the data store plugin if one is set,
     * otherwise the trust store file)
     */
    protected void deleteTrustStore() {
        DataStoreManager dsManager = tenantImpl.getDSManager();
        if (dsManager.getDSPlugin() != null) {
            try {
                dsManager.deleteTrustStore(tenantImpl.getTenantContextId());
            } catch (Exception e) {
                log.error("Error: deleteTrustStore: " + e.getMessage());
            }
        } else {
            // Only the per-tenant file is removed; the older shared keystore, if present, stays
            // and would be read by the next file load.
            String storeFileName = getKeystorePath() + "/" + PASSWORD_KEYSTORE_NAME + "_" + tenantImpl.getTenantContextId();

            log.debug("deleting agent cert store: " + storeFileName);
            try {
                File ksFile = new File(storeFileName);
                // File.delete returns false rather than throwing when the file is absent, so a
                // missing store is accepted silently.
                ksFile.delete();
            } catch (Exception e) {
                log.error("unable to delete trust store: " + e.getMessage());
            }
        }
    }

    /**
     * Helper method that map signature hash algorithm from native (this interface) to signature interface.
     *
     * @param algo - input using SignatureDigestHash
     * @return String name, MD5withRSA if there is no specific mapping
     */

    protected String mapSignatureAlgorithm(SignatureDigestHash algo) {
        String name = null;

        // algo must not be null, because a switch on a null enum throws NullPointerException; init
        // has to have set hashAlgorithm before any signing or verification.
        switch (algo) {
            case MD5:
                name = "MD5withRSA";
                break;
            case SHA1:
                name = "SHA1withRSA";
                break;
            case SHA256:
                name = "SHA256withRSA";
                break;
            default:
                name = "MD5withRSA";
                break;
        }
        return name;
    }

    @Override
    public boolean isCryptoEnabled() {
        return cryptoEnabled;
    }

    @Override
    public void setCryptoEnabled(boolean enable) {
        this.cryptoEnabled = enable;
    }

    @Override
    public void useProdRootCert(boolean useProd) {
        log.debug("in useProdRootCert: " + useProd);
        this.prodRootCertUsed = useProd;
        try {
            this.rootCA = parseCertificate(getRootCert());
            this.rootX509Cert = rootCA.getX509Certificate();
        } catch (SmartAgentException e) {
            log.error("failed to parse root CA cert");
        }
    }

    @Override
    public boolean isProdRootCertUsed() {
        return prodRootCertUsed;
    }

    public void setProdRootCertUsed(boolean prodRootCertUsed) {
        this.prodRootCertUsed = prodRootCertUsed;
    }

    @Override
    public String getRootCert() {
        String key;
        String certToUse;
        if (this.prodRootCertUsed) {
            key = getKey2();
            certToUse = combineRoot2String();
        } else {
            key = getKey1();
            certToUse = combineRootString();
        }

        byte[] oldhash = Base64.decodeBase64(certToUse);
        char[] charhash = new char[oldhash.length];

        for (int i = 0; i < oldhash.length; i++) {
            int thing = oldhash[i] ^ key.charAt(i % key.length());
            charhash[i] = (char) thing;
        }
        return new String(charhash);
    }

    @Override
    @XmlTransient
    public SmartAgentFactory getAgentFactory() {
        return null;
    }

    @Override
    public void setAgentFactory(SmartAgentFactory agentFactory) {
        // ignore
    }

    @Override
    @XmlTransient
    public ITenant getTenant() {
        return tenantImpl;
    }

    @Override
    public void setTenant(ITenant tenant) {
        tenantImpl = (TenantImpl) tenant;
    }

    /**
     * Trusted-store directory from the tenant's platform-dependent plugin, or null when no tenant
     * or plugin is set.
     */
    protected String getKeystorePath() {
        if (tenantImpl != null && tenantImpl.getPdPlugin() != null) {
            return tenantImpl.getPdPlugin().getTrustedStorePath();
        }
        return null;
    }

    /**
     * Checks only that the current time lies between the certificate's notBefore and notAfter
     * dates, logging and returning false when it does not; signatures are checked by the callers.
     */
    public boolean isCertificateValid(SmartAgentCertificate cert) {
        if (cert == null) {
            log.debug("cert is null");
            return false;
        }

        try {
            cert.getX509Certificate().checkValidity();
        } catch (CertificateExpiredException e) {
            log.error("Certificate has expired: " + cert.toString());
            return false;
        } catch (CertificateNotYetValidException e) {
            log.error("Certificate is not yet valid: " + cert.toString());
            return false;
        }
        return true;
    }

    /**
     * Read by loadTrustStoreFromDb on the object the data store returns, together with the two
     * getters below.
     */
    public X509Certificate getIdX509Cert() {
        return idX509Cert;
    }

    public X509Certificate getSignX509Cert() {
        return signX509Cert;
    }

    public X509Certificate getSubcaX509Cert() {
        return subcaX509Cert;
    }

    @Override
    public void rollbackKeyPair() {
        if (this.savedPublicKey != null) {
            this.publicKey = this.savedPublicKey;
        }
        if (this.savedPrivateKey != null) {
            this.privateKey = this.savedPrivateKey;
        }
    }

    @Override
    public String toString() {
        return "DefaultCrypto [prodRootCertUsed=" + prodRootCertUsed + ", cryptoEnabled=" + cryptoEnabled + ", hashAlgorithm=" + hashAlgorithm + ", keystorePath=" + getKeystorePath() + "]";
    }
}
