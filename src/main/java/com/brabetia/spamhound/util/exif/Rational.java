package com.brabetia.spamhound.util.exif;

/**
 * Stores the numerator and denominator as given, without reducing them, so 1/2 and 2/4 are
 * different values.
 */
public class Rational {
    private final long mNumerator;
    private final long mDenominator;

    /**
     * Creates a <code>Rational</code> instance with a numerator and a denominator.
     * @param numerator the numerator.
     * @param denominator the denominator.
     */
    public Rational(long numerator, long denominator) {
        mNumerator = numerator;
        mDenominator = denominator;
    }

    /**
     * Creates a copy of the given <code>Rational</code>.
     * @param rhs the source <code>Rational</code>.
     */
    public Rational(Rational rhs) {
        mNumerator = rhs.mNumerator;
        mDenominator = rhs.mDenominator;
    }

    /**
     * Gets the numerator of the <code>Rational</code>.
     */
    public long getNumerator() {
        return mNumerator;
    }

    /**
     * Gets the denominator of the <code>Rational</code>.
     */
    public long getDenominator() {
        return mDenominator;
    }

    /**
     * Calculates double value of this rational number
     */
    public double toDouble() {
        // A zero denominator does not throw here; it yields infinity, or NaN for 0/0.
        return ((double) mNumerator) / mDenominator;
    }

    /**
     * Compares 2 <code>Rational</code> objects numerator and denominator.
     * @param obj the object to compare with.
     * @return true if 2 <code>Rational</code> objects numerator and denominator are the same, otherwise false.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }

        if (this == obj)
            return true;

        // Equality compares raw fields, so 2/4 does not equal 1/2; hashCode is not overridden to
        // match.
        if (obj instanceof Rational) {
            Rational other = (Rational) obj;
            return (mNumerator == other.mNumerator && mDenominator == other.mDenominator);
        }
        return false;
    }

    /**
     * Gets a string representation of this object.
     */
    @Override
    public String toString() {
        return mNumerator + "/" + mDenominator;
    }
}
