/*
 * Exercises BLS signing and verification with fixed 32-byte secret keys. A signature must verify
 * only with its own public key and message. A tag made from a signature must match only the signed
 * message. A signature encoding out of range must be rejected by both checks, returning false
 * rather than throwing.
 */
package com.cisco.ias.bls;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import org.junit.jupiter.api.Test;

class BlsSignatureServiceTest {

  /**
   * Byte i is seed + 37*i cut to 8 bits. For seed 1, bytes 3 and 4 are 112 and 149, and 149 is
   * stored as -107. Different seeds give different keys.
   */
  private static byte[] key(int seed) {
    byte[] sk = new byte[32];
    for (int i = 0; i < 32; i++) {
      sk[i] = (byte) (seed + 37 * i);
    }
    return sk;
  }

  private static final byte[] MESSAGE = "message".getBytes();
  private static final byte[] OTHER = "other message".getBytes();

  @Test
  void signatureVerifiesOnlyForItsMessageAndKey() throws Exception {
    byte[] pk = BlsKeyGenerationService.generatePublicKey(key(1));
    byte[] sig = BlsSignatureService.blsSignMessage(key(1), MESSAGE);

    assertTrue(BlsSignatureService.blsVerifyMessage(sig, pk, MESSAGE));
    assertFalse(BlsSignatureService.blsVerifyMessage(sig, pk, OTHER));
    assertFalse(BlsSignatureService.blsVerifyMessage(sig,
        BlsKeyGenerationService.generatePublicKey(key(2)), MESSAGE));
  }

  @Test
  void tagFromSignatureMatchesOnlyTheSignedMessage() throws Exception {
    byte[] pk = BlsKeyGenerationService.generatePublicKey(key(3));
    // Starts zero-filled. The later assertions depend on blsVerifyGenerateTag writing the tag into
    // this array.
    byte[] tag = new byte[32];

    assertTrue(BlsSignatureService.blsVerifyGenerateTag(tag,
        BlsSignatureService.blsSignMessage(key(3), MESSAGE)));
    assertTrue(BlsSignatureService.blsVerifyMessageTag(tag, pk, MESSAGE));
    assertFalse(BlsSignatureService.blsVerifyMessageTag(tag, pk, OTHER));
  }

  @Test
  void malformedSignatureIsRefused() throws Exception {
    // x = 2^255 - 1 is above p - 1
    byte[] sig = new byte[32];
    Arrays.fill(sig, (byte) 0xff);
    byte[] tag = new byte[32];

    assertFalse(BlsSignatureService.blsVerifyMessage(sig,
        BlsKeyGenerationService.generatePublicKey(key(1)), MESSAGE));
    assertFalse(BlsSignatureService.blsVerifyGenerateTag(tag, sig));
  }
}
