/*
 * Provides static helpers for the agent: JSON conversion with the Jackson 1 ObjectMapper, TestInfo
 * persistence as YAML, Blowfish encryption with Base64 text, an atomic file move with retries,
 * date formatting and a reset of TestInfo state. TestInfo keeps two values, the remaining
 * evaluation period and allowRestricted, both in its YAML file and in an AgentKeyStoreManager.
 * loadTestInfo reads the YAML, attaches the factory, then overrides those two values from the key
 * store, so the key store wins on load. saveTestInfo writes YAML to a .tmp file, stores the same
 * two values in the key store, and then moves the temp file over the target.
 */
package com.cisco.nesla.agent.impl;

import com.cisco.nesla.agent.Entitlement;
import com.cisco.nesla.agent.SmartAgentException;
import com.cisco.nesla.agent.SmartAgentFactory;
import com.cisco.nesla.agent.SmartAgentStatusCode;
import com.cisco.nesla.agent.TestInfo;
import com.fasterxml.jackson.core.JsonGenerationException;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.PropertyNamingStrategy;
import com.fasterxml.jackson.dataformat.yaml.YAMLMapper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.apache.commons.beanutils.BeanUtils;
import org.bouncycastle.crypto.CryptoException;
import org.bouncycastle.crypto.engines.BlowfishEngine;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.util.encoders.Base64;
import org.codehaus.jackson.map.ObjectMapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Utility {
    private final static Logger log = LoggerFactory.getLogger(Utility.class.getName());

    /**
     * These are the key store aliases that the load helpers read and saveTestInfo writes; renaming
     * them would leave values already stored under the old names unread.
     */
    private static final String ALIAS_EXPORT_ALLOWED = "export-allowed";
    private static final String ALIAS_EVAL_REMAINING = "eval-remaining";

    /**
     * Parses text as epoch milliseconds, so "0" gives the epoch instant; null, empty or
     * non-numeric text throws NumberFormatException.
     */
    static Date convertToDate(String text) {

        long ms = Long.parseLong(text);
        return new Date(ms);
    }

    /**
     * Any mapping failure, such as malformed JSON or a type mismatch, is logged and rethrown as
     * SmartAgentException with ErrorInvalidResponse, so callers handle one exception type.
     */
    static Object convertStrToJavaObj(String strJson, Class<?> classType) throws SmartAgentException {
        try {
            // convert json string to java object
            ObjectMapper mapper = new ObjectMapper();

            Object obj = mapper.readValue(strJson, classType);
            return obj;
        } catch (Exception e) {
            log.error("convertStrToJavaObj exception: {}", e.getMessage());
            throw new SmartAgentException(SmartAgentStatusCode.ErrorInvalidResponse, e.getMessage());
        }
    }

    /**
     * Unlike the reverse conversion, failures are swallowed: the error is logged and an empty
     * string is returned, which callers must check for.
     */
    static String convertObjToJsonStr(Object obj) {
        try {
            ObjectMapper mapper = new ObjectMapper();
            String respData = mapper.writeValueAsString(obj);
            return respData;
        } catch (Exception e) {
            log.error("convertObjToJsonStr got exc=", e);
            return "";
        }
    }

    /**
     * Does a linear, case-sensitive search and returns the first entry whose tag equals name, or
     * null when none does. A null list or an entry with a null tag throws NullPointerException.
     */
    static Entitlement getEntitlementByName(String name, List<Entitlement> entList) {
        for (Entitlement ent : entList) {
            if (ent.getEntitlementTag().equals(name)) {
                return ent;
            }
        }
        return null;
    }

    /**
     * Loads into a fresh TestInfo and copies its properties onto the caller's instance, so other
     * holders of testInfo see the new values. Copy failures are only logged and can leave testInfo
     * partly updated.
     */
    public static void loadTestInfo(String filename, SmartAgentFactory agentFactory, TestInfo testInfo, AgentKeyStoreManager keyStoreManager, String password) {
        TestInfo newObj = loadTestInfo(filename, agentFactory, keyStoreManager, password);
        try {
            BeanUtils.copyProperties(testInfo, newObj);
        } catch (IllegalAccessException e) {
            log.error("failed to copy TestInfo.");
        } catch (InvocationTargetException e) {
            log.error("failed to copy TestInfo.");
        }
    }

    /**
     * Every checked read or parse failure yields a default new TestInfo(agentFactory), so a
     * missing or malformed file means default state rather than an exception.
     */
    public static TestInfo loadTestInfo(String filename, SmartAgentFactory agentFactory, AgentKeyStoreManager keyManager, String keyPassword) {
        try {
            TestInfo testInfo = loadTestInfoFromFile(filename);
            testInfo.setAgentFactory(agentFactory);

            // Key store values are applied after the YAML is read, so they override the file's
            // copies of these two fields.
            loadEvalPeriod(keyManager, keyPassword, testInfo);
            loadAllowRestricted(keyManager, keyPassword, testInfo);

            log.debug("loadTestInfo successful: " + testInfo);
            return testInfo;
        } catch (JsonParseException e) {
            log.debug("parse agent info file error: " + e.getMessage());
            return new TestInfo(agentFactory);
        } catch (JsonMappingException e) {
            log.debug("parse agent info file error: " + e.getMessage());
            return new TestInfo(agentFactory);
        } catch (FileNotFoundException e) {
            log.debug("file not found: " + filename);
            return new TestInfo(agentFactory);
        } catch (IOException e) {
            log.debug("parse agent info file error: " + e.getMessage());
            return new TestInfo(agentFactory);
        }
    }

    /**
     * The naming strategy maps camelCase properties to lower_case_with_underscores; for example,
     * evaluationPeriodRemaining is read from evaluation_period_remaining. saveTestInfo uses the
     * same strategy, so files round-trip.
     */
    public static TestInfo loadTestInfoFromFile(String filename) throws JsonParseException, JsonMappingException, IOException {
        YAMLMapper mapper = new YAMLMapper();
        mapper.setPropertyNamingStrategy(PropertyNamingStrategy.CAMEL_CASE_TO_LOWER_CASE_WITH_UNDERSCORES);
        TestInfo testInfo = mapper.readValue(new FileInputStream(filename), TestInfo.class);
        return testInfo;
    }

    /**
     * A null read means nothing is stored and leaves the loaded value. new Boolean(value) is true
     * only for "true" in any letter case; any other text gives false.
     */
    private static void loadAllowRestricted(AgentKeyStoreManager keyManager, String keyPassword, TestInfo testInfo) {
        String value = keyManager.read(ALIAS_EXPORT_ALLOWED, keyPassword);
        if (value != null) {
            testInfo.setAllowRestricted(new Boolean(value));
        }
    }

    /**
     * new Long(value) parses decimal text and throws the unchecked NumberFormatException on
     * anything else.
     */
    private static void loadEvalPeriod(AgentKeyStoreManager keyManager, String keyPassword, TestInfo testInfo) {
        String value = keyManager.read(ALIAS_EVAL_REMAINING, keyPassword);
        if (value != null) {
            testInfo.setEvaluationPeriodRemaining(new Long(value));
        }
    }

    /**
     * Writes everything to filename + ".tmp" and moves it over filename only after the YAML and
     * both key store values are written, so a failure midway leaves the previous file in place.
     * Failures are logged, not thrown.
     */
    public static void saveTestInfo(String filename, TestInfo testInfo, AgentKeyStoreManager keyManager, String keyPassword)
    {
        String tempFilename = filename + ".tmp";

        File outFile = new File(tempFilename);
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(outFile);
        } catch (FileNotFoundException e) {
            log.error("unable to open/create file: " + tempFilename);
            log.debug(e.getMessage());
        }
        // fos is still null only when opening failed, and returning here skips both the YAML write
        // and the key store.
        if (fos == null) {
            log.error("unable to open/create file: " + tempFilename);
            return;
        }

        YAMLMapper mapper = new YAMLMapper();
        mapper.setPropertyNamingStrategy(PropertyNamingStrategy.CAMEL_CASE_TO_LOWER_CASE_WITH_UNDERSCORES);
        try {
            mapper.writeValue(fos, testInfo);
            // Both values are stored as their String.valueOf text, the forms that loadEvalPeriod
            // and loadAllowRestricted parse back.
            keyManager.save(ALIAS_EVAL_REMAINING, String.valueOf(testInfo.getEvaluationPeriodRemaining()), keyPassword);
            keyManager.save(ALIAS_EXPORT_ALLOWED, String.valueOf(testInfo.isAllowRestricted()), keyPassword);
            // The stream must be closed before the move so the complete YAML is on disk under the
            // temp name.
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
        }
    }


    /**
     * Reverses encrypt: it Base64-decodes the text, then Blowfish-decrypts with keyString's bytes
     * in the platform default charset, and doFinal strips the padding. The buffer is sized by
     * getOutputSize and can be longer than the plaintext. For example, a 12-character input
     * decodes to 8 bytes and gets an 8-byte buffer, so 5 bytes of text leave 3 trailing zeros.
     */
    public static String decrypt(String cryptString, String keyString)
            throws Exception {
        BlowfishEngine engine = new BlowfishEngine();
        PaddedBufferedBlockCipher cipher = new PaddedBufferedBlockCipher(engine);
        StringBuffer result = new StringBuffer();
        KeyParameter key = new KeyParameter(keyString.getBytes());
        cipher.init(false, key);
        byte[] encrypted = Base64.decode(cryptString);
        byte[] decrypted = new byte[cipher.getOutputSize(encrypted.length)];
        int len = cipher.processBytes(encrypted, 0, encrypted.length, decrypted,
                0);
        cipher.doFinal(decrypted, len);
        // drop the zero bytes left in the output buffer
        String plain = new String(decrypted);
        // Every NUL character is skipped wherever it occurs, not only in the trailing part of the
        // buffer.
        for (int i = 0; i < plain.length(); i++) {
            char c = plain.charAt(i);
            if (c != 0)
                result.append(c);
        }
        return result.toString();
    }


    /**
     * Encrypts textString's default-charset bytes with Blowfish and the default PKCS7 padding of
     * PaddedBufferedBlockCipher, then Base64-encodes the whole buffer. Example: 5 bytes pad to one
     * 8-byte block, which becomes 12 Base64 characters, while 8 bytes gain a full pad block and
     * become 16.
     */
    public static String encrypt(String textString, String keyString)
            throws Exception {
        BlowfishEngine engine = new BlowfishEngine();
        PaddedBufferedBlockCipher cipher = new PaddedBufferedBlockCipher(engine);
        KeyParameter key = new KeyParameter(keyString.getBytes());
        cipher.init(true, key);
        byte[] in = textString.getBytes();
        byte[] out = new byte[cipher.getOutputSize(in.length)];
        int len = cipher.processBytes(in, 0, in.length, out, 0);
        try {
            cipher.doFinal(out, len);
        } catch (CryptoException e) {
            // The failure is rethrown as a plain Exception that carries only the message.
            e.printStackTrace();
            throw new Exception(e.getMessage());
        }
        String s = new String(Base64.encode(out));
        return s;
    }

    /**
     * Retries a failed atomic move every 500 ms: one first attempt plus 10 retries, 11 in all over
     * about 5 seconds, and then the last IOException is rethrown. ATOMIC_MOVE makes the move one
     * file-system operation. Where that is unsupported, every attempt fails with an IOException
     * and the loop ends by throwing.
     */
    public static void safeMoveFile(String source, String destination) throws IOException
    {
        boolean operationSucceeded = false;
        int numTriesRemaining = 10;
        do {
            try {
                Files.move(Paths.get(source), Paths.get(destination), StandardCopyOption.ATOMIC_MOVE);
                operationSucceeded = true;
            } catch (IOException e) {
                if (numTriesRemaining <= 0) {
                    throw e;
                }
                numTriesRemaining--;
                log.debug("couldn't move file, trying again");
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e2) {
                    e2.printStackTrace();
                }
            }
        } while (!operationSucceeded);
    }


    /**
     * Creates a new SimpleDateFormat per call, since sharing one is not thread-safe. The output is
     * the month abbreviation, the unpadded day, 24-hour time, the year and the zone name, all in
     * the default locale and time zone. A null date gives the text "null".
     */
    public static String dateFormatter(Date date) {
        if (date != null) {
            SimpleDateFormat f = new SimpleDateFormat("MMM d HH:mm:ss yyyy z");
            return f.format(date);
        }
        return "null";
    }

    /**
     * Sets flags to false, reasons to null and every date to the epoch, new Date(0), rather than
     * null, and also clears allowRestricted. Fields not named here, such as
     * evaluationPeriodRemaining, stay as they are, and nothing is persisted until saveTestInfo
     * runs.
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
    }
}
