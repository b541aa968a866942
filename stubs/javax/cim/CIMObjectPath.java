// Stand-in for the JSR48 javax.cim API (not served by any registry here): the name of a CIM
// instance (class and keys). Equality ignores scheme, host and port, and the case of the class
// and key names. Only the members the project uses.
package javax.cim;

import java.util.ArrayList;
import java.util.List;

public class CIMObjectPath {
    private final String scheme;
    private final String host;
    private final String port;
    private final String namespace;
    private final String objectName;
    private final CIMProperty<?>[] keys;

    public CIMObjectPath(String scheme, String host, String port, String namespace, String objectName,
            CIMProperty<?>[] keys) {
        this.scheme = scheme;
        this.host = host;
        this.port = port;
        this.namespace = namespace;
        this.objectName = objectName;
        this.keys = keys == null ? new CIMProperty<?>[0] : keys.clone();
    }

    public CIMObjectPath(String objectName, String namespace) {
        this(null, null, null, namespace, objectName, null);
    }

    public CIMObjectPath(String objectName, String namespace, CIMProperty<?>[] keys) {
        this(null, null, null, namespace, objectName, keys);
    }

    /** Parses a path such as {@code /root/inspur:Class.Key="value",Other="v2"}. */
    public CIMObjectPath(String wbemUri) {
        // Parsing a string here does not pick a scheme, host or port off the front, so those three
        // stay null for every path built from a string. The JSR48 class reads them from a full
        // WBEM URI such as one that begins with a scheme and a host and port. Here a leading host
        // is not split off: text up to the first colon before any quote is taken as the namespace.
        this(null, null, null, parseNamespace(wbemUri), parseClass(wbemUri), parseKeys(wbemUri));
    }

    private static int classStart(String uri) {
        int colon = uri.indexOf(':');
        int quote = uri.indexOf('"');
        return colon >= 0 && (quote < 0 || colon < quote) ? colon + 1 : 0;
    }

    private static String parseNamespace(String uri) {
        int start = classStart(uri);
        if (start == 0) return null;
        String ns = uri.substring(0, start - 1);
        return ns.startsWith("/") ? ns.substring(1) : ns;
    }

    private static String parseClass(String uri) {
        int start = classStart(uri);
        int dot = uri.indexOf('.', start);
        return (dot < 0 ? uri.substring(start) : uri.substring(start, dot)).trim();
    }

    private static CIMProperty<?>[] parseKeys(String uri) {
        int dot = uri.indexOf('.', classStart(uri));
        List<CIMProperty<?>> keys = new ArrayList<>();
        if (dot < 0) return new CIMProperty<?>[0];
        String s = uri.substring(dot + 1);
        int i = 0;
        while (i < s.length()) {
            int eq = s.indexOf('=', i);
            if (eq < 0) throw new IllegalArgumentException("bad object path: " + uri);
            String name = s.substring(i, eq).trim();
            StringBuilder v = new StringBuilder();
            int j = eq + 1;
            if (j < s.length() && s.charAt(j) == '"') {
                for (j++; j < s.length() && s.charAt(j) != '"'; j++) {
                    if (s.charAt(j) == '\\' && j + 1 < s.length()) j++;
                    v.append(s.charAt(j));
                }
                j++;
            } else {
                for (; j < s.length() && s.charAt(j) != ','; j++) v.append(s.charAt(j));
            }
            keys.add(new CIMProperty<String>(name, CIMDataType.STRING_T, v.toString()));
            i = s.indexOf(',', j);
            i = i < 0 ? s.length() : i + 1;
        }
        return keys.toArray(new CIMProperty<?>[0]);
    }

    public String getScheme() { return scheme; }
    public String getHost() { return host; }
    public String getNamespace() { return namespace; }
    public String getObjectName() { return objectName; }

    public CIMProperty<?>[] getKeys() {
        return keys.clone();
    }

    public CIMProperty<?> getKey(String name) {
        for (CIMProperty<?> k : keys) {
            if (k.getName().equalsIgnoreCase(name)) return k;
        }
        return null;
    }

    static boolean valuesEqual(Object a, Object b) {
        if (a == null || b == null) return a == b;
        if (a instanceof Number && b instanceof Number) {
            return new java.math.BigDecimal(a.toString()).compareTo(new java.math.BigDecimal(b.toString())) == 0;
        }
        return a.equals(b);
    }

    private static int valueHash(Object v) {
        if (v instanceof Number) return new java.math.BigDecimal(v.toString()).stripTrailingZeros().hashCode();
        return v == null ? 0 : v.hashCode();
    }

    public boolean equals(Object o) {
        if (!(o instanceof CIMObjectPath)) return false;
        CIMObjectPath p = (CIMObjectPath) o;
        if (objectName == null ? p.objectName != null : !objectName.equalsIgnoreCase(p.objectName)) return false;
        if (namespace != null && p.namespace != null && !namespace.equalsIgnoreCase(p.namespace)) return false;
        if (keys.length != p.keys.length) return false;
        for (CIMProperty<?> k : keys) {
            CIMProperty<?> other = p.getKey(k.getName());
            if (other == null || !valuesEqual(k.getValue(), other.getValue())) return false;
        }
        return true;
    }

    public int hashCode() {
        int h = objectName == null ? 0 : objectName.toLowerCase().hashCode();
        for (CIMProperty<?> k : keys) {
            h += k.getName().toLowerCase().hashCode() ^ valueHash(k.getValue());
        }
        return h;
    }

    public String toString() {
        StringBuilder b = new StringBuilder();
        if (host != null) b.append("//").append(host).append(port == null ? "" : ":" + port);
        if (namespace != null) b.append('/').append(namespace).append(':');
        b.append(objectName);
        for (int i = 0; i < keys.length; i++) {
            Object v = keys[i].getValue();
            b.append(i == 0 ? '.' : ',').append(keys[i].getName()).append('=');
            b.append(v instanceof Number ? v.toString() : "\"" + String.valueOf(v).replace("\\", "\\\\").replace("\"", "\\\"") + "\"");
        }
        return b.toString();
    }
}
