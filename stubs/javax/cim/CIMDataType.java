// Stand-in for the JSR48 javax.cim API (not served by any registry here): CIM value types,
// written from the project's callers. Only the members the project uses.
package javax.cim;

public class CIMDataType {
    private static final int STRING = 1, BOOLEAN = 2, UINT16 = 3, UINT32 = 4, UINT64 = 5, REFERENCE = 6;

    public static final CIMDataType STRING_T = new CIMDataType(STRING, false);
    public static final CIMDataType STRING_ARRAY_T = new CIMDataType(STRING, true);
    public static final CIMDataType BOOLEAN_T = new CIMDataType(BOOLEAN, false);
    public static final CIMDataType UINT16_T = new CIMDataType(UINT16, false);
    public static final CIMDataType UINT16_ARRAY_T = new CIMDataType(UINT16, true);
    public static final CIMDataType UINT32_T = new CIMDataType(UINT32, false);
    public static final CIMDataType UINT64_T = new CIMDataType(UINT64, false);

    private final int type;
    private final boolean array;

    private CIMDataType(int type, boolean array) {
        this.type = type;
        this.array = array;
    }

    /** Reference type to the given class. */
    public CIMDataType(String refClassName) {
        // refClassName is dropped here, unlike JSR48, which keeps it for getRefClassName.
        this(REFERENCE, false);
    }

    /** Reference-array type to the given class. */
    public CIMDataType(String refClassName, int size) {
        // Both arguments are dropped here; JSR48 keeps the class name and the array size.
        this(REFERENCE, true);
    }

    public boolean isArray() {
        return array;
    }

    private CIMDataType arrayType() {
        // Only uint16 arrays get a type here; JSR48 also types arrays of strings and of the other
        // kinds.
        if (type == UINT16) return UINT16_ARRAY_T;
        throw new IllegalArgumentException("no CIM array type for these elements");
    }

    public static CIMDataType getDataType(Object value) {
        if (value == null) {
            throw new IllegalArgumentException("null value has no CIM data type");
        }
        if (value instanceof Object[]) {
            Object[] arr = (Object[]) value;
            if (arr.length == 0 || arr[0] == null) {
                throw new IllegalArgumentException("empty array or null element has no CIM data type");
            }
            if (arr[0] instanceof CIMObjectPath) {
                return new CIMDataType(((CIMObjectPath) arr[0]).getObjectName(), arr.length);
            }
            return getDataType(arr[0]).arrayType();
        }
        if (value instanceof String) return STRING_T;
        if (value instanceof Boolean) return BOOLEAN_T;
        if (value instanceof UnsignedInteger16) return UINT16_T;
        if (value instanceof UnsignedInteger32) return UINT32_T;
        if (value instanceof UnsignedInteger64) return UINT64_T;
        if (value instanceof CIMObjectPath) return new CIMDataType(((CIMObjectPath) value).getObjectName());
        throw new IllegalArgumentException("no CIM data type for " + value.getClass().getName());
    }
}
