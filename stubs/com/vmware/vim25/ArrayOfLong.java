// Stand-in for the VMware SDK's com.vmware.vim25 (not served by any registry here): an array of longs,
// written from the project's callers. Only the members the project uses.
package com.vmware.vim25;

public class ArrayOfLong {
    private long[] _long;

    public long[] get_long() {
        return _long;
    }

    public void set_long(long[] _long) {
        this._long = _long;
    }
}
