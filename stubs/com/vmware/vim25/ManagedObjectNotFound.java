// Stand-in for the VMware SDK's com.vmware.vim25 (not served by any registry here): a reference to no object,
// written from the project's callers. Only the members the project uses.
package com.vmware.vim25;

public class ManagedObjectNotFound extends RuntimeFault {
    public ManagedObjectNotFound() {
    }

    public ManagedObjectNotFound(String message) {
        super(message);
    }
}
