// Stand-in for the JSR48 javax.cim API (not served by any registry here): a property of an
// instance, or a key of an object path. Only the members the project uses.
package javax.cim;

public class CIMProperty<E> extends CIMValuedElement<E> {
    private final boolean key;

    public CIMProperty(String name, CIMDataType dataType, E value) {
        this(name, dataType, value, false);
    }

    public CIMProperty(String name, CIMDataType dataType, E value, boolean key) {
        super(name, dataType, value);
        this.key = key;
    }

    public boolean isKey() {
        return key;
    }
}
