import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;
import javax.cim.CIMDataType;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.wbem.CloseableIterator;
import javax.wbem.WBEMException;
import javax.wbem.client.WBEMClient;

/**
 * Reads storage objects from the CIM server in DEFAULT_NAMESPACE through newClient. Most listings
 * come back as flat String arrays of name/value pairs, with "=======" after each instance.
 */
public class MCSPegService extends Thread 
{
    private String DEFAULT_NAMESPACE = "root/inspur";
    private String targetMCS = null;
    private VSSVDSLogger log = null;
    private CIMTimer cimTimer = null;
    private WBEMClient newClient = null;
    private String mcsModel="2145";
	
    //取得iSCSI门户列表
    public String[] getIscsiPortals() {
        // If this lookup fails, it yields an empty map. The portals are still listed, and only the
        // SystemName values become null.
        Map portToIOGrp = getIOGroupMap();
        Map iscsiNameToNode = null;
        // This local timer shadows the cimTimer field, so the timings for this method are kept
        // separate.
        CIMTimer cimTimer = new CIMTimer(log);
        CloseableIterator cci_Iscsi = null;
        String className = "InspurMCS_IPProtocolEndpoint";
       
        CIMObjectPath cimPath_Iscsi = new CIMObjectPath(className, DEFAULT_NAMESPACE);
        try {
            iscsiNameToNode = new HashMap();
            Map nodeNameToID = new HashMap();
            CIMObjectPath nodePath = new CIMObjectPath("InspurMCS_Node", DEFAULT_NAMESPACE);
            String[] properties = {"Name", "iSCSIName",
            					   "Caption", "ElementName"};
            cimTimer.start();
            CloseableIterator cci = newClient.enumerateInstances(nodePath,
                    false, false, false, properties);
            cimTimer.finish("InspurMCS_Node");
            while(cci.hasNext()) {
            	CIMInstance ci = (CIMInstance)cci.next();
                // Keyed by both Name and ElementName, so the later lookups work with either
                // identifier for a node.
                iscsiNameToNode.put(getValueAsString(ci, "Name"), getValueAsString(ci, "iSCSIName"));
                iscsiNameToNode.put(getValueAsString(ci, "ElementName"), getValueAsString(ci, "iSCSIName"));
                nodeNameToID.put(getValueAsString(ci, "ElementName"), getValueAsString(ci, "Name"));
            }
            
            Vector elements = new Vector();
            cimTimer.start();
            properties = new String[] {"Name", 
            						   "IPv4Address",
            						   "IPv4GatewayAddress",
            		                   "IPv4SubnetMask", 
            		                   "IPv6Address",
            		                   "IPv6GatewayAddress",
            		                   "IPv6Prefix",
            		                   "SystemName",
            		                   "MAC", 
            		                   "State", 
            		                   "ElementName",
            		                   "SystemCreationClassName"};
            cci_Iscsi = newClient.enumerateInstances(cimPath_Iscsi,
                    false, false, false, properties);
            cimTimer.finish(className);
            
            while(cci_Iscsi.hasNext()) {
                CIMInstance ci = (CIMInstance)cci_Iscsi.next();
                String v4_address = getStringValue(ci, "IPv4Address");
                String v6_address = getStringValue(ci, "IPv6Address");
                String sysClassName=getStringValue(ci, "SystemCreationClassName");
                String elementName = getValueAsString(ci, "ElementName");
            	boolean isClusterIP = false;
               
                // Only endpoints whose SystemCreationClassName is InspurMCS_Cluster are treated as
                // cluster IPs. Node endpoints and any other class take the node branch.
                if(!sysClassName.equalsIgnoreCase("InspurMCS_Node") && sysClassName.equalsIgnoreCase("InspurMCS_Cluster")) {
                    isClusterIP = true;
                }
                // Endpoints with neither an IPv4 nor an IPv6 address are dropped completely,
                // without even a separator.
                if((v4_address == null || v4_address.trim().equals(""))
                    && (v6_address == null || v6_address.trim().equals("")))
                	continue;
                CIMProperty[] elements_Iscsi = ci.getProperties();
                String value = null;
                for(int i = 0; i < elements_Iscsi.length; i++) {
                	CIMProperty elm = elements_Iscsi[i];
                    value = getValueAsString(elm);                 
                    
                    if(isClusterIP) {
                    	// For a cluster IP, ElementName holds the node's element name. NodeName is
                    	// therefore reported as the node's Name through nodeNameToID.
                    	if(elm.getName().equalsIgnoreCase("ElementName")){
                            elements.add("NodeName");
                            elements.add(nodeNameToID.get(value));
                            elements.add("iSCSIName");
                            elements.add(iscsiNameToNode.get(value));
                        } else if(elm.getName().equalsIgnoreCase("SystemName")) {
                            // The lookup uses the endpoint's ElementName, read before the loop,
                            // because the SystemName property here names the cluster rather than a
                            // node.
                            String nodeName = (String)nodeNameToID.get(elementName);
                            //For cluster ip portals, report the IO group of the node as SystemName
                            value = (String)portToIOGrp.get(nodeName);
                            
                        }
                    } else if(isClusterIP == false) {
                    	// For node endpoints, SystemName is the node itself. It is reported as
                    	// NodeName, and then its value is replaced by the node's IO group.
                    	if(elm.getName().equalsIgnoreCase("SystemName")) {  
                            elements.add("NodeName");
                            elements.add(value);
                            elements.add("iSCSIName");
                            elements.add(iscsiNameToNode.get(value));
                            //Report the IO group of the node as SystemName
                            value = (String)portToIOGrp.get(value);
                           
                        }
                    }
                    // Every property, including the replaced SystemName, is emitted after any
                    // extra NodeName/iSCSIName pairs. The result is a flat name, value, name,
                    // value sequence.
                    elements.add(elm.getName());
                    elements.add(value);
                }
                // "=======" ends each portal record, so readers split the flat array on it.
                elements.add("=======");
            }
            String[] values = new String[elements.size()];
            elements.toArray(values);
            return values;
        } catch (WBEMException wbeme) {
            log.printDebug("getIscsiPortals - CIMException when enumerating CIM instances.");
            wbeme.printStackTrace(log);
        }
        // Returns an empty array, not null, when enumeration fails.
        return new String[0];
    }

    public Map<String, String> getIscsiTargetNodeMap() {
        Map<String, String> lunToNodeMap = new HashMap<String, String>();
        CIMObjectPath classPath = new CIMObjectPath("InspurMCS_HostediSCSIProtocolEndpoint", DEFAULT_NAMESPACE);
        String[] removeProps = {"Antecedent", "Dependent"};
        try {
            cimTimer.start();
            CloseableIterator cmci = newClient.enumerateInstances(classPath, false, false, false, removeProps);
            cimTimer.finish("InspurMCS_HostediSCSIProtocolEndpoint");
            while (cmci.hasNext()) {
                CIMInstance ci = (CIMInstance)cmci.next();
                CIMObjectPath dependent = getCOPValue(ci, "Dependent");
                CIMObjectPath antecedent = getCOPValue(ci, "Antecedent");
                // Both sides are upper-cased. If several endpoints have the same Dependent name,
                // the last one enumerated wins.
                lunToNodeMap.put(getStringValue(dependent, "Name").toUpperCase(), 
                		getStringValue(antecedent, "Name").toUpperCase());
            }
        } catch (WBEMException wbeme) {
            wbeme.printStackTrace(log);
        }
        return lunToNodeMap;
    }

    //取得IO组-节点映射
    public Map<String, String> getIOGroupMap() {
        //Find out which IO Group a node belongs to
        CIMTimer timer = new CIMTimer(log);
        CloseableIterator cmci = null;
        String nspace = DEFAULT_NAMESPACE;
        CIMObjectPath classPath = new CIMObjectPath("InspurMCS_" +
            "NodeComponentOfIOGroup", nspace);
        Map map = new HashMap();
        try {
            String[] properties = {"PartComponent", "GroupComponent"};
            timer.start();
            cmci = newClient.enumerateInstances(classPath, false,
                false, false, properties);
            timer.finish(new String("InspurMCS_" + 
                "NodeComponentOfIOGroup"));
            while(cmci.hasNext()) {
	            CIMInstance ci = (CIMInstance)cmci.next();
	            CIMObjectPath partComponent = getCOPValue(ci, "PartComponent");
	            CIMObjectPath groupComponent = getCOPValue(ci, "GroupComponent");
	            // Both the node name and the IO group name are upper-cased, so callers must
	            // upper-case their lookup key.
	            map.put(getStringValue(partComponent, "Name").toUpperCase(),
	                   getStringValue(groupComponent, "Name")
	               .toUpperCase());
            }
        } catch(WBEMException wbeme) {
            log.printDebug("getLunDrives - CIMException when enumerating CIM instances.");
            wbeme.printStackTrace(log);
        }
        return map;
    }
    
     /**
     * This function enumerates InspurMCS_ConcreteStoragePool,
     * and get the RDG or MDG extent size  
     * 
     * @return Map
     */    
    
    public Map getRDGExtSizeMap() {
        CIMObjectPath classPath = new CIMObjectPath("InspurMCS_ConcreteStoragePool", DEFAULT_NAMESPACE);
        String[] removeProps = {"ExtentSize", "PoolID"};
        Map map = new HashMap();
        try {
            cimTimer.start();
            CloseableIterator cmci = newClient.enumerateInstances(classPath,
                    false, false, false, removeProps);
            cimTimer.finish("InspurMCS_ConcreteStoragePool");
            while(cmci.hasNext()) {
                CIMInstance ci = (CIMInstance)cmci.next();
                long extsize = getLongValue(ci, "ExtentSize", 0L);
                // Keyed by the pool's object path, matching the GroupComponent values from
                // getMdiskMDGMap. A missing ExtentSize is stored as 0L, which is boxed as Long.
                map.put(ci.getObjectPath(), extsize);
            }
        } catch (WBEMException wbeme) {
            wbeme.printStackTrace(log);
        }
        return map;
    }
    
    /**
     * This function enumerates InspurMCS_StoragePoolComponent to get the mapping of mdsik to MDG
     */
    public Map getMdiskMDGMap() {
        Map map = new HashMap();
        String nspace = DEFAULT_NAMESPACE;
        CIMObjectPath classPath = new CIMObjectPath("InspurMCS_StoragePoolComponent", nspace);
        try {
            cimTimer.start();
            CloseableIterator cmci = newClient.enumerateInstances(classPath, false, false, false, null);
            cimTimer.finish("InspurMCS_StoragePoolComponent");
            while(cmci.hasNext()) {
                CIMInstance ci = (CIMInstance)cmci.next();
                CIMProperty partComponent = (CIMProperty)ci.getProperty("PartComponent");
                CIMProperty groupComponent = (CIMProperty)ci.getProperty("GroupComponent");
                // Maps each mdisk object path to its pool object path. The later lookups depend on
                // these reference paths being equal to the enumerated instance paths.
                map.put((CIMObjectPath)partComponent.getValue(), (CIMObjectPath)groupComponent.getValue());
            }
        } catch (WBEMException wbeme) {
            wbeme.printStackTrace(log);
        }
        return map;
    }
    
    /**返回连接磁盘与MDG的关系映射
     * 
     * 
     * @return String[]
     * example:SystemName-DeviceID, InstanceID
     */
    public String[] getDrivePool() {
        CIMObjectPath classPath = new CIMObjectPath("InspurMCS_StoragePoolComponent", DEFAULT_NAMESPACE);
        Vector elements = new Vector();
        try {
            cimTimer.start();
            CloseableIterator cmci = newClient.enumerateInstances(classPath, false, false, false, null);
            cimTimer.finish("InspurMCS_StoragePoolComponent");
            while(cmci.hasNext()) {
                CIMInstance ci = (CIMInstance)cmci.next();
                CIMProperty partComponent = (CIMProperty)ci.getProperty("PartComponent");
                CIMProperty groupComponent = (CIMProperty)ci.getProperty("GroupComponent");
                
                CIMObjectPath pool = (CIMObjectPath)partComponent.getValue();
                CIMObjectPath id = (CIMObjectPath)groupComponent.getValue();
                
                // Emits pairs: "SYSTEMNAME-DEVICEID" of the mdisk, followed by the pool's
                // InstanceID, all upper-cased.
                elements.add(pool.getKey("SystemName").getValue().toString().toUpperCase()
                		+"-"+pool.getKey("DeviceID").getValue().toString().toUpperCase());
                elements.add(id.getKey("InstanceID").getValue().toString().toUpperCase());
            }
        } catch (WBEMException wbeme) {
            wbeme.printStackTrace(log);
        }
        String[] values = new String[elements.size()];
        elements.toArray(values);
        return values;
    }
    
    /**
     * 
     * 
     * @return MdiskConsumedSpaceMap
     */
    public Map getMdiskConsumedSpaceMap() {
        Map map = new HashMap();
        try { 
            Map mdiskMDGMap = getMdiskMDGMap();
            if (mdiskMDGMap==null) {
                return map;
            }
            
            String className = "InspurMCS_VolumeBasedOn";
            // Only model "2076" counts extents through InspurMCS_MirrorExtentBasedOn. Every other
            // model value, including the default "2145", uses InspurMCS_VolumeBasedOn.
            if(mcsModel.equals("2076")){
            	className = "InspurMCS_MirrorExtentBasedOn";
            }
            CIMObjectPath nspace = new CIMObjectPath(className, DEFAULT_NAMESPACE);
            String[] properties = {"Antecedent", "ExtentCount"};
            
            cimTimer.start();
            CloseableIterator cmci = newClient.enumerateInstances(nspace, false, false,
                false, properties);
            cimTimer.finish(className);
            while(cmci.hasNext()) {
                CIMInstance ci = (CIMInstance)cmci.next();
                CIMProperty goal = (CIMProperty)ci.getProperty("Antecedent");
                CIMObjectPath driveReference = (CIMObjectPath)goal.getValue();
                //get extent count for the antecedent drive
                BigInteger extentCnt = getBigIntValue(ci, "ExtentCount", 0);
                // Sums ExtentCount over every association whose Antecedent is the same drive path,
                // so a drive used by several volumes gets one total.
                BigInteger allocExt=(BigInteger)map.get(driveReference);
                if (allocExt==null) {
                    map.put(driveReference, extentCnt);
                } else {
                    allocExt=allocExt.add(extentCnt);
                    map.put(driveReference, allocExt);
                }                
            }    
            
            Map map_ext = getRDGExtSizeMap();
            BigInteger v_size = BigInteger.valueOf(0);
            
            //convert allocated extent counts to bytes using the pool extent size (MB)
            for (Iterator it=mdiskMDGMap.entrySet().iterator(); it.hasNext();) {
                Map.Entry ent=(Map.Entry) it.next();
                // Every pool referenced by mdiskMDGMap needs an entry in map_ext. If one is
                // missing, unboxing throws NullPointerException, and the generic catch below turns
                // the whole result into null.
                long extSize=((Long)map_ext.get(ent.getValue())).longValue();
                v_size = (BigInteger)map.get(ent.getKey());
                if (v_size==null) {
                    v_size=BigInteger.valueOf(0);
                }
                // Converts the summed extent count to bytes. For example, 10 extents in a pool
                // with ExtentSize 256 give 10 × 256 × 1048576 = 2684354560 bytes. 1024 * 1024 is
                // int arithmetic and fits.
                v_size = v_size.multiply(BigInteger.valueOf(extSize)).multiply(BigInteger.valueOf(1024 * 1024));
                map.put(ent.getKey(), v_size);
            } 
            // On failure this method returns null rather than an empty map. getDrives relies on
            // that to return null itself.
            return map;
        } catch (WBEMException wbeme) {
            // Only CIM_ERR_FAILED and CIM_ERR_NOT_FOUND are logged. Any other WBEM error falls
            // through silently to the null return.
            if (wbeme.getID() == WBEMException.CIM_ERR_FAILED ||
                    wbeme.getID() == WBEMException.CIM_ERR_NOT_FOUND) {
                if (wbeme.getMessage().indexOf("NullPointerException") != -1) {
                    log.printDebug("CIM_ERR_FAILED: Masking volume is null.");
                } else {
                    log.printDebug("CIM_ERR_FAILED: The CIMOM may not be functioning correctly.");
                    wbeme.printStackTrace(log);
                }
            }
        } catch (Exception e) {
            log.printDebug("An exception occurred while masking vdisk.");
            e.printStackTrace(log);
        }
        log.printDebug("Exit mdiskRemainingSpace()");
        return null;       
    }    
    
    /**返回磁盘信息
     *
     * @return property name/value pairs of each backend volume, followed by
     * RemainingManagedSpace and its value, each volume ending with "======="
     */
    public String[] getDrives() {
        try {
            Map mdiskConsumedSpaceMap=getMdiskConsumedSpaceMap();
            // A null consumed-space map means that computation failed, and this method then
            // returns null rather than a partial list.
            if (mdiskConsumedSpaceMap==null) {
                return null;
            }
            
            CIMObjectPath classPath = new CIMObjectPath("InspurMCS_BackendVolume", DEFAULT_NAMESPACE);
            
            String[] removeProps = {"ElementName", "NumberOfBlocks",
                "ConsumableBlocks", "OperationalStatus", "BlockSize", 
                "UniqueID","SystemName","DeviceID", "Capacity"};
            
            Vector elements = new Vector();
            cimTimer.start();
            CloseableIterator cmci = newClient.enumerateInstances(classPath, false, false, false, removeProps);
            cimTimer.finish("InspurMCS_BackendVolume");
            while(cmci.hasNext()) {
                CIMInstance ci = (CIMInstance)cmci.next();
                CIMProperty[] elements_svc = ci.getProperties();
                for(int i = 0; i < elements_svc.length; i++) {
                    CIMProperty elm = elements_svc[i];
                    String value = getValueAsString(elm);
                    elements.add(elm.getName());
                    elements.add(value);
                }
                // The computed free space follows the enumerated properties of each drive, before
                // its separator.
                elements.add("RemainingManagedSpace");
                // Despite the name, this is the consumed space in bytes from
                // getMdiskConsumedSpaceMap. The lookup only hits when the instance's object path
                // equals the association's Antecedent path.
                BigInteger allocatedExtents=(BigInteger)mdiskConsumedSpaceMap.get(ci.getObjectPath());
                if (allocatedExtents==null) {
                    allocatedExtents=BigInteger.valueOf(0);
                }
                
                BigInteger driveSize=getBigIntValue(ci, "Capacity", 0); 
                
                // RemainingManagedSpace is Capacity minus consumed bytes. For example, 10737418240
                // − 2684354560 = 8053063680. A missing Capacity counts as 0, so the result can go
                // negative.
                driveSize = driveSize.subtract(allocatedExtents);
                elements.add(driveSize.toString());                    
                elements.add("=======");
            }
            String[] values = new String[elements.size()];
            elements.toArray(values);
            return values;
        } catch (WBEMException wbeme) {
            wbeme.printStackTrace();
            if (wbeme.getID() == WBEMException.CIM_ERR_FAILED ||
                   wbeme.getID() == WBEMException.CIM_ERR_NOT_FOUND) {
                   if (wbeme.getMessage().indexOf("NullPointerException") != -1) {
                       log.printDebug("CIM_ERR_FAILED: Masking volume is null.");
                   } else {
                       log.printDebug("CIM_ERR_FAILED: The CIMOM may not be functioning correctly.");
                       wbeme.printStackTrace(log);
                   }
               }
        } catch (Exception e) {
            log.printDebug("An exception occurred while masking vdisk.");
            e.printStackTrace(log);
        }            
        log.printDebug("Exit tdiskRemainingSpace()");
        return null;
    }
    
    //取得FC端口
    public String[] getFCPorts() {
        return getElements("InspurMCS_FCPort",
        		new String[] {"SystemName","DeviceID", "PermanentAddress", "EnabledState", "OperationalStatus"});
    }
    
    public String[] getSubsystems() {
        return getElements("InspurMCS_IOGroup", 
					    new String[] {"Name","OperationalStatus",
					    "NumberOfNodes"});
    }
    
    public Map getIOGrpClusterMap()
    {
        CloseableIterator cmci = null;
        Map ioGrpClusterMap = new HashMap();
        try
        {
            cimTimer.start();
            cmci = newClient.enumerateInstances(new CIMObjectPath("InspurMCS_IOGroupComponentOfCluster", DEFAULT_NAMESPACE), false, false, false, new String[] {
                        "PartComponent", "GroupComponent"
                    });
            cimTimer.finish("InspurMCS_IOGroupComponentOfCluster");
            while (cmci.hasNext())
            {
                CIMInstance ci = (CIMInstance)cmci.next();
                CIMProperty partComponent = (CIMProperty)ci.getProperty("PartComponent");
                CIMProperty groupComponent = (CIMProperty)ci.getProperty("GroupComponent");
                CIMObjectPath pool = (CIMObjectPath)partComponent.getValue();
                CIMObjectPath id = (CIMObjectPath)groupComponent.getValue();
                // Keyed by the IO group "name" key, with the cluster "name" key as the value. Any
                // exception leaves the map empty or partial instead of propagating.
                ioGrpClusterMap.put((String)pool.getKey("name").getValue(),(String)id.getKey("name").getValue());
            }
        }
        catch (Exception e)
        {
            e.printStackTrace(log);
        }
        return ioGrpClusterMap;
    }
    
    //返回IO组-集群关系映射
    public String[] getIOGroupCluster() {
        log.printDebug("DSService.getIOGroupCluster  begin ");
        Map ioGrpClusterMap = getIOGrpClusterMap();
        // Two slots per entry, because each entry becomes an IO group name followed by its cluster
        // name, both upper-cased.
        String[] rvs = new String[ioGrpClusterMap.size() * 2];
        int index = 0;
        for (Iterator it=ioGrpClusterMap.entrySet().iterator(); it.hasNext();) {
            Map.Entry ent=(Map.Entry) it.next();
            rvs[index++] = ent.getKey().toString().toUpperCase();
            rvs[index++] = ent.getValue().toString().toUpperCase();
                
        }
        return rvs;
    }
    
    //返回存储池信息
    public String[] getStoragePools() {
        CIMObjectPath classPath = new CIMObjectPath("InspurMCS_StoragePoolSetting", DEFAULT_NAMESPACE);
        Vector elements = new Vector();
        
        try {
            Map settings=new HashMap();
            
            //Enumerate in InspurMCS_StoragePoolSetting
            String[] properties = {
                "InstanceID",
                "ChangeableType",
                "DataRedundancyGoal",
                "DataRedundancyMax",
                "DataRedundancyMin",
                "DeltaReservationGoal",
                "DeltaReservationMax",
                "DeltaReservationMin",
                "IntendedUsage",
                "NoSinglePointOfFailure",
                "PackageRedundancyGoal",
                "PackageRedundancyMax",
                "PackageRedundancyMin",
                "PersistentReplica"
            };
            
            cimTimer.start();
            CloseableIterator cmci = newClient.enumerateInstances(classPath, 
                    false, false, false, properties);
            cimTimer.finish("InspurMCS_StoragePoolSetting");
                
            while(cmci.hasNext()) {
                CIMInstance ci = (CIMInstance)cmci.next();
            
                CIMProperty id = (CIMProperty)ci.getProperty("InstanceID");
                String reference=(String) id.getValue();
                Vector infos=new Vector();
                // Starts at 1 to skip InstanceID, which is already the map key rather than a
                // listed setting.
                for (int i=1;i<properties.length;i++) {
                    infos.add(properties[i]);
                    // Setting values are stored unmodified, while pool values pass through
                    // getCIMInstanceProperties and are upper-cased.
                    infos.add(((CIMProperty)ci.getProperty(properties[i])).getValue().toString());
                }
                settings.put(reference, infos);
            }
            
            CIMObjectPath classPath_inst = new CIMObjectPath("InspurMCS_ConcreteStoragePool", DEFAULT_NAMESPACE);
    
            String[]removeProps = {"ElementName", "RemainingManagedSpace",
                "TotalManagedSpace","OperationalStatus", "Primordial", "InstanceID"};
                
            cimTimer.start();
            cmci = newClient.enumerateInstances(classPath_inst, false,
                    false, false, removeProps);
            cimTimer.finish("InspurMCS_ConcreteStoragePool");
            String reference_inst=null, match=null;
            
            while(cmci.hasNext()) {
                CIMInstance ci = (CIMInstance)cmci.next();
                getCIMInstanceProperties(elements, ci);
                
                CIMProperty id = (CIMProperty)ci.getProperty("InstanceID");
                reference_inst=(String) id.getValue();
                // The pool InstanceID must contain ':'. Without one, substring(0, -1) throws, and
                // this method does not catch that.
                int index=reference_inst.indexOf(':');
                // The part before the first ':' is prefixed with "InspurMCS:" to form the
                // setting's InstanceID. For example, "ABC:XYZ" becomes "InspurMCS:ABC".
                match="InspurMCS:"+reference_inst.substring(0, index);
                Vector infos=(Vector) settings.get(match);
                // A pool with no matching setting gets only its own pairs before the separator.
                if (infos!=null) {
                    elements.addAll(infos);
                }
                
                elements.add("=======");
            }
        } catch(WBEMException wbeme) {
            wbeme.printStackTrace(log);
        }
        String[] values = new String[elements.size()];
        elements.toArray(values);
        return values;
    }

    public String[] getVolumes() {
        return getElements("InspurMCS_StorageVolume", new String[] {
        		"SystemName",
        		"Name",
        		"NumberOfBlocks",
                "OperationalStatus",
                "DataRedundancy",
                "OtherIdentifyingInfo",
                "DeviceID",
                "NativeStatus",
                "BlockSize", 
                "Type"
            });
    }

    
    int getCIMInstanceProperties(Vector elements, CIMInstance ci) {        
        CIMProperty[] elements_svc = ci.getProperties();
        for(int i = 0; i < elements_svc.length; i++) {
            CIMProperty elm = (CIMProperty)elements_svc[i];
            elements.add(elm.getName());
            Object obj=elm.getValue();
            // A null value becomes "", an array contributes only its first element and is not
            // upper-cased, an empty array becomes "-1", and scalars are upper-cased.
            if (obj==null) {
                elements.add("");
            } else if (elm.getDataType().isArray()){
                Object objs[]=(Object[]) obj;
                if (objs.length>0) {
                    elements.add(objs[0].toString());
                } else {
                    elements.add("-1");
                }                
            } else {
                elements.add(obj.toString().toUpperCase());
            }            
        }
        // Always returns 0. The output goes only into elements.
        return 0;
    }

//Returns the name/value pairs of the given properties for every instance of the class
    public String[] getElements(String className, String[] properties) {
        CIMTimer timer = new CIMTimer(log);
        CloseableIterator cmci = null;
        CIMObjectPath classPath = new CIMObjectPath(className, DEFAULT_NAMESPACE);

        try {
            Vector elements = new Vector();
            timer.start();
            cmci = newClient.enumerateInstances(classPath, false,
                    false, false, properties);
            timer.finish(className);
            while(cmci.hasNext()) {
                CIMInstance ci = (CIMInstance)cmci.next();
                CIMProperty[] elements_svc = ci.getProperties();
                String value = null;
                for(int i = 0; i < elements_svc.length; i++) {
                    CIMProperty elm = elements_svc[i];
                    elements.add(elm.getName());
                    value = getValueAsString(elm);
                    elements.add(value);
                }
                // Each instance's name/value pairs end with "=======". On a WBEM error the method
                // returns an empty array.
                elements.add("=======");
            }
            String[] values = new String[elements.size()];
            elements.toArray(values);
            return values;
        } catch(WBEMException wbeme) {
            log.printDebug("getElements - CIMException when enumerating CIM instances.");
            wbeme.printStackTrace(log);
        }
        return new String[0];
    }

    /**
     * Divides by 1024³ and keeps two decimals, with exact halves rounded down. For example,
     * "1610612736" gives 1.50. The input must be a plain decimal number, otherwise
     * NumberFormatException is thrown.
     */
    private static BigDecimal bytesToGig(String bytes)
    {
        final long least_unit = 1024; // Calc Gig
        BigDecimal val = new BigDecimal(bytes);
        BigDecimal ret = BigDecimal.ZERO;
        ret = val.divide(BigDecimal.valueOf(least_unit).multiply(BigDecimal.valueOf(least_unit).multiply(BigDecimal.valueOf(least_unit))), 2,BigDecimal.ROUND_HALF_DOWN);
        return ret;
    }

    private CIMObjectPath getIOGroup(String iogrpName) {
        CIMTimer timer = new CIMTimer(log);
        CIMObjectPath classPath = new CIMObjectPath("InspurMCS_IOGroup", DEFAULT_NAMESPACE);
        String[] props = {"Name", "NumberOfNodes"};
        
        try {
            // With no name given, the first IO group that reports more than zero nodes becomes the
            // target, and targetMCS is set to its name. If none qualifies, the keyless class path
            // is returned and targetMCS is left unchanged.
            if(iogrpName == null || iogrpName.trim().equals("")) {
                timer.start();
                CloseableIterator cci = newClient.enumerateInstances(classPath, false, 
                        false, false, props);
                timer.finish("InspurMCS_IOGroup");
                
                //take the first IO group that has nodes
                while(cci.hasNext()) {
                    CIMInstance ci = (CIMInstance)cci.next();
                    // NumberOfNodes must be present and parse as an int, otherwise the exception
                    // escapes this method.
                    if(Integer.parseInt(((CIMProperty)ci.getProperty(
                    		"NumberOfNodes")).getValue().toString()) > 0) {
                        classPath = ci.getObjectPath();
                        targetMCS = ((CIMProperty)ci.getProperty("Name")).getValue().toString();
                        break;
                    }
                }
            } else {
	            timer.start();
	            CIMProperty[] props1 = {
	                new CIMProperty("CreationClassName",
	                        CIMDataType.STRING_T, "InspurMCS_IOGroup"),
	                new CIMProperty("Name", CIMDataType.STRING_T, iogrpName)};
	            // With a name given, the keyed path is built locally without contacting the
	            // server, so the timer here measures no request.
	            classPath = new CIMObjectPath("InspurMCS_IOGroup", DEFAULT_NAMESPACE, props1);
	            timer.finish("InspurMCS_IOGroup");
	            targetMCS = iogrpName;
            }
        } catch(WBEMException wbeme) {
            log.printDebug("CIMException in getIOGroup().");
            wbeme.printStackTrace(log);
        }
        
        return classPath;
    }     

}
