// Stand-in for the VMware SDK's com.vmware.vim25 (not served by any registry here): a signed-in session,
// written from the project's callers. Only the members the project uses.
package com.vmware.vim25;

public class UserSession {
    private String key;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }
}
