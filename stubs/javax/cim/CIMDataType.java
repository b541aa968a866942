// Stand-in for the JSR48 javax.cim API (not served by any registry here): CIM value types,
// written from the project's callers. Only the members the project uses.
package javax.cim;

public class CIMDataType {
    private static final int STRING = 1, BOOLEAN = 2, UINT16 = 3, UINT32 = 4, UINT64 = 5, REFERENCE = 6;

    public static final CIMDataType STRING_T = new CIMDataType(STRING, false, null);
    public static final CIMDataType STRING_ARRAY_T = new CIMDataType(STRING, true, null);
    public static final CIMDataType BOOLEAN_T = new CIMDataType(BOOLEAN, false, null);
    public static final CIMDataType BOOLEAN_ARRAY_T = new CIMDataType(BOOLEAN, true, null);
    public static final CIMDataType UINT16_T = new CIMDataType(UINT16, false, null);
    public static final CIMDataType UINT16_ARRAY_T = new CIMDataType(UINT16, true, null);
    public static final CIMDataType UINT32_T = new CIMDataType(UINT32, false, null);
    public static final CIMDataType UINT32_ARRAY_T = new CIMDataType(UINT32, true, null);
    public static final CIMDataType UINT64_T = new CIMDataType(UINT64, false, null);
    public static final CIMDataType UINT64_ARRAY_T = new CIMDataType(UINT64, true, null);

    private final int type;
    private final boolean array;
    private final String refClassName;

    private CIMDataType(int type, boolean array, String refClassName) {
        this.type = type;
        this.array = array;
        this.refClassName = refClassName;
    }

    /** Reference type to the given class. */
    public CIMDataType(String refClassName) {
        this(REFERENCE, false, refClassName);
    }

    /** Reference-array type to the given class. */
    public CIMDataType(String refClassName, int size) {
        this(REFERENCE, true, refClassName);
    }

    public boolean isArray() {
        return array;
    }

    private CIMDataType arrayType() {
        return type == STRING ? STRING_ARRAY_T : type == BOOLEAN ? BOOLEAN_ARRAY_T : type == UINT16 ? UINT16_ARRAY_T
                : type == UINT32 ? UINT32_ARRAY_T : UINT64_ARRAY_T;
    }

    public boolean equals(Object o) {
        if (!(o instanceof CIMDataType)) return false;
        CIMDataType t = (CIMDataType) o;
        return t.type == type && t.array == array
                && (refClassName == null ? t.refClassName == null : refClassName.equalsIgnoreCase(t.refClassName));
    }

    public int hashCode() {
        return type * 2 + (array ? 1 : 0);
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

    public String toString() {
        String name = type == REFERENCE ? refClassName + " REF"
                : new String[] { "", "string", "boolean", "uint16", "uint32", "uint64" }[type];
        return array ? name + "[]" : name;
    }
}
