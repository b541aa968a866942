import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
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
 * Service for local copy management and bookkeeping on the MCS.
 */
public class MCSPegService extends Thread {

    /**
     * Name space for CIM object.
     */
    private String DEFAULT_NAMESPACE = "root/inspur";

    private String targetMCS = null;

    /**
     * Main logger.
     */
    private VSSVDSLogger log;

    /**
     * Timer for CIM operations.
     */
    private CIMTimer cimTimer;

    /**
     * Holds the WBEMClient for the CIMOM.
     */
    private WBEMClient newClient = null;

    /**
     * Holds the cop StorageConfigurationService CIM object.
     */
    private CIMObjectPath copStorageConfigService = null;

    /**
     * Return code for the last operation performed.
     */
    private int returnCode = 0;

    private Map<String, MCSVol61> volumeMap =
            new HashMap<String, MCSVol61>();

    private Map<String, LCMap61> localcopyMap = new HashMap<String, LCMap61>();

    /**
     * Checks the requested source/target pairs and the existing lcmaps before a restore. Returns
     * checkLC's result, or an error code at the first failing rule. Every lcmap on the system is
     * read, so the cost grows with the total number of maps.
     */
    public int checkCascadingLCMaps
    (String[] sourceVolumes, String[] targetVolumes, double mcsVersion) {
        if (log == null) {
            returnCode = 1;
            return returnCode;
        }
        log.printDebug("Entered checkCascadingLCMaps()");

        if (targetVolumes == null || sourceVolumes == null) {
            log.printDebug("No target or source volume(s).");
            returnCode = 501;
            return returnCode;
        }
        // Only the first element of each array is checked for null here.
        if (targetVolumes[0] == null || sourceVolumes[0] == null) {
            log.printDebug("Target or source volume was null.");
            returnCode = 501;
            return returnCode;
        }

        // targetMCS is resolved once and cached in the field. Later calls reuse it whatever
        // volumes they pass.
        if (targetMCS == null) {
            targetMCS =
                    getTargetStorage(targetVolumes);

            if (targetMCS == null) {
                returnCode = 201;
                return returnCode;
            }
            log.printDebug("targetMCS is " + targetMCS);
        }
        // The service path is fetched once. A nonzero result from getSCS() is treated as failure.
        if (copStorageConfigService == null) {
            if (getSCS() != 0) {
                log.printDebug("Unable to obtain StorageConfigurationService");
                returnCode = 202;
                return returnCode;
            }
        }

        try {
            Vector<CIMObjectPath> vlcmTForCleaning =
                    new Vector<CIMObjectPath>();

            Map <String, CIMObjectPath> lcmToRestore =
                    new HashMap<String, CIMObjectPath>();
            //sourceName, targetName
            Map <String, String> lcmToForceDestroy =
                    new HashMap<String, String>();
            Map <String, CIMInstance> lcmToBld =
                    new HashMap<String, CIMInstance>();

            Map<String, LCMap61> lcmaps =
                    new HashMap<String, LCMap61>();

            // These arrays run parallel to the input arrays. An entry stays null when no
            // enumerated volume has that name.
            MCSVol61[] VolSource = new MCSVol61[sourceVolumes.length];
            MCSVol61[] VolTarget = new MCSVol61[targetVolumes.length];

            //for SE LC, we need to get the volume info first.
            cimTimer.start();
            CloseableIterator<CIMInstance> instancelistVolumes =
                    newClient.enumerateInstances
                            (new CIMObjectPath("InspurMCS_StorageVolume",
                                    DEFAULT_NAMESPACE),
                                    false, false, false, new String[] {
                                            "Name", "NativeStatus",
                                            "IsSpaceEfficient" });
            cimTimer.finish("InspurMCS_StorageVolume");

            while (instancelistVolumes.hasNext()) {
                CIMInstance instance = instancelistVolumes.next();
                String vName = (String) instance.getProperty("Name").
                        getValue();

                int status = ((UnsignedInteger16) instance
                    .getProperty("NativeStatus")
                    .getValue()).intValue();

                //match the volume against the requested source and target names
                for (int i = 0; i < sourceVolumes.length; i++) {
                    boolean match = false;
                    // A name equal to both the source and the target at the same index fills only
                    // VolSource.
                    if (vName.compareToIgnoreCase(sourceVolumes[i]) == 0) {
                        VolSource[i] = new MCSVol61();
                        VolSource[i].name = vName;
                        VolSource[i].setSEV
                                (getBooleanValue(instance,
                                        "IsSpaceEfficient"));
                        match = true;
                    } else if (vName.compareToIgnoreCase(targetVolumes[i])
                        == 0) {
                        VolTarget[i] = new MCSVol61();
                        VolTarget[i].name = vName;
                        VolTarget[i].setSEV
                                (getBooleanValue(instance,
                                        "IsSpaceEfficient"));
                        // Target entries are given progress 1 and state 5 before checkLC sees
                        // them.
                        VolTarget[i].setLcProgress(1);
                        VolTarget[i].setLcstate(5);
                        match = true;
                    }

                    // Status 0 on any matched volume ends the whole check with 512, and returnCode
                    // is left as it was. Status 2 is only logged, and other values pass silently.
                    if (match) {
                        if (status == 0) {
                            log.printDebug("Error: Volume " + vName
                                + " is offline.");
                            return 512;
                        } else if (status == 2) {
                            log.printDebug("Warn: Volume " + vName
                                + " is degraded.");
                        }
                    }
                }
            }

            //next, get all the available lcmaps.
            cimTimer.start();
            CloseableIterator<CIMInstance> instancelist = newClient
                .enumerateInstances(
                                                new CIMObjectPath(
                                                        "InspurMCS_LocalStorageSynchronized",
                                                        DEFAULT_NAMESPACE),
                                                false,
                                                false,
                                                false,
                                                new String[] { "Name",
                                                               "SyncedElement",
                                                               "ElementName",
                                                               "SyncState",
                                                               "Progress",
                                                               "CopyRate" });
            cimTimer.finish("InspurMCS_LocalStorageSynchronized");

            while (instancelist.hasNext()) {
                CIMInstance instance = instancelist.next();
                CIMObjectPath sPath = (CIMObjectPath) instance
                    .getProperty("SystemElement").getValue();
                CIMObjectPath tPath = (CIMObjectPath) instance
                    .getProperty("SyncedElement").getValue();

                //SystemElement is source volume
                //Sync to target volume is SyncedElement
                CIMInstance sinstance =
                        newClient.getInstance(sPath, false, false, null);
                String sName = (String) sinstance
                    .getProperty("UniqueID").getValue();

                CIMInstance tinstance =
                        newClient.getInstance(tPath, false, false, null);
                String tName = (String) tinstance
                    .getProperty("UniqueID").getValue();

                String keyName = getStringValue
                        (instance, "ElementName");

                // Lcmaps without an ElementName are left out of lcmaps and the link table. They
                // still go through the state checks below.
                if (keyName != null) {
                    LCMap61 lcm = new LCMap61
                            (keyName, sName,
                                    getBooleanValue
                                            (sinstance, "IsSpaceEfficient"),
                                    tName,
                                    getBooleanValue
                                            (tinstance, "IsSpaceEfficient"),
                                    getIntValue
                                            (instance, "CopyRate", 0),
                                    getIntValue
                                            (instance, "CleanRate", 0),
                                    getIntValue
                                            (instance, "Progress", 0),
                                    getIntValue
                                            (instance, "SyncState", 0));
                    lcm.setCopLCMap(instance.getObjectPath());

                    // Keyed by ElementName, so a repeated name replaces the earlier lcmap.
                    lcmaps.put((String) instance
                        .getProperty("ElementName")
                        .getValue(), lcm);
                }

                //now, check the state
                int mState =
                        Integer.valueOf(instance
                        .getProperty("SyncState")
                        .getValue().toString());

                if (mState == 4
                        || mState == 5
                        || mState == 3
                        || mState == 7
                        || mState == 8
                        || mState == 10) {
                    // Keyed by source name, so a source with several lcmaps in these states keeps
                    // only the last one enumerated.
                    lcmToForceDestroy.put(sName, tName);
                    lcmToBld.put(sName, instance);
                }

                for (int i = 0; i < targetVolumes.length; i++) {
                    // An lcmap in state 8 or 9 whose target is a requested source stops the check
                    // with 717 before any other rule for that pair.
                    if (tName.compareToIgnoreCase(sourceVolumes[i]) == 0
                            && (mState == 8
                            || mState == 9)) {
                        log.printDebug
                                ("Can not restore localcopy for ["
                                + sourceVolumes[i] + "] and ["
                                + targetVolumes[i]
                                + "], the content on "
                                + sourceVolumes[i] + " is corrupt");
                        returnCode = 717;
                        return returnCode;
                    } else if (
                            tName.compareToIgnoreCase(sourceVolumes[i]) == 0
                            || sName.compareToIgnoreCase(targetVolumes[i]) == 0
                            || tName.compareToIgnoreCase(targetVolumes[i]) == 0
                            || sName.compareToIgnoreCase(sourceVolumes[i])
                           == 0) {
                        // Before 5.1, any lcmap touching a requested volume on either side fails
                        // with 714 if its source or target is space efficient. Example: mcsVersion
                        // 5.0 with an SE source.
                        if (getBooleanValue(sinstance, "IsSpaceEfficient")
                            && mcsVersion < 5.1) {
                            log.printDebug("MCS ver: " + mcsVersion
                                + " does NOT support Space Efficient Volume: "
                                + sName);
                            returnCode = 714;
                            return returnCode;
                        }
                        if (getBooleanValue(tinstance, "IsSpaceEfficient")
                            && mcsVersion < 5.1) {
                            log.printDebug("MCS ver: " + mcsVersion
                             + " does NOT support restoring localcopy for"
                                + " Space Efficient Volume: " + tName);
                            returnCode = 714;
                            return returnCode;
                        }
                    }

                    // Lcmaps that touch the pair only through the requested source being their
                    // source do not reach the rules below.
                    if (tName.compareToIgnoreCase(sourceVolumes[i]) == 0
                        || sName.compareToIgnoreCase(targetVolumes[i]) == 0
                        || tName.compareToIgnoreCase(targetVolumes[i]) == 0) {

                        //Progress is returned as uint32 by the CIM client.
                        CIMObjectPath theLC = instance.getObjectPath();
                        if (theLC != null) {
                            UnsignedInteger32 value =
                                    (UnsignedInteger32) instance
                                    .getProperty("Progress")
                                    .getValue();
                            int progress = value.intValue();

                            UnsignedInteger16 v =
                                    (UnsignedInteger16) instance
                                    .getProperty("CopyRate")
                                    .getValue();
                            int copyRate = v.intValue();

                            // Before 5.1, a copy-rate-0 lcmap with the requested target on either
                            // side blocks the restore with 712.
                            if (mcsVersion < 5.1
                                    && (copyRate == 0
                                    && (sName.compareToIgnoreCase
                                            (targetVolumes[i]) == 0
                                    || tName.compareToIgnoreCase
                                            (targetVolumes[i]) == 0))) {
                                log.printDebug
                                        ("Can not restore localcopy for ["
                                                + sourceVolumes[i]
                                                + "] and ["
                                                + targetVolumes[i]
                                        + "], at least one of them" + " has localcopy with copy rate 0.");
                                returnCode = 712;
                                return returnCode;
                            } else if ((mState == 4
                                    || mState == 5
                                    || mState == 3
                                    || mState == 10) && tName.compareToIgnoreCase(targetVolumes[i]) == 0) {
                                log.printDebug
                                        ("Can not restore localcopy for [" + sourceVolumes[i] + "] and ["
                                + targetVolumes[i] + "]," + targetVolumes[i]
                        + " is other copying state lcmap's target");
                                returnCode = 715;
                                return returnCode;
                            } else if (sName
                                .compareToIgnoreCase(targetVolumes[i]) == 0
                                    || tName
                                    .compareToIgnoreCase(targetVolumes[i]) == 0) {

                                // Lcmaps outside these states are stored under "source-target",
                                // e.g. "vol1-vol2". Lcmaps in these states are queued for cleaning
                                // before 5.1, and stored under the bare target name from 5.1 on.
                                // Both key forms share lcmToRestore.
                                if (mState != 4
                                    && mState != 5
                                    && mState != 3
                                    && mState != 7
                                    && mState != 8
                                    && mState != 10) {
                                    if (sName.compareToIgnoreCase(sourceVolumes[i]) == 0
                                    || tName.compareToIgnoreCase(targetVolumes[i])
                                    == 0)
                                     {
                                        lcmToRestore.put(sourceVolumes[i] + "-"
                                                + targetVolumes[i], theLC);
                                    }
                                } else if (mcsVersion < 5.1) {
                                    vlcmTForCleaning.add(theLC);
                                } else {
                                    lcmToRestore.put
                                            (targetVolumes[i], theLC);
                                }
                            }
                        }
                    }
                }
            }

            // The link table is rebuilt from every named lcmap found above. checkLC's answer is
            // returned as is.
            int retcode =
                    checkLC(VolSource, VolTarget,
                            getLCMapLink(null, lcmaps));

            cimTimer.finish("Completed waiting state");
            return retcode;

        } catch (WBEMException e) {
            // Both WBEMException paths only differ in the log text. Each returns 911, as does any
            // other exception.
            if (e.getMessage().indexOf("NullPointerException") != -1) {
                log.printDebug("No volumes found in Synced state");

            } else {
                log.printDebug("The CIMOM may not be functioning correctly.");
            }

            e.printStackTrace(log);
            returnCode = 911;

            return returnCode;
        } catch (Exception e) {
            e.printStackTrace(log);
            returnCode = 911;

            return returnCode;
        }
    }


    //the key is the source name.
    //the value is a list of targets linked to the volume.
    public Map<String, List<MCSVol61>> getLCMapLink
            (Map<String, List<MCSVol61>> linkSourceToDestination, final Map<String,
                    LCMap61> lcmaps) {
        try {
            Vector<CIMArgument> optional = new Vector<CIMArgument>();

            //get current dependency lc names
            Iterator<LCMap61> src = lcmaps.values().iterator();

            // A LinkedHashMap keeps sources in insertion order, and the dependency log in the
            // other overload prints them in that order.
            if (linkSourceToDestination == null) {
                linkSourceToDestination = new LinkedHashMap<String, List<MCSVol61>>();
            }

            Map<String, List<String>> currentSourceLCs =
                    new HashMap<String, List<String>>();

            while (src.hasNext()) {
                LCMap61 lcm = src.next();

                // The first lcmap seen for a source sets that source's starting list: its own name
                // if its state is 5, 10, 7 or 8, otherwise empty. lcmaps is a HashMap, so which
                // lcmap comes first per source depends on hash order.
                List<String> lcname = currentSourceLCs.get(lcm.getSourceVol().name);
                if (lcname == null) {
                    lcname = new ArrayList<String>();
                    if (lcm.getState() == 5
                        || lcm.getState() == 10
                        || lcm.getState() == 7
                        || lcm.getState() == 8) {
                        lcname.add(lcm.getName());
                    }
                    currentSourceLCs.put
                            (lcm.getSourceVol().name, lcname);
                }

                optional.clear();
                // Out-parameter buffer for invokeMethod. Only the "Dependentnames" entry is read.
                CIMArgument[] output2 = new CIMArgument[10];
                optional.add(new CIMArgument("Mapping",
                        CIMDataType.getDataType(lcm.getCopLCMap()),
                        lcm.getCopLCMap()));

                UnsignedInteger32 result8 =
                        (UnsignedInteger32) newClient.invokeMethod
                                (copStorageConfigService,
                                "GetDependentMappingNames", (CIMArgument[])
                               optional.toArray(new CIMArgument[0]),
                               output2);

                if (result8.intValue() == 0) {
                    for (CIMArgument result : output2) {
                        if (result != null
                                && result.getName().equals("Dependentnames")) {
                            String[] tmp = (String[]) result.getValue();
                            // The dependency answer replaces the source's list with [this lcmap,
                            // dependents...] only when it has more than size-1 names. Example:
                            // with a current list of 3 names, at least 3 dependents are needed. A
                            // later lcmap of the same source is compared against the list that is
                            // stored at that point.
                            if (tmp != null
                                    && tmp.length > 0
                                    && tmp.length > (lcname.size() - 1)) {
                                //update the lcname.
                                List<String> cl = new ArrayList<String>();
                                cl.add(lcm.getName());
                                for (int i = 0; i < tmp.length; i++) {
                                    cl.add(tmp[i]);
                                }
                                currentSourceLCs.put
                                        (lcm.getSourceVol().name, cl);
                            }
                            break;
                        }
                    }
                }
            }

            //populate the link table.
            Iterator<Map.Entry<String, List<String>>>
                    srcLcNames = currentSourceLCs.entrySet().iterator();

            while (srcLcNames.hasNext()) {
                List<MCSVol61> targetvolLst = new ArrayList<MCSVol61>();

                Map.Entry<String, List<String>>
                        srcLCName = srcLcNames.next();
                List<String> dstLCs = srcLCName.getValue();
                String srcVolName = srcLCName.getKey();

                for (int i = 0; i < dstLCs.size(); i++) {
                    // Dependent names with no matching ElementName in lcmaps are dropped from the
                    // link table without notice.
                    LCMap61 lt = lcmaps.get(dstLCs.get(i));
                    if (lt != null) {
                        targetvolLst.add(lt.getTargetVol());
                    }
                }
                linkSourceToDestination.put(srcLCName.getKey(),
                        targetvolLst);

            }

        } catch (WBEMException e) {
            // On a WBEMException the table is returned as far as it was filled. Sources not yet
            // reached are absent.
            e.printStackTrace(log);
        }

        return linkSourceToDestination;
    }

    //the key is the source name.
    //the value is a list of targets linked to the volume.
    public Map<String, List<MCSVol61>> getLCMapLink
    (Map<String, List<MCSVol61>> linkSourceToDestination, final LCMap61 lcm) {
        // Only lcmaps in states 5, 10, 7 or 8 change the table; any other state returns the map
        // untouched. linkSourceToDestination must not be null here, since it is read before any
        // null check.
        if (lcm.getState() != 5
                && lcm.getState() != 10
                && lcm.getState() != 7
                && lcm.getState() != 8) {
            return linkSourceToDestination;
        }

        List<MCSVol61> lcname =
                linkSourceToDestination.get
                        (lcm.getSourceVol().name);
        if (lcname == null) {
            // A source seen for the first time starts as [target], followed by the target's own
            // downstream list if it has one, so chains are flattened. Example: adding A->B while
            // B:[C] exists gives A:[B, C].
            lcname = new ArrayList<MCSVol61>();
            lcname.add(lcm.getTargetVol());
            linkSourceToDestination.put
                    (lcm.getSourceVol().name, lcname);

            //find target's output, if any, add to this source
            List<MCSVol61> targetOutput = linkSourceToDestination
                .get(lcm.getTargetVol().name);
            if (targetOutput != null) {
                lcname.addAll(targetOutput);
            }
        } else {
            // For a source already present, the new target goes to the front. Example: A:[C] plus
            // A->B gives A:[B, C].
            lcname.add(0, lcm.getTargetVol());
        }

        //where the lcmap's source volume appears in another link, append
        //the volumes depending on it right after it.
        for (Iterator<Map.Entry<String, List<MCSVol61>>>
                srcLcNames = linkSourceToDestination.entrySet().iterator();
             srcLcNames.hasNext(); )

        {
            Map.Entry<String, List<MCSVol61>>
                    srcLCName = srcLcNames.next();
            List<MCSVol61> dstLCs = srcLCName.getValue();
            String srcVolName = srcLCName.getKey();

            // Walks each source's list and, at the first entry naming this lcmap's source volume,
            // splices that volume's own downstream list right after it. An entry is skipped when
            // an earlier entry has the same name or an earlier entry names the list's own source.
            // Example: X:[A, D] and A:[B] become X:[A, B, D].
            for (int i = 0; i < dstLCs.size(); i++) {
                boolean hasSameTagetVolume = false;
                for (int j = 0; j < i; j++) {
                    if (dstLCs.get(j).name.equalsIgnoreCase(dstLCs.get(i).
                            name) ||
                            dstLCs.get(j).name.equalsIgnoreCase(srcVolName)) {
                        hasSameTagetVolume = true;
                        break;
                    }
                }
                //this map target volume contained by another record as source
                //volume.
                if (!hasSameTagetVolume &&
                        dstLCs.get(i).name.equalsIgnoreCase(lcm.getSourceVol().
                        name)) {
                    //see if there is any depended volume
                    List<MCSVol61> depedentVolume =
                            linkSourceToDestination.get(
                                    dstLCs.get(i).name);
                    if (depedentVolume != null) {
                        // addAll inserts into the list being walked by index, so the break stops
                        // the loop from stepping into the inserted volumes. At most one splice
                        // happens per list.
                        dstLCs.addAll(i + 1, depedentVolume);
                        break;
                    }
                }
            }
        }

        log.printDebug
                ("************Simulate Dependency List After Restore*******************");
        for (Iterator<Map.Entry<String, List<MCSVol61>>>
                srcLcNames = linkSourceToDestination.entrySet().iterator();
             srcLcNames.hasNext(); ) {
            Map.Entry<String, List<MCSVol61>>
                    srcLCName = srcLcNames.next();
            List<MCSVol61> dstLCs = srcLCName.getValue();
            String srcVolName = srcLCName.getKey();

            String SAVOL_FLAG = srcVolName + ":  ";
            for (int i = 0; i < dstLCs.size(); i++) {
                SAVOL_FLAG += "->" + dstLCs.get(i).name;
            }
            log.printDebug(SAVOL_FLAG);
        }

        log.printDebug(
                "+++++++++++++++++++++++++++++++++++++++++");

        return linkSourceToDestination;

    }

    /**
     * Bit flags for one lcmap's type. getLCType always sets exactly one of CT_SE/CT_FA and exactly
     * one of CT_CR0/CT_CR. Example: an SE target with copy rate 0 gives 1|4 = 5.
     */
    private int CT_SE = 1;
    private int CT_FA = 1 << 1;
    private int CT_CR0 = 1 << 2;
    private int CT_CR = 1 << 3;


    private int getLCType(LCMap61 lt) {
        int ctype = 0;
        if (lt.getTargetVol().isSEV()) {
            ctype = ctype | CT_SE;
        } else {
            ctype = ctype | CT_FA;
        }

        if (lt.getCopyRate() == 0) {
            ctype = ctype | CT_CR0;
        } else {
            ctype = ctype | CT_CR;
        }
        return ctype;
    }

    /**
     * Once types of several lcmaps are ORed together, this is true only if every lcmap had an SE
     * target. One fully allocated target sets CT_FA and makes it false.
     */
    private boolean isSELC(int ltype) {
        if ((ltype & CT_SE) != 0 && (ltype & CT_FA) == 0) {
            return true;
        }
        return false;
    }

    private boolean isContainSELC(int ltype) {
        if ((ltype & CT_SE) != 0) {
            return true;
        }
        return false;
    }


    /**
     * On ORed types, this is true only if every lcmap had copy rate 0.
     */
    private boolean isCR0LC(int ltype) {
        if ((ltype & CT_CR0) != 0 && (ltype & CT_CR) == 0) {
            return true;
        }
        return false;
    }

    /**
     * Any type produced by getLCType sets CT_SE or CT_FA, so this is false only for 0, meaning no
     * lcmap was counted.
     */
    private boolean isLCExists(int ltype) {
        if (((ltype & CT_SE) != 0) || ((ltype & CT_FA) != 0)) {
            return true;
        }
        return false;
    }


    /**
     * Returns the OR of getLCType over the lcmaps that depend on volume name, leaving out those
     * whose target is name itself. It returns 0 when either cache is empty, the volume is not
     * cached, the call fails, or no LCName argument comes back. The result of getSCS() is not
     * checked.
     */
    private int getCascadingType(String name, String snapshotID) {
        MCSVol61 v = null;

        int ctype = 0;
        getSCS();
        if (volumeMap == null || volumeMap.isEmpty()) {
            return 0;
        }

        if (localcopyMap == null || localcopyMap.isEmpty()) {
            return 0;
        }

        //map target vol
        v = volumeMap.get(name);
        if (v == null) {
            return 0;
        }

        try {
            Vector<CIMArgument> optional = new Vector<CIMArgument>();
            CIMArgument[] output = new CIMArgument[10];

            // volNum must be a decimal string. Integer.valueOf throws NumberFormatException
            // otherwise, and that exception is not caught here.
            optional.add(new CIMArgument("ID", CIMDataType.UINT32_T,
                    new UnsignedInteger32(Integer.valueOf(v.volNum).intValue()
                    )));

            UnsignedInteger32 result8 = (UnsignedInteger32)
                    newClient.invokeMethod
                            (copStorageConfigService,
                                    "ListRemoveVDiskDependentMaps",
                                    (CIMArgument[])
                                            optional.toArray(new CIMArgument[0]),
                                    output);
            if (result8 != null && result8.intValue() == 0) {
                for (CIMArgument result : output) {
                    if (result != null && result.getName().equals("LCName")) {
                        String[] lcNames = (String[]) result
                            .getValue();

                        //now, get the lcmap
                        for (int iLcm = 0;
                             iLcm < lcNames.length; iLcm++) {
                            String theName =
                                    lcNames[iLcm];
                            LCMap61 l =
                                    localcopyMap.get(theName);

                            if (!l
                                .getTargetVol().name.equalsIgnoreCase(
                                        name)) {
                                int type = getLCType(l);
                                ctype = ctype | type;
                            }
                        }
                        // Only the first LCName output argument is used.
                        return ctype;
                    }
                }
            }
        } catch (WBEMException e) {
            e.printStackTrace(log);
        }

        return 0;
    }

    /**
     * Returns {lcmap name, target volume name} pairs for the lcmaps that depend on volume name.
     * Lcmaps in state 7 or 8, lcmaps missing from localcopyMap, and lcmaps whose target is name
     * itself are skipped. Every failure path returns the vector built so far, which may be empty.
     */
    private Vector<String[]> getCascadingDisks(String name, String snapshotID) {
        Vector<String[]> result = new Vector<String[]>();
        try {
            getSCS();

            // The synchronized elements are re-read before the volume cache is checked. The volume
            // cache is only loaded when it is empty.
            getSynchronizedElements();

            if (volumeMap == null || volumeMap.isEmpty()) {
                volumeMap = getVolumeMap();
                if (volumeMap == null || volumeMap.isEmpty()) {
                    log.printDebug("No Volume cached");
                    return result;
                }
            }

            if (localcopyMap == null || localcopyMap.isEmpty()) {
                log.printDebug("No LCMAP cached");
                return result;
            }

            MCSVol61 v = volumeMap.get(name);
            if (v == null) {
                log.printDebug("Target Lun not found in the volume cache");
                return result;
            }

            Vector<CIMArgument> optional = new Vector<CIMArgument>();
            // Out-parameter buffer with room for two arguments.
            CIMArgument[] output = new CIMArgument[2];

            optional.add(new CIMArgument("ID", CIMDataType.UINT32_T,
                    new UnsignedInteger32(Integer.valueOf(v.volNum).intValue()
                    )));

            UnsignedInteger32 result8 = (UnsignedInteger32)
                    newClient.invokeMethod
                            (copStorageConfigService,
                                    "ListRemoveVDiskDependentMaps",
                                    (CIMArgument[])
                                            optional.toArray(new CIMArgument[0]),
                                    output);

            if (result8 != null && result8.intValue() == 0) {
                StringBuffer sb = new StringBuffer(name);

                // Only the first LCName output argument is processed. The dependency line is
                // logged starting with name.
                for (CIMArgument result2 : output) {
                    if (result2 != null && result2.getName().equals("LCName")) {
                        String[] lcNames = (String[]) result2
                            .getValue();

                        for (int iLcm = 0;
                             iLcm < lcNames.length; iLcm++) {
                            String theName =
                                    lcNames[iLcm];
                            LCMap61 l =
                                    localcopyMap.get(theName);

                            if (l != null && l.getState() != 7
                                    && l.getState() != 8) {
                                if (!l
                                    .getTargetVol().name.
                                            equalsIgnoreCase(name)) {
                                    sb.append
                                            ("->" + l
                                            .getTargetVol().name + "("
                                            + l.getName()
                                            + ",BC:"
                                            + l.getCopyRate()
                                            + ",CR:"
                                            + l.getCleanRate()
                                            + ", State:"
                                            + l.getState()
                                            + ", " +
                                            (l.getTargetVol()
                                                    .isSEV() ?
                                                    "SEV" : "FA") + ")");
                                    result.add(new String[]{
                                            l.getName(),
                                            l.getTargetVol().name});
                                }
                            } else {
                                log.printDebug(
                                        "warning: lcmap [" + theName +
                                        "] not found or in " +
                                                               "stopping status, ignore.");
                            }
                        }
                        break;
                    }
                }
                //log with source vol.
                log.printDebug(sb.toString());
                return result;
            } else {
                log.printDebug(
                        "Error: ListRemoveVDiskDependentMaps failed: " +
                                               result8.intValue());
                return result;
            }
        } catch (WBEMException e) {
            e.printStackTrace(log);
            return result;
        }
    }

    //resetRate raises the copy rate of the copying lcmaps to 100.
    private Vector<String> getDownStreamDisks(LCMap61 lcm,
                                              boolean resetRate) {
        log.printDebug("getDownStreamDisks " + resetRate);
        Vector<String> nameList = new Vector<String>();
        if (lcm == null) {
            return nameList;
        }

        try {
            CIMArgument[] optional = new CIMArgument[]
                    {
                            new CIMArgument("Mapping",
                            CIMDataType.getDataType
                                    (lcm.getCopLCMap()),
                            lcm.getCopLCMap()
                    )};
            // Out-parameter buffer. Only the first "Dependentnames" entry is used.
            CIMArgument[] output = new CIMArgument[10];

            UnsignedInteger32 result8 = (UnsignedInteger32)
                    newClient.invokeMethod
                            (copStorageConfigService,
                                    "GetDependentMappingNames",
                                    optional,
                                    output);

            if (result8 != null && result8.intValue() == 0) {
                String[] lcNames = null;

                for (int iLcm = 0; iLcm < output.length; iLcm++) {
                    CIMArgument result = output[iLcm];
                    if (result != null &&
                            result.getName().equals("Dependentnames")) {
                        lcNames = (String[]) result
                            .getValue();
                        break;
                    }
                }

                if (lcNames != null && lcNames.length != 0) {
                    if (lcm.getState() == 5) {
                        Vector<LCMap61> adjustRateList =
                                new Vector<LCMap61>();
                        // With resetRate, the rate is set to 100 on lcm and on each dependent that
                        // is in state 5. All of them are then polled below.
                        if (resetRate) {
                            setLCMapRate(lcm.getCopLCMap(), 100, -1);
                            adjustRateList.add(lcm);
                        }
                        StringBuffer sb = new StringBuffer();
                        sb.append(lcm.getTargetVol().name);

                        //now, get the lcmap
                        for (int iLcm = 0;
                             iLcm < lcNames.length; iLcm++) {
                            String theName =
                                    lcNames[iLcm];

                            LCMap61 l =
                                    localcopyMap.get(theName);

                            if (l != null && l.getState() != 7
                                    && l.getState() != 8) {
                                if (resetRate &&
                                        l.getState() == 5) {
                                    setLCMapRate(l.getCopLCMap(), 100, -1);
                                    adjustRateList.add(l);
                                }

                                sb.append
                                        ("->" + l.getTargetVol().name + "(" +
                                        l.getName() + ",BC:" + l.getCopyRate() +
                                        ",CR:" + l.getCleanRate() + ", State:" +
                                                           l.getState() + ", " +
                                                           (l.getTargetVol().isSEV() ? "SEV" : "FA") + ")");

                                nameList.add
                                        (theName + ";" + l.getTargetVol().name);
                            } else {
                                log.printDebug
                                        ("warning: lcmap [" +
                                        theName + "] not found or in " + "stopping status, ignore.");
                            }

                        }

                        //wait until each adjusted lcmap reports progress.
                        if (resetRate && adjustRateList.size() >= 1) {
                            for (int i = 0;
                                 i < adjustRateList.size(); i++) {
                                CIMInstance instance =
                                        newClient.getInstance
                                                (adjustRateList.get(i).
                                                        getCopLCMap(),
                                                        false, false, null);

                                // Polls each adjusted lcmap every 2 s until its Progress is at
                                // least 1. i-- repeats the same entry, and there is no retry
                                // limit. If the sleep throws, i-- is skipped and the loop moves on
                                // to the next lcmap.
                                int progress = getIntValue(instance, "Progress");
                                if (progress < 1) {
                                    try {
                                        Thread.sleep(2000);
                                        i--;//continue to check again.
                                    } catch (Exception e) {
                                        //ignore
                                    }
                                } else {
                                    log.printDebug
                                    (adjustRateList.get(i).getName()
                                            + " progress: " + progress);
                                }

                            }
                        }

                        log.printDebug(sb.toString());

                        return nameList;
                    }
                }
            }


        } catch (WBEMException e) {
            e.printStackTrace
                    (log);
        }

        return nameList;
    }
}
