/*
 * Connects to a vSphere web service through the vim25 API to attach raw device mapped LUNs to one
 * virtual machine, detach them, and report the host's Fibre Channel and iSCSI adapter identities.
 * The constructor opens the session. initVMByKey must run next: it sets the VM and host references
 * and the VMInfo snapshot that every later call reads. Disk lookups record device names and paths
 * in instance fields, and the helpers of addRDMArrToVM fill two maps in a fixed order, so their
 * calls must stay in sequence. When a service call fails, handleTimeout reconnects and the failing
 * method calls itself again; a shared counter caps how many times this can happen.
 */
import com.vmware.vim25.ArrayOfLong;
import com.vmware.vim25.ArrayOfVirtualDevice;
import com.vmware.vim25.DynamicProperty;
import com.vmware.vim25.HostFibreChannelHba;
import com.vmware.vim25.HostHostBusAdapter;
import com.vmware.vim25.HostInternetScsiHba;
import com.vmware.vim25.HostStorageDeviceInfo;
import com.vmware.vim25.InvalidProperty;
import com.vmware.vim25.InvalidRequest;
import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.NotAuthenticated;
import com.vmware.vim25.ObjectContent;
import com.vmware.vim25.ObjectSpec;
import com.vmware.vim25.PropertyFilterSpec;
import com.vmware.vim25.PropertySpec;
import com.vmware.vim25.RuntimeFault;
import com.vmware.vim25.ScsiLun;
import com.vmware.vim25.SelectionSpec;
import com.vmware.vim25.ServiceContent;
import com.vmware.vim25.TraversalSpec;
import com.vmware.vim25.VimPortType;
import com.vmware.vim25.VirtualDevice;
import com.vmware.vim25.VirtualDeviceBackingInfo;
import com.vmware.vim25.VirtualDeviceConfigSpec;
import com.vmware.vim25.VirtualDeviceConfigSpecFileOperation;
import com.vmware.vim25.VirtualDeviceConfigSpecOperation;
import com.vmware.vim25.VirtualDeviceConnectInfo;
import com.vmware.vim25.VirtualDisk;
import com.vmware.vim25.VirtualDiskCompatibilityMode;
import com.vmware.vim25.VirtualDiskRawDiskMappingVer1BackingInfo;
import com.vmware.vim25.VirtualMachineConfigInfo;
import com.vmware.vim25.VirtualMachineConfigSpec;
import com.vmware.vim25.VirtualMachinePowerState;
import com.vmware.vim25.VirtualSCSIController;
import com.vmware.vim25.VirtualSCSISharing;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.rpc.soap.SOAPFaultException;

import org.apache.axis.AxisFault;

/**
 * An instance holds one connection and one selected VM at a time; calling initVMByKey again
 * replaces the VM, host and VMInfo references for every later call.
 */
public class VMService {
	
	/**
	 * This instance's connection helper.
	 */
	private VMAppUtil app = null;
	/**
	 * handleTimeout replaces service and content after each reconnect, so methods read these
	 * fields on every call instead of keeping their own copies.
	 */
	private VimPortType service = null;
	private ServiceContent content = null;
	/**
	 * Set by initVMByKey; while it is null, the disk methods log a message and return without
	 * doing anything.
	 */
	private ManagedObjectReference morVM = null;
	/**
	 * The host that runs the selected VM, found by the host name that getVMContents reports; all
	 * storage and HBA queries go through it.
	 */
	private ManagedObjectReference morHost = null;
	/**
	 * Snapshot built by buildVMInfo; the NPIV getters and getWWPNsForVm read it without a null
	 * check, so initVMByKey must have succeeded first.
	 */
	private VMInfo vminfo = null;
	
	/**
	 * Written only by checkDiskFileExist when a LUN matches; addNewRDMToVM and getVirtualDisk read
	 * it right after that call, so a later lookup overwrites the value they would use.
	 */
	private String devicePath = null;
	private String deviceName = null;
	
	//single volume disk RDM mapping <DeviceName, DevicePath>
	private Map<String,String> deviceNamePathMap = null;
	
	//<CtrlerKey, UnitNumber>
	private Map<Integer, Integer> ctrlerKeysMap = null;
	
	/**
	 * Upper limit on SCSI controllers per VM; added controllers take the current count as their
	 * bus number, so bus numbers stay within 0 to 3.
	 */
	private static final int MAX_SCSI_CTRL = 4;
	/**
	 * Unit numbers 0 to 15 minus the reserved unit 7 give 15 usable slots, so a controller with 15
	 * attached devices counts as full.
	 */
	private static final int MAX_SCSI_LUN = 15; // not count LUN 7
	//retry information
	private int retryCount = 0;
	private static final int MAX_RETRY_COUNT = 3;
	/**
	 * Milliseconds that handleTimeout waits before each reconnect after the first one.
	 */
	private static final int WAIT_RETRY_TIME = 5000;
		
	private static final String NAA_FIRST_NIBBLE_VALUE = "6";
	private static final String VPD83_PAD_BYTES = "000000000000";
	private static String sfiWWNN = null;

	/**
	 * The host string is lowercased before connecting; all other arguments pass through unchanged.
	 */
	public VMService(String vmhost, String vmusername, String vmpasswd, String appDebugLog, String credentialPath, String timeout)
			throws Exception {
		initService(vmhost.toLowerCase(), vmusername, vmpasswd, appDebugLog, credentialPath, timeout);
	}
	/**
	 * Initalize the VM service as well as the service references.
	 * @param vmhost
	 * @param vmusername
	 * @param vmpasswd
	 * @param appDebugLog
	 * @param credentialPath
	 * @param timeout
	 * @throws Exception
	 */
	private void initService(String vmhost, String vmusername, String vmpasswd, String appDebugLog, String credentialPath, String timeout)
			throws Exception {

		// Builds the connection helper before anything is logged; the password is never written to
		// the debug log.
		app = VMAppUtil.initialize(vmhost, vmusername, vmpasswd, appDebugLog, credentialPath, timeout);
		final String debug = "Initializing VMService with following options:";
		VMAppUtil.log.printDebug(debug);
		VMAppUtil.log.printDebug("vmhost: " + vmhost);
		VMAppUtil.log.printDebug("vmusername: " + vmusername);
		VMAppUtil.log.printDebug("vmcredential: " + credentialPath);
		VMAppUtil.log.printDebug("vmtimeout: " + timeout);
		VMAppUtil.cimTimer.start();
		app.connect();
		VMAppUtil.cimTimer.finish("Connect VMService");
		// The port and service content are only valid after connect, so these two reads must come
		// after it.
		service = app.getConnection().getService();
		content = app.getConnection().getServiceContent();
	}

	
	/**
	 * Shut down the VM service.
	 */
	public void disconnectService() 
	{
		try 
		{
			app.disConnect();
		} 
		catch(Exception e) 
		{
			VMAppUtil.log.printDebug("WARNING: in disconnectService");
		}
	}
	
	/**
	 * @param key ip address or dns name of the VM.
	 * @param byIp true if key is ip. False if key is dns name.
	 */
	public void initVMByKey(String key, boolean byIp) 
	{
		try 
		{
			// Without a live connection nothing is looked up, and morVM keeps any earlier value.
			if (service == null || content == null) 
			{
				VMAppUtil.log.printDebug("VMService is NULL. Please ensure the web service connection");
				return;
			}
			
			// Find VM reference by ip or dns name
			morVM = byIp? service.findByIp(content.getSearchIndex(), null, key, true): 
				service.findByDnsName(content.getSearchIndex(), null, key, true);
			
			// This branch is taken when the guest has no tools reporting its IP or DNS name;
			// morHost and vminfo keep their earlier values.
			if (morVM == null) 
			{
				VMAppUtil.log.printDebug("The virtual machine with key '" + key + "' not found or the VMware Tools not installed.");
			} 
			else 
			{
				String name = null;
				VirtualMachinePowerState runtimePowerState = null;
				// getProperties returns values by position, so index 0 is the name and index 1 is
				// the power state; either may be null, and then the log line is skipped.
				Object[] pResults = getProperties(morVM, new String[] { "name", "runtime.powerState" });
				name = (String) pResults[0];
				runtimePowerState = (VirtualMachinePowerState) pResults[1];
				if (name != null && runtimePowerState != null) {
					VMAppUtil.log.printDebug("The VM with key '" + key + "' is named '" + name + "' and is "
							+ runtimePowerState.toString());
				}

				// Fetches VM and host properties in one round trip; buildVMInfo turns the result
				// into vminfo.
				ObjectContent[] ocs = getVMContents(morVM);
				buildVMInfo(ocs);
				// Depends on buildVMInfo having filled the host name; if getVMContents returned
				// null, vminfo is left from an earlier call, or is still null and the catch below
				// handles it.
				morHost = service.findByDnsName(content.getSearchIndex(), null, vminfo.getHostSystemName(), false);
			}
		} 
		catch(Exception e) 
		{
			VMAppUtil.log.printDebug("Error: in initVMByKey");
			VMAppUtil.logException(e);
		}
	}
	
	/**
	 * Re scan all the HBAs of host system
	 */
	public void rescanAllHBAs() throws Exception {
		VMAppUtil.log.printDebug("Entered rescanAllHBAs()");

		// Only morHost is checked, because the rescan acts on the host's storage system and not on
		// the VM.
		if (morHost == null) {
			VMAppUtil.log.printDebug("VM is null, please init the VM first.");
			return;
		}

		try {
			VMAppUtil.cimTimer.start();
			// The storage system reference is read fresh on every call, so a reconnect does not
			// leave a stale reference behind.
			ManagedObjectReference storageSystemManagedObjectRef = (ManagedObjectReference) getProperties(morHost,
					new String[] { "configManager.storageSystem" })[0];
			service.rescanAllHba(storageSystemManagedObjectRef);

			VMAppUtil.log.printDebug("HBA rescan Completed Successfully.");
			VMAppUtil.cimTimer.finish("rescanAllHBAs");
		} catch (Exception e) {
			VMAppUtil.log.printDebug("WARN: in rescanAllHBAs");
			// On a successful reconnect the whole method runs again, including reading the storage
			// system; the recursion ends once handleTimeout returns false and the exception is
			// rethrown.
			if (handleTimeout(e)) {
				rescanAllHBAs();
				return;
			} else {
				VMAppUtil.logException(e);
				throw e;
			}
		}

		VMAppUtil.log.printDebug("Exit rescanAllHBAs()");
	}
	
	/**
	 * Reconnects the session and returns true when the caller should retry; returns false when the
	 * retry budget is spent or the reconnect fails.
	 */
	private boolean handleTimeout(Exception e)
	{
		VMAppUtil.log.printDebug("In handleTimeout.");
		// The counter is tested before it is incremented, so up to MAX_RETRY_COUNT + 1 calls can
		// proceed before one returns false. Only the give-up paths reset it to 0.
		if(retryCount++ > MAX_RETRY_COUNT)
		{
			retryCount = 0;
			VMAppUtil.log.printDebug("Max retry count has been reached, handleTimeout fail."); 
			return false;
		}
		
		// The type of the exception only changes the log message; both branches go on to
		// reconnect.
		if(e instanceof InvalidRequest || e instanceof  NotAuthenticated || e instanceof  AxisFault)
		{
			VMAppUtil.log.printDebug("SOAP communication error. Try to reconnect...");
		}
		else
		{
			VMAppUtil.log.printDebug("Other error. Retry now!");
		}
							
		//re-connect web service
		try 
		{				
			//wait 5s after the first failure
			if(retryCount > 1) Thread.sleep(WAIT_RETRY_TIME);
				
			VMAppUtil.cimTimer.start();
			app.connect();
			VMAppUtil.cimTimer.finish("Connect VMService");
			service = app.getConnection().getService();
			content = app.getConnection().getServiceContent();
				
			VMAppUtil.log.printDebug("Manage to re-connect VM Service, handleTimeout success.");
				
			return true;
		}
		catch(Exception ex)
		{
			VMAppUtil.log.printDebug("Error: in handleTimeout: Unable to reconnect.");
			retryCount = 0;
			VMAppUtil.log.printDebug("Could not re-connect VM Service, handleTimeout fail."); 
			return false;				
		}			
	}
	
	/**
	 * 
	 * Looks for the WWN of the ALL the Host Bus Adapters of Host Map(WWNN, WWPN)
	 * 
	 * @return WWN of the Host Bus Adapter if found. null otherwise.
	 * 
	 */
	public Map<String, String> getHostWWNMap() 
	{
		VMAppUtil.log.printDebug("Entered getHostWWNMap()");
		try 
		{
			if (morHost == null) 
			{
				VMAppUtil.log.printDebug("VM is null, please init the VM first.");
				return null;
			}
			
			HostStorageDeviceInfo hostStorageDeviceInfo = (HostStorageDeviceInfo) getProperties(morHost,
					new String[] { "config.storageDevice" })[0];
			// iSCSI, parallel and other adapter types appear in this array too; the instanceof
			// test below keeps only Fibre Channel ones.
			HostHostBusAdapter[] HBAs = hostStorageDeviceInfo.getHostBusAdapter();

			Map<String, String> hostWWNList = new HashMap<String, String>();
			for (int i = 0; i < HBAs.length; i++) 
			{
				if (HBAs[i] instanceof HostFibreChannelHba) 
				{
					HostFibreChannelHba fibreChannel = (HostFibreChannelHba) HBAs[i];
					
					hostWWNList.put(Long.toHexString(fibreChannel.getNodeWorldWideName()),
								Long.toHexString(fibreChannel.getPortWorldWideName()));
				}
			}

			VMAppUtil.log.printDebug("Exit getHostWWNMap()");
			return hostWWNList;
		} 
		catch (Exception e) 
		{
			VMAppUtil.log.printDebug("WARN: in getHostWWNMap");
			// After a reconnect the method calls itself again, and the whole query is repeated.
			if (handleTimeout(e)) 
			{
				return getHostWWNMap();
			} 
			else 
			{
				VMAppUtil.logException(e);
				return null;
			}
		}
	}
	
	/**
	 * 
	 * Looks for the WWPNs of the ALL the Host Bus Adapters(FC) and VM NPIV
	 * 
	 * @return WWPNs of the Host Bus Adapter if found. null otherwise.
	 * 
	 */
	public String[] getWWPNsForVm() 
	{
		VMAppUtil.log.printDebug("Entered getWWPNsForVm()");
		try 
		{
			if (morHost == null) 
			{
				VMAppUtil.log.printDebug("VM is null, please init the VM first.");
				return null;
			}
			
			HostStorageDeviceInfo hostStorageDeviceInfo = (HostStorageDeviceInfo) getProperties(morHost,
					new String[] { "config.storageDevice" })[0];
			HostHostBusAdapter[] HBAs = hostStorageDeviceInfo.getHostBusAdapter();

			Set<String> hostWWNSet = new HashSet<String>();
			for (int i = 0; i < HBAs.length; i++) 
			{
				if (HBAs[i] instanceof HostFibreChannelHba) 
				{
					HostFibreChannelHba fibreChannel = (HostFibreChannelHba) HBAs[i];
					
					hostWWNSet.add(Long.toHexString(fibreChannel.getPortWorldWideName()));
				}
			}
			
			// NPIV WWPNs are added only while NPIV is not temporarily disabled, taken from the
			// snapshot built by initVMByKey rather than from a fresh query.
			if (! vminfo.isNpivTemporaryDisabled())
			{
				String[] npivWWPNs = vminfo.getArrNpivWWPNs();
				for (int i = 0; npivWWPNs != null && i < npivWWPNs.length; i++)
				{
					hostWWNSet.add(npivWWPNs[i]);
				}
			}
			
			VMAppUtil.log.printDebug("Exit getWWPNsForVm() wwpn count: " + hostWWNSet.size());
			// The order of the result follows HashSet iteration and is not meaningful.
			String[] wwpns = new String[hostWWNSet.size()];
			hostWWNSet.toArray(wwpns);
			return wwpns;
		} 
		catch (Exception e) 
		{
			VMAppUtil.logException(e);
			VMAppUtil.log.printDebug("WARN: in getHostWWNMap");
			if (handleTimeout(e)) 
			{
				return getWWPNsForVm();
			} 
			else 
			{
				VMAppUtil.logException(e);
				return null;
			}
		}
	}
	
	/**
	 * 
	 * Looks for the IQN of the Host Bus Adapter
	 * 
	 * @return IQN of the Host Bus Adapter if found. null otherwise.
	 * 
	 */
	public String getHostIQN() 
	{
		String esxiqn = null;
		VMAppUtil.log.printDebug("Entered getHostIQN()");
		try 
		{
			if (morHost == null) {
				VMAppUtil.log.printDebug("VM is null, please init the VM first.");
				return null;
			}

			HostStorageDeviceInfo hostStorageDeviceInfo = (HostStorageDeviceInfo) getProperties(morHost,
					new String[] { "config.storageDevice" })[0];
			HostHostBusAdapter[] HBAs = hostStorageDeviceInfo.getHostBusAdapter();

			for (int i = 0; i < HBAs.length; i++) 
			{
				if (HBAs[i] instanceof HostInternetScsiHba) 
				{
					HostInternetScsiHba iSCSiHba = (HostInternetScsiHba) HBAs[i];
					esxiqn = iSCSiHba.getIScsiName();
				}
			}
			VMAppUtil.log.printDebug("ESXIQN : " + esxiqn);
			VMAppUtil.log.printDebug("Exit getHostIQN()");

			return esxiqn;
		} 
		catch (Exception e) 
		{
			VMAppUtil.log.printDebug("WARN: in getHostIQN");
			if (handleTimeout(e)) 
			{
				return getHostIQN();
			} 
			else 
			{
				VMAppUtil.logException(e);
				return null;
			}
		}
	}
	

	/**
	 * Add the newly created scsi controller in to VM
	 * 
	 * @param ctrlType Type of SCSI controller
	 * @param unitNumber Bus number of SCSI controller
	 */
	public void addSCSIController(Class ctrlType,int unitNumber) throws Exception {
		 
		try {
			VirtualDeviceConfigSpec scsiSpec = new VirtualDeviceConfigSpec();
			scsiSpec.setOperation(VirtualDeviceConfigSpecOperation.add);
			
			// Class.newInstance needs a public no-argument constructor, which the vim25 data
			// classes provide.
			VirtualSCSIController scsiCtrl =(VirtualSCSIController) ctrlType.newInstance();
	        scsiCtrl.setBusNumber(unitNumber);
	        // A negative key marks a device that does not exist yet; the server assigns the real
	        // key when the task runs.
	        scsiCtrl.setKey(-1);
	        scsiCtrl.setSharedBus(VirtualSCSISharing.noSharing);
	        scsiSpec.setDevice(scsiCtrl);
	        
	        VirtualMachineConfigSpec vmConfSpec = new VirtualMachineConfigSpec();
	        vmConfSpec.setDeviceChange(new VirtualDeviceConfigSpec[] {scsiSpec});
			// monitorTask throws when the task does not report success, and that exception enters
			// the retry path below.
			ManagedObjectReference task = service.reconfigVM_Task(morVM, vmConfSpec);
			monitorTask(task,"addSCSIController");
		}
		catch(Exception e)
		{
			VMAppUtil.log.printDebug("WARN: in addSCSIController");
			if (handleTimeout(e)) 
			{
				// A retry builds a new spec from the same arguments, so a controller may be added
				// twice if the first task succeeded on the server but its result was lost.
				addSCSIController(ctrlType,unitNumber);
			} 
			else 
			{
				VMAppUtil.logException(e);
				throw e;
			}
		}
	}

	/**
	 * Steps: wait for the LUN to become visible, remove any existing mapping of it, choose a
	 * controller slot, and then add a physical-mode RDM disk in one reconfigure task.
	 */
	public void addNewRDMToVM(String uuid) throws Exception {

		VMAppUtil.log.printDebug("Entered addNewRDMToVM(): " + uuid );

		if (morVM == null) {
			VMAppUtil.log.printDebug("VM is null, please init the VM first.");
			return;
		}
		
		try {
			//check disk file status
			int retry = 0;
			// Each failed check also rescans all HBAs inside checkDiskFileExist, so this loop
			// makes up to five scan-and-look passes.
			while(retry < 5 && (! checkDiskFileExist(uuid)))
			{
				retry++;
			}
			
			// retry reaches 5 only when all five checks failed; a match on the fifth try leaves
			// retry at 4.
			if(retry == 5)
			{
				VMAppUtil.log.printDebug("Disk file not found for: " + uuid);
				throw new Exception("Disk file not found.");
			}
			
			//remove disk RDM
			removeRDMFromVM(uuid);
				
			VirtualDeviceConfigSpec rdmSpec = new VirtualDeviceConfigSpec();
			rdmSpec.setOperation(VirtualDeviceConfigSpecOperation.add);
			// The create file operation makes the mapping file for the new RDM disk.
			rdmSpec.setFileOperation(VirtualDeviceConfigSpecFileOperation.create);
				
			VirtualDisk disk = new VirtualDisk();
			disk.setKey(-1);
			
			VirtualDiskRawDiskMappingVer1BackingInfo backingPhysical = 
					new VirtualDiskRawDiskMappingVer1BackingInfo();
			backingPhysical.setFileName("");
			// devicePath was set by the checkDiskFileExist call that ended the loop above;
			// removeRDMFromVM may call checkDiskFileExist again for short ids and rewrite it with
			// the value of the same match.
			backingPhysical.setDeviceName(devicePath);
			backingPhysical.setCompatibilityMode(VirtualDiskCompatibilityMode.physicalMode.toString());
			backingPhysical.setDiskMode("");
				
			disk.setBacking(backingPhysical);
			
			VirtualDeviceConnectInfo connectAboutDisk = new VirtualDeviceConnectInfo();
			connectAboutDisk.setAllowGuestControl(false);
			connectAboutDisk.setConnected(true);
			connectAboutDisk.setStartConnected(true);
			disk.setConnectable(connectAboutDisk);
			// May reconfigure the VM itself to add a controller before this spec is sent, and
			// fills the controller key and unit number of the disk.
			setRDMCtrlInfo(disk);
			
			// A capacity value is set because the add spec requires one; for a physical-mode
			// mapping the size comes from the LUN.
			disk.setCapacityInKB(3000);
			rdmSpec.setDevice(disk);		
			
			VirtualMachineConfigSpec vmConfSpec = new VirtualMachineConfigSpec();
			vmConfSpec.setDeviceChange(new VirtualDeviceConfigSpec[] {rdmSpec});
			VMAppUtil.cimTimer.start();
			// Timing covers only the reconfigure task and not the lookups above it.
			ManagedObjectReference task = service.reconfigVM_Task(morVM, vmConfSpec);
			monitorTask(task,"addNewRDMToVM");	
			VMAppUtil.cimTimer.finish("addNewRDMToVM");
			
		}
		catch(Exception e)
		{
			VMAppUtil.log.printDebug("WARN: in addNewRDMToVM");
			if (handleTimeout(e)) 
			{
				// The retry repeats every step, including the visibility checks and the removal of
				// an existing mapping.
				addNewRDMToVM(uuid);
				return;
			} 
			else 
			{
				VMAppUtil.logException(e);
				throw e;
			}
		}
		VMAppUtil.log.printDebug("Exit addNewRDMToVM()");
	}
	
	/**
	 * Finds the host LUN whose canonical name contains the id, ignoring case, and records its name
	 * and path. Ids longer than 4 characters match on any LUN; an id of exactly 4 characters also
	 * needs a matching model and vendor; shorter ids never match. A miss triggers a rescan before
	 * returning false.
	 */
	private boolean checkDiskFileExist(String uuid) throws Exception
	{
	    VMAppUtil.log.printDebug("Checking the disk file status...");
		HostStorageDeviceInfo hostStorageDeviceInfo = (HostStorageDeviceInfo) getProperties(morHost,
				new String[] { "config.storageDevice" })[0];
		ScsiLun[] rdmArr = hostStorageDeviceInfo.getScsiLun();
		
		for (int i = 0; i < rdmArr.length; i++) 
		{			
			if(rdmArr[i].getCanonicalName().toLowerCase().contains(uuid.toLowerCase()))
			{
				// The first LUN that passes wins; later LUNs that also contain the id are not
				// examined.
				if(uuid.length() > 4 || 
					(uuid.length() == 4 && rdmArr[i].getModel().contains("2107") && rdmArr[i].getVendor().toUpperCase().contains("INSPUR")))
				{
					deviceName = rdmArr[i].getCanonicalName().substring(4); // skip the 4-char prefix such as naa.
					devicePath= rdmArr[i].getDeviceName();
					VMAppUtil.log.printDebug("Disk file exists for: " + uuid);
					VMAppUtil.log.printDebug("Device Name: " + deviceName);
					VMAppUtil.log.printDebug("Device path: " + devicePath);
					return true;
				}
			}
		}
		VMAppUtil.log.printDebug("Disk file NOT exists for: " + uuid);
    	// The rescan makes newly presented LUNs visible, so a caller looping on this method sees
    	// them on the next pass.
    	rescanAllHBAs();
    	return false;
	}
	
	/**
	 * 1. Use the existed SCSI controllers.
	 * 2. If the existed SCSI controllers are full, use the new added one.
	 */
	private void setRDMCtrlInfo(VirtualDisk raw) throws Exception
	{
		VMAppUtil.log.printDebug("Finding SCSI controller...");
		try
		{
			int ctrlKey = 0;
		    int unitNum = 0;
		    int ctrlCount = 0;
		    Class ctrlType = null;
		    
			VirtualMachineConfigInfo vmConfigInfo = (VirtualMachineConfigInfo) getProperties(morVM,
					new String[] { "config" })[0];
			VirtualDevice[] devices = vmConfigInfo.getHardware().getDevice();
			
			for (int i = 0; i < devices.length; i++) 
			{
				VirtualDevice device = devices[i];
				if(device instanceof VirtualSCSIController)
				{
					ctrlCount++;
					VirtualSCSIController scsictrl = (VirtualSCSIController)device;
					ctrlType = scsictrl.getClass();
					VMAppUtil.log.printDebug("Controller type is: " + ctrlType.toString());
	                // getDevice lists the keys of the devices attached to the controller, so its
	                // length is the number of occupied units.
	                int[] occupiedUnitNumbers = scsictrl.getDevice();
	                if (occupiedUnitNumbers == null || occupiedUnitNumbers.length < MAX_SCSI_LUN) //not full
	                {
	                	ctrlKey = scsictrl.getKey();
	                	// An empty controller gets unit 0 directly; otherwise getUnusedUN scans
	                	// the whole device array for the first free number.
	                	unitNum = (occupiedUnitNumbers == null)? 0 : getUnusedUN(devices, ctrlKey);
	                	
                    	VMAppUtil.log.printDebug("Legal SCSI controller found (key, unitnumber): (" 
                    			+ ctrlKey + ", " + unitNum + ")");
                    	break;
	                }
				}
			}
			
			// Controller keys assigned by the server are positive, so 0 means no controller with a
			// free slot was found.
			if(ctrlKey > 0)
			{
				raw.setControllerKey(ctrlKey);
				raw.setUnitNumber(unitNum);
			}
			else if(ctrlKey == 0 && ctrlCount < MAX_SCSI_CTRL)
			{
				VMAppUtil.log.printDebug("Existing SCSI controllers are full, try to add a new one");	
				// ctrlType is null only when the VM has no SCSI controller at all.
				if(ctrlType != null)
				{
					addSCSIController(ctrlType,ctrlCount);
					setRDMCtrlInfo(raw);
				}
				else
					throw new Exception("ctrlType is null.");
			}
			else if(ctrlKey == 0 && ctrlCount == MAX_SCSI_CTRL)
			{
				throw new Exception("VMware exceeds maximum configuration.");
			}
		}
		catch(Exception e)
		{
			VMAppUtil.log.printDebug("Error: in setRDMCtrlInfo");
			VMAppUtil.logException(e);
			throw e;
		}	
	}
	
	/**
	 * Get the max UN under the same SCSI controller
	 */
	@SuppressWarnings("unused")
	private int getMaxUnitNumber(VirtualDevice[] devices, int ctrlKey)
	{
		int maxUN = 0;
		for (int i = 0; i < devices.length; i++) 
		{
			if(devices[i].getControllerKey() != null)
			{
				if((devices[i].getControllerKey() == ctrlKey)
					&& (devices[i].getUnitNumber() > maxUN))
				{
					maxUN = devices[i].getUnitNumber();		
				}
			}
		}
		
		if(maxUN == 6) maxUN = 7;
		return maxUN;
	}
	
	/**
	 * Get first unused UN under the same SCSI controller, skipping unit 7.
	 */
	private int getUnusedUN(VirtualDevice[] devices, int ctrlKey)
	{
		int unUsedUN = 0;
		List<Integer> usedList = new ArrayList<Integer>();
		for (int i = 0; i < devices.length; i++) 
		{
			if(devices[i].getControllerKey() != null)
			{
				if(devices[i].getControllerKey() == ctrlKey)
				{
					usedList.add(devices[i].getUnitNumber());					
				}
			}
		}
		
		// Loop bound 16 covers units 0 to 15.
		for(int i = 0; i < MAX_SCSI_LUN + 1; i++)
		{
			if((i != 7) && (!usedList.contains(i)))
			{
				unUsedUN = i;
				break;
			}
		}
		
		return unUsedUN;
	}

	/**
	 * Removes the RDM disk whose backing device name contains the id. An id the VM has no mapping
	 * for is only logged, and the method returns normally.
	 */
	public void removeRDMFromVM(String uuid) throws Exception {
		VMAppUtil.log.printDebug("Entered removeRDMFromVM(): " + uuid);
		
		if (morVM == null) {
			VMAppUtil.log.printDebug("VM is null, please init the VM first.");
			return;
		}
		
		VirtualDisk disk = null;
		try
		{
			// Lookup failures are rethrown at once without a reconnect attempt, unlike failures of
			// the reconfigure task below.
			disk = getVirtualDisk(uuid);
			if (disk == null) 
			{
				VMAppUtil.log.printDebug("Invalid LunUUID");
				return;
			}
		}
		catch(Exception e)
		{
			VMAppUtil.log.printDebug("Get Virtual Disk Failed");
			VMAppUtil.logException(e);
			throw e;
		}
		VirtualDeviceConfigSpec scsiSpec = new VirtualDeviceConfigSpec();
		scsiSpec.setOperation(VirtualDeviceConfigSpecOperation.remove);
		// The destroy file operation deletes the mapping file together with the device.
		scsiSpec.setFileOperation(VirtualDeviceConfigSpecFileOperation.destroy);
		
		scsiSpec.setDevice(disk);
		VMAppUtil.log.printDebug("VirtualDeviceConfigSpec: " + scsiSpec.toString());
		
		VirtualMachineConfigSpec vmConfSpec = new VirtualMachineConfigSpec();
		vmConfSpec.setDeviceChange(new VirtualDeviceConfigSpec[] { scsiSpec });
		
		try {
			VMAppUtil.cimTimer.start();
			ManagedObjectReference task = service.reconfigVM_Task(morVM, vmConfSpec);
			monitorTask(task,"removeRDMFromVM");
			VMAppUtil.cimTimer.finish("removeRDMFromVM");
		} 
		catch (Exception e) 
		{
			VMAppUtil.logException(e);

			VMAppUtil.log.printDebug("WARN: in removeRDMFromVM");
			// A retry repeats the disk lookup, so if the first task did complete, the retry finds
			// no disk and returns quietly.
			if (handleTimeout(e)) 
			{
				removeRDMFromVM(uuid);
				return;
			} 
			else 
			{
				// Failures left after retries are logged and passed on to the caller.
				VMAppUtil.logException(e);
				throw e;
			}
		}
		VMAppUtil.log.printDebug("Exit removeRDMFromVM()");
	}

	/**
	 * Attaches several LUNs in one reconfigure task. The steps are: rescan, resolve every id in
	 * scanDiskFiles, remove existing mappings of those devices, reserve controller slots in
	 * getCtrlerKeys, then pair the devices with the slots.
	 */
	public void addRDMArrToVM(String[] LunUUIDarr) throws Exception {
		try {
			// The rescan runs before the morVM check, and it only needs morHost.
			rescanAllHBAs();
			VMAppUtil.log.printDebug("Entered addRDMArrToVM()");
			if (morVM == null) {
				VMAppUtil.log.printDebug("VM is null, please init the VM first.");
				return;
			}
			
	        VMAppUtil.cimTimer.start();
			// Fails unless every id resolved to a distinct device; deviceNamePathMap then holds
			// device name to device path in the order of the ids.
			if(!scanDiskFiles(LunUUIDarr))
			{
				VMAppUtil.log.printDebug("Not all of the disk files can be found.");
				throw new Exception("Disk file not found.");
			}
			
			// Existing mappings of the same devices are removed in a separate task, so the add
			// task below cannot collide with them.
			removeFilledDiskRDM();
			
			// Fills ctrlerKeysMap with one entry per needed slot and may add controllers along the
			// way.
			if(!getCtrlerKeys(LunUUIDarr.length))
			{
				VMAppUtil.log.printDebug("The disk number exceeds the maximum configuration.");
				throw new Exception("Disk exceeds maximum configuration.");
			}

			// Each device needs exactly one slot, so the two maps must have the same size before
			// they can be paired one to one.
			if(ctrlerKeysMap.size() != deviceNamePathMap.size())
			{
				VMAppUtil.log.printDebug("Error: keys not equal to devices num. " 
						+ ctrlerKeysMap.size() + ":" + deviceNamePathMap.size());
				throw new Exception("Keys not equal to devices num.");
			}
			else
			{
				VMAppUtil.log.printDebug("Execute configuration");
				List<VirtualDeviceConfigSpec> arrayRDMSpecs = new ArrayList<VirtualDeviceConfigSpec>();
				// Each new disk gets its own negative temporary key (-1, -2, …), so several
				// additions in one spec do not share a key.
				int i = -1;
				// The two iterators advance together: the i-th device is paired with the i-th slot
				// entry. Every slot is distinct, but which device lands on which slot follows the
				// map's iteration order.
				Iterator keysIterator = deviceNamePathMap.entrySet().iterator();
				Iterator controllerIterator = ctrlerKeysMap.entrySet().iterator();
				while(keysIterator.hasNext())
				{
					@SuppressWarnings("unchecked")
					Map.Entry<String, String> namePath = (Map.Entry<String, String>) keysIterator.next();

					VirtualDeviceConfigSpec rdmSpec = new VirtualDeviceConfigSpec();
					rdmSpec.setOperation(VirtualDeviceConfigSpecOperation.add);

					rdmSpec.setFileOperation(VirtualDeviceConfigSpecFileOperation.create);
					VirtualDisk disk = new VirtualDisk();
					disk.setKey(i--);
					VirtualDiskRawDiskMappingVer1BackingInfo backingPhysical = new VirtualDiskRawDiskMappingVer1BackingInfo();
					backingPhysical.setFileName("");
					backingPhysical.setDeviceName(namePath.getValue().toString());
					backingPhysical.setCompatibilityMode(VirtualDiskCompatibilityMode.physicalMode.toString());			
					backingPhysical.setDiskMode("");
					disk.setBacking(backingPhysical);

					VirtualDeviceConnectInfo connectAboutDisk = new VirtualDeviceConnectInfo();
					connectAboutDisk.setAllowGuestControl(false);
					connectAboutDisk.setConnected(true);
					connectAboutDisk.setStartConnected(true);
					disk.setConnectable(connectAboutDisk);

					// The check above guarantees this iterator has an entry for every device.
					Map.Entry<Integer, Integer> ctrlerKey = (Map.Entry<Integer, Integer>) controllerIterator.next();
					disk.setControllerKey(Integer.parseInt(ctrlerKey.getKey().toString()));
					disk.setUnitNumber(Integer.parseInt(ctrlerKey.getValue().toString()));

					disk.setCapacityInKB(3000); //necessary params
					rdmSpec.setDevice(disk);
					arrayRDMSpecs.add(rdmSpec);	
				}
				
				//modify vm config
				VirtualMachineConfigSpec vmConfSpec = new VirtualMachineConfigSpec();
				VirtualDeviceConfigSpec[] arrayDevConfSpec = new VirtualDeviceConfigSpec[arrayRDMSpecs.size()];
				arrayRDMSpecs.toArray(arrayDevConfSpec);
				
				vmConfSpec.setDeviceChange(arrayDevConfSpec);
				ManagedObjectReference task = service.reconfigVM_Task(morVM, vmConfSpec);
				monitorTask(task,"addRDMArrToVM");
				
				VMAppUtil.cimTimer.finish("addRDMArrToVM");
				VMAppUtil.log.printDebug("Exit addRDMArrToVM()");
			}	
		}
		catch (javax.xml.rpc.soap.SOAPFaultException sfe)
		{
			printSoapFaultException( sfe);			
		}
		catch(Exception e)
		{
			VMAppUtil.log.printDebug("Error: in addRDMArrToVM");
			e.printStackTrace(VMAppUtil.log);
			// Other failures are retried after reconnect, or otherwise logged and passed on.
			if (handleTimeout(e)) 
			{
				// The retry restarts from the rescan and rebuilds both maps.
				addRDMArrToVM(LunUUIDarr);
			} 
			else 
			{
				VMAppUtil.logException(e);
				throw e;
			}
		}	
	}
	
	/**
	 * Writes the fault code, string and actor to the debug log.
	 */
	private void printSoapFaultException(SOAPFaultException sfe) 
	{
		 VMAppUtil.log.printDebug("SOAP Fault Code: " + sfe.getFaultCode().toString());
		 VMAppUtil.log.printDebug("SOAP Fault String: " + sfe.getFaultString());
		 VMAppUtil.log.printDebug("SOAP Fault Actor: " + sfe.getFaultActor());
	}

	/**
	 * Removes, in one reconfigure task, every RDM disk on the VM whose backing device matches a
	 * device in deviceNamePathMap. It must run after scanDiskFiles has filled that map.
	 */
	private void removeFilledDiskRDM() 
	{
		VMAppUtil.log.printDebug("Entered removeFilledDiskRDM()");
		ArrayList<VirtualDevice> fdRDMList = new ArrayList<VirtualDevice>();
		// Returns false when nothing matches or when the lookup fails, and then no task is sent.
		if(getVirtualDisksForFilledInfo(fdRDMList))
		{
			List<VirtualDeviceConfigSpec> arrayRDMSpecs = new ArrayList<VirtualDeviceConfigSpec>();
			for(int i = 0; i < fdRDMList.size(); i++)
			{
				//modify vm config
				VirtualDeviceConfigSpec rdmSpec = new VirtualDeviceConfigSpec();
				rdmSpec.setOperation(VirtualDeviceConfigSpecOperation.remove);
				rdmSpec.setFileOperation(VirtualDeviceConfigSpecFileOperation.destroy);
				rdmSpec.setDevice(fdRDMList.get(i));	
				arrayRDMSpecs.add(rdmSpec);				
			}
			
			VirtualDeviceConfigSpec[] arrayDevConfSpec = new VirtualDeviceConfigSpec[arrayRDMSpecs.size()];
			arrayRDMSpecs.toArray(arrayDevConfSpec);
			
			VirtualMachineConfigSpec vmConfSpec = new VirtualMachineConfigSpec();
			// All removals go in one spec, so the server applies them as one reconfigure task.
			vmConfSpec.setDeviceChange(arrayDevConfSpec);			
			try 
			{
				VMAppUtil.log.printDebug("Removing...");
				ManagedObjectReference task = service.reconfigVM_Task(morVM, vmConfSpec);
				monitorTask(task,"removeFilledDevice");
			} 
			catch (Exception e) 
			{
				VMAppUtil.log.printDebug("WARN: in removeFilledDiskRDM");	
				e.printStackTrace(VMAppUtil.log);
				// When the retries are used up, the failure is only logged and not thrown, so
				// addRDMArrToVM goes on to add the disks.
				if (handleTimeout(e)) 
				{
					removeFilledDiskRDM();
					return;
				} 
				else 
				{
					VMAppUtil.logException(e);
				}
			}
		}
		else
		{
			VMAppUtil.log.printDebug("No Filled Disk RDM!");
			return;
		}
		VMAppUtil.log.printDebug("Exit removeFilledDiskRDM()");
	}

	/**
	 * Appends to the caller's list every VM device with RDM backing whose device path contains one
	 * of the mapped device names, ignoring case. It returns true only when at least one was found.
	 */
	private boolean getVirtualDisksForFilledInfo(ArrayList<VirtualDevice> fdRDMList) {
		try 
		{
			String[] deviceNameArr = new String[deviceNamePathMap.size()];
			deviceNamePathMap.keySet().toArray(deviceNameArr);

			VirtualDevice[] devs = ((ArrayOfVirtualDevice) getProperties(morVM,
					new String[] { "config.hardware.device" })[0]).getVirtualDevice();
			for (int i = 0; i < devs.length; i++) 
			{
				VirtualDevice dev = devs[i];
				VirtualDeviceBackingInfo devBacking = dev.getBacking();
				if (devBacking instanceof VirtualDiskRawDiskMappingVer1BackingInfo) 
				{
					VirtualDiskRawDiskMappingVer1BackingInfo rdmBacking = (VirtualDiskRawDiskMappingVer1BackingInfo) devBacking;	
					for(int index = 0; index < deviceNameArr.length; index++)
					{
						// A substring match lets the full device path match a device name that is
						// only part of it; the break keeps a disk from being added twice.
						if (rdmBacking.getDeviceName().toLowerCase().contains(deviceNameArr[index].toLowerCase()))
						{
							VMAppUtil.log.printDebug("Adding " + deviceNameArr[index] + " for removal.");							
							fdRDMList.add(dev);
							break;
						}
					}
				}
			}

			if (fdRDMList.size() <= 0) 
			{
				return false;
			}
		} 
		catch (Exception e) 
		{
			VMAppUtil.log.printDebug("Error: in getVirtualDisksForFilledInfo");
			VMAppUtil.logException(e);
			return false;
		}

		return true;
	}

	/**
	 * Reserves one controller key and unit number pair per LUN. It first uses free units on
	 * existing controllers that are not full, then adds controllers while fewer than four exist.
	 * Example: one controller with units 0–6 and 8–14 used has only unit 15 free; for 3 LUNs it
	 * gives 1 slot, then adds a controller on bus 1 and takes 2 slots from it.
	 */
	private boolean getCtrlerKeys(int LunUUIDarrLength) throws Exception {
		VMAppUtil.log.printDebug("Entered getCtrlerKeys");
		if(ctrlerKeysMap == null)
		{
			// IdentityHashMap compares keys by reference, so repeated puts of the same controller
			// key keep separate entries whenever boxing yields distinct Integer objects. This is
			// what lets one controller hold several slots.
			ctrlerKeysMap = new IdentityHashMap<Integer, Integer>();
		}
		ctrlerKeysMap.clear();
		int needKeyCount = 0;
		int i = 0;
		int controllerCount = 0;
		Class ctrlType = null;
		VirtualMachineConfigInfo vmConfigInfo = (VirtualMachineConfigInfo) getProperties(morVM,
				new String[] { "config" })[0];
		VirtualDevice[] devices = vmConfigInfo.getHardware().getDevice();
		// The scan stops at the first device after enough slots are reserved, so controllers
		// further along are neither counted nor examined.
		for (i = 0; i < devices.length && needKeyCount < LunUUIDarrLength; i++) {
			VirtualDevice device = devices[i];
			if (device instanceof VirtualSCSIController) {
				controllerCount++;
				VirtualSCSIController scsictrl = (VirtualSCSIController) device;
				ctrlType = scsictrl.getClass();
				VMAppUtil.log.printDebug("Controller type is: " + ctrlType.toString());
				int[] occupiedUnitNumbers = scsictrl.getDevice();
				// A controller with fewer than 15 attached devices has at least one free unit.
				if (occupiedUnitNumbers == null || occupiedUnitNumbers.length < MAX_SCSI_LUN) // not full
				{
					int ctrlKey = scsictrl.getKey();

					// Every VM device on this controller is counted as busy, whatever its kind.
					List<Integer> busyUN = new ArrayList<Integer>();
					for (int k = 0; k < devices.length; k++) {
						if (devices[k].getControllerKey() != null) {
							if (devices[k].getControllerKey() == ctrlKey) {
								busyUN.add(devices[k].getUnitNumber());
							}
						}
					}

					// Units are taken in ascending order, skipping 7, until the request is met or
					// unit 15 has been tried.
					for (int m = 0; m < MAX_SCSI_LUN + 1 && needKeyCount < LunUUIDarrLength; m++) {
						if ((m != 7) && (!busyUN.contains(m))) // Unit 7 is
																// reserved.
						{
							needKeyCount++;
							VMAppUtil.log.printDebug("Adding (CtrlerKey, UnitNumber) : (" + ctrlKey + ", " + m + ")");
							ctrlerKeysMap.put(ctrlKey, m);
						}
					}
				}
			}
		}

		// Each pass adds one controller, bus number equal to the current count, and then takes
		// slots only on controllers that are still empty.
		while (needKeyCount < LunUUIDarrLength) {
			if (controllerCount < MAX_SCSI_CTRL) {
				VMAppUtil.log.printDebug("Existing SCSI controllers are full, try to add a new one");
				addSCSIController(ctrlType, controllerCount);
				controllerCount++;
				needKeyCount += getNewCtrlerKeys(LunUUIDarrLength - needKeyCount);
			} else
				break;
		}

		// Returns false only when slots are still missing after the controller count reached the
		// limit.
		if (needKeyCount < LunUUIDarrLength && controllerCount == MAX_SCSI_CTRL)
			return false;
		VMAppUtil.log.printDebug("Exit getCtrlerKeys");
		return true;
	}

	/**
	 * Rereads the VM config after a controller was added. It gives slots only on controllers with
	 * no devices that are not already in ctrlerKeysMap, up to 15 per controller, and returns how
	 * many it reserved.
	 */
	private int getNewCtrlerKeys(int blankDeviceNeeded) throws RuntimeFault, RemoteException {
		int remain = blankDeviceNeeded;
		boolean noDevice = false;
		VirtualMachineConfigInfo vmConfigInfo = (VirtualMachineConfigInfo) getProperties(morVM,
				new String[] { "config" })[0];
		VirtualDevice[] devices = vmConfigInfo.getHardware().getDevice();
		for (int i = 0; i < devices.length; i++) {
			VirtualDevice device = devices[i];
			if (device instanceof VirtualSCSIController) {
				VirtualSCSIController scsictrl = (VirtualSCSIController) device;
				int[] occupiedUnitNumbers = scsictrl.getDevice();
				noDevice = (occupiedUnitNumbers == null);
				if (noDevice) 
				{
					VMAppUtil.log.printDebug(scsictrl.getKey() + " has no devices.");
				} 
				else 
				{
					VMAppUtil.log.printDebug(scsictrl.getKey() + " has devices.");
				}

				// The key check keeps an empty controller that already got slots in the first pass
				// of getCtrlerKeys from being filled a second time.
				if (occupiedUnitNumbers == null && !isKeysMapContains(scsictrl.getKey())) 
				{
					int ctrlKey = scsictrl.getKey();
					for (int m = 0; m < MAX_SCSI_LUN + 1 && remain > 0; m++) {
						if (m != 7) // Unit 7 is reserved.
						{
							remain--;
							VMAppUtil.log.printDebug(
									"Adding (CtrlerKey, UnitNumber) : (" + ctrlKey + ", " + m + ")");
							ctrlerKeysMap.put(ctrlKey, m);
						}
					}
				}
			}
		}

		// Example: a request for 20 on one new empty controller reserves 15 and returns 15,
		// leaving the rest to the next controller.
		return blankDeviceNeeded - remain;
	}

	/**
	 * Compares by value through unboxing, because containsKey on the identity map would compare
	 * references and could miss an equal key.
	 */
	private boolean isKeysMapContains(int key) {
		boolean containsFlag = false;
		Set<Integer> keyset = ctrlerKeysMap.keySet();
		for (Iterator<Integer> iterator = keyset.iterator(); iterator.hasNext();) {
			Integer keyData = iterator.next();
			if (keyData == key) {
				containsFlag = true;
				break;
			}
		}
		return containsFlag;
	}

	/**
	 * Resolves every id to a device name and path in deviceNamePathMap. It makes up to three
	 * passes, each with a fresh LUN list, and rescans after every incomplete pass.
	 */
	private boolean scanDiskFiles(String[] LunUUIDarr) throws Exception {
		VMAppUtil.log.printDebug("Entered scanDiskFiles");
		int i = 0;
		int j = 0;
		int k = 0;

		if (deviceNamePathMap == null) {
			deviceNamePathMap = new LinkedHashMap<String, String>();
		}
		for (k = 0; k < 3; k++) {
			// Clearing at the start of each pass keeps entries from an earlier pass or an earlier
			// call from counting toward the total.
			deviceNamePathMap.clear();
			HostStorageDeviceInfo hostStorageDeviceInfo = (HostStorageDeviceInfo) getProperties(morHost,
					new String[] { "config.storageDevice" })[0];
			ScsiLun[] rdmArr = hostStorageDeviceInfo.getScsiLun();

			for (i = 0; i < LunUUIDarr.length; i++) {
				VMAppUtil.log.printDebug("Scan for LUN: " + LunUUIDarr[i]);
				for (j = 0; j < rdmArr.length; j++) {
					if (rdmArr[j].getCanonicalName().toLowerCase().contains(LunUUIDarr[i].toLowerCase())) {
						if (LunUUIDarr[i].length() > 4 || (LunUUIDarr[i].length() == 4
								&& rdmArr[j].getModel().contains("2107")
								&& rdmArr[j].getVendor().toUpperCase().contains("INSPUR"))) {
							String deviceName = rdmArr[j].getCanonicalName().substring(4);
							String devicePath = rdmArr[j].getDeviceName();
							VMAppUtil.log.printDebug("Disk file exists for: " + LunUUIDarr[i]);
							VMAppUtil.log.printDebug("Device Name: " + deviceName);
							VMAppUtil.log.printDebug("Device path: " + devicePath);
							// Two ids that resolve to the same LUN collapse into one key, so the
							// size check below fails on every pass.
							deviceNamePathMap.put(deviceName, devicePath);
							break;
						}
					}
				}
			}

			// Success needs one entry per id; an id that matches nothing leaves the map short.
			if (deviceNamePathMap.size() == LunUUIDarr.length) {
				break;
			}

			VMAppUtil.log.printDebug("Disk file not ready for some disk, retry again...");
			rescanAllHBAs();
		}

		// k reaches 3 only when the loop ran to its end without the break.
		if (k == 3) {
			VMAppUtil.log.printDebug("Failed to prepare disk files");
			return false;
		}

		VMAppUtil.log.printDebug("Exit scanDiskFiles");
		return true;
	}
	
	/**
	 * 
	 * Check whether the Disks exist or not of the given UUIDs.
	 * return false mean can't check any disk.
	 * @param LunUUIDarr
	 *            Unique id of the LUN.
	 * @throws Exception
	 */
	public boolean scanDiskFilesForRemoval(String[] LunUUIDarr) throws Exception {
		VMAppUtil.log.printDebug("Entered scanDiskFilesForRemoval");
		int i = 0;
		int j = 0;

		HostStorageDeviceInfo hostStorageDeviceInfo = (HostStorageDeviceInfo) getProperties(morHost,
				new String[] { "config.storageDevice" })[0];
		ScsiLun[] rdmArr = hostStorageDeviceInfo.getScsiLun();

		for (i = 0; i < LunUUIDarr.length; i++) {
			VMAppUtil.log.printDebug("Scan for LUN: " + LunUUIDarr[i]);
			for (j = 0; j < rdmArr.length; j++) {
				if (rdmArr[j].getCanonicalName().toLowerCase().contains(LunUUIDarr[i].toLowerCase())) {
					if (LunUUIDarr[i].length() > 4 || (LunUUIDarr[i].length() == 4
							&& rdmArr[j].getModel().contains("2107")
							&& rdmArr[j].getVendor().toUpperCase().contains("INSPUR"))) {
						String deviceName = rdmArr[j].getCanonicalName().substring(4);
						String devicePath = rdmArr[j].getDeviceName();
						VMAppUtil.log.printDebug("Disk file exists for: " + LunUUIDarr[i]);
						VMAppUtil.log.printDebug("Device Name: " + deviceName);
						VMAppUtil.log.printDebug("Device path: " + devicePath);
						VMAppUtil.log.printDebug("Exit scanDiskFiles");
						// just have one
						return true;
					}
				}
			}
		}

		VMAppUtil.log.printDebug("All of the disks don't exist.");
		return false;
	}

	/**
	 * Removes the mappings one by one; the first failure stops the loop and is rethrown, and disks
	 * removed before it stay removed.
	 */
	public void removeArrRDMFromVM(String[] LunUUIDarr) throws Exception {
		VMAppUtil.log.printDebug("Entered removeRDMArrFromVM()");
		if (morVM == null) {
			VMAppUtil.log.printDebug("VM is null, please init the VM first.");
			return;
		}

		int i = 0;
		// Each removal is its own reconfigure task with its own retries.
		for (i = 0; i < LunUUIDarr.length; i++) {
			try {
				removeRDMFromVM(LunUUIDarr[i]);
			} catch (Exception e) {
				VMAppUtil.log.printDebug("Failed to remove rdm in arr");
				throw e;
			}
		}

		VMAppUtil.log.printDebug("Exit removeRDMArrFromVM()");
	}
	
	/**
	 * 
	 * Get the contents of a VM on this host.
	 * 
	 * @param mor
	 * @return
	 *         <p>
	 *         Object[] = [PropertyPath=name, Value=VM name]
	 *         <p>
	 *         Object[] = [PropertyPath=config.guestFullName, Value=guest OS
	 *         name]
	 *         <p>
	 *         Object[] = [PropertyPath=config.npivNodeWorldWideName, Value=VM
	 *         WWNN]
	 *         <p>
	 *         Object[] = [PropertyPath=config.npivPortWorldWideName, Value=VM
	 *         WWPNs]
	 *         <p>
	 *         Object[] = [PropertyPath=config.npivTemporaryDisabled, Value=true
	 *         / false -- VM NPIV settings is temporarily disabled]
	 *         <p>
	 *         Object[] = [PropertyPath=guest.ipAddress, Value=Primary IP
	 *         address]
	 *         <p>
	 *         Object[] = [PropertyPath=guest.hostName, Value=Guest hostname]
	 * @throws RemoteException 
	 * @throws RuntimeFault 
	 * @throws InvalidProperty 
	 */
	private ObjectContent[] getVMContents(ManagedObjectReference mor) throws InvalidProperty, RuntimeFault, RemoteException 
	{
		// VM
		PropertySpec propVM = new PropertySpec();
		// One retrieveProperties call returns the VM's properties and, through a traversal along
		// runtime.host, the name of its host, so buildVMInfo receives contents of both object
		// types.
		propVM.setType("VirtualMachine");
		propVM.setPathSet(new String[] { "name", "config.guestFullName", "config.npivNodeWorldWideName",
				"config.npivPortWorldWideName", "config.npivTemporaryDisabled", "guest.ipAddress", "guest.hostName",
				"runtime.powerState" });
		
		// Host
		PropertySpec propHost = new PropertySpec();

		propHost.setType("HostSystem");
		propHost.setPathSet(new String[] { "name" });

		// The traversal has no nested select set, so it goes one step from the VM to its host and
		// no further.
		TraversalSpec tSpec = new TraversalSpec();
		tSpec.setType("VirtualMachine");
		tSpec.setPath("runtime.host");

		ObjectSpec oSpec = new ObjectSpec();
		oSpec.setObj(mor);
		oSpec.setSelectSet(new SelectionSpec[] { tSpec });

		PropertyFilterSpec fSpec = new PropertyFilterSpec();
		fSpec.setPropSet(new PropertySpec[] { propVM, propHost });
		fSpec.setObjectSet(new ObjectSpec[] { oSpec });

		return service.retrieveProperties(content.getPropertyCollector(), new PropertyFilterSpec[] { fSpec });
	}
	
	/**
	 * Copies the retrieved properties into a new VMInfo, choosing fields by the object type of
	 * each content and the property path.
	 */
	private void buildVMInfo(ObjectContent[] ocs)
	{
		// On null input vminfo is not replaced, so it keeps the snapshot of the previously
		// selected VM.
		if (ocs == null) return;
		
		vminfo = new VMInfo();
		for (int i = 0; i < ocs.length; i++) 
		{
			ObjectContent oc = ocs[i];
			ManagedObjectReference vmMor = oc.getObj();
			String objType = vmMor.getType();
			// VM properties and the host name arrive in separate contents, told apart by their
			// object type.
			if ("VirtualMachine".equals(objType)) 
			{
				DynamicProperty[] dProps = oc.getPropSet();
				if (dProps != null) 
				{
					for (int j = 0; j < dProps.length; j++) 
					{
						DynamicProperty dp = dProps[j];
						if ("name".equals(dp.getName()))
						{				
							vminfo.setName((String) dp.getVal());
						}
						else if ("config.guestFullName".equals(dp.getName())) 
						{
							vminfo.setConfigGuestFullName((String) dp.getVal());
						}
						else if ("config.npivNodeWorldWideName".equals(dp.getName())) 
						{
							// NPIV WWN lists arrive wrapped in ArrayOfLong and are passed on as
							// raw long arrays.
							ArrayOfLong arrayOfLong = (ArrayOfLong) dp.getVal();
							vminfo.setNpivWWNNs(arrayOfLong.get_long());
						}
						else if("config.npivPortWorldWideName".equals(dp.getName())) 
						{
							ArrayOfLong arrayOfLong = (ArrayOfLong) dp.getVal();
							vminfo.setNpivWWPNs(arrayOfLong.get_long());
						}
						else if("config.npivTemporaryDisabled".equals(dp.getName()))
						{
							Boolean isNpivDisabled = (Boolean) dp.getVal();
							vminfo.setNpivTemporaryDisabled(isNpivDisabled);
						}
						else if("guest.ipAddress".equals(dp.getName())) 
						{
							vminfo.setGuestIpAddress((String) dp.getVal());
						}
						else if("guest.hostName".equals(dp.getName()))
						{
							vminfo.setGuestHostName((String) dp.getVal());
						}
						else if("runtime.powerState".equals(dp.getName()))
						{
							vminfo.setRuntimePowerState((VirtualMachinePowerState)dp.getVal());
						}
					}
				}
			} 
			else if ("HostSystem".equals(objType)) 
			{
				// Only the host name is read, and initVMByKey uses it to find morHost.
				DynamicProperty[] dProps = oc.getPropSet();
				if (dProps != null) 
				{
					for (int j = 0; j < dProps.length; j++) 
					{
						DynamicProperty dp = dProps[j];
						if("name".equals(dp.getName()))
						{
							vminfo.setHostSystemName((String) dp.getVal());
						}
					}
				}
			}
		}
	}
	
	/**
	 * Retrieves properties current properties.
	 * <p>
	 * The pathSet is simple.
	 * <p>
	 * It is required that you totally qualify your property names though.
	 * <p>
	 * Object[] indices will correspond to pathSet.
	 * <p>
	 * Nulls are returned for Null/non-existent indices.
	 * 
	 * @param mor
	 *            Morf of objects to retrieve from.
	 * @param pathSet
	 *            An array of property names.
	 * @return An object array indices will correspond to pathSet.
	 * @throws RemoteException 
	 * @throws RuntimeFault 
	 */
	private Object[] getProperties(
			ManagedObjectReference mor, String[] pathSet) throws RuntimeFault, RemoteException
	{
		// Reads named properties of one object in a single call. The results line up with pathSet
		// by index, and a null stands for a property the server did not return.
		PropertySpec pSpec = new PropertySpec();
		pSpec.setType(mor.getType());
		pSpec.setPathSet(pathSet);

		ObjectSpec oSpec = new ObjectSpec();
		oSpec.setObj(mor);

		PropertyFilterSpec fSpec = new PropertyFilterSpec();
		fSpec.setPropSet(new PropertySpec[] { pSpec });
		fSpec.setObjectSet(new ObjectSpec[] { oSpec });

		ObjectContent[] ocs = service.retrieveProperties(content.getPropertyCollector(),
				new PropertyFilterSpec[] { fSpec });

		// The result array is sized from pathSet, so callers can index it safely even when nothing
		// came back.
		Object[] ret = new Object[pathSet.length];
		if (ocs != null) 
		{
			for (int i = 0; i < ocs.length; i++) 
			{
				ObjectContent oc = ocs[i];
				DynamicProperty[] dps = oc.getPropSet();
				if (dps != null) 
				{
					for (int j = 0; j < dps.length; j++) 
					{
						DynamicProperty dp = dps[j];
						for (int pathIndex = 0; pathIndex < ret.length; pathIndex++) {
							// Each returned property is matched against every requested path; with
							// a path listed twice, both positions get the value.
							if (pathSet[pathIndex].equals(dp.getName())) {
								ret[pathIndex] = dp.getVal();
							}
						}
					}
				}
			}
		}	
		return ret;
	}

	/**
	 * Finds the VM's RDM disk whose backing device name contains the id, ignoring case, and
	 * returns null when none does.
	 */
	private VirtualDisk getVirtualDisk(String uuid) throws Exception {
		try 
		{
			// Ids shorter than 32 characters are treated as partial. They are resolved to the full
			// device name through the deviceName field set by checkDiskFileExist; an id the host
			// does not see gives no disk.
			if(uuid.length() < 32)
			{
				//fuzzy search
				if (!checkDiskFileExist(uuid)) return null;
				// Example: a 6-character id is first resolved on the host through
				// checkDiskFileExist, which sets deviceName, and the full name is then searched on
				// the VM. This overwrites the deviceName and devicePath fields.
				uuid = deviceName;
			}
			VirtualDevice[] devs = ((ArrayOfVirtualDevice) getProperties(morVM,
					new String[] { "config.hardware.device" })[0]).getVirtualDevice();

			for (int i = 0; i < devs.length; i++) 
			{
				VirtualDevice dev = devs[i];
				VirtualDeviceBackingInfo devBacking = dev.getBacking();

				if (devBacking instanceof VirtualDiskRawDiskMappingVer1BackingInfo) 
				{
					VirtualDiskRawDiskMappingVer1BackingInfo rdmBacking = (VirtualDiskRawDiskMappingVer1BackingInfo) devBacking;
					// The first matching device in array order is returned.
					if (rdmBacking.getDeviceName().toLowerCase().contains(uuid.toLowerCase()))
						return (VirtualDisk) dev;
				}
			}
		} 
		catch (Exception e) 
		{
			VMAppUtil.log.printDebug("Error: in getVirtualDisk");
			VMAppUtil.logException(e);
			throw e;
		}
		return null;
	}
	
	/**
	 * Monitor a ManagedEntity Task
	 * 
	 * @param task
	 * @param taskType
	 * @throws Exception
	 */
	private void monitorTask(ManagedObjectReference task,String taskType) throws Exception {
		
		// A null task reference is not checked and counts as success.
		if(task != null)
		{			
			// waitForTask blocks until the task ends and returns a status string.
			String result = app.getServiceUtil().waitForTask(task);
		
			// The comparison ignores case; any other status string makes the task count as failed
			// and throws.
			if (!result.equalsIgnoreCase("sucess")) {
				VMAppUtil.log.printDebug("Task " + taskType + " Failed. " + result);
				throw new Exception("Task failed Exception");
			}
			else {
				VMAppUtil.log.printDebug("Task " + taskType + " Completed Sucessfully");
			}
		}
	}
	
    /**
     * Returns null until initVMByKey has built the snapshot.
     */
    public VMInfo getVminfo() {
		return vminfo;
	}

	/**
	 * Reads the cached snapshot and not live VM configuration.
	 */
	public String[] getVmWWNNs() {
        return vminfo.getArrNpivWWNNs();
	}

	public String[] getVmWWPNs() {
        return vminfo.getArrNpivWWPNs();
	}
	
	public boolean isVmNpivDisabled() {
		return vminfo.isNpivTemporaryDisabled();
	}
	
	/**
	 * Sample run: the first argument is the service URL and the second is the VM's IP address.
	 * Credentials, log path and keystore path are fixed. It connects, selects the VM, rescans the
	 * host's HBAs and disconnects.
	 */
	public static void main(String[] args) throws Exception {
		VMService service = new VMService(args.length > 0 ? args[0] : "https://203.0.113.10/SDK", "root", "<password>", "C:\\vmservice.log",
				"C:\\VMware\\vmware.keystore", "600000");
		System.out.println("Initialize vm service.");
		service.initVMByKey(args.length > 1 ? args[1] : "203.0.113.12", true);
		service.rescanAllHBAs();
		
		service.disconnectService();
	}
}
