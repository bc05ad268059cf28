/*
 * Static helpers for an agent: JSON and YAML conversion, loading and saving a TestInfo state
 * object, AES text encryption, HMAC and ECDSA signature checks, UDI string building and hostname
 * privacy checks. TestInfo is kept in two places: a YAML file, written through a temp file and an
 * atomic move, and two keystore entries whose values override the file's values on load.
 * loadTestInfo and saveTestInfo are static synchronized, so they hold the class lock and cannot
 * overlap. The HMAC helpers get their key by passing an embedded constant and the plugin's root
 * certificate text to decrypt. validateLongSignature picks an embedded signer certificate by the
 * same production flag.
 */
package com.cisco.nesla.agent.impl.common;

import com.cisco.nesla.agent.Entitlement;
import com.cisco.nesla.agent.SmartAgentCertificate;
import com.cisco.nesla.agent.SmartAgentException;
import com.cisco.nesla.agent.SmartAgentStatusCode;
import com.cisco.nesla.agent.TestInfo;
import com.cisco.nesla.agent.UDI;
import com.cisco.nesla.agent.impl.SmartAgentRequestHandler;
import com.cisco.nesla.agent.impl.manager.AgentKeyStoreManager;
import com.cisco.nesla.plugin.ICrypto;
import com.cisco.nesla.plugin.IPlatformIndependent;
import com.fasterxml.jackson.core.JsonGenerationException;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.PropertyNamingStrategy;
import com.fasterxml.jackson.dataformat.yaml.YAMLMapper;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.binary.Hex;
import org.apache.commons.io.output.ByteArrayOutputStream;
import org.bouncycastle.crypto.CipherOutputStream;
import org.bouncycastle.crypto.SymmetricSecretKey;
import org.bouncycastle.crypto.fips.FipsAES;
import org.bouncycastle.crypto.fips.FipsInputDecryptor;
import org.bouncycastle.crypto.fips.FipsOutputEncryptor;
import org.bouncycastle.crypto.fips.FipsSymmetricOperatorFactory;
import org.bouncycastle.util.encoders.Base64;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Utility {

    private static final Logger log = LoggerFactory.getLogger(Utility.class.getName());

    /**
     * Keystore aliases under which saveTestInfo stores the allow-restricted flag and the remaining
     * evaluation period, and from which loadTestInfo reads them back.
     */
    private static final String ALIAS_EXPORT_ALLOWED = "export-allowed";
    private static final String ALIAS_EVAL_REMAINING = "eval-remaining";

    /**
     * Standard JCA Mac algorithm names. SHA1 gives a 20-byte tag and SHA256 a 32-byte tag.
     */
    private static final String HMAC_SHA1_ALGORITHM = "HmacSHA1";
    private static final String HMAC_SHA256_ALGORITHM = "HmacSHA256";

    /**
     * Base64 ciphertext that getAES256key passes to decrypt, using the plugin's root certificate
     * text as the password. The decrypted value is itself Base64 and is decoded into HMAC key
     * bytes.
     */
    private static final String DEV_AES_OBFS = "UczAxUxGLfD+67sM1EiOpU9BS+/wu5Pw9JZFNOTNo2UtTKruX"
		    + "WoeTkb6k1XrwiMp";
    private static final String PROD_AES_OBFS = "HVS1ojRJOtkn0Cd0AMaDyG3Zn/zlyX/B3jkeTQpP1YtBJKde"
		    + "12FSp5br9D5YQr8f";

    /**
     * Base64 certificate text that validateLongSignature parses through the crypto plugin when
     * isProdRootCertUsed is true. The public key of the parsed certificate verifies signatures.
     */
    private static final String PROD_PLR_AUTH_SIGNER_CERT = "MIICujCCAaKgAwIBAgIDD0JCMA0GCSqG"
		    + "SIb3DQEBCwUAMDIxDjAMBgNVBAoTBUNpc2NvMSAwHgYDVQQDExdDaXNjbyBMaWNlbnNpbmcgUm9vdCBDQT"
		    + "AeFw0xNTEwMDkyMDA2MDJaFw0zODA1MzAxOTQ4NDZaMCUxDjAMBgNVBAoTBUNpc2NvMRMwEQYDVQQDEwpQT"
		    + "FIgU2lnbmVyMFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAEIWZtrNv7WfbMURMVTaiTwudkQxwA2meHkdNX"
		    + "sKS3zSu7Qj8GCLuKe28J8j3Q+ANuKRBdDMlrMg5boj5xSZdWMKOBsDCBrTAOBgNVHQ8BAf8EBAMCBsAwDAY"
		    + "DVR0TAQH/BAIwADBNBggrBgEFBQcBAQRBMD8wPQYIKwYBBQUHMAKGMWh0dHA6Ly93d3cuY2lzY28uY29tL3Nl"
		    + "Y3VyaXR5L3BraS9jZXJ0cy9jbHJjYS5jZXIwHwYDVR0jBBgwFoAUSdyFSz0x5Rs+ahdgavMzPTtMc+gwHQYD"
		    + "VR0OBBYEFCX988UpsoUPmeSw14y2kO40f6i9MA0GCSqGSIb3DQEBCwUAA4IBAQBIJXqaKNlvLOWD5TGFuOWN"
		    + "ixaa6UzXIq5KZgk3enIXLTNrKfj7pSpO9tHFqg+b2Gct/qT6OXjPQZDkS172QmC74IHuOFANxmYgWxOXEF8D"
		    + "faaHZK1iXlCj0qLEzLnlORm67xN878rOL8YODqJxffBL1iItBEqLJwy1t212Wa4aaw0DoWRa9qO8JQR8l/oS"
		    + "3maX2DL0VKxEqZg0L1g7gj+jpVLOVzGKNcl7O/sic+TBVHKSoVkB+2q5DbQS+Yuj4Itd06BXmfN2ywNhRAvN"
		    + "wW2MDSxKqFxn5fcMIGYWLntf6P7yy6ZAR9cUiEk0O0MnEL/LfVitfYUEFgGRTsMZsXQM";
    /**
     * Certificate used in place of the production one when isProdRootCertUsed is false.
     */
    private static final String DEV_PLR_AUTH_SIGNER_CERT = "MIIBjzCCATSgAwIBAgIBAjAKBggqhkjOPQQ"
		    + "DAjAwMR4wHAYDVQQDExVVbml2ZXJzYWwgUmVzZXJ2YXRpb24xDjAMBgNVBAoTBUNpc2NvMB4XDTE1MDcyNz"
		    + "E4MjEyMVoXDTM1MDcyNzE4MjEyMVowMDEeMBwGA1UEAxMVVW5pdmVyc2FsIFJlc2VydmF0aW9uMQ4wDAYDVQ"
		    + "QKEwVDaXNjbzBZMBMGByqGSM49AgEGCCqGSM49AwEHA0IABK+l86+1lSgYiSw4/gP5Wntm0wi9HVkIs6yL"
		    + "Hncm1gceUH8RXUq309yY7zwsp4Xa03mDkpOTMMFztEXkGVigRASjPzA9MA4GA1UdDwEB/wQEAwIHgDAMBg"
		    + "NVHRMBAf8EAjAAMB0GA1UdDgQWBBTrAi+FL712APMha3RGjVRFHEEELzAKBggqhkjOPQQDAgNJADBGAiEA4t"
		    + "ZfUWmqaRGwlrvffLQuECqWugH0A7z0250OaENlc8YCIQDZ3xi/FMrfkxNjAiBtLeN5kob6kuDboEeloyncx+"
		    + "F4nA==";

    /**
     * Reads the string as epoch milliseconds, so "0" gives the epoch itself. A non-numeric string
     * throws NumberFormatException to the caller.
     */
    static Date convertToDate(String str) {
	long ms = Long.parseLong(str);
	return new Date(ms);
    }

    /**
     * Any Jackson failure, whether bad syntax or a type mismatch, is rethrown as
     * ErrorInvalidResponse with the original message. Callers therefore see one status code for
     * every malformed payload.
     */
    public static Object convertStrToJavaObj(String strJson, Class<?> classType)
		    throws SmartAgentException {
	try {
	    ObjectMapper mapper = new ObjectMapper();
	    Object obj = mapper.readValue(strJson, classType);
	    return obj;
	} catch (Exception e) {
	    /* catching any exception of json conversion */
	    log.error("convertStrToJavaObj exception: " + e.getMessage());
	    throw new SmartAgentException(SmartAgentStatusCode.ErrorInvalidResponse,
			    e.getMessage());
	}
    }

    /**
     * Returns an empty string instead of throwing when serialization fails, so an empty result is
     * the only sign of failure.
     */
    public static String convertObjToJsonStr(Object obj) {
	try {
	    ObjectMapper mapper = new ObjectMapper();
	    String respData = mapper.writeValueAsString(obj);
	    return respData;
	} catch (Exception e) {
	    /* catching any exception of json conversion */
	    log.error("convertObjToJsonStr got exc=", e);
	    return "";
	}
    }

    /**
     * Linear scan that returns the first entry whose tag equals the name, or null when none match
     * or the list is empty.
     */
    public static Entitlement getEntitlementByName(String name, List<Entitlement> entList) {
	for (Entitlement ent : entList) {
	    if (ent.getEntitlementTag().equals(name))
		return ent;
	}
	return null;
    }

    /**
     * Loads into a fresh object and then copies its bean properties onto the caller's instance, so
     * references already held to testInfo see the new values. If loading fails, the fresh object
     * holds defaults, and those defaults are copied over.
     */
    public static void loadTestInfo(String filename, SmartAgentRequestHandler smartAgentRequestHandler,
		    TestInfo testInfo, AgentKeyStoreManager keyStoreManager, String password) {
	// load the information from file
	TestInfo newObj = loadTestInfo(filename, smartAgentRequestHandler, keyStoreManager, password);

	try {
	    BeanUtils.copyProperties(testInfo, newObj);
	} catch (IllegalAccessException e) {
	    log.error("failed to copy TestInfo. " + e.getMessage());
	} catch (InvocationTargetException e) {
	    log.error("failed to copy TestInfo. " + e.getMessage());
	}
    }

    /**
     * Never returns null. Any read or parse failure is logged at debug level and replaced by a
     * default TestInfo bound to the handler. Keystore values are applied after the file is read,
     * so the keystore wins for the evaluation period and the allow-restricted flag.
     */
    public static synchronized TestInfo loadTestInfo(String filename,
		    SmartAgentRequestHandler smartAgentRequestHandler, AgentKeyStoreManager keyStoreManager,
		    String keyPassword) {

	TestInfo testInfo;
	try {
	    testInfo = loadTestInfoFromFile(filename);
	    testInfo.setSmartAgentRequestHandler(smartAgentRequestHandler);
	    log.debug("loadTestInfo currentState in testInfo: " + testInfo.getCurrentState());
	    loadEvalPeriod(keyStoreManager, keyPassword, testInfo);
	    loadAllowRestricted(keyStoreManager, keyPassword, testInfo);
	    log.debug("loadTestInfo successful: " + testInfo);
	    return testInfo;
	} catch (JsonParseException e) {
	    log.debug("parse agent info file error: " + e.getMessage());
	} catch (JsonMappingException e) {
	    log.debug("parse agent info file error: " + e.getMessage());
	} catch (FileNotFoundException e) {
	    log.debug("file not found: " + filename);
	} catch (IOException e) {
	    log.debug("parse agent info file error: " + e.getMessage());
	}
	testInfo = new TestInfo(smartAgentRequestHandler);
	return testInfo;
    }

    /**
     * Property names map from camelCase to snake_case, so currentState is read from the key
     * current_state. Keys that match no property are skipped instead of failing the whole load.
     */
    public static TestInfo loadTestInfoFromFile(String filename)
		    throws JsonParseException, JsonMappingException, IOException {
	YAMLMapper mapper = new YAMLMapper();
	mapper.setPropertyNamingStrategy(PropertyNamingStrategy.CAMEL_CASE_TO_LOWER_CASE_WITH_UNDERSCORES);
	mapper.disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
	return mapper.readValue(new FileInputStream(filename), TestInfo.class);
    }

    /**
     * When the keystore has no entry, the flag keeps whatever value came from the YAML file.
     */
    private static void loadAllowRestricted(AgentKeyStoreManager keyManager, String keyPassword, TestInfo testInfo) {
	String value = keyManager.read(ALIAS_EXPORT_ALLOWED, keyPassword);
	if (value != null) {
	    // Boolean parsing is lenient: only "true", ignoring case, gives true, and any other text
	    // gives false.
	    testInfo.setAllowRestricted(new Boolean(value));
	} else {
	    log.error("loadAllowRestricted failed - value: " + value);
	}
    }

    /**
     * When the keystore has no entry, the remaining evaluation period keeps the value read from
     * the file.
     */
    private static void loadEvalPeriod(AgentKeyStoreManager keyManager, String keyPassword, TestInfo testInfo) {
	String value = keyManager.read(ALIAS_EVAL_REMAINING, keyPassword);
	if (value != null) {
	    testInfo.setEvaluationPeriodRemaining(new Long(value));
	} else {
	    log.error("loadEvalPeriod failed - value: " + value);
	}
    }

    /**
     * Writes the YAML to filename.tmp and then moves it over the target. The target is replaced
     * only after the write and close succeed, so a failure leaves the previous file in place and
     * may leave the .tmp file behind. The keystore entries are saved before the move, so they can
     * be updated even when the move fails.
     */
    public static synchronized void saveTestInfo(String filename, TestInfo testInfo, AgentKeyStoreManager keyStoreManager,
		    String keyPassword) {
	FileOutputStream fos = null;
	String tempFilename = filename + ".tmp";
	File outFile = new File(tempFilename);
	try {
	    fos = new FileOutputStream(outFile);
	} catch (FileNotFoundException e) {
	    log.error("unable to open/create file: " + tempFilename);
	    log.debug(e.getMessage());
	}
	// A failed open leaves fos null, so the method returns without writing the keystore or
	// touching the target file.
	if (fos == null) {
	    log.error("unable to open/create file: " + tempFilename);
	    return;
	}
	/*
	 * using yaml mapper
	 */
	YAMLMapper mapper = new YAMLMapper();
	// Uses the same naming strategy as loadTestInfoFromFile so that saved files read back with
	// matching keys.
	mapper.setPropertyNamingStrategy(PropertyNamingStrategy.CAMEL_CASE_TO_LOWER_CASE_WITH_UNDERSCORES);
	log.debug("testInfo in saveTestInfo" + testInfo.toString());
	try {
	    mapper.writeValue(fos, testInfo);
	    keyStoreManager.save(ALIAS_EVAL_REMAINING, String.valueOf(testInfo.getEvaluationPeriodRemaining()), keyPassword);
	    keyStoreManager.save(ALIAS_EXPORT_ALLOWED, String.valueOf(testInfo.isAllowRestricted()), keyPassword);
	    // The stream is closed before the move so that all bytes are flushed and the file is
	    // released before it is renamed.
	    fos.close();
	    safeMoveFile(tempFilename, filename);
	    log.debug("save agent info successful");
	} catch (JsonGenerationException e) {
	    log.error("unable to save agent information to file: " + filename);
	    log.debug(e.getMessage());
	} catch (JsonMappingException e) {
	    log.error("unable to save agent information to file: " + filename);
	    log.debug(e.getMessage());
	} catch (IOException e) {
	    log.error("unable to save agent information to file: " + filename);
	    log.debug(e.getMessage());
	} catch (Exception e) {
	    /* catching any exception of json conversion */
	    log.error("unable to save agent information to file: " + filename);
	    log.debug(e.getMessage());
	}
    }

    /**
     * The key is the SHA-256 digest of the password text, which is 32 bytes and so gives AES-256
     * in CBC mode with PKCS7 padding. The input is Base64 text produced by encrypt with the same
     * password. Both methods convert text with the platform default charset, so a round trip
     * expects the same charset on both sides.
     */
    public static String decrypt(String cryptString, String keyString) throws Exception {

	MessageDigest digest = MessageDigest.getInstance("SHA-256");
	byte[] hash = digest.digest(keyString.getBytes());
	SymmetricSecretKey key = new SymmetricSecretKey(FipsAES.CBCwithPKCS7, hash);

	// Decryption
	FipsSymmetricOperatorFactory<FipsAES.Parameters> fipsSymmetricFactory = new FipsAES.OperatorFactory();
	FipsInputDecryptor<FipsAES.Parameters> inputDecryptor = fipsSymmetricFactory.createInputDecryptor(key,
			FipsAES.CBCwithPKCS7);

	byte[] out = Base64.decode(cryptString);

	ByteArrayOutputStream bOut = new org.apache.commons.io.output.ByteArrayOutputStream();
	InputStream encIn = inputDecryptor.getDecryptingStream(new ByteArrayInputStream(out));
	int ch;
	// Reads one byte at a time until the decrypting stream signals end of stream. Padding is
	// removed by the stream, so only plaintext bytes reach bOut.
	while ((ch = encIn.read()) >= 0) {
	    bOut.write(ch);
	}
	byte[] decryptedBytes = bOut.toByteArray();
	bOut.close();

	// drop any NUL characters from the decrypted text
	StringBuffer result = new StringBuffer();
	String decodedString = new String(decryptedBytes);
	for (int i = 0; i < decodedString.length(); i++) {
	    char c = decodedString.charAt(i);
	    if (c != 0)
		result.append(c);
	}
	return result.toString();
    }

    /**
     * Mirrors decrypt: it uses the same SHA-256 key derivation and cipher mode and returns the
     * ciphertext as Base64 text.
     */
    public static String encrypt(String textString, String keyString) throws Exception {
	MessageDigest digest = MessageDigest.getInstance("SHA-256");
	byte[] hash = digest.digest(keyString.getBytes());

	SymmetricSecretKey key = new SymmetricSecretKey(FipsAES.CBCwithPKCS7, hash);
	FipsSymmetricOperatorFactory<FipsAES.Parameters> fipsSymmetricFactory = new FipsAES.OperatorFactory();

	FipsOutputEncryptor<FipsAES.Parameters> outputEncryptor = fipsSymmetricFactory.createOutputEncryptor(key,
			FipsAES.CBCwithPKCS7);

	ByteArrayOutputStream bOut = new ByteArrayOutputStream();
	CipherOutputStream encOut = outputEncryptor.getEncryptingStream(bOut);

	encOut.update(textString.getBytes());
	// Closing the cipher stream writes the final padded block. Reading bOut before this call would
	// return incomplete ciphertext.
	encOut.close();

	byte[] out = bOut.toByteArray();
	String encoded = new String(Base64.encode(out));
	return encoded;
    }

    /**
     * Retries the atomic move after each IOException, sleeping 500 ms between attempts. The
     * counter starts at 10 and is checked before it is decremented, so there are up to 11
     * attempts, about 5 seconds of waiting, before the last exception is thrown. An interrupt
     * during the sleep is logged and the loop continues.
     */
    public static void safeMoveFile(String source, String destination)
		    throws IOException {
	boolean operationSucceeded = false;
	int numTriesRemaining = 10;

	do {
	    try {
		Files.move(Paths.get(source), Paths.get(destination),
				StandardCopyOption.ATOMIC_MOVE);
		operationSucceeded = true;
	    } catch (IOException e) {
		if (numTriesRemaining <= 0)
		    throw e;

		numTriesRemaining--;
		log.debug("couldn't move file, trying again");
		try {
		    Thread.sleep(500);
		} catch (InterruptedException ie) {
		    log.debug(ie.getMessage());
		}

	    }
	} while (!operationSucceeded);
    }

    /**
     * Formats with the default locale and time zone. A null date gives the four-letter text "null"
     * rather than a null reference.
     */
    public static String dateFormatter(Date date) {
	if (date != null) {
	    SimpleDateFormat f = new SimpleDateFormat("MMM d HH:mm:ss yyyy z");
	    return (f.format(date));
	} else
	    return "null";
    }

    /**
     * The pattern comes from the localized resource key smartagent_dateFormat, so the output
     * layout depends on the locale passed in.
     */
    public static String dateFormatter(Locale loc, Date date) {
	if (date != null) {
	    SimpleDateFormat f = new SimpleDateFormat(
			    I18nHandler.getInstance().getString(loc, "smartagent_dateFormat"));
	    return (f.format(date));
	} else
	    return "null";
    }

    /**
     * Unlike dateFormatter, this returns a real null when the pattern lookup or the formatting
     * throws.
     */
    public static String getStringFormOfDate(Locale loc, long dateValueInMillis) {
	String retValue = null;
	try {
	    Date d = new Date(dateValueInMillis);
	    SimpleDateFormat f = new SimpleDateFormat(
			    I18nHandler.getInstance().getString(loc, "smartagent_dateFormat"));
	    retValue = f.format(d);
	} catch (Exception e) {
	    retValue = null;
	}
	return retValue;
    }

    /**
     * Resets the registration, authorization, usage report and export fields in memory only. Dates
     * go to the epoch, flags to false and reasons to null, and the three maps are emptied in
     * place. The evaluation period and the request handler are left unchanged, and nothing is
     * saved until saveTestInfo is called.
     */
    public static void resetTestInfo(TestInfo testInfo) {

	testInfo.setRegistrationAttempt(false);
	testInfo.setRegistrationExpire(new Date(0));
	testInfo.setRegistrationFailed(false);
	testInfo.setRegistrationFailedReason(null);
	testInfo.setRegistrationInit(new Date(0));
	testInfo.setRegistrationLastRenew(new Date(0));
	testInfo.setRegistrationNextRenew(new Date(0));

	testInfo.setAuthorizationDeadline(new Date(0));
	testInfo.setAuthorizationExpiredAt(new Date(0));
	testInfo.setAuthorizationFailed(false);
	testInfo.setAuthorizationFailedReason(null);
	testInfo.setAuthorizationInit(new Date(0));
	testInfo.setAuthorizationLast(new Date(0));
	testInfo.setAuthorizationNext(new Date(0));

	testInfo.setOutOfComplianceStartAt(new Date(0));
	testInfo.setAllowRestricted(false);
	testInfo.setUtilityEnabled(false);

	testInfo.setCurrentRumReportID(0L);
	testInfo.setSendRumReportFailed(false);
	testInfo.setSendRumReportFailedReason(null);
	testInfo.setSendRumReportLast(new Date(0));
	testInfo.setSendRumReportNext(new Date(0));

	testInfo.setExportAuthRequestFailedReason(null);
	testInfo.setExportAuthRequestLast(new Date(0));
	testInfo.setExportAuthRequestNext(new Date(0));
	testInfo.setExportAuthRequestStatus(null);

	testInfo.setExportAuthReturnFailedReason(null);
	testInfo.setExportAuthReturnLast(new Date(0));
	testInfo.setExportAuthReturnNext(new Date(0));
	testInfo.setExportAuthReturnStatus(null);

	testInfo.getFeaturesAuthorizedMap().clear();

	testInfo.getReturnKeysInProcessMap().clear();

	testInfo.getPollParamMap().clear();
	testInfo.setVirtualAccountName(null);
	testInfo.setSmartAccountName(null);
	testInfo.setProductInstanceID(null);

    }

    /**
     * Returns null for null input, for text that UUID.fromString rejects, and for text that is not
     * valid hex once the dashes are removed. A canonical 36-character UUID loses its four dashes,
     * leaving 32 hex digits, which decode to 16 bytes before they are passed to
     * Base58.encodeForPLR.
     */
    public static String encodeUUID(String uuidStr) {
	if (uuidStr == null) {
	    return null;
	}
	UUID uuid = null;
	try {
	    uuid = UUID.fromString(uuidStr);
	} catch (Exception e) {
	    log.debug("failed to convert uuid string to UUID object");
	}
	if (uuid == null) {
	    return null;
	}

	String nodashStr = uuidStr.replaceAll("-", "");
	byte[] bytes = null;
	try {
	    bytes = Hex.decodeHex(nodashStr.toCharArray());
	} catch (DecoderException e) {
	    log.debug("failed to convert uuid string to bytes arrary: " + e.getMessage());
	}
	if (bytes == null) {
	    return null;
	}

	String encodedUUID = Base58.encodeForPLR(bytes);

	log.debug("encodedUUID: " + encodedUUID);
	return encodedUUID;
    }

    /**
     * Builds one of two forms. With only a PID and a serial number set, PID "A" and SN "1" give
     * "ZA:1". Otherwise fields are joined by commas in the fixed order P, S, V, R, U or Y, H, M.
     * For example, PID "A", SN "1" and VID "V2" give "PA,S1,VV2".
     */
    public static String getUDIString(UDI udi) {
	// if only PID and SN then just "Z"PID":"SN
	if ((udi.getPID() != null) && (udi.getSN() != null) && (udi.getHostIdentifier() == null)
			&& (udi.getMACAddress() == null) && (udi.getSUVI() == null) && (udi.getUUID() == null)
			&& (udi.getVID() == null)) {
	    return ("Z" + udi.getPID() + ":" + udi.getSN());
	}
	StringBuilder udiStrBuilder = new StringBuilder();

	// Each later field adds a comma only when the builder already holds text, so the result never
	// starts with a comma.
	if (udi.getPID() != null) {
	    udiStrBuilder.append("P" + udi.getPID());
	}
	if (udi.getSN() != null) {
	    if (udiStrBuilder.length() != 0) {
		udiStrBuilder.append(",");
	    }
	    udiStrBuilder.append("S" + udi.getSN());
	}
	if (udi.getVID() != null) {
	    if (udiStrBuilder.length() != 0) {
		udiStrBuilder.append(",");
	    }
	    udiStrBuilder.append("V" + udi.getVID());
	}
	if (udi.getSUVI() != null) {
	    if (udiStrBuilder.length() != 0) {
		udiStrBuilder.append(",");
	    }
	    udiStrBuilder.append("R" + udi.getSUVI());
	}
	if (udi.getUUID() != null) {
	    if (udiStrBuilder.length() != 0) {
		udiStrBuilder.append(",");
	    }
	    String encodedUUID = encodeUUID(udi.getUUID()); // encode the uuid for UDI text only
	    // The Base58 "Y" form is used only when the UUID is the only field set. In every other
	    // case, and when encoding fails, the raw UUID text is written with a "U" prefix.
	    if (encodedUUID != null) {
		if ((udi.getPID() == null) && (udi.getSN() == null) && (udi.getHostIdentifier() == null)
				&& (udi.getMACAddress() == null) && (udi.getSUVI() == null) && (udi.getVID() == null)) {
		    udiStrBuilder.append("Y" + encodedUUID);
		} else {
		    udiStrBuilder.append("U" + udi.getUUID());
		}
	    } else {
		udiStrBuilder.append("U" + udi.getUUID());
	    }
	}
	if (udi.getHostIdentifier() != null) {
	    if (udiStrBuilder.length() != 0) {
		udiStrBuilder.append(",");
	    }
	    udiStrBuilder.append("H" + udi.getHostIdentifier());
	}
	if (udi.getMACAddress() != null) {
	    if (udiStrBuilder.length() != 0) {
		udiStrBuilder.append(",");
	    }
	    udiStrBuilder.append("M" + udi.getMACAddress());
	}
	log.debug("udiStr: " + udiStrBuilder.toString());
	return udiStrBuilder.toString();
    }

    /**
     * Tries the default JCA provider first and then the SunPKCS11-NSS provider, but only when the
     * first attempt returns false. A SmartAgentException thrown by the first attempt propagates
     * and skips the fallback.
     */
    public static boolean validateLongSignature(String data, String signature, ICrypto cryptoPlugin)
		    throws SmartAgentException {
	log.debug("try default provider");
	boolean verified = validateLongSignature(data, signature, cryptoPlugin, null);
	if (!verified) {
	    log.debug("fall back to SunPKCS11-NSS provider");
	    verified = validateLongSignature(data, signature, cryptoPlugin, "SunPKCS11-NSS");
	}
	return verified;
    }

    /**
     * Returns false rather than throwing when any input is null, when the certificate cannot be
     * parsed or when it has no public key. Errors from the JCA during verification are wrapped as
     * VerifySignatureFailed.
     */
    public static boolean validateLongSignature(String data, String signature, ICrypto cryptoPlugin, String provider)
		    throws SmartAgentException {
	if (cryptoPlugin == null || data == null || signature == null) {
	    return false;
	}

	String hashAlgorithm = "SHA256withECDSA";
	SmartAgentCertificate plrSigningCert = null;
	try {
	    log.debug("isProdRootCertUsed: " + cryptoPlugin.isProdRootCertUsed());

	    String signingCert = cryptoPlugin.isProdRootCertUsed() ? PROD_PLR_AUTH_SIGNER_CERT : DEV_PLR_AUTH_SIGNER_CERT;
	    plrSigningCert = cryptoPlugin.parseCertificate(signingCert);
	} catch (SmartAgentException e) {
	    log.error(e.getMessage());
	    return false;
	}

	PublicKey pubKey = plrSigningCert.getX509Certificate().getPublicKey();
	if (pubKey == null) {
	    return false;
	}

	// real verification
	Boolean verified = false;
	try {
	    byte[] dataBytes = data.getBytes();
	    // Newlines are removed so that Base64 signatures wrapped across lines decode to the same
	    // bytes.
	    String trimmedSignature = signature.replaceAll("\n", "");
	    byte[] sigBytes = org.apache.commons.codec.binary.Base64.decodeBase64(trimmedSignature);

	    log.debug("hashAlgorithm: " + hashAlgorithm);
	    Signature sig = null;
	    // A null or empty provider selects the highest-priority installed provider that supports
	    // SHA256withECDSA.
	    if (provider == null || provider.length() == 0) {
		sig = Signature.getInstance(hashAlgorithm);
	    } else {
		sig = Signature.getInstance(hashAlgorithm, provider);
	    }
	    if (sig == null) {
		log.debug("Signature object is null");
		return false;
	    }
	    sig.initVerify(pubKey);
	    sig.update(dataBytes);
	    verified = sig.verify(sigBytes);
	    log.debug("Signature verified: " + verified);
	    log.debug("sig.getAlgorithm() : " + sig.getAlgorithm());
	    log.debug("sig.getProvider() : " + sig.getProvider());
	    log.debug("sig.toString() : " + sig.toString());
	} catch (NoSuchAlgorithmException e) {
	    throw new SmartAgentException(SmartAgentStatusCode.VerifySignatureFailed, e);
	} catch (InvalidKeyException e) {
	    throw new SmartAgentException(SmartAgentStatusCode.VerifySignatureFailed, e);
	} catch (SignatureException e) {
	    throw new SmartAgentException(SmartAgentStatusCode.VerifySignatureFailed, e);
	} catch (NoSuchProviderException e) {
	    throw new SmartAgentException(SmartAgentStatusCode.VerifySignatureFailed, e);
	}
	return verified;
    }

    /**
     * Returns null when decryption fails. Each HMAC helper checks for that null and returns an
     * empty string.
     */
    public static String getAES256key(ICrypto cryptoPlugin) {
	String result = null;
	String aes = cryptoPlugin.isProdRootCertUsed() ? PROD_AES_OBFS : DEV_AES_OBFS;
	log.debug("isProdRootCertUsed: " + cryptoPlugin.isProdRootCertUsed());
	try {
	    result = decrypt(aes, cryptoPlugin.getRootCert());
	} catch (Exception e) {
	    log.error("failed to decrypt AES encryption: " + aes);
	    log.error("Error: " + e.getMessage());
	}
	return result;
    }

    /**
     * The key is the Base64-decoded output of getAES256key. The 20-byte HmacSHA1 tag of the data
     * bytes is encoded with Base58.encodeForPLR. Any security exception, or a missing key, yields
     * an empty string.
     */
    public static String calculateHMAC(String data, ICrypto cryptoPlugin) {
	String secret = getAES256key(cryptoPlugin);
	if (secret == null) {
	    return "";
	}

	log.debug("in calculateHMAC: input data: " + data);
	byte[] secretBytes = org.apache.commons.codec.binary.Base64.decodeBase64(secret);
	log.debug("in calculateHMAC: secretBytes length=" + secretBytes.length);

	try {
	    SecretKeySpec signingKey = new SecretKeySpec(secretBytes, HMAC_SHA1_ALGORITHM);
	    Mac mac = Mac.getInstance(HMAC_SHA1_ALGORITHM);
	    mac.init(signingKey);
	    byte[] rawHmac = mac.doFinal(data.getBytes());
	    log.debug("rawHmac.length: " + rawHmac.length);
	    log.debug("Base58.maxEncodedSize: " + Base58.maxEncodedSize(rawHmac));
	    String result = Base58.encodeForPLR(rawHmac);
	    log.debug("padded result: " + result);
	    log.debug("padded result.length: " + result.length());
	    return result;

	} catch (GeneralSecurityException e) {
	    log.warn("Unexpected error while creating hash: " + e.getMessage(), e);
	    return "";
	}
    }

    /**
     * Same key and HmacSHA1 tag as calculateHMAC, but the 20-byte tag is encoded as standard
     * Base64, which is 28 characters including one padding character.
     */
    public static String calculateHMACwithBase64Encode(String data, ICrypto cryptoPlugin) {
	String secret = getAES256key(cryptoPlugin);
	if (secret == null) {
	    return "";
	}

	log.debug("in calculateHMACwithBase64Encode: input data: " + data);
	byte[] secretBytes = org.apache.commons.codec.binary.Base64.decodeBase64(secret);
	log.debug("in calculateHMACwithBase64Encode: secretBytes length=" + secretBytes.length);
	SecretKeySpec signingKey = new SecretKeySpec(secretBytes, HMAC_SHA1_ALGORITHM);
	try {
	    Mac mac = Mac.getInstance(HMAC_SHA1_ALGORITHM);
	    mac.init(signingKey);
	    byte[] rawHmac = mac.doFinal(data.getBytes());
	    log.debug("rawHmac.length: " + rawHmac.length);
	    String result = org.apache.commons.codec.binary.Base64.encodeBase64String(rawHmac);
	    log.debug("Base64.encodeBase64String result: " + result);
	    return result;
	} catch (NoSuchAlgorithmException e) {
	    log.warn("Unexpected error in calculateHMACwithBase64Encode : " + e.getMessage(), e);
	} catch (InvalidKeyException e) {
	    log.warn("Unexpected error in calculateHMACwithBase64Encode : " + e.getMessage(), e);
	}
	return "";
    }

    /**
     * Comparison starts from featureName, so entries with a null feature name are skipped without
     * error. The first match is returned, or null if there is none.
     */
    public static Entitlement getEntitlementByFeatureName(String featureName, List<Entitlement> entList) {
	for (Entitlement ent : entList) {
	    if (featureName.equals(ent.getFeatureName()))
		return ent;
	}
	return null;
    }

    /**
     * Uses the same key as the SHA1 variants with HmacSHA256. The 32-byte tag becomes 44 Base64
     * characters, including one padding character.
     */
    public static String calculateHMAC256withBase64Encode(String data, ICrypto cryptoPlugin) {
	String secret = getAES256key(cryptoPlugin);
	if (secret == null) {
	    return "";
	}

	log.debug("in calculateHMAC256withBase64Encode: input data: " + data);
	byte[] secretBytes = org.apache.commons.codec.binary.Base64.decodeBase64(secret);
	log.debug("in calculateHMAC256withBase64Encode: secretBytes length=" + secretBytes.length);
	SecretKeySpec signingKey = new SecretKeySpec(secretBytes, HMAC_SHA256_ALGORITHM);
	try {
	    Mac mac = Mac.getInstance(HMAC_SHA256_ALGORITHM);
	    mac.init(signingKey);
	    byte[] rawHmac = mac.doFinal(data.getBytes());
	    log.debug("rawHmac.length: " + rawHmac.length);
	    String result = org.apache.commons.codec.binary.Base64.encodeBase64String(rawHmac);
	    log.debug("Base64.encodeBase64String result: " + result);
	    return result;
	} catch (NoSuchAlgorithmException e) {
	    log.warn("Unexpected error in calculateHMAC256withBase64Encode : " + e.getMessage(), e);
	} catch (InvalidKeyException e) {
	    log.warn("Unexpected error in calculateHMAC256withBase64Encode : " + e.getMessage(), e);
	}
	return "";
    }

    /**
     * When there is no underscore character in this entTag, return the whole EntTag as uuid part
     */
    public static String extractEntitlementTagUuid(String entTag) {
	// Takes the text after the last underscore, so "a_b_c" gives lastIndexOf 3 and returns "c". A
	// trailing underscore returns an empty string.
	int start = entTag.lastIndexOf("_");
	// if there is no _ in the string, lastIndexOf returns -1 and substring return entire string from 0 index
	if (start < 0) {
	    start = -1;
	}
	String entTagUuid = entTag.substring(start + 1);
	log.debug("Entitlement Tag Uuid part: " + entTagUuid);
	return entTagUuid;
    }

    /**
     * Returns the inverse of the hostname license-privacy flag. If the handler, the support info,
     * the TestInfo or the privacy settings are missing, the answer defaults to true, meaning the
     * hostname is sent.
     */
    public static boolean isSendingHostnameForLiscensing(SmartAgentRequestHandler smartAgentRequestHandler) {
	boolean privacyEnabled = false;

	// need to explicitly check this because TestInfo may not be set yet
	if (smartAgentRequestHandler != null && smartAgentRequestHandler.getTechSupportInfo() != null
			&& smartAgentRequestHandler.getTechSupportInfo().getTestInfo() != null
			&& smartAgentRequestHandler.getTechSupportInfo().getTestInfo().getPrivacy() != null) {
	    privacyEnabled = smartAgentRequestHandler.getTechSupportInfo().getTestInfo().getPrivacy()
			    .isHostnamePrivacyLicense();
	}

	if (privacyEnabled) {
	    return false;
	} else {
	    return true;
	}
    }

    /**
     * Same null-guarded lookup as the licensing check, but reads the call-home privacy flag.
     */
    public static boolean isSendingHostnameForCallhome(SmartAgentRequestHandler smartAgentRequestHandler) {
	boolean privacyEnabled = false;

	// need to explicitly check this because TestInfo may not be set yet
	if (smartAgentRequestHandler != null && smartAgentRequestHandler.getTechSupportInfo() != null
			&& smartAgentRequestHandler.getTechSupportInfo().getTestInfo() != null
			&& smartAgentRequestHandler.getTechSupportInfo().getTestInfo().getPrivacy() != null) {
	    privacyEnabled = smartAgentRequestHandler.getTechSupportInfo().getTestInfo().getPrivacy()
			    .isHostnamePrivacyCallhome();
	}

	if (privacyEnabled) {
	    return false;
	} else {
	    return true;
	}
    }

    /**
     * This would return the proper hostname to be sent based on the privacy settings
     */
    public static String getProperHostnameForLicensing(SmartAgentRequestHandler smartAgentRequestHandler,
		    IPlatformIndependent piImpl) {
	if (smartAgentRequestHandler == null) {
	    return "";
	}

	if (piImpl == null || piImpl.getHostname() == null) {
	    return "";
	}

	String hostname = piImpl.getHostname();
	boolean isSending = isSendingHostnameForLiscensing(smartAgentRequestHandler);

	if (isSending) {
	    return hostname;
	} else {
	    return "";
	}

    }

    /**
     * This would return the proper hostname to be sent based on the privacy settings
     */
    public static String getProperHostnameForCallhome(SmartAgentRequestHandler smartAgentRequestHandler,
		    IPlatformIndependent piImpl) {
	if (smartAgentRequestHandler == null) {
	    return "";
	}

	if (piImpl == null || piImpl.getHostname() == null) {
	    return "";
	}

	String hostname = piImpl.getHostname();
	boolean isSending = isSendingHostnameForCallhome(smartAgentRequestHandler);

	if (isSending) {
	    return hostname;
	} else {
	    return "";
	}

    }
}
