// Stand-in for the VMware SDK's com.vmware.vim25 (not served by any registry here): a virtual machine's configuration,
// written from the project's callers. Only the members the project uses.
package com.vmware.vim25;

public class VirtualMachineConfigInfo {
    private VirtualHardware hardware;

    public VirtualHardware getHardware() {
        return hardware;
    }

    public void setHardware(VirtualHardware hardware) {
        this.hardware = hardware;
    }
}
