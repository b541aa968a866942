// Stand-in for the JSR48 javax.wbem.client API (not served by any registry here): the calls the
// project makes on a CIM client.
package javax.wbem.client;

import java.util.Locale;

import javax.cim.CIMArgument;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.security.auth.Subject;
import javax.wbem.CloseableIterator;
import javax.wbem.WBEMException;

/**
 * Declares only the client calls the project makes; the JSR48 WBEMClient also has associators,
 * createInstance, deleteInstance and more.
 */
public interface WBEMClient {
    void initialize(CIMObjectPath path, Subject subject, Locale[] locales) throws WBEMException;

    CloseableIterator<CIMInstance> enumerateInstances(CIMObjectPath path, boolean deep, boolean propagated,
            boolean includeClassOrigin, String[] propertyList) throws WBEMException;

    CloseableIterator<CIMObjectPath> enumerateInstanceNames(CIMObjectPath path) throws WBEMException;

    CIMInstance getInstance(CIMObjectPath path, boolean propagated, boolean includeClassOrigin,
            String[] propertyList) throws WBEMException;

    Object invokeMethod(CIMObjectPath path, String methodName, CIMArgument<?>[] in, CIMArgument<?>[] out)
            throws WBEMException;

    void setProperty(String key, String value);

    void close();
}
