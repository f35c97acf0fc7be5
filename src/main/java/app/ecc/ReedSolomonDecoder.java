/*
 * Corrects symbol errors in a received codeword over GaloisField.DEFAULT_FIELD, rewriting the
 * array in place. decode evaluates the received polynomial to get syndromes and returns at once if
 * all are zero. Otherwise extendedEuclid turns the syndrome polynomial into an error locator and
 * evaluator, findErrorLocations finds the locator's roots, computeErrorValues turns them into
 * magnitudes, and decode adds those at the affected positions. Any step that finds the data
 * inconsistent throws ChecksumException.
 */
package app.ecc;

import com.google.zxing.ChecksumException;


/**
 * <p>Implements Reed-Solomon decoding, as the name implies.</p>
 */
public final class ReedSolomonDecoder {

  private final GaloisField field = GaloisField.DEFAULT_FIELD;

  private int[] findErrorLocations(GaloisPolynomial errorLocator) throws ChecksumException {
    // This is a direct application of Chien's search
    int numErrors = errorLocator.getDegree();
    int[] result = new int[numErrors];
    int e = 0;
    // Tries each nonzero field element and stops once as many roots as the locator's degree are
    // found; each root's inverse is an error location.
    for (int i = 1; i < field.getSize() && e < numErrors; i++) {
      if (errorLocator.evaluateAt(i) == 0) {
        result[e] = field.inverse(i);
        e++;
      }
    }
    // Fewer roots than the degree means the locator does not match real positions, so decoding
    // fails.
    if (e != numErrors) {
      throw ChecksumException.getChecksumInstance();
    }
    return result;
  }


  private int[] computeErrorValues(
          GaloisPolynomial errorEvaluator,
          GaloisPolynomial errorLocator,
          int[] errorLocations) {
    // This is directly applying Forney's Formula
    int locatorDegree = errorLocator.getDegree();
    int[] derivativeCoefficients = new int[locatorDegree];
    // For the derivative, the degree i term contributes field.multiply(i, coefficient) at degree
    // i-1; the array runs highest degree first, hence index locatorDegree - i.
    for (int i = 1; i <= locatorDegree; i++) {
      derivativeCoefficients[locatorDegree - i] = field.multiply(i, errorLocator.getCoefficient(i));
    }
    GaloisPolynomial formalDerivative = new GaloisPolynomial(field, derivativeCoefficients);
    int s = errorLocations.length;
    int[] result = new int[s];
    for (int i = 0; i < s; i++) {
      int xiInverse = field.inverse(errorLocations[i]);
      int numerator = field.add(0, errorEvaluator.evaluateAt(xiInverse));
      int denominatorInverse = field.inverse(formalDerivative.evaluateAt(xiInverse));
      // Each magnitude is the evaluator divided by the derivative, both taken at the inverse of
      // the error location.
      result[i] = field.multiply(numerator, denominatorInverse);
    }
    return result;
  }

  /**
   * <p>Decodes given set of received data, correcting errors.</p>
   *
   * @param received data, as a mutable int array (will be overwritten with corrected data)
   * @param twoS number of error-correction symbols
   * @param len positions of erased symbols, or null
   * @return number of corrected symbols
   * @throws ChecksumException if decoding fails for any reason
   */
  public int decode(int[] received, int twoS, int[] len) throws ChecksumException {
    int[] coefficients = received;
    GaloisPolynomial poly = new GaloisPolynomial(field, coefficients);
    int[] syndromeCoefficients = new int[twoS];

    boolean noError = true;
    for (int i = 0; i < twoS; i++) {
        int eval = poly.evaluateAt(field.exp((i + 1)));

        // Stored reversed: with twoS = 4 the value at exp(1) lands at index 3, the constant term,
        // and the value at exp(4) at index 0.
        syndromeCoefficients[syndromeCoefficients.length-1-i] = eval;
        if (eval != 0){
            noError = false;
        }

    }
    // All syndromes zero means a valid codeword, so nothing is changed.
    if (noError) return 0;

    // Erasure locator built from the given positions; it is not used further
    GaloisPolynomial erasureLocator = field.getOne();
    if (len != null) {
      for (int erasurePosition : len) {
        // Received index 0 is the highest-degree coefficient, so position p maps to exp(length - 1
        // - p); with length 10, position 0 gives exp(9).
        int location = field.exp(received.length - 1 - erasurePosition);
        int[] factor = new int[2];
        factor[0] = field.add(0, location);
        factor[1] = 1;
        erasureLocator = erasureLocator.multiply(new GaloisPolynomial(field, factor));
      }
    }

    GaloisPolynomial syndrome = new GaloisPolynomial(field, syndromeCoefficients);
    GaloisPolynomial s2t = field.buildMonomial(twoS, 1);
    GaloisPolynomial[] sigmaOmega = extendedEuclid(s2t, syndrome, twoS);
    GaloisPolynomial sigma = sigmaOmega[0];
    GaloisPolynomial omega = sigmaOmega[1];
    int[] errorLocations = findErrorLocations(sigma);
    int[] errorMagnitudes = computeErrorValues(omega, sigma, errorLocations);
    for (int i = 0; i < errorLocations.length; i++) {
      // The log of a location is the power of x in error, mapped back to an array index; length 10
      // and log 3 give index 6, while a log beyond the array gives a negative index and a failure.
      int position = received.length - 1 - field.log(errorLocations[i]);
      if (position < 0) {
          throw ChecksumException.getChecksumInstance();
      }
      received[position] = field.add(received[position], errorMagnitudes[i]);
    }
    return errorLocations.length;
  }

  private GaloisPolynomial[] extendedEuclid(
          GaloisPolynomial a,
          GaloisPolynomial b,
          int R) throws ChecksumException {
    // This is described as the "Extended Euclidean Algorithm"

    GaloisPolynomial remainder;
    GaloisPolynomial lastRemainder;

    // Orders the inputs so that the first swap in the loop makes the lower-degree one the divisor.
    if (a.getDegree() < b.getDegree()) {
      remainder = b;
      lastRemainder = a;
    } else {
      remainder = a;
      lastRemainder = b;
    }

    GaloisPolynomial t = field.getZero();
    // After the first swap t is one against the syndrome, so t tracks the syndrome's multiplier,
    // which ends up as the error locator.
    GaloisPolynomial lastT = field.getOne();
    GaloisPolynomial temp;

    while (true) {
      GaloisPolynomial previousRemainder = remainder;
      GaloisPolynomial previousT = t;
      remainder = lastRemainder;
      t = lastT;
      lastRemainder = previousRemainder;
      lastT = previousT;

      // Stops once the remainder's degree drops below R / 2; with R = 4 that means degree at most
      // 1, allowing two errors.
      if (remainder.getDegree() < R / 2) {
        break;
      }

      if (remainder.isZero()) {
        throw ChecksumException.getChecksumInstance();
      }

      temp = field.getZero();
      int denominatorLeadingTerm = remainder.getCoefficient(remainder.getDegree());
      int dltInverse = field.inverse(denominatorLeadingTerm);
      // Polynomial long division: the quotient builds up in temp while lastRemainder shrinks to
      // the remainder.
      while (lastRemainder.getDegree() >= remainder.getDegree() && !lastRemainder.isZero()) {
        int degreeDiff = lastRemainder.getDegree() - remainder.getDegree();
        int scale = field.multiply(lastRemainder.getCoefficient(lastRemainder.getDegree()), dltInverse);
        temp = temp.add(field.buildMonomial(degreeDiff, scale));
        lastRemainder = lastRemainder.subtract(remainder.multiplyByMonomial(degreeDiff, scale));
      }
      // The next multiplier is lastT minus quotient times t, written through negate.
      lastT = temp.multiply(t).subtract(lastT).negate();
    }

    int sigmaTildeAtZero = t.getCoefficient(0);
    // A zero constant term cannot be normalised to one, so decoding fails.
    if (sigmaTildeAtZero == 0) {
      throw ChecksumException.getChecksumInstance();
    }

    int inverse = field.inverse(sigmaTildeAtZero);
    // Both are scaled by the same factor, so sigma(0) becomes 1 and their ratio in Forney's
    // formula is unchanged.
    GaloisPolynomial sigma = t.scale(inverse);
    GaloisPolynomial omega = remainder.scale(inverse);
    return new GaloisPolynomial[]{sigma, omega};
  }
}
