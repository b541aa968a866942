// Stand-in for the VMware SDK's com.vmware.vim25 (not served by any registry here): a traversal along a reference property,
// written from the project's callers. Only the members the project uses.
package com.vmware.vim25;

public class TraversalSpec extends SelectionSpec {
    private String type;
    private String path;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }
}
