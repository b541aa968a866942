// Stand-in for the JSR48 javax.cim API (not served by any registry here): CIM uint64.
package javax.cim;

import java.math.BigInteger;

/**
 * Keeps a BigInteger checked to 0 through 2^64-1; unlike the JSR48 class, it is not Comparable.
 */
public class UnsignedInteger64 extends Number {
    private static final BigInteger MAX = BigInteger.ONE.shiftLeft(64).subtract(BigInteger.ONE);
    private final BigInteger value;

    public UnsignedInteger64(BigInteger value) {
        if (value.signum() < 0 || value.compareTo(MAX) > 0) {
            throw new NumberFormatException("uint64 out of range: " + value);
        }
        this.value = value;
    }

    public UnsignedInteger64(String value) {
        this(new BigInteger(value.trim()));
    }

    public BigInteger bigIntegerValue() { return value; }
    public int intValue() { return value.intValue(); }
    public long longValue() { return value.longValue(); }
    public float floatValue() { return value.floatValue(); }
    public double doubleValue() { return value.doubleValue(); }
    public boolean equals(Object o) { return o instanceof UnsignedInteger64 && ((UnsignedInteger64) o).value.equals(value); }
    public int hashCode() { return value.hashCode(); }
    public String toString() { return value.toString(); }
}
