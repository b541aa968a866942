// Stand-in for the JSR48 javax.wbem.client API (not served by any registry here): hands out a
// client for the CIM-XML protocol, answered by the in-process storage CIMOM stand-in.
package javax.wbem.client;

import javax.wbem.WBEMException;

public class WBEMClientFactory {
    public static WBEMClient getClient(String protocol) throws WBEMException {
        if (!"CIM-XML".equalsIgnoreCase(protocol)) {
            throw new WBEMException(WBEMException.CIM_ERR_FAILED, "unsupported protocol " + protocol);
        }
        return new cimom.StandInClient();
    }
}
