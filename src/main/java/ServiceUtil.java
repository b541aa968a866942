/*
 * Runs the life cycle of a session against the VMware service. init stores the VMAppUtil that
 * supplies URL, user and password, and the ServiceConnection to fill. clientConnect builds a port,
 * reads the service content, logs in and stores port and content in the connection, while
 * clientDisconnect logs out and empties it. init must come before any other call, since every
 * method reads app or connection. waitForTask and clientSaveSession need a connected session: the
 * first uses the stored port and property collector, the second writes the key kept from the last
 * login.
 */
import java.io.FileWriter;
import java.net.URL;

import com.vmware.vim25.LocalizedMethodFault;
import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.ObjectContent;
import com.vmware.vim25.ObjectSpec;
import com.vmware.vim25.PropertyFilterSpec;
import com.vmware.vim25.PropertySpec;
import com.vmware.vim25.ServiceContent;
import com.vmware.vim25.TaskInfo;
import com.vmware.vim25.TaskInfoState;
import com.vmware.vim25.UserSession;
import com.vmware.vim25.VimPortType;
import com.vmware.vim25.VimServiceLocator;

/**
 * Connects a ServiceConnection to the VMware service named by VMAppUtil (URL, user, password),
 * signs in and out, and waits for the service's tasks.
 */
public class ServiceUtil {
    /**
     * Pause between two reads of a task's info while the task has neither succeeded nor failed.
     */
    private static final long TASK_POLL_MILLIS = 500;

    private VMAppUtil app;
    private ServiceConnection connection;
    /**
     * Key of the session from the last login; cleared on disconnect and written out by
     * clientSaveSession.
     */
    private String sessionKey;

    /**
     * Called from VMAppUtil's constructor before its log exists, so it must not log.
     */
    public static ServiceUtil CreateServiceUtil() {
        return new ServiceUtil();
    }

    public void init(VMAppUtil app, ServiceConnection connection) throws Exception {
        this.app = app;
        this.connection = connection;
    }

    /**
     * Drops any earlier session, then connects to the service URL and signs in.
     */
    public void clientConnect() throws Exception {
        try {
            clientDisconnect();
        } catch (Exception e) {
            // an earlier session that is already gone is not an error here
        }
        VimServiceLocator locator = new VimServiceLocator();
        // Lets the port keep the session that login opens for the calls made after it.
        locator.setMaintainSession(true);
        VimPortType service = locator.getVimPort(new URL(app.getServiceURL()));
        ServiceContent content = service.retrieveServiceContent(connection.getServiceInstance());
        UserSession session = service.login(content.getSessionManager(), app.getUserName(), app.getPassword(), null);
        sessionKey = session.getKey();
        connection.setSession(service, content);
    }

    public void clientDisconnect() throws Exception {
        VimPortType service = connection == null ? null : connection.getService();
        if (service != null) {
            ServiceContent content = connection.getServiceContent();
            // The connection is emptied before logout, so even if logout throws, a later
            // clientConnect finds no service and does not log out a second time.
            connection.setSession(null, null);
            sessionKey = null;
            service.logout(content.getSessionManager());
        }
    }

    public void clientSaveSession(String file) throws Exception {
        try (FileWriter out = new FileWriter(file)) {
            out.write(app.getServiceURL() + "\n" + sessionKey + "\n");
        }
    }

    /**
     * Reads the task's info until it succeeds or fails. Returns "sucess" (the spelling the
     * callers compare with) on success, else the fault's message.
     */
    public String waitForTask(ManagedObjectReference task) throws Exception {
        PropertySpec pSpec = new PropertySpec();
        pSpec.setType(task.getType());
        pSpec.setPathSet(new String[] { "info" });
        ObjectSpec oSpec = new ObjectSpec();
        oSpec.setObj(task);
        PropertyFilterSpec fSpec = new PropertyFilterSpec();
        fSpec.setPropSet(new PropertySpec[] { pSpec });
        fSpec.setObjectSet(new ObjectSpec[] { oSpec });
        while (true) {
            ObjectContent[] ocs = connection.getService().retrieveProperties(
                    connection.getServiceContent().getPropertyCollector(), new PropertyFilterSpec[] { fSpec });
            // The filter names one object and one property, so the first entry of each array holds
            // the TaskInfo.
            TaskInfo info = (TaskInfo) ocs[0].getPropSet()[0].getVal();
            if (info.getState() == TaskInfoState.success) {
                return "sucess";
            }
            if (info.getState() == TaskInfoState.error) {
                LocalizedMethodFault error = info.getError();
                return "error: " + (error == null ? "task failed" : error.getLocalizedMessage());
            }
            // Tasks that are queued or running fall through to here and are read again after
            // TASK_POLL_MILLIS.
            Thread.sleep(TASK_POLL_MILLIS);
        }
    }
}
