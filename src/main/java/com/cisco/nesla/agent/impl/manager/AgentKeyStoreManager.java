/*
 * Stores and retrieves string values in a JCEKS key store by wrapping each value as a
 * password-based secret key under an alias. Saving loads the store, adds the entry and writes the
 * store back, all with the caller's password. Reading loads the store and turns the stored key
 * back into its characters. Both public methods catch every exception and only log it, so a
 * failure is silent for save and shows up as null for read.
 */
package com.cisco.nesla.agent.impl.manager;

import com.cisco.nesla.plugin.IPlatformIndependent;

import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableEntryException;
import java.security.cert.CertificateException;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AgentKeyStoreManager extends KeyStoreManager {

    static final Logger log = LoggerFactory.getLogger(AgentKeyStoreManager.class);
    /**
     * Used when the constructor receives a null or empty path.
     */
    public static final String DEFAULT_KEYSTORE = "./agentStore";
    /**
     * JCEKS is used because it can hold secret key entries, which the value wrapping depends on.
     */
    static final String DEFAULT_KEYSTORE_TYPE = "JCEKS";
    private static final String KEY_FACTORY_ALGORITHM = "PBE";

    public AgentKeyStoreManager(IPlatformIndependent piPlugin, String keystorePath) {
        super(piPlugin);
        if (keystorePath == null || "".equals(keystorePath))
            this.keystorePath = DEFAULT_KEYSTORE;
        else
            this.keystorePath = keystorePath;
        this.keystoreType = DEFAULT_KEYSTORE_TYPE;
    }

    /**
     * Save a String value in keystore with the key alias
     *
     * @param alias    of the stored value
     * @param value    to be stored
     * @param password to protect the secret key used for the alias
     */
    public void save(String alias, String value, String password) {
        try {
            KeyStore ks = loadKeyStore(password);
            saveValueInKeyStore(alias, value, password, ks);
            writeKeystore(password, ks);
        }catch (Exception e) {
            // Only the alias and the exception text are logged, at debug level; this method never
            // logs the value or the password.
            log.error("saving to keystore failed ");
			log.debug("  with: " + alias);
            log.debug(e.getMessage());
        }
    }

    private void saveValueInKeyStore(String alias, String value, String password, KeyStore ks) throws NoSuchAlgorithmException, InvalidKeySpecException, KeyStoreException {
        KeyStore.Entry secret = generateSecretValue(value);
        setEntryInKeystore(alias, password, ks, secret);
    }

    /**
     * Retrieve a String value from keystore for a given keyalias
     *
     * @param alias    of the key used to store the value
     * @param password to protect the secret key used for the alias
     * @return String value referenced by the alias
     */
    public String read(String alias, String password) {
        String result = null;
        try {
            KeyStore ks = loadKeyStore(password);
            result = readEntryFromKeyStore(alias, password, ks);
        }catch (Exception e) {
            log.error("reading from keystore failed");
			log.debug("  with: " + alias);
            log.debug(e.getMessage());
        }
        return result;
    }

    private String readEntryFromKeyStore(String alias, String password, KeyStore ks) throws NoSuchAlgorithmException, UnrecoverableEntryException, KeyStoreException, InvalidKeySpecException {
        String result = null;
        KeyStore.SecretKeyEntry entry = (KeyStore.SecretKeyEntry) getEntryFromKeystore(alias, password, ks);
        SecretKeyFactory factory = SecretKeyFactory.getInstance(KEY_FACTORY_ALGORITHM);
        // If no entry comes back, the result stays null, which is the same value read returns on
        // an exception. Callers cannot tell the two apart.
        if (entry != null) {
            PBEKeySpec keySpec = (PBEKeySpec) factory.getKeySpec(entry.getSecretKey(), PBEKeySpec.class);
            // Turning the spec's password array back into a String recovers the characters given
            // to generateSecretValue: saving "abc" and then reading it returns "abc".
            result = new String(keySpec.getPassword());
        }
        return result;
    }

    private KeyStore.Entry generateSecretValue(String value) throws NoSuchAlgorithmException, InvalidKeySpecException {
        SecretKeyFactory factory = SecretKeyFactory.getInstance(KEY_FACTORY_ALGORITHM);
        // The value's characters become the PBE password, with no salt or iteration count, so the
        // key serves only as a holder for the string.
        SecretKey secretValue = factory.generateSecret(new PBEKeySpec(value.toCharArray()));
        return new KeyStore.SecretKeyEntry(secretValue);
    }

    private KeyStore loadKeyStore(String password) throws KeyStoreException, IOException, NoSuchAlgorithmException, CertificateException {
        return loadKeyStore(password, false);
    }
}
