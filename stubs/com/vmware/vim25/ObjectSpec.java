// Stand-in for the VMware SDK's com.vmware.vim25 (not served by any registry here): the object a property filter starts at,
// written from the project's callers. Only the members the project uses.
package com.vmware.vim25;

public class ObjectSpec {
    private ManagedObjectReference obj;
    private SelectionSpec[] selectSet;

    public ManagedObjectReference getObj() {
        return obj;
    }

    public void setObj(ManagedObjectReference obj) {
        this.obj = obj;
    }

    public SelectionSpec[] getSelectSet() {
        return selectSet;
    }

    public void setSelectSet(SelectionSpec[] selectSet) {
        this.selectSet = selectSet;
    }
}
