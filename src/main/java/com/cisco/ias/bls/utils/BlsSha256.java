package com.cisco.ias.bls.utils;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class BlsSha256 {

  /**
   * Writes SHA-256 of in[0 .. len) to the start of out, keeping only out.length bytes when out is
   * shorter than the 32-byte digest.
   */
  public static void sha256WithTruncate(byte[] out, byte[] in, int len) {
    MessageDigest md;
    try {
      md = MessageDigest.getInstance("SHA-256");
    } catch (NoSuchAlgorithmException e) {
      throw new IllegalStateException(e);
    }
    md.update(in, 0, len);
    byte[] digest = md.digest();
    System.arraycopy(digest, 0, out, 0, Math.min(digest.length, out.length));
  }
}
