/*
 * Groups three BlsBignum2 values a, b and c into a six-bignum element, which BlsBignum12 uses for
 * each of its halves. Every constructor except the default one copies each component, so the new
 * object shares no BlsBignum2 with its source. toByteArray delegates to BlsBignum2 for a, b and c
 * in that order, which gives the six bignum encodings in a fixed sequence.
 */
package com.cisco.ias.bls.model;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.apache.commons.codec.DecoderException;

/**
 * class BlsBignum6 - vector of six bigints
 */
public class BlsBignum6 {
    public BlsBignum2 a;
    public BlsBignum2 b;
    public BlsBignum2 c;
    public BlsBignum6() {
        a = new BlsBignum2();
        b = new BlsBignum2();
        c = new BlsBignum2();
    }
    public BlsBignum6(BlsBignum6 a) {
        this.a = new BlsBignum2(a.a);
        this.b = new BlsBignum2(a.b);
        this.c = new BlsBignum2(a.c);
    }
    public BlsBignum6(BlsBignum2 a, BlsBignum2 b,BlsBignum2 c) {
        this.a = new BlsBignum2(a);
        this.b = new BlsBignum2(b);
        this.c = new BlsBignum2(c);
    }

    /**
     * Arguments pair off in order: a1 and a2 go into a, a3 and a4 into b, and a5 and a6 into c.
     */
    public BlsBignum6(BlsBignum a1, BlsBignum a2, BlsBignum a3, BlsBignum a4, BlsBignum a5, BlsBignum a6) {
        a = new BlsBignum2(a1,a2);
        b = new BlsBignum2(a3,a4);
        c = new BlsBignum2(a5,a6);
    }

    @Override
    public String toString() {
        return String.format("%s\n%s\n%s",a,b,c);
    }

    public byte [] toByteArray() throws IOException, DecoderException {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        outputStream.write(a.toByteArray());
        outputStream.write(b.toByteArray());
        outputStream.write(c.toByteArray());
        return outputStream.toByteArray();
    }
}
