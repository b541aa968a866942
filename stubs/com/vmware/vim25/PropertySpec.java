// Stand-in for the VMware SDK's com.vmware.vim25 (not served by any registry here): the properties to read of one type,
// written from the project's callers. Only the members the project uses.
package com.vmware.vim25;

public class PropertySpec {
    private String type;
    private String[] pathSet;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String[] getPathSet() {
        return pathSet;
    }

    public void setPathSet(String[] pathSet) {
        this.pathSet = pathSet;
    }
}
