package com.cisco.ias.bls.utils;

import com.cisco.ias.bls.model.G1;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.binary.Hex;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BlsHash {

  private static final Logger Log = LoggerFactory.getLogger(BlsHash.class);

  /** Maps a message to a point on the curve using truncated sha256 hashes.
   * @param message message to hash
   * @param messageLength length of message
   * @return point on the curve
   */
  public static G1 HashToCurve(byte[] message, int messageLength) throws DecoderException {
    // The first 32 bytes hold the message hash. Counter bytes are written from index 32 on.
    byte[] rawHash = new byte[40];
    Log.trace("hashToCurve init rawHash = {}", Hex.encodeHexString(rawHash));
    BlsSha256.sha256WithTruncate(rawHash, message, messageLength);
    Log.trace("after sha256 rawHash = {}", Hex.encodeHexString(rawHash));
    byte i = 1;
    // Tries successive counters until the candidate x lies on the curve. A valid point is the only
    // exit.
    while (true) {
      byte[] second_hash = new byte[32];
      int k = 32;
      // For i from 1 to 127 this writes one byte, so the second hash covers 33 bytes.
      for (byte j = i; j != 0; j >>= 8) {
        rawHash[k] = (byte) (j & 0xff);
        k++;
      }
      BlsSha256.sha256WithTruncate(second_hash, rawHash, k);
      // Clears bit 6 of byte 31 and keeps bit 7, which deserializeG1 reads as the sign of y.
      second_hash[31] &= 0xbf;
      G1 point = new G1();
      boolean valid_point = BlsDeserialize.deserializeG1(point, second_hash);
      Log.trace("valid_point = {}", valid_point);
      if (valid_point) {
        return point;
      }
      i++;
    }
  }
}
