// Stand-in for the VMware SDK's com.vmware.vim25 (not served by any registry here): one device change,
// written from the project's callers. Only the members the project uses.
package com.vmware.vim25;

public class VirtualDeviceConfigSpec {
    private VirtualDeviceConfigSpecOperation operation;
    private VirtualDeviceConfigSpecFileOperation fileOperation;
    private VirtualDevice device;

    public VirtualDeviceConfigSpecOperation getOperation() {
        return operation;
    }

    public void setOperation(VirtualDeviceConfigSpecOperation operation) {
        this.operation = operation;
    }

    public VirtualDeviceConfigSpecFileOperation getFileOperation() {
        return fileOperation;
    }

    public void setFileOperation(VirtualDeviceConfigSpecFileOperation fileOperation) {
        this.fileOperation = fileOperation;
    }

    public VirtualDevice getDevice() {
        return device;
    }

    public void setDevice(VirtualDevice device) {
        this.device = device;
    }
}
