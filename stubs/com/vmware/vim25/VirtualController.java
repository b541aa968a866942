// Stand-in for the VMware SDK's com.vmware.vim25 (not served by any registry here): a controller; device holds the keys of its devices (null when none),
// written from the project's callers. Only the members the project uses.
package com.vmware.vim25;

public class VirtualController extends VirtualDevice {
    private int busNumber;
    private int[] device;

    public int getBusNumber() {
        return busNumber;
    }

    public void setBusNumber(int busNumber) {
        this.busNumber = busNumber;
    }

    public int[] getDevice() {
        return device;
    }

    public void setDevice(int[] device) {
        this.device = device;
    }
}
