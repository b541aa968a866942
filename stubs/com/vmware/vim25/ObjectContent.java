// Stand-in for the VMware SDK's com.vmware.vim25 (not served by any registry here): the properties read of one object,
// written from the project's callers. Only the members the project uses.
package com.vmware.vim25;

public class ObjectContent {
    private ManagedObjectReference obj;
    private DynamicProperty[] propSet;

    public ManagedObjectReference getObj() {
        return obj;
    }

    public void setObj(ManagedObjectReference obj) {
        this.obj = obj;
    }

    public DynamicProperty[] getPropSet() {
        return propSet;
    }

    public void setPropSet(DynamicProperty[] propSet) {
        this.propSet = propSet;
    }
}
