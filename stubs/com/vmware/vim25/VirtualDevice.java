// Stand-in for the VMware SDK's com.vmware.vim25 (not served by any registry here): a device of a virtual machine,
// written from the project's callers. Only the members the project uses.
package com.vmware.vim25;

public class VirtualDevice {
    private int key;
    private Integer controllerKey;
    private Integer unitNumber;
    private VirtualDeviceBackingInfo backing;
    private VirtualDeviceConnectInfo connectable;

    public int getKey() {
        return key;
    }

    public void setKey(int key) {
        this.key = key;
    }

    public Integer getControllerKey() {
        return controllerKey;
    }

    public void setControllerKey(Integer controllerKey) {
        this.controllerKey = controllerKey;
    }

    public Integer getUnitNumber() {
        return unitNumber;
    }

    public void setUnitNumber(Integer unitNumber) {
        this.unitNumber = unitNumber;
    }

    public VirtualDeviceBackingInfo getBacking() {
        return backing;
    }

    public void setBacking(VirtualDeviceBackingInfo backing) {
        this.backing = backing;
    }

    public void setConnectable(VirtualDeviceConnectInfo connectable) {
        this.connectable = connectable;
    }
}
