package com.cisco.nesla.agent.impl.common;

import java.math.BigInteger;
import java.util.Arrays;

import org.apache.commons.lang3.StringUtils;

/**
 * Base-58 encoding of reservation code fields. Bytes are read as one unsigned big-endian number,
 * written in the digits of ALPHABET with the most significant digit first; zero is the single
 * digit ALPHABET[0]. Leading zero bytes carry no digits of their own, so fields of a fixed byte
 * length use encodeForPLR, which pads to the width of the largest value of that length.
 *
 * The digit alphabet (the one without 0, O, I and l, lower case before upper case) is an
 * assumption: nothing in the code pins it, and only a code issued by the licensing portal can
 * confirm it.
 */
public class Base58 {

    private static final String ALPHABET = "123456789abcdefghijkmnopqrstuvwxyzABCDEFGHJKLMNPQRSTUVWXYZ";
    private static final BigInteger BASE = BigInteger.valueOf(ALPHABET.length());

    /**
     * @param input bytes, or a single byte value
     * @return the shortest encoding of the unsigned value; at least one character
     */
    public static String doEncode(byte... input) {
        BigInteger value = new BigInteger(1, input);
        StringBuilder sb = new StringBuilder();
        do {
            BigInteger[] qr = value.divideAndRemainder(BASE);
            sb.append(ALPHABET.charAt(qr[1].intValue()));
            value = qr[0];
        } while (value.signum() > 0);
        return sb.reverse().toString();
    }

    /**
     * @param input encoded string
     * @return the value as big-endian bytes without leading zero bytes; a single zero byte for zero
     * @throws IllegalArgumentException on a character outside the alphabet
     */
    public static byte[] doDecode(String input) {
        BigInteger value = BigInteger.ZERO;
        for (char c : input.toCharArray()) {
            int digit = ALPHABET.indexOf(c);
            if (digit < 0) {
                throw new IllegalArgumentException("not a base58 character: " + c);
            }
            value = value.multiply(BASE).add(BigInteger.valueOf(digit));
        }
        byte[] bytes = value.toByteArray();
        // drop the sign byte BigInteger adds before a value whose top bit is set
        return (bytes.length > 1 && bytes[0] == 0) ? Arrays.copyOfRange(bytes, 1, bytes.length) : bytes;
    }

    /**
     * @return the number of characters the largest value of input.length bytes encodes to
     */
    public static int maxEncodedSize(byte[] input) {
        byte[] max = new byte[input.length];
        Arrays.fill(max, (byte) 0xFF);
        return doEncode(max).length();
    }

    /**
     * Fixed-width encoding for the positional fields of reservation codes: doEncode left-padded
     * with the zero digit to maxEncodedSize, so the value is unchanged and every input of the same
     * length gives the same width.
     */
    public static String encodeForPLR(byte[] input) {
        return StringUtils.leftPad(doEncode(input), maxEncodedSize(input), ALPHABET.charAt(0));
    }
}
