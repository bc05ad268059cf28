package com.cisco.nesla.agent.impl.manager;

import com.cisco.nesla.agent.UDI;
import com.cisco.nesla.agent.impl.common.PasswordComposer;
import com.cisco.nesla.agent.impl.common.Utility;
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
 * @class KeyStoreManager
 * @brief This class is responsible for handling various key store operations.
 **/
public class KeyStoreManager {

    /**
     * Manages a single KeyStore file at keystorePath and caches the last store it loaded or wrote.
     */
    static final Logger log = LoggerFactory.getLogger(KeyStoreManager.class);

    protected String keystoreType;
    /**
     * Stays "." until setKeystorePath is called.
     */
    protected String keystorePath = ".";
    private KeyStore keyStore;
    protected PasswordComposer composer = new PasswordComposer();
    private IPlatformIndependent piPlugin;
    /**
     * constructor
     * @param piPlugin pointer to platform independent plugin - can be null
     */
    public KeyStoreManager(IPlatformIndependent piPlugin){
        this.piPlugin = piPlugin;
        if (this.piPlugin == null)
        {
            log.error("PIplugin is null, syslog messages will not be sent from keystore errors");
        }
        // The store type is the JVM default, taken from the Java security configuration.
        keystoreType = KeyStore.getDefaultType();
    }

    /**
     * loads the KeyStore
     * @param password simple password for Keystore
     * @param force load from file if true
     * @return KeyStore
     */
    protected KeyStore loadKeyStore(String password, boolean force) throws KeyStoreException, IOException, NoSuchAlgorithmException, CertificateException {
        KeyStore ks;

        // Without force, the cached store is returned whatever password is given. Use force to
        // re-read the file and test the password.
        if (!force && keyStore != null )
        {
          ks = keyStore;
        }
        else {
            ks = KeyStore.getInstance(keystoreType);

            FileInputStream fis = null;
            try {
                fis = new FileInputStream(keystorePath);
                ks.load(fis, validatePasswordString(password));
            } catch (FileNotFoundException e) {

                if (this.piPlugin != null) {
                    this.piPlugin.syslog(IPlatformIndependent.SysLogSeverity.ERR, "could not find keystore file");
                }
                // A missing file yields a new empty in-memory store, which is also cached. Nothing
                // is written until writeKeystore runs.
                log.error("could not find keystore file, initializing new one");
                ks = getNewKeystore(password);

            } finally {
                if (fis != null) {
                    fis.close();
                }
            }
            keyStore = ks;

        }
        return ks;
    }

    /**
     * creates a new empty Keystore object
     * @param password simple password for Keystore
     * @return KeyStore
     */
    protected KeyStore getNewKeystore(String password) throws IOException, NoSuchAlgorithmException, CertificateException, KeyStoreException {
        KeyStore ks = KeyStore.getInstance(keystoreType);
        // Loading from a null stream is how the KeyStore API creates an empty store.
        ks.load(null, validatePasswordString(password));
        return ks;
    }

    /**
     * creates a new Keystore object with a password composed from the UDI
     * @param udi UDI object
     * @return KeyStore
     */
    public KeyStore getNewKeystore(UDI udi) throws NoSuchAlgorithmException, CertificateException, IOException, KeyStoreException {
        return getNewKeystore(composer.compose(udi));
    }

    /**
     * writes out a KeyStore file using file method and a temp filename then moves to actual file name
     * @param password simple password for Keystore
     * @param ks KeyStore object to write
     */
    protected void writeKeystore(String password, KeyStore ks) throws FileNotFoundException, KeyStoreException, IOException, NoSuchAlgorithmException, CertificateException {
        log.debug("writing keystore to: " + keystorePath);
        // The store is written to "<path>.tmp" and then moved into place, so a failed store call
        // does not truncate the live file.
        String tempKeystore = keystorePath + ".tmp";
        // The cache is updated before writing, so it holds the new store even if the write fails.
        this.keyStore = ks;
        FileOutputStream out = null;

        try{
            out = new FileOutputStream(tempKeystore);
            ks.store(out, validatePasswordString(password));
        }finally{
            if (out != null) {
                try {
                    out.close();
                } catch(Exception e){
                    log.error("writeKeystore failed ");
                    log.debug(e.getMessage()) ;
                }
            }
        }

        Utility.safeMoveFile(tempKeystore, keystorePath);
    }

    /**
     *  validates password against current store
     * @param password simple String password for Keystore
     * @return true if matches current store, otherwise false
     */
    public boolean checkPassword(String password){
        return checkPassword(validatePasswordString(password));
    }

    private char[] validatePasswordString(String password){
        char[] passArray = null;
        // A null password stays null rather than becoming an empty array.
        if (password != null) {
            passArray = password.toCharArray();
        }
        return passArray;
    }
    /**
     * validates password against current store
     * @param udi udi object
     * @return true if matches current store, otherwise false
     */
    public boolean checkPassword(UDI udi){
        return checkPassword(composer.compose(udi));
    }

    /**
     * validates password against current store
     * @param password simple char[] password for Keystore
     * @return true if matches current store, otherwise false
     */
    public boolean checkPassword(char[] password){
        // Always reads the file and ignores the cache. Any failure, including a missing file,
        // counts as a wrong password.
        FileInputStream fis = null;
        try {
            KeyStore ks = KeyStore.getInstance(keystoreType);
            fis = new FileInputStream(keystorePath);
            ks.load(fis, password);
        }catch(Exception e){
            log.debug("password was incorrect");
            return false;
        }finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch(Exception e){
                    log.debug("checkPassword failed ");
                    log.debug(e.getMessage()) ;
                }
            }
        }
        return true;
    }

    /**
     * changes and writes the store using the current password
     * @param oldPassword simple String password for Keystore,
     * @param newPassword simple String password for Keystore,
     * @return true is password was changed, otherwise false
     */
    public boolean changePassword(String oldPassword, String newPassword){
        KeyStore ks = null;
        String tempAlias = null;
        try{
            // Forcing the reload checks the old password against the file rather than the cache.
            ks = loadKeyStore(oldPassword, true);


            KeyStore newKS = getNewKeystore(newPassword);

            Enumeration<String> aliases = ks.aliases();
            while(aliases.hasMoreElements()){
                tempAlias = aliases.nextElement();
                // Certificate entries need no password. Key and secret entries are opened with the
                // old password and re-protected with the new one, because entry passwords equal
                // the store password.
                if (ks.isCertificateEntry(tempAlias)) {
                    Certificate tempCert = ks.getCertificate(tempAlias);
                    newKS.setCertificateEntry(tempAlias, tempCert);
                }else{
                    KeyStore.Entry tempEntry = getEntryFromKeystore(tempAlias, oldPassword, ks);
                    setEntryInKeystore(tempAlias, newPassword, newKS, tempEntry);
                }
            }
            writeKeystore(newPassword, newKS);

        }catch(Exception e){
            log.error("not able to store updated keystore");
            log.debug("changePassword failed ");
            log.debug(e.getMessage());
            return  false;
        }
        return true;
    }

    /**
     * change password to UDI composed password object using old UDI composed object
     * @param localUDI the new local UDI object which should be used to change password to.
     *                 It'll be composed into a String and then used as a password to store objects
     * @param udiList the list of UDIs which are used for composing the password to compare with
     *                the current password in use. The point is tried to use old UDIs in case the UDI information about the device is stale
     * @return returns true if password was changed, otherwise false
     */
    public boolean updatePassword(UDI localUDI, List<UDI> udiList){
        if (udiList == null ) {
            log.error("cannot update password");
            return false;
        }
        PasswordComposer composer = getPasswordComposer();
        // UDIs are tried in list order and the first one whose composed password opens the store
        // is used. An empty list returns false.
        for (UDI udi: udiList) {
            String passwordAttempt = composer.compose(udi);
            if (checkPassword(passwordAttempt)) {
                return changePassword(passwordAttempt, composer.compose(localUDI));
            }
        }
        return false;
    }

    /**
     * use to store a key or secret entry into a key store
     * @param alias the alias that will represent the entry
     * @param password that will be used with store
     * @param ks the key store to be used
     * @param secret the entry to be stored
     */
    protected void setEntryInKeystore(String alias, String password, KeyStore ks, KeyStore.Entry secret) throws KeyStoreException {
        // A null alias or store is silently skipped rather than raising an error.
        if (alias == null) {
            log.debug("alias is null, nothing to save");
            return;
        }

        if (ks == null) {
            log.debug("keystore is null");
            return;
        }
        ks.setEntry(alias, secret, getProtectionParameter(password));
    }

    /**
     * get an entry from key store
     * @param alias the alias for the key in the key store
     * @param password the password for the key store
     * @param ks the key store the entry is read from
     * @return an entry object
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
        KeyStore.Entry entry = ks.getEntry(alias, getProtectionParameter(password));
        return entry;
    }

    private KeyStore.ProtectionParameter getProtectionParameter(String password){
        return new KeyStore.PasswordProtection(validatePasswordString(password));
    }

    /**
     * get current passwordComposer
     * @return passwordComposer
     */
    public  PasswordComposer getPasswordComposer(){
        return composer;
    }

    /**
     * allows the location of the keystore file to be set
     * @param path - path and filename to set
     */
   public void setKeystorePath(String path){
        keystorePath = path;
    }

}
