// Stand-in for the VMware SDK's com.vmware.vim25 (not served by any registry here): the service's managed objects,
// written from the project's callers. Only the members the project uses.
package com.vmware.vim25;

public class ServiceContent {
    private ManagedObjectReference searchIndex;
    private ManagedObjectReference propertyCollector;
    private ManagedObjectReference sessionManager;

    public ManagedObjectReference getSearchIndex() {
        return searchIndex;
    }

    public void setSearchIndex(ManagedObjectReference searchIndex) {
        this.searchIndex = searchIndex;
    }

    public ManagedObjectReference getPropertyCollector() {
        return propertyCollector;
    }

    public void setPropertyCollector(ManagedObjectReference propertyCollector) {
        this.propertyCollector = propertyCollector;
    }

    public ManagedObjectReference getSessionManager() {
        return sessionManager;
    }

    public void setSessionManager(ManagedObjectReference sessionManager) {
        this.sessionManager = sessionManager;
    }
}
