// Stand-in for the JSR48 javax.cim API (not served by any registry here): a named, typed value,
// the common part of CIMProperty and CIMArgument. Only the members the project uses.
package javax.cim;

import java.util.Arrays;

public class CIMValuedElement<E> {
    private final String name;
    private final CIMDataType dataType;
    private final E value;

    public CIMValuedElement(String name, CIMDataType dataType, E value) {
        this.name = name;
        this.dataType = dataType;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public CIMDataType getDataType() {
        return dataType;
    }

    public E getValue() {
        return value;
    }

    static String valueText(Object v) {
        if (v instanceof Object[]) {
            return Arrays.toString((Object[]) v);
        }
        if (v instanceof String) {
            return "\"" + v + "\"";
        }
        return String.valueOf(v);
    }

    public String toString() {
        return name + " = " + valueText(value);
    }
}
