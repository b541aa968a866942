// Stand-in for the VMware SDK's com.vmware.vim25 (not served by any registry here): a reference
// to a managed object, equal by type and value. Only the members the project uses.
package com.vmware.vim25;

import java.util.Objects;

public class ManagedObjectReference {
    private String type;
    private String _value;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String get_value() {
        return _value;
    }

    public void set_value(String value) {
        this._value = value;
    }

    public boolean equals(Object o) {
        return o instanceof ManagedObjectReference && Objects.equals(type, ((ManagedObjectReference) o).type)
                && Objects.equals(_value, ((ManagedObjectReference) o)._value);
    }

    public int hashCode() {
        return Objects.hash(type, _value);
    }

    public String toString() {
        return type + ":" + _value;
    }
}
