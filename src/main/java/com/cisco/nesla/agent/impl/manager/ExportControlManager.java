/*
 * Keeps the in-memory export-authorization request and return lists, answers
 * feature-to-entitlement-tag lookups against the handler's feature map, checks signed
 * authorization keys and builds signed return keys, and saves the export key cache as a serialized
 * map in the trusted store. The two lists and the retry map are created empty in the constructor
 * and emptied together by clear(). Every store, read and clear of the key cache uses a file when
 * the agent is not multi-tenant; a multi-tenant agent uses the file only when the data store
 * manager has no plugin, and otherwise reads return null while stores and clears do nothing.
 * generateReturnKey depends on that read path, through getAuthorizationKey, to find the key it
 * signs over.
 */
package com.cisco.nesla.agent.impl.manager;

import com.cisco.elo.common.model.lic.SudiData;
import com.cisco.nesla.agent.SmartAgentException;
import com.cisco.nesla.agent.UDI;
import com.cisco.nesla.agent.impl.ExportAuthMessageParam;
import com.cisco.nesla.agent.impl.SmartAgentRequestHandler;
import com.cisco.nesla.agent.impl.common.Utility;
import com.cisco.nesla.agent.impl.exportcontrol.EntitlementFeatureMap;
import com.cisco.nesla.agent.impl.exportcontrol.EntitlementFeatureMap.EntitlementMap;
import com.cisco.nesla.agent.impl.exportcontrol.ExportKeyCache;
import com.cisco.nesla.plugin.ICrypto;
import com.cisco.nesla.plugin.IPlatformDependent;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.commons.codec.binary.Base64;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ExportControlManager {

    private final static Logger log = LoggerFactory.getLogger(ExportControlManager.class.getName());
    private SmartAgentRequestHandler smartAgentRequestHandler;
    private IPlatformDependent pdPlugin;
    private ICrypto cryptoPlugin;
    private DataStoreManager dsManager;
    private List<ExportAuthMessageParam> exportAuthRequestList;
    private List<ExportAuthMessageParam> exportAuthReturnList;

    /**
     * Created empty in the constructor and emptied by clear(); this class only exposes it through
     * the getter and never adds entries itself.
     */
    private Map<String, String> retryAuthorizationKeyMap;

    // Export Authorization request list...
    public void addToExportAuthRequestList(ExportAuthMessageParam exportAuthMessageParam) {
        // Duplicates are not filtered here; callers that want one entry per feature and device can
        // check isExportAuthMessageInList first.
        if (exportAuthRequestList != null) {
            log.debug("Adding Export Authorization Request");
            exportAuthRequestList.add(exportAuthMessageParam);
        }
    }

    // Export Authorization return list...
    public void addToExportAuthReturnList(ExportAuthMessageParam exportAuthMessageParam) {
        if (exportAuthReturnList != null) {
            log.debug("Adding Export Authorization Return");
            exportAuthReturnList.add(exportAuthMessageParam);
        }
    }

    public List<ExportAuthMessageParam> getExportAuthRequestList() {
        return exportAuthRequestList;
    }

    public List<ExportAuthMessageParam> getExportAuthReturnList() {
        return exportAuthReturnList;
    }

    /**
     * Empties only the request list; clear() also empties the return list and the retry map.
     */
    public void clearExportAuthRequestList() {
        exportAuthRequestList.clear();
    }

    public void clearExportAuthReturnList() {
        exportAuthReturnList.clear();
    }

    /**
     * Picks the list from requestType, ignoring case: "EXPORT_AUTH" searches the request list and
     * "EXPORT_KEY_RETURN" searches the return list. Any other value leaves the list null, so the
     * loop below throws a NullPointerException; callers must pass one of the two types.
     */
    public boolean isExportAuthMessageInList(ExportAuthMessageParam exportAuthMessageParam, String requestType) {
        List<ExportAuthMessageParam> exportAuthtList = null;
        if ("EXPORT_AUTH".equalsIgnoreCase(requestType)) {
            exportAuthtList = exportAuthRequestList;
        } else if ("EXPORT_KEY_RETURN".equalsIgnoreCase(requestType)) {
            exportAuthtList = exportAuthReturnList;
        }

        for (ExportAuthMessageParam expAuthParam : exportAuthtList) {
            // An entry matches when its feature name is equal with case counted, unlike the
            // lookups below, and its device is equal by equals(). For example, "FeatA" does not
            // match a stored "feata".
            if (expAuthParam.getFeatureName().equals(exportAuthMessageParam.getFeatureName()) && expAuthParam.getDevice().equals(exportAuthMessageParam.getDevice())) {
                return true;
            }
        }
        return false;
    }

    public Map<String, String> getRetryAuthorizationKeyMap() { return retryAuthorizationKeyMap; }

    // Export Authorization Status
    public enum ExportAuthorizationStatus {
        IN_PROGRESS,
        SUCCEEDED,
        FAILED
    }

    /**
     * The plugins and data store manager are read from the handler once, here, so the handler must
     * already hold them when this object is built.
     */
    public ExportControlManager(SmartAgentRequestHandler smartAgentRequestHandler) {
        this.smartAgentRequestHandler = smartAgentRequestHandler;
        pdPlugin = smartAgentRequestHandler.getPdImpl();
        cryptoPlugin = smartAgentRequestHandler.getCryptoImpl();
        dsManager = smartAgentRequestHandler.getDSManager();
        retryAuthorizationKeyMap = new HashMap<>();
        exportAuthRequestList = new ArrayList<>();
        exportAuthReturnList = new ArrayList<>();
    }

    /**
     * Get the file name to store the Export Keys in Truststore, with tenantContextID appended for multi-tenant agents
     */
    private String getExportKeyFilename() {
        // With a trusted store path of "/ts", a single-tenant agent uses "/ts/exportkeyStore". A
        // multi-tenant agent with tenant context "t1" uses "/ts/exportkeyStore_t1", so each tenant
        // gets its own file.
        if (!smartAgentRequestHandler.isMultiTenantAgent()) {
            return pdPlugin.getTrustedStorePath() + "/" + "exportkeyStore";
        } else {
            return pdPlugin.getTrustedStorePath() + "/" + "exportkeyStore" +
                    "_" + smartAgentRequestHandler.getTenantContextId();
        }
    }

    /*
        Function to return the entitlement tag for the given featureName, as per FeatureMapping file.
    */
    public String getEntitlementTagForFeature(String featureName) {
        // Linear scan with a case-insensitive name match, where the first matching entry wins;
        // returns null when the handler has no feature map or nothing matches.
        EntitlementMap[] entitlementArray = getEntitlementsFromFeatureMap();
        if (entitlementArray != null) {
            for (EntitlementMap entitlement : entitlementArray) {
                if (entitlement.getFeatureName().equalsIgnoreCase(featureName)) {
                    log.debug("Entitlement Tag: " + entitlement.getEntitlementTag());
                    return entitlement.getEntitlementTag();
                }
            }
        }
        return null;
    }

    /*
        Function to return the Entitlement Tag - based only on the Uuid part of the Tag
     */
    public String getEntitlementTagForUuid(String uuid) {
        EntitlementMap[] entitlementArray = getEntitlementsFromFeatureMap();
        if (entitlementArray != null) {
            for (EntitlementMap entitlement : entitlementArray) {
                // Compares only the UUID part taken from each stored tag, ignoring case, so a
                // caller holding just the UUID can recover the full tag.
                String entTagUuid = Utility.extractEntitlementTagUuid(entitlement.getEntitlementTag());
                log.debug("Entitlement Tag Uuid part: " + entTagUuid);
                if (entTagUuid.equalsIgnoreCase(uuid)) {
                    log.debug("Entitlement Tag: " + entitlement.getEntitlementTag());
                    return entitlement.getEntitlementTag();
                }
            }
        }
        return null;
    }

    /*
        Function to return the feature name for the given entitlement tag from feature mapping.
     */
    public String getFeatureForEntitlementTag(String entitlementTag) {
        EntitlementMap[] entitlementArray = getEntitlementsFromFeatureMap();
        if (entitlementArray != null) {
            for (EntitlementMap entitlement : entitlementArray) {
                 // Reverse of getEntitlementTagForFeature: matches the whole tag ignoring case and
                 // returns the first mapped feature name, or null.
                 if (entitlement.getEntitlementTag().equalsIgnoreCase(entitlementTag)) {
                    log.debug("featureName: " + entitlement.getFeatureName());
                    return entitlement.getFeatureName();
                }
            }
        }
        return null;
    }

    /**
     * Function to return if an Entitlement Tag is restricted for Export
     */
    public boolean isEntitlementTagExportRestricted(String entitlementTag) throws SmartAgentException {
        // Check if passed-in Entitlement Tag is found in the Export Restricted Entitlement Tags
        boolean mappingFound = false;
        // A tag that is not in the feature map, or a missing map, falls through to false, so
        // unknown tags are treated as not export restricted.
        EntitlementMap[] entitlementArray = getEntitlementsFromFeatureMap();
        if (entitlementArray != null) {
            for (EntitlementMap entitlement : entitlementArray) {
                if (entitlement.getEntitlementTag().equalsIgnoreCase(entitlementTag)) {
                    log.debug("Is Entitlement Export Restricted: " + entitlement.isExportRestricted());
                    mappingFound = true;
                    return entitlement.isExportRestricted();
                }
            }
        }
        if (!mappingFound) {
            log.debug("Entitlement Tag not found in Feature Mapping");
        }
        return false;
    }

    /**
     * Function to return if a Feature is restricted for Export
     */
    public boolean isFeatureExportRestricted(String feature) {
        // As with tags, a feature missing from the map, or a missing map, is reported as not
        // restricted.
        EntitlementMap[] entitlementArray = getEntitlementsFromFeatureMap();
        boolean mappingFound = false;
        if (entitlementArray != null) {
            for (EntitlementMap entitlement : entitlementArray) {
                if (entitlement.getFeatureName().equalsIgnoreCase(feature)) {
                    log.debug("Is Feature Export Restricted: " + entitlement.isExportRestricted());
                    mappingFound = true;
                    return entitlement.isExportRestricted();
                }
            }
        }
        if (!mappingFound) {
            log.debug("Feature not found in Feature Mapping");
        }
        return false;
    }

    /**
     * Function to return the EntitlementMap array, from the EntitlementFeatureMap
     */
    private EntitlementMap[] getEntitlementsFromFeatureMap() {
        // The map is fetched from the handler on every call rather than cached, so later changes
        // to the handler's map are seen by the next lookup.
        EntitlementFeatureMap entMap = smartAgentRequestHandler.getEntitlementFeatureMap();
        if (entMap!=null) {
            EntitlementMap[] entitlementArray = entMap.getEntitlementMap();
            return entitlementArray;
        }
        return null;
    }

    public boolean validateAuthorizationKey(String expAuthKey, UDI udi) {
        log.debug("expAuthKey to validate:: " + expAuthKey);
        // The key must have the form "uuid:timestamp:signature"; fewer than three fields throws
        // ArrayIndexOutOfBoundsException, and fields past the third are ignored.
        String[] authKeyField = expAuthKey.split(":");
        String entTagUuid = authKeyField[0];
        String timestamp = authKeyField[1];
        String signature = authKeyField[2];

        // The expected signature is calculated on <UDI>:<Entitlement Tag-UUID>:<Authorization Key-Timestamp>
        String sigData = Utility.getUDIString(udi) + ":" + entTagUuid + ":" + timestamp;

        log.debug("sigData: " + sigData);

        boolean isValid = false;
        try {
            // A SmartAgentException from the signature check is logged and reported as an invalid
            // key rather than passed to the caller.
            isValid = Utility.validateLongSignature(sigData, signature, cryptoPlugin);
        } catch (SmartAgentException e) {
            log.error(e.getMessage());
        }

        log.debug("Export Authorization Key Signature: valid: " + isValid);

        return isValid;
    }

    /**
     * Function to generate the Export Key Return key
     */
    public String generateReturnKey(String entitlementTag, UDI udi) {

        // The key is looked up by tag and UDI in the persisted cache; no cache, or no entry for
        // the pair, yields null, and no return key is made.
        String expAuthKey = getAuthorizationKey(entitlementTag, udi);

        log.debug("Authorization Key: " + expAuthKey);

        if (expAuthKey == null) {
            log.error("Authorization Key not available for the requesting UDI");
            return null;
        }

        // Only the UUID field is reused in the output, but the whole authorization key goes into
        // the signed data below, which binds the return key to that exact authorization.
        String[] authKeyField = expAuthKey.split(":");
        String entTagUuid = authKeyField[0];

        // Generate base-64 encoding of the timestamp
        long ts = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis());
        // The timestamp is in seconds, and its decimal digits are Base64-encoded: 1000 seconds
        // becomes the text "1000", which encodes to "MTAwMA==".
        String timestamp = Base64.encodeBase64String(String.valueOf(ts).getBytes());

        log.debug("Base64 encoded timestamp: " + timestamp);

        // A signature is then computed on the following data:
        // <UDI>:<Authorization Key>:<Entitlement Tag-UUID>:<Export Key Return timestamp>
        String sigData = Utility.getUDIString(udi) + ":" + expAuthKey + ":" + entTagUuid + ":" + timestamp;

        log.debug("Signature will be calculated on the following: " + sigData);

        // signature: HMAC-SHA256, Base64 encoded
        String signature = Utility.calculateHMAC256withBase64Encode(sigData, cryptoPlugin);

        log.debug("Signature: " + signature);

        // Has the same three-field layout as an authorization key. Base64 output has no ':'
        // characters, so splitting this key on ':' still gives exactly three fields.
        String returnKey = entTagUuid + ":" + timestamp + ":" + signature;

        log.debug("Export return key: " + returnKey);

        return returnKey;
    }

    /*
     *  Function to retrieve Authorization Key from Export Key Store
     */
    private String getAuthorizationKey(String entitlementTag, UDI udi) {
        log.debug("entitlementTag: " + entitlementTag + "UDI: " + udi);

        // The whole cache is read back and deserialized from storage on each lookup, so the result
        // reflects the last storeExportKey.
        Map<String, ExportKeyCache> expKeyCacheMap = getExportKeyCacheFromStore();
        if (expKeyCacheMap == null) {
            return null;
        }

        // Entries are keyed as "<entitlement tag>:<UDI key string>", so whoever fills the stored
        // map must use this same format for lookups to succeed.
        String mapKey = entitlementTag + ":" + udi.convertToKeyString();

        ExportKeyCache exportKeyCache = expKeyCacheMap.get(mapKey);
        if (exportKeyCache == null) {
            return null;
        }

        return exportKeyCache.getAuthorizationKey();
    }

    /**
     * API to store the received export key cache
     * @param  expKeyCacheMap the export key cache
     */
    public void storeExportKey (Map<String, ExportKeyCache> expKeyCacheMap) {
        // Single-tenant agents always write the file. Multi-tenant agents write it only when no
        // data store plugin is present; with a plugin, this method does nothing.
        if (!smartAgentRequestHandler.isMultiTenantAgent()) {
            // Non-MultiTenant
            storeExportKeyToFile(expKeyCacheMap);
        } else {
            // MultiTenant
            // If no DataStore is available, store to file
            if (dsManager.getDSPlugin() == null) {
                storeExportKeyToFile(expKeyCacheMap);
            }
        }
    }

    /**
     * SW persistent export key store to Truststore
     * @param  expKeyCacheMap the export key cache
     */
    private void storeExportKeyToFile(Map<String, ExportKeyCache> expKeyCacheMap) {
        log.debug("Storing export key to truststore.");

        String storeFilename = getExportKeyFilename();

        // A null map writes nothing, so an existing file keeps its previous contents.
        if (expKeyCacheMap == null) {
            return;
        }

        File outFile = new File(storeFilename);
        FileOutputStream fos = null;
        try {
            // Opening a FileOutputStream truncates any existing file, so the serialized map
            // replaces the whole previous cache rather than merging with it.
            fos = new FileOutputStream(outFile);
            ObjectOutputStream oos = new ObjectOutputStream(fos);
            oos.writeObject(expKeyCacheMap);
            oos.close();
            fos.close();
            log.debug("Store export key done.");
        } catch (FileNotFoundException e) {
            log.error("unable to open/create file: " + storeFilename);
            log.debug(e.getMessage());
        } catch (IOException e) {
            log.debug("unable to close FileOutputStream: " + storeFilename);
        }
    }

    /**
     * getExportKeyCacheFromStore
     * @return Map of ExportKeyCache
     */
    public Map<String, ExportKeyCache> getExportKeyCacheFromStore() {
        Map<String, ExportKeyCache> exportKeyCacheMap = null;
        if (!smartAgentRequestHandler.isMultiTenantAgent()) {
            // Non-MultiTenant
            exportKeyCacheMap = getExportKeyCacheFromFile();
        } else {
            // MultiTenant
            // If DataStore is available, nothing is read from file here.
            if (dsManager.getDSPlugin() != null) {
                // Under multi-tenancy with a data store plugin, callers get null, the same result
                // as having no cached keys.
                return null;
            } else {
                exportKeyCacheMap = getExportKeyCacheFromFile();
            }
        }
        return exportKeyCacheMap;
    }

    /**
     * SW persistent export keystore
     * @return Map of ExportKeyCache
     */
    private Map<String, ExportKeyCache> getExportKeyCacheFromFile() {
        log.debug("Getting export key cache from truststore.");
        Map<String, ExportKeyCache> exportKeyCacheMap = null;

        String storeFilename = getExportKeyFilename();

        try {
            // A missing file is only debug-logged and yields null, which is the normal state
            // before any key has been stored.
            FileInputStream fis = new FileInputStream(storeFilename);
            ObjectInputStream ois = new ObjectInputStream(fis);
            // The stored object is cast to HashMap, so the file must hold the map written by
            // storeExportKeyToFile.
            exportKeyCacheMap = (HashMap) ois.readObject();
            ois.close();
            fis.close();
            log.debug("Get export key cache done.");
        } catch (FileNotFoundException e) {
            log.debug(e.getMessage());
        } catch (IOException e) {
            log.error("unable to open file: " + storeFilename);
            log.debug(e.getMessage());
        } catch (ClassNotFoundException e) {
            log.error("ClassNotFound: " + e.getMessage());
        }
        return exportKeyCacheMap;
    }

    /*
     *  Function to convert SudiData into UDI object
     */
    public UDI convertSudiDataToUdi(SudiData sudi) {
        // Copies seven SUDI fields one by one into a new UDI; any other UDI field keeps its
        // default value.
        UDI udi = new UDI();
        udi.setHostIdentifier(sudi.getHostId());
        udi.setMACAddress(sudi.getMacAddr());
        udi.setPID(sudi.getUdiPid());
        udi.setSN(sudi.getUdidSn());
        udi.setSUVI(sudi.getSuvi());
        udi.setUUID(sudi.getUuid());
        udi.setVID(sudi.getUdiVid());

        return udi;
    }

    /**
     * Method to clear export authorization request and return list, and authorization key map
     */
    public void clear() {
        // Resets only in-memory state; the persisted key cache is left alone and is removed
        // through clearExportKeyCacheFromStore.
        exportAuthRequestList.clear();
        exportAuthReturnList.clear();
        retryAuthorizationKeyMap.clear();
    }

    /**
     * API to clear the export key cache
     */
    public void clearExportKeyCacheFromStore() {
        // Uses the same branching as storeExportKey, so a multi-tenant agent with a data store
        // plugin deletes nothing here.
        if (!smartAgentRequestHandler.isMultiTenantAgent()) {
            // Non-MultiTenant
            clearExportKeyCacheFromFile();
        } else {
            // MultiTenant
            // If no DataStore is available, clear from file
            if (dsManager.getDSPlugin() == null) {
                clearExportKeyCacheFromFile();
            }
        }
    }

    /**
     * clearExportKeyCacheFromFile
     */
    private void clearExportKeyCacheFromFile() {
        String storeFilename = getExportKeyFilename();
        try {
            // deleteIfExists treats a missing file as success, so clearing twice, or before any
            // store, raises no error.
            Files.deleteIfExists(Paths.get(storeFilename));
        } catch (IOException e) {
            log.error("Delete operation is failed. Invalid permissions." + storeFilename);
        } catch (Exception e) {
            log.error("unable to delete file: " + storeFilename);
            log.debug(e.getMessage());

        }
        // This debug line is written whatever the outcome, including after a failed delete.
        log.debug(storeFilename + " is deleted!");
    }


}
