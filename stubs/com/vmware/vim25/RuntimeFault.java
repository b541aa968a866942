// Stand-in for the VMware SDK's com.vmware.vim25 (not served by any registry here): a fault any call may raise,
// written from the project's callers. Only the members the project uses.
package com.vmware.vim25;

public class RuntimeFault extends MethodFault {
    public RuntimeFault() {
    }

    public RuntimeFault(String message) {
        super(message);
    }
}
