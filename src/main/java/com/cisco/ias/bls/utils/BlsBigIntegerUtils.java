/*
 * Modular arithmetic on java.math.BigInteger values for the fixed odd modulus p, plus left-padding
 * of hex strings to a byte length. The add, subtract, multiply and exponent helpers reduce through
 * BigInteger.mod or modPow, so their results land in [0, p). modDiv2 only adds p and halves, so
 * its result stays below p only when its input does. modInvert builds on modExponent with the
 * fixed exponent p2.
 */
package com.cisco.ias.bls.utils;

import java.math.BigInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BlsBigIntegerUtils {

  private final static Logger log = LoggerFactory.getLogger(BlsBigIntegerUtils.class);

  public final static int HEX_RADIX = 16;
  public final static BigInteger p = new BigInteger(
      "2523648240000001BA344D80000000086121000000000013A700000000000013", HEX_RADIX); // 2523648240000001BA344D80000000086121000000000013A700000000000013
  /** (p+1)/4, the exponent used to take square roots mod p */
  public final static BigInteger exp = new BigInteger(
      "0948D920900000006E8D1360000000021848400000000004E9C0000000000005", HEX_RADIX); // 948D920900000006E8D1360000000021848400000000004E9C0000000000005
  public static final byte[] expArray = {
      5, 0, 0, 0, 0, 0, -64, -23, 4, 0, 0, 0, 0, 64, 72, 24, 2, 0, 0, 0, 96, 19, -115, 110, 0, 0, 0, -112, 32, -39, 72, 9
  };
  public final static BigInteger p2 = new BigInteger(
      "2523648240000001ba344d80000000086121000000000013a700000000000011", HEX_RADIX); // 2523648240000001ba344d80000000086121000000000013a700000000000011
  public static final byte[] p2Array = {
      17, 0, 0, 0, 0, 0, 0, -89, 19, 0, 0, 0, 0, 0, 33, 97, 8, 0, 0, 0, -128, 77, 52, -70, 1, 0, 0,
      64, -126, 100, 35, 37
  };

  /**
   * Left-pads with '0' to exactly twice expectedByteLength characters: length 4 and "abc" give
   * "00000abc". A longer input gives a negative count, skips the loop and comes back unchanged. A
   * null input throws at length().
   */
  public static String padBigIntegerStringToByteLength(int expectedByteLength,
      String inputString) {
    log.debug("expectedHexByteLength: {}", expectedByteLength);
    String tmp = inputString;
    int expectedStringLength = 2 * expectedByteLength;
    if (tmp.length() != expectedStringLength) {
      int numberOfZeroesToAdd = (expectedStringLength - tmp.length());
      log.debug("adding {} zeroes to our generated BigInteger ({})", numberOfZeroesToAdd,
          tmp.length());
      for (int j = 0; j < numberOfZeroesToAdd; j++) {
        tmp = "0" + tmp;
      }
      log.debug("new generated BigInteger String ({}): {}", tmp.length(), tmp);
    }
    return tmp;
  }

  public static BigInteger modAdd(BigInteger a, BigInteger b) {
    BigInteger output = a.add(b);
    output = output.mod(p);
    return output;
  }

  public static BigInteger modSubtract(BigInteger a, BigInteger b) {
    // Adding p first keeps the intermediate nonnegative for inputs in range, and mod makes the
    // result nonnegative in any case: a=1, b=3 gives 1+p−3, which is p−2.
    BigInteger output = a.add(p);
    output = output.subtract(b);
    output = output.mod(p);
    return output;
  }

  public static BigInteger modMultiply(BigInteger a, BigInteger b) {
    BigInteger output = a.multiply(b);
    output = output.mod(p);
    return output;
  }

  public static BigInteger modDiv2(BigInteger a) {
    BigInteger output = a;
    BigInteger two = new BigInteger("2");
    // Zero has no set bit (getLowestSetBit returns −1) and stays zero. An odd value gets p added,
    // which makes it even because p is odd, so the halving is exact: 1 becomes (1+p)/2, and
    // doubling that gives p+1 ≡ 1.
    if (output.getLowestSetBit() == 0) {
      output = output.add(p);
    }
    output = output.divide(two);
    return output;
  }

  public static BigInteger modExponent(BigInteger a, BigInteger b) {
    return a.modPow(b, BlsBigIntegerUtils.p);
  }

  /**
   * Read from the hex literals, p2 is p minus 2, so for a prime p this is inversion by Fermat's
   * little theorem. Zero maps to zero.
   */
  public static BigInteger modInvert(BigInteger a) {
    return modExponent(a, p2);
  }
}
