import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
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
 *
 * This class provides a means to act on the MCS.
 */
public class MCSPegService extends Thread {

    private String DEFAULT_NAMESPACE = "root/inspur";

    private boolean incrementalLC = false;
    private boolean bIncremental = false;
    public Vector<Vector<CIMArgument>> incremental_vec = new Vector<Vector<CIMArgument>>();
    private Vector gsrcVolsers = new Vector();
    private Vector gfoundVolsers = new Vector();
    private Vector ready_vec = new Vector();
    private int cChecked = 0;
    private String targetMCS = null;
    private String vssFreeInitiator = "5000000000000000";
    private String vssReservedInitiator = "5000000000000001";
    private VSSVDSLogger log;
    private CIMTimer cimTimer;
    private WBEMClient newClient = null;
    private CIMObjectPath copStorageConfigService = null;
    private double mcsCodeLevel = -1;
    private int mcsMinorVersion = -1;


    
    /**
     * findTarget
     * Function which will find acceptable targets for the sources passed in.  It is the responsibility of the caller
     * to ensure the sources and targets arrays are ordered correctly as passed in (i.e. Array1 Index0 SrcA with Array2 Index0
     * as a target, Array1 Index1 SrcB, with Array2 Index2 target etc..)
     * @param sourceNames String[] of source volume names
     * @param targetNames String[] of targets to be filled; an entry "1" at index 0 requests reuse of the targets
     * @return 0 if successful, otherwise an error code
     */


	public synchronized int findTarget(String[] sourceNames, String[] targetNames) {
        // Return codes seen here: 1 when the logger or either array is null, 103 when the arrays
        // differ in length, 600 for no common storage or a source on another system, -1 when the
        // configuration service is missing, 604 for an incremental target outside the free pool,
        // 106 for too few targets, 605 for an unknown source, 204 for some CIM errors and 205 for
        // any other exception.
        int rc = 0;

        // Checked before anything is logged or changed, so nothing in the object is touched on
        // this path.
        if (log == null || sourceNames == null || targetNames == null)
            return 1; //we were not properly initialized

        log.printDebug("Entered findTarget()");

        HashMap mcsVolsAll     = new HashMap(); // all volumes mcs side
        HashMap mcsVolsVss     = new HashMap(); // volume exists with VSS WWPN, i.e. in free pool, mcs side
        HashMap mcsVolsSources = new HashMap(); // source volumes mcs side

        if (sourceNames.length != targetNames.length)  {
            log.printDebug("The number of source and target volumes are not equal");
            return 103;
        }

        // Make sure that all sources and targets are on the same MCS
        if (targetMCS == null) {
            // targetMCS is cached on the instance. Only the first call resolves it, and later
            // calls reuse that system even if they pass other sources.
            targetMCS = this.getTargetStorage(sourceNames);

            if (targetMCS == null)
                return 600;

            log.printDebug("targetMCS is " + targetMCS);
        }


        // The StorageConfigurationService path is fetched once and cached. Every
        // ModifySynchronization call below needs it.
        if (copStorageConfigService == null) {
            if (getSCS() != 0) {
                log.printDebug("Unable to obtain StorageConfigurationService");
                return -1;
            }
        }

        // An entry "1" at index 0 is a request flag, not a target name. It is read first and then
        // cleared, so the array only carries results from here on.
        boolean reuseTarget = targetNames[0] != null && targetNames[0].equals("1");

        targetNames[0] = null;


        // The shared vectors are cleared only on the first call on this instance. Later calls add
        // to what earlier calls found, so a source keeps the target it was given before.
        if (this.cChecked == 0) {
            this.ready_vec.clear();
            this.incremental_vec.clear();
            this.gfoundVolsers.clear();
            this.gsrcVolsers.clear();
            this.bIncremental = false;
        }

        this.cChecked++;


        try {
            cimTimer.start();
            CloseableIterator i1 = newClient.enumerateInstances(new CIMObjectPath("InspurMCS_Cluster", DEFAULT_NAMESPACE), false, false, false, new String[]{"Name", "CodeLevel"});
            cimTimer.finish("InspurMCS_Cluster");

            // These are the defaults if no cluster matches targetMCS. In that case bIncremental
            // stays true and mcsCodeLevel and mcsMinorVersion keep their old values.
            double codeLevel = 4.1;
            int minorVersion = 0;
            this.bIncremental = true;
            
            while(i1.hasNext()){
                CIMInstance tmpInst = (CIMInstance)i1.next();
                String Name = tmpInst.getProperty("Name").getValue().toString().split(":")[0];
                String codeLevelStr = tmpInst.getProperty("CodeLevel").getValue().toString();
                int major = Integer.parseInt(codeLevelStr.substring(0,1));
                int minor = Integer.parseInt(codeLevelStr.substring(2,3));
                int build = Integer.parseInt(codeLevelStr.substring(4,5));


                if (targetMCS.compareToIgnoreCase(Name) != 0)
                    continue;

                // Minimum requirements for incremental LC
                {
                    int i = codeLevelStr.indexOf('.');
                    if ( i > 0 )
                        i = codeLevelStr.indexOf('.', i + 1);
                    if ( i > 0 ) {
                        codeLevel = Double.parseDouble(codeLevelStr.substring(0, i));
                        codeLevelStr = codeLevelStr.substring(i+1);
                        i = codeLevelStr.indexOf('.');
                        if ( i > 0 )
                            minorVersion = Integer.parseInt(codeLevelStr.substring(0, i));
                    }
                    if ( codeLevel < 4.3 ) {
                        log.printDebug("MCS Code Level: " + tmpInst.getProperty("CodeLevel").getValue().toString() + " - Does NOT Support Space Efficient.");
                    }
                    // 4.2.0.x is rejected and 4.2.1.x is accepted. parseDouble("4.2") gives the
                    // same double as the literal 4.2, so the == test holds.
                    if ( codeLevel < 4.2 || (codeLevel == 4.2 && minorVersion == 0) ) {
                        this.bIncremental = false;
                        log.printDebug("MCS Code Level: " + tmpInst.getProperty("CodeLevel").getValue().toString() + " - Does NOT Support Incremental LocalCopy.");
                    }
                }
                mcsCodeLevel = codeLevel;
                mcsMinorVersion = minorVersion;


                // Only the first cluster whose name matches targetMCS is used.
                break;
            }

            // This switch-off lasts for the instance. Later calls do not turn incrementalLC back
            // on.
            if ( false == this.bIncremental && true == this.incrementalLC ) {
                this.incrementalLC = false;
                log.printDebug("WARNING: Incremental LocalCopy has been deactivated!");
            }
            
            // Enumerate volumes from MCS
            boolean foundALL = true;

            cimTimer.start();
            i1 = newClient.enumerateInstances(new CIMObjectPath("InspurMCS_HardwareIdStorageVolumeView", DEFAULT_NAMESPACE), false, false, false, new String[]{"VolumeUniqueID","VolumeWWPN", "VolumeName", "VolumeOID", "SystemName"});
            cimTimer.finish("InspurMCS_HardwareIdStorageVolumeView");
            
            while(i1.hasNext()){
                CIMInstance tmpInst = (CIMInstance)i1.next();
                
                MCSVol61 vd = new MCSVol61();

                vd.name = tmpInst.getProperty("VolumeUniqueID").getValue().toString();
                vd.wwpn = tmpInst.getProperty("VolumeWWPN").getValue().toString();
                vd.friendlyName = tmpInst.getProperty("VolumeName").getValue().toString();
                vd.volNum = tmpInst.getProperty("VolumeOID").getValue().toString();
                vd.system = tmpInst.getProperty("SystemName").getValue().toString().split(":")[0];


                // This is used for enumerating HardwareIdStorageVolume in a bulk enumeration.  If the WWPN is not valid then
                // let's perform the enumeration per mapping.  This will slow performance, but its better than not working.
                if (vd.wwpn.trim().length() != 16) {
                    foundALL = false;
                    break;
                }

                // A volume mapped to the free initiator belongs to the VSS free pool. Every other
                // mapping counts as a regular volume. Both maps are keyed by the unique volume ID.
                if (vd.wwpn.compareToIgnoreCase(vssFreeInitiator) == 0) 
                    mcsVolsVss.put(vd.name, vd);
                else
                    mcsVolsAll.put(vd.name,vd);

                // Build the sources list
                for (int i = 0; i < sourceNames.length; i++)
                {
                    if (vd.name.compareToIgnoreCase(sourceNames[i]) == 0)
                    {
                        mcsVolsSources.put(vd.wwpn, vd);
                        break;
                    }
                }
            }

            if (foundALL == false) {
                Vector allVDS = this.findVolsMappping();
                
                mcsVolsVss.clear();
                mcsVolsAll.clear();
                mcsVolsSources.clear();

                for (int i = 0; i < allVDS.size(); i++) {
                    MCSVol61 v = (MCSVol61) allVDS.get(i);
                    MCSVol61 vd = new MCSVol61();
                
                    vd.name = v.id;
                    vd.wwpn = v.wwpn;
                    vd.volNum = v.volNum;
                    vd.friendlyName = v.name;
                    vd.system = v.system;

                    if (v.wwpn.compareToIgnoreCase(vssFreeInitiator) == 0) 
                        mcsVolsVss.put(v.id, vd);
                    else
                        mcsVolsAll.put(vd.name,vd);

                    // Build the sources list
                    for (int k = 0; k < sourceNames.length; k++)
                    {
                        if (v.id.compareToIgnoreCase(sourceNames[k]) == 0)
                        {
                            mcsVolsSources.put(v.wwpn, vd);
                            break;
                        }
                    }
                }

            }

            /*
             * Now fill up all the volumes from the MCS with the appropriate information
             */
            HashMap mcsTargets = new HashMap();
            
            cimTimer.start();
            i1 = newClient.enumerateInstances(new CIMObjectPath("InspurMCS_StorageVolume", DEFAULT_NAMESPACE), false, false, false, new String[]{"Name", "ConsumableBlocks","NativeStatus"});
            cimTimer.finish("InspurMCS_StorageVolume");
    
            while(i1.hasNext()){
                CIMInstance tmpInst = (CIMInstance)i1.next();
                String name = tmpInst.getProperty("Name").getValue().toString();
                String volNum = tmpInst.getProperty("DeviceID").getValue().toString();
     
                String sn = tmpInst.getProperty("SystemName").getValue().toString().split(":")[0];           
                // mcsTargets holds every volume on targetMCS, keyed by name with its DeviceID. It
                // is used to turn the DeviceIDs in copy relationships back into names.
                if (sn.compareToIgnoreCase(targetMCS) == 0) {
                    MCSVol61 vd = new MCSVol61();

                    vd.name = name;
                    vd.volNum = volNum;
                    mcsTargets.put(vd.name, vd);    
                }

                MCSVol61 vd = (MCSVol61) mcsVolsAll.get(name);
            
                if (vd == null)
                    vd = (MCSVol61) mcsVolsVss.get(name);

                if (vd != null) {
                    vd.cap = tmpInst.getProperty("ConsumableBlocks").getValue().toString();
                    vd.system = tmpInst.getProperty("SystemName").getValue().toString().split(":")[0];
                
                    // Only volumes with NativeStatus 1 or 2 are added to the list of all volumes
                    vd.array = this.getValueAsString(tmpInst, "NativeStatus");

                    // A missing NativeStatus counts as "1". The volume is still listed, and its
                    // capacity defaults to "0".
                    if (vd.array == null)
                        vd.array = "1";

                    if (vd.cap == null)
                        vd.cap = "0";

                    // A free-pool volume with status 1 or 2 is put into mcsVolsAll as well, as the
                    // same object.
                    if (vd.array.equals("1") || vd.array.equals("2"))
                        mcsVolsAll.put(vd.name, vd);

                    if (mcsVolsVss.containsKey(vd.name)) 
                        mcsVolsVss.put(vd.name, vd);
                }
            }

            /*
             * Now pick up all the selected source volumes (capacity, etc) so that we can pick appropriate targets
             */
            
            Vector srcVDS = new Vector();
            // srcVDS follows the order of sourceNames but leaves out sources not found in
            // mcsVolsAll.
            for (int i = 0; i < sourceNames.length; i++) {
                Set keys = mcsVolsAll.keySet();
                for (Iterator j = keys.iterator(); j.hasNext(); ) {
                    String key = (String)j.next();
                    MCSVol61 vd = (MCSVol61) mcsVolsAll.get(key);

                    if (vd.name.compareToIgnoreCase(sourceNames[i]) == 0) {
                        MCSVol61 vdCopy = new MCSVol61();

                        vdCopy.name = sourceNames[i];
                        vdCopy.volNum = vd.volNum;
                        vdCopy.cap = vd.cap;
		
                        srcVDS.add(vdCopy);
                        break;
                    }
                }
            }

            // At most 2048 incremental relationships and 2048 copying ones fit. spsPaths holds all
            // incremental relationships of the given sources, and bposPaths holds the subset with
            // SyncState 5.
            CIMObjectPath[] bposPaths = new CIMObjectPath[2048];
            CIMObjectPath[] spsPaths = new CIMObjectPath[2048];
            HashMap lcSourceVols = new HashMap();
            HashMap lcTargetVols = new HashMap();
            CIMObjectPath g = null;
            int cntPrepared = 0;
            int cntUnprepared = 0;
            cimTimer.start();
            i1 = newClient.enumerateInstances(new CIMObjectPath("InspurMCS_LocalStorageSynchronized", DEFAULT_NAMESPACE), false, false, false, new String[]{"SyncedElement", "SystemElement", "Incremental", "SyncState"});
            cimTimer.finish("InspurMCS_LocalStorageSynchronized");
    
            while(i1.hasNext()){
                CIMInstance tmpInst = (CIMInstance)i1.next();
                CIMObjectPath sourcePVol = (CIMObjectPath) tmpInst.getProperty("SystemElement").getValue();
                CIMObjectPath targetPVol = (CIMObjectPath) tmpInst.getProperty("SyncedElement").getValue();
                // Incremental may be absent. "N/A" keeps the string comparisons below from seeing
                // null.
                Boolean incremental = (Boolean) tmpInst.getProperty("Incremental").getValue();
                String status = null;

                if (incremental != null)
                    status = incremental.toString();
                else
                    status = "N/A";

                int syncState  = Integer.valueOf(tmpInst.getProperty("SyncState").getValue().toString()).intValue();

                MCSVol61 lcPeg = new MCSVol61();

                lcPeg.volNum = sourcePVol.getKey("DeviceID").getValue().toString();
                lcPeg.LC_target = targetPVol.getKey("DeviceID").getValue().toString();
                
                // Every relationship is recorded here by target DeviceID, incremental or not. This
                // is later used to hold such targets back from new sources.
                lcTargetVols.put(lcPeg.LC_target, lcPeg);

                Set keys = mcsTargets.keySet();
                for (Iterator j = keys.iterator(); j.hasNext();) {
                    String key = (String) j.next();
                    MCSVol61 vd = (MCSVol61) mcsTargets.get(key);

                    if ((lcPeg.LC_target.compareToIgnoreCase(vd.volNum) == 0) && status.compareToIgnoreCase("True") == 0) {
                        MCSVol61 src = new MCSVol61();                         

                        src.name = vd.name;
                        src.volNum = lcPeg.volNum;                         
                        lcSourceVols.put(src.name, src);

                        for (int k = 0; k < srcVDS.size(); k++) {
                            MCSVol61 s = (MCSVol61) srcVDS.get(k);

                            if (s.volNum.compareToIgnoreCase(lcPeg.volNum) == 0) {
                                if ((status.compareToIgnoreCase("True") == 0) && incrementalLC) {
                                    // An incremental target must still be mapped to the free
                                    // initiator, otherwise the call stops with 604.
                                    if (!mcsVolsVss.containsKey(src.name)) {
                                        log.printDebug("Error: incremental localcopy " + s.name + "=" + src.name + ": Target LUN is not in free pool. Please delete old snapshot before create new one.");

                                        return 604;
                                    }

                                    g = tmpInst.getObjectPath();

                                    spsPaths[cntPrepared] = g;
                                    cntPrepared = cntPrepared + 1;

                                    // still copying
                                    if (syncState == 5) {
                                        bposPaths[cntUnprepared] = g;
                                        cntUnprepared = cntUnprepared + 1;
                                    }
                                }

                                break;
                            }
                        }
                    }
                }
            }

            // Check Incremental for provided sources
            if (this.gsrcVolsers.size() > 0) {
                for (int i = 0; i < srcVDS.size(); i++)
                {
                    MCSVol61 s = (MCSVol61) srcVDS.get(i);

                    for (int j = 0; j < gsrcVolsers.size(); j++)
                    {
                        MCSVol61 v = (MCSVol61) gsrcVolsers.get(j);

                       if (s.name.compareToIgnoreCase(v.name) == 0) {
                            if (v.LC_target != null && (targetNames[i] == null || targetNames[i].toString().compareTo("") == 0)) {
                                targetNames[i] = v.LC_target;

                                MCSVol61 target = new MCSVol61();
    
                                target.name = s.name;
                                target.id = v.LC_target;
                                this.gfoundVolsers.add(target); 

                                break;
                            }
                        }
                    }
                }
            }
            
            // Collect the incremental sources that are ready
            if (cntPrepared > 0) {
                Set keys = lcSourceVols.keySet();

                for (Iterator j = keys.iterator(); j.hasNext();) {
                    String key = (String) j.next();
                    String status;
                    MCSVol61 vd = (MCSVol61) lcSourceVols.get(key);

                    for (int i = 0; i < srcVDS.size(); i++) {
                        MCSVol61 s = (MCSVol61) srcVDS.get(i);
                        if (s.volNum.compareToIgnoreCase(vd.volNum) == 0) {

                            CIMInstance instance = (CIMInstance)newClient.getInstance(spsPaths[i], false, false, null);
                            Boolean incremental = (Boolean) instance.getProperty("Incremental").getValue();
                            if (incremental != null)
                                status = incremental.toString();
                            else
                                status = "N/A";

                            if (status.compareToIgnoreCase("True") == 0 && incrementalLC) {
                                MCSVol61 readySrc = new MCSVol61();
                                readySrc.name = vd.name;
                                readySrc.volNum = vd.volNum;
                                this.ready_vec.add(readySrc);
                            }

                            break;
                        }
                    }
                }
            }

            // Keep the ModifySynchronization arguments of the incremental relationships
            CIMObjectPath newPaths1[] = new CIMObjectPath[cntPrepared];
            if (cntPrepared > 0) {
                for (int i = 0; i < newPaths1.length; i++) {
                    if (spsPaths[i] != null) {
                        newPaths1[i] = spsPaths[i];
                        Vector inargs = new Vector();
                        inargs.add(new CIMArgument("Synchronization", CIMDataType.getDataType(newPaths1[i]), newPaths1[i]));
                        inargs.add(new CIMArgument("Operation", CIMDataType.UINT16_T, new UnsignedInteger16(4)));
                        this.incremental_vec.add(inargs);
                    }
                }
            }

            // Stop Synchronized
            CIMObjectPath newPaths2[] = new CIMObjectPath[cntUnprepared];
            if (cntUnprepared > 0) {
                for (int i = 0; i < newPaths2.length; i++) {
                    if (bposPaths[i] != null) {
                        Vector inargs = new Vector();
                        CIMArgument outargs[] = new CIMArgument[10];
                        newPaths2[i] = bposPaths[i];
                        inargs.add(new CIMArgument("Synchronization", CIMDataType.getDataType(newPaths2[i]), newPaths2[i]));
                        // Operation 8 is sent to every copying relationship. A nonzero return is
                        // only logged, and the wait below still runs.
                        inargs.add(new CIMArgument("Operation", CIMDataType.UINT16_T, new UnsignedInteger16(8)));

                        cimTimer.start();
                        UnsignedInteger32 rcodeL = (UnsignedInteger32) newClient.invokeMethod(copStorageConfigService, "ModifySynchronization", (CIMArgument[]) inargs.toArray(new CIMArgument[0]), outargs);
                        cimTimer.finish("Incremental Copying->stopped state");

                        if (rcodeL.intValue() != 0) 
                            log.printDebug("WARNING: Incremental Copying->stopped state returned: " + Integer.parseInt(rcodeL.toString()));
                     }
                }

                log.printDebug("<Pending> Please wait for 'Copying' state to 'Stopped'..");
                cimTimer.start();

                // Poll until every relationship has reached SyncState 9
                for (int i = newPaths2.length - 1; i >= 0; i--) {
                    int ss = Integer.valueOf(newClient.getInstance(newPaths2[i], false, false, null).getProperty("SyncState").getValue().toString()).intValue();
                    
                    if (ss != 9)
                       i++;
                }

                cimTimer.finish("Completed waiting state");
            }

            // set source prepared
            if (cntPrepared > 0) {
                for (int i = 0; i < newPaths1.length; i++) {
                    CIMArgument inargs[] = new CIMArgument[2];
                    CIMArgument outargs[] = new CIMArgument[10];

                    inargs[0] = new CIMArgument("Synchronization",CIMDataType.getDataType(newPaths1[i]), newPaths1[i]);
                    inargs[1] = new CIMArgument("Operation", CIMDataType.UINT16_T, new UnsignedInteger16(6));

                    cimTimer.start();
                    // A failure on one relationship is logged, and the rest are still processed
                    // and polled.
                    try {
                        UnsignedInteger32 rcodeL = (UnsignedInteger32) newClient.invokeMethod(copStorageConfigService, "ModifySynchronization", inargs, outargs);

                        if (rcodeL.intValue() != 0)
                            log.printDebug("Prepared state returned: " + rcodeL.intValue());
                    } catch(Exception e) {
                        e.printStackTrace(log);
                    }
                    cimTimer.finish("Prepared state");
                }

                log.printDebug("<Pending> Please wait for 'Preparing' state to 'Prepared'..");
                cimTimer.start();

                // Poll until every relationship has reached SyncState 4
                for (int i = newPaths1.length - 1; i >= 0; i--) {
                    int ss = Integer.valueOf(newClient.getInstance(newPaths1[i], false, false, null).getProperty("SyncState").getValue().toString()).intValue();
                    
                    if (ss != 4) {
                       i++;
                    }
                }

                cimTimer.finish("Completed waiting state");
            }

            /*
             * So now we have a tally of how much free space is on the mcs, let's go build the response.
             */
            
            Vector good_vec = new Vector();


            // good_vec is a copy of the whole free pool taken before reserved LUNs are removed.
            // testFreePool receives this full list.
            Set keys0 = mcsVolsVss.keySet();
            for (Iterator i = keys0.iterator(); i.hasNext();) {
                String key = (String) i.next();
                MCSVol61 vd = (MCSVol61) mcsVolsVss.get(key);
                good_vec.add(vd);
            }

            int iTmp = mcsVolsVss.size();

            iTmp += this.gfoundVolsers.size();

            // Targets found in earlier calls count as available. With 3 sources, 2 free LUNs and 1
            // earlier target, 3 >= 3 passes. This check is skipped while incrementalLC is on.
            if (false == this.incrementalLC && iTmp < sourceNames.length) {
                logFreePoolLuns(srcVDS, mcsVolsVss.values());
                log.printDebug("Not enough suitable target volumes found(need: " + sourceNames.length + " , available: " + iTmp + ")." + "  Please add more volumes to the VSS free pool.");


                targetNames[0] = this.testFreePool(targetNames, srcVDS, good_vec);

                return 106;
            }
            

            iTmp = mcsVolsVss.size();
            int lcTmp = 0;

            // Free-pool LUNs that are already the target of any copy relationship are removed from
            // mcsVolsVss. With 10 free and 3 such LUNs, 7 remain for new sources.
            Set keys = lcTargetVols.keySet();
            for (Iterator i = keys.iterator(); i.hasNext();) {
                String key = (String) i.next();
                MCSVol61 vd = (MCSVol61) lcTargetVols.get(key);

                Set keys1 = mcsVolsVss.keySet();
 
                for (Iterator j = keys1.iterator(); j.hasNext();) {
                    String key1 = (String) j.next();
                    MCSVol61 vd1 = (MCSVol61) mcsVolsVss.get(key1);
                    if (vd.LC_target.compareToIgnoreCase(vd1.volNum) == 0) {
                        lcTmp = lcTmp + 1;
                        j.remove();
                        break;
                    }
                }
            }
            log.printDebug("Total LUNs in the free pool: " + iTmp);
            log.printDebug("Total reserved LUNs for incremental: " + lcTmp);
            log.printDebug("Available LUNs for new source volume(s): " + (iTmp - lcTmp));

            // Re-add incremental LC targets
            if (this.ready_vec.size() != 0) {
                keys = lcSourceVols.keySet();
                for (Iterator j = keys.iterator(); j.hasNext();) {
                    String key = (String) j.next();
                    MCSVol61 rTarget = (MCSVol61) lcSourceVols.get(key);
                    for (int i = 0; i < srcVDS.size(); i++) {
                        MCSVol61 s = (MCSVol61) srcVDS.get(i);

                        if (s.volNum.compareToIgnoreCase(rTarget.volNum) == 0) {

                            // Uses the same code pair as the target search: 2 against the free
                            // initiator, then 1 against the reserved one. It is skipped when
                            // targets are reused.
                            if (!reuseTarget) {
                                String[] inarg1 = new String[1];

                                inarg1[0] = rTarget.name;

                                assignVolS(this.vssFreeInitiator, inarg1, 2);
                                assignVolS(this.vssReservedInitiator, inarg1, 1);
                            }

                            targetNames[i] = rTarget.name;

                            break;
                        }
                    }
                }
            }

            // i is declared outside the loop because the rollback below uses how many sources were
            // handled.
            int i;
            for (i = 0; i < sourceNames.length; i++) {
                MCSVol61 vdSource = (MCSVol61) mcsVolsAll.get(sourceNames[i]);
                if (vdSource == null) {
                    log.printDebug("ERROR:  Source volumes not found or improperly configured.  Please check your configuration.");
                    rc = 605;
                    break;
                }

                // targetMCS is always set by this point, so each source must be on that same
                // system.
                if (this.targetMCS == null)
                    this.targetMCS = vdSource.system;
                else {
                    if (vdSource.system.compareToIgnoreCase(this.targetMCS) != 0) {
                        log.printDebug("ERROR:  Source volumes not all on same MCS");
                        rc = 600;
                        break;
                    }
                }

                // Just a 'strawman' implementation for determining target.  It simply picks the first matching
                // size in the targets hashmap for the targetStorage.
                MCSVol61 target;
                // Only sources still without a target are searched. Earlier steps may already have
                // filled an entry from a previous call or from a ready incremental pair.
                if (targetNames[i] == null || targetNames[i].toString().compareTo("") == 0) {
                    boolean fFound = false;
                    keys = mcsVolsVss.keySet();
                    for (Iterator j = keys.iterator(); j.hasNext();) {
                        String key = (String) j.next();
                        target = (MCSVol61) mcsVolsVss.get(key);

                        // array is set only for volumes seen in the StorageVolume enumeration, and
                        // cap is set in the same step, so the capacity comparison below never sees
                        // null.
                        if (target.array == null || target.array.equals("0"))
                            continue;

                        // Capacity must match exactly, compared as the ConsumableBlocks string.
                        if (target.cap.compareToIgnoreCase(vdSource.cap) != 0)
                            continue;

                        // System matched?
                        if (vdSource.system.compareToIgnoreCase(target.system) != 0) {
                            // A free-pool LUN on another system is dropped from the candidates for
                            // all remaining sources.
                            j.remove();
                            continue;
                        }
                        
                        // Change the free pool mapping unless the targets are reused
                        if (!reuseTarget) {
                           String[] inarg1 = new String[1];
                           inarg1[0] = target.name;
           
                           rc = assignVolS(this.vssFreeInitiator, inarg1, 2);
                       } else
                           rc = 0;

                        // On this return from the free-pool call, the candidate is dropped and the
                        // next one is tried.
                        if (rc == 38163) {
                            j.remove();
                            continue;
                        }

                        // Change the reserved mapping unless the targets are reused
                        if (!reuseTarget) {
                            String[] inargs1 = new String[1];
                            inargs1[0] = target.name;
           
                            rc = this.assignVolS(this.vssReservedInitiator, inargs1, 1); 
                        }


                        // 37883 is accepted like 0. Any other failure puts the free mapping back
                        // and ends the search. fFound stays false, so rc becomes 106.
                        if (rc != 0 && rc != 37883) {
                            assignVolS(this.vssFreeInitiator, new String[]{target.name}, 1);
                            break;
                        }


                        fFound = true;

                        MCSVol61 tmpMcs = new MCSVol61();
                        tmpMcs.name = sourceNames[i];
                        tmpMcs.LC_target = target.name;
                        
                        targetNames[i] = tmpMcs.LC_target;
                        // Removing the chosen LUN keeps it from being given to a second source.
                        j.remove();
                        // The pair is remembered so a later call gives this source the same
                        // target.
                        this.gsrcVolsers.add(tmpMcs);  

                        break;
                    }

                    // If the search fails, this is not a successful operation.
                    if (fFound == false) {
                        if (lcTmp > 0)
                            log.printDebug("Available LUNs reserved for incremental source volumes and not enough suitable target volumes found.");
                        else
                            log.printDebug("Not enough suitable target volumes found.  Please add more volumes to the VSS free pool.");
                        
                        rc = 106;
                        
                        this.logFreePoolLuns(srcVDS, mcsVolsVss.values());
                        // When no target is found, targetNames[0] carries the result of
                        // testFreePool instead of a volume name.
                        targetNames[0] = this.testFreePool(targetNames, srcVDS, good_vec);
                        break;
                    }
                }    
             
            }

            // Undoes the mappings of the first i targets, using the operation codes in reverse.
            if (rc == -1 && i > 0) {
                String[] inargs2 = new String[i];

                System.arraycopy(targetNames, 0 , inargs2, 0, i);
                this.assignVolS(this.vssReservedInitiator, inargs2, 2);
                this.assignVolS(this.vssFreeInitiator, inargs2, 1);
            }

            log.printDebug("Exit findTarget(): " + rc);
            return rc;
        } catch(WBEMException e) {
            // IDs 1, 4 and 6 give 204. Any other ID is only logged, and rc keeps the value it had
            // before the exception.
            if (e.getID() == 1 ||
                e.getID() == 6 || 
                e.getID() == 4 ) {
                log.printDebug("The CIMOM may not be functioning correctly.");
                rc = 204;
            }

            log.printDebug("findTarget(): " + e.getID());
        } catch(Exception e) {
            log.printDebug("General Exception Occured");
            e.printStackTrace(log);  
            rc = 205;
        }
        
        return rc;
    }



}
