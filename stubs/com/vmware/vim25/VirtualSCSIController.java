// Stand-in for the VMware SDK's com.vmware.vim25 (not served by any registry here): a SCSI controller,
// written from the project's callers. Only the members the project uses.
package com.vmware.vim25;

public class VirtualSCSIController extends VirtualController {
    private VirtualSCSISharing sharedBus;

    public void setSharedBus(VirtualSCSISharing sharedBus) {
        this.sharedBus = sharedBus;
    }
}
