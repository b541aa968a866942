// Stand-in for the VMware SDK's com.vmware.vim25 (not served by any registry here): a host's adapters and LUNs,
// written from the project's callers. Only the members the project uses.
package com.vmware.vim25;

public class HostStorageDeviceInfo {
    private HostHostBusAdapter[] hostBusAdapter;
    private ScsiLun[] scsiLun;

    public HostHostBusAdapter[] getHostBusAdapter() {
        return hostBusAdapter;
    }

    public void setHostBusAdapter(HostHostBusAdapter[] hostBusAdapter) {
        this.hostBusAdapter = hostBusAdapter;
    }

    public ScsiLun[] getScsiLun() {
        return scsiLun;
    }

    public void setScsiLun(ScsiLun[] scsiLun) {
        this.scsiLun = scsiLun;
    }
}
