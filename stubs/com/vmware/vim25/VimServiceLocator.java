// Stand-in for the VMware SDK's com.vmware.vim25 (not served by any registry here): hands out
// the port of the VMware service at a URL, answered by the in-process vCenter stand-in.
package com.vmware.vim25;

import java.net.URL;

import javax.xml.rpc.ServiceException;

public class VimServiceLocator {
    public void setMaintainSession(boolean maintainSession) {
        // Each port of the stand-in keeps its own session; nothing to switch.
    }

    public VimPortType getVimPort(URL url) throws ServiceException {
        return new vcenter.StandInVimPort(url);
    }
}
