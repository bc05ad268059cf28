/*
 * Produces and checks the request, authorization, confirmation and return codes of a reservation
 * exchange for this device, keeping its progress in the test info held by the request handler.
 * generateUniversalRequestCode bumps the stored sequence and builds the request code from Base58
 * version and sequence strings, the UDI string and a digest of the software ID; that stored
 * sequence then feeds every later check and code. Authorization codes arrive either as short
 * universal strings, checked by HMAC, or as XML specific codes, parsed with JAXB and checked by a
 * signature over a SHA-256 hash, and each kind is tried once with and once without export
 * permission. A valid code is stored and persisted, and the return code is later derived from it,
 * with specific codes also clearing reservation state on the matching entitlements.
 */
package com.cisco.nesla.agent.impl.reservation;

import com.cisco.nesla.agent.Entitlement;
import com.cisco.nesla.agent.GlobalNotification;
import com.cisco.nesla.agent.ISmartAgentPLR;
import com.cisco.nesla.agent.SmartAgentEventLog;
import com.cisco.nesla.agent.SmartAgentException;
import com.cisco.nesla.agent.SmartAgentNotification;
import com.cisco.nesla.agent.SmartAgentStatusCode;
import com.cisco.nesla.agent.TechSupportInfo;
import com.cisco.nesla.agent.UDI;
import com.cisco.nesla.agent.impl.SmartAgentRequestHandler;
import com.cisco.nesla.agent.impl.common.Base58;
import com.cisco.nesla.agent.impl.common.Constants;
import com.cisco.nesla.agent.impl.common.SyslogCode;
import com.cisco.nesla.agent.impl.common.Utility;
import com.cisco.nesla.agent.impl.manager.DataStoreManager;
import com.cisco.nesla.agent.impl.manager.EventLogManager;
import com.cisco.nesla.plugin.ICrypto;
import com.cisco.nesla.plugin.IPlatformDependent;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.InputSource;

/**
 * Keeps only references to collaborators; sequence, codes, status and export permission live in
 * the handler's test info, so instances built over the same handler see and change the same
 * values.
 */
public class PLR {

    private static final Logger log = LoggerFactory.getLogger(PLR.class.getName());

    private SmartAgentRequestHandler smartAgentRequestHandler;
    private IPlatformDependent pdPlugin;
    private ICrypto cryptoPlugin;
    private DataStoreManager dsManager;
    private String tenantContextId;
    private EventLogManager eventLogManager;

    /**
     * The data store manager, tenant id and event log manager are read from the handler once here,
     * so later replacements of them inside the handler are not seen by this object.
     */
    public PLR(SmartAgentRequestHandler smartAgentRequestHandler, IPlatformDependent pdPlugin, ICrypto cryptoPlugin) {
        this.smartAgentRequestHandler = smartAgentRequestHandler;
        this.pdPlugin = pdPlugin;
        this.cryptoPlugin = cryptoPlugin;
        this.dsManager = smartAgentRequestHandler.getDSManager();
        this.tenantContextId = smartAgentRequestHandler.getTenantContextId();
        this.eventLogManager = smartAgentRequestHandler.getEventLogManager();
    }

    /**
     * 1. Create version string 2. Create sequence string 3. Create UDI
     * string 4. Create Software ID Tag string 5. Concatenate all 6. Create
     * MD5 hash and take its last 2 hex characters 7. Concatenate all with dashes
     * 
     * @return the universal request code
     */
    public String generateUniversalRequestCode() {

        // The version part always comes from the constant PLR_VERSION, never from stored state.
        String verStr = getVersionString();
        log.debug("PLR version string: " + verStr);

        // The sequence is advanced before any part is built and wraps within 1..57, e.g. a stored
        // 5 becomes 6 and a stored 57 becomes 1.
        byte newSequence = incrementSequence((byte) smartAgentRequestHandler.getTechSupportInfo().getTestInfo()
                .getPlrSequence());

        // The new sequence must be stored before getSequenceString runs, since that method reads
        // it back from test info; the later validations and the confirmation code read the same
        // stored value, so they only match codes issued for the most recent request.
        smartAgentRequestHandler.getTechSupportInfo().getTestInfo().setPlrSequence(newSequence);
        String seqStr = getSequenceString();
        log.debug("PLR sequence string: " + seqStr);

        String udiStr = getUDIString();
        log.debug("PLR udi string: " + udiStr);

        // Only the text after the last underscore of the software ID feeds this tag, through an
        // MD5 digest.
        String swIDStr = getSoftwareIDTagString(pdPlugin.getSoftwareID());
        log.debug("PLR  swID string: " + swIDStr);

        // The check is computed over the parts joined without dashes, and only the last two hex
        // characters of the MD5, upper-cased, are kept, e.g. a digest ending in 3f gives 3F.
        String preHashStr = verStr + seqStr + udiStr + swIDStr;
        String hash = DigestUtils.md5Hex(preHashStr);
        String shortHash = hash.substring(hash.length() - 2).toUpperCase();

        // Version and sequence run together as the first group; the UDI string, software ID tag
        // and check characters follow, each after a dash.
        String finalStr = verStr + seqStr + "-" + udiStr + "-" + swIDStr + "-" + shortHash;
        log.debug("PLR UniversalRequestCode: " + finalStr);

        // update testInfo
        smartAgentRequestHandler.getTechSupportInfo().getTestInfo().setPlrRequestCode(finalStr);
        // Starting a new request marks the status IN_PROGRESS and clears any stored authorization
        // code, so a later generateReturnCode() has nothing to work from until a new code is
        // validated.
        smartAgentRequestHandler.getTechSupportInfo().getTestInfo().setPlrStatus(ISmartAgentPLR.PLRStatus.IN_PROGRESS);
        smartAgentRequestHandler.getTechSupportInfo().getTestInfo().setPlrAuthorizationCode(null);
        smartAgentRequestHandler.getTechSupportInfo().getTestInfo()
                .setPlrInProgressStartTime(Calendar.getInstance().getTime());

        // persist
        smartAgentRequestHandler.persistAgentInfo(smartAgentRequestHandler.getTechSupportInfo().getTestInfo());

        // Listeners are told a reservation is in progress, always with Success status and the
        // NotApplicable enforce mode.
        GlobalNotification notification = new GlobalNotification(
                SmartAgentNotification.NotificationType.NotifyReservationInProgress,
                SmartAgentStatusCode.Success, SmartAgentStatusCode.Success.getMessage(),
                Entitlement.EntitlementEnforceMode.NotApplicable, false, smartAgentRequestHandler.getTenantContextId());

        smartAgentRequestHandler.getAgentListener().onNotify(notification);

        // The syslog entry carries the new request code together with the device's UDI string.
        smartAgentRequestHandler.sendSyslog(SyslogCode.RESERVE_IN_PROGRESS, finalStr,
                getUDIString());

        return finalStr;
    }


    /**
     * 1. Input = auth code 2. Parse version, flag, piid and signature from the
     * auth code 3. Calculate HMAC over the software ID tag, UDI, sequence,
     * version, flag and piid, once with export allowed and once without
     * 4. Compare with the signature in the auth code
     * 
     * @param authCode
     * @return true if authCode is valid
     */
    public boolean validateUniversalAuthorizationCode(String authCode) {
        // The same UDI map is attached to every validation-failure event this method writes.
        HashMap<String, String> addlData = new HashMap<String, String>();
        addlData.put("udi", eventLogManager.getUDI());
        log.debug("authCode: " + authCode);

        if (authCode == null || authCode.isEmpty()) {
            eventLogManager.saveEventLog(SmartAgentEventLog.SAEVT_RESERVE_VALIDATION_FAIL, addlData,
                    smartAgentRequestHandler.getTenantContextId());
            log.debug("validateUniversalAuthorizationCode error: authCode is empty");
            return false;
        }

        // Fields are taken by position: character 0 is the version, character 1 the flag,
        // characters 2 to 5 the piid and everything from index 6 the signature; a code shorter
        // than six characters makes substring throw StringIndexOutOfBoundsException.
        String verStr = authCode.substring(0, 1);
        log.debug("verStr: " + verStr);

        String flagStr = authCode.substring(1, 2);
        log.debug("flagStr: " + flagStr);

        String piidStr = getAuthCodePIIDString(authCode);
        log.debug("piidStr: " + piidStr);

        String sigStrDash = authCode.substring(6);
        log.debug("sigStr with -: " + sigStrDash);

        // A code of exactly six characters leaves an empty signature and is rejected here with a
        // failure event.
        if (sigStrDash == null || sigStrDash.length() == 0) {
            eventLogManager.saveEventLog(SmartAgentEventLog.SAEVT_RESERVE_VALIDATION_FAIL, addlData,
                    smartAgentRequestHandler.getTenantContextId());
            log.debug("signature is null or empty");
            return false;
        }

        // The signature may be grouped with dashes for reading; they are dropped before comparing,
        // e.g. AB12-34 becomes AB1234.
        String sigStr = sigStrDash.replaceAll("-", "");

        boolean valid = false;

        // This is license type with export restriction
        String exportTrue = "export:true";
        String exportFalse = "export:false";
        // Signed fields, in order: export marker, software ID tag, UDI string, the currently
        // stored sequence, the version re-encoded from the code's first character, the flag and
        // the piid, so a code only validates against the sequence of the last generated request.
        String sigData1 = exportTrue + getSoftwareIDTagString(pdPlugin.getSoftwareID()) + getUDIString()
                + getSequenceString() + getVersionString(verStr) + flagStr + piidStr;

        log.debug("sigData1: " + sigData1);

        String sigData2 = exportFalse + getSoftwareIDTagString(pdPlugin.getSoftwareID()) + getUDIString()
                + getSequenceString() + getVersionString(verStr) + flagStr + piidStr;

        log.debug("sigData2: " + sigData2);

        // Both candidate HMACs come from the crypto plugin; the code is accepted if it matches
        // either one, and which one it matches decides export permission.
        String hmac1 = Utility.calculateHMAC(sigData1, cryptoPlugin);
        String hmac2 = Utility.calculateHMAC(sigData2, cryptoPlugin);

        log.debug("hmac1:           " + hmac1);
        log.debug("hmac2:           " + hmac2);
        log.debug("expected sigStr: " + sigStr);
        if (sigStr.equals(hmac1) || sigStr.equals(hmac2)) {
            valid = true;
            // A match on the export:true data is tested first, so it sets allowRestricted to true;
            // only a match on export:false alone sets it to false.
            if (sigStr.equals(hmac1)) {
                smartAgentRequestHandler.getTechSupportInfo().getTestInfo().setAllowRestricted(true);
            } else {
                smartAgentRequestHandler.getTechSupportInfo().getTestInfo().setAllowRestricted(false);
            }
        }

        log.debug("Authorization code is valid? " + valid);

        if (valid) {
            // Only a valid code replaces the stored authorization code and is persisted; on
            // failure the previously stored code stays as it was.
            smartAgentRequestHandler.getTechSupportInfo().getTestInfo().setPlrAuthorizationCode(authCode);
            smartAgentRequestHandler.persistAgentInfo(smartAgentRequestHandler.getTechSupportInfo().getTestInfo());
        } else {
            eventLogManager.saveEventLog(SmartAgentEventLog.SAEVT_RESERVE_VALIDATION_FAIL, addlData,
                    smartAgentRequestHandler.getTenantContextId());
        }
        return valid;
    }

    /**
     * The signature covers an XML string representing the part of the auth code
     * without signature and export signature. Calculate and validate signature
     * covers only xml string starting with <authorizationCode> and ending with </authorizationCode>. 
     * The signature is based on a hashed version of the prepared string.
     * Example:
     * <authorizationCode>
     * <version>N</version>
     * ...
     * <entitlements> <entitlements>
     * </authorizationCode>
     * 
     * Prepared signature covers data is as follows:
     * 
     * concatenate untrusted export boolean (in string:“export:true” or “export:false”)
     * concatenate the UDI string + sequence
     * concatenate the part of auth code starting with <authorizationCode> and ending with </authorizationCode>: <authorizationCode> ... </authorizationCode>
     * 
     * @param authCode
     * @param isExportAllowed
     * @return true if valid signature
     */
    public boolean validateSpecificAuthorizationCodeSignature(String authCode, boolean isExportAllowed) {

        log.debug("authCode: " + authCode);

        // Null or empty input is rejected without writing an event log; the calling
        // validateSpecificAuthorizationCode records the failure instead.
        if (authCode == null || authCode.isEmpty()) {
            log.debug("XML parser error: authCode is empty");
            return false;
        } else if (authCode == null || authCode.isEmpty()) {
            log.debug("XML parser error: authCode is not proper XML");
            return false;
        }
        
        // The XML is parsed here again even when the caller has already parsed it; a parse failure
        // yields null and so false.
        SpecificAuthCode sacObj = parseSpecificAuthCode(authCode);
        if (sacObj == null) {
            log.error("XML parser error: authCode is not proper XML");
            return false;
        }

        // The version element is compared as received against the Base58 form of PLR_VERSION, not
        // re-encoded as on the universal path; a missing version element makes equals throw
        // NullPointerException.
        String verStr = sacObj.getAuthorizationCode().getVersion();
        log.debug("verStr: " + verStr);

        // version needs to match
        if (!verStr.equals(getVersionString())) {
            log.debug("verStr mismatch!");
            return false;
        }
       
        // The flag is only logged; unlike the universal path it is not part of the signed data.
        String flagStr = sacObj.getAuthorizationCode().getFlag();
        log.debug("flagStr: " + flagStr);

        // The signed data is the raw text between the first authorizationCode start and end tags
        // in the received string, not a re-marshalled form, so whitespace and layout inside that
        // element must reach this method unchanged; export marker, UDI string and stored sequence
        // are prefixed.
        String xmlDataStart = "<authorizationCode>";
        String xmlDataEnd = "</authorizationCode>";

        // This is license type with export restriction
        String sigData = (isExportAllowed ? "export:true" : "export:false") + getUDIString()
                + getSequenceString() + xmlDataStart + StringUtils.substringBetween(authCode, xmlDataStart, xmlDataEnd)
                + xmlDataEnd;

        log.debug("sigData: " + sigData);

        boolean valid = false;
        try {
            // Any SmartAgentException raised during validation counts as an invalid signature.
            valid = validateAuthCodeSignature(sigData, sacObj.getSignature(), cryptoPlugin);
        } catch (SmartAgentException e) {
            log.error(e.getMessage());
            return false;
        }

        log.debug("validateSpecificAuthorizationCodeSignature: valid: " + valid);

        return valid;
    }
    
    /**
     *  Hashes the data with SHA-256 and validates the signature over the hash.
     *  
     * @param data
     * @param signature
     * @param cryptoPlugin
     * @return true if the signature is valid
     * @throws SmartAgentException 
     */
    private boolean validateAuthCodeSignature(String data, String signature, ICrypto cryptoPlugin) throws SmartAgentException {        
        // The data is hashed to a lowercase hex SHA-256 string, and that hex text, not the raw
        // digest bytes, is what Utility.validateLongSignature checks against the signature.
        String hashedData = DigestUtils.sha256Hex(data);
        log.debug("dataBytes: " + DigestUtils.sha256Hex(data));
        return Utility.validateLongSignature(hashedData, signature, cryptoPlugin);
    }

    /**
     * Validates a specific authorization code (XML) for this device, including
     * the export keys signature if present, and stores it when valid.
     *
     * @param authCode
     * @return true if authCode is valid
     */
    public boolean validateSpecificAuthorizationCode(String authCode) {
        HashMap<String, String> addlData = new HashMap<String, String>();
        addlData.put("udi", eventLogManager.getUDI());

        // Universal codes are not XML, so they fail here with a failure event; generateReturnCode
        // relies on this before falling back to the universal check.
        SpecificAuthCode sacObj = parseSpecificAuthCode(authCode);
        if (sacObj == null) {
            eventLogManager.saveEventLog(SmartAgentEventLog.SAEVT_RESERVE_VALIDATION_FAIL, addlData,
                    smartAgentRequestHandler.getTenantContextId());
            log.error("XML parser error: authCode is not proper XML");
            return false;
        }

        // Replay guard: a code whose timestamp is older than that of the stored specific code is
        // refused; an equal timestamp passes, so the stored code itself can be validated again,
        // and a stored universal code does not parse, which skips the guard.
        String oldAuthCode = smartAgentRequestHandler.getTechSupportInfo().getTestInfo().getPlrAuthorizationCode();
        if(oldAuthCode != null && !oldAuthCode.isEmpty()) {
            SpecificAuthCode sacObjOld =parseSpecificAuthCode(oldAuthCode);
            if(sacObjOld != null && sacObj.getAuthorizationCode().getTimestamp() < sacObjOld.getAuthorizationCode().getTimestamp()) {
                eventLogManager.saveEventLog(SmartAgentEventLog.SAEVT_RESERVE_VALIDATION_FAIL, addlData,
                        smartAgentRequestHandler.getTenantContextId());
                log.error("Timestamp in the auth code is older than the installed one.");
                return false;
            }
        }

        // A specific code must carry a non-empty signature element before any signature work is
        // done.
        String sigStrDash = sacObj.getSignature();
        log.debug("sigStr with -: " + sigStrDash);

        if (sigStrDash == null || sigStrDash.length() == 0) {
            eventLogManager.saveEventLog(SmartAgentEventLog.SAEVT_RESERVE_VALIDATION_FAIL, addlData,
                    smartAgentRequestHandler.getTenantContextId());
            log.debug("signature is null or empty");
            return false;
        }

        String sigStr = sigStrDash.replaceAll("-", "");

        boolean valid = false;

        // This is license type with export restriction
        boolean validExportTrue = validateSpecificAuthorizationCodeSignature(authCode, true);
        log.debug("validExportTrue: " + validExportTrue);
        
        // The full signature check runs twice, each time parsing the XML and checking the version
        // again, once per export marker; a match with export:true wins when deciding
        // allowRestricted.
        boolean validExportFalse = validateSpecificAuthorizationCodeSignature(authCode, false);
        log.debug("validExportFalse: " + validExportFalse);

        
        if (validExportTrue || validExportFalse) {
            valid = true;
            if (validExportTrue) {
                smartAgentRequestHandler.getTechSupportInfo().getTestInfo().setAllowRestricted(true);
            } else {
                smartAgentRequestHandler.getTechSupportInfo().getTestInfo().setAllowRestricted(false);
            }
        }
        
        // still need to validate the export keys signature (to make sure the list is untampered)   
        if (sacObj.getExportSignature() != null && sacObj.getExportKeys() != null) {
            // Export keys carry a separate signature over the raw text between the first
            // exportKeys tags, with no UDI or sequence prefix; it is checked only when both the
            // export signature and the key list are present.
            String xmlExportKeyStart = "<exportKeys>";
            String xmlExportKeyEnd = "</exportKeys>";

            String expSignData = xmlExportKeyStart + StringUtils.substringBetween(authCode, xmlExportKeyStart, xmlExportKeyEnd)
                    + xmlExportKeyEnd;
            log.debug("expSignData: " + expSignData);

            try {
                // Because of the short-circuit, the export signature is not evaluated at all once
                // the main signature has already failed, and a failure here makes the whole code
                // invalid.
                valid = valid && validateAuthCodeSignature(expSignData, sacObj.getExportSignature(), cryptoPlugin);
            } catch (SmartAgentException e) {
                log.error(e.getMessage());
                return false;
            }
        }

        log.debug("Authorization code is valid? " + valid);

        // As on the universal path, only a valid code is stored and persisted, and any failure
        // writes a validation-failure event.
        if (valid) {
            smartAgentRequestHandler.getTechSupportInfo().getTestInfo().setPlrAuthorizationCode(authCode);
            smartAgentRequestHandler.persistAgentInfo(smartAgentRequestHandler.getTechSupportInfo().getTestInfo());
        } else {
            eventLogManager.saveEventLog(SmartAgentEventLog.SAEVT_RESERVE_VALIDATION_FAIL, addlData,
                    smartAgentRequestHandler.getTenantContextId());
        }
        return valid;
    }

    /**
     * The Confirmation Code is an MD5 hash calculated on the UDI string,
     * sequence, and the version, encoded piid and timestamp fields in the
     * authorization code. The last 8 characters of the hex hash are used.
     * 
     * @param authCode
     * @return confirmation code, or null if the auth code can't be parsed
     */
    public String generateConfirmationCode(String authCode) {
        log.debug("authCode: " + authCode);

        // Null or empty input yields null and stores nothing.
        if (authCode == null || authCode.isEmpty()) {
            log.debug("XML parser error: authCode is empty");
            return null;
        } else if (authCode == null || authCode.isEmpty()) {
            log.debug("XML parser error: authCode is not proper XML");
            return null;
        }

        SpecificAuthCode sacObj = parseSpecificAuthCode(authCode);
        if (sacObj == null) {
            log.error("XML parser error: authCode is not proper XML");
            return null;
        }

        // Hashed data: UDI string, stored sequence, the version element exactly as received, the
        // piid encoded with encodeUUID and the timestamp appended as decimal text.
        String dataStr = getUDIString() + getSequenceString() + sacObj.getAuthorizationCode().getVersion()
                + encodeUUID(sacObj.getAuthorizationCode().getPiid())
                + sacObj.getAuthorizationCode().getTimestamp();
        log.debug("ConfirmationCode data string before hash: " + dataStr);
        // An MD5 hex string has 32 lowercase characters, so the last eight are kept, e.g. a digest
        // ending in 9a0b1c2d gives 9a0b1c2d; it is stored in test info and persisted before being
        // returned.
        String hashStr = DigestUtils.md5Hex(dataStr);
        log.debug("ConfirmationCode hash before truncate: " + hashStr);

        if (hashStr.length() <= 8) {
            smartAgentRequestHandler.getTechSupportInfo().getTestInfo().setConfirmationCode(hashStr);
            smartAgentRequestHandler.persistAgentInfo(smartAgentRequestHandler.getTechSupportInfo().getTestInfo());
            return hashStr;
        } else {
            smartAgentRequestHandler.getTechSupportInfo().getTestInfo()
                    .setConfirmationCode(hashStr.substring(hashStr.length() - 8));
            smartAgentRequestHandler.persistAgentInfo(smartAgentRequestHandler.getTechSupportInfo().getTestInfo());
            return hashStr.substring(hashStr.length() - 8);
        }
    }

    /**
     * Return code for the stored authorization code
     * 
     * @return return code
     */
    public String generateReturnCode() {
        // Works from the stored authorization code; when none is stored the overload below returns
        // null.
        log.debug("generateReturnCode: use stored auth code");
        return generateReturnCode(smartAgentRequestHandler.getTechSupportInfo().getTestInfo().getPlrAuthorizationCode());
    }

    /**
     * Generates a specific or universal return code, depending on which kind
     * of authorization code validates.
     * 
     * @param authCode
     * @return return code, or null if the auth code is not valid
     */
    public String generateReturnCode(String authCode) {
        // The specific check is tried first and the universal one only when it fails; a successful
        // check stores and persists the code again and resets allowRestricted, and both checks
        // read the stored sequence, so the return code has to be made before a new request code
        // advances it.
        log.debug("generateUniversalCode: auth code: " + authCode);
        if (authCode == null) {
            return null;
        }

        boolean validspecificAuthCode = validateSpecificAuthorizationCode(authCode);
        log.debug("validSpecificAuthCode: " + validspecificAuthCode);

        if (validspecificAuthCode) {
            return generateSpecifiReturnCode(authCode);
        } else {
            boolean validUniversalAuthCode = validateUniversalAuthorizationCode(authCode);
            log.debug("validUniversalAuthCode: " + validUniversalAuthCode);
            if (validUniversalAuthCode) {
                return generateUniversalReturnCode(authCode);
            }

        }
        return null;
    }

    /**
     * Universal return code for the stored authorization code.
     * 1. Input = previously received auth code. 2. Create version string (same
     * string as in auth code) 3. Create piid field (same string as in auth
     * code) 4. Sign on UDI string + version string + piid. Use HMAC.
     * 5. Concatenate all. Done.
     * 
     * @return return code
     */
    public String generateUniversalReturnCode() {
        // Unlike generateReturnCode, this path does not validate the stored code before deriving a
        // return code from it.
        log.debug("generateUniversalReturnCode: use stored auth code");
        return generateUniversalReturnCode(smartAgentRequestHandler.getTechSupportInfo().getTestInfo()
                .getPlrAuthorizationCode());
    }

    /**
     * Performs no validation of its own and reads the fields by position as
     * validateUniversalAuthorizationCode does, so input shorter than six characters makes
     * substring throw.
     */
    public String generateUniversalReturnCode(String authorizationCode) {
        log.debug("Authorization Code: " + authorizationCode);
        if (authorizationCode == null) { 
            return null;
        }

        String verStr = authorizationCode.substring(0, 1);

        log.debug("PIID in Authorization Code: " + getAuthCodePIIDString(authorizationCode));

        // The sequence is not part of this signed data; only the UDI string, the version
        // re-encoded from the code and the code's four piid characters are signed.
        String sigData = getUDIString() + getVersionString(verStr) + getAuthCodePIIDString(authorizationCode);

        log.debug("Signature will be calculated on the following: " + sigData);

        String sig = Utility.calculateHMAC(sigData, cryptoPlugin);

        log.debug("Signature: " + sig);

        // The return code is version, piid and HMAC joined, then split into groups for reading.
        String preDashStr = getVersionString(verStr) + getAuthCodePIIDString(authorizationCode) + sig;
        log.debug("PLR UniversalReturnCode before adding dash: " + preDashStr);

        StringBuilder sb = new StringBuilder();
        // A dash goes before every sixth character after the first, e.g. ABCDEFGHIJKLM becomes
        // ABCDEF-GHIJKL-M.
        for (int i = 0; i < preDashStr.length(); i++) {
            if (i > 0 && i % 6 == 0) {
                sb.append("-");
            }
            sb.append(preDashStr.charAt(i));
        }

        String finalStr = sb.toString();

        log.debug("PLR UniversalReturnCode: " + finalStr);

        // update testInfo
        smartAgentRequestHandler.getTechSupportInfo().getTestInfo().setPlrReturnCode(finalStr);
        // The return code is kept in test info and persisted before it is handed back.
        smartAgentRequestHandler.persistAgentInfo(smartAgentRequestHandler.getTechSupportInfo().getTestInfo());

        return finalStr;
    }

    /**
     * Generates the return code for a specific authorization code.
     * 1. Input = previously received specific auth code. 2. Create current version string
     * 3. Encode the piid of the auth code
     * 4. Sign on UDI string + version string + piid. Use HMAC.
     * 5. Concatenate all and clear the reservation state of its entitlements.
     * 
     * @param authorizationCode
     * @return return code, or null if the auth code can't be parsed
     */
    public String generateSpecifiReturnCode(String authorizationCode) {
        log.debug("Authorization Code: " + authorizationCode);

        // Parsing failure returns null before any stored state or entitlement is touched.
        SpecificAuthCode sac = parseSpecificAuthCode(authorizationCode);
        if (sac == null) {
            return null;
        }
        log.debug("PIID in Authorization Code: " + sac.getAuthorizationCode().getPiid());

        // The piid is encoded with encodeUUID, the same form used in the confirmation code.
        String piid = encodeUUID(sac.getAuthorizationCode().getPiid());
        log.debug("new PIID : " + piid);

        // The version comes from the current constant, not from the version element of the XML.
        String sigData = getUDIString() + getVersionString() + piid;

        log.debug("Signature will be calculated on the following: " + sigData);

        String sig = Utility.calculateHMAC(sigData, cryptoPlugin);

        log.debug("Signature: " + sig);

        String preDashStr = getVersionString() + piid + sig;
        log.debug("PLR SpecifiReturnCode return code before adding dash: " + preDashStr);

        // Same grouping as the universal return code: a dash before every sixth character.
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < preDashStr.length(); i++) {
            if (i > 0 && i % 6 == 0) {
                sb.append("-");
            }
            sb.append(preDashStr.charAt(i));
        }

        String finalStr = sb.toString();

        log.debug("PLR SpecifiReturnCode: " + finalStr);

        // update testInfo
        smartAgentRequestHandler.getTechSupportInfo().getTestInfo().setPlrReturnCode(finalStr);
        smartAgentRequestHandler.persistAgentInfo(smartAgentRequestHandler.getTechSupportInfo().getTestInfo());
        
        // Update smart agent with removed SLR licenses
        SpecificAuthCode sacObj = parseSpecificAuthCode(authorizationCode);
        // The code is parsed again here to walk its reserved entitlements.
        SpecificAuthCode.EntitlementArray entitlementArray = sacObj.getAuthorizationCode().getEntitlements();
        SpecificAuthCode.Entitlement[] sacEntList = entitlementArray.getEntitlement();

        // clear the SLR state of the reserved entitlements
        if (sacEntList != null) {
            // Each reserved tag found in the handler's entitlement list loses its installed flag
            // and its term list; tags with no matching entitlement are skipped.
            for (SpecificAuthCode.Entitlement sacEnt : sacEntList) {
                Entitlement ent = Utility.getEntitlementByName(sacEnt.getTag(),
                        smartAgentRequestHandler.getEntitlementList());

                if (ent != null) {
                    ent.setSLRInstalled(false);
                    if(ent.getSLRTermInfoList() != null) {
                        ent.getSLRTermInfoList().clear();
                    }
                }
            }
        }
        
        // update export restricted info
        if (sac != null && sac.getExportKeys() != null && sac.getExportKeys().getKey() != null) {
            // Each export key's text before its first colon is a UUID, mapped to an entitlement
            // tag and then to a feature name through the export control manager.
            for (String expKey : sac.getExportKeys().getKey()) {
                String[] expKeyField = expKey.split(":");
                String expTagUuid = expKeyField[0];
                
                String entitlementTag =  smartAgentRequestHandler.getExportControlManager().getEntitlementTagForUuid(expTagUuid);
                    
                String featureName = smartAgentRequestHandler.getExportControlManager().getFeatureForEntitlementTag(entitlementTag);
                Entitlement ent = Utility.getEntitlementByName(entitlementTag,
                        smartAgentRequestHandler.getEntitlementList());

                // When the tag is not in the regular entitlement list, the feature entitlement
                // list is searched next.
                ent = (ent == null ? Utility.getEntitlementByName(entitlementTag,
                        smartAgentRequestHandler.getFeatureEntitlementList()): ent);

                if (ent != null) {
                    // Only entitlements that were RESTRICTED_ALLOWED are downgraded to
                    // RESTRICTED_NOTALLOWED; those with a requested count above zero also become
                    // NotAuthorized, and a syslog names the feature.
                    if(TechSupportInfo.ExportStatus.RESTRICTED_ALLOWED.equals(ent.getExportStatus())) {
                        ent.setExportStatus(TechSupportInfo.ExportStatus.RESTRICTED_NOTALLOWED);
                        if(ent.getRequestedCount() > 0) {
                            ent.setEnforceMode(Entitlement.EntitlementEnforceMode.NotAuthorized);
                        }
                        smartAgentRequestHandler.sendSyslog(SyslogCode.EXPORT_CONTROLLED, SmartAgentStatusCode.ExportControlNotAllowed.getParameterizedMessage(featureName));
                    }
                    ent.setSLRInstalled(false);
                    if(ent.getSLRTermInfoList() != null) {
                        ent.getSLRTermInfoList().clear();
                    }
                }

                // The feature is removed from the authorized-features map under this device's UDI
                // key even when no matching entitlement was found.
                smartAgentRequestHandler.getTechSupportInfo().getTestInfo()
                        .removeValueFromMapSet(featureName,
                                smartAgentRequestHandler.getPdImpl().getUDI().convertToKeyString(),
                                smartAgentRequestHandler.getTechSupportInfo().getTestInfo().getFeaturesAuthorizedMap());
                
            }
            
            // Entitlement lists are written to the data store only for multi-tenant agents that
            // have a data store plugin; a failure is logged and reported by syslog, but the return
            // code is still returned.
            if (smartAgentRequestHandler.isMultiTenantAgent() && dsManager.getDSPlugin() != null) {
                try {
                    dsManager.saveEntitlementInfo(smartAgentRequestHandler.getEntitlementList(), tenantContextId);
                    dsManager.saveEntitlementInfo(smartAgentRequestHandler.getFeatureEntitlementList(), tenantContextId);
                } catch (Exception e1) {
                    log.error("Error: saveEntitlementInfo :" + e1.getMessage());
                    smartAgentRequestHandler.sendSyslog(SyslogCode.DB_OPERATION_FAILURE, e1.getMessage());
                }
            }
        }

        return finalStr;
    }

    /**
     * Convert PLR_VERSION to a Base58 encoded string
     * 
     * @return encoded version
     */
    public String getVersionString() {
        // The constant is narrowed to a single byte and that one byte is Base58-encoded.
        byte[] inByte = {(byte)Constants.PLR_VERSION};
        String versionStr = Base58.doEncode(inByte);
        log.debug("version " + Constants.PLR_VERSION + " encoded to " + versionStr);

        return versionStr;
    }

    /**
     * Decode the given Base58 version string and re-encode its first byte
     * 
     * @return encoded version
     */
    public String getVersionString(String plrVersion) {
        // Only the first decoded byte is re-encoded, so a version taken from a received code is
        // brought to the same one-byte form getVersionString() produces.
        byte[] inByte = Base58.doDecode(plrVersion);
        String versionStr = Base58.doEncode(inByte[0]);
        log.debug("version " + inByte[0] + " encoded to " + versionStr);

        return versionStr;
    }

    /**
     * Convert the PLR sequence to a Base58 encoded string
     * 
     * @return encoded sequence
     */
    public String getSequenceString() {
        // Reads the sequence stored by generateUniversalRequestCode, narrowed to a byte.
        byte sequence = (byte) smartAgentRequestHandler.getTechSupportInfo().getTestInfo().getPlrSequence();
        byte[] inByte = { sequence };
        String seqStr = Base58.doEncode(inByte);
        log.debug("sequence " + sequence + " encoded to " + seqStr);

        return seqStr;
    }

    /**
     * The UDI comes from the platform plugin and is formatted by Utility.getUDIString.
     */
    public String getUDIString() {
        UDI udi = pdPlugin.getUDI();
        return Utility.getUDIString(udi);
    }

    public String getSoftwareIDTagString(String swID) {
        // The piid part is the text after the last underscore, or the whole ID when there is none,
        // since lastIndexOf returns -1 and substring(0) keeps everything, e.g. abc_def_XYZ gives
        // XYZ.
        int start = swID.lastIndexOf("_");
        if (start < 0) {
            start = -1;
        }
        String piidStr = swID.substring(start + 1);
        log.debug("SoftwareIDTag PIID part: " + piidStr);

        byte[] md5bytes = DigestUtils.md5(piidStr);

        List<Byte> byteList = new ArrayList<Byte>();
        // From the 16-byte MD5, the pairs starting at offsets 0, 6 and 12 are kept, i.e. bytes 0,
        // 1, 6, 7, 12 and 13, giving six bytes for Base58.encodeForPLR.
        for (int p = 0; p < md5bytes.length; p = p + 6) {
            byteList.add(md5bytes[p]);
            byteList.add(md5bytes[p + 1]);
        }
        byte[] inBytes = ArrayUtils.toPrimitive(byteList.toArray(new Byte[0]));

        String encoded = Base58.encodeForPLR(inBytes);

        log.debug("softwareIDTag PIID base58 encoded: " + encoded);

        return encoded;
    }

    /**
     * Returns characters 2 to 5, four in all; input shorter than six characters makes substring
     * throw.
     */
    public String getAuthCodePIIDString(String authCode) {
        return authCode.substring(2, 6);
    }

    /**
     * Increment the sequence, wrapping around to 1 after 57
     * 
     * @param seq
     * @return incremented sequence; or 1 if sequence is already at it max
     */
    byte incrementSequence(byte seq) {
        // Keeps the sequence within 1..57: 56 becomes 57 and 57 or more becomes 1.
        if (seq >= 57) {
            return 1;
        } else {
            return (byte) (seq + 1);
        }
    }

    /**
     * Encodes a UUID for use in PLR codes.
     * 
     * @param uuidStr
     * @return encoded UUID
     */
    static String encodeUUID(String uuidStr) {
        // Delegates to Utility.encodeUUID so the confirmation code and the specific return code
        // encode the piid the same way.
        return Utility.encodeUUID(uuidStr);
    }

    SpecificAuthCode parseSpecificAuthCode(File xmlFile) {
        try {
            // Reads the file with the platform default charset; a read error is logged and yields
            // null.
            String xmlStr = FileUtils.readFileToString(xmlFile);
            return parseSpecificAuthCode(xmlStr);
        } catch (IOException e) {
            log.error("convertAuthCodeXMLToObj exception: " + e.getMessage());
            return null;
        }
    }

    public SpecificAuthCode parseSpecificAuthCode(String xml) {
        try {
            // A new JAXB context is built on each call; invalid XML, including any universal code,
            // ends in JAXBException, which is logged and returned as null.
            JAXBContext jaxbContext = JAXBContext.newInstance(SpecificAuthCode.class);

            Unmarshaller jaxbUnmarshaller = jaxbContext.createUnmarshaller();
            InputSource ins = new InputSource(new StringReader(xml));
            SpecificAuthCode authXML = (SpecificAuthCode) jaxbUnmarshaller.unmarshal(ins);
            log.debug(authXML.toString());
            return authXML;
        } catch (JAXBException e) {
            log.error("convertAuthCodeXMLToObj exception: " + e.getMessage());
            return null;
        }
    }

    /**
     * The pretty flag turns formatted output on or off; os.toString decodes the bytes with the
     * platform default charset, and a marshalling error yields null.
     */
    public String convertSpecificAuthCodeToXML(SpecificAuthCode auth, boolean pretty) {
        try {
            JAXBContext jaxbContext = JAXBContext.newInstance(SpecificAuthCode.class);
            Marshaller jaxbMarshaller = jaxbContext.createMarshaller();
            jaxbMarshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, pretty);
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            jaxbMarshaller.marshal(auth, os);
            return os.toString();
        } catch (JAXBException e) {
            log.error("convertAuthCodeObjToXML exception: " + e.getMessage());
            return null;
        }
    }

    String normalizeSpecificAuthCodeXML(String original) {
        // Parses and re-marshals without formatting, giving one canonical text for equal content;
        // this text can differ from the raw text that the signatures cover, and unparsable input
        // yields null.
        SpecificAuthCode sacObj = parseSpecificAuthCode(original);
        if (sacObj == null) {
            return null;
        }
        String result = convertSpecificAuthCodeToXML(sacObj, false);

        return result;
    }
}
