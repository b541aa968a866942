// Stand-in for the VMware SDK's com.vmware.vim25 (not served by any registry here): a virtual machine's devices,
// written from the project's callers. Only the members the project uses.
package com.vmware.vim25;

public class VirtualHardware {
    private VirtualDevice[] device;

    public VirtualDevice[] getDevice() {
        return device;
    }

    public void setDevice(VirtualDevice[] device) {
        this.device = device;
    }
}
