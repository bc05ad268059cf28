/*
 * Holds two BlsBignum values in d[0] and d[1], zero by default. The copying constructors build new
 * BlsBignum objects, so this vector shares none of them with its source.
 */
package com.cisco.ias.bls.model;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.apache.commons.codec.DecoderException;

/**
 * class BlsBignum2:
 * vector of two bignums (for G2)
 */
public class BlsBignum2 {
    public BlsBignum d[] = new BlsBignum[2];
    public BlsBignum2() {
        d[0] = new BlsBignum("0");
        d[1] = new BlsBignum("0");
    }
    public BlsBignum2(BlsBignum a, BlsBignum b) {
        // this() first sets both slots to zero, and the next lines overwrite them.
        this();
        d[0] = new BlsBignum(a);
        d[1] = new BlsBignum(b);
    }
    public BlsBignum2(BlsBignum2 a) {
        this();
        d[0] = new BlsBignum(a.d[0]);
        d[1] = new BlsBignum(a.d[1]);
    }

    @Override
    public String toString() {
        return String.format("%s\n%s",d[0],d[1]);
    }

    /**
     * d[0] bytes come before d[1]; BlsBignum6 and BlsBignum12 chain this, fixing the layout that
     * tags hash.
     */
    public byte [] toByteArray() throws IOException, DecoderException {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        outputStream.write(d[0].toByteArray());
        outputStream.write(d[1].toByteArray());
        return outputStream.toByteArray();
    }
}
