// Stand-in for the JSR48 javax.cim API (not served by any registry here): CIM uint16.
package javax.cim;

/**
 * Holds a uint16 in an int, checked to 0..65535; unlike JSR48's class, not Comparable.
 */
public class UnsignedInteger16 extends Number {
    private final int value;

    public UnsignedInteger16(int value) {
        if (value < 0 || value > 0xFFFF) {
            throw new NumberFormatException("uint16 out of range: " + value);
        }
        this.value = value;
    }

    public UnsignedInteger16(String value) {
        this(Integer.parseInt(value.trim()));
    }

    public int intValue() { return value; }
    public long longValue() { return value; }
    public float floatValue() { return value; }
    public double doubleValue() { return value; }
    public boolean equals(Object o) { return o instanceof UnsignedInteger16 && ((UnsignedInteger16) o).value == value; }
    public int hashCode() { return value; }
    public String toString() { return Integer.toString(value); }
}
