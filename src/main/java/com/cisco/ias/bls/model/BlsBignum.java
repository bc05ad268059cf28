package com.cisco.ias.bls.model;

import com.cisco.ias.bls.utils.BlsBigIntegerUtils;

import java.math.BigInteger;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.binary.Hex;
import org.apache.commons.lang3.ArrayUtils;

/**
 * convenience class for bignum. Supports 32-bytes values.
 *
 * Little to no error checking or exceptions thrown. User is responsible
 * to cover "mod" parameter differences.
 */
public class BlsBignum {
    public static final int SUPPORTED_BYTE_LENGTH_32 = 32; //Use 32-bytes by default
    public BigInteger d;
    public BlsBignum(){
        d = new BigInteger("0");
    }
    public BlsBignum(String strA) {
        // The string is parsed as hexadecimal, without a 0x prefix.
        d = new BigInteger(strA,16);
    }
    public BlsBignum(BigInteger a) {
        d = new BigInteger(a.toByteArray());
    }
    public BlsBignum(byte[] a) {
        // Bytes are read big-endian two's complement, so a set top bit in a[0] gives a negative
        // value.
        d = new BigInteger(a);
    }
    public BlsBignum(BlsBignum a) {
        d = new BigInteger(a.d.toByteArray());
    }
    /**
     * BigInteger.mod returns a value in [0, a) and throws ArithmeticException if a is not
     * positive.
     */
    public BlsBignum mod(BigInteger a) {
        return new BlsBignum(d.mod(a));
    }

    /**
     * Returns the sum of the two values mod M.
     */
    public static BlsBignum modAdd(BlsBignum a, BlsBignum b){
        // No modulus is passed; BlsBigIntegerUtils supplies it for all mod* helpers.
        return new BlsBignum(BlsBigIntegerUtils.modAdd(a.d,b.d));
    }

    /**
     * Returns the subtraction of the two values mod M.
     */
    public static BlsBignum modSub(BlsBignum a, BlsBignum b){
        return new BlsBignum(BlsBigIntegerUtils.modSubtract(a.d,b.d));
    }

    /**
     * Returns the multiplication of the two values mod M.
     */
    public static BlsBignum modMul(BlsBignum a, BlsBignum b){
        return new BlsBignum(BlsBigIntegerUtils.modMultiply(a.d,b.d));
    }

    /**
     * Return (a / 2) mod M.
     */
    public static BlsBignum modDiv2(BlsBignum a){
        return new BlsBignum(BlsBigIntegerUtils.modDiv2(a.d));
    }
    /**
     * Return (a^b) mod M
     */
    public static BlsBignum modExp(BlsBignum a, BlsBignum b) {
        return new BlsBignum(BlsBigIntegerUtils.modExponent(a.d,b.d));
    }

    /**
     * Return (a^-1) mod M.
     */
    public static BlsBignum modInvert(BlsBignum a) {
        return new BlsBignum(BlsBigIntegerUtils.modInvert(a.d));
    }

    /**
     * Return the int a as a BlsBignum.
     */
    public static BlsBignum modInt(int a) {
        return new BlsBignum(BigInteger.valueOf(a));
    }

    /**
     * Compares raw values without reducing them, and returns the sign of compareTo.
     */
    public static int compare(BlsBignum a, BlsBignum b) {
        return a.d.compareTo(b.d);
    }
    public static BlsBignum importBignum(byte[] a,int length) {
        return importBignum (a,0,length);
    }
    public static BlsBignum importBignum(byte[] a,int position,int length) {
        byte[] input = new byte[length];
        System.arraycopy(a, position, input, 0, length);
        // The input is little-endian, so it is reversed to big-endian. For example, {0x02, 0x01}
        // becomes 0x0102. A set top bit in the last input byte makes the result negative.
        ArrayUtils.reverse(input);
        return new BlsBignum((new BigInteger(input)));
    }
    public static void exportBignum(byte[] out,int position,int length, BlsBignum val) throws DecoderException  {
        // toByteArray is big-endian. After reversal, the first length bytes copied are the least
        // significant. For example, 0x0102 puts 0x02 at out[position] and 0x01 at out[position+1].
        byte[] input = val.toByteArray().clone();
        ArrayUtils.reverse(input);
        System.arraycopy(input, 0, out, position, length);
    }

    /**
     * Exchanges endianness of the bignum
     */
    public static BlsBignum flipEndianness(BlsBignum a) throws DecoderException
    {
        byte[] input = null;
        // Example: the value 1 becomes 01 followed by 31 zero bytes, that is 2^248.
        input = Hex.decodeHex(a.toString());

        //Flip endianness
        ArrayUtils.reverse(input);

        BlsBignum output = new BlsBignum(
                BlsBigIntegerUtils.padBigIntegerStringToByteLength(SUPPORTED_BYTE_LENGTH_32, Hex.encodeHexString(input).toLowerCase()));

        return output;
    }

    @Override
    public String toString() {
        // toByteArray decodes this hex, so the byte length of any export follows this string's
        // length. A negative d produces a '-' that decodeHex rejects.
        return String.format("%s", BlsBigIntegerUtils.padBigIntegerStringToByteLength(SUPPORTED_BYTE_LENGTH_32, d.toString(16).toLowerCase()));
    }

    public byte[] toByteArray() throws DecoderException {
        // Big-endian bytes. Odd-length or non-hex text throws DecoderException.
        return Hex.decodeHex(this.toString());
    }
}
