/*
 * Stores a twelve-bignum value as two BlsBignum6 halves, a and b, and turns it into bytes for
 * hashing. Every constructor except the default one copies its inputs. toByteArray writes the
 * bytes of a and then of b. BlsSignatureService hashes that output both to make a tag and to check
 * one, so both sides must use the same order.
 */
package com.cisco.ias.bls.model;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.apache.commons.codec.DecoderException;

/**
 * class BlsBignum12 - pair of BlsBignum6 values (twelve bignums)
 */
public class BlsBignum12 {
    public BlsBignum6 a;
    public BlsBignum6 b;
    public BlsBignum12() {
        a = new BlsBignum6();
        b = new BlsBignum6();
    }
    public BlsBignum12(BlsBignum6 a,BlsBignum6 b) {
        this.a = new BlsBignum6(a);
        this.b = new BlsBignum6(b);
    }
    public BlsBignum12(BlsBignum12 a) {
        this.a = new BlsBignum6(a.a);
        this.b = new BlsBignum6(a.b);
    }
    /**
     * a1 to a6 fill half a and a7 to a12 fill half b, with each consecutive pair going into one
     * BlsBignum2.
     */
    public BlsBignum12(
            BlsBignum a1,
            BlsBignum a2,
            BlsBignum a3,
            BlsBignum a4,
            BlsBignum a5,
            BlsBignum a6,
            BlsBignum a7,
            BlsBignum a8,
            BlsBignum a9,
            BlsBignum a10,
            BlsBignum a11,
            BlsBignum a12) {
        a = new BlsBignum6(a1,a2,a3,a4,a5,a6);
        b = new BlsBignum6(a7,a8,a9,a10,a11,a12);
    }

    @Override
    public String toString() {
        return String.format("%s\n%s",a,b);
    }

    public byte [] toByteArray() throws IOException, DecoderException {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        outputStream.write(a.toByteArray());
        outputStream.write(b.toByteArray());
        return outputStream.toByteArray();
    }
}
