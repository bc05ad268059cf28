/*
 * Rebuilds a point from a 32-byte encoding that holds an x coordinate plus one sign bit, the top
 * bit of byte 31. It range-checks x, solves y² = x³ + 2 by raising to exp, confirms the root by
 * squaring, and then picks y or −y using the sign bit.
 */
package com.cisco.ias.bls.utils;

import com.cisco.ias.bls.model.BlsBignum;
import com.cisco.ias.bls.model.G1;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.binary.Hex;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BlsDeserialize {

  private static final Logger Log = LoggerFactory
      .getLogger(BlsDeserialize.class);

  /**
   * Reads only text[0..31] and throws if text is shorter. point.x is written before either false
   * return, so after a failure point holds a partial result.
   */
  public static boolean deserializeG1(G1 point, byte[] text) throws DecoderException {
    byte[] buf = new byte[32];
    System.arraycopy(text, 0, buf, 0, 32);
    Log.trace("top of bls_deserialize_g1 = ");
    Log.trace("text = {}", Hex.encodeHexString(text));
    Log.trace("buf = {}", Hex.encodeHexString(buf));
    buf[31] &= 0x7f;
    point.x = BlsBignum.importBignum(buf, 32);
    BlsBignum p_1 = BlsBignum.modSub(BlsBignum.modInt(0), BlsBignum.modInt(1));
    Log.trace("\n\n compare bls_compare( point.x, p_1 ) = {}", BlsBignum.compare(point.x, p_1));
    // p_1 is 0 − 1 mod p, so any x of p or above is rejected.
    if (BlsBignum.compare(point.x, p_1) > 0) {
      Log.trace("\n return after compare \n");
      return false;
    }

    BlsBignum x2 = BlsBignum.modMul(point.x, point.x);
    BlsBignum x3_2 = BlsBignum.modAdd(BlsBignum.modMul(point.x, x2), BlsBignum.modInt(2));
    BlsBignum y = BlsBignum.modExp(x3_2, new BlsBignum(BlsBigIntegerUtils.exp));
    Log.trace("\n bls_compare( bls_mod_mul( y, y ), x3_2 ) = ");
    Log.trace("{}", BlsBignum.compare(BlsBignum.modMul(y, y), x3_2));
    // The power yields a square root only when one exists. Squaring it back rejects x values whose
    // x³ + 2 has no root.
    if (0 != BlsBignum.compare(BlsBignum.modMul(y, y), x3_2)) {
      Log.trace("\n return after 0 != bls_compare( bls_mod_mul( y, y ), x3_2 ) \n");
      return false;
    }
    byte[] y_val = new byte[32];
    BlsBignum.exportBignum(y_val, 0, 32, y);
    // pick the root whose parity matches the sign bit of the encoding
    if ((y_val[0] & 1) != ((text[31] >> 7) & 1)) {
      Log.trace("compare (y_val[0]&1) != ((text[31]>>7)&1) ");
      y = BlsBignum.modSub(BlsBignum.modInt(0), y);
    }
    point.y = y;

    return true;
  }
}
