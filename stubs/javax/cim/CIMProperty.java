// Stand-in for the JSR48 javax.cim API (not served by any registry here): a property of an
// instance, or a key of an object path. Only the members the project uses.
package javax.cim;

public class CIMProperty<E> extends CIMValuedElement<E> {
    public CIMProperty(String name, CIMDataType dataType, E value) {
        super(name, dataType, value);
    }
}
