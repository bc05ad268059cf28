package com.cisco.ias.bls.model;

/**
 * class G1Jacobi - elliptic curves using Jacobi representation
 * Point is (x,y,z)=>(x/(z^2),y/(z^3))
 */
public class G1Jacobi
{
    /**
     * A fresh instance has null coordinates. Every field must be set before use.
     */
    public BlsBignum x,y,z;

    /**
     * Doubles a point in Jacobian coordinates.
     *
     * @param P the point to double
     * @return BlsG1Jacobian coord
     */
    private static G1Jacobi g1Double(G1Jacobi P) {

        //#point doubling:
        // a := x^2, b := y^2, c := b^2,
        BlsBignum a = BlsBignum.modMul(P.x, P.x); //x^2
        // The doubling formulas compute the tangent slope as 3x^2 with no a*z^4 term. They hold
        // only for curves y^2 = x^3 + b.
        BlsBignum b = BlsBignum.modMul(P.y, P.y); //y^2
        BlsBignum c = BlsBignum.modMul(b, b); //b^2
        // d := 2*((x+b)^2 - a - c)
        BlsBignum x1b = BlsBignum.modAdd(P.x, b);
        BlsBignum half_d = BlsBignum.modSub(BlsBignum.modMul(x1b, x1b), BlsBignum.modAdd(a, c));
        BlsBignum d = BlsBignum.modAdd(half_d, half_d);
        // e := 3a
        BlsBignum twoa = BlsBignum.modAdd(a, a);
        BlsBignum e = BlsBignum.modAdd(twoa, a);
        // f := e^2
        BlsBignum f = BlsBignum.modMul(e, e);
        // x := f - 2*d, y := e*(d - x) - 8*c, z := 2*y*z
        G1Jacobi S = new G1Jacobi();
        S.x = BlsBignum.modSub(f, BlsBignum.modAdd(d, d));
        BlsBignum twoc = BlsBignum.modAdd(c,c);
        BlsBignum fourc = BlsBignum.modAdd(twoc,twoc);
        // 8c is built as 4c + 4c using modular additions only.
        S.y =  BlsBignum.modSub(BlsBignum.modMul(e, BlsBignum.modSub(d, S.x)), BlsBignum.modAdd(fourc, fourc));
        // z' = 2*y*z. A point with y = 0 doubles to z = 0, which the affine conversion in
        // g1Multiply cannot invert.
        S.z = BlsBignum.modMul(P.y, BlsBignum.modAdd(P.z, P.z)) ;

        return S;
    }

    /**
     * @param P First G1 point
     * @param Q Second G1 point
     * @return sum (P + Q) of the two points
     */
    private static G1Jacobi g1Add(G1Jacobi P, G1Jacobi Q) {

        // z1z1 := z1^2
        BlsBignum z1z1 = BlsBignum.modMul(P.z, P.z);
        //  z2z2 := z2^2, u1 := x1*z2z2, u2 = x2*z1z1
        BlsBignum z2z2 = BlsBignum.modMul(Q.z,Q.z);
        BlsBignum u1 = BlsBignum.modMul(P.x, z2z2);
        BlsBignum u2 = BlsBignum.modMul(Q.x, z1z1);
        // s1   := y1*z2*z2z2, s2 = y2*z1*z1z1
        BlsBignum s1 = BlsBignum.modMul(BlsBignum.modMul(P.y, Q.z), z2z2);
        BlsBignum s2 = BlsBignum.modMul(BlsBignum.modMul(Q.y, P.z), z1z1);
        // h  := u2-u1, i := (2*h)^2, j = h*i
        BlsBignum h = BlsBignum.modSub(u2, u1);
        BlsBignum h2 = BlsBignum.modAdd(h, h);
        BlsBignum i = BlsBignum.modMul(h2, h2); //(2*h)^2
        BlsBignum j = BlsBignum.modMul(h, i);

        //  r  := 2*(s2-s1)
        //  v  := u1*i.
        BlsBignum r_half = BlsBignum.modSub(s2, s1); // s2-s1
        // The factor 2 in r pairs with i = (2h)^2, keeping the formulas consistent.
        BlsBignum r = BlsBignum.modAdd(r_half, r_half);
        BlsBignum v = BlsBignum.modMul(u1, i);

        G1Jacobi S = new G1Jacobi();
        // x := r^2 - j - 2*v
        S.x = BlsBignum.modSub(BlsBignum.modMul(r, r), BlsBignum.modAdd(j, BlsBignum.modAdd(v, v)));
        //y := r*(v - x) - 2*s1*j

        S.y = BlsBignum.modSub(BlsBignum.modMul(r, BlsBignum.modSub(v, S.x)), BlsBignum.modMul(s1, BlsBignum.modAdd(j, j)));

        //z := ((z1+z2)^2 - z1z1 - z2z2)*h
        BlsBignum z1pz2 = BlsBignum.modAdd(P.z, Q.z);
        // (z1+z2)^2 - z1z1 - z2z2 = 2*z1*z2, so z3 = 2*z1*z2*h.
        S.z = BlsBignum.modMul(h, BlsBignum.modSub(BlsBignum.modMul(z1pz2, z1pz2), BlsBignum.modAdd(z1z1, z2z2)));

        return S;
    }

    //! Multiplies a curve point by secret value, x. Returns x * P.
    public static G1 g1Multiply(byte [] x, G1 P_) {
        // P shares P_'s x and y objects. This is harmless because every mod* helper returns a new
        // BlsBignum and never changes its inputs.
        G1Jacobi P = new G1Jacobi();
        P.x = P_.x;
        P.y = P_.y;
        P.z = BlsBignum.modInt(1);

        boolean saw_1 = false;
        G1Jacobi Q = new G1Jacobi(); // effectively a placeholder
        // x is a 32-byte little-endian scalar. The loop walks its bits from most to least
        // significant, double-and-add style.
        for(int i = 31; i >= 0; i--) { // from MSB to LSB of private key

            //Each byte
            for(int j = 7; j >= 0; j--) {
                // Sign extension of x[i] does not affect the result, since j <= 7 and only bit 0
                // is kept.
                int bit = (x[i] >> j) & 1;
                // Leading zero bits are skipped, and the first set bit seeds Q = P. Example: x = 5
                // (binary 101) gives P, then 2P, then 4P + P = 5P.
                if (!saw_1) {
                    if (bit!=0) {
                        saw_1 = true;
                        Q = P;
                    }
                }
                else {
                    Q = g1Double(Q);        // Q = Q + Q
                    if (bit!=0) {
                        Q = g1Add(Q, P);    // Q = Q + P
                    }
                }
            }
        }
        G1 R = new G1();

        // An all-zero scalar leaves saw_1 false and returns (0, 0).
        if (!saw_1) {
            R.x = R.y = BlsBignum.modInt(0);
        }
        else {
            // convert from Jacobian to affine: (x/z^2, y/z^3)
            BlsBignum invz = BlsBignum.modInvert(Q.z);
            BlsBignum invz2 = BlsBignum.modMul(invz,invz);
            BlsBignum invz3 = BlsBignum.modMul(invz,invz2);
            R.x = BlsBignum.modMul(Q.x,invz2);
            R.y = BlsBignum.modMul(Q.y,invz3);
        }

        return R;
    }
}
