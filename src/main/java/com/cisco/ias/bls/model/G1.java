package com.cisco.ias.bls.model;

/**
 * class G1 - affine point (x, y) on y^2 = x^3 + 2 over p. g1Multiply gives (0, 0) for a zero
 * scalar.
 */
public class G1
{
    public BlsBignum x,y;
}
