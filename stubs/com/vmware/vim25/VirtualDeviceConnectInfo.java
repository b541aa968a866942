// Stand-in for the VMware SDK's com.vmware.vim25 (not served by any registry here): a device's connection flags,
// written from the project's callers. Only the members the project uses.
package com.vmware.vim25;

public class VirtualDeviceConnectInfo {
    private boolean allowGuestControl;
    private boolean connected;
    private boolean startConnected;

    public void setAllowGuestControl(boolean allowGuestControl) {
        this.allowGuestControl = allowGuestControl;
    }

    public void setConnected(boolean connected) {
        this.connected = connected;
    }

    public void setStartConnected(boolean startConnected) {
        this.startConnected = startConnected;
    }
}
