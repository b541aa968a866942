// Stand-in for the VMware SDK's com.vmware.vim25 (not served by any registry here): a virtual machine reconfiguration,
// written from the project's callers. Only the members the project uses.
package com.vmware.vim25;

public class VirtualMachineConfigSpec {
    private VirtualDeviceConfigSpec[] deviceChange;

    public VirtualDeviceConfigSpec[] getDeviceChange() {
        return deviceChange;
    }

    public void setDeviceChange(VirtualDeviceConfigSpec[] deviceChange) {
        this.deviceChange = deviceChange;
    }
}
