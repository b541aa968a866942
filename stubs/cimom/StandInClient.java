// Stand-in for the storage system's CIM server (a device's server that can't be had here): a
// WBEMClient that answers in process from the one StorageModel of this JVM. It serves only this
// machine (http or https to localhost, 127.x.x.x or ::1) and accepts any user and password.
package cimom;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import javax.cim.CIMArgument;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.security.auth.Subject;
import javax.wbem.CloseableIterator;
import javax.wbem.WBEMException;
import javax.wbem.client.WBEMClient;

public class StandInClient implements WBEMClient {
    private boolean initialized;

    public void initialize(CIMObjectPath path, Subject subject, Locale[] locales) throws WBEMException {
        String scheme = path == null ? null : path.getScheme();
        String host = path == null ? null : path.getHost();
        String ns = path == null ? null : path.getNamespace();
        if (scheme == null || !(scheme.equalsIgnoreCase("http") || scheme.equalsIgnoreCase("https"))) {
            throw new WBEMException(WBEMException.CIM_ERR_FAILED, "Unable to connect: unsupported scheme " + scheme);
        }
        if (!isThisMachine(host)) {
            throw new WBEMException(WBEMException.CIM_ERR_FAILED, "Unable to connect: " + host);
        }
        if (ns != null && !ns.equalsIgnoreCase(StorageModel.NAMESPACE)) {
            throw new WBEMException(WBEMException.CIM_ERR_FAILED, "Unable to connect: unknown namespace " + ns);
        }
        StorageModel.get();
        initialized = true;
    }

    /** localhost, 127.x.x.x or ::1 (bracketed or not); shared with the vCenter stand-in. */
    public static boolean isThisMachine(String host) {
        if (host == null) return false;
        String h = host.startsWith("[") && host.endsWith("]") ? host.substring(1, host.length() - 1) : host;
        return h.equalsIgnoreCase("localhost") || h.equals("::1") || h.equals("0:0:0:0:0:0:0:1")
                || h.matches("127\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}");
    }

    private StorageModel model() throws WBEMException {
        if (!initialized) {
            throw new WBEMException(WBEMException.CIM_ERR_FAILED, "client not initialized");
        }
        return StorageModel.get();
    }

    /**
     * deep, propagated, includeClassOrigin and propertyList are ignored here and every property
     * comes back, while a JSR 48 client sends them to the server, which limits its reply by them.
     */
    public CloseableIterator<CIMInstance> enumerateInstances(CIMObjectPath path, boolean deep, boolean propagated,
            boolean includeClassOrigin, String[] propertyList) throws WBEMException {
        return new Snapshot<>(model().enumerate(className(path)));
    }

    public CloseableIterator<CIMObjectPath> enumerateInstanceNames(CIMObjectPath path) throws WBEMException {
        List<CIMObjectPath> names = new ArrayList<>();
        for (CIMInstance i : model().enumerate(className(path))) {
            names.add(i.getObjectPath());
        }
        return new Snapshot<>(names);
    }

    private static String className(CIMObjectPath path) throws WBEMException {
        if (path == null || path.getObjectName() == null) {
            throw new WBEMException(WBEMException.CIM_ERR_INVALID_PARAMETER, "no class given");
        }
        return path.getObjectName();
    }

    public CIMInstance getInstance(CIMObjectPath path, boolean propagated, boolean includeClassOrigin,
            String[] propertyList) throws WBEMException {
        return model().getInstance(path);
    }

    public Object invokeMethod(CIMObjectPath path, String methodName, CIMArgument<?>[] in, CIMArgument<?>[] out)
            throws WBEMException {
        return model().invoke(path, methodName, in, out);
    }

    /**
     * Every property is dropped here, while a JSR 48 client applies the named client setting.
     */
    public void setProperty(String key, String value) {
    }

    public void close() {
        initialized = false;
    }

    /** Iterates a copy taken when the request was answered. */
    private static class Snapshot<E> implements CloseableIterator<E> {
        private final Iterator<E> it;

        Snapshot(List<E> items) {
            it = new ArrayList<>(items).iterator();
        }

        public boolean hasNext() {
            return it.hasNext();
        }

        public E next() {
            return it.next();
        }

        public void close() {
        }

        public WBEMException getWBEMException() {
            return null;
        }
    }
}
