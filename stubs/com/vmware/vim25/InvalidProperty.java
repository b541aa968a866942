// Stand-in for the VMware SDK's com.vmware.vim25 (not served by any registry here): an unknown property path,
// written from the project's callers. Only the members the project uses.
package com.vmware.vim25;

public class InvalidProperty extends MethodFault {
    public InvalidProperty() {
    }

    public InvalidProperty(String message) {
        super(message);
    }
}
