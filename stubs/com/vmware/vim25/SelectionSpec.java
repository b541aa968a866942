// Stand-in for the VMware SDK's com.vmware.vim25 (not served by any registry here): a step of a property traversal,
// written from the project's callers. Only the members the project uses.
package com.vmware.vim25;

public class SelectionSpec {
    private String name;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
