// Stand-in for the VMware SDK's com.vmware.vim25 (not served by any registry here): the calls
// the project makes on the VMware service.
package com.vmware.vim25;

import java.rmi.Remote;
import java.rmi.RemoteException;

public interface VimPortType extends Remote {
    ServiceContent retrieveServiceContent(ManagedObjectReference serviceInstance) throws RuntimeFault, RemoteException;

    UserSession login(ManagedObjectReference sessionManager, String userName, String password, String locale)
            throws RuntimeFault, RemoteException;

    void logout(ManagedObjectReference sessionManager) throws RuntimeFault, RemoteException;

    ManagedObjectReference findByIp(ManagedObjectReference searchIndex, ManagedObjectReference datacenter,
            String ip, boolean vmSearch) throws RuntimeFault, RemoteException;

    ManagedObjectReference findByDnsName(ManagedObjectReference searchIndex, ManagedObjectReference datacenter,
            String dnsName, boolean vmSearch) throws RuntimeFault, RemoteException;

    ObjectContent[] retrieveProperties(ManagedObjectReference collector, PropertyFilterSpec[] specSet)
            throws InvalidProperty, RuntimeFault, RemoteException;

    void rescanAllHba(ManagedObjectReference storageSystem) throws RuntimeFault, RemoteException;

    ManagedObjectReference reconfigVM_Task(ManagedObjectReference vm, VirtualMachineConfigSpec spec)
            throws RuntimeFault, RemoteException;
}
