// Stand-in for the VMware SDK's com.vmware.vim25 (not served by any registry here): an array of devices,
// written from the project's callers. Only the members the project uses.
package com.vmware.vim25;

public class ArrayOfVirtualDevice {
    private VirtualDevice[] virtualDevice;

    public VirtualDevice[] getVirtualDevice() {
        return virtualDevice;
    }

    public void setVirtualDevice(VirtualDevice[] virtualDevice) {
        this.virtualDevice = virtualDevice;
    }
}
