// Stand-in for the VMware SDK's com.vmware.vim25 (not served by any registry here): a Fibre Channel adapter,
// written from the project's callers. Only the members the project uses.
package com.vmware.vim25;

public class HostFibreChannelHba extends HostHostBusAdapter {
    private long nodeWorldWideName;
    private long portWorldWideName;

    public long getNodeWorldWideName() {
        return nodeWorldWideName;
    }

    public void setNodeWorldWideName(long nodeWorldWideName) {
        this.nodeWorldWideName = nodeWorldWideName;
    }

    public long getPortWorldWideName() {
        return portWorldWideName;
    }

    public void setPortWorldWideName(long portWorldWideName) {
        this.portWorldWideName = portWorldWideName;
    }
}
