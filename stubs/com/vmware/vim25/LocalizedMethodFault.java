// Stand-in for the VMware SDK's com.vmware.vim25 (not served by any registry here): a fault with its message,
// written from the project's callers. Only the members the project uses.
package com.vmware.vim25;

/**
 * This stub has no fault field, unlike the SDK class.
 */
public class LocalizedMethodFault {
    private String localizedMessage;

    public String getLocalizedMessage() {
        return localizedMessage;
    }

    public void setLocalizedMessage(String localizedMessage) {
        this.localizedMessage = localizedMessage;
    }
}
