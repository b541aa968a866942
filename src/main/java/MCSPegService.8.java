import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Vector;

import javax.cim.CIMArgument;
import javax.cim.CIMDataType;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.cim.UnsignedInteger16;
import javax.cim.UnsignedInteger32;
import javax.wbem.CloseableIterator;
import javax.wbem.WBEMException;
import javax.wbem.client.WBEMClient;

/**
 * MCS PEG service
 */
public class MCSPegService extends Thread {
    private String DEFAULT_NAMESPACE = "root/inspur";
    private boolean incrementalLC = false;
    private String targetMCS = null;
    private int backgroundCopy = -1;
    private VSSVDSLogger log;
    private CIMTimer cimTimer;
    private Map tgtLunRelatedLCMap61 = null;
    private boolean canAutoDelete = false;
    private WBEMClient newClient = null;
    private CIMObjectPath copStorageConfigService = null;
    private int returnCode = 0;
    private double mcsCodeLevel = -1;
    private int mcsMinorVersion = -1;
    private Map<String, MCSVol61> volumeMap = new HashMap<>();
    private Map<String, LCMap61> localcopyMap = new HashMap<>();
    private Vector<CIMObjectPath> restoreCOP = new Vector<>();

    // **********************************************************************
    // Name: reverseRestore
    //
    // Description: This method perform local copy restore operation.
    //
    // Inputs: source LUN list, target LUN list, mode
    //         (0 = restore, otherwise only check cascading status)
    //
    // On return the first entry of the target list holds the ';'-separated
    // vdisks whose LCMAPs will be removed, or null if there are none.
    //
    // Return Values:
    //    replication service operation return codes
    // **********************************************************************
    public int reverseRestore(String[] sourceVolume, String[] targetVolume, int mode) {
        Vector disks = null;
        Vector cops = null;

        log.printDebug("Entered reverseRestore() " + (mode == 0 ? " restore" : " check cascading status"));
        returnCode = 0;

        // Only the first entry of each array is checked for null here. A null at a later index
        // fails on trim() below and escapes as an exception, because this happens before the try.
        if (sourceVolume == null || targetVolume == null ||
                sourceVolume[0] == null || targetVolume[0] == null ||
                sourceVolume.length != targetVolume.length) {
            log.printDebug("Source or target volume is invalid!");
            return 501;
        }

        // The set holds "source-target" pair keys and single volume names. A target is rejected if
        // it appeared earlier as any source or target. A source may repeat, so one source can feed
        // several targets.
        HashSet distinctLCMAP = new HashSet();

        for (int i = 0; i < targetVolume.length; i++) {
            if (targetVolume[i].trim().equals("") || sourceVolume[i].trim().equals("")) {
                log.printDebug("Source or target volume is empty.");
                return 501;
            }
        }
        for (int i = 0; i < targetVolume.length; i++) {
            if (sourceVolume[i].equalsIgnoreCase(targetVolume[i])) {
                log.printDebug("Error: source and target is indentical, LCMAP: "
                        + sourceVolume[i] + "-" + targetVolume[i]);
                return 501;
            } else if (distinctLCMAP.contains(sourceVolume[i] + "-" + targetVolume[i])) {
                log.printDebug("Error: Duplicate source and target LCMAP: "
                        + sourceVolume[i] + "-" + targetVolume[i]);
                return 501;
            } else if (distinctLCMAP.contains(targetVolume[i])) {
                log.printDebug("Error: Target LUN Already in previous LCMAP: "
                        + sourceVolume[i] + "-" + targetVolume[i]);
                return 501;
            } else {
                distinctLCMAP.add(sourceVolume[i] + "-" + targetVolume[i]);
                distinctLCMAP.add(sourceVolume[i]);
                distinctLCMAP.add(targetVolume[i]);
            }
        }
        distinctLCMAP.clear();

        Vector disksDs = new Vector();
        for (int i = 0; i < sourceVolume.length; i++) {
            disksDs.add(sourceVolume[i]);
            disksDs.add(targetVolume[i]);
        }

        // The array is sized 2n and interleaved as source, target, source, target, and so on.
        targetMCS = getTargetStorage((String[]) disksDs.toArray(new String[sourceVolume.length * 2]));
        if (targetMCS == null) {
            log.printDebug("Error: Unable to determine targetMCS.Please check your CIMOM configuration.");
            return 201;
        }

        log.printDebug("Source Volume               Target Volume ");
        for (int i = 0; i < targetVolume.length; i++) {
            log.printDebug("[" + sourceVolume[i] + "]<=>[" + targetVolume[i] + "]");
        }

        if (copStorageConfigService == null) {
            if (getSCS() != 0) {
                log.printDebug("Unable to obtain StorageConfigurationService");
                return 202;
            }
        }

        // This local shadows the field from here on. The success path returns the field
        // this.returnCode, which was set to 0 on entry. The codes from ModifySynchronization and
        // executeLocalCopy are kept in this local and only decide the early failure returns 716
        // and 730.
        int returnCode = 0;

        // Backup predefined variable
        boolean oldIncre = incrementalLC;
        int oldBackgcopy = backgroundCopy;
        incrementalLC = false;
        // Any value other than 0 keeps addKeyCIMObject from adding the Options argument with 5, so
        // restores never send it.
        backgroundCopy = 100;
        boolean sRemove = canAutoDelete;
        canAutoDelete = true;

        try {
            getMCSVersion(sourceVolume);
            // Restore needs 4.2.1 or later. For example, 4.2 with minor 0 is rejected, 4.2 with
            // minor 1 is accepted, and 4.3 is accepted with any minor.
            if (this.mcsCodeLevel < 4.2 || (this.mcsCodeLevel == 4.2 && this.mcsMinorVersion < 1)) {
                this.log.printDebug("MCS ver: " + this.mcsCodeLevel + "." + this.mcsMinorVersion + " does NOT support restoring localcopy");
                return 713;
            }

            if (mode != 0) {
                return this.checkCascadingLCMaps(sourceVolume, targetVolume, this.mcsCodeLevel);
            }

            tgtLunRelatedLCMap61 = waitLocalCopyFinish(sourceVolume, targetVolume, false, this.mcsCodeLevel);
            if (tgtLunRelatedLCMap61 == null) {
                log.printDebug("waitLocalCopyFinish Failed: " + this.returnCode);
                return this.returnCode;
            }

            this.restoreCOP.clear();
            Vector cascadingBefore = new Vector();
            Vector cascadingDisks = new Vector();
            // The cascading state before the restore is captured only from 5.1 on. Its indices
            // line up with targetVolume, and the check after the restore depends on that.
            if (this.mcsCodeLevel >= 5.1) {
                for (int i = 0; i < targetVolume.length; i++) {
                    this.log.printDebug("Target LUN cascading Status(before restore):");
                    cascadingBefore.add(getCascadingDisks(targetVolume[i], sourceVolume[i]));
                    cascadingDisks.add(getCascadingType(targetVolume[i], sourceVolume[i]));
                }
            }

            Vector sources = new Vector();
            Vector targets = new Vector();
            Vector invokeMethodParams = new Vector();
            for (int i = 0; i < targetVolume.length; i++) {
                // The map from waitLocalCopyFinish is keyed "source-target". Pairs without an
                // LCMAP are collected and created later by prepareLocalCopy.
                CIMObjectPath lcmap = (CIMObjectPath) tgtLunRelatedLCMap61.get(sourceVolume[i] + "-" + targetVolume[i]);
                if (lcmap == null) {
                    sources.add(sourceVolume[i]);
                    targets.add(targetVolume[i]);
                } else {
                    this.log.printDebug("Reuse existing lcmap " + sourceVolume[i] + "<=>" + targetVolume[i]);
                    disks = new Vector();
                    cops = new Vector();
                    setRestoreFlag(disks, targetVolume[i]);
                    // Operation 6 prepares the existing LCMAP. 0 or 4096 is accepted and any other
                    // code aborts with 716.
                    disks.add(new CIMArgument("Operation", CIMDataType.UINT16_T,
                            new UnsignedInteger16(6)));
                    disks.add(new CIMArgument("Synchronization", CIMDataType.getDataType(lcmap), lcmap));
                    CIMArgument[] outArgs = new CIMArgument[10];
                    returnCode = ((UnsignedInteger32) this.newClient.invokeMethod(this.copStorageConfigService,
                            "ModifySynchronization", (CIMArgument[]) disks.toArray(new CIMArgument[0]), outArgs)).intValue();
                    if ((returnCode != 0) && (returnCode != 4096)) {
                        this.log.printDebug("try to reuse Lcmap " + sourceVolume[i] + "<=>" + targetVolume[i] + " returned: " + returnCode + " failed");
                        return 716;
                    }
                    int state = 3;
                    // The loop polls until SyncState leaves 3. A state other than 4 is logged and
                    // the restore still goes ahead.
                    while (state == 3) {
                        CIMInstance ci = this.newClient.getInstance(lcmap, false, false, null);
                        state = Integer.valueOf(ci.getProperty("SyncState").getValue().toString());
                        if (state != 3 && state != 4) {
                            System.out.println("Invalid SyncState while waiting for lcmap to be prepared:" + state);
                            break;
                        }
                    }

                    disks.clear();
                    // Only LCMAPs for which setRestoreFlag returns true are tracked for completion
                    // below. Operation 4 is queued and runs together with the newly created maps
                    // in executeLocalCopy.
                    if (setRestoreFlag(disks, targetVolume[i])) {
                        this.restoreCOP.add(lcmap);
                    }

                    disks.add(new CIMArgument("Operation", CIMDataType.UINT16_T,
                            new UnsignedInteger16(4)));
                    disks.add(new CIMArgument("Synchronization", CIMDataType.getDataType(lcmap), lcmap));
                    invokeMethodParams.add(disks);
                }
            }

            if (targets.size() > 0) {
                String[] s = new String[sources.toArray().length];
                for (int i = 0; i < sources.toArray().length; i++) {
                    s[i] = (String) sources.toArray()[i];
                }

                String[] t = new String[sources.toArray().length];
                for (int i = 0; i < targets.toArray().length; i++) {
                    t[i] = (String) targets.toArray()[i];
                }

                Vector vects = prepareLocalCopy(s, t);
                if (vects == null) {
                    log.printDebug("prepareLocalCopy Failed");
                    tgtLunRelatedLCMap61 = null;
                    // Only the targets that were newly prepared are withdrawn. Reused LCMAPs are
                    // left alone.
                    withdrawLocalCopy(t);
                    return 720;
                }
                invokeMethodParams.addAll(vects);
            }

            tgtLunRelatedLCMap61 = null;
            returnCode = executeLocalCopy(invokeMethodParams);
            if ((returnCode != 0) && (returnCode != 4096)) {
                log.printDebug("executeLocalCopy Failed: " + returnCode);
                // After a failed execute, every target in the request is withdrawn, including the
                // reused ones.
                withdrawLocalCopy(targetVolume);
                return 730;
            }

            if (this.mcsCodeLevel >= 5.1) {
                CIMInstance ci = null;
                this.log.printDebug("check " + this.restoreCOP.size()
                        + " restore lcmap(s) status ...");
                // This loop ends only when every tracked LCMAP is gone or has reached one of the
                // states 5, 9, 10 or 11. It waits one second between full passes.
                while (this.restoreCOP.size() > 0) {
                    for (int i = 0; i < this.restoreCOP.size(); i++) {
                        try {
                            ci = this.newClient.getInstance((CIMObjectPath) this.restoreCOP.get(i),
                                    false, false, null);
                            if (ci == null) {
                                CIMObjectPath op = (CIMObjectPath) this.restoreCOP.remove(i);
                                // Setting i to -1 restarts the scan from index 0 after a removal,
                                // because removing from the Vector shifts the later entries down.
                                i = -1;
                                this.log.printDebug(op + " finished and deleted");
                            }
                            int state = getIntValue(ci, "SyncState");
                            if ((state == 9) || (state == 11) || (state == 5) || (state == 10)) {
                                CIMObjectPath op = (CIMObjectPath) this.restoreCOP.remove(i);
                                i = -1;
                                this.log.printDebug(op + " status: " + state);
                            }
                        } catch (WBEMException e) {
                            CIMObjectPath op = (CIMObjectPath) this.restoreCOP.remove(i);
                            i = -1;
                            // ID 6 is CIM_ERR_NOT_FOUND, so the LCMAP counts as finished and
                            // deleted. Any other CIM error also drops the entry, so one failing
                            // path cannot keep the loop running.
                            if (e.getID() == 6) {
                                this.log.printDebug(op + " finished and deleted");
                            } else {
                                this.log.printDebug("Failed to get restore instance: " + op);
                            }
                        }
                    }
                    Thread.sleep(1000);
                }
                StringBuffer needRemove = new StringBuffer();
                Vector needCheck = new Vector();
                int count = 0;
                this.log.printDebug("Target LUN cascading Status(after restore):");
                for (int i = 0; i < targetVolume.length; i++) {
                    disksDs = getCascadingDisks(targetVolume[i], sourceVolume[i]);
                    Vector oldDisks = (Vector) cascadingBefore.get(i);
                    int type = ((Integer) cascadingDisks.get(i)).intValue();
                    // If the target had cascading disks before the restore and its type is not
                    // CR0LC, nothing is recorded. Otherwise the old cascading disks are listed in
                    // order, up to the first one whose second field matches the current first
                    // cascading disk.
                    if ((oldDisks.size() > 0) && (!isCR0LC(type))) {
                    } else {
                        for (int j = 0; j < oldDisks.size(); j++) {
                            String[] oldInfo = (String[]) oldDisks.get(j);
                            if ((disksDs.size() != 0) && (oldInfo[1].equalsIgnoreCase(((String[]) disksDs.get(0))[1])))
                                break;
                            needCheck.add(count + ". " + oldInfo[0] + "  " + oldInfo[1]);
                            if (needRemove.length() == 0) {
                                needRemove.append(oldInfo[1]);
                            } else {
                                needRemove.append(";" + oldInfo[1]);
                            }
                            count++;
                        }
                    }
                }
                // The result goes back to the caller through targetVolume[0]. Two vdisks give
                // "a;b", and none gives null.
                if (count > 0)
                    targetVolume[0] = needRemove.toString();
                else {
                    targetVolume[0] = null;
                }

                this.log.printDebug("LCMAPs with following vdisk will be removed:");
                // count is reused as the loop index, so the total printed equals needCheck.size(),
                // which is the same as the count above.
                for (count = 0; count < needCheck.size(); count++) {
                    this.log.printDebug((String) needCheck.get(count));
                }
                this.log.printDebug("----------- total: " + count + " ------------------");
            } else {
                targetVolume[0] = null;
            }

            log.printDebug("Restore finished with return code: " + this.returnCode);
            return this.returnCode;
        } catch (WBEMException e) {
            e.printStackTrace(log);
            if ((e.getID() == 1) ||
                    (e.getID() == 6)) {
                // For CIM_ERR_FAILED (1) or NOT_FOUND (6), a message that mentions
                // NullPointerException is read as "nothing in Synced state" and treated as
                // success. Other messages with these IDs give 911, and all other IDs return the
                // local returnCode.
                if (e.getMessage().indexOf("NullPointerException") != -1) {
                    log.printDebug("No volumes found in Synced state");
                    return 0;
                } else {
                    log.printDebug("The CIMOM may not be functioning correctly.");
                    e.printStackTrace();
                    return 911;
                }
            }
            return returnCode;
        } catch (Exception e) {
            log.printDebug("Exception stack");
            e.printStackTrace(this.log);
            return 911;
        } finally {
            incrementalLC = oldIncre;
            backgroundCopy = oldBackgcopy;
            tgtLunRelatedLCMap61 = null;
            canAutoDelete = sRemove;

            // The volume and LCMAP caches and restoreCOP are cleared on every exit. Data from
            // getVolumeMap or getSynchronizedElements does not outlive one call.
            volumeMap.clear();
            localcopyMap.clear();
            this.restoreCOP.clear();
        }
    }

    // **********************************************************************
    // Name: getSynchronizedElements
    //
    // Description: This method returns a collection of LCMap61 objects,
    // corresponding to the local copy sessions.
    //
    // Inputs: None
    // Return Values:
    //    a collection of type LCMap61.
    // **********************************************************************
    public Map<String, LCMap61> getSynchronizedElements() {
        CIMInstance ci = null;
        CIMObjectPath systemElementPath;
        CIMObjectPath syncedElementPath;

        // This local timer shadows the field of the same name.
        CIMTimer cimTimer = new CIMTimer(this.log);

        CIMObjectPath op = new CIMObjectPath("InspurMCS_LocalStorageSynchronized", DEFAULT_NAMESPACE);

        try {
            // The shared map is cleared before enumerating. On failure it may hold part of the
            // results while null is returned. The same map object is returned on success, and
            // reverseRestore clears it.
            localcopyMap.clear();
            cimTimer.start();
            CloseableIterator localcopies = this.newClient.enumerateInstances(
                    op, false, false, false, null);
            cimTimer.finish("InspurMCS_LocalStorageSynchronized");
            while (localcopies.hasNext()) {
                ci = (CIMInstance) localcopies.next();
                systemElementPath = (CIMObjectPath) ci.getProperty("SystemElement").getValue();

                syncedElementPath = (CIMObjectPath) ci.getProperty("SyncedElement").getValue();

                CIMInstance sElementInstance = this.newClient.getInstance(systemElementPath,
                        false, false, null);

                String sElemental = sElementInstance.getProperty("UniqueID").getValue().toString();
                CIMInstance tElementInstance = this.newClient.getInstance(syncedElementPath,
                        false, false, null);
                String tElemental = tElementInstance.getProperty("UniqueID").getValue().toString();
                String luid = getStringValue(ci, "ElementName");
                // Sessions without an ElementName are skipped. The ElementName is the map key, so
                // a later duplicate replaces the earlier one. CopyRate, CleanRate, Progress and
                // SyncState default to 0.
                if (luid != null) {
                    LCMap61 lcmap = new LCMap61(luid, sElemental, getBooleanValue(sElementInstance,
                            "IsSpaceEfficient"), tElemental, getBooleanValue(tElementInstance,
                            "IsSpaceEfficient"), getIntValue(ci, "CopyRate", 0), getIntValue(ci,
                            "CleanRate", 0), getIntValue(ci, "Progress", 0), getIntValue(ci, "SyncState", 0));
                    lcmap.setCopLCMap(ci.getObjectPath());
                    localcopyMap.put(luid, lcmap);
                }
            }
        } catch (WBEMException e) {
            if ((e.getID() == 1) ||
                    (e.getID() == 6)) {
                if (e.getMessage().indexOf("NullPointerException") != -1) {
                    this.log.printDebug("No volumes found in Synced state");
                } else {
                    this.log.printDebug("The CIMOM may not be functioning correctly.");
                    e.printStackTrace();
                }
            }
            return null;
        } catch (Exception e) {
            this.log.printDebug("Exception stack");
            e.printStackTrace(this.log);
            return null;
        }
        return this.localcopyMap;
    }

    // **********************************************************************
    // Name: addKeyCIMObject
    //
    // Description: Add the specified CIMObjects to a vector.
    //
    // Inputs: source LUN list, target LUN list
    //
    // Return Values:
    //    a vector containing the CIM Objects.
    // **********************************************************************
    public Vector addKeyCIMObject(String[] sourceVolume, String[] targetVolume) {
        Vector params = new Vector();

        if (copStorageConfigService == null) {
            if (getSCS() != 0) {
                log.printDebug("Unable to obtain StorageConfigurationService");
                return null;
            }
        }
        try {
            String tmpStr = null;

            CIMObjectPath[] sourceVolumeArray = null;
            CIMObjectPath[] targetVolumeArray = null;

            CIMTimer cimTimer = new CIMTimer(this.log);

            cimTimer.start();
            sourceVolumeArray = new CIMObjectPath[sourceVolume.length];
            targetVolumeArray = new CIMObjectPath[targetVolume.length];

            for (int i = 0; i < sourceVolume.length; i++) {
                // The first 7 characters of each volume name are dropped and the rest is prefixed
                // with targetMCS and "-". A name shorter than 7 characters throws here and the
                // method returns null. targetMCS must already be set.
                tmpStr = targetMCS.concat("-").concat(sourceVolume[i].substring(7));
                CIMProperty sDevice = new CIMProperty("DeviceID", CIMDataType.STRING_T,
                        tmpStr);
                tmpStr = targetMCS.concat("-").concat(targetVolume[i].substring(7));
                CIMProperty tDevice = new CIMProperty("DeviceID", CIMDataType.STRING_T,
                        tmpStr);
                CIMProperty creationClass = new CIMProperty("CreationClassName", CIMDataType.STRING_T,
                        "CIM_StorageVolume");
                CIMProperty sysCreationClass = new CIMProperty("SystemCreationClassName",
                        CIMDataType.STRING_T, "InspurTSDS_StorageSystem");
                CIMProperty sysName = new CIMProperty("SystemName", CIMDataType.STRING_T,
                        targetMCS);

                CIMProperty[] sArray = new CIMProperty[4];
                sArray[0] = creationClass;
                sArray[1] = sDevice;
                sArray[2] = sysCreationClass;
                sArray[3] = sysName;

                CIMProperty[] tArray = new CIMProperty[4];
                tArray[0] = creationClass;
                tArray[1] = tDevice;
                tArray[2] = sysCreationClass;
                tArray[3] = sysName;

                sourceVolumeArray[i] = new CIMObjectPath("CIM_StorageVolume", DEFAULT_NAMESPACE,
                        sArray);

                targetVolumeArray[i] = new CIMObjectPath("CIM_StorageVolume", DEFAULT_NAMESPACE,
                        tArray);
            }

            cimTimer.finish("Done gathering volume information");

            log.printDebug("Volume arrays created.");

            log.printDebug("BackgroundCopy is " + this.backgroundCopy + ".");

            params.clear();
            params.add(new CIMArgument("SourceElements", CIMDataType.getDataType(sourceVolumeArray),
                    sourceVolumeArray));
            params.add(new CIMArgument("TargetElements", CIMDataType.getDataType(sourceVolumeArray),
                    targetVolumeArray));
            CIMArgument op;
            // Both branches send CopyType 4. incrementalLC only changes what is logged.
            if (this.incrementalLC) {
                op = new CIMArgument("CopyType",
                        CIMDataType.UINT16_T, new UnsignedInteger16(4));
                log.printDebug("The Persistent and Change Recording options have been Enabled.");
            } else {
                op = new CIMArgument("CopyType",
                        CIMDataType.UINT16_T, new UnsignedInteger16(4));
            }
            params.add(op);
            // Options carries 5 only when background copy is 0.
            if (backgroundCopy == 0) {
                UnsignedInteger16[] optionArray = new UnsignedInteger16[1];
                optionArray[0] = new UnsignedInteger16(5);
                params.add(new CIMArgument("Options",
                        CIMDataType.getDataType(optionArray), optionArray));
            }
        } catch (Exception e) {
            log.printDebug("Exception stack");
            e.printStackTrace(this.log);
            return null;
        }
        return params;
    }

    // **********************************************************************
    // Name: getVolumeMap
    //
    // Description: Get the LUNs list
    //
    // Inputs: None
    //
    // Return Values:
    //    a map of volume name to MCSVol61 object.
    // **********************************************************************
    public Map<String, MCSVol61> getVolumeMap() {
        MCSVol61 svol = null;
        CIMInstance ci = null;
        if (volumeMap == null) {
            volumeMap = new HashMap();
        }
        // The map is refilled from scratch. A CIM error is only logged, so a partial or empty map
        // is returned, never null. The field cimTimer must already be set.
        volumeMap.clear();
        try {
            cimTimer.start();
            CloseableIterator volumes = this.newClient.enumerateInstances(new CIMObjectPath("InspurMCS_StorageVolume",
                    this.DEFAULT_NAMESPACE), false, false, false, new String[]{"Name", "NativeStatus", "IsSpaceEfficient", "SystemName", "ElementName"});

            cimTimer.finish("InspurMCS_StorageVolume");
            while (volumes.hasNext()) {
                ci = (CIMInstance) volumes.next();
                String volumeName = getStringValue(ci, "Name");
                svol = getMCSVol61(ci);
                // Keyed by the Name property, so a later volume with the same name replaces the
                // earlier entry.
                volumeMap.put(volumeName, svol);
            }
        } catch (WBEMException e) {
            e.printStackTrace(this.log);
        }
        return volumeMap;
    }

}
