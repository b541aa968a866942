// Stand-in for the VMware SDK's com.vmware.vim25 (not served by any registry here): a virtual disk,
// written from the project's callers. Only the members the project uses.
package com.vmware.vim25;

public class VirtualDisk extends VirtualDevice {
    private long capacityInKB;

    public void setCapacityInKB(long capacityInKB) {
        this.capacityInKB = capacityInKB;
    }
}
