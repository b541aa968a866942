// Stand-in for the VMware SDK's com.vmware.vim25 (not served by any registry here): one property value of a managed object,
// written from the project's callers. Only the members the project uses.
package com.vmware.vim25;

public class DynamicProperty {
    private String name;
    private Object val;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Object getVal() {
        return val;
    }

    public void setVal(Object val) {
        this.val = val;
    }
}
