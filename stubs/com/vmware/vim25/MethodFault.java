// Stand-in for the VMware SDK's com.vmware.vim25 (not served by any registry here): the base of the service's faults,
// written from the project's callers. Only the members the project uses.
package com.vmware.vim25;

public class MethodFault extends org.apache.axis.AxisFault {
    public MethodFault() {
    }

    public MethodFault(String message) {
        super(message);
    }
}
