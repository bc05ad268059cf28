/*
 * Derives a 44-character product key from the root certificate held by an ICrypto implementation.
 * buildProductKey asks buildMapData for an HMAC-SHA512 digest of a fixed text-art block, keyed
 * with the Base64-decoded first 64 characters of that certificate, which yields 64 bytes. It then
 * picks 50 of those bytes, each by a Fibonacci number looked up for a prime from a fixed table and
 * reduced modulo 63. Each picked byte is transformed by utilMapConvert with a per-position rule
 * that differs between production and development certificates. A 44-byte window of the
 * transformed bytes is decoded as UTF-8 to give the key; all methods are static and share no
 * state.
 */
package com.cisco.nesla.agent.impl.reservation;

import com.cisco.nesla.plugin.ICrypto;

import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.util.encoders.Base64;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A provider that builds product key of the application by a given Crypto implementation.
 */
public class ProductKeyProvider {
    private static final Logger log = LoggerFactory.getLogger(ProductKeyProvider.class.getName());

    private static final String CISCO_LOGO = "==================+ZOO===================================OOO====================\n" +
            "==================?OOO===================================OOO====================\n" +
            "==================?OOO===================================OOO====================\n" +
            "=========7OO======?OOO=======OO===============++OZ=======OOO=======OO+==========\n" +
            "=========OZZI=====?OOO======OOOZ===============OOOI======OOO======ZOOO==========\n" +
            "=========OOOI=====?OOO======OOOZ===============OOO7======OOO======ZOOO==========\n" +
            "OOO======OOOI=====?OOO======OOOZ=====IOOO======OOZ7======OOO======ZOOO=====~OOO?\n" +
            "OOO======OOOI=====?OOO======OOO$=====ZOOO======OOO7======OOO======ZOOO======OOOI\n" +
            "ZOO======ZOOI=====?OOO======OZOZ=====ZOZO======OOO7======OOO======ZZOO======OOOI\n" +
            "?O+=======ZI======?OOO=====~=Z$~======7Z+=======Z$~======OOO=======$Z=======IO+~\n" +
            "==================+OZO===================================OZO====================\n" +
            "===================+7=====================================7=====================\n" +
            "================================================================================\n" +
            "================================================================================\n" +
            "=======================+========================================================\n" +
            "=========OOOOOOOO+====OOO======ZOOOOOZO=======OOOOZOOO=====~OOOOOOOOOI==========\n" +
            "========ZOOOOO$ZO+====OOO=====7OOO+=========ZZOOOO$ZOO====IOOOOO7ZOOOOO=========\n" +
            "=======OOOO===========OOO=====7OOOZ========+OOOO==========OZOO======OOOO========\n" +
            "=======OOOI===========OOO======IOOOOZO$====OOOO==========+OOO=======IZOO========\n" +
            "=======OOOO===========OOO==========IOOOZ===?OOOZ==========OOOO~===~~OOOO========\n" +
            "=======?OOOOZI+IZ+====OOO=====+====+OOOO====OZOOO$??ZO====7OOOZZ?7OZOOO=========\n" +
            "=========OOOOOOOO+====OOO=====ZOOOOOOO$======+OOOZOOOO======OOOOOOOOOO==========\n" +
            "============7$Z$?=~============?ZZ$I============+$O$I=========+$O$I=============\n";

    /**
     * Renders bytes as uppercase hexadecimal, two characters per byte with no separators; for
     * example {0x0A, (byte) 0xFF} gives "0AFF", and an empty array gives an empty string.
     */
    public static String bytesToHex(byte[] in){
        final char[] HEX_ARRAY = "0123456789ABCDEF".toCharArray();
        char[] hexChars = new char[in.length * 2];
        for ( int j = 0; j < in.length; j++){
            // Masking with 0xFF turns a negative byte such as -1 into 255, so both nibbles index
            // the 16-entry table within range instead of going negative after sign extension.
            int v = in[j] & 0xFF;
            // The high nibble goes first, at the even position, and the low nibble follows at the
            // odd position.
            hexChars[j * 2 ] = HEX_ARRAY[v >>>4];
            hexChars[j * 2 + 1] = HEX_ARRAY[v & 0x0F];
        }
        return new String(hexChars);
    }

    /**
     * Build the product key indicated by crypto implementation.
     *
     * @param cryptoImpl crypto implementation providing the root certificate
     * @return the product key
     */
    public static String buildProductKey(ICrypto cryptoImpl) {
        // Fifty positions are produced, and CT_PRIME supplies one entry per position; the table
        // must keep at least CT_RESULT_LEN entries or the loop overruns it.
        int CT_RESULT_LEN = 50;
        int[] CT_PRIME = new int[] {
                2,3,5,7,11,13,17,19,23,29,
                31,37,41,43,47,53,59,61,67,71,
                73,79,83,89,97,89,83,79,73,71,
                67,61,59,53,47,43,41,37,31,29,
                23,19,17,13,11,7,5,3,2,3
        };

        // The HMAC output is 64 bytes for any valid key, so mapData always has length 64 when this
        // succeeds.
        byte[] mapData = buildMapData(getTextArt(), cryptoImpl);
        int rnd1 = 0;

        // A certificate that is not the production root selects the development branch of every
        // rule in utilMapConvert and a different output window below.
        boolean isDev = !cryptoImpl.isProdRootCertUsed();
        // With 64 digest bytes this is 63, so the selected index rnd1 always lies in 0..62.
        int effectiveLen = mapData.length - 1;

        // The array holds 54 bytes but only indices 0..49 are written, so the last four stay zero.
        byte[] result = new byte[CT_RESULT_LEN + 4];
        for (int cntr = 0; cntr < CT_RESULT_LEN; cntr++) {
            int fibRes = utilFibonacci(CT_PRIME[cntr]);
            // Worked values: position 0 uses prime 2, Fibonacci 1, index 1; position 4 uses prime
            // 11, Fibonacci 89, index 89 % 63 = 26; position 24 uses prime 97, wrapped to table
            // slot 17, Fibonacci 1597, index 1597 % 63 = 22.
            rnd1 = fibRes % effectiveLen;

            // map value
            result[cntr] = utilMapConvert((byte)mapData[rnd1], cntr, isDev);
        }

        byte[] resultData = new byte[44];
        // The development key takes transformed positions 1..44 and the production key positions
        // 2..45, so the two branches align their 44 bytes differently.
        System.arraycopy(result, isDev ? 1 : 2, resultData, 0, 44);
        // Bytes that do not form valid UTF-8 are replaced by the decoder with the replacement
        // character, so the returned string may not map back to the same 44 bytes and may differ
        // from 44 characters in length.
        return new String(resultData, StandardCharsets.UTF_8);
    }

    /**
     * Get the logo text art used for generating the product key.
     *
     * @return logo text art.
     */
    private static String getTextArt() {
        // This text is the HMAC message, so changing any character, including a newline, changes
        // every product key derived from it.
        return "==================+ZOO===================================OOO====================\n" +
                "==================?OOO===================================OOO====================\n" +
                "==================?OOO===================================OOO====================\n" +
                "=========7OO======?OOO=======OO===============++OZ=======OOO=======OO+==========\n" +
                "=========OZZI=====?OOO======OOOZ===============OOOI======OOO======ZOOO==========\n" +
                "=========OOOI=====?OOO======OOOZ===============OOO7======OOO======ZOOO==========\n" +
                "OOO======OOOI=====?OOO======OOOZ=====IOOO======OOZ7======OOO======ZOOO=====~OOO?\n" +
                "OOO======OOOI=====?OOO======OOO$=====ZOOO======OOO7======OOO======ZOOO======OOOI\n" +
                "ZOO======ZOOI=====?OOO======OZOZ=====ZOZO======OOO7======OOO======ZZOO======OOOI\n" +
                "?O+=======ZI======?OOO=====~=Z$~======7Z+=======Z$~======OOO=======$Z=======IO+~\n" +
                "==================+OZO===================================OZO====================\n" +
                "===================+7=====================================7=====================\n" +
                "================================================================================\n" +
                "================================================================================\n" +
                "=======================+========================================================\n" +
                "=========OOOOOOOO+====OOO======ZOOOOOZO=======OOOOZOOO=====~OOOOOOOOOI==========\n" +
                "========ZOOOOO$ZO+====OOO=====7OOO+=========ZZOOOO$ZOO====IOOOOO7ZOOOOO=========\n" +
                "=======OOOO===========OOO=====7OOOZ========+OOOO==========OZOO======OOOO========\n" +
                "=======OOOI===========OOO======IOOOOZO$====OOOO==========+OOO=======IZOO========\n" +
                "=======OOOO===========OOO==========IOOOZ===?OOOZ==========OOOO~===~~OOOO========\n" +
                "=======?OOOOZI+IZ+====OOO=====+====+OOOO====OZOOO$??ZO====7OOOZZ?7OZOOO=========\n" +
                "=========OOOOOOOO+====OOO=====ZOOOOOOO$======+OOOZOOOO======OOOOOOOOOO==========\n" +
                "============7$Z$?=~============?ZZ$I============+$O$I=========+$O$I=============\n";
    }

    /**
     * Computes HMAC-SHA512 over sourceCode using a key taken from the certificate prefix; on
     * InvalidKeyException or NoSuchAlgorithmException it logs the message and returns null.
     */
    private static byte[] buildMapData(String sourceCode, ICrypto cryptoImpl) {
        String HMAC_SHA512 = "HmacSHA512";
        byte[] mapData = null;

        // The root certificate must be at least 64 characters long, otherwise substring throws
        // StringIndexOutOfBoundsException, which neither catch block handles.
        String cert = cryptoImpl.getRootCert();
        try {
            // Sixty-four Base64 characters decode to 48 bytes, so the MAC key is 48 bytes long
            // whenever the prefix is valid Base64.
            String key = cert.substring(0, 64);
            // Get an HMAC-SHA512 key from the Base64-decoded certificate prefix
            byte[] decode = Base64.decode(key);
            Mac sha512_HMAC = Mac.getInstance("HmacSHA512");
            SecretKeySpec keySpec = new SecretKeySpec(decode, HMAC_SHA512);

            // Get an HMAC-SHA512 Mac instance and initialize with the signing key
            sha512_HMAC.init(keySpec);
            // getBytes() uses the platform default charset; the text art is plain ASCII, so any
            // ASCII-compatible default charset yields the same message bytes.
            mapData = sha512_HMAC.doFinal(sourceCode.getBytes());
        } catch (InvalidKeyException e) {
            log.error("Product Key Provider: build map data error: " + e.getMessage());
        } catch (NoSuchAlgorithmException e) {
            log.error("Product Key Provider: build map data error: " + e.getMessage());
        }

        return mapData;
    }

    /**
     * Returns a Fibonacci number from a fixed table of the first 40 terms, F(0)=0 through
     * F(39)=63245986, wrapping larger arguments modulo 40.
     */
    private static int utilFibonacci(int loop) {
        final int[] FIBONACCI_ARR = {
                0, 1, 1, 2, 3, 5, 8,
                13, 21, 34, 55, 89, 144,
                233, 377, 610, 987, 1597,
                2584, 4181, 6765, 10946,
                17711, 28657, 46368, 75025,
                121393, 196418, 317811,
                514229, 832040, 1346269,
                2178309, 3524578, 5702887,
                9227465, 14930352, 24157817,
                39088169, 63245986
        };
        // The modulo keeps the index in range for arguments above 39; for example 97 maps to slot
        // 17, which is 1597. A negative argument would give a negative index and throw.
        return FIBONACCI_ARR[loop % FIBONACCI_ARR.length];
    }

    /**
     * Transforms one selected digest byte according to its output position idx and the certificate
     * type; each case applies XOR, addition, AND or OR with a constant, or ignores the seed and
     * returns a fixed byte.
     */
    private static byte utilMapConvert(byte seed, int idx, boolean isDev) {
        byte retVal;
        // buildProductKey calls this only for positions 0..49, one call per position, in ascending
        // order.
        switch (idx) {
            case 0: retVal = ((byte) 0x07); break;
            // In Java the byte operand is sign-extended to int before XOR, but the cast back to
            // byte keeps only the low 8 bits, so the result equals an unsigned 8-bit XOR; for
            // example seed 0x01 XOR 0xB8 gives (byte) 0xB9.
            case 1: retVal = ((byte) (isDev ? (seed ^ 0xB8) : 0x41) ); break;
            case 2: retVal = ((byte) (isDev ? (seed ^ 0x72) : (seed ^ 0x52)) ); break;
            // Addition wraps modulo 256 after the byte cast; for example seed (byte) 0xFE plus
            // 0x03 gives 0x01, and seed 0x10 gives 0x13.
            case 3: retVal = ((byte) (isDev ? (seed + 0x03) : (seed ^ 0x28)) ); break;
            case 4: retVal = ((byte) (isDev ? (byte) 0x4B : (byte) (seed ^ 0xD6)) ); break;
            case 5: retVal = ((byte) (isDev ? (seed ^ 0xB7) : (seed + 0x33)) ); break;
            case 6: retVal = ((byte) (isDev ? (seed ^ 0x78) : (seed & 0x32)) ); break;
            case 7: retVal = ((byte) (isDev ? (seed ^ 0xD1) : (seed + 0x0A)) ); break;
            // Cases that return a constant in one branch make that output byte independent of the
            // certificate's digest.
            case 8: retVal = ((byte) (isDev ? (seed ^ 0xE7) : (byte) 0x34) ); break;
            case 9: retVal = ((byte) (isDev ? (seed ^ 0xE0) : (seed ^ 0x72)) ); break;
            case 10: retVal = ((byte) (isDev ? (byte) 0x6B : (seed ^ 0xC6)) ); break;
            case 11: retVal = ((byte) (isDev ? (seed ^ 0xD9) : (seed ^ 0xAD)) ); break;
            case 12: retVal = ((byte) (isDev ? (seed + 0x13) : (seed ^ 0x21)) ); break;
            case 13: retVal = ((byte) (isDev ? (seed & 0x75) : (seed ^ 0x82)) ); break;
            case 14: retVal = ((byte) (isDev ? (seed + 0x01) : (seed ^ 0x29)) ); break;
            case 15: retVal = ((byte) (isDev ? (seed ^ 0x89) : (seed + 0x5C)) ); break;
            case 16: retVal = ((byte) (isDev ? (seed & 0x7F) : (seed ^ 0x10)) ); break;
            case 17: retVal = ((byte) (isDev ? (byte) 0x44 : (byte) 0x67) ); break;
            case 18: retVal = ((byte) (isDev ? (seed ^ 0x9C) : (seed ^ 0xD0)) ); break;
            case 19: retVal = ((byte) (isDev ? (seed + 0x01) : (seed ^ 0xCE)) ); break;
            case 20: retVal = ((byte) (isDev ? (seed ^ 0x65) : (seed ^ 0x47)) ); break;
            case 21: retVal = ((byte) (isDev ? (seed ^ 0x37) : (seed + 0x30)) ); break;
            case 22: retVal = ((byte) (isDev ? (seed & 0x6D) : (seed ^ 0xA5)) ); break;
            case 23: retVal = ((byte) (isDev ? (byte) 0x77 : (seed + 0x34)) ); break;
            case 24: retVal = ((byte) (isDev ? (seed + 0x03) : (byte) 0x6C) ); break;
            case 25: retVal = ((byte) (isDev ? (seed ^ 0x4F) : (seed | 0x70)) ); break;
            case 26: retVal = ((byte) (isDev ? (seed ^ 0xBA) : (seed ^ 0xB5)) ); break;
            case 27: retVal = ((byte) (isDev ? (seed ^ 0x35) : (seed ^ 0x43)) ); break;
            case 28: retVal = ((byte) (isDev ? (seed ^ 0x7A) : (seed ^ 0x4B)) ); break;
            case 29: retVal = ((byte) (isDev ? (seed ^ 0x7C) : (seed ^ 0xAE)) ); break;
            case 30: retVal = ((byte) (isDev ? (seed ^ 0xBD) : (seed ^ 0xFD)) ); break;
            case 31: retVal = ((byte) (isDev ? (byte) 0x67 : (byte) 0x2B) ); break;
            case 32: retVal = ((byte) (isDev ? (seed ^ 0x86) : (seed ^ 0x6F)) ); break;
            case 33: retVal = ((byte) (isDev ? (seed & 0x7A) : (seed + 0x1D)) ); break;
            case 34: retVal = ((byte) (isDev ? (seed ^ 0x2C) : (seed ^ 0x29)) ); break;
            case 35: retVal = ((byte) (isDev ? (seed ^ 0xEF) : (seed ^ 0xAE)) ); break;
            case 36: retVal = ((byte) (isDev ? (seed + 0x45) : (seed + 0x3E)) ); break;
            case 37: retVal = ((byte) (isDev ? (byte) 0x45 : (byte) 0x39) ); break;
            case 38: retVal = ((byte) (isDev ? (seed & ~0x13) : (seed ^ 0x84)) ); break;
            case 39: retVal = ((byte) (isDev ? (seed ^ 0x81) : (seed ^ 0x74)) ); break;
            case 40: retVal = ((byte) (isDev ? (seed ^ 0xFE) : (seed ^ 0xE2)) ); break;
            case 41: retVal = ((byte) (isDev ? (seed ^ 0xE0) : (seed + 0x13)) ); break;
            case 42: retVal = ((byte) (isDev ? (seed + 0x10) : (seed ^ 0x9C)) ); break;
            case 43: retVal = ((byte) (isDev ? (seed ^ 0xAE) : (seed ^ 0x5E)) ); break;
            case 44: retVal = ((byte) (isDev ? (seed ^ 0xDC) : (byte) 0x34) ); break;
            case 45: retVal = ((byte) (isDev ? (byte) 0x5A : (seed ^ 0x4D)) ); break;
            case 46: retVal = ((byte) (isDev ? (byte) 0x07 : (byte) 0x42) ); break;
            case 47: retVal = ((byte) (isDev ? (seed & 0x3D) : (byte) 0x09) ); break;
            case 48: retVal = ((byte) (isDev ? (seed ^ 0xF1) : (seed ^ 0xF5)) ); break;
            case 49: retVal = ((byte) (isDev ? (seed ^ 0x22) : (seed ^ 0x33)) ); break;
            case 50: retVal = ((byte) 0x00); break;
            case 51: retVal = ((byte) 0x2A); break;
            case 54: retVal = ((byte) 0x48); break;
            default : retVal = ((byte) 0x00); break;
        }

        return retVal;
    }
}
