/*
 * Arithmetic for a tower of extension fields over the integers mod p, built from BlsBignum
 * helpers. A BlsBignum2 holds d[0] + d[1]·i with i² = −1. A BlsBignum6 holds a + b·v + c·v² over
 * BlsBignum2 with v³ = ξ = 1 + i, and a BlsBignum12 holds a + b·w over BlsBignum6 with w² = v.
 * Each level calls only the level below, so gf12 routines reduce to gf6, then gf2, then single
 * modular operations. Results are new top-level objects, though gf2Frobenius and gf12UnitaryInv
 * reuse a component of their argument.
 */
package com.cisco.ias.bls.utils;

import com.cisco.ias.bls.model.BlsBignum;
import com.cisco.ias.bls.model.BlsBignum12;
import com.cisco.ias.bls.model.BlsBignum2;
import com.cisco.ias.bls.model.BlsBignum6;

public class BlsExtension {

  /** add two elements of gf2 */
  public static BlsBignum2 gf2Add(BlsBignum2 a, BlsBignum2 b) {
    BlsBignum2 r = new BlsBignum2();
    r.d[0] = BlsBignum.modAdd(a.d[0], b.d[0]);
    r.d[1] = BlsBignum.modAdd(a.d[1], b.d[1]);
    return r;
  }

  public static BlsBignum2 gf2Sub(BlsBignum2 a, BlsBignum2 b) {
    BlsBignum2 r = new BlsBignum2();
    r.d[0] = BlsBignum.modSub(a.d[0], b.d[0]);
    r.d[1] = BlsBignum.modSub(a.d[1], b.d[1]);
    return r;
  }

  /**
   * Computes (a0 + a1·i)(b0 + b1·i) with i² = −1: the real part is a0·b0 − a1·b1 and the imaginary
   * part is a0·b1 + a1·b0.
   */
  public static BlsBignum2 gf2Mul(BlsBignum2 a, BlsBignum2 b) {
    BlsBignum2 r = new BlsBignum2();
    r.d[0] = BlsBignum.modSub(BlsBignum.modMul(a.d[0], b.d[0]),
        BlsBignum.modMul(a.d[1], b.d[1]));
    r.d[1] = BlsBignum.modAdd(BlsBignum.modMul(a.d[0], b.d[1]),
        BlsBignum.modMul(a.d[1], b.d[0]));
    return r;
  }

  /**
   * Multiplies the conjugate (a0, −a1) by the inverse of the norm a0² + a1². Zero has no inverse,
   * so callers must pass a nonzero value.
   */
  public static BlsBignum2 gf2Invert(BlsBignum2 a) {
    BlsBignum a2b2 = BlsBignum
        .modAdd(BlsBignum.modMul(a.d[0], a.d[0]), BlsBignum.modMul(a.d[1], a.d[1]));
    BlsBignum inva2b2 = BlsBignum.modInvert(a2b2);
    BlsBignum2 r = new BlsBignum2();
    r.d[0] = BlsBignum.modMul(a.d[0], inva2b2);
    r.d[1] = BlsBignum.modSub(BlsBignum.modInt(0), BlsBignum.modMul(a.d[1], inva2b2));
    return r;
  }

  public static BlsBignum2 gf2Div2(BlsBignum2 a) {
    BlsBignum2 r = new BlsBignum2();
    r.d[0] = BlsBignum.modDiv2(a.d[0]);
    r.d[1] = BlsBignum.modDiv2(a.d[1]);
    return r;
  }

  /**
   * Puts val in d[0] and zero in d[1]. gf2Int(0) is the additive zero used by gf6Neg.
   */
  public static BlsBignum2 gf2Int(int val) {
    BlsBignum2 r = new BlsBignum2();
    r.d[0] = BlsBignum.modInt(val);
    r.d[1] = BlsBignum.modInt(0);
    return r;
  }

  /**
   * Multiplies by ξ = 1 + i: (a0 + a1·i)(1 + i) = (a0 − a1) + (a0 + a1)·i.
   */
  public static BlsBignum2 gf2MulXi(BlsBignum2 a) {
    BlsBignum2 r = new BlsBignum2();
    r.d[0] = BlsBignum.modSub(a.d[0], a.d[1]);
    r.d[1] = BlsBignum.modAdd(a.d[0], a.d[1]);
    return r;
  }

  /**
   * Computes the conjugate a0 − a1·i. The result's d[0] is the same BlsBignum reference as the
   * input's.
   */
  public static BlsBignum2 gf2Frobenius(BlsBignum2 a) {
    BlsBignum2 r = new BlsBignum2();
    r.d[0] = a.d[0];
    r.d[1] = BlsBignum.modSub(BlsBignum.modInt(0), a.d[1]);
    return r;
  }

  public static boolean gf2IsZero(BlsBignum2 a) {
    return 0 == BlsBignum.compare(a.d[0], BlsBignum.modInt(0)) && 0 == BlsBignum
        .compare(a.d[1], BlsBignum.modInt(0));
  }

  public static boolean bls_gf2_equal(BlsBignum2 x, BlsBignum2 y) {
    if (0 == BlsBignum.compare(x.d[0], y.d[0]) && 0 == BlsBignum.compare(x.d[1], y.d[1])) {
      return true;
    } else {
      return false;
    }
  }

  public static BlsBignum6 gf6Add(BlsBignum6 a, BlsBignum6 b) {
    BlsBignum6 r = new BlsBignum6();
    r.a = gf2Add(a.a, b.a);
    r.b = gf2Add(a.b, b.b);
    r.c = gf2Add(a.c, b.c);
    return r;
  }

  public static BlsBignum6 gf6Sub(BlsBignum6 a, BlsBignum6 b) {
    BlsBignum6 r = new BlsBignum6();
    r.a = gf2Sub(a.a, b.a);
    r.b = gf2Sub(a.b, b.b);
    r.c = gf2Sub(a.c, b.c);
    return r;
  }

  /**
   * Subtracts each coefficient from gf2Int(0), which gives the additive inverse.
   */
  public static BlsBignum6 gf6Neg(BlsBignum6 a) {
    BlsBignum6 r = new BlsBignum6();
    BlsBignum2 zero = gf2Int(0);
    r.a = gf2Sub(zero, a.a);
    r.b = gf2Sub(zero, a.b);
    r.c = gf2Sub(zero, a.c);
    return r;
  }

  /**
   * Returns x·v + y. Shifting x up one power of v moves x.c to v³, which wraps to ξ·x.c in the
   * constant slot.
   */
  public static BlsBignum6 gf6AddXi(BlsBignum6 x, BlsBignum6 y) {
    BlsBignum2 t = new BlsBignum2();
    t = gf2MulXi(x.c);
    BlsBignum6 z = new BlsBignum6();
    z.c = gf2Add(x.b, y.c);
    z.b = gf2Add(x.a, y.b);
    z.a = gf2Add(t, y.a);
    return z;
  }

  /**
   * Uses a Karatsuba-style product with six gf2 multiplications instead of nine. Each Z term is a
   * cross sum, for example (b+c)(e+f) − be − cf = bf + ce.
   */
  public static BlsBignum6 gf6Mul(BlsBignum6 x, BlsBignum6 y) {
    BlsBignum2 a = x.a;
    BlsBignum2 b = x.b;
    BlsBignum2 c = x.c;
    BlsBignum2 d = y.a;
    BlsBignum2 e = y.b;
    BlsBignum2 f = y.c;
    BlsBignum2 t1, t2;
    BlsBignum2 ZA, ZB, ZC, BE, CF, AD;
    t1 = gf2Add(b, c);
    t2 = gf2Add(e, f);
    ZA = gf2Mul(t1, t2);
    t1 = gf2Add(a, b);
    t2 = gf2Add(e, d);
    ZB = gf2Mul(t1, t2);
    t1 = gf2Add(a, c);
    t2 = gf2Add(d, f);
    ZC = gf2Mul(t1, t2);
    BE = gf2Mul(b, e);
    CF = gf2Mul(c, f);
    AD = gf2Mul(a, d);
    ZA = gf2Sub(ZA, BE);
    ZA = gf2Sub(ZA, CF);
    ZB = gf2Sub(ZB, AD);
    ZB = gf2Sub(ZB, BE);
    ZC = gf2Sub(ZC, AD);
    ZC = gf2Sub(ZC, CF);
    // Degree-3 and degree-4 terms wrap through v³ = ξ: bf+ce joins ad in the constant slot and cf
    // joins ae+bd in the v slot, each times ξ. be joins af+cd in the v² slot.
    ZA = gf2MulXi(ZA);
    ZA = gf2Add(ZA, AD);
    CF = gf2MulXi(CF);
    ZB = gf2Add(ZB, CF);
    ZC = gf2Add(ZC, BE);
    BlsBignum6 z = new BlsBignum6();
    z.a = ZA;
    z.b = ZB;
    z.c = ZC;
    return z;
  }

  public static boolean gf6IsZero(BlsBignum6 x) {
    return gf2IsZero(x.a) && gf2IsZero(x.b) && gf2IsZero(x.c);
  }

  /**
   * Inverts through the adjugate A = a² − ξbc, B = ξc² − ab, C = b² − ac. The norm q = aA + ξ(cB +
   * bC) lies in gf2, so one gf2Invert gives the inverse (A, B, C)·q⁻¹.
   */
  public static BlsBignum6 gf6Invert(BlsBignum6 x) {
    BlsBignum2 a = x.a;
    BlsBignum2 b = x.b;
    BlsBignum2 c = x.c;
    BlsBignum2 aa = gf2Mul(a, a);
    BlsBignum2 bb = gf2Mul(b, b);
    BlsBignum2 cc = gf2Mul(c, c);
    BlsBignum2 ab = gf2Mul(a, b);
    BlsBignum2 bc = gf2Mul(b, c);
    BlsBignum2 ac = gf2Mul(c, a);
    BlsBignum6 p = new BlsBignum6();
    BlsBignum2 T = new BlsBignum2();
    T = gf2MulXi(bc);
    T = gf2Sub(aa, T);
    p.a = T;

    T = gf2MulXi(cc);
    T = gf2Sub(T, ab);
    p.b = T;

    T = gf2Sub(bb, ac);
    p.c = T;
    T = gf2Mul(p.b, c);
    BlsBignum2 T2 = gf2Mul(p.c, b);
    T = gf2Add(T, T2);
    T = gf2MulXi(T);
    T2 = gf2Mul(p.a, a);
    T = gf2Add(T, T2);
    BlsBignum2 q = T;
    q = gf2Invert(q);
    BlsBignum6 y = new BlsBignum6();
    y.a = gf2Mul(p.a, q);
    y.b = gf2Mul(p.b, q);
    y.c = gf2Mul(p.c, q);
    return y;
  }

  public static boolean bls_gf6_equal(BlsBignum6 x, BlsBignum6 y) {
    if (bls_gf2_equal(x.a, y.a) && bls_gf2_equal(x.b, y.b) && bls_gf2_equal(x.c, y.c)) {
      return true;
    } else {
      return false;
    }
  }

  /**
   * With w² = v, (a + b·w)(c + d·w) = (ac + bd·v) + (ad + bc)·w. The w coefficient comes from
   * (a+b)(c+d) − ac − bd, so only three gf6 multiplications are needed.
   */
  public static BlsBignum12 gf12Mul(BlsBignum12 x, BlsBignum12 y) {
    BlsBignum6 a = x.a;
    BlsBignum6 b = x.b;
    BlsBignum6 c = y.a;
    BlsBignum6 d = y.b;
    BlsBignum6 t1, t2;
    BlsBignum6 AC, BD, T;
    t1 = gf6Add(a, b);
    t2 = gf6Add(c, d);
    AC = gf6Mul(a, c);
    BD = gf6Mul(b, d);
    // gf6AddXi(BD, AC) yields bd·v + ac.
    T = gf6AddXi(BD, AC);
    BlsBignum12 z = new BlsBignum12();
    z.a = T;
    T = gf6Mul(t1, t2);
    T = gf6Sub(T, AC);
    T = gf6Sub(T, BD);
    z.b = T;

    return z;
  }

  public static boolean gf12IsZero(BlsBignum12 x) {
    return gf6IsZero(x.a) && gf6IsZero(x.b);
  }

  /**
   * Conjugates all six gf2 coefficients, then scales five of them by constants imported from the
   * byte tables; y.a.a is left unscaled. It writes straight into y.a and y.b, so it needs new
   * BlsBignum12() to provide both. z is reused as the multiplier, with both halves reassigned
   * before each gf2Mul.
   */
  public static BlsBignum12 gf12Frobenius(BlsBignum12 x) {
    BlsBignum12 y = new BlsBignum12();
    y.a.a = gf2Frobenius(x.a.a);
    y.a.b = gf2Frobenius(x.a.b);
    y.a.c = gf2Frobenius(x.a.c);
    y.b.a = gf2Frobenius(x.b.a);
    y.b.b = gf2Frobenius(x.b.b);
    y.b.c = gf2Frobenius(x.b.c);
    BlsBignum2 z = new BlsBignum2();
    // This multiplier has a zero d[0], and the next one has a zero d[1].
    z.d[0] = BlsBignum.modInt(0);
    byte[] abb = {
        11, 0, 0, 0, 0, 0, -128, -39, 12, 0, 0, 0, 0, 0, 24, 24, 6, 0, 0, 0,
        64, -21, -128, 112, 1, 0, 0, 64, -126, 100, 35, 37
    };
    z.d[1] = BlsBignum.importBignum(abb, 32);
    y.a.b = gf2Mul(y.a.b, z);
    byte[] aca = {
        12, 0, 0, 0, 0, 0, -128, -39, 12, 0, 0, 0, 0, 0, 24, 24, 6, 0, 0, 0, 64, -21, -128,
        112, 1, 0, 0, 64, -126, 100, 35, 37
    };
    z.d[0] = BlsBignum.importBignum(aca, 32);
    z.d[1] = BlsBignum.modInt(0);
    y.a.c = gf2Mul(y.a.c, z);
    byte[] baa = {
        -23, 109, 42, 111, -64, -26, 125, -31, -62, 119, 63, 77, -110, 116, 9, -123,
        63, -107, 70, -88, 80, -101, 73, -74, -116, 124, 46, 33, 25, 118, 55, 27
    };
    byte[] bab = {
        42, -110, -43, -112, 63, 25, -126, -59, 80, -120, -64, -78, 109, -117, 23, -36,
        -56, 106, -71, 87, 47, -78, -22, 3, 117, -125, -47, 30, 105, -18, -21, 9
    };

    z.d[0] = BlsBignum.importBignum(baa, 32);
    z.d[1] = BlsBignum.importBignum(bab, 32);
    y.b.a = gf2Mul(y.b.a, z);
    byte[] bb = {
        -59, -127, -117, -27, -22, -114, 27, 75, -65, -116, -41, 98, 14, 58, 51, -89,
        117, -96, -118, -124, -88, -121, -101, -58, -72, 77, -97, -93, -47, -55, -33, 35
    };
    z.d[0] = BlsBignum.importBignum(bb, 32);
    // The same table fills both halves, so this multiplier has equal real and imaginary parts.
    z.d[1] = BlsBignum.importBignum(bb, 32);
    y.b.b = gf2Mul(y.b.b, z);
    byte[] bca = {
        -101, -17, -75, 84, -85, 117, -103, -123, 110, 4, 23, -80, -96, -82, 27, -53,
        -84, 53, -47, 44, 121, -43, -80, -62, 67, -54, -51, -124, 104, -37, -13, 25
    };
    byte[] bcb = {
        120, 16, 74, -85, 84, -118, 102, 33, -91, -5, -24, 79, 95, 81, 5, -106,
        91, -54, 46, -45, 6, 120, -125, -9, -67, 53, 50, -69, 25, -119, 47, 11
    };

    z.d[0] = BlsBignum.importBignum(bca, 32);
    z.d[1] = BlsBignum.importBignum(bcb, 32);
    y.b.c = gf2Mul(y.b.c, z);
    return y;
  }

  /**
   * Divides the conjugate a − b·w by the norm a² − v·b², which lies in gf6: y = (a·t, −b·t), where
   * t is the norm's inverse.
   */
  public static BlsBignum12 gf12Invert(BlsBignum12 x) {
    BlsBignum6 a = x.a;
    BlsBignum6 b = x.b;
    BlsBignum6 AA = gf6Mul(a, a);
    BlsBignum6 BB = gf6Mul(b, b);
    // Multiplying b² by v sends BB.c, times ξ, to the constant slot and shifts the rest up, so the
    // three subtractions build a² − v·b² one coefficient at a time. Editing AA and BB in place
    // leaves x untouched because gf6Mul returned fresh objects.
    BB.c = gf2MulXi(BB.c);
    AA.a = gf2Sub(AA.a, BB.c);
    AA.b = gf2Sub(AA.b, BB.a);
    AA.c = gf2Sub(AA.c, BB.b);
    BlsBignum6 t = gf6Invert(AA);
    BlsBignum12 y = new BlsBignum12();
    y.a = gf6Mul(x.a, t);
    y.b = gf6Mul(x.b, t);
    y.b = gf6Neg(y.b);
    return y;
  }

  /**
   * Returns the conjugate a − b·w, which equals the inverse only when a² − v·b² is one. b.a is the
   * same object as a.a, so editing one in place changes the other.
   */
  public static BlsBignum12 gf12UnitaryInv(BlsBignum12 a) {
    BlsBignum12 b = new BlsBignum12();
    b.a = a.a;
    b.b = gf6Neg(a.b);
    return b;
  }

  public static boolean gf12Equal(BlsBignum12 e1, BlsBignum12 e2) {
    if (bls_gf6_equal(e1.a, e2.a) && bls_gf6_equal(e1.b, e2.b)) {
      return true;
    } else {
      return false;
    }
  }
}
