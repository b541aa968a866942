import java.math.BigInteger;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import javax.cim.CIMArgument;
import javax.cim.CIMDataType;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.cim.UnsignedInteger16;
import javax.cim.UnsignedInteger32;
import javax.cim.UnsignedInteger64;
import javax.security.auth.Subject;
import javax.wbem.CloseableIterator;
import javax.wbem.WBEMException;
import javax.wbem.client.PasswordCredential;
import javax.wbem.client.UserPrincipal;
import javax.wbem.client.WBEMClient;
import javax.wbem.client.WBEMClientFactory;

/**
 * Thread wrapping one CIM-XML WBEMClient to the CIMOM in namespace root/inspur. setupConnection
 * must succeed before any method that uses newClient.
 */
public class MCSPegService extends Thread {
    
    private String DEFAULT_NAMESPACE = "root/inspur"; //$NON-NLS-1$
    
    private String cimomHost = null; 
    private int cimomPort; 
    private String username = null; 
    private String password = null;
    private int storageProtocol = 0;

    private String targetMCS = null;
    
    private VSSVDSLogger log;
    private CIMTimer cimTimer;
    
    private WBEMClient newClient = null;
    
    private String mcsModel = "2145"; //$NON-NLS-1$
    
    /**
     * Maps a storage hardware ID to the initiator port ID passed to hidePaths and exposePaths.
     * maskLun clears it on exit.
     */
    private Map shidCopSIDMap = null;
    private Map lunclusterMap = null;
    private Map<String, String> clusterVersionMap = null;
    
    /**
     * Return storage hardware id, such as host & wwpn info
     * @return vector of MCSVol61 entries, one per storage hardware id
     */
    private Vector getStorageHardwareID() {
        
        log.printDebug("Entered getStorageHardwareID()"); //$NON-NLS-1$
        
        Vector storageHardwareIDs = new Vector();
        
        try {
            CIMInstance co = null;
            cimTimer.start();
            
            CloseableIterator enumhw = newClient.enumerateInstances(new CIMObjectPath(
                "InspurMCS_StorageHardwareID", DEFAULT_NAMESPACE), false, false, //$NON-NLS-1$
                false, new String[] { "ElementName", "PortWWN", "State",
                "StorageID", "iSCSIName"});
            cimTimer.finish("InspurMCS_StorageHardwareID");
            
            while (enumhw.hasNext()) {
                co = (CIMInstance) enumhw.next(); 
                
                String elementName = co.getProperty("ElementName").getValue().toString(); //$NON-NLS-1$
                // StorageID is split on ':'. The first part becomes system and the second becomes
                // host, so the value needs at least one ':'.
                String[] sids = co.getProperty("StorageID").getValue().toString().split(":"); //$NON-NLS-1$
                Vector iscsiIDArrays = new Vector();
                Vector stateArrays = new Vector();
                
            	// An instance with no State property is skipped as a whole and never added to the
            	// result.
            	if(co.getProperty("State") == null){
            		continue;
            	}else{
                    String[] stateArray = (String[]) co.getProperty("State").getValue(); //$NON-NLS-1$
                    for (int i = 0; i < stateArray.length; i++){
                        stateArrays.add(stateArray[i]);
                    }
            	}    
                
            	// An instance with no iSCSIName property is skipped as a whole and never added to
            	// the result, even when it has PortWWN values.
            	if(co.getProperty("iSCSIName") == null){
            		continue;
            	}else{
                    String[] iscsiIDArray = (String[]) co.getProperty("iSCSIName").getValue(); //$NON-NLS-1$
                    for (int i = 0; i < iscsiIDArray.length; i++){
                        iscsiIDArrays.add(iscsiIDArray[i]);
                    }
            	}
            	
                StringBuffer iscsiName = new StringBuffer();
                if(iscsiIDArrays != null){
                    for (int i = 0; i < iscsiIDArrays.size(); i++){
                        iscsiName.append(iscsiIDArrays.get(i).toString() + " ");//$NON-NLS-1$
                    }
                }
                
                String[] wwpnArray = (String[]) co.getProperty("PortWWN").getValue(); //$NON-NLS-1$
                Vector wwpnList = new Vector();
                for (int i = 0; i < wwpnArray.length; i++){
                    wwpnList.add(wwpnArray[i]);
                }
                
                StringBuffer strBufTmp = new StringBuffer();
                for (int i = 0; i < wwpnList.size(); i++){
                    strBufTmp.append(wwpnList.get(i).toString() + " "); //$NON-NLS-1$
                }
                
                StringBuffer state = new StringBuffer();
                if (stateArrays != null){
                    for (int i = 0; i < stateArrays.size(); i++){
                        state.append(stateArrays.get(i).toString() + " ");//$NON-NLS-1$
                    }
                }
                
                MCSVol61 storageHardwareID = new MCSVol61();
                storageHardwareID.hostName = elementName;
                storageHardwareID.system = sids[0];
                storageHardwareID.host = sids[1];
                storageHardwareID.cap = state.toString();
                if (iscsiIDArrays.size() > 0 && wwpnList.size() > 0){
                    storageHardwareID.wwpn = strBufTmp.append(iscsiName.toString() + " ").toString();//$NON-NLS-1$
                } else if(wwpnList.size() > 0 && iscsiIDArrays.size() < 1){
                    storageHardwareID.wwpn = strBufTmp.toString();
                } else if(wwpnList.size() < 1 && iscsiIDArrays.size() > 0){
                    storageHardwareID.wwpn = iscsiName.toString();
                }
                storageHardwareIDs.add(storageHardwareID);
            }
        } catch (WBEMException e) {
            // A failed enumeration is only logged. The vector is returned with whatever was
            // collected so far, possibly empty, and never null.
            e.printStackTrace(log);
        }
        
        log.printDebug("Exit getStorageHardwareID()"); //$NON-NLS-1$
        
        return storageHardwareIDs;
    }
    
    /**
     * Assigns the volume to the given WWPNs / iSCSI initiators, hiding it from the ones no longer listed.
     * Returns the attached and detached WWPNs, or null on failure.
     */
    public String[] maskLun(String storageName, String id, String attachTo, String detachFrom) {

        log.printDebug("Enter maskLun()"); //$NON-NLS-1$
        log.printDebug("Subsystem : [" + storageName + "]"); //$NON-NLS-1$ //$NON-NLS-2$
        log.printDebug("Device ID : [" + id + "]"); //$NON-NLS-1$ //$NON-NLS-2$
        log.printDebug("Atach To  : [" + attachTo + "]"); //$NON-NLS-1$ //$NON-NLS-2$
        
        // Any nonzero result means the volume check failed. null is returned before any mapping
        // data is gathered.
        if (checkVolumeExistence(id) != 0) {
            return null;
        }
        
        try {
            //calculate current configuration
            Map lunSHIDMAP = getLunSHIDMap(storageName);
            Map lunUIDMAP = getLunUIDMap(1);
            
            Map shidWWPNMap = getSHIDWWPNMap(storageName);
            Map lunWWNMap = getLunWWNMap(shidWWPNMap, lunSHIDMAP, storageName);
            
            // The device ID must resolve to an mdisk ID through the UID map. Otherwise nothing is
            // changed and null is returned.
            String mdiskid = (String) lunUIDMAP.get(id);
            if (mdiskid == null) {
                log.printDebug("Error: "+id+" not defined on server"); //$NON-NLS-1$ //$NON-NLS-2$
                return null;
            }
            
            //SHID  OLD
            Set<String> oldSHIDset = new HashSet<String>();
            Object list = lunSHIDMAP.get(mdiskid);
            if (list != null) {
                oldSHIDset.addAll((List) list);
            }
            
            //WWPN  OLD
            Set<String> oldWWPNset = new HashSet<String>();
            String old_wwpn = (String) lunWWNMap.get(mdiskid);
            // The current WWPNs of the volume arrive as one semicolon-separated string. A null or
            // blank value means the volume has no current mapping.
            if (old_wwpn != null && !old_wwpn.trim().equals("")) { //$NON-NLS-1$
                String[] previous = old_wwpn.split(";"); //$NON-NLS-1$
                for (int i = 0; i < previous.length; i++) {
                    oldWWPNset.add(previous[i]);
                }
            }
            
            //SHID NEW
            int temp_length = 0;
            Set<String> matchedSIDset = new HashSet<String>();
            if (attachTo != null && !attachTo.trim().equals("")) { //$NON-NLS-1$
            
                //Get Desired SHID
                String[] currentWWPN = attachTo.split("[,;]"); //$NON-NLS-1$
                temp_length = currentWWPN.length;
                
                for (int i = 0; i < currentWWPN.length; i++) {
                
                    // Entries that are neither 16 characters long nor an iSCSI initiator are
                    // dropped without the warning below.
                    if (currentWWPN[i] == null || ((currentWWPN[i].length() != 16) && !isIscsiInitiator(currentWWPN[i]))) {
                        continue;
                    }
                    
                    //Validate WWPN
                    boolean matched = false;
                    Iterator iter = shidWWPNMap.entrySet().iterator();
                    while (iter.hasNext()) {
                        Map.Entry entry = (Map.Entry) iter.next();
                        String wwn = (String) entry.getValue();
                        // This is a case-insensitive substring test against the SHID's
                        // semicolon-joined WWN list. One input entry can therefore match several
                        // SHIDs, and every one of them is added.
                        if (wwn.toUpperCase().indexOf(currentWWPN[i].toUpperCase()) < 0) {
                            continue;
                        }
                        matchedSIDset.add((String) entry.getKey());
                        matched = true;
                    }
                    if (!matched) {
                        log.printDebug("Warning: WWPN [" + currentWWPN[i] + "] not defined on storage, ignored."); //$NON-NLS-1$ //$NON-NLS-2$
                    }
                }
            }
            // temp_length counts every split entry, including the ones skipped above. If some
            // input was given but nothing matched, no path is changed and null is returned. An
            // empty or null attachTo leaves matchedSIDset empty, so every current SHID is hidden.
            if (temp_length > 0 && matchedSIDset.size() == 0) {
                log.printDebug("Error: none of input wwpns is valid!"); //$NON-NLS-1$
                return null;
            }
        
            Set<String> newWWPNset = new HashSet<String>();
            // The attached list takes every WWPN of each matched SHID, not just the ones asked
            // for. For example, attachTo "A" matching a SHID whose WWNs are "A;B" gives attached
            // "A;B".
            for (Iterator iterator = matchedSIDset.iterator(); iterator.hasNext();) {
                String sid = (String) iterator.next();
                String wwns = (String) shidWWPNMap.get(sid);
                String current[] = wwns.split(";"); //$NON-NLS-1$
                for (int i = 0; i < current.length; i++) {
                    newWWPNset.add(current[i]);
                }
            }
            
            // return value calculation
            String attached = "";
            for (Iterator iterator = newWWPNset.iterator(); iterator.hasNext();) {
                String wwpn = (String) iterator.next();
                if (attached != null && !attached.equals("")) { //$NON-NLS-1$
                    attached = attached + ";" + wwpn; //$NON-NLS-1$
                } else {
                    attached = wwpn;
                }
            }
            // Detached holds the WWPNs that were mapped before but are not in the new set, that is
            // old minus new.
            String detached = "";
            for (Iterator iterator = oldWWPNset.iterator(); iterator.hasNext();) {
                String wwpn = (String) iterator.next();
                if (!newWWPNset.contains(wwpn)) {
                    if (detached != null && !detached.equals("")) { //$NON-NLS-1$
                        detached = detached + ";" + wwpn; //$NON-NLS-1$
                    } else {
                        detached = wwpn;
                    }
                }
            }
            
            // When the requested SHIDs match the current ones, no CIM method is called and
            // detached is returned empty.
            if (oldSHIDset.equals(matchedSIDset)) {
                log.printDebug("Info: shids are the same, no attach or detach action performed"); //$NON-NLS-1$
                return new String[] { attached, "" }; //$NON-NLS-1$
            }
            
            //Real detach: old SHIDs no longer requested
            Set<String> InitiatorID2Hide = new HashSet<String>();
            // Old SHIDs that are requested again stay mapped and need no call. The rest are hidden
            // through the initiator port ID that shidCopSIDMap holds for them.
            for (Iterator iterator = oldSHIDset.iterator(); iterator.hasNext();) {
                String shid = (String) iterator.next();
                if (matchedSIDset.contains(shid)) {
                    matchedSIDset.remove(shid);
                } else {
                    // The loop above has just removed every SHID that was already mapped, so
                    // matchedSIDset now holds only SHIDs to add. Keep it before this loop, or
                    // mapped hosts would be exposed again.
                    InitiatorID2Hide.add((String) shidCopSIDMap.get(shid));
                }
            }
            //Real attach
            Set<String> InitiatorID2Expose = new HashSet<String>();
            for (Iterator iterator = matchedSIDset.iterator(); iterator.hasNext();) {
                String shid = (String) iterator.next();
                InitiatorID2Expose.add((String) shidCopSIDMap.get(shid));
            }
            //Calculate the server Name
            String host = storageName.substring(0, storageName.indexOf(':'));
            CIMProperty cimProps[] = {
                new CIMProperty("CreationClassName", CIMDataType.STRING_T, "InspurMCS_ControllerConfigurationService"), //$NON-NLS-1$ //$NON-NLS-2$
                new CIMProperty("Name", CIMDataType.STRING_T, host), //$NON-NLS-1$
                new CIMProperty("SystemCreationClassName", CIMDataType.STRING_T, "InspurMCS_Cluster"), //$NON-NLS-1$ //$NON-NLS-2$
                new CIMProperty("SystemName", CIMDataType.STRING_T, "InspurMCS_ControllerConfigurationService") //$NON-NLS-1$ //$NON-NLS-2$
            };
            CIMObjectPath op = new CIMObjectPath("InspurMCS_ControllerConfigurationService", DEFAULT_NAMESPACE, cimProps); //$NON-NLS-1$
            UnsignedInteger16 uint16a[] = { new UnsignedInteger16(2) };
            // Hiding runs before exposing. If hidePaths fails, nothing is exposed. If hidePaths
            // succeeds and exposePaths then fails, the volume stays detached from the old hosts
            // and null is still returned.
            if (InitiatorID2Hide.size() > 0) {
                String hideinitiatorids[] = new String[InitiatorID2Hide.size()];
                InitiatorID2Hide.toArray(hideinitiatorids);
                log.printDebug("InitiatorPortIDs:" + InitiatorID2Hide.toString());//$NON-NLS-1$
                CIMArgument inarguments[] = {
                    new CIMArgument("DeviceAccesses", CIMDataType.UINT16_ARRAY_T, uint16a), //$NON-NLS-1$
                    new CIMArgument("LUNames", CIMDataType.STRING_ARRAY_T, new String[] { id }), //$NON-NLS-1$
                    new CIMArgument("InitiatorPortIDs", CIMDataType.STRING_ARRAY_T, hideinitiatorids)//$NON-NLS-1$
                };
                // Ten empty slots receive the method's output arguments.
                CIMArgument outArguments[] = new CIMArgument[10];
                cimTimer.start();
                UnsignedInteger32 _result = (UnsignedInteger32) newClient.invokeMethod(op, "hidePaths", inarguments, outArguments); //$NON-NLS-1$
                cimTimer.finish("hidePaths"); //$NON-NLS-1$
                int result = _result.intValue();
                if (result != 0) {
                    log.printDebug("hidePaths() failed: " + result); //$NON-NLS-1$
                    return null;
                } else {
                    log.printDebug("Vdisk is detached successfully."); //$NON-NLS-1$
                }
            } else if (attachTo == null) {
                log.printDebug("No changes to be made because it already unassigned."); //$NON-NLS-1$
            }
            
            if (InitiatorID2Expose.size() > 0) {
                Vector views = new Vector();
                Vector hostIDs = new Vector();
                // exposePaths is always called with Force set to true.
                final boolean bForce = true;
                String mapinitiatorids[] = new String[InitiatorID2Expose.size()];
                InitiatorID2Expose.toArray(mapinitiatorids);
                log.printDebug("InitiatorPortIDs:" + InitiatorID2Expose.toString());//$NON-NLS-1$
                CIMArgument inArguments[] = {
                    new CIMArgument("Force", CIMDataType.BOOLEAN_T, (Object)(new Boolean(bForce))), //$NON-NLS-1$
                    new CIMArgument("DeviceAccesses", CIMDataType.UINT16_ARRAY_T, uint16a), //$NON-NLS-1$
                    new CIMArgument("LUNames", CIMDataType.STRING_ARRAY_T, new String[] { id }), //$NON-NLS-1$
                    new CIMArgument("InitiatorPortIDs", CIMDataType.STRING_ARRAY_T, mapinitiatorids)//$NON-NLS-1$
                };
                CIMArgument outArguments[] = new CIMArgument[10];
                cimTimer.start();
                UnsignedInteger32 _result = (UnsignedInteger32) newClient.invokeMethod(op, "exposePaths", inArguments, outArguments); //$NON-NLS-1$
                cimTimer.finish("exposePaths"); //$NON-NLS-1$
                int result = _result.intValue();
                if (result != 0) {
                    log.printDebug("exposePaths() failed: " + result); //$NON-NLS-1$
                    return null;
                } else {
                    log.printDebug("Vdisk is attached successfully."); //$NON-NLS-1$
                }
            }
            log.printDebug("Real Assignment:"); //$NON-NLS-1$
            log.printDebug("AttachTo  : " + attached); //$NON-NLS-1$
            log.printDebug("DetachFrom: " + detached); //$NON-NLS-1$
            log.printDebug("Exit maskLun()"); //$NON-NLS-1$
            // Both lists are upper-cased here. The unchanged-SHID return above hands back attached
            // as it was built.
            return new String[] { attached.toUpperCase(), detached.toUpperCase() };
            
        } catch (WBEMException e) {
            if (e.getMessage().indexOf("NullPointerException") != -1) { //$NON-NLS-1$
                log.printDebug("CIM_ERR_FAILED: Masking volume is null."); //$NON-NLS-1$
            } else {
                log.printDebug("CIM_ERR_FAILED: The CIMOM may not be functioning correctly."); //$NON-NLS-1$
            }

            e.printStackTrace(log);
        } catch (Exception e) {
            log.printDebug("An exception occurred while masking vdisk."); //$NON-NLS-1$
            e.printStackTrace(log);
        } finally {
            // These maps are cleared on every exit from the try block, so each call starts from
            // fresh lookups. The early return on a missing volume happens before the try and
            // leaves them untouched.
            lunclusterMap.clear();
            shidCopSIDMap.clear();
        }
        
        log.printDebug("Exit maskLun()"); //$NON-NLS-1$
        
        return null;
    }
    
    public void setStorageProtocol(int protocol){
        this.storageProtocol = protocol;
    }
    
    public void setTimeout(int timeout) {
        // This needs newClient from setupConnection. The timeout is passed as a decimal string.
        newClient.setProperty("javax.wbem.client.timeout",Integer.valueOf(timeout).toString());
    }
    
    public void closeConnection(){
        newClient.close();
        // After closing, newClient is null, and setupConnection must run again before any further
        // CIM call.
        newClient = null;
        log.printDebug("MCSPegService connection is closed.");
    }
    
    public void setupConnection(){
    
        log.printDebug("Entered setupConnection");
        
        try {
            // The client is assigned before initialize. If initialize throws, newClient stays set
            // but the failure is only logged.
            newClient = (WBEMClient) WBEMClientFactory.getClient("CIM-XML"); //$NON-NLS-1$
            
            //1.WBEM interfaces require specifying a URL
            URL url = new URL(cimomHost);
            
            //2.The URL parts are used to construct a ObjectPath object
            CIMObjectPath wbemPath = new CIMObjectPath(url.getProtocol(), url.getHost(),String.valueOf(cimomPort), null, null, null);
            
            //3.The credentials are captured
            Subject subject = new Subject();
            subject.getPrincipals().add(new UserPrincipal(username));
            subject.getPrivateCredentials().add(new PasswordCredential(password));
            
            //4.The client connection is initialized.
            newClient.initialize(wbemPath, subject, new Locale[] { Locale.US });
            log.printDebug("Initialization successful."); //$NON-NLS-1$
            
        } catch (WBEMException e) {
            log.printDebug("Connect to CIMOM failed: Exception occured - returning null ");//$NON-NLS-1$
            e.printStackTrace(log);
        } catch (Exception e) {
            log.printDebug("Failed to connect to CIMOM");//$NON-NLS-1$
            e.printStackTrace(log);
        }
        
        log.printDebug("Exit setupConnection"); //$NON-NLS-1$
    }
    
    private void cacheClusterVersion(){
        if (clusterVersionMap == null) {
            clusterVersionMap = new HashMap<String, String>();
        } 
        
        clusterVersionMap.clear();
        
        try {
            CIMInstance co = null;
            
            cimTimer.start();
            CloseableIterator enm = newClient.enumerateInstances(new CIMObjectPath(
                    "InspurMCS_Cluster", DEFAULT_NAMESPACE), false, false, false, //$NON-NLS-1$
                    new String[] { "Name", "ElementName", "CodeLevel" });
            cimTimer.finish("InspurMCS_Cluster");
            
            while (enm.hasNext()) {
                co = (CIMInstance) enm.next();

                // The cluster key is Name up to the first ':'.
                String clusterName =  MCSPegService.getStringValue(co, "Name").split(":")[0];
                
                String clusterElementName = MCSPegService.getStringValue(co, "ElementName");
                String clusterVersion = MCSPegService.getStringValue(co, "CodeLevel");
                
                if(clusterElementName!=null && clusterVersion!=null){
                    // Each entry reads "(ElementName) code level:CodeLevel". For example,
                    // ElementName "c1" with CodeLevel "7.8" gives "(c1) code level:7.8". Clusters
                    // missing either value are left out.
                    clusterVersionMap.put(clusterName, "(" + clusterElementName + ")" + " code level:" + clusterVersion);
                    log.printDebug(clusterName + "(" + clusterElementName + ")" + " code level:" + clusterVersion);
                }
                
                // targetMCS ends up as the last enumerated cluster whose name has no '.'. If no
                // such cluster exists, it keeps its previous value.
                if(!clusterName.contains(".")){
                    targetMCS = clusterName.split(":")[0];
                }
            }
            
            cimTimer.start();
            CloseableIterator enm2 = newClient.enumerateInstances(new CIMObjectPath(
                    "InspurMCS_Chassis", DEFAULT_NAMESPACE), false, false, false,//$NON-NLS-1$
                    new String[] { "Model", "Version" });//$NON-NLS-1$ //$NON-NLS-2$
            cimTimer.finish("InspurMCS_Chassis");

            // Only the first chassis instance is read. A missing Model sets mcsModel to null.
            if(enm2.hasNext()){
                CIMInstance object = (CIMInstance) enm2.next();
                mcsModel = MCSPegService.getStringValue(object, "Model");
                String version = MCSPegService.getStringValue(object, "Version");
                log.printDebug("MCS Model: "+mcsModel);
            }
            
        } catch (WBEMException e){
            e.printStackTrace(log);
        }
    }
    
    
    
    /**
     * Refreshes clusterVersionMap, targetMCS and mcsModel the same way as cacheClusterVersion. It
     * returns the CodeLevel of the last cluster enumerated, "" when there is none or on failure,
     * and null if that cluster has no CodeLevel.
     */
    public String getStorageVersion(){
        
        if (clusterVersionMap == null) {
            clusterVersionMap = new HashMap<String, String>();
        } 
        
        clusterVersionMap.clear();
        String version = "";
        
        try {
            CIMInstance co = null;
            
            cimTimer.start();
            CloseableIterator enm = newClient.enumerateInstances(new CIMObjectPath(
                    "InspurMCS_Cluster", DEFAULT_NAMESPACE), false, false, false, //$NON-NLS-1$
                    new String[] { "Name", "ElementName", "CodeLevel" });
            cimTimer.finish("InspurMCS_Cluster");
            
            while (enm.hasNext()) {
                co = (CIMInstance) enm.next();

                String clusterName =  MCSPegService.getStringValue(co, "Name").split(":")[0];
                
                String clusterElementName = MCSPegService.getStringValue(co, "ElementName");
                version = MCSPegService.getStringValue(co, "CodeLevel");
                
                if(clusterElementName!=null && version!=null){
                    clusterVersionMap.put(clusterName, "(" + clusterElementName + ")" + " code level:" + version);
                    log.printDebug(clusterName + "(" + clusterElementName + ")" + " code level:" + version);
                }
                
                if(!clusterName.contains(".")){
                    targetMCS = clusterName.split(":")[0];
                }
            }
            
            cimTimer.start();
            CloseableIterator enm2 = newClient.enumerateInstances(new CIMObjectPath(
                    "InspurMCS_Chassis", DEFAULT_NAMESPACE), false, false, false,//$NON-NLS-1$
                    new String[] { "Model", "Version" });//$NON-NLS-1$ //$NON-NLS-2$
            cimTimer.finish("InspurMCS_Chassis");

            if(enm2.hasNext()){
                CIMInstance object = (CIMInstance) enm2.next();
                mcsModel = MCSPegService.getStringValue(object, "Model");
                String MCSVersion = MCSPegService.getStringValue(object, "Version");
                log.printDebug("MCS Model: "+mcsModel);
            }
            
        } catch (WBEMException e){
            e.printStackTrace(log);
        }
        
        return version;
    }
    
    
    /**
     * Returns false when the property or its value is missing. A non-Boolean value throws
     * ClassCastException.
     */
    public static boolean getBooleanValue(CIMInstance anInstance, String propertyName) {
        CIMProperty aProp = anInstance.getProperty(propertyName);
        boolean rval = false;
        if (aProp != null) {
            Object cimValue = aProp.getValue();
            if (cimValue != null) {
                Boolean fr_value = (Boolean) cimValue;
                rval = (fr_value).booleanValue();
            }
        }
        return rval;
    }
    
    public static String getStringValue(CIMInstance anInstance, String propertyName) {
        return MCSPegService.getStringValue(anInstance, propertyName, null);
    }
    
    public static String getStringValue(CIMObjectPath objPath, String keyName) {
        return MCSPegService.getStringValue(objPath, keyName, null);
    }
    
    public static String getStringValue(CIMInstance anInstance, String propertyName, String defaultValue) {
        CIMProperty aProp = anInstance.getProperty(propertyName);
        return MCSPegService.getStringValue(aProp, defaultValue);
    }
    
    public static String getStringValue(CIMObjectPath objPath, String keyName, String defaultValue) {
        CIMProperty aProp = objPath.getKey(keyName);
        return MCSPegService.getStringValue(aProp, defaultValue);
    }
    
    /**
     * Returns defaultValue when the property or its value is missing. A value that is not a String
     * throws ClassCastException.
     */
    public static String getStringValue(CIMProperty aProp, String defaultValue) {
        String rval = defaultValue;
        if (aProp != null) {
            Object cimValue = aProp.getValue();
            if (cimValue != null) {
                rval = (String) cimValue;
            }
        }
        return rval;
    }
    
    public static String getValueAsString(CIMInstance anInstance, String propertyName) {
        return MCSPegService.getValueAsString(anInstance.getProperty(propertyName));
    }
    
    /**
     * Returns "" for a missing property or value. For an array, it returns only the first element,
     * upper-cased, or "-1" when the array is empty.
     */
    public static String getValueAsString(CIMProperty aProp) {
        String strVal = "";
        if(aProp ==null){
            return strVal;
        }
        Object cimValue= aProp.getValue();
        
        if(cimValue ==null){
            strVal="";
            return strVal;
        }
        
        if ((aProp.getDataType()).isArray()) {
            Object cimArray[] = (Object[])aProp.getValue();
            if (cimArray.length > 0) {
                strVal = cimArray[0].toString().toUpperCase();
            } else {
                strVal = "-1"; //$NON-NLS-1$
            }
        } else {
            strVal = cimValue.toString().toUpperCase();
        }
        
        return strVal;
    }
    
    public static List getListValue(CIMInstance anInstance, String propertyName) {
        
        return MCSPegService.getListValue(anInstance.getProperty(propertyName));
    }
    
    /**
     * aProp must not be null. An array value must be a String array. A scalar value becomes a
     * one-element list, which may hold null.
     */
    public static List<?> getListValue(CIMProperty aProp) {
        List aList = new ArrayList();
        Object cimValue= aProp.getValue();
        if ((aProp.getDataType()).isArray()) {
            String cimArray[] = (String[])aProp.getValue();
            for (int i = 0; i < cimArray.length; i++) {
                aList.add(cimArray[i]);
            }
        } else {
            aList.add(cimValue);
        }
        return aList;
    }
    
    public static int getIntValue(CIMInstance anInstance, String propertyName) {
        return MCSPegService.getIntValue(anInstance, propertyName, -1);
    }
    
    /**
     * Only uint16 and uint32 values are read. Any other type, such as uint64 or a signed integer,
     * yields defaultValue, which is -1 in the two-argument form.
     */
    public static int getIntValue(CIMInstance anInstance, String propertyName, int defaultValue) {
        CIMProperty aProp = anInstance.getProperty(propertyName);
        int rval = defaultValue;
        if (aProp != null) {
            Object cimValue = aProp.getValue();
            if (cimValue != null) {
                if (cimValue instanceof UnsignedInteger16) {                    
                    rval = ((UnsignedInteger16) cimValue).intValue();
                }
                if (cimValue instanceof UnsignedInteger32) {                                        
                    rval = ((UnsignedInteger32) cimValue).intValue();
                }
            }
        }
        return rval;
    }
    
    public static int getIntValue(CIMProperty aProp) {
        return MCSPegService.getIntValue(aProp, 0);
    }
    
    /**
     * Same rule as above: only uint16 and uint32 values are read, otherwise defaultValue, which is
     * 0 in the one-argument form.
     */
    public static int getIntValue(CIMProperty aProp, int defaultValue) {
        int rval = defaultValue;
        if (aProp != null) {
            Object cimValue = aProp.getValue();
            if (cimValue != null) {
                if (cimValue instanceof UnsignedInteger16) {                    
                    rval = ((UnsignedInteger16) cimValue).intValue();
                } else if (cimValue instanceof UnsignedInteger32) {                                                            
                    rval = ((UnsignedInteger32)cimValue).intValue();
                }
            }
        }
        return rval;
    }
    
    public static int getIntValue(Object numberObject) {
        return MCSPegService.getIntValue(numberObject, 0);
    }
    
    public static int getIntValue(Object numberObject, int defaultValue){
        int rval = defaultValue;
        if (numberObject != null){
            if (numberObject instanceof UnsignedInteger32){
                rval = ((UnsignedInteger32) numberObject).intValue();
            } else if (numberObject instanceof UnsignedInteger16){                
                rval = ((UnsignedInteger16) numberObject).intValue();
            }
        }
        return rval;
    }
    
    public static long getLongValue(CIMInstance anInstance, String propertyName) {
        return MCSPegService.getLongValue(anInstance, propertyName, -1L);
    }
    
    public static long getLongValue(CIMInstance anInstance, String propertyName, long defaultValue) {
        CIMProperty aProp = anInstance.getProperty(propertyName);
        long rval = defaultValue;
        if (aProp != null) {
            Object cimValue = aProp.getValue();
            if (cimValue != null) {
                if (cimValue instanceof UnsignedInteger16) {                  
                    rval = ((UnsignedInteger16) cimValue).intValue();
                }
                if (cimValue instanceof UnsignedInteger32) {                                    
                    rval = ((UnsignedInteger32) cimValue).intValue();
                }
            }
        }
        return rval;
    }
    
    public static long getLongValue(CIMProperty aProp) {
        return MCSPegService.getLongValue(aProp, 0L);
    }
    
    public static long getLongValue(CIMProperty aProp, long defaultValue) {
        long rval = defaultValue;
        if (aProp != null) {
            Object cimValue = aProp.getValue();
            if (cimValue != null) {
                if (cimValue instanceof UnsignedInteger16) {                    
                    rval = ((UnsignedInteger16) cimValue).intValue();
                } else if (cimValue instanceof UnsignedInteger32) {                                                            
                    rval = ((UnsignedInteger32)cimValue).intValue();
                }
            }
        }
        return rval;
    }
    
    public static long getLongValue(Object numberObject) {
        return MCSPegService.getIntValue(numberObject, 0);
    }
    
    public static long getLongValue(Object numberObject, long defaultValue){
        long rval = defaultValue;
        if (numberObject != null){
            if (numberObject instanceof UnsignedInteger32){
                rval = ((UnsignedInteger32) numberObject).intValue();
            } else if (numberObject instanceof UnsignedInteger16){                
                rval = ((UnsignedInteger16) numberObject).intValue();
            }
        }
        return rval;
    }
    
    /**
     * Also reads uint64 through BigInteger, so values wider than a long are kept. Missing or other
     * types give defaultValue.
     */
    public static BigInteger getBigIntValue(CIMInstance anInstance, String propertyName, int defaultValue) {
        CIMProperty aProp = anInstance.getProperty(propertyName);
        BigInteger rval = BigInteger.valueOf(defaultValue);
        
        if (aProp != null) {
            Object cimValue = aProp.getValue();
            if (cimValue != null) {
                if (cimValue instanceof UnsignedInteger16) {                    
                    rval = BigInteger.valueOf(((UnsignedInteger16) cimValue).intValue());
                } else if (cimValue instanceof UnsignedInteger32) {                                     
                    rval = BigInteger.valueOf(((UnsignedInteger32) cimValue).intValue());
                } else if (cimValue instanceof UnsignedInteger64) {                                     
                    rval = ((UnsignedInteger64) cimValue).bigIntegerValue();
                }
            }
        }
        
        return rval;
    }
}
