/*
 * Provides the agent's cryptography: RSA key pairs and PKCS#10 certificate requests, RSA
 * signatures and hex digests, parsing of base64 X.509 certificates into SmartAgentCertificate
 * objects, chain validation up to a root certificate, and keeping keys and certificates in a
 * password-protected Java KeyStore file. init must run first, because it parses the root
 * certificate, fixes the hash algorithm that every signing, digest and verification call uses,
 * registers the BouncyCastle FIPS provider and loads the store from the directory the
 * platform-dependent implementation reports. The validators record each certificate they check in
 * fields and then call saveTrustStore, which writes those fields back under fixed aliases;
 * loadTrustStore reads the same aliases into the same fields. The key fields are shared by getCSR,
 * generateSignature, saveTrustStore and rollbackKeyPair, so the order of those calls decides which
 * key signs and which key is stored.
 */
package com.cisco.nesla.plugin;

import com.cisco.nesla.agent.CSR;
import com.cisco.nesla.agent.Entitlement;
import com.cisco.nesla.agent.GlobalNotification;
import com.cisco.nesla.agent.ITenant;
import com.cisco.nesla.agent.SUDI;
import com.cisco.nesla.agent.SmartAgentCertificate;
import com.cisco.nesla.agent.SmartAgentException;
import com.cisco.nesla.agent.SmartAgentFactory;
import com.cisco.nesla.agent.SmartAgentNotification;
import com.cisco.nesla.agent.SmartAgentStatusCode;
import com.cisco.nesla.agent.impl.common.PasswordComposer;
import com.cisco.nesla.agent.impl.common.SyslogCode;
import com.cisco.nesla.agent.impl.common.Utility;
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
import java.security.SecureRandom;
import java.security.Security;
import java.security.Signature;
import java.security.SignatureException;
import java.security.UnrecoverableEntryException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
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
import org.bouncycastle.jcajce.provider.BouncyCastleFipsProvider;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Default crypto implementation for Smart Agent: signatures, CSRs,
 * certificate validation and the trusted certificate store.
 */

@XmlRootElement
@XmlAccessorType(XmlAccessType.NONE)
public class DefaultCrypto implements ICrypto {
	private final static Logger log = LoggerFactory
			.getLogger(DefaultCrypto.class.getName());
	/**
	 * Supplies the platform-dependent implementation (UDI, UDI list, store directory), the
	 * platform-independent one (syslog) and the agent listener. loadTrustStore dereferences it
	 * without a null check whenever the agentCerts file exists, so setAgentFactory must be called
	 * before init in that case.
	 */
	protected SmartAgentFactory parentFactory;

	/**
	 * Algorithm name passed to KeyPairGenerator.getInstance. generateKeyPair pairs it with a fixed
	 * 2048-bit key size.
	 */
	public final String DEFAULT_KEY_GEN_ALGORITHM = "RSA";

	/**
	 * File name of the older store, which is opened with the fixed ksPassword. loadTrustStore
	 * reads it only when agentCerts is absent, and saveTrustStore never writes it, so the first
	 * save after such a load moves its contents into agentCerts.
	 */
	protected final String DEFAULT_KEYSTORE_NAME = "sacerts";
	/**
	 * File name of the current store, whose password is composed from the device UDI. Loading,
	 * saving and deleting all use this name inside the trusted-store directory.
	 */
	protected final String PASSWORD_KEYSTORE_NAME = "agentCerts";

	/**
	 * Aliases under which saveTrustStore writes each key or certificate and loadTrustStore reads
	 * it back. Renaming one makes that entry unreachable in existing files, since a lookup by a
	 * missing alias returns null.
	 */
	protected final String PRIV_KEY_ALIAS = "saPrivKey";
	protected final String ID_CERT_ALIAS = "saIDCert";
	protected final String SIGNING_CERT_ALIAS = "saSigningCert";
	protected final String ROOT_CERT_ALIAS = "saRootCert";
	protected final String SUBCA_CERT_ALIAS = "saSubCACert";
	protected final String SATELLITECA_CERT_ALIAS = "satelliteCACert";

	/**
	 * Password for the older sacerts store only; the agentCerts store uses the UDI-derived
	 * password instead.
	 */
	protected final char[] ksPassword = { 'c', 'h', 'a', 'n', 'g', 'e', 'i', 't' };

	/**
	 * Base64 fragments for the non-production root. combineRootString joins rootString,
	 * rootString2 and rootString3, then getSecondPart's output, then rootString13, and getRootCert
	 * decodes the result.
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
     * Selects which fixed root getRootCert returns: true picks combineRoot2String with getKey2,
     * false picks combineRootString with getKey1. With XmlAccessType.NONE only annotated members
     * are bound, so this flag and cryptoEnabled are the only state JAXB reads or writes.
     */
    @XmlAttribute
    protected boolean prodRootCertUsed = true;

    /**
     * When false, validateSignature, validateIDCertificate and validateSigningCertificate return
     * true without checking anything. The two satellite validators do not consult it.
     */
    @XmlAttribute
    protected boolean cryptoEnabled = true;

    /**
     * Root that every chain is anchored to. The validators take the root public key from here, not
     * from rootX509Cert, so a store load that replaces or clears rootX509Cert does not change
     * validation.
     */
    protected SmartAgentCertificate rootCA = null;

    /**
     * Current key pair, used for CSRs, for signatures when no key is passed and for the
     * private-key entry of the store. savedPublicKey and savedPrivateKey hold the pair replaced by
     * the last getCSR call, for rollbackKeyPair.
     */
    protected PublicKey publicKey = null;
    protected PrivateKey privateKey = null;
    protected PublicKey savedPublicKey = null;
    protected PrivateKey savedPrivateKey = null;
    /**
     * Certificates recorded by validation or loaded from the store. The getStored methods encode
     * them, and saveTrustStore writes each non-null one under its alias; customercaX509Cert has no
     * alias and is held in memory only.
     */
    protected X509Certificate idX509Cert = null;
    protected X509Certificate signX509Cert = null;
    protected X509Certificate rootX509Cert = null;
    protected X509Certificate subcaX509Cert = null;
    protected X509Certificate satellitecaX509Cert = null;
    protected X509Certificate customercaX509Cert = null;

    /**
     * Digest choice set by init. generateSignature, getCSR, hashMessage and validateSignature all
     * switch on it, and a switch on a null enum throws NullPointerException, so those calls need
     * init first.
     */
    protected SignatureDigestHash hashAlgorithm = null;

    /**
     * In-memory store created by loadTrustStore; saveTrustStore returns without writing while it
     * is null.
     */
    protected KeyStore keyStore = null;

    /**
     * Created lazily by getKeyStoreManager; it composes the store password from the UDI and checks
     * or updates it.
     */
    private KeyStoreManager cryptoKeyStoreManager;

    /**
     * Crypto starts enabled; the field initialiser already sets the same value.
     */
    public DefaultCrypto() {
        this.cryptoEnabled = true;
    }

    @Override
    public void init(String certStr, SignatureDigestHash algorithm)
            throws SmartAgentException {

        // Both arguments are required: a null certificate would make parseCertificate return null,
        // and the next step would then fail.
        if (certStr == null || algorithm == null) {
            throw new SmartAgentException(SmartAgentStatusCode.ErrorBadInputParams);
        }

        // Parsing comes before the store load, so a root certificate found in the store later
        // replaces rootX509Cert but never rootCA.
        rootCA = parseCertificate(certStr);
        rootX509Cert = rootCA.getX509Certificate();

        hashAlgorithm = algorithm;

        // Security.addProvider appends the provider and leaves the list unchanged if one with the
        // same name is already installed, so repeated init calls add it once. Lookups without a
        // provider name go to the first provider in preference order that supports the algorithm.
        Security.addProvider(new BouncyCastleFipsProvider());
        Provider sps[] = Security.getProviders();
        for (Provider sp : sps) {
            log.debug("security provider: " + sp.getName());
        }

        // Reads the stored private key and certificates into the fields. When a store file exists,
        // this overwrites the values just set, or clears them to null where the store lacks the
        // alias.
        loadTrustStore(getKeystorePath());
    }

    /**
     * Keeps one manager per instance. If no factory is set when it is first needed, the manager is
     * built with a null platform-independent implementation and keeps it, since it is never
     * rebuilt.
     */
    private KeyStoreManager getKeyStoreManager() {
        if (cryptoKeyStoreManager == null) {
            IPlatformIndependent piImpl = null;
            if (getAgentFactory() != null) {
                piImpl = getAgentFactory().getPiImpl();
            }
            cryptoKeyStoreManager = new KeyStoreManager(piImpl);
        }
        return cryptoKeyStoreManager;
    }

    @Override
    public void shutdown() throws SmartAgentException {
    }

    @Override
    public String generateSignature(PrivateKey key, String data)
            throws SmartAgentException {

        if (data == null) {
            throw new SmartAgentException(SmartAgentStatusCode.ErrorBadInputParams);
        }

        // A null key falls back to the current private key, which stays null until getCSR or a
        // store load sets it.
        if (key == null) {
            key = privateKey;
        }

        try {
            // The algorithm name comes from mapSignatureAlgorithm; for example, SHA256 gives
            // "SHA256withRSA". The verifier must use the same hashAlgorithm.
            Signature sig = Signature
                    .getInstance(mapSignatureAlgorithm(hashAlgorithm));
            sig.initSign(key);
            // The UTF-8 bytes are signed, and validateSignature encodes the data the same way. A
            // different charset would change the signature for non-ASCII text.
            byte[] dataBytes = data.getBytes("UTF8");
            sig.update(dataBytes);
            byte[] signature = sig.sign();

            // bytesToBase64 breaks its output into 64-character lines with CRLF, so both
            // characters are stripped to return a single line. A 2048-bit key gives a 256-byte
            // signature, which is 344 base64 characters.
            String sigStr = bytesToBase64(signature).replaceAll("\n", "")
                    .replaceAll("\r", "");

            log.trace(sig.getProvider().getInfo());
            log.trace("\nSignature: " + sigStr);
            return sigStr;
        } catch (NoSuchAlgorithmException e) {
            throw new SmartAgentException(
                    SmartAgentStatusCode.GenerateSignatureFailed, e);
        } catch (InvalidKeyException e) {
            throw new SmartAgentException(
                    SmartAgentStatusCode.GenerateSignatureFailed, e);
        } catch (UnsupportedEncodingException e) {
            throw new SmartAgentException(
                    SmartAgentStatusCode.GenerateSignatureFailed, e);
        } catch (SignatureException e) {
            throw new SmartAgentException(
                    SmartAgentStatusCode.GenerateSignatureFailed, e);
        } catch (CertificateEncodingException e) {
            throw new SmartAgentException(
                    SmartAgentStatusCode.GenerateSignatureFailed, e);
        }
    }

    @Override
    public CSR getCSR(String udi, CSR.CSRFormat csrOutputFormat)
            throws SmartAgentException {

        // The format argument is only checked for null; the request is always DER encoded as
        // base64.
        if (udi == null || csrOutputFormat == null) {
            throw new SmartAgentException(SmartAgentStatusCode.ErrorBadInputParams);
        }

        // A key pair is generated only when none exists, so repeated calls reuse the same key
        // until a rollback or reload. When a pair is generated, the previous one is saved first;
        // on first use that is null, so a later rollbackKeyPair leaves the new keys in place.
        if (publicKey == null) {
            KeyPair keypair = generateKeyPair();
            // generateKeyPair returns null only when RSA is unavailable.
            if (keypair == null) {
                throw new SmartAgentException(SmartAgentStatusCode.CSRGenerationError);
            }
            savedPublicKey = publicKey;
            savedPrivateKey = privateKey;
            publicKey = keypair.getPublic();
            privateKey = keypair.getPrivate();
        }

        // The UDI becomes the whole subject as a single CN. X500Principal parses the string, so
        // commas or equals signs in the UDI are read as DN syntax and can add attributes or make
        // the constructor throw IllegalArgumentException.
        X500Principal principal = new X500Principal("CN=" + udi);

        PKCS10CertificationRequest kpGen = null;
        byte raw[] = null;
        try {
            // The request is signed with the private half of the pair it carries, using the
            // algorithm chosen by hashAlgorithm.
            ContentSigner signer = new JcaContentSignerBuilder(mapSignatureAlgorithm(hashAlgorithm)).build(privateKey);
            kpGen = new JcaPKCS10CertificationRequestBuilder(principal, publicKey).build(signer);
            raw = kpGen.getEncoded();
        } catch (OperatorCreationException e) {
            throw new SmartAgentException(SmartAgentStatusCode.CSRGenerationError, e);
        } catch (IOException e) {
            throw new SmartAgentException(SmartAgentStatusCode.CSRGenerationError, e);
        }

        String csrStr = null;
        try {
            // Unlike signatures, the CSR keeps the line breaks from bytesToBase64, giving
            // 64-character lines.
            csrStr = bytesToBase64(raw);
            log.trace("-----BEGIN CERTIFICATE-----");
            log.trace("\n" + csrStr);
            log.trace("-----END CERTIFICATE-----");
        } catch (CertificateEncodingException e) {
            throw new SmartAgentException(SmartAgentStatusCode.CSRGenerationError, e);
        }

        // The CSR carries the public key so that the caller can match the certificate later issued
        // for it.
        CSR csr = new CSR(publicKey, csrStr);
        return csr;
    }

    @Override
    public CSR getCSR(String udi, CSR.CSRFormat csrOutputFormat, KeyPair keyPair)
            throws SmartAgentException {

        if (udi == null || csrOutputFormat == null || keyPair == null) {
            throw new SmartAgentException(SmartAgentStatusCode.ErrorBadInputParams);
        }
        // Always replaces the current pair and keeps the previous one for a single
        // rollbackKeyPair. A second call overwrites the saved pair with the first call's pair.
        savedPublicKey = publicKey;
        savedPrivateKey = privateKey;
        publicKey = keyPair.getPublic();
        privateKey = keyPair.getPrivate();

        X500Principal principal = new X500Principal("CN=" + udi);

        PKCS10CertificationRequest kpGen = null;
        byte raw[] = null;
        try {
            ContentSigner signer = new JcaContentSignerBuilder(mapSignatureAlgorithm(hashAlgorithm)).build(privateKey);
            kpGen = new JcaPKCS10CertificationRequestBuilder(principal, publicKey).build(signer);
            raw = kpGen.getEncoded();
        } catch (OperatorCreationException e) {
            throw new SmartAgentException(SmartAgentStatusCode.CSRGenerationError, e);
        } catch (IOException e) {
            throw new SmartAgentException(SmartAgentStatusCode.CSRGenerationError, e);
        }

        String csrStr = null;
        try {
            csrStr = bytesToBase64(raw);
            log.trace("-----BEGIN CERTIFICATE-----");
            log.trace("\n" + csrStr);
            log.trace("-----END CERTIFICATE-----");
        } catch (CertificateEncodingException e) {
            throw new SmartAgentException(SmartAgentStatusCode.CSRGenerationError, e);
        }

        CSR csr = new CSR(publicKey, csrStr);
        return csr;
    }

    /**
     * Builds a fresh 2048-bit RSA pair seeded by a new SecureRandom. It returns null instead of
     * throwing when the algorithm is missing, and getCSR turns that null into CSRGenerationError.
     */
    protected KeyPair generateKeyPair() {
        KeyPairGenerator keyGen = null;
        try {
            keyGen = KeyPairGenerator.getInstance(DEFAULT_KEY_GEN_ALGORITHM);
        } catch (NoSuchAlgorithmException e) {
            log.error("unable to generate key pair");
            return null;
        }
        keyGen.initialize(2048, new SecureRandom());

        KeyPair keypair = keyGen.generateKeyPair();

        return keypair;
    }

    /**
     * Encodes with a 64-character line length, so any output longer than 64 characters contains
     * CRLF separators. Callers that need one line strip whitespace themselves.
     */
    protected String bytesToBase64(byte[] code)
            throws CertificateEncodingException {
        Base64 encoder = new Base64(64);
        return new String(encoder.encode(code));
    }

    /**
     * The decoder skips line separators, so output from bytesToBase64 decodes back to the same
     * bytes.
     */
    protected byte[] base64ToBytes(String str)
            throws CertificateEncodingException {
        Base64 encoder = new Base64(64);
        return encoder.decode(str);
    }

    @Override
    public String hashMessage(String message) throws SmartAgentException {
        if (message == null) {
            throw new SmartAgentException(SmartAgentStatusCode.ErrorBadInputParams);
        }

        String digetStr = null;
        // Returns a lowercase hex digest of the UTF-8 bytes: 32 characters for MD5, 40 for SHA1
        // and 64 for SHA256. Any other enum constant falls back to MD5.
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
     * Key XORed with the decoded fragments in getRootCert when the non-production root is
     * selected. Position i uses key character i modulo the key length.
     */
    protected String getKey1() {
        return "osthaiaol8pk2984db";
    }

    @Override
    public SmartAgentCertificate parseCertificate(String cert)
            throws SmartAgentException {
        // A null input gives null rather than an exception, and callers in this class dereference
        // the result directly.
        if (cert == null) {
            return null;
        }
        // The input must be the base64 of DER bytes. The decoder skips characters outside the
        // base64 alphabet, including line breaks.
        InputStream is = new ByteArrayInputStream(
                Base64.decodeBase64(cert));
        CertificateFactory cf = null;
        try {
            // A missing X.509 factory is reported as ParseCertificateFailed.
            cf = CertificateFactory.getInstance("X.509");
        } catch (CertificateException e2) {
            throw new SmartAgentException(
                    SmartAgentStatusCode.ParseCertificateFailed, e2);
        }

        if (is == null || cf == null) {
            return null;
        }

        try {
            // generateCertificate reads the first certificate in the stream. Malformed bytes raise
            // CertificateException, which is mapped to ParseCertificateFailed below.
            X509Certificate jcert = (X509Certificate) cf.generateCertificate(is);
            log.trace(jcert.toString());
            log.debug("In parseCertificate: getSubjectDN().getName: " + jcert.getSubjectDN().getName());
            log.debug("In parseCertificate: getSubjectDN().toString: " + jcert.getSubjectDN().toString());

            // The subject DN text drives both the instance ID and the type classification. Both
            // therefore depend on the provider's DN formatting, such as the ", " separator the
            // patterns expect.
            String subjectDnName = jcert.getSubjectDN().toString();
            String prodInstID = extractProdInstID(subjectDnName);
            Collection<List<?>> clc;
            // Null when the certificate has no subject alternative name extension;
            // extractSubjectAlternativeNames then returns null as well.
            clc = jcert.getSubjectAlternativeNames();
            List<SUDI> sudiList = extractSubjectAlternativeNames(clc);

            SmartAgentCertificate.CertificateType certType = extractCertificateType(subjectDnName);
            log.trace("extractCertificateType: " + certType);

            // The serial number is kept as its decimal string.
            SmartAgentCertificate sacert = new SmartAgentCertificate(jcert
                    .getSubjectDN().toString(), jcert.getSerialNumber().toString(),
                    jcert.getVersion(), jcert.getNotBefore(), jcert.getNotAfter(),
                    prodInstID, sudiList, jcert, certType);

            log.trace("SmartAgentCertificate created: " + sacert.toString());

            return sacert;
        } catch (CertificateException e1) {
            throw new SmartAgentException(
                    SmartAgentStatusCode.ParseCertificateFailed, e1);
        }
    }

    protected String extractProdInstID(String subjectDnName) {
        if (subjectDnName == null) {
            return null;
        }
        // The group is greedy, so it runs to the last ", O=" in the DN. For example,
        // "SERIALNUMBER=PID:X SN:Y, O=A, OU=B, O=C" yields "PID:X SN:Y, O=A, OU=B". A DN lacking
        // either marker yields null.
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

    protected SmartAgentCertificate.CertificateType extractCertificateType(String subjectDnName) {

        if (subjectDnName == null) {
            return null;
        }

        // Patterns are tried in order and the first whole-string match wins. Any DN that starts
        // with CN= and contains SERIALNUMBER is an ID_CERT, even if its CN would match a later
        // pattern. "." does not cross line breaks.
        Pattern p = Pattern.compile("CN=.*SERIALNUMBER.*");
        if (p == null) {
            return null;
        }
        Matcher m = p.matcher(subjectDnName);
        if (m == null) {
            return null;
        }
        if (m.matches()) {
            return SmartAgentCertificate.CertificateType.ID_CERT;
        }

        // Root and subordinate CA names are matched by CN prefix only; the rest of the DN is not
        // checked.
        p = Pattern.compile("CN=Licensing Root.*");
        if (p == null) {
            return null;
        }
        m = p.matcher(subjectDnName);
        if (m == null) {
            return null;
        }
        if (m.matches()) {
            return SmartAgentCertificate.CertificateType.ROOT_CA;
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
            return SmartAgentCertificate.CertificateType.SUB_CA;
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
            return SmartAgentCertificate.CertificateType.SIGNING_CERT;
        }

        // Two CN prefixes map to SATELLITE_SIGNING_CA, and both also require the fixed
        // organisation right after the CN.
        p = Pattern.compile("CN=Satellite CA.*, O=Cisco.*");
        if (p == null) {
            return null;
        }
        m = p.matcher(subjectDnName);
        if (m == null) {
            return null;
        }
        if (m.matches()) {
            return SmartAgentCertificate.CertificateType.SATELLITE_SIGNING_CA;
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
            return SmartAgentCertificate.CertificateType.SATELLITE_SIGNING_CA;
        }

        // Checked last, so it only catches DNs carrying this OU and organisation whose CN matched
        // none of the named patterns above; such a DN becomes CUSTOMER_SATELLITE_CA.
        p = Pattern.compile("CN=.*, OU=Smart Licensing, O=Cisco.*");
        if (p == null) {
            return null;
        }
        m = p.matcher(subjectDnName);
        if (m == null) {
            return null;
        }
        if (m.matches()) {
            return SmartAgentCertificate.CertificateType.CUSTOMER_SATELLITE_CA;
        }

        // Anything unmatched is UNKNOWN. validateTrustChain neither collects such a certificate
        // from the chain nor accepts it as a target, and returns false for it.
        return SmartAgentCertificate.CertificateType.UNKNOWN;
    }

    protected List<SUDI> extractSubjectAlternativeNames(
            Collection<List<?>> clc) {
        if (clc == null) {
            return null;
        }

        // Returns an empty list when no entry yields a parsable DER value. Each parsed entry adds
        // one SUDI, even if none of the four fields is found.
        List<SUDI> sudiList = new ArrayList<SUDI>();

        // Each entry is a [type, value] pair from X509Certificate.getSubjectAlternativeNames.
        // Index 1 holds a String for textual name types and DER bytes for the others.
        for (List<?> l : clc) {
            if (l == null) {
                continue;
            }
            Object data = l.get(1);
            if (data == null) {
                continue;
            }

            String sudiStr = null;
            if (data instanceof String) {
                // only DER-encoded names carry SUDI data
                sudiStr = (String) data;
                continue;
            } else if (data instanceof byte[]) {
                ByteArrayInputStream inStream = new ByteArrayInputStream(
                        (byte[]) data);

                // The DER value is read as one ASN.1 object and its toString text is searched. A
                // null object or a read error skips the entry.
                ASN1InputStream asnInputStream = new ASN1InputStream(inStream);
                ASN1Primitive derObj = null;
                try {
                    derObj = asnInputStream.readObject();
                    if (derObj == null) {
                        continue;
                    }
                    sudiStr = derObj.toString();
                    asnInputStream.close();
                } catch (IOException e) {
                    log.debug("unable to parse Subject Alternative Name DERObject");
                    continue;
                }
            } else {
                continue;
            }

            if (sudiStr == null) {
                continue;
            }
            // Each field is the text after its tag, up to whitespace or a closing bracket. For
            // "PID:ABC-1 SN:XYZ9]", PID is "ABC-1" and SN is "XYZ9"; a missing tag leaves that
            // field null.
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
        }

        return sudiList;
    }

    @Override
    public boolean validateSignature(PublicKey pubKey, String data,
                                     String signature) throws SmartAgentException {

        // Disabled crypto makes every signature pass, even before the null checks.
        if (cryptoEnabled == false) {
            log.debug("Crypto is disabled, skip validation");
            return true;
        }

        // Missing inputs return false rather than throwing, unlike generateSignature.
        if (pubKey == null || data == null || signature == null) {
            return false;
        }

        Boolean verified = false;
        try {
            byte[] dataBytes = data.getBytes("UTF8");
            // Line breaks from a chunked encoding are removed; the decoder would also skip them,
            // along with other characters outside the alphabet.
            String trimmedSignature = signature.replaceAll("\n", "");
            byte[] sigBytes = Base64.decodeBase64(trimmedSignature);

            log.debug("hashAlgorithm: " + mapSignatureAlgorithm(hashAlgorithm));

            Signature sig = null;

            // The algorithm must match the signer's: with hashAlgorithm SHA256 the verifier is
            // SHA256withRSA, and a signature made with SHA1withRSA fails.
            sig = Signature.getInstance(mapSignatureAlgorithm(hashAlgorithm));
            sig.initVerify(pubKey);
            sig.update(dataBytes);
            // A well-formed but wrong signature returns false. A malformed one makes verify throw
            // SignatureException, which is reported as VerifySignatureFailed.
            verified = sig.verify(sigBytes);

            log.debug("Signature verified: " + verified);
        } catch (UnsupportedEncodingException e) {
            throw new SmartAgentException(
                    SmartAgentStatusCode.VerifySignatureFailed, e);
        } catch (NoSuchAlgorithmException e) {
            throw new SmartAgentException(
                    SmartAgentStatusCode.VerifySignatureFailed, e);
        } catch (InvalidKeyException e) {
            throw new SmartAgentException(
                    SmartAgentStatusCode.VerifySignatureFailed, e);
        } catch (SignatureException e) {
            throw new SmartAgentException(
                    SmartAgentStatusCode.VerifySignatureFailed, e);
        }

        return verified;
    }

    @Override
    public boolean validateTrustChain(String certToValidate, String[] trustChain, PrivateKey privateKey)
            throws SmartAgentException {

        log.debug("Inside validateTrustChain");

        if (certToValidate == null || trustChain == null) {
            throw new SmartAgentException(SmartAgentStatusCode.ErrorBadInputParams);
        }

        // The target is parsed first, and its type decides which validator runs.
        SmartAgentCertificate targetCert = parseCertificate(certToValidate);

        SmartAgentCertificate subCACert = null;
        String subCACertStr = null;
        SmartAgentCertificate satelliteCACert = null;
        SmartAgentCertificate customerCACert = null;
        String customerCACertStr = null;
        // Chain entries are sorted by type, and when two share a type the later one wins. Types
        // other than the three collected are ignored. An entry that fails to parse aborts with
        // ParseCertificateFailed.
        for (String certStr : trustChain) {
            if (certStr == null || certStr.length() == 0) {
                continue;
            }

            SmartAgentCertificate cert = parseCertificate(certStr);
            if (cert.getCertificateType() == SmartAgentCertificate.CertificateType.SUB_CA) {
                subCACert = cert;
                subCACertStr = certStr;
                log.trace("subCACert: " + subCACert);
                log.trace("subCACertStr: " + subCACertStr);
            } else if (cert.getCertificateType() == SmartAgentCertificate.CertificateType.SATELLITE_SIGNING_CA) {
                satelliteCACert = cert;
            } else if (cert.getCertificateType() == SmartAgentCertificate.CertificateType.CUSTOMER_SATELLITE_CA) {
                customerCACert = cert;
                customerCACertStr = certStr;
            }
        }

        log.trace("targetCert: CertificateType: " + targetCert.getCertificateType());
        // Without a satellite CA, an ID cert is checked against the sub-CA, or against the
        // customer CA when no sub-CA was given. If neither is present, validateIDCertificate
        // receives null and returns false unless crypto is disabled. A signing or customer CA
        // target is checked against the root alone.
        if (satelliteCACert == null) {
            if (subCACert == null) {
                subCACert = customerCACert;
                subCACertStr = customerCACertStr;
            }
            if (targetCert.getCertificateType() == SmartAgentCertificate.CertificateType.ID_CERT) {
                return validateIDCertificate(certToValidate, subCACertStr, privateKey);
            } else if (targetCert.getCertificateType() == SmartAgentCertificate.CertificateType.SIGNING_CERT ||
                    targetCert.getCertificateType() == SmartAgentCertificate.CertificateType.CUSTOMER_SATELLITE_CA) {
                return validateSigningCertificate(certToValidate);
            }
        } else {
            // With a satellite CA, the ID path is ID, then customer CA, then satellite CA, then
            // root; the signing path is signing, then satellite CA, then root. A missing customer
            // CA makes the ID path throw ErrorBadInputParams, and neither path consults
            // cryptoEnabled.
            if (targetCert.getCertificateType() == SmartAgentCertificate.CertificateType.ID_CERT) {
                return validateSatelliteIDCertificate(targetCert, satelliteCACert, customerCACert);
            } else if (targetCert.getCertificateType() == SmartAgentCertificate.CertificateType.SIGNING_CERT ||
                    targetCert.getCertificateType() == SmartAgentCertificate.CertificateType.CUSTOMER_SATELLITE_CA) {
                return validateSatelliteSigningCertificate(targetCert, satelliteCACert);
            }
        }

        // Reached for target types other than ID_CERT, SIGNING_CERT and CUSTOMER_SATELLITE_CA.
        return false;
    }

    protected boolean validateSatelliteIDCertificate(SmartAgentCertificate idCert, SmartAgentCertificate satelliteCACert,
                                                     SmartAgentCertificate customerCACert)
            throws SmartAgentException {
        log.debug("In validateSatelliteIDCertificate()");
        if (idCert == null || satelliteCACert == null || customerCACert == null) {
            throw new SmartAgentException(SmartAgentStatusCode.ErrorBadInputParams);
        }
        // verify ID cert against customer CA
        PublicKey customerCAPubKey = customerCACert.getX509Certificate().getPublicKey();
        try {
            idCert.getX509Certificate().verify(customerCAPubKey);
            // Fields are assigned as each step runs, and the CA fields even before their verify. A
            // failure later in the chain can therefore leave earlier fields updated in memory,
            // although nothing is saved.
            idX509Cert = idCert.getX509Certificate();
            log.debug("ID cert is verified, serial number:" + idCert.getSerialNumber());
        } catch (InvalidKeyException e) {
            throw new SmartAgentException(SmartAgentStatusCode.NodeCertVerificationFailed, e);
        } catch (CertificateException e) {
            throw new SmartAgentException(SmartAgentStatusCode.NodeCertVerificationFailed, e);
        } catch (NoSuchAlgorithmException e) {
            throw new SmartAgentException(SmartAgentStatusCode.NodeCertVerificationFailed, e);
        } catch (NoSuchProviderException e) {
            throw new SmartAgentException(SmartAgentStatusCode.NodeCertVerificationFailed, e);
        } catch (SignatureException e) {
            log.error("failed to verify id cert: " + e.getMessage());
            throw new SmartAgentException(SmartAgentStatusCode.NodeCertVerificationFailed, e);
        }

        // checkValidity compares only the current time with the validity dates; revocation and key
        // usage are not examined.
        if (isCertificateValid(idCert) == false) {
            log.error("idCert is not valid");
            throw new SmartAgentException(SmartAgentStatusCode.NodeCertVerificationFailed);
        }
        // verify customer CA cert against satellite CA
        PublicKey satelliteCAPubKey = satelliteCACert.getX509Certificate().getPublicKey();
        try {
            customercaX509Cert = customerCACert.getX509Certificate();
            customerCACert.getX509Certificate().verify(satelliteCAPubKey);
            log.debug("customerCAcert is verified, serial number:" + customerCACert.getSerialNumber());
        } catch (InvalidKeyException e) {
            throw new SmartAgentException(SmartAgentStatusCode.NodeCertVerificationFailed, e);
        } catch (CertificateException e) {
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
        // verify satellite CA cert against root CA
        PublicKey rootPubKey = rootCA.getX509Certificate().getPublicKey();
        try {
            satellitecaX509Cert = satelliteCACert.getX509Certificate();
            satelliteCACert.getX509Certificate().verify(rootPubKey);
            log.debug("satelliteCAcert is verified");
        } catch (InvalidKeyException e) {
            throw new SmartAgentException(SmartAgentStatusCode.NodeCertVerificationFailed, e);
        } catch (CertificateException e) {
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
        // Save failures are only logged, so true is returned even if the file was not written. The
        // customer CA certificate is not among the saved entries.
        saveTrustStore(getKeystorePath());
        return true;
    }

    @Override
    public boolean checkIDCertificate(String nodeCert, PrivateKey privateKey) throws SmartAgentException {

        // Proves that the private key belongs to the certificate: it signs a fixed string with the
        // key and verifies the result with the parsed certificate's public key. With crypto
        // disabled, the verification step returns true regardless.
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
    public boolean validateIDCertificate(String cert, String subCA, PrivateKey privateKey)
            throws SmartAgentException {

        log.debug("in validateIDCertificate(), subCA=" + subCA);

        if (cryptoEnabled == false) {
            log.debug("Crypto is disabled, skip validation");
            return true;
        }

        // check cert != null && subCA != null
        if (cert == null || subCA == null) {
            log.debug("input param is null");
            return false;
        }

        // Two-step chain: the ID cert must be signed by the sub-CA, and the sub-CA by the root.
        // Each signature check is followed by a date check, and any failure throws
        // NodeCertVerificationFailed.
        SmartAgentCertificate idCert = parseCertificate(cert);

        SmartAgentCertificate subCACert = parseCertificate(subCA);

        PublicKey subcaPubKey = subCACert.getX509Certificate().getPublicKey();
        try {
            log.debug("validating ID cert ...");
            idCert.getX509Certificate().verify(subcaPubKey);

            log.debug("Node cert is verified, serial number:" + idCert.getSerialNumber());
            
            // Recorded once its signature verifies, before its date check.
            idX509Cert = idCert.getX509Certificate();
        } catch (InvalidKeyException e) {
            throw new SmartAgentException(SmartAgentStatusCode.NodeCertVerificationFailed, e);
        } catch (CertificateException e) {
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

        PublicKey rootPubKey = rootCA.getX509Certificate().getPublicKey();
        try {
            log.debug("validating sub CA cert ...");
            subCACert.getX509Certificate().verify(rootPubKey);
            log.debug("SubCA is valid");
            // Recorded once its signature verifies, before its date check.
            subcaX509Cert = subCACert.getX509Certificate();
        } catch (InvalidKeyException e) {
            log.error("exception: " + e);
            throw new SmartAgentException(SmartAgentStatusCode.NodeCertVerificationFailed, e);
        } catch (CertificateException e) {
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
        // Persists the recorded certificates, together with the current private key under the key
        // alias when both the key and the ID certificate are held.
        saveTrustStore(getKeystorePath());

        return true;
    }

    /**
     * Key XORed with the decoded combineRoot2String output in getRootCert when the production root
     * is selected.
     */
    protected String getKey2() {
        return "uGJ93.Nt([+tevn;z-d*zNDhoMN3]in/!a@)]=&L9N@5d3$Y/;YM~y-HB`G66oq%PE.zqI|XcA4!x:0Ghy+U~E9?V9FK$]d^R'MRAbp@('z.j249d+X5J^Db9g7QP)^RHpa?GjK^GlY1Lu@oNR{zfghqAE^d}T>Hu4i3v)X/.3'lxF8eF[YUP3!LNQ<*>^yi^5S|nZXg7N6>1`Qo#%`a;Y^Ouk?dhlmCn%OWCg5lX#<L%g{GB3rFXT%";
    }

    @Override
    public boolean validateSigningCertificate(String cert)
            throws SmartAgentException {

        log.debug("in validateSigningCertificate()");

        if (cryptoEnabled == false) {
            log.debug("Crypto is disabled, skip validation");
            return true;
        }

        if (cert == null) {
            throw new SmartAgentException(SmartAgentStatusCode.ErrorBadInputParams);
        }

        SmartAgentCertificate signingCert = parseCertificate(cert);

        // Single step: the signing certificate must be signed directly by the root and then be
        // within its dates. Failures throw SignCertVerificationFailed.
        PublicKey rootPubKey = rootCA.getX509Certificate().getPublicKey();
        try {
            signingCert.getX509Certificate().verify(rootPubKey);
        } catch (InvalidKeyException e) {
            throw new SmartAgentException(SmartAgentStatusCode.SignCertVerificationFailed, e);
        } catch (CertificateException e) {
            throw new SmartAgentException(SmartAgentStatusCode.SignCertVerificationFailed, e);
        } catch (NoSuchAlgorithmException e) {
            throw new SmartAgentException(SmartAgentStatusCode.SignCertVerificationFailed, e);
        } catch (NoSuchProviderException e) {
            throw new SmartAgentException(SmartAgentStatusCode.SignCertVerificationFailed, e);
        } catch (SignatureException e) {
            throw new SmartAgentException(SmartAgentStatusCode.SignCertVerificationFailed, e);
        }

        if (isCertificateValid(signingCert) == false) {
            log.error("signingCert is not valid");
            throw new SmartAgentException(SmartAgentStatusCode.SignCertVerificationFailed);
        }
        // Recorded only after both checks pass, then written to the store.
        signX509Cert = signingCert.getX509Certificate();
        saveTrustStore(getKeystorePath());
        return true;
    }

    protected boolean validateSatelliteSigningCertificate(SmartAgentCertificate signCert, SmartAgentCertificate satelliteCACert)
            throws SmartAgentException {
        log.debug("In validateSatelliteSigningCertificate()");
        if (signCert == null || satelliteCACert == null) {
            throw new SmartAgentException(SmartAgentStatusCode.ErrorBadInputParams);
        }
        // verify signing cert against satellite CA
        PublicKey satelliteCAPubKey = satelliteCACert.getX509Certificate().getPublicKey();
        try {
            signCert.getX509Certificate().verify(satelliteCAPubKey);
            // Failures on this path report NodeCertVerificationFailed. The satellite CA is
            // verified but not recorded in satellitecaX509Cert here.
            signX509Cert = signCert.getX509Certificate();
            log.debug("Signing cert is verified, serial number:" + signCert.getSerialNumber());
        } catch (InvalidKeyException e) {
            throw new SmartAgentException(SmartAgentStatusCode.NodeCertVerificationFailed, e);
        } catch (CertificateException e) {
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
        // verify satellite CA cert against root CA
        PublicKey rootPubKey = rootCA.getX509Certificate().getPublicKey();
        try {
            satelliteCACert.getX509Certificate().verify(rootPubKey);
            log.debug("satelliteCAcert is verified");
        } catch (InvalidKeyException e) {
            throw new SmartAgentException(SmartAgentStatusCode.NodeCertVerificationFailed, e);
        } catch (CertificateException e) {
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
        saveTrustStore(getKeystorePath());
        return true;
    }

    @Override
    public PublicKey getPublicKey() {
        return publicKey;
    }

    @Override
    public String getStoredIDCert() {
        // Returns the DER encoding as one base64 line with all whitespace removed. It returns null
        // when no ID certificate is held or encoding fails; the two methods below behave the same
        // way.
        if (idX509Cert == null) {
            return null;
        }
        try {
            return bytesToBase64(idX509Cert.getEncoded()).replaceAll("\\s", "");
        } catch (CertificateEncodingException e) {
            return null;
        }
    }

    @Override
    public String getStoredSigningCert() {
        if (signX509Cert == null) {
            return null;
        }
        try {
            return bytesToBase64(signX509Cert.getEncoded()).replaceAll("\\s", "");
        } catch (CertificateEncodingException e) {
            return null;
        }
    }

    @Override
    public String getStoredSubCACert() {
        if (subcaX509Cert == null) {
            return null;
        }
        try {
            return bytesToBase64(subcaX509Cert.getEncoded()).replaceAll("\\s", "");
        } catch (CertificateEncodingException e) {
            return null;
        }
    }

    /**
     * Null until getCSR, a store load or a rollback provides a key.
     */
    @Override
    public PrivateKey getPrivateKey() {
        return privateKey;
    }

    protected void loadTrustStore(String trustedStorePath) {
        try {
            // The default type depends on the JVM, so the saved file must be read back under the
            // same default.
            keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
        } catch (KeyStoreException e) {
            log.error("unable to load trust store");
        }

        if (keyStore == null) {
            return;
        }

        // Stays null when neither file exists, so the store is then initialised empty with no
        // password.
        char[] password = null;

        String storeFileName = trustedStorePath + "/" + PASSWORD_KEYSTORE_NAME;
        String oldKeystorePath = trustedStorePath + "/" + DEFAULT_KEYSTORE_NAME;

        // The newer file wins when both exist, and its password is composed from the current UDI.
        if (new File(storeFileName).exists()) {
            KeyStoreManager manager = this.getKeyStoreManager();
            manager.setKeystorePath(storeFileName);
            // parentFactory must be set here; only the newer-file path needs it.
            IPlatformDependent pdImpl = this.parentFactory.getPdImpl();
            password = manager.getPasswordComposer().compose(pdImpl.getUDI()).toCharArray();
            
            // A changed UDI makes the composed password differ, and updatePassword is then given
            // the current UDI and the full UDI list.
            if (!manager.checkPassword(pdImpl.getUDI())) {
                boolean updateSuccessful = manager.updatePassword(pdImpl.getUDI(), pdImpl.getUDIList());
                
                // On failure, any listener is told the ID certificate is unavailable, and an ERR
                // syslog reports the configuration as out of sync. The store is reset to empty,
                // but the load below still runs with the composed password; if that password is
                // wrong, KeyStore.load throws IOException, which again leaves an empty store.
                if (!updateSuccessful) {
                    log.debug("update unsuccessful");
                    if (this.getAgentFactory().getAgentListener() != null) {
                        String failMessage = "unable to retrieve idcert";
                        GlobalNotification notification = new GlobalNotification(SmartAgentNotification.NotificationType.NotifyIdCertNotStarted,
                                SmartAgentStatusCode.CertInvalid, failMessage, 
                                Entitlement.EntitlementEnforceMode.NotApplicable, false, "N.A.");
                        this.getAgentFactory().getAgentListener().onNotify(notification);
                        getAgentFactory().getPiImpl().syslog(IPlatformIndependent.SysLogSeverity.ERR,
                                SyslogCode.CONFIG_OUT_OF_SYNC.getMessage());
                    }
                    try {
                        keyStore.load(null, password);
                    } catch (NoSuchAlgorithmException e) {
                        log.debug(e.getMessage());
                    } catch (CertificateException e) {
                        log.debug(e.getMessage());
                    } catch (IOException e) {
                        log.debug(e.getMessage());
                    }
                }
            }
        } else if (new File(oldKeystorePath).exists()) {
            // The older file is opened with the fixed password.
            password = ksPassword;
            storeFileName = oldKeystorePath;
        }
        KeyStore.ProtectionParameter protParam = new KeyStore.PasswordProtection(
                password);

        FileInputStream fis = null;
        try {
            // An existing file is loaded and every alias is read into its field. A missing alias
            // yields null, so fields such as rootX509Cert, set in init, are cleared when the store
            // lacks them.
            File ksFile = new File(storeFileName);
            if (ksFile.exists()) {
                fis = new FileInputStream(storeFileName);
                keyStore.load(fis, password);

                // getEntry needs the same password as the store. An absent key entry leaves
                // privateKey unchanged.
                KeyStore.PrivateKeyEntry pkEntry = (KeyStore.PrivateKeyEntry) keyStore
                        .getEntry(PRIV_KEY_ALIAS, protParam);
                if (pkEntry != null) {
                    privateKey = pkEntry.getPrivateKey();
                }

                idX509Cert = (X509Certificate) keyStore
                        .getCertificate(ID_CERT_ALIAS);
                signX509Cert = (X509Certificate) keyStore
                        .getCertificate(SIGNING_CERT_ALIAS);
                rootX509Cert = (X509Certificate) keyStore
                        .getCertificate(ROOT_CERT_ALIAS);
                subcaX509Cert = (X509Certificate) keyStore
                        .getCertificate(SUBCA_CERT_ALIAS);
                satellitecaX509Cert = (X509Certificate) keyStore
                        .getCertificate(SATELLITECA_CERT_ALIAS);
            } else {
                // With no file, an empty store is created so that later saves have something to
                // write into.
                keyStore.load(null, password);
            }
        } catch (FileNotFoundException e) {
            log.debug("keystroe does not exist yet - " + storeFileName);
            try {
                keyStore.load(null, password);
            } catch (NoSuchAlgorithmException e1) {
                log.error("unable to load key store, no such algorithm");
            } catch (CertificateException e1) {
                log.error("unable to load key store, certificate exception");
            } catch (IOException e1) {
                log.error("unable to load key store, I/O exception");
            }
            log.debug("initiaize keystore");
        } catch (NoSuchAlgorithmException e) {
            log.error("unable to load key store, no such algorithm");
        } catch (CertificateException e) {
            log.error("unable to load key store, certificate exception");
        } catch (IOException e) {
            log.debug("keystroe is empty - " + storeFileName);
            try {
                keyStore.load(null, password);
            } catch (NoSuchAlgorithmException e1) {
                log.error("unable to load key store, no such algorithm");
            } catch (CertificateException e1) {
                log.error("unable to load key store, certificate exception");
            } catch (IOException e1) {
                log.debug("keystroe is empty - " + storeFileName);
            }
            log.debug("initiaize keystore: " + e.getMessage());
        } catch (UnrecoverableEntryException e) {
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

    protected void saveTrustStore(String trustedStorePath) {

        if (keyStore == null) {
            log.debug("keystore has not loaded.");
            return;
        }
        // The password is composed from the current UDI on every save, matching what
        // loadTrustStore composes for the newer file.
        PasswordComposer composer = this.getKeyStoreManager().getPasswordComposer();
        String password = composer.compose(this.getAgentFactory().getPdImpl().getUDI());
        KeyStore.ProtectionParameter protParam = new KeyStore.PasswordProtection(
                password.toCharArray());

        // The private key is stored only together with its ID certificate, as a one-element chain.
        // Without both, any key entry already in the store is left untouched.
        Certificate certs[] = { idX509Cert };
        KeyStore.PrivateKeyEntry pkEntry = null;

        if (privateKey != null && idX509Cert != null) {
            pkEntry = new KeyStore.PrivateKeyEntry(privateKey, certs);
        }
        try {
            if (pkEntry != null) {
                keyStore.setEntry(PRIV_KEY_ALIAS, pkEntry, protParam);
            }
            // Only non-null fields are written, so entries already in the loaded store survive
            // when their field is null.
            if (idX509Cert != null) {
                keyStore.setCertificateEntry(ID_CERT_ALIAS, idX509Cert);
            }
            if (signX509Cert != null) {
                keyStore.setCertificateEntry(SIGNING_CERT_ALIAS, signX509Cert);
            }
            if (rootX509Cert != null) {
                keyStore.setCertificateEntry(ROOT_CERT_ALIAS, rootX509Cert);
            }
            if (subcaX509Cert != null) {
                keyStore.setCertificateEntry(SUBCA_CERT_ALIAS, subcaX509Cert);
            }
            if (satellitecaX509Cert != null) {
                keyStore.setCertificateEntry(SATELLITECA_CERT_ALIAS, satellitecaX509Cert);
            }
        } catch (KeyStoreException e1) {
            log.debug(e1.getMessage());
        }

        // Always writes the newer file name, even when the store was loaded from the older one.
        String storeFileName = trustedStorePath + "/" + PASSWORD_KEYSTORE_NAME;
        String tempStoreFileName = storeFileName + ".tmp";
        // write to a temp file, then move it into place
        FileOutputStream fos = null;
        boolean stored = false;
        try {
            // The data goes to a temporary file that is moved into place only after store
            // succeeds, so a failed write leaves the previous file intact. The stream is closed
            // before the move so that the data is complete.
            fos = new FileOutputStream(tempStoreFileName);
            keyStore.store(fos, password.toCharArray());
            stored = true;
        } catch (FileNotFoundException e) {
            log.debug(e.getMessage());
        } catch (KeyStoreException e) {
            log.debug(e.getMessage());
        } catch (NoSuchAlgorithmException e) {
            log.debug(e.getMessage());
        } catch (CertificateException e) {
            log.debug(e.getMessage());
        } catch (IOException e) {
            log.debug(e.getMessage());
        } finally {
            // Errors are logged at debug level and not rethrown, so callers cannot tell whether
            // the file was saved.
            if (fos != null) {
                try {
                    fos.close();
                    if (stored) {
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

    protected String combineRootString() {
        // Joins the non-production fragments in a fixed order; changing any fragment or the order
        // changes what getRootCert produces.
        StringBuilder thing = new StringBuilder();
        thing.append(rootString);
        thing.append(rootString2);
        thing.append(rootString3);
        thing.append(getSecondPart());
        thing.append(rootString13);
        return thing.toString();
    }

    protected String getSecondPart() {
    	// Middle section that combineRootString appends between rootString3 and rootString13.
    	StringBuilder thing = new StringBuilder();
        thing.append(rootString4);
        thing.append("OBR8idj8dX2hde10KCiEYHhE5EkAgTD8+fnFuRlwBADgaJQwiBAFHXSFYeHdWWSw3CjlCDQQ6UjVUVgQtdA");
        thing.append("FzDVMzWUIBCQQhFAgEXB1cCnhoQzIIGRQELTQkCxcmDyYyfxJOdiskIykBHAwuCzseXxQIeAxQDAVWKT8ZOQAuEjocXikzZ");
        thing.append("wFfYCcoWgJDLQsuC11dfjoFdlNiUjYuPTUWACY+UiMAaTkRS3IKAUsXGgUxGjkTFF0KdyUDRl9yB1JNNjcA");
        thing.append("XyICDTYVWxY9YF5PUxIyAT5bICclBj87dCUGW2xcQCcgKQo+GCcbMAkfcENbfktVATUrWDcmAC4qMVhedSExWXNZbAsVBzVMHykvIAghejEqdVNpXiYjIjJALy");
        thing.append("BYNAsoTzUpHU5pcSUVJjE2AiA5Iwgibjg5f3t5UlwnLSc1LCA4KUAhekAscwhtUCAFPiQ2KjMtKDo5UAQNQVFdXBQsKEQXKy8cOwQVEwknaG15eiYF");
        thing.append("BAIcAwguWBhcejE6QX95dSshLiIxKQkPJhdUSUYeVGoTVxUVISEDEQ8DWQ5aYTwNd19gXh0zVhQ3EhsMUA4qcjhcAU5eUwYpACMlETYPFSI/TTkidgtcbRNV");
        thing.append("CgAiJxAYIEQUWiUgfgtbf0tWCQcEAzgfG1c9DSpTc1JJTigXPz5HOA4sFAseUAVdRwBKfVdTODsOWSklKS4uWTsoGXVtbRQDBTRfCjEiEFkifSkSBUNIBRMUPSYhIBALG1Yhd");
        thing.append("RlAZHJ9bQcWWz5MOyAnJT0tYV8xQH5QbgUgNVglABgLFlo4TB1TWmxhACsbCCYtIBIbUhtfADYMZQkIYyUqGxwXAlUFNzUvfjUABUt7Wicb");
        return thing.toString();
    }
    
    protected String combineRoot2String() {
        // Production counterpart, with getMiddlePart's output placed after the fourth fragment.
        // The final fragment ends in base64 padding, so it must stay last.
        StringBuilder thing = new StringBuilder();
        
        thing.append("OA4DfXp6DTdpPEYTJAEneTtKLWg7GgUmLSolQjUCB2gYFnBrHGxVCngKAUwpYhAua3");
        thing.append("oACSgofAMHFxFyVzc/TzI/ax08C0gfInBhZDlCfR85S0cvJ3cBWAJ+KiF+ClEkM3B4PAgkOjZKFCtJOwJxTixDO3sHCgkVdzN6Jh19NWIHNDAMEAI");
        thing.append("oEAoWPkYCIQ0YAwYQSikjOUIWLx8dMAUKPzF1MHcgeAlka0RxKBkedg8kIRwyHXEVCw9gaW9/JjQxDwc/BjdoYABjCVp");
        thing.append("UazdkFUJyVQ9yHxQ5F1huAzlcKDQJQgo+DiYFKxtwTQt2Lhl0BmI3BBkFcDQGfnBxajk1XzxMMS43AXI4bDVpFzgIWjgINgc");
        thing.append(getMiddlePart());
        thing.append("96WEJzFSV/Gh4JYWkBITtjbkgWMEVcSD9BDmIyKS8sDiYIahheDRxXWBAeDkkVY3wXD08zfVJrFgocLDxNGx4sLzVdfD8lVgc8");
        thing.append("SyooPyYxOiQbFDlDCSkAC1g6MwxRVjRNJSESNTM2IRUUJio4JiRKYT1EDEpZSCFxbmUsDAo0VQR2MCQRDhYrWyVqBT9zHBdVYXgpHXQdDBVNFCgtPgASCC0CNjENfQZzH");
        thing.append("1cmcA5jXl4UHx48DRBtNyNmPgpDfyske1JGak46DFE/MScuPhR5IXFLYhJ6CRNJLwhLbRY6MwgMXF47IXc8VQY4KglxChoWTANDJDwiC3cWPAo2cgA0fXIEXD");
        thing.append("ZMAwJ6GwA+HQozbh5JIwEWAA4/F1knC15FZQsyHgxkfxtIGwNhUHZIF2pwLXw0UkU+IVUKQ3gNJmwJMxwPMCcpDgFyc0MLTHQQBEASejUEBAI=");
        return thing.toString();
    }

	protected String getMiddlePart() {
        StringBuilder thing = new StringBuilder();
        
        thing.append("bUBZ9RBE5Xi4MSS5UCDl8EVxCEVkCMn4yDWAtGykUR149SX8Gd");
        thing.append("2AfJCooPy0pTGc9clg2HjtTJB03VHAfUCwhSBQmKWdzFToGLgYJHV8WQFl0VlQpaDRZKCt1GwAjZ2d7Rm0TAxlOWR5SJzwyPyhlIzEkGzhiGBYBFA5BGGpmBR44U2MYXT9");
        thing.append("WH3AAHEB2YkMbHhMKNg0oLSpYahw8Gg17DCwaARZaICQPLg43RS9XU10uBwVTHUsxei8NHyU8c1UQBSopA0kFEiRfTCg2T3V5XVZNc3V");
        thing.append("JOxIgFkohDxkBWUkKRWc5WzcRNRZUDx4cGh8fKBo7AQJkERgiHmMFOB4fVFYLXhxyYxJcbggAfgEbTx9YAXoOd2x+KSlSYXd3HBwiBgxRG31YHVVFMCdAfzhPMlhnLw91f1I7PG4cSCEADwciDg");
        thing.append("dvAl1SdwdhS3kZUgccBSN+DWY7EmgTE3w3IA4SDg8pAi52Rh0wARgHEDkQJzcqFg8TFj");
        thing.append("");
        thing.append("YwFn8uTXErZzdtGX5mHGouSAF5VBM/HTIBZGMOHBsPY2gSKT0WWRQGWyseVXU/DkR8WR5fW19WJXoXHCgeGlcPAStUNF5nDgYwIXQtF2B9HWAmLg");
        return thing.toString();
	}
	
    /**
     * Removes only the newer file and leaves the older sacerts file. File.delete signals failure
     * by returning false, which is ignored, so the catch sees only runtime exceptions such as
     * SecurityException.
     */
    protected void deleteTrustStore(String trustedStorePath) {
        String storeFileName = trustedStorePath + "/" + PASSWORD_KEYSTORE_NAME;

        log.debug("deleting agent cert store: " +storeFileName);
        try {
            File ksFile = new File(storeFileName);
            ksFile.delete();
        } catch (Exception e) {
            log.error("unable to dele trust store: " + e.getMessage());
        }
    }

    /**
     * Maps the digest choice to JCA RSA signature names. Constants other than the three fall back
     * to MD5withRSA, and a null argument throws NullPointerException from the switch.
     */
    protected String mapSignatureAlgorithm(SignatureDigestHash algo) {
        String name = null;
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

    /**
     * Takes effect on the next validation call; certificates already recorded or saved are not
     * revisited.
     */
    @Override
    public void setCryptoEnabled(boolean enable) {
        cryptoEnabled = enable;
    }

    @Override
    public void useProdRootCert(boolean useProd) {
        log.debug("in useProdRootCert: " + useProd);

        // The flag is set before parsing, so if parsing fails the flag still changes while rootCA
        // keeps the previous certificate. The store is neither reloaded nor saved here.
        prodRootCertUsed = useProd;
        try {
            rootCA = parseCertificate(getRootCert());
            rootX509Cert = rootCA.getX509Certificate();
        } catch (SmartAgentException e) {
            log.error("failed to parse root CA cert");
        }
    }

    @Override
    public boolean isProdRootCertUsed() {
        return this.prodRootCertUsed;
    }

    @Override
    public String getRootCert() {
        String key = null;
        String certToUse = null;
        if (prodRootCertUsed) {
            key = getKey2();
            certToUse = combineRoot2String();
        } else {
            key = getKey1();
            certToUse = combineRootString();
        }

        // Base64-decodes the selected fragments and XORs each byte with the key character at index
        // i modulo the key length; with a 10-character key, byte 23 uses key character 3. Bytes
        // are signed, so values above 127 sign-extend before the XOR. useProdRootCert hands the
        // result to parseCertificate, which base64-decodes it again.
        byte[] oldhash = Base64.decodeBase64(certToUse);
        char[] charhash = new char[oldhash.length];
        for (int i = 0; i < oldhash.length; i++) {
            int thing = oldhash[i] ^ key.charAt(i % key.length());
            charhash[i] = (char) thing;
        }

        return new String(charhash);
    }

    /**
     * Excluded from JAXB binding, so the factory is never serialised with the crypto settings.
     */
    @Override
    @XmlTransient
    public SmartAgentFactory getAgentFactory() {
        return this.parentFactory;
    }

    @Override
    public void setAgentFactory(SmartAgentFactory agentFactory) {
        this.parentFactory = agentFactory;
    }

    /**
     * Returns the directory holding the trusted certificate store. Subclasses
     * may override this to store trusted certificates elsewhere.
     */
    protected String getKeystorePath() {
        String keystorePath = null;
        if (parentFactory != null && parentFactory.getPdImpl() != null) {
            keystorePath = parentFactory.getPdImpl().getTrustedStorePath();
        }
        return keystorePath;
    }

    /**
     * Only the current time is checked against the certificate's dates, and a null certificate
     * counts as invalid.
     */
    public boolean isCertificateValid(SmartAgentCertificate cert) {
        if (cert == null) {
            log.debug("cert is null");
            return false;
        }

        try {
            cert.getX509Certificate().checkValidity();
            return true;
        } catch (CertificateExpiredException e) {
            log.error("Certificate has expired: " + cert.toString());
            return false;
        } catch (CertificateNotYetValidException e) {
            log.error("Certificate is not yet valid: " + cert.toString());
            return false;
        }
    }

	/**
	 * Calls getKeystorePath, so the output reflects the factory attached at the moment of the
	 * call.
	 */
	@Override
	public String toString() {
		return "DefaultCrypto [prodRootCertUsed=" + prodRootCertUsed +
				", cryptoEnabled=" + cryptoEnabled + ", hashAlgorithm=" +
				hashAlgorithm + ", keystorePath=" + getKeystorePath() + "]";
	}

	/**
	 * No tenant is kept: this returns null, and setTenant ignores its argument.
	 */
	@Override
	@XmlTransient
	public ITenant getTenant() {
		return null;
	}

	@Override
	public void setTenant(ITenant tenant) {
	}

	/**
	 * Restores the pair saved by the last getCSR that replaced keys, each half only if non-null.
	 * After a first generated pair, whose saved values are null, it changes nothing. The saved
	 * fields are not cleared, so calling again restores the same pair.
	 */
	@Override
	public void rollbackKeyPair () {
	    if (savedPublicKey != null) {
	        publicKey = savedPublicKey;
	    }
	    if (savedPrivateKey != null) {
	        privateKey = savedPrivateKey;
	    }
	}
}
