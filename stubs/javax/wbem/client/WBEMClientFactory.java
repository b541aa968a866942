// Stand-in for the JSR48 javax.wbem.client API (not served by any registry here): hands out a
// client for the CIM-XML protocol.
package javax.wbem.client;

import javax.wbem.WBEMException;

public class WBEMClientFactory {
    public static WBEMClient getClient(String protocol) throws WBEMException {
        throw new WBEMException(WBEMException.CIM_ERR_FAILED, "Unable to connect: no CIMOM is reachable");
    }
}
