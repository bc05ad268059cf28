package com.cisco.nesla.agent.impl;

import com.cisco.nesla.agent.UDI;
import com.cisco.nesla.plugin.IPlatformIndependent;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableEntryException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.util.Enumeration;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This is the parent class for the agent and sa keystore managers 
 *
 */
public class KeyStoreManager {

	static final Logger log = LoggerFactory.getLogger(KeyStoreManager.class);
	
	/**
	 * Subclasses overwrite this after super(). It must match the type the file was written with,
	 * or load fails.
	 */
	protected String keystoreType;
	/**
	 * filepath of the keystore
	 */
	protected String keystorePath = ".";
	
	/**
	 * The keystore
	 */
	private KeyStore keyStore;
	
	/**
	 * a helpful tool for composing the passwords based on a udi
	 */
	protected PasswordComposer composer = new PasswordComposer();
	
	/**
	 * An object that allows syslogs
	 */
	private IPlatformIndependent piPlugin;
	
	/**
	 * Basic initialization of the keystore manager
	 * @param piPlugin - Plug in used for sending syslog messages
	 */
	public KeyStoreManager(IPlatformIndependent piPlugin) {
		super();
		this.piPlugin = piPlugin;
		
		if(this.piPlugin==null)
			log.error("PIplugin is null, syslog messages will not be sent from keystore errors");
		// Platform default. Subclasses that need another type set it after calling this
		// constructor.
		this.keystoreType = KeyStore.getDefaultType();
	}
	
	/**
	 * This loads the keystore from the file, or returns the one loaded previously unless force is set.
	 * If the file does not exist, a new keystore is created.
	 *
	 * @param password - String containing the password for the keystore
	 * @param force - boolean that forces the method to read from the filesystem
	 * @return the keystore
	 * @throws KeyStoreException 
	 * @throws IOException 
	 * @throws NoSuchAlgorithmException 
	 * @throws CertificateException
	 */
	protected KeyStore loadKeyStore(String password, boolean force) throws KeyStoreException, IOException, NoSuchAlgorithmException, CertificateException{
		KeyStore ks;
		// The cached store is returned without checking the given password. Pass force to re-read
		// the file.
		if (!force && keyStore != null) {
			// already been opened
			ks = keyStore;
		} else {
			
			ks = KeyStore.getInstance(keystoreType);
			FileInputStream fis = null;
			try {
				fis = new FileInputStream(keystorePath);
				// A wrong password makes load throw. The exception propagates and leaves the cache
				// unchanged.
				ks.load(fis, validatePasswordString(password));
			} 
			catch (FileNotFoundException e) {
				// A missing file yields an empty in-memory store. Nothing reaches disk until
				// writeKeystore.
				if(piPlugin!=null)
					piPlugin.syslog(IPlatformIndependent.SysLogSeverity.ERR, "could not find keystore file");
				//if the keystore doesnt exist, make one
				log.error("could not find keystore file, initializing new one");
				ks = getNewKeystore(password);
			} finally {
				//close the stream
				if(fis != null)	fis.close();		
			}
			//set the keystore to the one that was just opened
			keyStore = ks;
		}
		return ks;
	}

	/**
	 * This method creates the new keystore with the given password.
	 * @param password - String containing the password for the keystore
	 * @return the new keystore
	 * @throws CertificateException 
	 * @throws NoSuchAlgorithmException 
	 * @throws IOException 
	 * @throws KeyStoreException 
	 */
	protected KeyStore getNewKeystore(String password) throws IOException, NoSuchAlgorithmException, CertificateException, KeyStoreException {
		KeyStore ks = KeyStore.getInstance(keystoreType);
	    // Loading from a null stream initializes an empty keystore, which is required before
	    // entries can be set.
	    ks.load(null, validatePasswordString(password));
		return ks;
	}
	
	/**
	 * This creates a new keystore with a password derived from the UDI
	 * @param udi the UDI to calculate the password with
	 * @return the new keystore
	 * @throws NoSuchAlgorithmException
	 * @throws CertificateException
	 * @throws IOException
	 * @throws KeyStoreException
	 */
	public KeyStore getNewKeystore(UDI udi) throws NoSuchAlgorithmException, CertificateException, IOException, KeyStoreException{
		return getNewKeystore(composer.compose(udi));
	}

	/**
	 * This method saves the changes to the keystore file
	 * @param password the password to access the keystore
	 * @param ks the keystore that has been altered
	 * @throws KeyStoreException
	 * @throws IOException
	 * @throws NoSuchAlgorithmException
	 * @throws CertificateException
	 * @throws FileNotFoundException 
	 */
	protected void writeKeystore(String password, KeyStore ks) throws FileNotFoundException, KeyStoreException, IOException, NoSuchAlgorithmException, CertificateException{
		log.debug("writing keystore to: " + keystorePath);
		// The store is written in full to keystorePath + ".tmp" and only then moved over
		// keystorePath.
		String tempKeystore = keystorePath + ".tmp";
		// The cache is updated before writing, so later unforced loads see ks even if the write
		// throws.
		keyStore = ks;
		FileOutputStream out = null; 
		try {
			out = new FileOutputStream(tempKeystore); 
			ks.store(out, validatePasswordString(password));		
		} finally {
			if(out != null) {
				try {
					out.close(); 
				} catch(Exception e) { 
					e.printStackTrace(); 
				} 	
			}
		}
		
		Utility.safeMoveFile(tempKeystore, keystorePath);
	}
	
	/**
	 * This method checks if the given password is valid for the keystore
	 * @param password the password to check
	 * @return a boolean value of whether or not is is valid
	 */
	public boolean checkPassword(String password) {
		return checkPassword(validatePasswordString(password));
	}

	/**
	 * This is a helper method that takes the string password and
	 * validates it
	 * @param password the string password
	 * @return the password (char array)
	 */
	private char[] validatePasswordString(String password) {
		char[] passArray = null;
		if(password != null){
			passArray = password.toCharArray();
		}
		return passArray;
	}
	
	/**
	 * This method checks to see if the udi entered is the correct one for the 
	 * keystore
	 * @param udi
	 * @return
	 */
	public boolean checkPassword(UDI udi){
		return checkPassword(composer.compose(udi));
	}
	
	/**
	 * This method checks if the given password is valid for the keystore
	 * @param password the password to check
	 * @return a boolean value of whether or not is is valid
	 */
	public boolean checkPassword(char[] password) {
		// Always reads the file and ignores the cache. A missing file, a wrong password or any
		// other exception gives false.
		FileInputStream fis = null;
		
		boolean result = false;
		try {
			KeyStore ks = KeyStore.getInstance(keystoreType);
			fis = new FileInputStream(keystorePath);
			ks.load(fis, password);
			result = true;
		} catch (Exception e) {
			log.debug("password was incorrect");
			result = false;
		}finally{
			if(fis != null){
				try {
					fis.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return result;
	}
	
	/**
	 * This method takes an already written keystore file, and changes the 
	 * password.
	 * @param oldPassword the original password to the keystore
	 * @param newPassword the new password to the keystore
	 * @return true if the operation is successful, false if not.
	 */
	public boolean changePassword(String oldPassword, String newPassword){
		KeyStore ks = null;
		String tempAlias = null;
		
		try {
			// Forces a fresh read so the copy reflects the file rather than the cache. This fails
			// if oldPassword is wrong.
			ks = loadKeyStore(oldPassword, true);
			KeyStore newKS = getNewKeystore(newPassword);
			
			Enumeration<String> aliases = ks.aliases();
		    while (aliases.hasMoreElements()) {
				tempAlias = (String) aliases.nextElement();
				
				// Certificate entries carry no password. Every other entry is read with
				// oldPassword, so it must be protected by the keystore password itself.
				if(ks.isCertificateEntry(tempAlias)){
					Certificate tempCert = ks.getCertificate(tempAlias);
					newKS.setCertificateEntry(tempAlias, tempCert);
				}else{
					KeyStore.Entry tempEntry = getEntryFromKeystore(tempAlias, oldPassword, ks);
					setEntryInKeystore(tempAlias, newPassword, newKS, tempEntry);
				}
		
		    }
		    
		    // newKS becomes the cached store and replaces the file. Any exception along the way
		    // returns false.
		    writeKeystore(newPassword, newKS);
		} catch (Exception e) {
			log.error("not able to store updated keystore");
			e.printStackTrace();
			return false;
		}
		  
		return true;
	}
	
	/**
	 * This method updates the password using all of the possible known UDI's
	 */
	public boolean updatePassword(UDI localUDI, List<UDI> udiList){
		// Tries each UDI's composed password against the file and re-keys to the local UDI's
		// password on the first match. A null or empty list, or no match, returns false.
		if(udiList == null){
			log.error("cannot update password");
			return false;
		}
		
		// This local refers to the same object as the composer field.
		PasswordComposer composer = getPasswordComposer();
		
		for(UDI udi: udiList) {
			String passwordAttempt = composer.compose(udi);
			if (checkPassword(passwordAttempt)) {
				// we need to update password
				return changePassword(passwordAttempt, composer.compose(localUDI));
			}
		}
		return false;
	}
	
	/**
	 * This method puts an entry in the keystore
	 * @param alias the alias of the entry
	 * @param password the password to access the keystore
	 * @param ks the keystore
	 * @param secret the secret to be added
	 * @throws KeyStoreException
	 */
	protected void setEntryInKeystore(String alias, String password, KeyStore ks, KeyStore.Entry secret) throws KeyStoreException {
		// A null alias or keystore is silently ignored.
		if (alias == null) {
			log.debug("alias is null, nothing to save");
			return;
		}
		
		if (ks == null) {
			log.debug("keystore is null");
			return;
		}
		
		//put the entry in the keystore
		ks.setEntry(alias, secret, getProtectionParameter(password));
	}

	
	/**
	 * This method takes an alias, and returns the entry
	 * @param alias the alias of the entry
	 * @return the entry
	 * @throws NoSuchAlgorithmException
	 * @throws UnrecoverableEntryException
	 * @throws KeyStoreException
	 */
	protected KeyStore.Entry getEntryFromKeystore(String alias, String password, KeyStore ks) throws NoSuchAlgorithmException, UnrecoverableEntryException, KeyStoreException {
		if (alias == null) {
			log.debug("alias is null, nothing to save");
			return null;
		}
		
		if (ks == null) {
			log.debug("keystore is null");
			return null;
		}
		
		// Returns null when no entry exists under alias.
		KeyStore.Entry entry = ks.getEntry(alias, getProtectionParameter(password));
		return entry;
	}

	
	
	/**
	 * Get the KeyStore.ProtectionParameter from the password
	 * @param password
	 * @return
	 */
	private KeyStore.ProtectionParameter getProtectionParameter(String password) {
		// A null password yields a PasswordProtection holding null.
		return new KeyStore.PasswordProtection(validatePasswordString(password));
	}

	/**
	 * This methods returns the password composer of the keystore
	 * @return
	 */
	public PasswordComposer getPasswordComposer() {		
		return composer;
	}

	/**
	 * Sets the path of the keystore
	 * @param path
	 */
	public void setKeystorePath(String path) {
		this.keystorePath = path;		
	}
}
