import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import javax.cim.CIMArgument;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.UnsignedInteger16;
import javax.wbem.CloseableIterator;
import javax.wbem.WBEMException;
import javax.wbem.client.WBEMClient;

/**
 * Every step runs against the same WBEM client and target storage, and cleanup resets the per-call
 * collections, so calls on one instance must not overlap.
 */
@SuppressWarnings({ "unchecked", "rawtypes" })
public class MCSPegService extends Thread {

    private String DEFAULT_NAMESPACE = "root/inspur";
    private boolean incrementalLC = false;

    private boolean bIncremental = false;
    public Vector<Vector<CIMArgument>> incremental_vec = new Vector<Vector<CIMArgument>>();
    private Vector gsrcVolsers = new Vector();
    private Vector gfoundVolsers = new Vector();
    private Vector ready_vec = new Vector();
    private int cChecked = 0;
    private int storageProtocol = 0;
    private String targetMCS = null;
    // Initiator IDs for the free and reserved pools. They are compared case-insensitively with
    // host WWPNs, so a volume mapped to one of them counts as pooled.
    private String vssFreeInitiator = "5000000000000000";
    private String vssReservedInitiator = "5000000000000001";
    private int backgroundCopy = -1;
    private int cleanrate = -1;
    private VSSVDSLogger log;
    private CIMTimer cimTimer;
    
	private WBEMClient newClient = null;
	private Map<String, String> clusterVersionMap = null;

	// Moves the given volumes (by unique ID or name) from their current hosts to the free pool.
	// Returns 1 with no logger, 600 for a null list or unknown storage, 610/706/604 when
	// inspurvcfg validation fails, 601 or 603 when withdraw or attach fails, 204/203 on
	// exceptions, otherwise the last assignVolS result.
	public int cleanup(String[] volumes) {

		// State is reset before the logger check, so even a call that returns 1 leaves empty
		// collections.
		ready_vec.clear();
		incremental_vec.clear();
		gsrcVolsers.clear();
		gfoundVolsers.clear();
		cChecked = 0;
		bIncremental = false;
		if (log == null)
        {
            return 1;
        }
        log.printDebug("Entered cleanUp()");
		if(volumes == null)
        {
            // can't cleanup a null volume list
            return 600;
        }
		
		int len = volumes.length;
		for(int k = 0; k < len; k++)
        {
            log.printDebug("Cleaning up " + volumes[k]);
        }
		// targetMCS is resolved only once and then reused by later calls and by
		// whichWWPNsAreDefinedOnShark.
		if (targetMCS == null)
        {
            targetMCS = getTargetStorage(volumes);
            if (targetMCS == null)
            {
                return 600;
            }
            log.printDebug("targetMCS is " + targetMCS);
        }

		// The key is the ordered list of initiators. Vector equality is element-wise and
		// order-sensitive, so volumes group together only when they list the same WWPNs in the
		// same order. A volume with no mapping gets an empty key.
		HashMap<Vector, ArrayList<String>> instanceMappingHash = new HashMap<Vector, ArrayList<String>>();

		int error = 0;
		int toReturn = 0;

		try {
			// Enumerate the mappings of the hardware IDs to volumes.
			ArrayList<String> listOfVolumes;
			int found = 0;
			Vector initiators;

			cimTimer.start();
            CloseableIterator<CIMInstance> e = newClient.enumerateInstances(new CIMObjectPath("InspurMCS_HardwareIdStorageVolumeView", DEFAULT_NAMESPACE), false, false, false,
                    new String[]{"VolumeUniqueId", "VolumeName"});
            cimTimer.finish("InspurMCS_HardwareIdStorageVolumeView");
			String volumeID = "";
			String volumeName = "";
			
			//given a list of volume names
			//find what server they're attached too
			
			while (e.hasNext()) {
				CIMInstance cimi = (CIMInstance) e.next();
				volumeID = (String) cimi.getProperty("VolumeUniqueId").getValue();
				volumeName = (String) cimi.getProperty("VolumeName").getValue();
				
				for(int i=0; i < volumes.length; i++){
				    // A requested entry matches either the unique ID or the volume name,
				    // case-insensitively.
				    if (volumeID.compareToIgnoreCase(volumes[i]) != 0 && volumeName.compareToIgnoreCase(volumes[i]) != 0) {
					continue;
				    }
				
    				listOfVolumes = null;
    				initiators = new Vector();
    
    				// Collect the initiators (WWPNs) mapped to this volume
    				Vector vecMcs = findVolsMappping();
    				for (int k = 0; k < vecMcs.size(); k++) {
    					MCSVol61 instanceMCS = (MCSVol61) vecMcs.get(k);
    					if (volumeID.compareToIgnoreCase(instanceMCS.id) != 0 && volumeName.compareToIgnoreCase(instanceMCS.name) != 0) {
    						continue;
    					} else
    						initiators.add(instanceMCS.wwpn);
    				}
    
    				// If the hashtable already contains this set of initiators, add the volume
    				if (instanceMappingHash.containsKey(initiators)) {
    					listOfVolumes = instanceMappingHash.get(initiators);
    				} else {
    					listOfVolumes = new ArrayList<String>();
    				}
    
    				// The unique ID is stored, not the requested string, so later lookups must
    				// also test name, alias and device ID.
    				listOfVolumes.add(volumeID);
    				// The key must not be changed after this put, because its hash depends on its
    				// contents.
    				instanceMappingHash.put(initiators, listOfVolumes);
    				found++;
				}
				// Enumeration stops once the number of matches reaches the number of requested
				// entries.
				if(found == volumes.length){
				    break;
				}
			}

			// When the caller is inspurvcfg, the method validates and only pools unmapped volumes.
			// Any other caller detaches and reassigns.
			String call_id = System.getProperty("call.id");
			if (call_id == null) {
				call_id = "empty";
			}
            Vector arrMCS = new Vector();
            Vector arrayStorageVolume = new Vector();
            ArrayList unassignedServers = new ArrayList();

			int count = 0;

			/*
			 * Find the volumes on the target storage by name or alias. If the
			 * caller is inspurvcfg, also check that every requested volume
			 * exists and record the volumes that have no host mapping.
			 */
			cimTimer.start();
            e = newClient.enumerateInstances(new CIMObjectPath("InspurMCS_StorageVolume", DEFAULT_NAMESPACE), false, false, false,
                    new String[]{"Name", "ElementName", "DeviceID", "SystemName"});
            cimTimer.finish("InspurMCS_StorageVolume");
			while (e.hasNext()) {
			    CIMInstance cimi = (CIMInstance) e.next();
			    String vName = (String) cimi.getProperty("Name").getValue();
			    String alias = (String) cimi.getProperty("ElementName").getValue();
			    // SystemName must contain the cluster name before the first ':', and that name is
			    // compared with targetMCS.
			    String[] sName = ((String) cimi.getProperty("SystemName").getValue()).split(":");
			    String MCScName = sName[0];
			    String mcsnum = (String) cimi.getProperty("DeviceID").getValue();
			    
			    // Record the device ID of each volume on the target storage
			    if(MCScName.compareToIgnoreCase(targetMCS) == 0){
			        MCSVol61 mcsvolume = new MCSVol61();
			        mcsvolume.name = vName;
			        mcsvolume.volNum = mcsnum;
			        arrayStorageVolume.add(mcsvolume);
			    }
			    
			    if(call_id.compareToIgnoreCase("inspurvcfg") == 0){
			        // Match the requested volumes by name or alias

			        int vol_ix = 0;
			        while (vol_ix < volumes.length) {
			            if ((MCScName.compareToIgnoreCase(targetMCS) == 0)
			                    && ((vName.compareToIgnoreCase(volumes[vol_ix]) == 0)
			                    || (alias.compareToIgnoreCase(volumes[vol_ix]) == 0))) {

			                {
			                    // Check whether the volume already appears in a
			                    // host mapping
			                    boolean bcontinue = false;
			                    Iterator it = instanceMappingHash.values().iterator();
			                    while (it.hasNext()) {

			                        ArrayList listHashValue = (ArrayList) it.next();
			                        if ((listHashValue.contains(vName)) || (listHashValue.contains(alias)) || (listHashValue.contains(mcsnum))) {
			                            // mapping exists, so proceed with clean
			                            bcontinue = true;
			                            break;
			                        }
			                    }

			                    if (!bcontinue) {
			                        // No mapping found: record the volume as
			                        // unassigned
			                        unassignedServers.add(vName);
			                    }

	                            {
	                                if (call_id.equalsIgnoreCase("inspurvcfg"))
	                                {
	                                    MCSVol61 mcsvolume = new MCSVol61();
	                                    mcsvolume.name = vName;
	                                    mcsvolume.volNum = mcsnum;
	                                    arrMCS.add(mcsvolume);
	                                }
	                                count++;
	                                // Each storage volume counts at most once, even if several
	                                // requested entries name it.
	                                break;
	                            }
			                }
			            }
			            vol_ix++;
			        }
			    }
			    
			    // all done if we match the input list
			    if (count == volumes.length) {
			        break;
			    }
				
			}
			
			// Unmapped volumes get the key "Unassigned". The host loop skips that name, so these
			// volumes go straight to the attach step.
			if(!unassignedServers.isEmpty())
	        {
	            // unassigned volumes exist
	            Vector key = new Vector();
	            key.add("Unassigned");
	            instanceMappingHash.put(key, unassignedServers);
	        }

			// Only inspurvcfg fails when some requested volume was not found on the target
			// storage.
			if (count != volumes.length) {
	        if (call_id.equalsIgnoreCase("inspurvcfg")) 
	        {
	            log.printDebug("Error: At least one input vdisk id not defined on MCS or already assigned to other host.");
	            System.out.println("Error: At least one input vdisk id not defined on MCS or already assigned to other host.");
	            return 600;
	        }
			}

			// Start with the complete list of requested volumes.
			Vector MapCopy = new Vector();
			for (int ct_curr = 0; ct_curr < volumes.length; ct_curr++) {
				MCSVol61 mcsvol = new MCSVol61();
				mcsvol.name = volumes[ct_curr];
				MapCopy.add(mcsvol);
			}

			// Without localcopy mappings this array stays full of nulls, and the VolumeToClean[0]
			// check below then skips the withdraw.
			String[] VolumeToClean = new String[volumes.length];
			// Check whether there are any localcopy mappings if any
			// then remove the attached volumes from the list
    	    Vector ArraysLC = new Vector(); // stores value of array property for LCs
    	    
    	    cimTimer.start();
            e = newClient.enumerateInstances(new CIMObjectPath("InspurMCS_LocalStorageSynchronized", DEFAULT_NAMESPACE), false, false, false,
                    new String[]{"SyncedElement", "Incremental", "CopyType"});
            cimTimer.finish("InspurMCS_LocalStorageSynchronized");

            while (e.hasNext()) {
                CIMInstance cimi = (CIMInstance) e.next();
                CIMObjectPath syncedElement = (CIMObjectPath) cimi.getProperty("SyncedElement").getValue();
                String[] sName = ((String) syncedElement.getKey("SystemName").getValue()).split(":");
                String MCScName = sName[0];
                UnsignedInteger16 pType = (UnsignedInteger16) cimi.getProperty("CopyType").getValue();
                String ParType = pType.toString();
                Boolean isIncremental = (Boolean) cimi.getProperty("Incremental").getValue();
                String sDevID = (String) syncedElement.getKey("DeviceID").getValue();

                String sIncremental;
                if(isIncremental != null){
                    sIncremental = isIncremental.toString();
                }else{
                    // "N/A" never equals "true", so a mapping with no Incremental value counts as
                    // non-incremental.
                    sIncremental = "N/A";
                }

                if(MCScName.compareToIgnoreCase(targetMCS) == 0)
                {
                    // consider this mapping
                    MCSVol61 mcsvolume = new MCSVol61();
                    mcsvolume.volNum = sDevID;	// Holds the id of a volume
                    // involved in a localcopy
                    // mapping
                    mcsvolume.name = "";
                    mcsvolume.adapter = ParType;
                    mcsvolume.array = sIncremental;
                    ArraysLC.add(mcsvolume);
                }

                // Check whether any volume included in the localcopy mapping
                if(call_id.equalsIgnoreCase("inspurvcfg")){
                    boolean bVolFound = false;
                    int k = 0;

                    while (k < arrMCS.size()) { // check if we found a
                        // mapping, break out and
                        // continue the loop if we
                        // did

                        MCSVol61 mcsvolume = (MCSVol61) arrMCS.get(k);

                        if (mcsvolume.volNum.equalsIgnoreCase(sDevID)) {
                            // we found the mapping, thus we should
                            // set the variable to inform the caller & break
                            // out
                            bVolFound = true;
                            break;

                        }
                        k++;
                    }

                    if (bVolFound == true) {
                        log.printDebug("Found a localcopy mapping in device ID " + sDevID);
                        return 610;
                    }
                }
            }
            
            // Find the mapped names from Array for localCopy volumes instances
			if (ArraysLC.size() != 0)
            {
                for(int ai = 0; ai < ArraysLC.size(); ai++)
                {
                    MCSVol61 mi = (MCSVol61)ArraysLC.get(ai);

                    int ak = 0;
                    while(ak < arrayStorageVolume.size())
                    {
                        MCSVol61 a = (MCSVol61)arrayStorageVolume.get(ak);
                        if( a.volNum.compareToIgnoreCase(mi.volNum) == 0)
                        {
                            // Only copy type "4" entries get their name resolved. Other entries
                            // keep the empty name and never match a requested volume below.
                            if(mi.adapter.compareTo("4") == 0)
                            {
                                // Store the snapshot volume instances with the name property
                                MCSVol61 snapShot = new MCSVol61();
                                snapShot.name = a.name;
                                snapShot.volNum = a.volNum;
                                snapShot.adapter = mi.adapter;
                                snapShot.array = mi.array;
                                ArraysLC.set(ai,snapShot);
                                ak++;
                                break;
                            }
                            break;
                        }
                        else{
                            ak++;
                        }
                    }
                }


                boolean bInc = true;
                if(bInc)
                {
                
                    int aj = 0;
                    // A requested volume that takes part in an incremental localcopy mapping is
                    // dropped, so the withdraw below leaves that mapping in place.
                    for(aj = 0; aj < ArraysLC.size();aj++)
                    {
                        MCSVol61 am = (MCSVol61)ArraysLC.get(aj);

                        int ai = 0;
                        for(ai = 0; ai < MapCopy.size(); ai++)
                        {
                            MCSVol61 mn = (MCSVol61)MapCopy.get(ai);
                            // If the attached mappings contain any target volume which is
                            // part of incremental localcopy mapping, then remove it from list
                            if((am.name.compareToIgnoreCase(mn.name) == 0) && (am.array.compareToIgnoreCase("true") == 0))

                            {
                                // Removing inside the loop is safe only because of the break that
                                // follows.
                                MapCopy.remove(mn);
                                break;
                            }
                        }
                    }

                    // This is rebuilt only when localcopy mappings exist. If every requested
                    // volume was dropped, the length is 0 and no withdraw runs.
                    VolumeToClean = new String[MapCopy.size()];
                    for(int ai = 0; ai < VolumeToClean.length; ai++)
                    {
                        MCSVol61 am = (MCSVol61)MapCopy.get(ai);

                        VolumeToClean[ai] = am.name;
                    }
                }
            }
			
			// At this point, the data from the storage is known, and we
			// turn our attention to the data we retrieved from input.

			Iterator it = instanceMappingHash.keySet().iterator();
			String initiatorShark;
			String[] iterateVolumes;
			
			// attach and dettach are not reset for each key, so a key with no real initiator
			// (empty or "Unassigned") reuses the values left by the previous key.
			boolean dettach = true;
			boolean attach = true;

			// Loop over the initiators that have volumes on the storage.
			while (it.hasNext()) {
				initiators = (Vector) it.next();
				
				// Retrieve the current list of volumes on a given storage
				// device.
				Object[] o = ((ArrayList) instanceMappingHash.get(initiators))
						.toArray();
				iterateVolumes = new String[o.length];
				for (int io = 0; io < o.length; io++) {
					iterateVolumes[io] = (String) o[io];
				}

				// Check each initiator (WWPN) mapped to these volumes.
				for(int i = 0; i < initiators.size(); i++){
				    initiatorShark = (String) initiators.get(i);

                    
                    // if any volume is in VSS_RESERVED, then only test for
                    // that
                    // case.
                    if (initiatorShark.compareToIgnoreCase("Unassigned") != 0) {
                        // For inspurvcfg, any real host mapping stops the call: 706 for the
                        // reserved pool, 604 for any other host. Only the first volume of the
                        // group is logged.
                        if (call_id.equalsIgnoreCase("inspurvcfg") && (initiatorShark.compareToIgnoreCase(this.vssReservedInitiator) == 0)) {
                            log.printDebug("Volume [" + iterateVolumes[0].toString()
                                    + "] is currently assigned to the reserved pool. Volume is not added to free pool.");
                            return 706;
                        } else if (call_id.equalsIgnoreCase("inspurvcfg")
                                && (initiatorShark.compareToIgnoreCase(this.vssReservedInitiator) != 0)) {
                            log.printDebug("Volume [" + iterateVolumes[0].toString() + "] is currently assigned to host ["
                                    + initiatorShark + "]. Volume is not added to free pool.");
                            return 604;
                        }
                        // If the initiator is assigned vss free, then we should disregard
                        // any attempts to clean it up further
                        if (initiatorShark.compareToIgnoreCase(this.vssFreeInitiator) == 0) {
                            log.printDebug("Volume already assigned to VSS_FREE");
                            attach = false;
                            dettach = false;
                        } else {
                            // Otherwise, we continue as expected
                            log.printDebug("Unassigning vdisk(s) from host WWPN: " + initiatorShark);
                            // Mode 2 unassigns the group from this initiator. Each key's result
                            // overwrites toReturn, so the final return reflects the last key
                            // processed.
                            toReturn = assignVolS(initiatorShark, iterateVolumes, 2);
        
                            // 38163 is the error if the volume is not assigned
                            if (toReturn != 0 && toReturn != 38163) {
                                log.printDebug("Detach returned: " + toReturn);
                                attach = false;
                                dettach = false; // if you can't detach, don't
                                // try the rest
                            } else {
                                dettach = true;
                                attach = true;
                            }
                        }
                    }
				}
				
				// The whole VolumeToClean list is withdrawn once per key, not just this key's
				// volumes, and never for inspurvcfg.
				if(dettach && VolumeToClean.length != 0  && !(call_id.equalsIgnoreCase("inspurvcfg"))){
				   if(VolumeToClean[0] != null){
                        int ret1 = withdrawLocalCopy(VolumeToClean);
                        // 501 is accepted the same way as 0.
                        if (ret1 == 0 || ret1 == 501) {
                            // dettach is true
                        } else {
                            log.printDebug("Unable to withdraw LocalCopy: " + ret1);
                            toReturn = 601;
                            attach = false;
                        }
				   }
                }
                // If any of the attach can't carry on due to a undocumented,
                // unsure error from the Storage Provider, we cease all attach
                // attempts
                if (attach) {
                    // Mode 1 assigns the whole group to the free-pool initiator. 37883 is not
                    // turned into 603.
                    toReturn = assignVolS(this.vssFreeInitiator, iterateVolumes, 1);
                    if (toReturn != 0 && toReturn != 37883) {
                        log.printDebug("Attach returned: " + toReturn);
                        toReturn = 603;
                    }
                }
			}
			
			log.printDebug("Exit cleanUp(): " + toReturn);
			return toReturn;
		} catch (WBEMException cex) {
			log.printDebug("The CIMOM may not be functioning correctly.");
			error = 204;
			cex.printStackTrace(log);
			log.printDebug("cleanup: " + cex.getID());
		} catch (Exception ex) {
			// any miscellaneous exception
			error = 203;
			ex.printStackTrace(log);
		}
		// Reached only through the exception handlers.
		return error;
	}
	
	public void setBackgroundCopy(int rate)
    {
        this.backgroundCopy = rate;
        // Requires the logger to be set first.
        log.printDebug("Background Copy set to " + this.backgroundCopy);
    }

	public void setCleanRate(int rate)
    {
        this.cleanrate = rate;
    }
	
	public void setIncrementalLocalCopy(boolean incremental)
    {
        incrementalLC = incremental;
        if( true == incrementalLC){
            log.printDebug("Incremental LocalCopy has been activated." );
        }else{
            log.printDebug("Incremental LocalCopy has been deactivated." );
        }
    }
	
	public void setVssFreeInitiator(String wwpn) {
		this.vssFreeInitiator = wwpn;
	}

	public void setVssReservedInitiator(String wwpn) {
		this.vssReservedInitiator = wwpn;
	}

	// Fills defined[] in step with wwpns[], marking which WWPNs or IQNs the target storage knows.
	// Returns 0 on success, 1 with no logger, 700/701 for bad arguments, 702 for an unknown
	// cluster, -1 when the CIMOM fails, 201/202 for a missing pool, 200 if nothing is defined, 205
	// on a protocol mismatch, 703 on other exceptions.
	public int whichWWPNsAreDefinedOnShark(String[] wwpns, boolean[] defined) {
		if(log== null) return 1;
		log.printDebug("Entered whichWWPNsAreDefinedOnShark()");
			 
		if(wwpns == null || defined == null || targetMCS == null){
			log.printDebug("ERROR: Null value found either WWPN, boolean variable, or targetMCS.");
			return 700;
		}	 
		 
		if (wwpns.length != defined.length) {
			log.printDebug("ERROR: The length of WWPN does not match with boolean variable.");
			return 701;
		}
	 
		int error = 0;
		 
		String[] storageIds = new String[wwpns.length];
		 
		for (int i = 0; i < defined.length; i++) {
			defined[i] = false;
			// "\0" marks an entry with no match. A defined entry always gets the storage ID from
			// the enumeration, so a defined and an undefined entry never look equal in the pass
			// that compares storage IDs.
			storageIds[i] = "\0";
		}

		try {
			cimTimer.start();
			int iscsiSupport = 1;
			// clusterVersionMap must hold an entry for targetMCS. If the map itself is null, the
			// exception ends in the 703 handler.
			if(clusterVersionMap.get(targetMCS)==null) {
			    log.printDebug("ERROR: The targetMCS's ID does not match.");
			    return 702;
			}
			// For these code levels the iSCSIName property is matched as well as PortWWN.
			if(clusterVersionMap.get(targetMCS).toLowerCase().contains("level:5.1")||
			        clusterVersionMap.get(targetMCS).toLowerCase().contains("level:6.1")||clusterVersionMap.get(targetMCS).toLowerCase().contains("level:6.2")){
			    iscsiSupport = 0;
			}
			CloseableIterator<CIMInstance> IscsiWWPN = null;
			//Retry Enumerate 3 times
			int cnt = 0;
			// Only ID 1 errors whose message mentions a timeout or connection failure are retried,
			// after reconnecting. "Unable to connect" waits 15 s first, and the third failure
			// returns -1.
			while(cnt<3){
			    try {
			    		IscsiWWPN = newClient.enumerateInstances(new CIMObjectPath("InspurMCS_StorageHardwareID", DEFAULT_NAMESPACE), false, false, false,
								new String[]{"PortWWN", "StorageID", "State", "iSCSIName"});
				    	cimTimer.finish("InspurMCS_StorageHardwareID");
			        break;
			    } catch (WBEMException e) {
			        if(e.getID() == 1){
			            // WBEM connection could be broken at any time
			            log.printDebug("WARN: Enumerate on CIMOM failed: " + e.getMessage());
			            e.printStackTrace(log);
			            if (e.getMessage().contains("Connection timed out") || e.getMessage().contains("Unable to connect")){//retry enumerate
			                cnt++;
			                log.printDebug("Connection problem occurred, retry " + cnt + "/3 ...");
			                if (e.getMessage().contains("Unable to connect")) {
								Thread.sleep(15000);
							}
			                closeConnection();
			                setupConnection();
			                if (cnt == 3) {            
			                    log.printDebug("The CIMOM may not be functioning correctly.");
			                    return -1;
			                }
			            }else {
			                log.printDebug("The CIMOM may not be functioning correctly.");
			                return -1;
			            }
			        }
			    }
			}
			if (cnt == 3) {            
			    log.printDebug("The CIMOM may not be functioning correctly.");
			    return -1;
			}
			
			//check if IscsiWWPN has error
			if (IscsiWWPN == null) {
			    log.printDebug("WARN: Enumerate InspurMCS_StorageHardwareID on CIMOM return null.");
			    return -1;
			}
			while (IscsiWWPN.hasNext()) {
			    CIMInstance cimi = (CIMInstance) IscsiWWPN.next();
			    // StorageID must contain a ':'. Without it, cluster[1] throws and the call returns
			    // 703.
			    String cluster[] = (cimi.getProperty("StorageID").getValue().toString()).split(":");
	            Vector vNames = new Vector();
	            if(iscsiSupport == 0){	            		            
	                String[] arr2= (String[])(String[]) cimi.getProperty("iSCSIName").getValue();
	                for(int k=0; (arr2 != null && k < arr2.length); k++){
	                    vNames.add(arr2[k]);
	                }
	            }
	            
	            Vector pwwns = new Vector();
	            String[] pwwnArr = (String[])(String[]) cimi.getProperty("PortWWN").getValue();
	            for(int k=0; (pwwnArr != null && k < pwwnArr.length); k++){
	            	pwwns.add(pwwnArr[k]);
	            }
	            for (int i = 0; i < pwwns.size(); i++) {
	                int j = 0;
	                while (j<wwpns.length) {
	                	// A port matches only on the target cluster. Only the first equal entry in
	                	// wwpns is marked, so a duplicate later in the array stays false.
	                	if(wwpns[j].compareToIgnoreCase((pwwns.get(i)).toString())!=0
	                			|| cluster[0].compareToIgnoreCase(targetMCS) != 0){
	                		j++;
	                		continue;
	                	}
	                	if(iscsiSupport == 0){
	                		defined[j] = true;
	                	}
	                	if(iscsiSupport != 0){
	                		defined[j] = true;
	                	}
	                	storageIds[j] = cluster[1];
	                	break;
	                }
	            }
	            
	            if(iscsiSupport == 0){
	                for (int i = 0; i < vNames.size(); i++) {
	                    int j = 0;
	                    while (j<wwpns.length) {
	                    	if(wwpns[j].compareToIgnoreCase((vNames.get(i)).toString())!=0
	                    			|| cluster[0].compareToIgnoreCase(targetMCS) != 0){
	                    		j++;
	                    		continue;
	                    	}
	                    	if(iscsiSupport == 0){
	                    		defined[j] = true;
	                    	}
	                    	storageIds[j] = cluster[1];
	                    	break;
	                    }
	                }
	            }
			}

			// We now know which WWPN(s) are defined for this storage
			// device exist
			boolean flag = true;
			boolean unsupported = true;
			// Entries are checked in order, so the first missing pool initiator decides between
			// 201 and 202.
			for (int i = 0; i < defined.length; i++) {
				if (wwpns[i].compareToIgnoreCase(this.vssFreeInitiator) == 0
						&& defined[i] == false) {
					log.printDebug("ERROR: Free pool is not defined on MCS.");
					return 201;
				} else if (wwpns[i]
						.compareToIgnoreCase(this.vssReservedInitiator) == 0
						&& defined[i] == false) {
					log.printDebug("ERROR: Reserved pool is not defined on MCS.");
					return 202;
				} else if (defined[i] == true) {
					// Protocol 0 accepts both kinds, 1 accepts only 16-character WWPNs, and 2
					// accepts only iqn/eui/naa names. A single acceptable defined entry is enough
					// to avoid 205.
					if(this.storageProtocol == 0){
                		if(wwpns[i].length()==16||wwpns[i].toLowerCase().contains("iqn")||wwpns[i].toLowerCase().contains("eui")||wwpns[i].toLowerCase().contains("naa")){
                			unsupported = false;
                		}
                	}else if(this.storageProtocol == 1){
                		if( wwpns[i].length()==16){
                			unsupported = false;
                		}
                	}else if(this.storageProtocol == 2){
                		if( wwpns[i].toLowerCase().contains("iqn")||wwpns[i].toLowerCase().contains("eui")||wwpns[i].toLowerCase().contains("naa")){
                			unsupported = false;
                		}
                	}
					flag = false;

				}
			}
			
			// Fail if none of the storage hardware ids has been defined
			if (flag == true) {
				log.printDebug("ERROR: None of the local host's WWPN or IQN was defined on MCS.");
				return 200;
			}
			// Fail if no defined initiator matches the configured protocol
			if (unsupported == true) {
				if (this.storageProtocol == 1) {
					log.printDebug("Current configuration setting is LC.");
					log.printDebug("ERROR: The local host has defined IQN that the configuration does not support.");
				} else if(this.storageProtocol == 2){
					log.printDebug("Current configuration setting is iSCSI.");
					log.printDebug("ERROR: The local host has defined WWPN that the configuration does not support.");
				}
				return 205;
			}
			
			//remove similar storage id
			for(int i=0 ;i <storageIds.length;i++){
				for(int j = storageIds.length-1 ;j >= 0;j--){
	                if(i != j){
	                    if(storageIds[i].equals(storageIds[j])){
	                    	if(defined[i]&&defined[j]){
	                    		if(iscsiSupport == 0){
	                    			if(wwpns[i].length() == 16 && (wwpns[j].toLowerCase().contains("iqn")||wwpns[i].toLowerCase().contains("eui")||wwpns[i].toLowerCase().contains("naa"))){
	                    				if(this.storageProtocol == 0){
	                    					defined[j] = false;
	                    				}else if(this.storageProtocol == 1){
	                    					defined[j] = false;
	                    				}else if(this.storageProtocol == 2){
	                    					defined[i] = false;
	                    				}
	                    			}else if(wwpns[j].length() == 16 && (wwpns[i].toLowerCase().contains("iqn")||wwpns[i].toLowerCase().contains("eui")||wwpns[i].toLowerCase().contains("naa"))){
	                    				if(this.storageProtocol == 0){
	                    					defined[i] = false;
	                    				}else if(this.storageProtocol == 1){
	                    					defined[i] = false;
	                    				}else if(this.storageProtocol == 2){
	                    					defined[j] = false;
	                    				}
	                    			}else if(wwpns[i].length() == 16 && wwpns[j].length() == 16){
	                    				if(this.storageProtocol == 0||this.storageProtocol == 1){
	                    					defined[i] = false;
	                    				}
	                    			}else if((wwpns[j].toLowerCase().contains("iqn")||wwpns[i].toLowerCase().contains("eui")||wwpns[i].toLowerCase().contains("naa"))&&
	                    					(wwpns[j].toLowerCase().contains("iqn")||wwpns[i].toLowerCase().contains("eui")||wwpns[i].toLowerCase().contains("naa"))){
	                    				if(this.storageProtocol == 0||this.storageProtocol == 2){
	                    					defined[i] = false;
	                    				}
	                    			}
	                        	}else{
	                        		defined[i] = false;
	                        	}
	                    	}
	                    }
	                }
				}
			}
			for(int i = 0; i < wwpns.length; i++){
				// Pool initiators are exempt, matched by containment rather than equality.
				// Otherwise protocol 1 clears iSCSI names and protocol 2 clears 16-character
				// WWPNs.
				if(wwpns[i].contains(vssFreeInitiator)||wwpns[i].contains(vssReservedInitiator)){
					continue;
				}
				if(this.storageProtocol == 1){
					if((wwpns[i].toLowerCase().contains("iqn")||wwpns[i].toLowerCase().contains("eui")||wwpns[i].toLowerCase().contains("naa"))&&defined[i]){
						defined[i] = false;
					}
		        }
				if(this.storageProtocol == 2){
					if((wwpns[i].length() == 16)&&defined[i]){
						defined[i] = false;
		        	}
				}
			}
			for (int i = 0 ; i <defined.length; i++) {
				log.printDebug( i + ".[" + wwpns[i] +"] is defined " + defined[i]);
			} 		
		} catch (Exception ex) {
			// failure in getting information from CIMOM
			ex.printStackTrace(log);
			error = 703;
		}
		   
		log.printDebug("Exit whichWWPNsAreDefinedOnShark(): " + error);
		return error;
	}
	
}
