package com.cisco.ias.bls.utils;

import com.cisco.ias.bls.model.BlsBignum;
import com.cisco.ias.bls.model.BlsBignum12;
import com.cisco.ias.bls.model.G1;
import com.cisco.ias.bls.model.G2;

import java.math.BigInteger;

/**
 * Reduced Tate pairing e(P, Q) = f(psi(Q))^((p^12 - 1)/r), where f is the Miller function of r
 * and P, and psi(x, y) = (x*w^2, y*w^3) = (x*v, y*v*w) maps the twist y^2 = x^3 + (1 - i) into
 * y^2 = x^3 + 2 over gf12, since w^6 = xi = 1 + i and 2/xi = 1 - i.
 */
public class BlsPair {

  /** r = 36u^4 + 36u^3 + 18u^2 + 6u + 1 with u = -(2^62 + 2^55 + 1), the prime order of G1 */
  private static final BigInteger r = new BigInteger(
      "2523648240000001BA344D8000000007FF9F800000000010A10000000000000D", 16);

  /** (p^4 - p^2 + 1)/r, the part of the final exponent left after (p^6 - 1)(p^2 + 1) */
  private static final BigInteger hardExponent = BlsBigIntegerUtils.p.pow(4)
      .subtract(BlsBigIntegerUtils.p.pow(2)).add(BigInteger.ONE).divide(r);

  /**
   * Pairs an affine G1 point with a G2 point whose z is (1, 0).
   */
  public static BlsBignum12 pair(G1 P, G2 Q) {
    BlsBignum12 f = new BlsBignum12();
    f.a.a.d[0] = BlsBignum.modInt(1);
    BlsBignum tx = P.x;
    BlsBignum ty = P.y;
    for (int i = r.bitLength() - 2; i >= 0; i--) {
      // tangent at T: slope 3x^2 / 2y
      BlsBignum x2 = BlsBignum.modMul(tx, tx);
      BlsBignum lambda = BlsBignum.modMul(BlsBignum.modAdd(BlsBignum.modAdd(x2, x2), x2),
          BlsBignum.modInvert(BlsBignum.modAdd(ty, ty)));
      f = BlsExtension.gf12Mul(BlsExtension.gf12Mul(f, f), line(lambda, tx, ty, Q));
      BlsBignum nx = BlsBignum.modSub(BlsBignum.modMul(lambda, lambda), BlsBignum.modAdd(tx, tx));
      ty = BlsBignum.modSub(BlsBignum.modMul(lambda, BlsBignum.modSub(tx, nx)), ty);
      tx = nx;
      // On the last bit T = (r - 1)P = -P: the line through T and P is vertical, lies in gf6 and
      // is removed by the final exponentiation, so it is skipped.
      if (r.testBit(i) && i > 0) {
        lambda = BlsBignum.modMul(BlsBignum.modSub(ty, P.y),
            BlsBignum.modInvert(BlsBignum.modSub(tx, P.x)));
        f = BlsExtension.gf12Mul(f, line(lambda, tx, ty, Q));
        nx = BlsBignum.modSub(BlsBignum.modSub(BlsBignum.modMul(lambda, lambda), tx), P.x);
        ty = BlsBignum.modSub(BlsBignum.modMul(lambda, BlsBignum.modSub(tx, nx)), ty);
        tx = nx;
      }
    }
    return finalExponentiation(f);
  }

  /**
   * Line through (tx, ty) with the given slope at psi(Q): y*v*w - lambda*x*v + (lambda*tx - ty).
   */
  private static BlsBignum12 line(BlsBignum lambda, BlsBignum tx, BlsBignum ty, G2 Q) {
    BlsBignum12 l = new BlsBignum12();
    l.a.a.d[0] = BlsBignum.modSub(BlsBignum.modMul(lambda, tx), ty);
    BlsBignum negLambda = BlsBignum.modSub(BlsBignum.modInt(0), lambda);
    l.a.b.d[0] = BlsBignum.modMul(negLambda, Q.x.d[0]);
    l.a.b.d[1] = BlsBignum.modMul(negLambda, Q.x.d[1]);
    l.b.b = Q.y;
    return l;
  }

  /**
   * Raises f to (p^12 - 1)/r = (p^6 - 1)(p^2 + 1)(p^4 - p^2 + 1)/r. The conjugate is f^(p^6).
   */
  private static BlsBignum12 finalExponentiation(BlsBignum12 f) {
    BlsBignum12 t = BlsExtension.gf12Mul(BlsExtension.gf12UnitaryInv(f), BlsExtension.gf12Invert(f));
    t = BlsExtension.gf12Mul(BlsExtension.gf12Frobenius(BlsExtension.gf12Frobenius(t)), t);
    BlsBignum12 y = t;
    for (int i = hardExponent.bitLength() - 2; i >= 0; i--) {
      y = BlsExtension.gf12Mul(y, y);
      if (hardExponent.testBit(i)) {
        y = BlsExtension.gf12Mul(y, t);
      }
    }
    return y;
  }
}
