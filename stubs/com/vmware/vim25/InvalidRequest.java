// Stand-in for the VMware SDK's com.vmware.vim25 (not served by any registry here): a malformed request,
// written from the project's callers. Only the members the project uses.
package com.vmware.vim25;

public class InvalidRequest extends RuntimeFault {
    public InvalidRequest() {
    }

    public InvalidRequest(String message) {
        super(message);
    }
}
