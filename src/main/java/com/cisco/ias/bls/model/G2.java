package com.cisco.ias.bls.model;

import com.cisco.ias.bls.utils.BlsExtension;

/**
 * class G2 - point on the twist y^2 = x^3 + (1 - i) over gf2, using Jacobi representation
 * Point is (x,y,z)=>(x/(z^2),y/(z^3)); an affine point has z = (1, 0).
 */
public class G2
{
    public BlsBignum2 x,y,z;

    public G2() {
        x = new BlsBignum2();
        y = new BlsBignum2();
        z = new BlsBignum2();
    }

    /**
     * The curve's standard G2 base point, of prime order r.
     */
    public static G2 getG2Generator() {
        G2 G = new G2();
        G.x.d[0] = new BlsBignum("061A10BB519EB62FEB8D8C7E8C61EDB6A4648BBB4898BF0D91EE4224C803FB2B");
        G.x.d[1] = new BlsBignum("0516AAF9BA737833310AA78C5982AA5B1F4D746BAE3784B70D8C34C1E7D54CF3");
        G.y.d[0] = new BlsBignum("021897A06BAF93439A90E096698C822329BD0AE6BDBE09BD19F0E07891CD2B9A");
        G.y.d[1] = new BlsBignum("0EBB2B0E7C8B15268F6D4456F5F38D37B09006FFD739C9578A2D1AEC6B3ACE9B");
        G.z = BlsExtension.gf2Int(1);
        return G;
    }

    /**
     * Doubles a point; the same formulas as G1Jacobi.g1Double over gf2.
     */
    private static G2 g2Double(G2 P) {
        BlsBignum2 a = BlsExtension.gf2Mul(P.x, P.x);
        BlsBignum2 b = BlsExtension.gf2Mul(P.y, P.y);
        BlsBignum2 c = BlsExtension.gf2Mul(b, b);
        BlsBignum2 x1b = BlsExtension.gf2Add(P.x, b);
        BlsBignum2 half_d = BlsExtension.gf2Sub(BlsExtension.gf2Mul(x1b, x1b), BlsExtension.gf2Add(a, c));
        BlsBignum2 d = BlsExtension.gf2Add(half_d, half_d);
        BlsBignum2 e = BlsExtension.gf2Add(BlsExtension.gf2Add(a, a), a);
        BlsBignum2 f = BlsExtension.gf2Mul(e, e);
        G2 S = new G2();
        S.x = BlsExtension.gf2Sub(f, BlsExtension.gf2Add(d, d));
        BlsBignum2 fourc = BlsExtension.gf2Add(BlsExtension.gf2Add(c, c), BlsExtension.gf2Add(c, c));
        S.y = BlsExtension.gf2Sub(BlsExtension.gf2Mul(e, BlsExtension.gf2Sub(d, S.x)), BlsExtension.gf2Add(fourc, fourc));
        S.z = BlsExtension.gf2Mul(P.y, BlsExtension.gf2Add(P.z, P.z));
        return S;
    }

    /**
     * Adds two distinct points; the same formulas as G1Jacobi.g1Add over gf2.
     */
    private static G2 g2Add(G2 P, G2 Q) {
        BlsBignum2 z1z1 = BlsExtension.gf2Mul(P.z, P.z);
        BlsBignum2 z2z2 = BlsExtension.gf2Mul(Q.z, Q.z);
        BlsBignum2 u1 = BlsExtension.gf2Mul(P.x, z2z2);
        BlsBignum2 u2 = BlsExtension.gf2Mul(Q.x, z1z1);
        BlsBignum2 s1 = BlsExtension.gf2Mul(BlsExtension.gf2Mul(P.y, Q.z), z2z2);
        BlsBignum2 s2 = BlsExtension.gf2Mul(BlsExtension.gf2Mul(Q.y, P.z), z1z1);
        BlsBignum2 h = BlsExtension.gf2Sub(u2, u1);
        BlsBignum2 h2 = BlsExtension.gf2Add(h, h);
        BlsBignum2 i = BlsExtension.gf2Mul(h2, h2);
        BlsBignum2 j = BlsExtension.gf2Mul(h, i);
        BlsBignum2 r_half = BlsExtension.gf2Sub(s2, s1);
        BlsBignum2 r = BlsExtension.gf2Add(r_half, r_half);
        BlsBignum2 v = BlsExtension.gf2Mul(u1, i);
        G2 S = new G2();
        S.x = BlsExtension.gf2Sub(BlsExtension.gf2Mul(r, r), BlsExtension.gf2Add(j, BlsExtension.gf2Add(v, v)));
        S.y = BlsExtension.gf2Sub(BlsExtension.gf2Mul(r, BlsExtension.gf2Sub(v, S.x)), BlsExtension.gf2Mul(s1, BlsExtension.gf2Add(j, j)));
        BlsBignum2 z1pz2 = BlsExtension.gf2Add(P.z, Q.z);
        S.z = BlsExtension.gf2Mul(h, BlsExtension.gf2Sub(BlsExtension.gf2Mul(z1pz2, z1pz2), BlsExtension.gf2Add(z1z1, z2z2)));
        return S;
    }

    //! Multiplies a twist point by secret value, x. Returns x * P in affine form (z = 1).
    public static G2 g2Multiply(byte [] x, G2 P) {
        boolean saw_1 = false;
        G2 Q = new G2();
        // x is a 32-byte little-endian scalar, read from the most significant bit as in
        // G1Jacobi.g1Multiply.
        for(int i = 31; i >= 0; i--) {
            for(int j = 7; j >= 0; j--) {
                int bit = (x[i] >> j) & 1;
                if (!saw_1) {
                    if (bit!=0) {
                        saw_1 = true;
                        Q = P;
                    }
                }
                else {
                    Q = g2Double(Q);
                    if (bit!=0) {
                        Q = g2Add(Q, P);
                    }
                }
            }
        }
        G2 R = new G2();

        // An all-zero scalar returns all zeros, as g1Multiply does.
        if (saw_1) {
            // convert from Jacobian to affine: (x/z^2, y/z^3)
            BlsBignum2 invz = BlsExtension.gf2Invert(Q.z);
            BlsBignum2 invz2 = BlsExtension.gf2Mul(invz, invz);
            BlsBignum2 invz3 = BlsExtension.gf2Mul(invz, invz2);
            R.x = BlsExtension.gf2Mul(Q.x, invz2);
            R.y = BlsExtension.gf2Mul(Q.y, invz3);
            R.z = BlsExtension.gf2Int(1);
        }

        return R;
    }
}
