package com.cisco.ias.bls;

import com.cisco.ias.bls.model.BlsBignum;
import com.cisco.ias.bls.model.BlsBignum12;
import com.cisco.ias.bls.model.G1;
import com.cisco.ias.bls.model.G1Jacobi;
import com.cisco.ias.bls.model.G2;
import com.cisco.ias.bls.utils.BlsDeserialize;
import com.cisco.ias.bls.utils.BlsExtension;
import com.cisco.ias.bls.utils.BlsHash;
import com.cisco.ias.bls.utils.BlsPair;
import com.cisco.ias.bls.utils.BlsSha256;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.util.Arrays;
import java.util.Base64;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.binary.Hex;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The entry point for a java implementation of the BLS signature
 * scheme. It is recommended to use the following functions:
 *
 * blsSignMessage - sign a message with a BLS private key blsVerifyMessage
 * - verify a signature of a BLS message
 *
 */
public class BlsSignatureService {

    private static final Logger Log = LoggerFactory.getLogger(BlsSignatureService.class);

    /**
     * Returns whether x is odd.
     *
     * @param x the BlsBignum x
     * @return true if x mod 2 is not zero
     */
    private static boolean modIsOdd(BlsBignum x) {
        return !x.d.mod(new BigInteger("2")).equals(BigInteger.ZERO);
    }

    /**
     * Bls-sign a message.
     *
     * @param privateKey 32 bytes of private key
     * @param message any number of bytes of message
     * @return the 32 bytes of signature x coordinate
     */
    public static byte[] blsSignMessage(byte[] privateKey, byte[] message) throws DecoderException, UnsupportedEncodingException {

        // A null message throws NullPointerException here, before hashing. Bytes outside US-ASCII
        // appear as replacement characters in this log line only.
        Log.debug("message: {}, length: {}, ascii: {}",
                Hex.encodeHexString(message), message.length, new String(message, "US-ASCII"));

        // Verification hashes the full message the same way, so both sides must pass the whole
        // array and its full length.
        G1 hash = BlsHash.HashToCurve(message, message.length);

        // g1Multiply reads privateKey bytes 31 down to 0 as a little-endian scalar. Fewer than 32
        // bytes throws ArrayIndexOutOfBoundsException, and bytes past index 31 are ignored.
        G1 sig_point = G1Jacobi.g1Multiply(privateKey, hash);

        //Export signature x point. Format first "x" component to Hex, use padding.
        int signatureLength = 32;
        byte [] signature = new byte[signatureLength];
        // x is written little-endian, so signature[31] holds its most significant byte.
        BlsBignum.exportBignum(signature, 0, signatureLength, sig_point.x);

        //Encode the parity of y in the top bit of the last byte
        if (modIsOdd(sig_point.y)) {
            // The y parity goes in the top bit of that most significant byte. On verify,
            // deserializeG1 uses this odd/even flag to pick y.
            signature[31] |= 0x80;
        }
        Log.debug("final signature Hex: {}, Base64: {}",
                Hex.encodeHexString(signature), Base64.getEncoder().encodeToString(signature));

        return signature;
    }

    /**
     * Bls-verify signature of a message. NOTE: The current java.security api
     * is not used.
     *
     * @param signature 32 bytes of the signature
     * @param publicKey 128 bytes of public key (x, y)
     * @param message any number of bytes of message
     * @return indicator of whether this signature is valid
     */
    public static boolean blsVerifyMessage(byte[] signature, byte[] publicKey, byte [] message) throws DecoderException {

        //extract x coordinate via deserialize (on the wire we
        //just have odd/even and deserialize resolves the y value)
        G1 sig = new G1();
        // A malformed signature makes the method return false rather than throw.
        boolean deserialized = BlsDeserialize.deserializeG1(sig, signature);
        if (!deserialized) {
            return false;
        }

        G2 G2_gen = G2.getG2Generator();
        // By bilinearity, e(sk*H(M), g2) equals e(H(M), sk*g2) when the signature and public key
        // come from the same sk.
        BlsBignum12 e1 = BlsPair.pair(sig, G2_gen);

        //extract public key
        G2 pub_key = new G2();
        // The layout matches generatePublicKey. publicKey must have at least 128 bytes, or
        // arraycopy throws.
        pub_key.x.d[0] = BlsBignum.importBignum(publicKey, 0, 32);
        pub_key.x.d[1] = BlsBignum.importBignum(publicKey, 32, 32);
        pub_key.y.d[0] = BlsBignum.importBignum(publicKey, 64, 32);
        pub_key.y.d[1] = BlsBignum.importBignum(publicKey, 96, 32);
        // z = (1, 0) lifts the affine key into projective form.
        pub_key.z.d[0] = BlsBignum.modInt(1);
        pub_key.z.d[1] = BlsBignum.modInt(0);

         G1 hash = BlsHash.HashToCurve(message, message.length);

        //get e(F(M), PK)
        BlsBignum12 e2 = BlsPair.pair(hash, pub_key);

        if (BlsExtension.gf12Equal(e1, e2)) {
            return true;
        }

        return false;
    }


    /**
     * Deserializes the signature, pairs it with the G2 generator and writes
     * the truncated SHA-256 of the result into tag.
     */
    public static boolean blsVerifyGenerateTag(byte[] tag, byte [] signature)
            throws IOException, DecoderException {

        //extract x coordinate via deserialize (on the wire we
        //just have odd/even and deserialize resolves the y value)
        G1 sig = new G1();
        boolean deserialized = BlsDeserialize.deserializeG1(sig, signature);
        if (!deserialized) {
            return false;
        }
        G2 G2_gen = G2.getG2Generator();
        // The tag depends only on the signature. blsVerifyMessageTag recomputes the same digest
        // from the message and public key, so the two match when the pairing check would pass.
        BlsBignum12 e1 = BlsPair.pair(sig, G2_gen);

        byte [] e1Bytes = e1.toByteArray();

        // tag must be 32 bytes long: blsVerifyMessageTag compares it with Arrays.equals against a
        // 32-byte buffer, and arrays of different lengths never match.
        BlsSha256.sha256WithTruncate(tag, e1Bytes, e1Bytes.length);

        return true;
    }

    /**
     * Checks the tag against the truncated SHA-256 of e(F(M), PK).
     */
    public static boolean blsVerifyMessageTag(byte[] tag, byte[] publicKey, byte [] message)
            throws IOException, DecoderException {

        //extract public key
        G2 publicKeyG2 = new G2();
        publicKeyG2.x.d[0] = BlsBignum.importBignum(publicKey, 0, 32);
        publicKeyG2.x.d[1] = BlsBignum.importBignum(publicKey, 32, 32);
        publicKeyG2.y.d[0] = BlsBignum.importBignum(publicKey, 64, 32);
        publicKeyG2.y.d[1] = BlsBignum.importBignum(publicKey, 96, 32);
        publicKeyG2.z.d[0] = BlsBignum.modInt(1);
        publicKeyG2.z.d[1] = BlsBignum.modInt(0);

        G1 hash = BlsHash.HashToCurve(message, message.length);

        //get e(F(M), PK)
        BlsBignum12 e2 = BlsPair.pair(hash, publicKeyG2);

        // The serialization order a, b and then each inner order must match blsVerifyGenerateTag,
        // or the digests differ.
        byte [] e2Bytes = e2.toByteArray();
        byte [] e2Hash = new byte [32];

        BlsSha256.sha256WithTruncate(e2Hash, e2Bytes, e2Bytes.length);

        if (Arrays.equals(tag, e2Hash)) {
            return true;
        }
        return false;
    }
}
