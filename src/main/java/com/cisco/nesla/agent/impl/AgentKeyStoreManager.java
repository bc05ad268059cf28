package com.cisco.nesla.agent.impl;

import com.cisco.nesla.plugin.IPlatformIndependent;

import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableEntryException;
import java.security.cert.CertificateException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;

import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This is a class that deals with saving the state file password to the keystore. It does this be storing
 * the password (a secret key) with a specific alias in the keystore 
 * (it uses the getPassword method from the PBEKeySpec class)
 *
 */
public class AgentKeyStoreManager extends KeyStoreManager {

	static final Logger log = LoggerFactory.getLogger(AgentKeyStoreManager.class);
	public static final String DEFAULT_KEYSTORE = "./" + Constants.KEYSTORE_NAME;
	/**
	 * Overrides the platform default set by KeyStoreManager. Values are kept as secret-key
	 * entries, which the JCEKS type can hold.
	 */
	static final String DEFAULT_KEYSTORE_TYPE = "JCEKS";

	/**
	 * The PBE factory keeps the password characters as key material, so getKeySpec can hand the
	 * stored string back.
	 */
	private static final String KEY_FACTORY_ALGORITHM = "PBE"; //password-based secret key factory
	
	/**
	 * This method sets the keystore based on the parameters passed in. It is used for both production
	 * keystores as well as testing keystores. If no keystore path is specified, then it saves it in a 
	 * default location (same directory).
	 * @param piPlugin used for sending syslog messages
	 * @param keystorePath the path of the keystore. Can be empty
	 */
	public AgentKeyStoreManager(IPlatformIndependent piPlugin, String keystorePath) {
		super(piPlugin);
		// A null or empty path falls back to agentStore in the working directory.
		if(keystorePath == null || "".equals(keystorePath)){
			this.keystorePath = DEFAULT_KEYSTORE;
		}else{
			this.keystorePath = keystorePath;
		}
		
		// Must come after super(), which assigns the platform default type.
		this.keystoreType = DEFAULT_KEYSTORE_TYPE;
	}
	
	/**
	 * This method saves a given value in the keystore with a given alias
	 * @param alias the alias for the value
	 * @param value the value
	 * @param password the password for the keystore
	 */
	public void save(String alias, String value, String password){
		// Loads the store (from the cache after the first load), adds the entry, then writes the
		// whole store to disk. Any exception is logged and swallowed, so save returns normally
		// even when nothing was written.
		try {
			KeyStore ks = loadKeyStore(password);
			// The keystore password also protects the entry itself.
			saveValueInKeyStore(alias, value, password, ks);
			writeKeystore(password, ks);
		} catch (Exception e) {
			log.error("saving to keystore failed");
			e.printStackTrace();
		}
	}

	/**
	 * 
	 * @param alias the alias for the entry
	 * @param value the value
	 * @param password the password for the keystore 
	 * @param ks the keystore
	 * @throws NoSuchAlgorithmException
	 * @throws InvalidKeySpecException
	 * @throws KeyStoreException
	 */
	private void saveValueInKeyStore(String alias, String value, String password, KeyStore ks) throws NoSuchAlgorithmException, InvalidKeySpecException, KeyStoreException {
		KeyStore.Entry secret = generateSecretValue(value);
		setEntryInKeystore(alias, password, ks, secret);
	}

	/**
	 * This method reads a value from the keystore with the given alias.
	 * @param alias the alias for the value
	 * @param password the password for the keystore
	 * @return the value if it exists, otherwise null 
	 */
	public String read(String alias, String password){
		// Returns null both when the alias is absent and when loading or decoding throws.
		String result = null;
		try{
			KeyStore ks = loadKeyStore(password);
			result = readEntryFromKeyStore(alias, password, ks);
		}catch (Exception e){
			log.error("reading from keystore failed");
			e.printStackTrace();
		}
		
		return result;
	}

	/**
	 * Read the given key and return the result
	 * @param alias
	 * @param password
	 * @param ks
	 * @return
	 * @throws NoSuchAlgorithmException
	 * @throws UnrecoverableEntryException
	 * @throws KeyStoreException
	 * @throws InvalidKeySpecException
	 */
	private String readEntryFromKeyStore(String alias, String password, KeyStore ks) throws NoSuchAlgorithmException,
			UnrecoverableEntryException, KeyStoreException, InvalidKeySpecException {
		
		String result = null;
		// Assumes the entry is a SecretKeyEntry. Any other entry type throws ClassCastException,
		// which read() turns into null.
		KeyStore.SecretKeyEntry entry = (KeyStore.SecretKeyEntry) getEntryFromKeystore(alias, password, ks);
		SecretKeyFactory factory = SecretKeyFactory.getInstance(KEY_FACTORY_ALGORITHM);
		if (entry != null) {
			// Asking for a PBEKeySpec recovers the exact characters passed to generateSecret in
			// save().
			KeySpec x = factory.getKeySpec(entry.getSecretKey(), PBEKeySpec.class);
			PBEKeySpec keySpec = (PBEKeySpec) x;
			result = new String(keySpec.getPassword());
		}
		return result;
	}

	/**
	 * Generates an entry for use in a keystore
	 * @param value - the value if the entry
	 * @return the entry
	 * @throws NoSuchAlgorithmException
	 * @throws InvalidKeySpecException
	 */
	private KeyStore.Entry generateSecretValue(String value) throws NoSuchAlgorithmException, InvalidKeySpecException {
		KeyStore.Entry result;
		SecretKeyFactory factory = SecretKeyFactory.getInstance(KEY_FACTORY_ALGORITHM);		
		// A null value throws NullPointerException here, which save() logs and swallows.
		SecretKey secretValue = factory.generateSecret(new PBEKeySpec(value.toCharArray()));
		result = new KeyStore.SecretKeyEntry(secretValue);
		return result;
	}	
	
	/**
	 * Load the keystore
	 * @param password - the password to the keystore
	 * 
	 * @return the keystore
	 * @throws KeyStoreException
	 * @throws IOException
	 * @throws NoSuchAlgorithmException
	 * @throws CertificateException
	 */
	private KeyStore loadKeyStore(String password) throws KeyStoreException, IOException, NoSuchAlgorithmException, CertificateException {
		// Reuses the cached keystore, so a file changed on disk after the first load is not
		// re-read here.
		return loadKeyStore(password, false);
	}

}
