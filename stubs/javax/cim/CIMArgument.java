// Stand-in for the JSR48 javax.cim API (not served by any registry here): a method's in- or
// out-argument. Only the members the project uses.
package javax.cim;

public class CIMArgument<E> extends CIMValuedElement<E> {
    public CIMArgument(String name, CIMDataType dataType, E value) {
        super(name, dataType, value);
    }
}
