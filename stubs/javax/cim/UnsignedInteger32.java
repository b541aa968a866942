// Stand-in for the JSR48 javax.cim API (not served by any registry here): CIM uint32.
package javax.cim;

/**
 * Unlike JSR48's class, this uint32 has no String constructor and isn't Comparable.
 */
public class UnsignedInteger32 extends Number {
    private final long value;

    public UnsignedInteger32(long value) {
        if (value < 0 || value > 0xFFFFFFFFL) {
            throw new NumberFormatException("uint32 out of range: " + value);
        }
        this.value = value;
    }

    public int intValue() { return (int) value; }
    public long longValue() { return value; }
    public float floatValue() { return value; }
    public double doubleValue() { return value; }
    public boolean equals(Object o) { return o instanceof UnsignedInteger32 && ((UnsignedInteger32) o).value == value; }
    public int hashCode() { return Long.hashCode(value); }
    public String toString() { return Long.toString(value); }
}
