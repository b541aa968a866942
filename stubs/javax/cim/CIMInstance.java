// Stand-in for the JSR48 javax.cim API (not served by any registry here): a CIM instance, its
// path and its properties, looked up by name ignoring case. Only the members the project uses.
package javax.cim;

import java.util.Arrays;

public class CIMInstance {
    private final CIMObjectPath path;
    private final CIMProperty<?>[] properties;

    public CIMInstance(CIMObjectPath path, CIMProperty<?>[] properties) {
        this.path = path;
        this.properties = properties.clone();
        Arrays.sort(this.properties, (a, b) -> a.getName().compareToIgnoreCase(b.getName()));
    }

    public CIMObjectPath getObjectPath() {
        return path;
    }

    public String getClassName() {
        return path.getObjectName();
    }

    public CIMProperty<?>[] getProperties() {
        return properties.clone();
    }

    public CIMProperty<?> getProperty(String name) {
        for (CIMProperty<?> p : properties) {
            if (p.getName().equalsIgnoreCase(name)) return p;
        }
        return null;
    }

    public String toString() {
        StringBuilder b = new StringBuilder("instance of ").append(getClassName()).append(" {\n");
        for (CIMProperty<?> p : properties) {
            b.append("    ").append(p).append(";\n");
        }
        return b.append("};").toString();
    }
}
