// Stand-in for the VMware SDK's com.vmware.vim25 (not served by any registry here): a LUN a host sees,
// written from the project's callers. Only the members the project uses.
package com.vmware.vim25;

public class ScsiLun {
    private String canonicalName;
    private String deviceName;
    private String model;
    private String vendor;

    public String getCanonicalName() {
        return canonicalName;
    }

    public void setCanonicalName(String canonicalName) {
        this.canonicalName = canonicalName;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public String getVendor() {
        return vendor;
    }

    public void setVendor(String vendor) {
        this.vendor = vendor;
    }
}
