// Stand-in for vCenter (a host program that can't be had here): the VMware service's port,
// answered in process from the one VCenterModel of this JVM. It serves only this machine (http or
// https to localhost, 127.x.x.x or ::1); any user and password sign in.
package vcenter;

import java.net.URL;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import com.vmware.vim25.DynamicProperty;
import com.vmware.vim25.InvalidProperty;
import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.NotAuthenticated;
import com.vmware.vim25.ObjectContent;
import com.vmware.vim25.ObjectSpec;
import com.vmware.vim25.PropertyFilterSpec;
import com.vmware.vim25.PropertySpec;
import com.vmware.vim25.RuntimeFault;
import com.vmware.vim25.SelectionSpec;
import com.vmware.vim25.ServiceContent;
import com.vmware.vim25.TraversalSpec;
import com.vmware.vim25.UserSession;
import com.vmware.vim25.VimPortType;
import com.vmware.vim25.VirtualMachineConfigSpec;

public class StandInVimPort implements VimPortType {
    private final URL url;
    private boolean signedIn;

    public StandInVimPort(URL url) {
        this.url = url;
    }

    private void reach() throws RemoteException {
        boolean local = (url.getProtocol().equals("http") || url.getProtocol().equals("https"))
                && cimom.StandInClient.isThisMachine(url.getHost());
        if (!local) throw new RemoteException("unable to connect to " + url);
    }

    private VCenterModel model() throws RemoteException {
        reach();
        if (!signedIn) throw new NotAuthenticated("not signed in");
        return VCenterModel.get();
    }

    public ServiceContent retrieveServiceContent(ManagedObjectReference serviceInstance) throws RemoteException {
        reach();
        ServiceContent content = new ServiceContent();
        // Only these three references are filled in; vCenter's ServiceContent also carries the
        // root folder, the about info and other managers.
        content.setSearchIndex(VCenterModel.mor("SearchIndex", "SearchIndex"));
        content.setPropertyCollector(VCenterModel.mor("PropertyCollector", "propertyCollector"));
        content.setSessionManager(VCenterModel.mor("SessionManager", "SessionManager"));
        return content;
    }

    public UserSession login(ManagedObjectReference sessionManager, String userName, String password, String locale)
            throws RemoteException {
        reach();
        signedIn = true;
        UserSession session = new UserSession();
        session.setKey(UUID.randomUUID().toString());
        return session;
    }

    public void logout(ManagedObjectReference sessionManager) throws RemoteException {
        model();
        signedIn = false;
    }

    public ManagedObjectReference findByIp(ManagedObjectReference searchIndex, ManagedObjectReference datacenter,
            String ip, boolean vmSearch) throws RemoteException {
        // The datacenter and vmSearch arguments are ignored, so only virtual machines are ever
        // found, where vCenter searches hosts when vmSearch is false.
        return model().findByIp(ip);
    }

    public ManagedObjectReference findByDnsName(ManagedObjectReference searchIndex, ManagedObjectReference datacenter,
            String dnsName, boolean vmSearch) throws RemoteException {
        return model().findByDnsName(dnsName, vmSearch);
    }

    public ObjectContent[] retrieveProperties(ManagedObjectReference collector, PropertyFilterSpec[] specSet)
            throws InvalidProperty, RuntimeFault, RemoteException {
        VCenterModel model = model();
        List<ObjectContent> result = new ArrayList<>();
        for (PropertyFilterSpec spec : specSet) {
            for (ObjectSpec os : spec.getObjectSet()) {
                List<ManagedObjectReference> objects = new ArrayList<>();
                objects.add(os.getObj());
                for (SelectionSpec sel : os.getSelectSet() == null ? new SelectionSpec[0] : os.getSelectSet()) {
                    // Follows only one traversal step and ignores nested select sets and the skip
                    // flag, so the starting object always appears, unlike vCenter.
                    if (sel instanceof TraversalSpec && os.getObj().getType().equals(((TraversalSpec) sel).getType())) {
                        model.check(os.getObj());
                        objects.add((ManagedObjectReference) model.property(os.getObj(), ((TraversalSpec) sel).getPath()));
                    }
                }
                for (ManagedObjectReference obj : objects) {
                    model.check(obj);
                    List<DynamicProperty> props = new ArrayList<>();
                    for (PropertySpec ps : spec.getPropSet()) {
                        if (!ps.getType().equals(obj.getType()) || ps.getPathSet() == null) continue;
                        for (String path : ps.getPathSet()) {
                            Object val = model.property(obj, path);
                            if (val != null) {
                                DynamicProperty dp = new DynamicProperty();
                                dp.setName(path);
                                dp.setVal(val);
                                props.add(dp);
                            }
                        }
                    }
                    ObjectContent oc = new ObjectContent();
                    oc.setObj(obj);
                    oc.setPropSet(props.toArray(new DynamicProperty[0]));
                    result.add(oc);
                }
            }
        }
        return result.toArray(new ObjectContent[0]);
    }

    public void rescanAllHba(ManagedObjectReference storageSystem) throws RemoteException {
        model().rescanAllHba(storageSystem);
    }

    public ManagedObjectReference reconfigVM_Task(ManagedObjectReference vm, VirtualMachineConfigSpec spec)
            throws RemoteException {
        // vCenter returns a task that runs asynchronously; here the task has already ended when
        // its reference comes back.
        return model().reconfigure(vm, spec);
    }
}
