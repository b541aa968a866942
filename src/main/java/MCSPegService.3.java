import java.util.Map;
import java.util.Vector;

import javax.cim.CIMArgument;
import javax.cim.CIMDataType;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.UnsignedInteger16;
import javax.cim.UnsignedInteger32;
import javax.wbem.CloseableIterator;
import javax.wbem.WBEMException;
import javax.wbem.client.WBEMClient;

/**
 * Thread subclass holding CIM client state for one storage target; targetMCS is resolved on first
 * use and then reused by every later call.
 */
public class MCSPegService extends Thread
{

	private String DEFAULT_NAMESPACE = "root/inspur";

	private boolean incrementalLC = false;
	public Vector<Vector<CIMArgument>> incremental_vec = new Vector<Vector<CIMArgument>>();
	private Vector gfoundVolsers = new Vector();
	private Vector ready_vec = new Vector();  //Store LocalCopy which already done preparing.

	private int cChecked = 0;
	private String targetMCS = null;
	private int backgroundCopy = -1;
	private int cleanrate = -1;

	/* Member variables for PEG */
	private VSSVDSLogger log;
	private CIMTimer cimTimer;
	private boolean canAutoDelete = false;

	private WBEMClient newClient = null; // WBEMClient
	private CIMObjectPath copStorageConfigService = null;
	private CIMObjectPath copControllerConfigService = null;

	private int returnCode = 0;
	private Map<String, String> clusterVersionMap = null;

	private Vector<CIMObjectPath> restoreCOP = new Vector<CIMObjectPath>();	
	

	/**
	 * Returns 1 without a logger, -1 on bad input or failure, 702 when the target has no cluster
	 * version, 200 when the initiator is unknown, otherwise the CIM return code. The volumes array
	 * may be rewritten in place.
	 */
	public int assignVolS(String iname, String[] volumes, int action) // WWPN of the initiator,
														// any volume of the
														// connecting host
														// and add(1)/remove(2)
	{

		int retval = 0;
		if (log == null)
		{
			return 1;
		}
		log.printDebug("Entered assignVolumes()");
		log.printDebug("WWPN/IQN: [" + iname + "]");

		if (targetMCS == null)
		{
			targetMCS = getTargetStorage(volumes);
			if (targetMCS == null)
			{
				return -1;
			}
		}

		// IQN to initiator port ID

		if (iname == null || volumes == null) // Invalid Construct
		{
			log.printDebug("Invalid input.");
			return -1;
		}
		for (int i = 0; i < volumes.length; i++) {
			log.printDebug(i + ". [" + volumes[i] + "]");
		}
		
		try {
			int foundVolsers = 0;
			String callid = System.getProperty("call.id");
			if (callid == null) 
				callid = "empty";
			
			// Only when the call.id property equals inspurvcfg, ignoring case, are volume names
			// swapped for their VolumeUniqueId. Lookup errors are logged and the method goes on
			// with the names as given.
			if (callid.compareToIgnoreCase("inspurvcfg") == 0)
			{
				cimTimer.start();
				CloseableIterator it = newClient.enumerateInstances(new CIMObjectPath(
						"InspurMCS_HardwareIdStorageVolumeView", DEFAULT_NAMESPACE), false,
						false, false, new String[] { "VolumeUniqueId","VolumeName" });
				cimTimer.finish("InspurMCS_HardwareIdStorageVolumeView");

				while (it.hasNext()) {
					CIMInstance hwidVolumeView = (CIMInstance) it.next();
					String tmpVolumeUniqueId = (String) hwidVolumeView.getProperty("VolumeUniqueId").getValue();
					String tmpVolumeName = (String) hwidVolumeView.getProperty("VolumeName").getValue();

					for (int i = 0; i < volumes.length; i++) {
						if (volumes[i].compareToIgnoreCase(tmpVolumeName) == 0) {
							volumes[i] = tmpVolumeUniqueId;
							foundVolsers++;
							break;
						}
					}

					// Each view instance replaces at most one entry, so the scan can stop once
					// every volume has been matched.
					if (foundVolsers == volumes.length) {
						break;
					}
				}
       		}
		}
		catch (WBEMException e) {
			e.printStackTrace(log);
		}
		catch (Exception e) {
			e.printStackTrace(log);
		}

		
		try {
			// Get controller configuration instance name
			if (copControllerConfigService == null) {
				cimTimer.start();
				CloseableIterator it = newClient.enumerateInstances(
						new CIMObjectPath(
								"InspurMCS_ControllerConfigurationService",
								DEFAULT_NAMESPACE), false, false, false, null);
				cimTimer.finish("InspurMCS_ControllerConfigurationService");

				while (it.hasNext()) {
					CIMInstance ctlrconfigService = (CIMInstance)it.next();
					String name = (String)ctlrconfigService.getProperty("Name").getValue();
					if (targetMCS.compareToIgnoreCase(name) == 0) {
						copControllerConfigService = ctlrconfigService.getObjectPath();
					}
				}
			}
			String hbaName = null;
			boolean versionBelow7 = true;
			if (clusterVersionMap.get(targetMCS) == null) {
				log.printDebug("ERROR: The targetMCS's ID does not match.");
				return 702;
			}
			// iSCSI names are only checked for these code levels
			versionBelow7 = clusterVersionMap.get(targetMCS).toLowerCase().contains("level:5.1") 
							|| clusterVersionMap.get(targetMCS).toLowerCase().contains("level:6.1")
							|| clusterVersionMap.get(targetMCS).toLowerCase().contains("level:6.2") ? false : true;
			
			cimTimer.start();
			CloseableIterator it = newClient.enumerateInstances(
					new CIMObjectPath("InspurMCS_StorageHardwareID", DEFAULT_NAMESPACE),
					false, false, false, new String[] { "PortWWN", "StorageID", "iSCSIName" });
			cimTimer.finish("InspurMCS_StorageHardwareID");

			iname = iname.toUpperCase();
			while (it.hasNext()) {
				CIMInstance hardwareIDInst = (CIMInstance)it.next();
				String[] array = (String[]) hardwareIDInst.getProperty("PortWWN").getValue();
				String[] iscsiArray = null;
				if (!versionBelow7) {
					iscsiArray = (String[]) hardwareIDInst.getProperty("iSCSIName").getValue();
				}
				for (int j = 0; array != null && j < array.length; j++) {
					// Both sides are upper-cased and indexOf equals 0, so this is a
					// case-insensitive prefix match. "10000000c9" matches "10000000C9ABCDEF". A
					// prefix match on another cluster stops scanning this instance without setting
					// hbaName, and the search moves on.
					if (array[j].toUpperCase().indexOf(iname) == 0) {
						// The text before the first ':' of StorageID must equal targetMCS. The
						// whole StorageID is then sent as the initiator port ID.
						if (targetMCS.compareToIgnoreCase(((hardwareIDInst
								.getProperty("StorageID").getValue().toString()).split(":"))[0]) == 0) {
							hbaName = hardwareIDInst.getProperty("StorageID").getValue().toString();
						}
						break;
					}
				}

				if (!versionBelow7) {
					for (int j = 0; iscsiArray != null && j < iscsiArray.length; j++) {
						if (iscsiArray[j].toUpperCase().indexOf(iname) == 0) {
							if (targetMCS.compareToIgnoreCase(((hardwareIDInst
									.getProperty("StorageID").getValue().toString()).split(":"))[0]) == 0) {
								hbaName = hardwareIDInst.getProperty("StorageID").getValue().toString();
							}
							break;
						}
					}
				}

				if (hbaName != null) {
					break;
				}
			}

			if (hbaName == null) {
				log.printDebug("Initiator not found.  Check your CIM configuration: "
								+ iname + " " + targetMCS);
				return 200;
			}

			// One access entry per volume, kept parallel to LUNames.
			UnsignedInteger16[] deviceAccessArray = new UnsignedInteger16[volumes.length];

			for (int j = 0; j < volumes.length; j++) {
				deviceAccessArray[j] = new UnsignedInteger16(2); // Must be 2 -
																	// RW
			}

			UnsignedInteger32 retcv = null;
			CIMArgument inpars[] = {
					new CIMArgument("Force", CIMDataType.BOOLEAN_T, true),
					new CIMArgument("LUNames", CIMDataType.STRING_ARRAY_T, volumes), // list of volume IDs
					new CIMArgument("InitiatorPortIDs", CIMDataType.STRING_ARRAY_T, new String[] { hbaName }),
					new CIMArgument("DeviceAccesses", CIMDataType.UINT16_ARRAY_T, deviceAccessArray) };

			CIMArgument outpars[] = new CIMArgument[10];

			// Any action other than 1 or 2 leaves retcv null, and the method returns -1.
			if (action == 1) {
				// Invoking exposePaths
				cimTimer.start();
				retcv = (UnsignedInteger32) newClient.invokeMethod(copControllerConfigService, "exposePaths", inpars, outpars);
				cimTimer.finish("exposePaths");

				log.printDebug("exposePaths() returned: "
						+ Integer.parseInt(retcv.toString()));

			} else if (action == 2) {
				// Invoking hidePaths
				cimTimer.start();
				retcv = (UnsignedInteger32) newClient.invokeMethod(copControllerConfigService, "hidePaths", inpars, outpars);
				cimTimer.finish("hidePaths");

				log.printDebug("hidePaths() returned: "
						+ Integer.parseInt(retcv.toString()));
			}

			if (retcv == null) {
				log.printDebug("Not exposePaths() or hidePaths(), please check:"
						+ action);
				return -1;
			}

			retval = retcv.intValue();

			// These codes are only logged as warnings; the raw code is still returned to the
			// caller.
			if (retval == 38163 && action == 2) {
				log.printDebug("Warning: while unassigning, one or more vdisks already unassigned from host "
								+ iname);
			} else if (retval == 37883 && action == 1) {
				log.printDebug("Warning: while assigning, one or more vdisks already assigned to host "
								+ iname);
			}

			log.printDebug("Exit assignVols()");
			return retval;
		} catch (Exception e) {
			e.printStackTrace(log);
			return -1;
		}
	}

	/**
	 * Returns null on any failure or when nothing is left to prepare. Otherwise returns one
	 * argument vector per mapping, each with Operation 4, meant for executeLocalCopy.
	 */
	public Vector prepareLocalCopy(String[] sourceWWNs, String[] targetWWNs) {
		// Construct sources and targets

		if (log == null) {
			return null;
		}
		log.printDebug("Entered prepareLocalCopy()");

		cChecked = 0;

		// In incremental mode, a ready list as long as the source list means every pair is already
		// prepared.
		if (incrementalLC == true) {
			if( ready_vec.size() == sourceWWNs.length )  {
				log.printDebug("Exit prepareLocalCopy()");
				return null;
			}
		}

		CIMTimer ptimer = new CIMTimer(log);

		if (targetMCS == null) {
			targetMCS = getTargetStorage(sourceWWNs);
			if (targetMCS == null) {
				return null;
			}
		}

		if (sourceWWNs.length != targetWWNs.length) {
			log.printDebug("Number of sources and targets do not match");
			return null;
		} else
			for (int i = 0; i < sourceWWNs.length; i++) {
				if (sourceWWNs[i] == null || targetWWNs[i] == null) {
					if (sourceWWNs[i] == null)
						log.printDebug("Missing source volume.");
					if (targetWWNs[i] == null)
						log.printDebug("Missing target volume.");
					return null;
				} else {
					log.printDebug(sourceWWNs[i] + " - " + targetWWNs[i]);
				}
			}

		/* Next, check whether any of the LocalCopy is ready. */
		
		if( ready_vec.size() != 0 )  {
			Vector new_vec = new Vector();
			for( int i = 0; i < sourceWWNs.length; i++) {
				MCSVol61 tmpVol = new MCSVol61();
				tmpVol.name = sourceWWNs[i];
				tmpVol.id = targetWWNs[i];
				new_vec.add(tmpVol);
			}

			for( int j = 0; j < ready_vec.size(); j++) {
				MCSVol61 tmpVol1 = (MCSVol61)ready_vec.get(j);
				for( int k =0; k < new_vec.size(); k++ ) {
					MCSVol61 tmpVol2 = (MCSVol61)new_vec.get(k);
					// Ready entries are matched on the pair's target (id), whereas the filter
					// below matches on the source name.
					if( tmpVol1.name.compareToIgnoreCase(tmpVol2.id) == 0) {
						new_vec.remove(k);
						break;
					}
				}
			}
			// Returns null when every pair is already ready. ready_vec is cleared after filtering,
			// so it is consumed by a single call.
			if( new_vec.size() == 0 )  {
				return null;
			}
			sourceWWNs = new String[new_vec.size()];
			targetWWNs = new String[new_vec.size()];
			for( int i = 0; i < new_vec.size(); i++ ) {
				MCSVol61 tmpVol = (MCSVol61)new_vec.get(i);
				sourceWWNs[i] = tmpVol.name;
				targetWWNs[i] = tmpVol.id;
			}

			ready_vec.clear();
		}
		
		/* At last, drop the volumes already listed in gfoundVolsers. */
		if( gfoundVolsers.size() > 0 )  {
			Vector new_vec = new Vector();
			for( int i = 0; i < sourceWWNs.length; i++) {
				MCSVol61 tmpVol = new MCSVol61();
				tmpVol.name = sourceWWNs[i];
				tmpVol.id = targetWWNs[i];
				new_vec.add(tmpVol);
			}

			for( int j = 0; j < gfoundVolsers.size(); j++) {
				MCSVol61 tmpVol1 = (MCSVol61)gfoundVolsers.get(j);
				for( int k =0; k < new_vec.size(); k++ ) {
					MCSVol61 tmpVol2 = (MCSVol61)new_vec.get(k);
					if( tmpVol1.name.compareToIgnoreCase(tmpVol2.name) == 0) {
						new_vec.remove(k);
						break;
					}
				}
			}

			sourceWWNs = new String[new_vec.size()];
			targetWWNs = new String[new_vec.size()];
			for( int i = 0; i < new_vec.size(); i++ ) {
				MCSVol61 tmpVol = (MCSVol61)new_vec.get(i);
				sourceWWNs[i] = tmpVol.name;
				targetWWNs[i] = tmpVol.id;
			}

			gfoundVolsers.clear();
		}

		try {

			// Find the volumes so we have a handle to work with
			CIMObjectPath[] sourceVDisks = new CIMObjectPath[sourceWWNs.length];
			CIMObjectPath[] targetVDisks = new CIMObjectPath[targetWWNs.length];
			boolean thinProv = false;
			
			ptimer.start();
			CloseableIterator sit = newClient.enumerateInstances(new CIMObjectPath("InspurMCS_StorageVolume",
			DEFAULT_NAMESPACE), false, false, false, new String[] { "Name", "NativeStatus", "IsSpaceEfficient"});
			ptimer.finish("InspurMCS_StorageVolume");
			
			while(sit.hasNext())
			{
				CIMInstance v1 = (CIMInstance) sit.next();
				String vName = v1.getProperty("Name").getValue().toString();
				int nativeStatusCode = ((UnsignedInteger16)v1.getProperty("NativeStatus")
						.getValue()).intValue();
				// Per index, a volume fills either the source slot or, failing that, the target
				// slot. NativeStatus 0 aborts with null; 2 is only logged.
				for (int x = 0; x < sourceWWNs.length; x++) 
				{
					int matched = 0, targetMatch = 0;
					if (vName.compareToIgnoreCase(sourceWWNs[x]) == 0) 
					{
						sourceVDisks[x] = v1.getObjectPath();
						matched = 1;
					}
					else if (vName.compareToIgnoreCase(targetWWNs[x]) == 0) 
					{
						targetVDisks[x] = v1.getObjectPath();
						matched = 1;
						targetMatch = 1;
					}
					if (matched == 1) 
					{
						if (nativeStatusCode == 0)
						{
							log.printDebug("Error: Volume " + vName + " is offline.");
							return null;
						}
						else if (nativeStatusCode == 2) 
						{
							log.printDebug("Warn: Volume " + vName + " is degraded.");
						}
						
						// Once any matched target reports IsSpaceEfficient, thinProv stays true
						// for the rest of the scan; the value is only logged.
						if (thinProv == false && targetMatch == 1) 
						{
							thinProv = getBooleanValue(v1, "IsSpaceEfficient");
							log.printDebug("Target Volume: " + vName + " is "
									+ ((thinProv == true) ? "SEV" : "FA"));
						}
					}
				}
			}

			/* We now calling the invokeMethod */

			Vector inpars = new Vector();
			inpars.clear();

			inpars.add(new CIMArgument("SourceElements", CIMDataType
					.getDataType(sourceVDisks), sourceVDisks));
			inpars.add(new CIMArgument("TargetElements", CIMDataType
					.getDataType(targetVDisks), targetVDisks));

			inpars.add(new CIMArgument("CopyType", CIMDataType.UINT16_T,
					new UnsignedInteger16(4)));

			if (backgroundCopy != -1) {
				inpars.add(new CIMArgument("BackgroundCopyRate",
						CIMDataType.UINT16_T,
						new UnsignedInteger16(backgroundCopy)));
			}

			if (incrementalLC == true) {
				inpars.add(new CIMArgument("Incremental", CIMDataType.BOOLEAN_T,
						new Boolean(true)));
				log.printDebug("Incremental localcopy was enabled.");
			} else {
				log.printDebug("Incremental localcopy was disabled.");
			}

			// Clean rate is special and depends on background copy rate
			int crtorate = -1;
			// An explicit cleanrate wins; otherwise a background rate of 0 forces CleanRate 0;
			// otherwise none is sent. With cleanrate -1 and backgroundCopy 0, 0 is sent; with
			// cleanrate 50, 50 is sent whatever backgroundCopy is.
			if (cleanrate >= 0) {
				crtorate = cleanrate;
			} else if (backgroundCopy == 0) {
				crtorate = 0;
			}
			if (crtorate >= 0) {
				inpars.add(new CIMArgument("CleanRate", CIMDataType.UINT16_T,
						new UnsignedInteger16(crtorate)));
				log.printDebug("Set Clean Rate to " + crtorate + ".");
			} else
			{
				log.printDebug("Clean rate not set, using default value.");
			}

			log.printDebug("Calling AttachReplicas.");

			Vector vout = new Vector();

			CIMArgument outpars[] = new CIMArgument[10];

			UnsignedInteger32 retcv = null;
			cimTimer.start();
			retcv = (UnsignedInteger32) newClient.invokeMethod(copStorageConfigService,
					"AttachReplicas", (CIMArgument[]) inpars
							.toArray(new CIMArgument[0]), outpars);
			cimTimer.finish("AttachReplicas");
			
			try {
				if (retcv == null) {
					log.printDebug("AttachReplicas return null cimvalue");
					return null;
				} else if (retcv.intValue() != 0) {
					log.printDebug("AttachReplicas returned: "
							+ retcv.toString());
					return null;
				}

				/*
				 * Find the Synchronized element - should really check that it's
				 * here - in case watchdog has removed it
				 */
				CIMObjectPath[] lcmapPath = new CIMObjectPath[targetVDisks.length];
				int foundlcmaps = 0;

				cimTimer.start();
				CloseableIterator it = newClient
						.enumerateInstances(new CIMObjectPath(
								"InspurMCS_LocalStorageSynchronized",
								DEFAULT_NAMESPACE), false, false, false,
								new String[] { "SyncedElement", "SystemElement" });
				cimTimer.finish("InspurMCS_LocalStorageSynchronized");
				
				// A mapping is taken only when both target and source match at the same index, so
				// lcmapPath stays aligned with targetWWNs. Unmatched slots stay null.
				while (it.hasNext()) {
					CIMInstance synchlocalvdisk = (CIMInstance) it.next();

					CIMObjectPath synchedURI = (CIMObjectPath)synchlocalvdisk.getProperty("SyncedElement").getValue();
					CIMObjectPath systemURI = (CIMObjectPath)synchlocalvdisk.getProperty("SystemElement").getValue();

					for (int i = 0; i < targetVDisks.length; i++) {
						if (targetVDisks[i].equals(synchedURI)
								&& sourceVDisks[i].equals(systemURI)) {
							lcmapPath[i] = synchlocalvdisk.getObjectPath();
							foundlcmaps++;
							break;
						}
					}
					if (foundlcmaps == targetVDisks.length)
						break;
				}

				/* Now try to set the LocalOnlyRestoreFlag */
				for (int i = 0; i < lcmapPath.length; i++) {
					// The same vector is reused, so it is cleared so each call carries only this
					// mapping's arguments.
					inpars.clear();
					CIMArgument inpars3[] = new CIMArgument[10];

					inpars.add(new CIMArgument("Synchronization", CIMDataType
							.getDataType(lcmapPath[i]), lcmapPath[i]));
					// SetAutoDelete is best effort; its result and any exception are discarded.
					if (canAutoDelete == true) {
						// We now invoke SetAutoDelete; failures are ignored
						try 
						{
			                        	CIMArgument inpars2[] = {
			                                	new CIMArgument("enableAutoDelete",
			                                     	CIMDataType.BOOLEAN_T, new Boolean(true))
		                                };
			                        	CIMArgument outpars2[] = new CIMArgument[10];
							newClient.invokeMethod(lcmapPath[i], "SetAutoDelete", inpars2, outpars2);
						}
						catch (Exception ex) 
						{
						}

					}
					// setRestoreFlag may append arguments before Operation is added; its return
					// value is not used here.
					setRestoreFlag(inpars, targetWWNs[i]);

					inpars.add(new CIMArgument("Operation",
							CIMDataType.UINT16_T, new UnsignedInteger16(6))); // Prepare
																				// state

					ptimer.start();

					try
					{
						UnsignedInteger32 retvalue = (UnsignedInteger32) newClient.invokeMethod(
							copStorageConfigService, "ModifySynchronization",
								(CIMArgument[]) inpars.toArray(new CIMArgument[0]), inpars3);
					
						// Only 37243 aborts the whole preparation and is kept in returnCode. Other
						// codes and exceptions are logged, and the loop continues.
						if (retvalue.intValue() == 37243) {
							log.printDebug("ModifySynchronization() returned: " + retvalue + ". " +
									"CMMVC6298E The command failed because a target VDisk has dependent LocalCopy mappings." +
									"To fix this error consider either to remove VDisk with UID " +
									targetWWNs[i] + " from VSS_FREE pool, or to delete the dependent LocalCopy mappings.");
							returnCode = retvalue.intValue();
							return null;
						}
						log.printDebug("ModifySynchronization() returned: "+ retvalue);
					}
					catch (Exception e) {
						e.printStackTrace(log);
					}

					ptimer.finish("Prepare state");

				}

				// Now check the sync state
				for (int i = 0; i < lcmapPath.length; i++) {
					// Poll for the state of the LocalOnlyMapping
					int syncvalue = 3;
					// Polls without delay or limit while SyncState is 3. Any other value ends the
					// wait; values other than 4 are printed to standard output.
					while (syncvalue == 3) {
						CIMInstance lcmapinst = newClient.getInstance(
								lcmapPath[i], false, false, null);
						syncvalue = Integer.valueOf(lcmapinst.getProperty(
								"SyncState").getValue().toString()).intValue();
						if (syncvalue != 3 && syncvalue != 4) {
							System.out
									.println("Invalid SyncState while waiting for lcmap to be prepared:"
											+ syncvalue);
						}
					}
				}

				// Build the ModifySynchronization arguments returned to the caller
				for (int i = 0; i < lcmapPath.length; i++) {
					Vector vecarg = new Vector();

					vecarg.add(new CIMArgument("Synchronization",
							CIMDataType.getDataType(lcmapPath[i]), lcmapPath[i]));
					vecarg.add(new CIMArgument("Operation",
							CIMDataType.UINT16_T, new UnsignedInteger16(4)));
					
					// Mappings for which the restore flag was set are also recorded in restoreCOP.
					if(setRestoreFlag(vecarg, targetWWNs[i]))
					{
						// Add it to the delete restored list
						restoreCOP.add(lcmapPath[i]);
					}

					vout.add(vecarg);
				}				
			} catch (Exception e) {
				// Errors after AttachReplicas succeeded are logged, and the vectors built so far
				// are still returned.
				e.printStackTrace(log);
			}
			log.printDebug("Exit prepareLocalCopy()");
			return vout;
		} catch (WBEMException e) {
			e.printStackTrace(log);
			return null;
		}
	}

	/**
	 * Runs each argument set in order, but only the last call's return code is reported. Null
	 * input gives 400 and an empty vector gives -1. WBEMException ID 1 or 6 gives -1, other IDs
	 * 204, and other exceptions 203.
	 */
	public int executeLocalCopy(Vector inpars) {
		int iterations = 0;
		int retvalue;
		UnsignedInteger32 uretvalue = null;

		if (inpars == null)
			return 400;

		try {
			for (int i = 0; i < inpars.size(); i++) {
				CIMArgument[] cargs = (CIMArgument[]) (((Vector) inpars.get(i))
						.toArray(new CIMArgument[0]));
				CIMArgument outpars[] = new CIMArgument[10];
				uretvalue = (UnsignedInteger32) newClient.invokeMethod(
						copStorageConfigService, "ModifySynchronization",
						cargs, outpars);
			}
		
			if (uretvalue == null) {
				log.printDebug("ModifySynchronization method return null.");
				return -1;
			}
			retvalue = uretvalue.intValue();

		} catch (WBEMException e) {
			retvalue = 204;
			if (e.getID() == 1 || e.getID() == 6) // CIM_ERR_FAILED or
													// CIM_ERR_ACCESS_DENIED
			{
				log.printDebug("The CIMOM may not be functioning correctly.");
				retvalue = -1;
			}
		} catch (Exception e) {
			e.printStackTrace(log);
			retvalue = 203;
		}
		return retvalue;
	}
	
	/**
	 * A null or empty vector returns 0 without any call. Only after a non-null result are
	 * incremental_vec and the caller's vector cleared.
	 */
	public int incrementalLocalCopy(Vector v) {
		
		if ( v == null || v.size() == 0) {
			return 0;
		}
		
		CIMArgument[] cargs;
		CIMArgument outpars[] = new CIMArgument[10];
		
		int iterations=0;
		int retval;
		UnsignedInteger32 output = null;
		
		try {
			for (int i = 0; i < v.size(); i++) {
				cargs = (CIMArgument[])(((Vector) v.get(i)).toArray( new CIMArgument[0]));
				output = (UnsignedInteger32) newClient.invokeMethod(
						copStorageConfigService, "ModifySynchronization",
						cargs, outpars);
			}
		
			if (output == null) {
				log.printDebug("ModifySynchronization method return null.");
				return -1;
			}
			
			retval = output.intValue();
			incremental_vec.clear();
			v.clear();
				
		} catch (WBEMException e) {
			retval = 204;
			if (e.getID() == 1 || e.getID() == 6) // CIM_ERR_FAILED or
			// CIM_ERR_ACCESS_DENIED
			{
				// A failure whose message contains NullPointerException is reported as -2, meaning
				// no volumes were in the synced state.
				if (e.getMessage().indexOf("NullPointerException") != -1) 
				{
					log.printDebug("No volumes found in Synced state");
					retval = -2;
				}
				else
				{
					log.printDebug("The CIMOM may not be functioning correctly.");
					e.printStackTrace(log);
					retval = -1;
				}
			}
		} catch (Exception e) {
			e.printStackTrace(log);
			retval = 203;
		}
		return retval;
	}
}
