// Stand-in for the VMware SDK's com.vmware.vim25 (not served by any registry here): an iSCSI adapter,
// written from the project's callers. Only the members the project uses.
package com.vmware.vim25;

public class HostInternetScsiHba extends HostHostBusAdapter {
    private String iScsiName;

    public String getIScsiName() {
        return iScsiName;
    }

    public void setIScsiName(String iScsiName) {
        this.iScsiName = iScsiName;
    }
}
