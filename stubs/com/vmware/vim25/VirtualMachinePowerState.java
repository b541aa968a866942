// Stand-in for the VMware SDK's com.vmware.vim25 (not served by any registry here): a virtual machine's power state,
// written from the project's callers. Only the members the project uses.
package com.vmware.vim25;

public enum VirtualMachinePowerState {
    poweredOff, poweredOn, suspended
}
