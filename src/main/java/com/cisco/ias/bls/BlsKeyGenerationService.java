package com.cisco.ias.bls;

import com.cisco.ias.bls.model.BlsBignum;
import com.cisco.ias.bls.model.G2;

/**
 * Key generation service for creating BLS key pairs. In the BLS scheme, the
 * public key is generated from a private key with a known Curve point operation.
 *
 */
public class BlsKeyGenerationService {

    /**
     * Generate BLS public key from a 32 byte private key.
     *
     * @param privateKey bytes of the private key
     * @return 128 bytes of opaque bytes for the point (x0, x1, y0, y1)
     */
    public static byte[] generatePublicKey(byte [] privateKey) throws Exception {
    	int publicKeyByteLength = 128;			//Size of pub key in bytes
        byte [] publicKey = new byte[publicKeyByteLength];

        //Point multiplication by curve generator.
        G2 g2Gen = G2.getG2Generator();
        G2 publicPoint = G2.g2Multiply(privateKey, g2Gen);

        // Writes x0, x1, y0, y1 as 32-byte little-endian blocks at offsets 0, 32, 64 and 96.
        // blsVerifyMessage and blsVerifyMessageTag read them back in the same order.
        BlsBignum.exportBignum(publicKey, 0, 32, publicPoint.x.d[0]); //Pad to 32 bytes
        BlsBignum.exportBignum(publicKey, 32, 32, publicPoint.x.d[1]); //Pad to 32 bytes
        BlsBignum.exportBignum(publicKey, 64, 32, publicPoint.y.d[0]); //Pad to 32 bytes
        BlsBignum.exportBignum(publicKey, 96, 32, publicPoint.y.d[1]); //Pad to 32 bytes

        return publicKey;
    }
}
