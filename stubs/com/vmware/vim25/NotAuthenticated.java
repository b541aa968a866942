// Stand-in for the VMware SDK's com.vmware.vim25 (not served by any registry here): a call without a session,
// written from the project's callers. Only the members the project uses.
package com.vmware.vim25;

public class NotAuthenticated extends RuntimeFault {
    public NotAuthenticated() {
    }

    public NotAuthenticated(String message) {
        super(message);
    }
}
