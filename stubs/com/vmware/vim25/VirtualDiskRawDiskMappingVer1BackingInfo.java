// Stand-in for the VMware SDK's com.vmware.vim25 (not served by any registry here): a raw disk mapping backing,
// written from the project's callers. Only the members the project uses.
package com.vmware.vim25;

public class VirtualDiskRawDiskMappingVer1BackingInfo extends VirtualDeviceBackingInfo {
    private String fileName;
    private String deviceName;
    private String compatibilityMode;
    private String diskMode;

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public void setCompatibilityMode(String compatibilityMode) {
        this.compatibilityMode = compatibilityMode;
    }

    public void setDiskMode(String diskMode) {
        this.diskMode = diskMode;
    }
}
