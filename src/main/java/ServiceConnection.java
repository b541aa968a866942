/*
 * Keeps one service session in a single object. The service-instance reference is fixed at
 * creation, while the port and the service content are always replaced together through
 * setSession, which is package-private so only code in the same package can swap them.
 */
import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.ServiceContent;
import com.vmware.vim25.VimPortType;

/**
 * Holds the current session of the VMware service: the service-instance reference it starts
 * from, the port and the service content. ServiceUtil fills it on every connect.
 */
public class ServiceConnection {
    private final ManagedObjectReference serviceInstance;
    private VimPortType service;
    private ServiceContent serviceContent;

    private ServiceConnection(ManagedObjectReference serviceInstance) {
        this.serviceInstance = serviceInstance;
    }

    /**
     * Called from VMAppUtil's constructor before its log exists, so it must not log.
     */
    public static ServiceConnection CreateServiceConnection(String serviceInstanceName) {
        ManagedObjectReference mor = new ManagedObjectReference();
        // The name goes into both the type and the value of the reference, and clientConnect later
        // passes this reference to retrieveServiceContent.
        mor.setType(serviceInstanceName);
        mor.set_value(serviceInstanceName);
        return new ServiceConnection(mor);
    }

    public ManagedObjectReference getServiceInstance() {
        return serviceInstance;
    }

    public VimPortType getService() {
        return service;
    }

    public ServiceContent getServiceContent() {
        return serviceContent;
    }

    void setSession(VimPortType service, ServiceContent serviceContent) {
        this.service = service;
        this.serviceContent = serviceContent;
    }
}
