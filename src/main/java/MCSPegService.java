import java.math.BigDecimal;
import java.math.BigInteger;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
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
 * Thread subclass that talks CIM-XML to one CIMOM in the root/inspur namespace and resolves
 * volumes, mappings and hosts for a single target MCS kept in targetMCS.
 *
 * This class provides a means to act on the MCS.
 *
 * Thread subclass holding CIM client state for one storage target; targetMCS is resolved on first
 * use and then reused by every later call.
 *
 * Every step runs against the same WBEM client and target storage, and cleanup resets the per-call
 * collections, so calls on one instance must not overlap.
 *
 * Reads storage volumes and local copy relationships from the CIM server under DEFAULT_NAMESPACE
 * and prints them as text tables on standard output.
 *
 * Lists storage volumes and their host mappings read through a WBEMClient in the "root/inspur"
 * namespace.
 *
 * MCS PEG service
 *
 * Service for local copy management and bookkeeping on the MCS.
 *
 * Queries an MCS cluster over CIM in the root/inspur namespace. shidCopSIDMap and lunclusterMap
 * are side results, rebuilt by getSHIDWWPNMap and getLunUIDMap, so they reflect the last such
 * call.
 *
 * Reads storage objects from the CIM server in DEFAULT_NAMESPACE through newClient. Most listings
 * come back as flat String arrays of name/value pairs, with "=======" after each instance.
 *
 * Every enumeration is bracketed by cimTimer start/finish with the class name. When mcsModel is
 * "2076", extent counts come from InspurMCS_MirrorExtentBasedOn instead of
 * InspurMCS_VolumeBasedOn.
 *
 * Creates, resizes and deletes volumes through a WBEMClient in the "root/inspur" namespace. The
 * storage configuration service path is fetched once by getSCS and then reused. log is
 * dereferenced on entry to every method, so it must be set before any call.
 *
 * Thread wrapping one CIM-XML WBEMClient to the CIMOM in namespace root/inspur. setupConnection
 * must succeed before any method that uses newClient.
 */
@SuppressWarnings({ "unchecked", "rawtypes" })
public class MCSPegService extends Thread
{
	/**
	 * Name space for CIM object.
	 */
	private String DEFAULT_NAMESPACE = "root/inspur";
	private String cimomHost = null;
	private int cimomPort;
	private String username = null;
	private String password = null;
	private boolean incrementalLC = false;
	private boolean bIncremental = false;
	public Vector<Vector<CIMArgument>> incremental_vec = new Vector<>();
	private Vector gsrcVolsers = new Vector<>();
	private Vector gfoundVolsers = new Vector<>();
	private Vector ready_vec = new Vector<>();  //Store LocalCopy which already done preparing.
	private int cChecked = 0;
	private int storageProtocol = 0;
	private String targetMCS = null;
	// Initiator IDs for the free and reserved pools. They are compared case-insensitively with
	// host WWPNs, so a volume mapped to one of them counts as pooled.
	/**
	 * A mapping entry equal to this value marks the volume as Free.
	 */
	private String vssFreeInitiator = "5000000000000000";
	/**
	 * A mapping entry equal to this value marks the volume as Reserved.
	 */
	private String vssReservedInitiator = "5000000000000001";
	private int backgroundCopy = -1;
	private int cleanrate = -1;
	public static final int ATTACH = 1;
	public static final int DETACH = 2;
	public static final int ALREADY_UNASSIGNED = 38163;
	public static final int ALREADY_ASSIGNED = 37883;
	
	/* Member variables for PEG */
	/**
	 * Main logger.
	 */
	/** Logger */
	private VSSVDSLogger log;
	/**
	 * Timer for CIM operations.
	 */
	private CIMTimer cimTimer;
	
	private Map tgtLunRelatedLCMap61 = null;
	private boolean canAutoDelete = false;
	/**
	 * Static, so it is shared by every instance and thread of this class.
	 */
	static SimpleDateFormat formatter = new SimpleDateFormat("E MMM dd HH:mm:ss.S ");
	/**
	 * Holds the WBEMClient for the CIMOM.
	 */
	private WBEMClient newClient = null;
	// for the storage configuration service
	/**
	 * Holds the cop StorageConfigurationService CIM object.
	 */
	private CIMObjectPath copStorageConfigService = null;
	private CIMObjectPath copControllerConfigService = null;
	/**
	 * Return code for the last operation performed.
	 */
	private int returnCode = 0;
	/**
	 * Stays -1 until set, which keeps setRestoreFlag from adding arguments because the level is
	 * below 5.1.
	 */
	private double mcsCodeLevel = -1.0;
	private int mcsMinorVersion = -1;
	/** MCS model MCS 2145 or v7 2076 */
	private String mcsModel = "2145";
	/**
	 * Maps a storage hardware ID to the initiator port ID passed to hidePaths and exposePaths.
	 * maskLun clears it on exit.
	 */
	private Map shidCopSIDMap = null;
	private Map lunclusterMap = null;
	private Map<String, String> clusterVersionMap = null;
	//Map data structures to hold storage entities
	private Map<String, MCSVol61> volumeMap = new HashMap<>();
	private Map<String, LCMap61> localcopyMap = new HashMap<>();
	private Vector<CIMObjectPath> restoreCOP = new Vector<>();
	
	public MCSPegService(String host, int port, String username, String password, String vssFreeHost, String vssReservedHost, String vssHome)
	{
		this.cimomHost = host;
		this.cimomPort = port;
		this.username = username;
		this.password = password;
		this.vssFreeInitiator = vssFreeHost;
		this.vssReservedInitiator = vssReservedHost;
		
		log = new VSSVDSLogger(vssHome);
		cimTimer = new CIMTimer(log);
		try {
			newClient = WBEMClientFactory.getClient("CIM-XML");
			// The host argument is parsed as a URL, so it must carry a protocol; only its protocol
			// and host part are used, and the port always comes from the separate port argument.
			URL url = new URL(host);

			final CIMObjectPath op = new CIMObjectPath(url.getProtocol(), url
					.getHost(), String.valueOf(port), DEFAULT_NAMESPACE, null,
					null);

			final Subject s = new Subject();
			s.getPrincipals().add(new UserPrincipal(username));
			s.getPrivateCredentials().add(new PasswordCredential(password));

			// Connect to the CIMOM
			newClient.initialize(op, s, new Locale[] { Locale.US });
			
			// Runs only after initialize succeeds, because it reads from the CIMOM; any failure in
			// this block is logged and the object is still constructed.
			cacheClusterVersion();
			this.log.printDebug("MCSPegService - Initialization successful.");
		} catch (Exception x) {
			this.log.printDebug("Connect to CIMOM failed: Exception occured - returning null :"
					+ this.log.printDebug(x.getMessage()));
			x.printStackTrace(log);

		}
	}
	
	private int getSCS()
	{
		// targetMCS must be set before this call; Name gets only the part before the first ':'
		// while SystemName gets the whole value.
		String mcsname = this.targetMCS.split(":")[0];
		CIMProperty[] p = null;
		try
		{
			p = new CIMProperty[4];

			p[0] = new CIMProperty("CreationClassName", CIMDataType.STRING_T,
					"InspurMCS_StorageConfigurationService");
			p[1] = new CIMProperty("Name", CIMDataType.STRING_T, mcsname);
			p[2] = new CIMProperty("SystemCreationClassName",
					CIMDataType.STRING_T, "InspurMCS_Cluster");
			p[3] = new CIMProperty("SystemName", CIMDataType.STRING_T,
					this.targetMCS);

			copStorageConfigService = new CIMObjectPath(
					"InspurMCS_StorageConfigurationService",
					DEFAULT_NAMESPACE, p);
		}
		catch (Exception x)
		{
			this.log.printDebug("The CIMOM password or username is incorrect.");
			x.printStackTrace(this.log);
			// Return codes: 0 means the path was built, 3 means it has no keys, 5 means building
			// it threw.
			return 5;
		}
		
		if(copStorageConfigService.getKeys() == null)
		{
			return 3;
		}	
		
		return 0;
	}
	
	private void setTargetMCS(String targetMCS)
	{
		this.log.printDebug("inspurvcfg targetMCS has been set to "+targetMCS);
		this.targetMCS = targetMCS;
	}
	
	private String getTargetStorage(String[] deviceIDs)
	{
		if (this.log==null||deviceIDs==null)
			return null;
		
		this.log.printDebug("Entered getTargetMCS()");

		try
		{
			CIMObjectPath op = new CIMObjectPath("InspurMCS_StorageVolume",this.DEFAULT_NAMESPACE);

			CloseableIterator hosts = null;

			String theMCS=null;
			String name, mcs, elementName;
			boolean error=false;
			boolean nullexist=false;
			int count=0;
			String fullMsg;
			int retry = 0;
			// Retry up to 3 times on connection problems
			while(retry < 3)
			{
				try
				{
					this.cimTimer.start();
					hosts = this.newClient.enumerateInstances(op,
							false, false, false, new String[]{"Name","SystemName","ElementName"});
					this.cimTimer.finish(op.toString());
					
				} catch (WBEMException wbe) {
					if(wbe.getID() == WBEMException.CIM_ERR_FAILED){
						this.log.printDebug("WARN: Enumerate on CIMOM failed: " + wbe.getMessage());
						wbe.printStackTrace(this.log);
						fullMsg = wbe.getMessage();
						if(!fullMsg.contains("Connection timed out") && !fullMsg.contains("Unable to connect"))
						{
							targetMCS = null;
							this.log.printDebug("The CIMOM may not be functioning correctly.");
							return null;
						}
						retry++;
						this.log.printDebug("Connection problem occurred, retry "+ retry + "/3 ...");
						
						if(fullMsg.contains("Unable to connect"))
						{
							// Waits 15 seconds before reconnecting, but only for "Unable to
							// connect"; timeouts reconnect immediately.
							Thread.sleep(15000L); 
						}						

						closeConnection();
						setupConnection();
						if(retry == 3)
						{
							targetMCS = null;
							this.log.printDebug("The CIMOM may not be functioning correctly.");
							return null;
						}
						continue;
					}
				}
				break;
			}
			if(hosts==null)
			{
				this.log.printDebug("WARN: Enumerate InspurMCS_StorageVolume on CIMOM get null.");
				return null;
			}						
		
			while (hosts.hasNext()) 
			{
				CIMInstance ins = (CIMInstance)hosts.next();
				
				name = ins.getProperty("Name").getValue().toString();
				// SystemName is cut at the first ':' so it can be compared with targetMCS and with
				// the cluster IDs.
				mcs = ins.getProperty("SystemName").getValue().toString().split(":")[0];
				elementName = ins.getProperty("ElementName").getValue().toString();
				
				for(int i=0;i<deviceIDs.length;i++)
				{
					if(deviceIDs[i]==null)
					{
						nullexist=true;
						break;
					}
					// A device ID matches a volume's Name on any system, but matches its
					// ElementName only on the current targetMCS.
					if((deviceIDs[i].compareToIgnoreCase(name)==0)
							||(deviceIDs[i].compareToIgnoreCase(elementName)==0 && mcs.compareToIgnoreCase(this.targetMCS)==0))
					{
						count++;
						if(theMCS==null)
							theMCS=mcs;
						else if(theMCS.compareToIgnoreCase(mcs)!=0)
						{
							this.log.printDebug("Invalid input.  Not all volumes located on same MCS.");
							System.out.println("Invalid input.  Not all volumes located on same MCS.");
							error=true;
							break;
						}							
					}		
				}
			}
			
			// Every device ID must match, and every match must be on the same MCS; otherwise, or
			// when any ID is null, targetMCS is cleared and null is returned.
			if(theMCS==null||count!=deviceIDs.length)
			{
				System.out.println("Volumes not defined on this CIM Agent.  Please check your configuration.");
				this.log.printDebug("Volumes not defined on this CIM Agent.  Please check your configuration.");
				this.targetMCS=null;
				return null;
			}
			if(error||nullexist)
			{
				this.targetMCS=null;
				return null;
			}
			this.targetMCS=theMCS;
			this.log.printDebug("Current Using: "+this.targetMCS+this.clusterVersionMap.get(this.targetMCS));
		}
		catch (Exception e)
		{
			e.printStackTrace(this.log);
			this.targetMCS=null;
		}

		this.log.printDebug("Exit getTargetMCS()");
		
		// The result is also stored in targetMCS, so later calls use the resolved MCS; it is null
		// after any exception.
		return this.targetMCS;
	}

	/**
	 * Builds "cap:count" groups for the free pool and the reserved pool, subtracts reserved counts
	 * from free counts per capacity and drops groups that reach zero or less.
	 */
	private String testFreePool(String[] newReq,Vector freePool,Vector resvPool)
	{
		Vector shidPool = new Vector();
		Vector tempPool = (Vector)freePool.clone();
        StringBuffer str = new StringBuffer();
		for(Enumeration e = freePool.elements();e.hasMoreElements();)
        {
        	MCSVol61 vol1 = (MCSVol61)e.nextElement();
        	shidPool.clear();
        	for(int i=tempPool.size()-1;i>=0;i--)
        	{
        		MCSVol61 vol2 = (MCSVol61)tempPool.get(i);
        		// Each matching volume is removed from tempPool, so every capacity is counted once
        		// even though the outer loop visits every volume; volumes with a null cap are
        		// never counted.
        		if(vol2.cap!=null && vol1.cap.compareTo(vol2.cap)==0)
        		{
        			shidPool.add(vol2);
        			tempPool.remove(vol2);
        		}
        	}
        	
        	if(shidPool.size()>0)
        	{
        		MCSVol61 a=(MCSVol61)shidPool.get(0);
        		String tmp = a.cap+":"+shidPool.size();
        		str.append(tmp+";");
        	}
        }
		
		String res1 = str.toString().substring(0, str.length()-1);
		
		//clean pool
		shidPool.clear();
		tempPool=(Vector)resvPool.clone();
		str.setLength(0);
		for(Enumeration e = resvPool.elements();e.hasMoreElements();)
        {
        	MCSVol61 vol1 = (MCSVol61)e.nextElement();
        	shidPool.clear();
        	for(int i=tempPool.size()-1;i>=0;i--)
        	{
        		MCSVol61 vol2 = (MCSVol61)tempPool.get(i);
        		if(vol2.cap!=null && vol1.cap.compareTo(vol2.cap)==0)
        		{
        			shidPool.add(vol2);
        			tempPool.remove(vol2);
        		}
        	}
        	
        	if(shidPool.size()>0)
        	{
        		MCSVol61 a=(MCSVol61)shidPool.get(0);
        		String tmp = a.cap+":"+shidPool.size();
        		str.append(tmp+";");
        	}
        }
		
		String res2="";
		if(str.length()>0)
		res2 = str.toString().substring(0, str.length()-1);
		
		String []shid1 = res1.split(";");
		String []shid2 = res2.split(";");
		
		// Subtract reserved counts from free counts per capacity
		for(int i=0;i<shid1.length;i++)
		{
			for(int j=0;j<shid2.length;j++)
			{
				if(shid1[i].split(":")[0].equals(shid2[j].split(":")[0]))
				{
					int tmp=Integer.parseInt(shid1[i].split(":")[1])-Integer.parseInt(shid2[j].split(":")[1]);
					if(tmp>0)
						shid1[i] = shid1[i].split(":")[0].concat(":"+String.valueOf(tmp));
					else shid1[i] = "";
				}
			}
		}
		
		StringBuffer buf = new StringBuffer();
		for(int i=0;i<shid1.length;i++)
			if(!shid1[i].equals(""))
			buf.append(shid1[i]+";");
		
		// If no capacity is left, newReq[0] keeps its earlier value and that value is returned.
		if(buf.length()>0)
		newReq[0] = buf.toString().substring(0, buf.length()-1);
		
		return newReq[0];
	}
	
	/**
	 * Builds one entry per host-to-volume mapping, then enriches the entries in two further
	 * passes; on an exception the partly filled list is returned.
	 */
	public Vector findVolsMappping()
	{
		this.log.printDebug("Entered findVolsMappping()");

		Vector mcsVols = new Vector();

		try
		{
			CIMObjectPath op = new CIMObjectPath("InspurMCS_HardwareIdStorageVolumeView",this.DEFAULT_NAMESPACE);
			this.cimTimer.start();
			CloseableIterator cop = this.newClient.enumerateInstances(op,
				false, false, false, new String[]{"VolumeOID", "VolumeUniqueID", "HostOID","SystemName"});
			this.cimTimer.finish("InspurMCS_MaskingMappingView");
			
			while (cop.hasNext()) 
			{
				CIMInstance ins = (CIMInstance)cop.next();
								

				String mcsHost = getStringValue(ins,"HostOID");
				
				String mcsLCtarget = getStringValue(ins, "VolumeOID");
                String mcsLCId = getStringValue(ins, "VolumeUniqueID");
                String mcsSystem = getStringValue(ins, "SystemName");

				MCSVol61 newMcsVol = new MCSVol61();				
				// LC_target holds the HostOID here and is matched against the hardware ID in the
				// third pass.
				newMcsVol.LC_target = mcsHost;
				newMcsVol.volNum = mcsLCtarget;
				newMcsVol.system = mcsSystem;
				newMcsVol.id = mcsLCId;
				mcsVols.add(newMcsVol);
			}
			
			//Get volume name (matching volume Name to the mapping's unique ID)
			op = new CIMObjectPath("InspurMCS_StorageVolume",this.DEFAULT_NAMESPACE);
			this.cimTimer.start();
			CloseableIterator volumes = this.newClient.enumerateInstances(op,
										false, false, false, new String[]{"DeviceID","ElementName","Name","SystemName"});
			this.cimTimer.finish("InspurMCS_StorageVolume");
			
			while(volumes.hasNext())
			{
				CIMInstance ins = (CIMInstance)volumes.next();

				
				String name = ins.getProperty("Name").getValue().toString();
				String eleName=ins.getProperty("ElementName").getValue().toString();

				for(int i=0;i<mcsVols.size();i++)
				{
					MCSVol61 vol = (MCSVol61)mcsVols.get(i);
					if(vol.id.equalsIgnoreCase(name))
					{
						MCSVol61 newMcsVol = new MCSVol61();
						newMcsVol.LC_target = vol.LC_target;
						newMcsVol.volNum = vol.volNum;
						newMcsVol.system = vol.system;
						newMcsVol.name=eleName;
						newMcsVol.id = name;
						// Entries are replaced with new objects that copy the earlier fields, not
						// changed in place.
						mcsVols.set(i, newMcsVol);
					}
				}
				
			}
			
			boolean doIscsi=true;
			// When the target's version is unknown, doIscsi stays true and no iSCSI names are
			// collected.
			if(this.clusterVersionMap.get(this.targetMCS)==null)
				this.log.printDebug("ERROR: The targetMCS's ID does not match.");
			else if(this.clusterVersionMap.get(this.targetMCS).toLowerCase().contains("level:5.1")
					|| this.clusterVersionMap.get(this.targetMCS).toLowerCase().contains("level:6.1")
					|| this.clusterVersionMap.get(this.targetMCS).toLowerCase().contains("level:6.2"))
					doIscsi=false;
			op = new CIMObjectPath("InspurMCS_StorageHardwareID",this.DEFAULT_NAMESPACE);
			this.cimTimer.start();
			CloseableIterator hardwareIds = this.newClient.enumerateInstances(op,
										false, false, false, new String[]{"InstanceID","PortWWN","ElementName","iSCSIName"});
			this.cimTimer.finish("InspurMCS_StorageHardwareID");

			String hostId;
			String hostMCS;
			String hostLCT;
			String wwpn;
			String elementName;
			Vector iscsiVec = new Vector();
			while(hardwareIds.hasNext())
			{
				CIMInstance ins = (CIMInstance)hardwareIds.next();

			
				hostId = getStringValue(ins, "InstanceID");
				// hostLCT is everything after the first '-', and hostMCS is the text between the
				// first ':' and the next '-' of the InstanceID.
				hostLCT = hostId.substring((hostId.indexOf('-')+1));
				hostMCS = hostId.split(":")[1].split("-")[0];
				elementName=getStringValue(ins, "ElementName");
				wwpn = getValueAsString(ins, "PortWWN");
				
				// iSCSI names are collected only for code levels 5.1, 6.1 and 6.2
				if(!doIscsi)
				{
					String[] strss=(String[])ins.getProperty("iSCSIName").getValue();
					if(strss!=null)
					for(int i=0;i<strss.length;i++)
						iscsiVec.add(strss[i]);
				}

				for(int i=0;i<mcsVols.size();i++)
				{
					MCSVol61 vol = (MCSVol61)mcsVols.get(i);
					if(vol.LC_target.compareToIgnoreCase(hostLCT) == 0 && hostMCS.equalsIgnoreCase(this.targetMCS))
					{
						MCSVol61 newMcsVol = new MCSVol61();
						newMcsVol.id = vol.id;
						newMcsVol.LC_target = vol.LC_target;
						newMcsVol.volNum = vol.volNum;
						newMcsVol.system = vol.system;
						newMcsVol.name = vol.name;
						newMcsVol.hostName = elementName;
						// With no usable WWPN, the last non-blank iSCSI name collected so far is
						// used; iscsiVec keeps growing across all hardware IDs read before this
						// one.
						if(wwpn==null||wwpn.trim().compareTo("[]")==0||wwpn.trim().equals("")||wwpn.trim().equals("-1"))
	    				{
							for(int j=0;j<iscsiVec.size();j++)
							{
								String strs=iscsiVec.get(j).toString();
								if(strs!=null&&strs.trim().compareTo("")!=0)
									newMcsVol.wwpn = strs;
							}    						
	    				}
						else
	    					newMcsVol.wwpn = wwpn;
						mcsVols.set(i, newMcsVol);
					}
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace(this.log);
		}
		this.log.printDebug("Exit findVolsMappping()");

		return mcsVols;
	}


    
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
        // 106 for too few targets, 605 for an unknown source, 204 for CIM errors with ID 1, 4 or 6
        // and 205 for any other CIM error or exception.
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
            CloseableIterator instances = newClient.enumerateInstances(new CIMObjectPath("InspurMCS_Cluster", DEFAULT_NAMESPACE), false, false, false, new String[]{"Name", "CodeLevel"});
            cimTimer.finish("InspurMCS_Cluster");

            // These are the defaults if no cluster matches targetMCS. In that case bIncremental
            // stays true and mcsCodeLevel and mcsMinorVersion keep their old values.
            double codeLevel = 4.1;
            int minorVersion = 0;
            this.bIncremental = true;
            
            while(instances.hasNext()){
                CIMInstance tmpInst = (CIMInstance)instances.next();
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
            instances = newClient.enumerateInstances(new CIMObjectPath("InspurMCS_HardwareIdStorageVolumeView", DEFAULT_NAMESPACE), false, false, false, new String[]{"VolumeUniqueID","VolumeWWPN", "VolumeName", "VolumeOID", "SystemName"});
            cimTimer.finish("InspurMCS_HardwareIdStorageVolumeView");
            
            while(instances.hasNext()){
                CIMInstance tmpInst = (CIMInstance)instances.next();
                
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
            instances = newClient.enumerateInstances(new CIMObjectPath("InspurMCS_StorageVolume", DEFAULT_NAMESPACE), false, false, false, new String[]{"Name", "ConsumableBlocks","NativeStatus", "DeviceID", "SystemName"});
            cimTimer.finish("InspurMCS_StorageVolume");
    
            while(instances.hasNext()){
                CIMInstance tmpInst = (CIMInstance)instances.next();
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
            HashMap spsPathBySource = new HashMap();
            CIMObjectPath g = null;
            int cntPrepared = 0;
            int cntUnprepared = 0;
            cimTimer.start();
            instances = newClient.enumerateInstances(new CIMObjectPath("InspurMCS_LocalStorageSynchronized", DEFAULT_NAMESPACE), false, false, false, new String[]{"SyncedElement", "SystemElement", "Incremental", "SyncState"});
            cimTimer.finish("InspurMCS_LocalStorageSynchronized");
    
            while(instances.hasNext()){
                CIMInstance tmpInst = (CIMInstance)instances.next();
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
                                    spsPathBySource.put(lcPeg.volNum, g);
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

                            CIMInstance instance = (CIMInstance)newClient.getInstance((CIMObjectPath) spsPathBySource.get(s.volNum), false, false, null);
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
                    // A failure on one relationship is logged and that relationship is not polled;
                    // the rest are still processed and polled.
                    try {
                        UnsignedInteger32 rcodeL = (UnsignedInteger32) newClient.invokeMethod(copStorageConfigService, "ModifySynchronization", inargs, outargs);

                        if (rcodeL.intValue() != 0)
                            log.printDebug("Prepared state returned: " + rcodeL.intValue());
                    } catch(Exception e) {
                        e.printStackTrace(log);
                        newPaths1[i] = null;
                    }
                    cimTimer.finish("Prepared state");
                }

                log.printDebug("<Pending> Please wait for 'Preparing' state to 'Prepared'..");
                cimTimer.start();

                // Poll until every relationship has reached SyncState 4
                for (int i = newPaths1.length - 1; i >= 0; i--) {
                    if (newPaths1[i] == null)
                        continue;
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

                                assignVolS(this.vssFreeInitiator, inarg1, DETACH);
                                assignVolS(this.vssReservedInitiator, inarg1, ATTACH);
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
           
                           rc = assignVolS(this.vssFreeInitiator, inarg1, DETACH);
                       } else
                           rc = 0;

                        // On this return from the free-pool call, the candidate is dropped and the
                        // next one is tried.
                        if (rc == ALREADY_UNASSIGNED) {
                            j.remove();
                            continue;
                        }

                        // Change the reserved mapping unless the targets are reused
                        if (!reuseTarget) {
                            String[] inargs1 = new String[1];
                            inargs1[0] = target.name;
           
                            rc = this.assignVolS(this.vssReservedInitiator, inargs1, ATTACH); 
                        }


                        // 37883 is accepted and reported as 0. Any other failure puts the free
                        // mapping back and ends the search. fFound stays false, so rc becomes 106.
                        if (rc != 0 && rc != ALREADY_ASSIGNED) {
                            assignVolS(this.vssFreeInitiator, new String[]{target.name}, ATTACH);
                            break;
                        }
                        rc = 0;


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
                this.assignVolS(this.vssReservedInitiator, inargs2, DETACH);
                this.assignVolS(this.vssFreeInitiator, inargs2, ATTACH);
            }

            log.printDebug("Exit findTarget(): " + rc);
            return rc;
        } catch(WBEMException e) {
            // IDs 1, 4 and 6 give 204, any other ID 205.
            if (e.getID() == WBEMException.CIM_ERR_FAILED ||
                e.getID() == WBEMException.CIM_ERR_NOT_FOUND || 
                e.getID() == WBEMException.CIM_ERR_INVALID_PARAMETER ) {
                log.printDebug("The CIMOM may not be functioning correctly.");
                rc = 204;
            } else
                rc = 205;

            log.printDebug("findTarget(): " + e.getID());
        } catch(Exception e) {
            log.printDebug("General Exception Occured");
            e.printStackTrace(log);  
            rc = 205;
        }
        
        return rc;
    }
	
	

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
					// The whole name must match, ignoring case. A match on another cluster stops
					// scanning this instance without setting hbaName, and the search moves on.
					if (array[j].equalsIgnoreCase(iname)) {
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
						if (iscsiArray[j].equalsIgnoreCase(iname)) {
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
			if (action == ATTACH) {
				// Invoking exposePaths
				cimTimer.start();
				retcv = (UnsignedInteger32) newClient.invokeMethod(copControllerConfigService, "exposePaths", inpars, outpars);
				cimTimer.finish("exposePaths");

				log.printDebug("exposePaths() returned: "
						+ Integer.parseInt(retcv.toString()));

			} else if (action == DETACH) {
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
			if (retval == ALREADY_UNASSIGNED && action == DETACH) {
				log.printDebug("Warning: while unassigning, one or more vdisks already unassigned from host "
								+ iname);
			} else if (retval == ALREADY_ASSIGNED && action == ATTACH) {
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
			if (e.getID() == WBEMException.CIM_ERR_FAILED || e.getID() == WBEMException.CIM_ERR_NOT_FOUND)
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
			if (e.getID() == WBEMException.CIM_ERR_FAILED || e.getID() == WBEMException.CIM_ERR_NOT_FOUND)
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

	/**
	 * Stops and then removes the local-copy relationships whose synced volume is one of
	 * targetVolume. Returns 0 on success, 1 without a logger, 500/501 for missing or unknown
	 * volumes, 600/601 for missing relationships, and -1 on CIM failure.
	 */
	public int withdrawLocalCopyEx(String[] targetVolume,boolean bDeleteRelatedDisk, String[] relatedDiskVolumeName)
	{
		int result = 1;
		if (this.log == null)
		{
			return result;
		}

		this.log.printDebug("Entered withdrawLocalCopy()");
		if (targetVolume == null)
		{
			this.log.printDebug("No target volume(s).");
			return 500;
		}

		for (int i = 0; i < targetVolume.length; i++)
		{
			if (targetVolume[i] == null)
			{
				this.log.printDebug("Target volume was null.");
				return 501;
			}

			this.log.printDebug(i + ". " + targetVolume[i]);
		}

		// targetMCS is resolved once and then reused by later calls on this object.
		if (this.targetMCS == null)
		{
			this.targetMCS = getTargetStorage(targetVolume);

			if (this.targetMCS == null)
			{
				return 600;
			}

			this.log.printDebug("targetMCS is " + this.targetMCS);
		}

		if ((this.copStorageConfigService == null) &&
				(getSCS() != 0))
		{
			this.log.printDebug("Unable to obtain StorageConfigurationService");

			return -1;
		}

		int withdrawnCount = 0;
		UnsignedInteger32 returncode = null;
		try
		{
			String[] compareID = new String[targetVolume.length];
			// Indexed by target position, so at most 512 targets are supported.
			LCMap61[] targetMap = new LCMap61[512];

			this.cimTimer.start();

			CloseableIterator<CIMInstance> volumeIterator = this.newClient.enumerateInstances(new CIMObjectPath(
					"InspurMCS_StorageVolume", this.DEFAULT_NAMESPACE), false, false, false, new String[] { "Name",
					"ElementName", "DeviceID", "SystemName", "IsSpaceEfficient" });

			this.cimTimer.finish("InspurMCS_StorageVolume");
			this.volumeMap.clear();

			int getIDs = 0;
			while (volumeIterator.hasNext())
			{
				CIMInstance volumeInstance = volumeIterator.next();

				String tempVolName = volumeInstance.getProperty("Name").getValue().toString();
				String tempVolElementName = volumeInstance.getProperty("ElementName").getValue().toString();
				// Keeps the part before the first ':', so "mcs1:node" gives "mcs1".
				String tempVolSystemName = volumeInstance.getProperty("SystemName").getValue()
						.toString().split(":")[0];
				this.volumeMap.put(tempVolElementName, getMCSVol61(volumeInstance));

				for (int i = 0; i < targetVolume.length; i++)
				{
					// A volume matches a target by Name on any system, or by ElementName only when
					// it belongs to targetMCS.
					if ((tempVolName.compareToIgnoreCase(targetVolume[i]) != 0) && ((tempVolElementName
							.compareToIgnoreCase(targetVolume[i]) != 0) || (tempVolSystemName
							.compareToIgnoreCase(this.targetMCS) != 0)))
					{
						continue;
					}

					compareID[i] = volumeInstance.getProperty("DeviceID").getValue().toString();
					getIDs++;

					this.log.printDebug(targetVolume[i] + "<=>" + compareID[i]);
					// Each volume fills at most one slot. A duplicate target name is resolved only
					// if another volume matches it, otherwise 501 is returned.
					break;
				}

				// Stops enumerating once every target has a DeviceID.
				if (targetVolume.length == getIDs)
				{
					break;
				}
			}

			for (int k = 0; k < targetVolume.length; k++)
			{
				if ((compareID != null) && (compareID[k] != null))
				{
					continue;
				}
				this.log.printDebug("The volume or targetMCS could be mistyped or null. " + k);
				return 501;
			}

			// The call.id system property "inspurvcfg" switches to strict counting (600/601) and
			// also includes incremental maps.
			String clientCallStr = System.getProperty("call.id");

			if (clientCallStr == null) {
				clientCallStr = "empty";
			}
			if (clientCallStr.compareToIgnoreCase("inspurvcfg") == 0)
			{
				for (int i = 0; i < targetVolume.length; i++)
				{
					if (compareID[i] != null) {
						continue;
					}
					this.log.printDebug("Invalid volume(s). One or more volume(s) could be mistyped.");
					System.out.println("Invalid volume(s). One or more volume(s) could be mistyped.");
					return 501;
				}

			}

			int syncLCRelationship = 0;

			this.cimTimer.start();

			CloseableIterator<CIMInstance> lcIterator = this.newClient.enumerateInstances(new CIMObjectPath(
					"InspurMCS_LocalStorageSynchronized", this.DEFAULT_NAMESPACE), false, false, false, new String[] {
							"SyncedElement", "SystemElement", "SystemName", "SyncState", "ElementName", "CopyRate",
							"CleanRate", "Incremental", "Name", "Progress" });

			this.cimTimer.finish("InspurMCS_LocalStorageSynchronized");
			this.localcopyMap.clear();
			while (lcIterator.hasNext())
			{
				CIMInstance lcInstance = lcIterator.next();
				CIMObjectPath vdsIdentity = (CIMObjectPath) lcInstance.getProperty(
						"SyncedElement").getValue();
				String syncedSystemName = vdsIdentity.getKey("SystemName").getValue().toString()
						.split(":")[0];

				String syncedDeviceID = vdsIdentity.getKey("DeviceID").getValue().toString();

				CIMInstance systemElementVolume = this.newClient
						.getInstance(getCOPValue(lcInstance,
								"SystemElement"), false, false, null);

				CIMInstance syncedElementVolume = this.newClient
						.getInstance(getCOPValue(lcInstance,
								"SyncedElement"), false, false, null);

				String lcName = getStringValue(lcInstance, "ElementName");
				LCMap61 lc = new LCMap61(lcName,
						getMCSVol61(systemElementVolume),
						getMCSVol61(syncedElementVolume),
						getIntValue(lcInstance, "CopyRate", 0),
						getIntValue(lcInstance, "CleanRate", 0),
						getIntValue(lcInstance, "Progress", 0),
						getIntValue(lcInstance, "SyncState", 0));

				lc.setCopLCMap(lcInstance.getObjectPath());
				lc.setIncremental(getBooleanValue(lcInstance, "Incremental"));
				lc.setId(getStringValue(lcInstance, "Name"));

				if (lcName != null)
				{
					this.localcopyMap.put(lcName, lc);
				}

				for (int j = 0; j < targetVolume.length; j++)
				{
					if (compareID[j] == null)
					{
						this.log.printDebug("compareID[" + j + "] is null");
						continue;
					}

					// A relationship matches on its SyncedElement DeviceID and system. Callers
					// other than inspurvcfg skip incremental maps.
					if ((syncedDeviceID.compareToIgnoreCase(compareID[j]) != 0)
							|| (syncedSystemName.compareToIgnoreCase(this.targetMCS) != 0)
							|| (!(clientCallStr
									.equalsIgnoreCase("inspurvcfg")) && (lc
											.isIncremental())))
					{
						continue;
					}

					targetMap[j] = lc;

					if (targetMap[j] != null)
					{
						syncLCRelationship++;
					}
					break;
				}

			}

			if (clientCallStr.equalsIgnoreCase("inspurvcfg"))
			{
				if (syncLCRelationship == 0)
				{
					this.log.printDebug("Please choose a right target volume to delete localcopy relationship.");
					return 600;
				}

				if (syncLCRelationship != targetVolume.length)
				{
					this.log.printDebug("One of the selected localcopy volume is invalid. Please check!");

					return 601;
				}

			}
			else if (syncLCRelationship == 0)
			{
				// Callers other than inspurvcfg treat "nothing to withdraw" as success.
				this.log.printDebug("No specified volumes were in storage synchronized relationships.");

				return 0;
			}

			List<String> dependentkeys = new ArrayList<String>();
			List<LCMap61> dependentMaps = new ArrayList<LCMap61>();

			boolean[] have_ds_dds_flags = new boolean[targetMap.length];

			for (int k = 0; k < targetMap.length; k++)
			{
				if (targetMap[k] == null) {
					continue;
				}
				have_ds_dds_flags[k] = false;

				// Dependents are gathered only when deleting related disks and only for maps whose
				// copy rate is 0.
				if ((!bDeleteRelatedDisk) ||
						(targetMap[k].getCopyRate() != 0))
				{
					continue;
				}

				List<String> ds_dds_volume_list = getDownStreamDisks(targetMap[k],false);

				// Each entry has the form "key;volume". The key looks up localcopyMap, and the
				// volume name becomes part of relatedDiskVolumeName[0]. Reverse order puts the
				// last entry first in dependentMaps.
				for (int i1 = ds_dds_volume_list.size() - 1; i1 >= 0; i1--)
				{
					String sysName_deID = ds_dds_volume_list.get(i1);
					String[] str_split = sysName_deID.split(";");

					LCMap61 tempLcMap = (LCMap61)this.localcopyMap.get(str_split[0]);
					dependentMaps.add(tempLcMap);
				}

				dependentkeys.addAll(ds_dds_volume_list);

				// This flag adds the StopDependentMaps argument when the map is stopped.
				have_ds_dds_flags[k] = (ds_dds_volume_list.size() > 0);
			}

			LCMap61[] tarMap = targetMap;

			if ((bDeleteRelatedDisk) &&
					(relatedDiskVolumeName != null) &&
					(relatedDiskVolumeName.length > 0))
			{
				StringBuffer deleteRltDiskStr = new StringBuffer();

				for (String tempStr : dependentkeys)
				{
					String[] tempArray = tempStr.split(";");

					if (deleteRltDiskStr.length() > 0)
					{
						deleteRltDiskStr.append(";");
					}
					deleteRltDiskStr.append(tempArray[1]);
				}

				// Output parameter: dependent volume names joined by ';', for example "v2;v3". It
				// is empty when there are no dependents.
				relatedDiskVolumeName[0] = deleteRltDiskStr.toString();

				// Dependent maps are placed ahead of the targets so they are stopped and withdrawn
				// first. For example, 2 dependents plus 512 target slots gives 514 entries.
				tarMap = new LCMap61[targetMap.length + dependentMaps.size()];

				dependentMaps.toArray(tarMap);
				System.arraycopy(targetMap, 0, tarMap,
						dependentMaps.size(), targetMap.length);
			}

			// Dependent maps stand ahead of the targets in tarMap; the flags follow targetMap.
			int d = tarMap.length - targetMap.length;

			int i2 = 0;

			for (int k = 0; k < tarMap.length; k++)
			{
				if (tarMap[k] == null) {
					continue;
				}
				this.log.printDebug(i2++ + ". " + tarMap[k].getName());
			}
			Object lcSyncStateCv = null;
			CIMArgument[] outParams1 = new CIMArgument[10];
			
			int argCount = 0;

			for (int k = 0; k < tarMap.length; k++)
			{
				if (tarMap[k] == null)
				{
					continue;
				}

				CIMInstance lcInst = this.newClient.getInstance(tarMap[k].getCopLCMap(), false,
						false, null);
				int currentState = new Integer(lcInst.getProperty("SyncState").getValue()
						.toString()).intValue();

				// SyncState 5 ('Copying', per the log) is stopped with Operation 8. Setting
				// currentState to 1 then makes the later 3 and 4 branches skip this map.
				if (currentState == 5) {
					int pc = 0;

					CIMArgument[] inParams1 = null;

					if ((bDeleteRelatedDisk) && k >= d && (have_ds_dds_flags[k - d]))
					{
						inParams1 = new CIMArgument[3];
						inParams1[(pc++)] = new CIMArgument("StopDependentMaps",
								CIMDataType.UINT32_T, new UnsignedInteger16("4"));
					}
					else
					{
						inParams1 = new CIMArgument[2];
					}

					inParams1[(pc++)] = new CIMArgument("Synchronization",
							CIMDataType.getDataType(tarMap[k].getCopLCMap()),
							tarMap[k].getCopLCMap());
					inParams1[(pc++)] = new CIMArgument("Operation",
							CIMDataType.UINT32_T, new UnsignedInteger16("8"));

					this.cimTimer.start();
					returncode = (UnsignedInteger32) this.newClient.invokeMethod(this.copStorageConfigService,
							"ModifySynchronization", inParams1, outParams1);
					this.cimTimer.finish("Copying->stopped state");

					if (returncode.intValue() != 0) {
						this.log.printDebug("WARNING: Copying->stopped state returned: "
								+ Integer.parseInt(returncode.toString()));
					}
					currentState = 1;
				}
				if (currentState == 3)
				{
					this.log.printDebug("<Pending> Please wait for 'Preparing' state to 'Prepared'..");

					this.cimTimer.start();
					// re-poll this map while it is still 'Preparing'
					while (currentState == 3)
					{
						lcInst = this.newClient.getInstance(tarMap[k].getCopLCMap(), false, false,
								null);
						currentState = new Integer(lcInst.getProperty("SyncState")
								.getValue().toString()).intValue();
					}
					this.cimTimer.finish("Completed waiting state");
				}
				// Only maps in state 4 ('Prepared') are stopped with Operation 7. Maps in any
				// other state wait for the quiesce loop.
				if (currentState != 4) continue;
				int pc = 0;

				CIMArgument[] inParams1 = null;

				if ((bDeleteRelatedDisk) && k >= d && (have_ds_dds_flags[k - d]))
				{
					inParams1 = new CIMArgument[3];
					inParams1[(pc++)] = new CIMArgument("StopDependentMaps",
							CIMDataType.UINT32_T, new UnsignedInteger16("4"));
				}
				else
				{
					inParams1 = new CIMArgument[2];
				}

				inParams1[(pc++)] = new CIMArgument("Synchronization",
						CIMDataType.getDataType(tarMap[k].getCopLCMap()),
						tarMap[k].getCopLCMap());
				inParams1[(pc++)] = new CIMArgument("Operation",
						CIMDataType.UINT32_T, new UnsignedInteger16("7"));

				outParams1 = new CIMArgument[10];

				this.cimTimer.start();
				returncode = (UnsignedInteger32) this.newClient.invokeMethod(this.copStorageConfigService,
						"ModifySynchronization", inParams1, outParams1);
				this.cimTimer.finish("Prepared->stopped state");

				if (returncode.intValue() != 0) {
					this.log.printDebug("WARNING: Prepared->stopped state returned: "
							+ Integer.parseInt(returncode.toString()));
				}
				currentState = 1;
			}

			this.cimTimer.start();

			this.log.printDebug("<Pending> Please wait for the vdisk state changes to 'Quiesced'..");
			// Shared retry budget of 90 polls, 2 s apart, about 180 s. It is reset only when a map
			// already sits in state 2, 9, 11 or 6. Once it reaches 0, each later map that isn't
			// ready gets only a warning, and the loop moves on.
			int pollsLeft = 90;
			for (int i1 = tarMap.length - 1; i1 >= 0; i1--)
			{
				LCMap61 tmplc = tarMap[i1];

				if (tmplc == null) {
					continue;
				}
				CIMInstance lcInstance = this.newClient.getInstance(tmplc.getCopLCMap(), false, false,
						null);
				int state = new Integer(lcInstance.getProperty("SyncState").getValue().toString())
						.intValue();
				if ((state == 2) || (state == 9) || (state == 11) || (state == 6))
				{
					pollsLeft = 90;
				}
				else
				{
					try {
						this.log.printDebug(tarMap[i1].getName() + " syncState: " + state + " wait: "
								+ pollsLeft);

						Thread.sleep(2000L);
					} catch (Exception e) {
					}
					// retry the same map while the timeout has not run out
					if (pollsLeft > 0) {
						pollsLeft--;
						i1++;
					}
					else {
						this.log.printDebug("Warning: waiting lcmap [" + tarMap[i1].getName()
								+ "] to stopped state timeout, ignore it's state");
					}
				}
			}

			this.cimTimer.finish("Completed waiting state");

			for (int i1 = 0; i1 < tarMap.length; i1++)
			{
				if (tarMap[i1] != null)
				{
					// Final removal uses Operation 2 with Force set to true.
					CIMArgument[] inParams2 = new CIMArgument[3];

					inParams2[0] = new CIMArgument("Synchronization",
							CIMDataType.getDataType(tarMap[i1].getCopLCMap()),
							tarMap[i1].getCopLCMap());
					inParams2[1] = new CIMArgument("Force",
							CIMDataType.BOOLEAN_T, new Boolean(true));
					inParams2[2] = new CIMArgument("Operation", CIMDataType.UINT16_T,
							new UnsignedInteger16("2"));

					CIMArgument[] outParams2 = new CIMArgument[10];

					this.cimTimer.start();
					returncode = (UnsignedInteger32) this.newClient.invokeMethod(this.copStorageConfigService,
							"ModifySynchronization", inParams2, outParams2);
					this.cimTimer.finish("withdrawLocalCopy()");

					int returnvalue = returncode.intValue();

					if (returnvalue != 0)
					{
						this.log.printDebug("withdrawLocalCopy() returned: " + returnvalue);
						// A return value of 38863 retries the same map after 2 s. There is no
						// limit on these retries.
						if (returnvalue == 38863)
						{
							i1--;
							Thread.sleep(2000L);
						}
					}
					else {
						// Nulling the slot keeps a withdrawn map from being counted or withdrawn
						// again.
						tarMap[i1] = null;
						withdrawnCount++;
					}
				}
			}

			if (withdrawnCount < targetVolume.length)
			{
				this.log.printDebug("Succeed with warning: Not all volumes were in LC relationships.");
			}

		}
		catch (WBEMException cimE)
		{
			cimE.printStackTrace(this.log);
			// A CIM error whose message mentions NullPointerException is treated as having nothing
			// to withdraw.
			if (cimE.getMessage().indexOf("NullPointerException") != -1)
			{
				this.log.printDebug("No volumes found in Synced state");

				return 0;
			}

			this.log.printDebug("The CIMOM may not be functioning correctly.");

			return -1;
		}
		catch (Exception e)
		{
			e.printStackTrace(this.log);
			return -1;
		}
		if (returncode == null)
		{
			this.log.printDebug("CIMValue is null pointer.");
			return -1;
		}

		// Only the last ModifySynchronization return code decides the result. Earlier failures
		// show up only in the log.
		if (Integer.parseInt(returncode.toString()) == 0)
		{
			this.log.printDebug("Total " + withdrawnCount + " volume(s) withdrawn successful.");
			this.log.printDebug("Exit withdrawLocalCopy()");
			return 0;
		}

		return -1;
	}

	/**
	 * Withdraws without deleting related downstream disks.
	 */
	public int withdrawLocalCopy(String[] targetVolume)
	{
		return withdrawLocalCopyEx(targetVolume,false,null);
	}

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
			Set<Integer> found = new HashSet<Integer>();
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
				CIMInstance cimi = e.next();
				volumeID = (String) cimi.getProperty("VolumeUniqueId").getValue();
				volumeName = (String) cimi.getProperty("VolumeName").getValue();
				
				for(int i=0; i < volumes.length; i++){
				    // A requested entry matches either the unique ID or the volume name,
				    // case-insensitively.
				    if (volumeID.compareToIgnoreCase(volumes[i]) != 0 && volumeName.compareToIgnoreCase(volumes[i]) != 0) {
					continue;
				    }
				    // A volume mapped to several hosts has one view row per host; the first row
				    // already collects all of its initiators.
				    if (!found.add(i)) {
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
				}
				// Enumeration stops once every requested entry has matched.
				if(found.size() == volumes.length){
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
			    CIMInstance cimi = e.next();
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
                CIMInstance cimi = e.next();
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
			
			// attach and detach are not reset for each key, so a key with no real initiator
			// (empty or "Unassigned") reuses the values left by the previous key.
			boolean detach = true;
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
                            detach = false;
                        } else {
                            // Otherwise, we continue as expected
                            log.printDebug("Unassigning vdisk(s) from host WWPN: " + initiatorShark);
                            // Mode 2 unassigns the group from this initiator. Each key's result
                            // overwrites toReturn, so the final return reflects the last key
                            // processed.
                            toReturn = assignVolS(initiatorShark, iterateVolumes, DETACH);
        
                            // 38163 is the error if the volume is not assigned
                            if (toReturn != 0 && toReturn != ALREADY_UNASSIGNED) {
                                log.printDebug("Detach returned: " + toReturn);
                                attach = false;
                                detach = false; // if you can't detach, don't
                                // try the rest
                            } else {
                                detach = true;
                                attach = true;
                            }
                        }
                    }
				}
				
				// The whole VolumeToClean list is withdrawn once per key, not just this key's
				// volumes, and never for inspurvcfg.
				if(detach && VolumeToClean.length != 0  && !(call_id.equalsIgnoreCase("inspurvcfg"))){
				   if(VolumeToClean[0] != null){
                        int ret1 = withdrawLocalCopy(VolumeToClean);
                        // 501 is accepted the same way as 0.
                        if (ret1 == 0 || ret1 == 501) {
                            // detach is true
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
                    toReturn = assignVolS(this.vssFreeInitiator, iterateVolumes, ATTACH);
                    if (toReturn != 0 && toReturn != ALREADY_ASSIGNED) {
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
			// returns -1, as does any other error at once.
			while(cnt<3){
			    try {
			    		IscsiWWPN = newClient.enumerateInstances(new CIMObjectPath("InspurMCS_StorageHardwareID", DEFAULT_NAMESPACE), false, false, false,
								new String[]{"PortWWN", "StorageID", "State", "iSCSIName"});
				    	cimTimer.finish("InspurMCS_StorageHardwareID");
			        break;
			    } catch (WBEMException e) {
			        if(e.getID() == WBEMException.CIM_ERR_FAILED){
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
			        } else {
			            return -1;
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
			    CIMInstance cimi = IscsiWWPN.next();
			    // StorageID must contain a ':'. Without it, cluster[1] throws and the call returns
			    // 703.
			    String cluster[] = (cimi.getProperty("StorageID").getValue().toString()).split(":");
	            Vector vNames = new Vector();
	            if(iscsiSupport == 0){	            		            
	                String[] arr2= (String[]) cimi.getProperty("iSCSIName").getValue();
	                for(int k=0; (arr2 != null && k < arr2.length); k++){
	                    vNames.add(arr2[k]);
	                }
	            }
	            
	            Vector pwwns = new Vector();
	            String[] pwwnArr = (String[]) cimi.getProperty("PortWWN").getValue();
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

	/**
	 * Prints the volume list; "-l" selects the long format.
	 */
	private void printout (Vector path, String print) {
		// Any argument containing "-l" anywhere selects the long format.
		if (print.contains("-l")) {
			System.out.println(padColumn("ID", 20) + padColumn("Unique ID", 24) + padColumn("System Name", 20)
				+ padColumn("Volume Name", 18) + padColumn("GB", 10)
				+ padColumn("Bytes", 16) + padColumn("Operational", 13)
				+ padColumn("Health", 9) + padColumn("Type", 16)
				+ padColumn("Host Name", 16) + padColumn("Host WWPN", 16));
			System.out.println("----------------------------------------------------------------------------------------------------------------------------------------------------------------------------------");
			
			// Every element of path must be an MCSVol61, or the cast throws ClassCastException.
			for (int j = 0; j < path.size(); j++) {
				MCSVol61 vol61 = (MCSVol61)path.get(j);
				System.out.println(padColumn(vol61.host, 8) + padColumn(vol61.id, 36)
					+ padColumn(vol61.hostName, 20) + padColumn(vol61.name, 18)
					+ padColumn(vol61.cap, 10) + padColumn(vol61.bytes, 16)
					+ padColumn(vol61.adapter, 13) + padColumn(vol61.array, 9)
					+ padColumn(vol61.cluster, 16) + padColumn(vol61.friendlyName, 16)
					+ padColumn(vol61.wwpn, 1));
			}
		} else {
			System.out.println("ID\t" + padColumn("Volume Name", 20) + padColumn("GB", 10)
				+ padColumn("Bytes", 16) + padColumn("Health", 9)
				+ padColumn("Type", 16) + padColumn("Status", 1));
			System.out.println("-----------------------------------------------------------------------------------------");
			
			for (int j = 0; j < path.size(); j++) {
				MCSVol61 vol61 = (MCSVol61)path.get(j);
				System.out.println(padColumn(vol61.host, 8) + padColumn(vol61.name, 20)
					+ padColumn(vol61.cap, 10) + padColumn(vol61.bytes, 16)
					+ padColumn(vol61.array, 9) + padColumn(vol61.cluster, 16)
					+ padColumn(vol61.LC_target, 1));
			}
		}
		
		System.out.println("\nTotal volumes: [" + path.size() + "]");
	}
	
	/**
	 * vol 信息扩展在'-l' 和 非'-l'列出属性 Get the local copy relationship between two volumes
	 */
	private void listinlc (String print) {
		CIMTimer timer = new CIMTimer(log);
		try {
			// Only these properties are requested, so any property read from the volume instances
			// below has to stay in this list.
			String[] volProperty = { "DeviceID", "LCID", "ElementName", "LCName",
				"SystemName", "UniqueID", "IsSpaceEfficient" };
			Vector db = new Vector();
			timer.start();
			CloseableIterator vmcs = newClient.enumerateInstances(new CIMObjectPath(
				"InspurMCS_StorageVolume", DEFAULT_NAMESPACE), false, false, false,
				volProperty);
			timer.finish("InspurMCS_StorageVolume");

			while (vmcs.hasNext()) {
				CIMInstance pi = (CIMInstance)vmcs.next();
				MCSVol61 tmp = new MCSVol61();
				// DeviceID, ElementName, SystemName and UniqueID are dereferenced without a null
				// check. A missing value throws and ends in the general catch, so no table is
				// printed.
				tmp.id = pi.getProperty("DeviceID").getValue().toString();
				tmp.friendlyName = pi.getProperty("ElementName").getValue().toString();
				String systemName = pi.getProperty("SystemName").getValue().toString();
				// Only the part of SystemName before the first ':' is kept, so "a:b" becomes "a".
				// This lets it match the relationship's SystemName keys, which are trimmed the
				// same way.
				tmp.system = systemName.split(":")[0];
				tmp.name = pi.getProperty("UniqueID").getValue().toString();
				
				// A null IsSpaceEfficient leaves sevol unset. A non-null value gives "Standard"
				// only when it is false.
				Boolean seb = (Boolean)pi.getProperty("IsSpaceEfficient").getValue();
				String st = "";
				if (seb != null) {
					String esb = seb.toString();
					if (esb.compareToIgnoreCase("FALSE") == 0) {
						tmp.sevol = "Standard";
					} else {
						tmp.sevol = "Space Efficient";
					}
				}
				
				Object host = pi.getProperty("LCID").getValue();
				if (host != null) {
					tmp.host = host.toString();
				} else {
					tmp.host = "N/A";
				}
				
				Object hname = pi.getProperty("LCName").getValue();
				
				if (hname != null) {
					tmp.hostName = hname.toString();
				} else {
					tmp.hostName = "N/A";
				}
				
				// db holds every volume once and is searched again for both ends of each
				// relationship.
				db.add(tmp);
			}
			
			Vector src = new Vector();
			Vector tgt = new Vector();
			
			// As with the volume query, every property read in the loop below must appear in this
			// list.
			String[] logProperty = { "SyncedElement", "SystemElement", "Incremental",
				"Progress", "SyncState", "StartTime", "CopyRate", "CleanProgress",
				"CleanRate", "Name", "ElementName" };
			cimTimer.start();
			CloseableIterator lcs = newClient.enumerateInstances(new CIMObjectPath(
				"InspurMCS_LocalStorageSynchronized", DEFAULT_NAMESPACE), false,
				false, false, logProperty);
			cimTimer.finish("InspurMCS_LocalStorageSynchronized");
			while (lcs.hasNext()) {
				CIMInstance lci = (CIMInstance)lcs.next();
				// SystemElement is treated as the copy source and SyncedElement as the copy
				// target.
				CIMObjectPath src_path = (CIMObjectPath)lci.getProperty("SystemElement")
						.getValue();
				CIMObjectPath tgt_path = (CIMObjectPath)lci.getProperty("SyncedElement")
						.getValue();
				
				String src_sys = src_path.getKey("SystemName").getValue().toString();
				src_sys = src_sys.split(":")[0];
				String tgt_sys = tgt_path.getKey("SystemName").getValue().toString();
				tgt_sys = tgt_sys.split(":")[0];
				Boolean success = null;
				Object clpg = null;
				Object stime = null;
				String inc = "";
				String lc_name = "";
				String host_name = "";
				String start_time = "";
				String cleanp = "";	
				String copyp = "";
				String cleanr = "";
				String copyr = "";
				
				success = (Boolean)lci.getProperty("Incremental").getValue();
				lc_name = lci.getProperty("Name").getValue().toString();
				host_name = lci.getProperty("ElementName").getValue().toString();
				if (success != null) {
					inc = success.toString();
				} else {
					inc = "N/A";
				}
				String src_lid = src_path.getKey("DeviceID").getValue().toString();
				String tgt_lid = tgt_path.getKey("DeviceID").getValue().toString();
				// These four values are converted to strings without null checks, so a null value
				// ends the listing through the general catch.
				cleanr = lci.getProperty("CleanRate").getValue().toString();
				copyr = lci.getProperty("CopyRate").getValue().toString();
				copyp = lci.getProperty("Progress").getValue().toString();
				cleanp = lci.getProperty("CleanProgress").getValue().toString();
				stime = lci.getProperty("StartTime").getValue();
				if (stime != null) {
					start_time = stime.toString();
				} else {
					start_time = "N/A";
				}

				// SyncState must be a decimal integer. Any other value throws
				// NumberFormatException, which reaches the general catch before any table is
				// printed.
				int isynp = Integer.valueOf(lci.getProperty("SyncState").getValue()
						.toString());
				// A volume matches on DeviceID and on the trimmed system name, both compared
				// case-insensitively. Each relationship must match exactly one source and one
				// target volume, because src and tgt are later paired by index.
				for (int i = 0; i < db.size(); i++) {
					MCSVol61 tmp = (MCSVol61)db.get(i);	
					if (tmp.id.compareToIgnoreCase(src_lid) == 0
							&& tmp.system.compareToIgnoreCase(src_sys) == 0) {
						MCSVol61 mcsvol = new MCSVol61();
						mcsvol.LC_target = lc_name;
						mcsvol.name = tmp.name;
						mcsvol.id = tmp.id;
						mcsvol.friendlyName = tmp.friendlyName;
						mcsvol.host = tmp.host;
						mcsvol.hostName = host_name;
						mcsvol.system = tmp.system;
						mcsvol.wwpn = start_time;
						mcsvol.sevol = tmp.sevol;
						src.add(mcsvol);
					} 
					
					if (tmp.id.compareToIgnoreCase(tgt_lid) == 0
							&& tmp.system.compareToIgnoreCase(tgt_sys) == 0) {
						MCSVol61 mcsvol = new MCSVol61();
						mcsvol.LC_target = lc_name;
						mcsvol.name = tmp.name;
						mcsvol.id = tmp.id;
						mcsvol.friendlyName = tmp.friendlyName;
						mcsvol.host = tmp.host;
						mcsvol.hostName = host_name;
						mcsvol.system = tmp.system;
						mcsvol.sevol = tmp.sevol;
						// The target entry reuses volume fields to carry relationship data.
						// adapter holds Incremental, volNum the copy rate, array the copy
						// progress, cluster the clean rate, progress the clean progress, wwpn the
						// start time and cap the status text.
						mcsvol.adapter = inc;
						mcsvol.cluster = cleanr;
						mcsvol.volNum = copyr;
						mcsvol.array = copyp;
						mcsvol.wwpn = start_time;
						mcsvol.progress = cleanp;

						// Map the SyncState value to a readable status
						switch (isynp) {
						case 2:
							mcsvol.cap = "Initialized";
							break;
						case 3:
							mcsvol.cap = "PrepareInProgress";
							break;
						case 4:
							mcsvol.cap = "Prepared";
							break;
						case 5:
							mcsvol.cap = "ResyncInProgress";
							break;
						case 6:
							mcsvol.cap = "Synchronized";
							break;
						case 7:
							mcsvol.cap = "Fracture In Progress";
							break;
						case 8:
							mcsvol.cap = "QuiesceInProgress";
							break;
						case 9:
							mcsvol.cap = "Quiesced";
							break;
						case 10:
							mcsvol.cap = "Restore In Progresss";
							break;
						case 11:
							mcsvol.cap = "Idle or Copied";
							break;
						case 12:
							mcsvol.cap = "Broken";
							break;
						case 13:
							mcsvol.cap = "Fractured";
							break;
						default:
							mcsvol.cap = "DMTF Reserved";
							break;
						}
						tgt.add(mcsvol);
					}
				}
			}
			
			if (print.contains("-l")) {
				StringBuffer sb = new StringBuffer();
				sb.append(padColumn("LC ID", 6));
				sb.append(padColumn("LC Name", 16));
				sb.append(padColumn("Src ID", 8));
				sb.append(padColumn("Src Name", 18));
				sb.append(padColumn("Unique ID", 38));
				sb.append(padColumn("Src Type", 16));
				sb.append(padColumn("Tgt ID", 8));
				sb.append(padColumn("Tgt Name", 18));
				sb.append(padColumn("Unique ID", 36));
				sb.append(padColumn("Tgt Type", 16));
				sb.append(padColumn("System", 18));
				sb.append(padColumn("InLC", 8));
				sb.append(padColumn("Cp.Rate", 8));
				sb.append(padColumn("Cp%", 5));
				sb.append(padColumn("Cl.Rate", 8));
				sb.append(padColumn("Cl%", 5));
				sb.append(padColumn("Start Time", 16));
				sb.append(padColumn("Status", 12));
				System.out.println("\t\t\t\t\t\t\t\t\t\t\t\t<Please use the target volume name or the target unique ID to del localcopy relationship>");
				System.out.println(sb.toString());
				System.out.println("------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------");
				
				// src.get(i) and tgt.get(i) are read as one pair, so both vectors must have been
				// filled in the same order and to the same count.
				for (int i = 0; i < src.size(); i++) {
					MCSVol61 mcs_src = (MCSVol61)src.get(i);
					MCSVol61 mcs_tgt = (MCSVol61)tgt.get(i);
					String host_name = "";
					if (mcs_src.hostName.compareToIgnoreCase("many") == 0) {
						host_name = mcs_tgt.hostName;
					} else {
						host_name = mcs_src.hostName;
					}
					
					System.out.println(padColumn(mcs_src.LC_target, 6) + padColumn(host_name, 16)
						+ padColumn(mcs_src.id, 8) + padColumn(
						mcs_src.friendlyName, 18) + padColumn(mcs_src.name, 38)
						+ padColumn(mcs_src.sevol, 16) + padColumn(
						mcs_tgt.id, 8) + padColumn(mcs_tgt.friendlyName, 18)
						+ padColumn(mcs_tgt.name, 36) + padColumn(mcs_tgt.sevol, 16)
						+ padColumn(mcs_tgt.system, 18) + padColumn(mcs_tgt.adapter, 8)
						+ padColumn(mcs_tgt.volNum, 8) + padColumn(mcs_tgt.array, 5)
						+ padColumn(mcs_tgt.cluster, 8) + padColumn(mcs_tgt.progress, 5)
						+ padColumn(mcs_tgt.wwpn, 16) + padColumn(mcs_tgt.cap, 16));
				}
			} else {
				StringBuffer sb = new StringBuffer();
				sb.append(padColumn("LC ID", 6));
				sb.append(padColumn("LC Name", 16));
				sb.append(padColumn("Src ID", 8));
				sb.append(padColumn("Src Name", 18));
				sb.append(padColumn("Tgt ID", 8));
				sb.append(padColumn("Tgt Name", 18));
				sb.append(padColumn("InLC", 8));
				sb.append(padColumn("Cp.Rate", 8));
				sb.append(padColumn("Cp%", 5));
				sb.append(padColumn("Cl.Rate", 8));
				sb.append(padColumn("Cl%", 5));
				System.out.println("\t\t\t\t\t"
					+ "<Please use the target vol. name to del lc map>");
				System.out.println(sb.toString());
				System.out.println("----------------------------------------------------------------------------------------------------------");
				
				for (int i = 0; i < src.size(); i++) {
					MCSVol61 mcs_src = (MCSVol61)src.get(i);
					MCSVol61 mcs_tgt = (MCSVol61)tgt.get(i);
					String host_name = "";
					if (mcs_src.hostName.compareToIgnoreCase("many") == 0) {
						host_name = mcs_tgt.hostName;
					} else {
						host_name = mcs_src.hostName;
					}
					
					System.out.println(padColumn(mcs_src.LC_target, 6) + padColumn(host_name, 16)
						+ padColumn(mcs_src.id, 8) + padColumn(
						mcs_src.friendlyName, 18) + padColumn(
						mcs_tgt.id, 8) + padColumn(mcs_tgt.friendlyName, 18)
						+ padColumn(mcs_tgt.adapter, 8) + padColumn(
						mcs_tgt.volNum, 8) + padColumn(mcs_tgt.array, 5)
						+ padColumn(mcs_tgt.cluster, 8) + padColumn(
						mcs_tgt.progress, 5));
				}
			}
			
			// The count is of source matches, so it equals the number of relationships only when
			// each relationship matched one source volume.
			System.out.println("\nTotal: " + src.size() + " pair(s) " + "of localcopy relationship.");
		} catch (WBEMException e) {
			e.printStackTrace(log);
			// A server message mentioning NullPointerException is logged as an empty volume list
			// rather than as a server fault.
			if (e.getMessage().indexOf("NullPointerException") != -1) {
				log.printDebug("No volumes found in list incremental localcopy");
			} else {
				log.printDebug("The CIMOM may not be functioning correctly.");
			}
		} catch (Exception e) {
			log.printDebug("Exception stack");
			e.printStackTrace(log);
		}
	}

	/**
	 * Returns 1 without a logger and 308 without a selector; every other path returns 0.
	 */
	public int listVols(String strParam) {
		if (log == null) {
			return 1;
	}

		log.printDebug("Entered listVolumes()");
		try {
			CIMTimer timer = new CIMTimer(log);
			if ((strParam == null) || (strParam.equals("empty"))) {
				System.out
						.println("Please specify to list 'all|free|reserved|assigned|unassigned|inlc'.");
				log.printDebug("Exit listVolumes()");
				return 308;
			}
			// Any selector containing "inlc" is handled here and skips the volume listing
			// entirely.
			if (strParam.toLowerCase().contains("inlc")) {
				System.out.println("Listing localcopy relationship(s)... \n");
				if (strParam.equals("inlc")) {
					log.printDebug("Listing localcopy mapping..");
				} else {
					log.printDebug("Listing verbose localcopy mapping..");
				}
				listinlc(strParam);
				log.printDebug("Exit listVolumes()");
				return 0;
			}

			if (strParam.toLowerCase().contains("free")) {
				if (strParam.equals("free")) {
					log.printDebug("Listing free volumes..");
				} else {
					log.printDebug("Listing verbose free volumes..");
				}
			} else if (strParam.toLowerCase().contains("reserved")) {
				if (strParam.equals("reserved")) {
					log.printDebug("Listing reserved volumes..");
				} else {
					log.printDebug("Listing verbose reserved volumes..");
				}
			} else if (strParam.toLowerCase().contains("all")) {
				if (strParam.equals("all")) {
					log.printDebug("Listing all volumes..");
				} else {
					log.printDebug("Listing verbose all volumes..");
				}
			} else if ((strParam.compareToIgnoreCase("assigned") == 0)
					|| (strParam.compareToIgnoreCase("-l assigned") == 0)) {
				if (strParam.equals("assigned")) {
					log.printDebug("Listing assigned volumes..");
				} else {
					log.printDebug("Listing verbose assigned volumes..");
				}
			} else if (strParam.toLowerCase().contains("unassigned")) {
				if (strParam.equals("unassigned")) {
					log.printDebug("Listing unassigned volumes..");
				} else {
					log.printDebug("Listing verbose unassigned volumes..");
				}
			}

			// A null here is treated as an unsupported agent: it is only logged and still returns
			// 0.
			Vector<MCSVol61> vsshwID = getStorageHardwareID();
			if (vsshwID == null) {
				log.printDebug("Please check the CIM Agent version that can support MCS code level.");
				
				return 0;
			}

			Vector<MCSVol61> vsshwVID = new Vector<MCSVol61>();
			String viewClassName = "InspurMCS_HardwareIdStorageVolumeView";
			CIMObjectPath viewPath = new CIMObjectPath(viewClassName, DEFAULT_NAMESPACE);

			String SVL_prop[] = new String[] { "VolumeUniqueId", "SystemName",
					"HostOID", "HostName", "VolumeWWPN" };
			timer.start();
			CloseableIterator<CIMInstance> viewIterator = newClient.enumerateInstances(
					viewPath, false, false, false, SVL_prop);
			timer.finish("InspurMCS_HardwareIdStorageVolumeView");
			while (viewIterator.hasNext()) {
				CIMInstance viewLine = viewIterator.next();
				String diskuid = viewLine.getProperty("VolumeUniqueId")
						.getValue().toString();
				String oid = viewLine.getProperty("HostOID").getValue()
						.toString();
				String host = viewLine.getProperty("HostName").getValue()
						.toString();
				String sys = viewLine.getProperty("SystemName").getValue()
						.toString();
				// Only the part before the first ':' is kept, e.g. "sysA:node1" becomes "sysA".
				// The matching between views relies on both sides being cut the same way.
				String[] sysParts = sys.split(":");
				sys = sysParts[0];
				String wwpn = viewLine.getProperty("VolumeWWPN").getValue()
						.toString();
				MCSVol61 viewVol = new MCSVol61();
				viewVol.id = diskuid;
				viewVol.host = oid;
				// Here hostName holds the system name and friendlyName the host name; the matching
				// below compares them in that arrangement.
				viewVol.hostName = sys;
				viewVol.friendlyName = host;
				viewVol.wwpn = wwpn;
				vsshwVID.add(viewVol);
			}
			viewIterator.close();

			// 完全映射列表vsshwVID
			Vector vsshwTempID = vsshwVID;
			for (int di = 0; di < vsshwVID.size(); di++) {
				MCSVol61 vsshwvid = vsshwVID.get(di);
				StringBuffer wwpnBuffer = new StringBuffer();
				// Walking di2 downward means a removal never shifts an index this inner loop has
				// yet to visit.
				for (int di2 = vsshwTempID.size() - 1; di2 >= 0; di2--) {
					if (di == di2)
						continue;
					MCSVol61 otherVol = (MCSVol61) vsshwTempID.get(di2);
					if (vsshwvid.id.equals(otherVol.id)) {
						MCSVol61 vshw = new MCSVol61();
						vshw.id = vsshwvid.id;
						vshw.host = vsshwvid.host;
						vshw.hostName = vsshwvid.hostName;
						vshw.friendlyName = vsshwvid.friendlyName;
						wwpnBuffer.append(otherVol.wwpn + " ");
						vshw.wwpn = vsshwvid.wwpn.concat(" "
								+ wwpnBuffer.toString());
						vsshwVID.set(di, vshw);
						vsshwTempID.remove(di2);
					}
				}
			}

			// 完全映射列表
			for (int i = 0; i < vsshwVID.size(); i++) {
				MCSVol61 vsshw_sl = vsshwVID.get(i);
				for (int j = 0; j < vsshwID.size(); j++) {
					MCSVol61 hardwareId = vsshwID.get(j);
					if ((vsshw_sl.hostName
							.compareToIgnoreCase(hardwareId.system) == 0)
							&& (((vsshw_sl.host
									.compareToIgnoreCase(hardwareId.host) == 0 ? 1 : 0)
							& (vsshw_sl.friendlyName
									.compareToIgnoreCase(hardwareId.hostName) == 0 ? 1 : 0)) != 0)) {
						// 封装volume
						MCSVol61 mappedVol = new MCSVol61();
						mappedVol.id = vsshw_sl.id;
						mappedVol.hostName = vsshw_sl.hostName;
						mappedVol.friendlyName = vsshw_sl.friendlyName;
						mappedVol.wwpn = hardwareId.wwpn;
						// 按照hostname和friendlyname存储完全映射列表
						mappedVol.progress = vsshw_sl.wwpn;
						vsshwVID.set(i, mappedVol);
					}
				}
			}

			// 所有存储设备上的卷列表UnassignedVolume
			Vector vssuaVolume = new Vector();
			Vector vssVolume = new Vector();
			String className = "InspurMCS_StorageVolume";
			CIMObjectPath p = new CIMObjectPath(className, DEFAULT_NAMESPACE);

			String SLV_prop[] = new String[] { "DeviceID", "ConsumableBlocks",
					"ElementName", "SystemName", "Name", "IsSpaceEfficient",
					"OperationalStatus", "NativeStatus"};
			timer.start();
			CloseableIterator<CIMInstance> it = newClient.enumerateInstances(p,
					false, false, false, SLV_prop);
			timer.finish("InspurMCS_StorageVolume");

			while (it.hasNext()) {
				CIMInstance vssline = it.next();
				String volume = vssline.getProperty("Name").getValue()
						.toString();

				String hostname = vssline.getProperty("SystemName").getValue()
						.toString();
				String[] hostone = hostname.split(":");
				hostname = hostone[0];
				String host = vssline.getProperty("DeviceID").getValue()
						.toString();
				String udname = vssline.getProperty("ElementName").getValue()
						.toString();
				String capbytes = vssline.getProperty("ConsumableBlocks")
						.getValue().toString();
				BigDecimal bytes = new BigDecimal(capbytes);
				String gigcapacity = String.valueOf(bytesToGig(String
						.valueOf(bytes)));

				// Only the first OperationalStatus element sets adapter. An empty array throws an
				// exception that the WBEMException handler below does not catch.
				UnsignedInteger16[] systemUint16 = (UnsignedInteger16[]) vssline
						.getProperty("OperationalStatus").getValue();
				UnsignedInteger16 nativeUint16 = (UnsignedInteger16) vssline
						.getProperty("NativeStatus").getValue();

				Boolean spaceEfficient = (Boolean) vssline.getProperty(
						"IsSpaceEfficient").getValue();

				MCSVol61 vsstree = new MCSVol61();
				vsstree.hostName = hostname;
				vsstree.host = host;
				vsstree.name = udname;
				vsstree.cap = gigcapacity;
				vsstree.id = volume;
				vsstree.wwpn = "N/A";
				vsstree.friendlyName = "N/A";
				vsstree.LC_target = "Unassigned";
				vsstree.bytes = bytes.toString();

				if (systemUint16[0].intValue() == 2) {
					vsstree.adapter = "OK";
				} else if (systemUint16[0].intValue() == 1) {
					vsstree.adapter = "Other";
				} else if (systemUint16[0].intValue() == 3) {
					vsstree.adapter = "Degraded";
				} else if (systemUint16[0].intValue() == 6) {
					vsstree.adapter = "Failure";
				} else if (systemUint16[0].intValue() == 7) {
					vsstree.adapter = "Error";
				} else if (systemUint16[0].intValue() == 10) {
					vsstree.adapter = "Stopped";
				} else {
					// Codes not listed above are shown as their number.
					vsstree.adapter = systemUint16[0].toString();
				}
				if (nativeUint16.intValue() == 1) {
					vsstree.array = "GOOD";
				} else if (nativeUint16.intValue() == 2) {
					vsstree.array = "Degraded";
				} else if (nativeUint16.intValue() == 3) {
					vsstree.array = "Formatting";
				} else if (nativeUint16.intValue() == 0) {
					vsstree.array = "Offline";
				} else {
					vsstree.array = String.valueOf(nativeUint16.intValue());
				}

				// cluster stays unset when IsSpaceEfficient has no value.
				if (spaceEfficient != null) {
					if(spaceEfficient.toString().compareToIgnoreCase("FALSE") == 0)
						vsstree.cluster ="Standard";
					else
					    vsstree.cluster ="Space Efficient";
					
				}
				vssVolume.add(vsstree);
				// Both lists hold the same object. vssVolume entries are later replaced through
				// set(), while vssuaVolume keeps these originals labelled "Unassigned".
				vssuaVolume.add(vsstree);
			}
			it.close();

			// 完全映射列表
			for (int si = 0; si < vssVolume.size(); si++) {
				StringBuffer diffbuffer = new StringBuffer();
				MCSVol61 vssvol = (MCSVol61) vssVolume.get(si);
				for (int h = 0; h < vsshwVID.size(); h++) {
					MCSVol61 hostMapping = vsshwVID.get(h);
					if (vssvol.hostName.compareToIgnoreCase(hostMapping.hostName) == 0) {

						if (hostMapping.id.compareToIgnoreCase(vssvol.id) == 0) {
							MCSVol61 vssvoltemp = new MCSVol61();
							vssvoltemp.hostName = vssvol.hostName;
							vssvoltemp.host = vssvol.host;
							vssvoltemp.name = vssvol.name;
							vssvoltemp.cap = vssvol.cap;
							vssvoltemp.id = vssvol.id;
							vssvoltemp.LC_target = "Assigned";
							vssvoltemp.adapter = vssvol.adapter;
							vssvoltemp.array = vssvol.array;
							vssvoltemp.cluster = vssvol.cluster;
							vssvoltemp.bytes = vssvol.bytes;
							diffbuffer.append(hostMapping.friendlyName + " ");
							vssvoltemp.wwpn = hostMapping.wwpn;
							vssvoltemp.friendlyName = diffbuffer.toString();
							vssvoltemp.progress = hostMapping.progress;
							vssVolume.set(si, vssvoltemp);
						}

					}
				}
			}

			// break keeps at most one entry per volume in the assigned list.
			Vector vssVolumeUn = new Vector();
			for (int vssu = 0; vssu < vssVolume.size(); vssu++) {
				MCSVol61 vssVolUn = (MCSVol61) vssVolume.get(vssu);
				for (int vssv = 0; vssv < vsshwVID.size(); vssv++) {
					MCSVol61 vssVolUnn = vsshwVID.get(vssv);
					if ((vssVolUn.hostName.compareToIgnoreCase(vssVolUnn.hostName) == 0)
							& (vssVolUn.id.compareToIgnoreCase(vssVolUnn.id) == 0)) {
						MCSVol61 vssvolun = new MCSVol61();
						vssvolun.hostName = vssVolUnn.hostName;
						vssvolun.host = vssVolUn.host;
						vssvolun.name = vssVolUn.name;
						vssvolun.cap = vssVolUn.cap;
						vssvolun.id = vssVolUnn.id;
						vssvolun.LC_target = vssVolUn.LC_target;
						vssvolun.adapter = vssVolUn.adapter;
						vssvolun.array = vssVolUn.array;
						vssvolun.cluster = vssVolUn.cluster;
						vssvolun.bytes = vssVolUn.bytes;
						vssvolun.wwpn = vssVolUn.wwpn;
						vssvolun.progress = vssVolUn.progress;
						vssvolun.friendlyName = vssVolUn.friendlyName;
						vssVolumeUn.add(vssvolun);
						break;
					}
				}
			}

			for (int vssu1 = 0; vssu1 < vsshwVID.size(); vssu1++) {
				MCSVol61 vssVolUn1 = vsshwVID.get(vssu1);
				for (int di = 0; di < vssuaVolume.size(); di++) {
					MCSVol61 unassignedVol = (MCSVol61) vssuaVolume.get(di);
					if ((vssVolUn1.hostName
							.compareToIgnoreCase(unassignedVol.hostName) == 0)
							& (vssVolUn1.id
									.compareToIgnoreCase(unassignedVol.id) == 0)) {
						vssuaVolume.remove(di);
					}
				}
			}

			Vector vssfree = new Vector();
			Vector vssreserved = new Vector();
			// For each assigned volume, progress is split at ';' and every entry is checked. A
			// non-blank entry marks it Assigned. An entry exactly equal to an initiator string
			// (trimmed, case-insensitive) marks it Free or Reserved, and one that only contains it
			// marks it Invalid.
			for (int si2 = 0; si2 < vssVolume.size(); si2++) {
				MCSVol61 vssvol1 = (MCSVol61) vssVolume.get(si2);
				for (int d = 0; d < vssVolumeUn.size(); d++) {
					MCSVol61 vssVolUn2 = (MCSVol61) vssVolumeUn.get(d);
					if ((vssvol1.hostName.compareToIgnoreCase(vssVolUn2.hostName) == 0)
							& (vssvol1.id.compareToIgnoreCase(vssVolUn2.id) == 0)) {
						// vssfree, vssreserved and vssVolumeUn all hold this one object, so a
						// later label change in the loop also shows in entries already added. A
						// volume is added once per matching entry.
						MCSVol61 vssvol1temp = new MCSVol61();
						vssvol1temp.hostName = vssvol1.hostName.toUpperCase();
						vssvol1temp.host = vssvol1.host.toUpperCase();
						vssvol1temp.name = vssvol1.name;
						vssvol1temp.adapter = vssvol1.adapter;
						vssvol1temp.array = vssvol1.array;
						vssvol1temp.cluster = vssvol1.cluster;
						vssvol1temp.cap = vssvol1.cap;
						vssvol1temp.id = vssvol1.id.toUpperCase();
						vssvol1temp.wwpn = vssvol1.wwpn;
						vssvol1temp.progress = vssvol1.progress;
						vssvol1temp.friendlyName = vssvol1.friendlyName;
						vssvol1temp.LC_target = vssvol1.LC_target;
						vssvol1temp.bytes = vssvol1.bytes;
						 String valueSource = "";
						 // With no progress, the single blank entry lets the loop run once without
						 // relabelling or adding anything.
						 String[] mvalue = new String[] {valueSource};
						if (vssvol1.progress != null) {
							
							String vssvalue = vssvol1.progress;
							String[] valuesource = vssvalue.split(";");
							mvalue = valuesource;
						}
						 // freeValid is reset for each entry, so the Invalid below follows only an
						 // invalid free match within the same entry.
						 for (int m = 0; m < mvalue.length; m++) {
							 // 0 once a free initiator entry turned out to be invalid
							 int freeValid = 1;
							
							if (!mvalue[m].trim().equals("")) {

								vssvol1temp.LC_target = "Assigned";
								vssVolumeUn.set(d, vssvol1temp);
							}
							 
							if (mvalue[m].contains(vssFreeInitiator)){
								if (mvalue[m].trim()
										.compareToIgnoreCase(vssFreeInitiator) == 0) {
									// Free
									vssvol1temp.LC_target = "Free";
								} else {
									freeValid = 0;
									vssvol1temp.LC_target = "Invalid";
								}
								vssfree.add(vssvol1temp);
							}

							if (mvalue[m].contains(vssReservedInitiator)){
								if (mvalue[m].trim().compareToIgnoreCase(
										vssReservedInitiator) == 0) {
									// Reserved
									vssvol1temp.LC_target = "Reserved";
								}  else {
									if (freeValid == 0) {
										vssvol1temp.LC_target = "Invalid";
									}
								}
								vssreserved.add(vssvol1temp);
							}

						}
						vssVolume.set(si2, vssvol1temp);
					}
				}
			}

			// 从vssVolumeUn里去掉free volume
			for (int bnm = 0; bnm < vssfree.size(); bnm++) {
				MCSVol61 freeVol = (MCSVol61) vssfree.get(bnm);
				for (int ffu = 0; ffu < vssVolumeUn.size(); ffu++) {
					MCSVol61 listedVol = (MCSVol61) vssVolumeUn.get(ffu);
					if (listedVol.id.compareToIgnoreCase(freeVol.id) == 0) {
						vssVolumeUn.remove(ffu);
					}
				}
			}

			// 从vssVolumeUn里去掉reserved volume
			for (int bnmr = 0; bnmr < vssreserved.size(); bnmr++) {
				MCSVol61 reservedVol = (MCSVol61) vssreserved.get(bnmr);
				for (int ffur = 0; ffur < vssVolumeUn.size(); ffur++) {
					MCSVol61 listedVol = (MCSVol61) vssVolumeUn.get(ffur);
					if (listedVol.id.compareToIgnoreCase(reservedVol.id) == 0) {
						vssVolumeUn.remove(ffur);
					}
				}
			}

			// Output happens only for the exact selector "x" or "-l x", case-insensitive. Other
			// strings that passed the contains checks above print nothing.
			if ((strParam.compareToIgnoreCase("all") == 0)
					| (strParam.compareToIgnoreCase("-l all") == 0)) {
				System.out.println("Listing all volumes... \n");
				printout(vssVolume, strParam);
			} else if ((strParam.compareToIgnoreCase("assigned") == 0)
					| (strParam.compareToIgnoreCase("-l assigned") == 0)) {
				System.out.println("Listing assigned volumes... \n");
				printout(vssVolumeUn, strParam);
			} else if ((strParam.compareToIgnoreCase("unassigned") == 0)
					| (strParam.compareToIgnoreCase("-l unassigned") == 0)) {
				System.out.println("Listing unassigned volumes... \n");
				printout(vssuaVolume, strParam);
			} else if ((strParam.compareToIgnoreCase("free") == 0)
					| (strParam.compareToIgnoreCase("-l free") == 0)) {
				System.out.println("Listing free volumes... \n");
				printout(vssfree, strParam);
			} else if ((strParam.compareToIgnoreCase("reserved") == 0)
					| (strParam.compareToIgnoreCase("-l reserved") == 0)) {
				System.out.println("Listing reserved volumes... \n");
				printout(vssreserved, strParam);
			}
			log.printDebug("Exit listVolumes()");
		} catch (WBEMException e) {
			// WBEM failures are written to the log, and the method still returns 0.
			e.printStackTrace(log);
		} 
		
		return 0;
	}

	// 用于格式化命令行输出
	private String padColumn(String name, int spaceLen) {
		if (name == null) {
			name = new String();
		}
		if (name.length() >= spaceLen) {
			name += " ";
		} else {
			while (name.length() < spaceLen) {
				name += " ";
			}
		}
		return name;
	}

	/**
	 * Returns an empty array below version 5.1, before the input is checked. Returns null for a
	 * null, empty or blank volume, or when no storage is found.
	 */
	public String[] getDependentVolumes(String[] toVolumes){
		if (getMCSVersion(toVolumes) < 5.1) {
			return new String[0];
		}
			log.printDebug("getDependentVolumes begin");
		if ((toVolumes == null) || (toVolumes.length == 0)) {
			log.printDebug("Input volume is invalid!");
			return null;
		}
		if (toVolumes[0] == null) {
			log.printDebug("Input volume is invalid!");
			return null;
		}
		for (int i = 0; i < toVolumes.length; i++) {
			if ((toVolumes[i] == null) || toVolumes[i].trim().equals("")) {
				log.printDebug("Input volume is empty.");
				return null;
			}
		}
		// Get the storage device
		String storageName = getTargetStorage(toVolumes);
		if (storageName == null) {
			return null;
		}

		getVolumeMap();
		Vector<String> cascadingVolume = new Vector<String>();
		for (int i = 0; i < toVolumes.length; i++) {
			Vector<String[]> cascadingOneDepth = getCascadingDisks(toVolumes[i],
					null);
			if (cascadingOneDepth != null) {
				for (int j = 0; j < cascadingOneDepth.size(); j++) {
					// Only element [1] of each pair is kept, and duplicates across input volumes
					// are not removed.
					cascadingVolume.add(cascadingOneDepth.get(j)[1]);
				}
			}
		}
		return (String[]) cascadingVolume.toArray(new String[0]);
	}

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
                            if (e.getID() == WBEMException.CIM_ERR_NOT_FOUND) {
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
            if ((e.getID() == WBEMException.CIM_ERR_FAILED) ||
                    (e.getID() == WBEMException.CIM_ERR_NOT_FOUND)) {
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
            if ((e.getID() == WBEMException.CIM_ERR_FAILED) ||
                    (e.getID() == WBEMException.CIM_ERR_NOT_FOUND)) {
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
                    this.DEFAULT_NAMESPACE), false, false, false, new String[]{"Name", "NativeStatus", "IsSpaceEfficient", "SystemName", "ElementName", "DeviceID"});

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

	/**
	 * On failure this returns null and leaves the reason in returnCode. On success it returns
	 * lcmap object paths keyed by target name or by "source-target".
	 */
	Map waitLocalCopyFinish(String[] source, String[] target, boolean snapshot,
			double McsVersion) {
		if (log == null) {
			returnCode = 1;
			return null;
		}

		log.printDebug("Entered waitLocalCopyFinish()");

		// Check input parameters
		if (null == target || null == source) {
			log.printDebug("No target or source volume(s).");
			returnCode = 501;
			return null;
		} else if (null == target[0] || null == source[0]) {
			log.printDebug("Target or source volume was null.");
			returnCode = 501;
			return null;
		}

		if (null == targetMCS) {
			targetMCS = getTargetStorage(target);

			if (targetMCS == null) {
				returnCode = 201;
				return null;
			} else {
				log.printDebug("targetMCS is " + targetMCS);
			}
		}

		if (copStorageConfigService == null) {
			if (getSCS() != 0) {
				log.printDebug("Unable to obtain StorageConfigurationService");
				returnCode = 202;
				return null;
			}
		}

		try {
			// Only want a list of the CIMObjectPaths for LCMap's we need to
			// stop this time
			Vector mapVec = new Vector();
			boolean pauseLCMap = false;
			// Key: the corresponding copy Target Name + source name; Value: the
			// CIMObjectPaths for LCMap's whose copy target has been
			// corresponding to this
			Map targetCOPs = new HashMap();
			Map syncTargetObjectPathsMap = new HashMap();
			Map lcmapMap = new HashMap();

			MCSVol61[] sourceVols = new MCSVol61[source.length];
			MCSVol61[] targetVols = new MCSVol61[target.length];

			// Cleared on each call so volumeMap holds only the volumes from this enumeration.
			volumeMap.clear();

			String vName;

			cimTimer.start();
			CloseableIterator volumeIterator = newClient.enumerateInstances(
					new CIMObjectPath("InspurMCS_StorageVolume",
							DEFAULT_NAMESPACE), false, false, false,
					new String[] { "Name", "NativeStatus", "IsSpaceEfficient",
							"DeviceID", "SystemName", "ElementName" });
			cimTimer.finish("InspurMCS_StorageVolume");

			while (volumeIterator.hasNext()) {
				CIMInstance sbInst = (CIMInstance) volumeIterator.next();
				vName = sbInst.getProperty("Name").getValue().toString();
				int state = ((UnsignedInteger16) sbInst.getProperty(
						"NativeStatus").getValue()).intValue();
				volumeMap.put(vName, getMCSVol61(sbInst));

				// save the source/target volume info for later use
				for (int j = 0; j < source.length; j++) {
					boolean isCheckMdisk = false;
					// A name equal to source[j] is never also tested against target[j], so a pair
					// naming one volume twice fills only sourceVols[j].
					if (vName.compareToIgnoreCase(source[j]) == 0) {
						sourceVols[j] = new MCSVol61();
						sourceVols[j].name = vName;
						boolean isSeV;
						isSeV = getBooleanValue(sbInst, "IsSpaceEfficient");
						sourceVols[j].setSEV(isSeV);
						isCheckMdisk = true;
					} else if (vName.compareToIgnoreCase(target[j]) == 0) {
						targetVols[j] = new MCSVol61();
						targetVols[j].name = vName;
						boolean isSeV = getBooleanValue(sbInst,
								"IsSpaceEfficient");
						targetVols[j].setSEV(isSeV);
						targetVols[j].setLcProgress(1);
						targetVols[j]
								.setLcstate(5);
						isCheckMdisk = true;
					}

					if (isCheckMdisk) {
						// Only volumes named in the request are state-checked. State 0 aborts the
						// whole call with 512 at the first match; state 2 only logs.
						if (state == 0) {
							log.printDebug("Error: Volume " + vName
									+ " is offline.");
							returnCode = 512;
							return null;
						} else if (state == 2) {
							log.printDebug("Warn: Volume " + vName
									+ " is degraded.");
						}
					}
				}

			}

			cimTimer.start();
			CloseableIterator mcsLCMappers = newClient
					.enumerateInstances(
							new CIMObjectPath(
									"InspurMCS_LocalStorageSynchronized",
									DEFAULT_NAMESPACE),
							false,
							false,
							false,
							new String[] { "SyncedElement", "SyncState",
									"Progress", "CopyRate", "ElementName", "SystemElement" });

			cimTimer.finish("InspurMCS_LocalStorageSynchronized");

			while (mcsLCMappers.hasNext()) {
				CIMInstance mcsLCMap = (CIMInstance) mcsLCMappers.next();
				CIMObjectPath mcsLCMapObjectPathsource = (CIMObjectPath) mcsLCMap
						.getProperty("SystemElement").getValue();
				CIMObjectPath mcsLCMapObjectPathtarget = (CIMObjectPath) mcsLCMap
						.getProperty("SyncedElement").getValue();

				CIMInstance mcsINSTSource = newClient.getInstance(
						mcsLCMapObjectPathsource, false, false, null);
				String sourceVol = mcsINSTSource.getProperty("UniqueID")
						.getValue().toString();

				CIMInstance mcsINSTTarget = newClient.getInstance(
						mcsLCMapObjectPathtarget, false, false, null);
				String targetVol = mcsINSTTarget.getProperty("UniqueID")
						.getValue().toString();

				String lcMapName = getStringValue(mcsLCMap, "ElementName");
				if (null != lcMapName) {
					// add the lcmap relationship to localcopyMap
					LCMap61 lcMapTemp = new LCMap61(lcMapName, sourceVol,
							getBooleanValue(mcsINSTSource, "IsSpaceEfficient"),
							targetVol, getBooleanValue(mcsINSTTarget,
									"IsSpaceEfficient"), getIntValue(mcsLCMap,
									"CopyRate", 0), getIntValue(mcsLCMap,
									"CleanRate", 0), getIntValue(mcsLCMap,
									"Progress", 0), getIntValue(mcsLCMap,
									"SyncState", 0));
					lcMapTemp.setCopLCMap(mcsLCMap.getObjectPath());
					localcopyMap.put(lcMapName, lcMapTemp);
				}
				int stateCode = Integer.valueOf(
						mcsLCMap.getProperty("SyncState").getValue().toString())
						.intValue();
				if (stateCode == 4
						|| stateCode == 5
						|| stateCode == 3
						|| stateCode == 7
						|| stateCode == 8
						|| stateCode == 10)
				{
					lcmapMap.put(sourceVol, targetVol);
					syncTargetObjectPathsMap.put(sourceVol, mcsLCMap);
				}

				for (int i = 0; i < target.length; i++) {
					if (targetVol.compareToIgnoreCase(source[i]) == 0
							|| sourceVol.compareToIgnoreCase(target[i]) == 0
							|| targetVol.compareToIgnoreCase(target[i]) == 0
							|| sourceVol.compareToIgnoreCase(source[i]) == 0) {
						boolean isSEV;
						isSEV = getBooleanValue(mcsINSTSource,
								"IsSpaceEfficient");
						// Both ends of any lcmap touching the pair are checked. Before MCS 5.1 a
						// space-efficient volume on either side aborts with 714.
						if (isSEV && McsVersion < 5.1) {
							log.printDebug("MCS ver: "
									+ McsVersion
									+ " does NOT support Space Efficient Volume: "
									+ sourceVol);
							returnCode = 714;
							return null;
						}
						isSEV = getBooleanValue(mcsINSTTarget,
								"IsSpaceEfficient");
						if (isSEV && McsVersion < 5.1) {
							log.printDebug("MCS ver: "
									+ McsVersion
									+ " does NOT support restoring localcopy for Space Efficient Volume: "
									+ targetVol);
							returnCode = 714;
							return null;
						}
					}
					// This test is narrower than the space-efficient check above. An lcmap whose
					// only link is that its source is source[i] is checked for version support but
					// is not collected.
					if (targetVol.compareToIgnoreCase(source[i]) == 0
							|| sourceVol.compareToIgnoreCase(target[i]) == 0
							|| targetVol.compareToIgnoreCase(target[i]) == 0) {
						CIMObjectPath mCOPName = null;
						if ((mCOPName = mcsLCMap.getObjectPath()) == null) {
							continue;
						}

						int progress = Integer.valueOf(
								mcsLCMap.getProperty("Progress").getValue()
										.toString()).intValue();

						// find out what rates they are now
						int copyRate = Integer.valueOf(
								mcsLCMap.getProperty("CopyRate").getValue()
										.toString()).intValue();

						// Before 5.1, a rate-0 lcmap with target[i] at either end blocks the
						// restore with 712.
						if (McsVersion < 5.1 && copyRate == 0)
						{
							if (sourceVol.compareToIgnoreCase(target[i]) == 0
									|| targetVol
											.compareToIgnoreCase(target[i]) == 0) {
								log.printDebug("Can not restore localcopy for ["
										+ source[i] + "] and [" + target[i]
										+ "], at least one of them has localcopy with copy rate 0.");
								returnCode = 712;
								return null;
							}
						}

						// This runs before the branch below. A target[i] that is already the
						// target of an lcmap in state 3, 4 or 5 fails with 715 and never reaches
						// targetCOPs, so states 3, 4 and 5 below only apply when target[i] is the
						// lcmap source.
						if ((stateCode == 4
								|| stateCode == 5 || stateCode == 3)
								&& (targetVol.compareToIgnoreCase(target[i]) == 0)) {
							log.printDebug("Can not restore localcopy for [" +
									source[i] + "] and [" + target[i] + "]," +
									target[i] + " is other copying state lcmap's target"
									);

							returnCode = 715;
							return null;
						}

						if (targetVol.compareToIgnoreCase(target[i]) == 0
								|| sourceVol.compareToIgnoreCase(target[i]) == 0) {
							if ((stateCode == 4)
									|| (stateCode == 5)
									|| (stateCode == 3)
									|| stateCode == 7
									|| (stateCode == 8)
									|| (stateCode == 10)) {
								// Before 5.1 an active lcmap touching target[i] has to be stopped
								// first, which a snapshot request cannot do (740). From 5.1 it is
								// only returned in targetCOPs under the key target[i].
								if (McsVersion < 5.1) {
									if (snapshot) {
										returnCode = 740;
										return null;
									}
									mapVec.add(mCOPName);
									pauseLCMap = true;
								} else {
									targetCOPs.put(target[i], mCOPName);
								}
							} else if (sourceVol.compareToIgnoreCase(source[i]) == 0
									&& targetVol.compareToIgnoreCase(target[i]) == 0) {
								log.printDebug("resuse: " + source[i] + "-"
										+ target[i]);
								targetCOPs.put(source[i] + "-" + target[i],
										mCOPName);
							}
						}
					}
				}
			}

			// print the unwaiting ones
			if (mapVec.isEmpty()) {
				log.printDebug("No specified volumes related LCMAP need to wait.");
			}

			if (McsVersion >= 5.1) {
				getLCMapLink(null, localcopyMap);
			}

			// pauseLCMap is only set on the pre-5.1 path, so from 5.1 this always returns without
			// stopping anything.
			if (pauseLCMap == false) {
				return targetCOPs;
			} else // Request the LCMap61 stopped and wait
			{
				// Wait until all LCMap61s are Stopped state
				returnCode = gracefullyStopLCMaps(mapVec, false);
				// Both 0 and 101 count as success.
				if ((returnCode == 0)
						|| (returnCode == 101)) {
					cimTimer.finish("Completed waiting state");
					return targetCOPs;
				} else {
					return null;
				}
			}

		} catch (WBEMException we) {
			// Only FAILED and NOT_FOUND map to 911, whatever the message says; any other WBEM
			// error returns 740.
			if (we.getID() == WBEMException.CIM_ERR_FAILED
					|| we.getID() == WBEMException.CIM_ERR_NOT_FOUND) {
				if (we.getMessage().indexOf("NullPointerException") != -1) {
					log.printDebug("No volumes found in Synced state");
					returnCode = 911;
					return null;
				} else {
					log.printDebug("The CIMOM may not be functioning correctly.");
					we.printStackTrace(log);
					returnCode = 911;
					return null;
				}
			}

			we.printStackTrace(log);
			returnCode = 740;
			return null;

		} catch (Exception e) {
			e.printStackTrace(log);
			returnCode = 911;
			return null;
		}

	}

	/**
	 * A negative rate skips that call. WBEM errors are logged and not reported to the caller.
	 */
	public void setLCMapRate(CIMObjectPath lcmapPath, int copyRate,
			int cleanRate) {
		CIMArgument[] inArgs = null;
		CIMArgument[] outArgs = null;

		try {
			if (copyRate >= 0) {
				inArgs = new CIMArgument[] { new CIMArgument("copyRate",
						CIMDataType.UINT16_T, new UnsignedInteger16(copyRate)) };
				outArgs = new CIMArgument[10];
				newClient.invokeMethod(lcmapPath, "SetCopyRate", inArgs,
						outArgs);
			}
			if (cleanRate >= 0) {
				inArgs = new CIMArgument[] { new CIMArgument("cleanRate",
						CIMDataType.UINT32_T, new UnsignedInteger32(cleanRate)) };
				outArgs = new CIMArgument[10];
				newClient.invokeMethod(lcmapPath, "SetCleanRate", inArgs,
						outArgs);
			}
		} catch (WBEMException we) {
			we.printStackTrace(log);
		}

	}

	/**
	 * Returns 0, or 740 on any exception.
	 */
	public int gracefullyStopLCMap(CIMObjectPath lcmapPath, boolean stopped,
			boolean isBatchMode) {
		int rc = 0;
		CIMArgument[] inArgs;
		CIMArgument[] outArgs;
		UnsignedInteger32 rcValue = null;
		CIMInstance modLcmap = null;
		try {
			// 获得lcmap 信息
			modLcmap = newClient.getInstance(lcmapPath, false, false, null);

			int stateCode = getIntValue(modLcmap, "SyncState");
			int origCopyRate = getIntValue(modLcmap, "CopyRate");
			// The rates are read before the stop so they can be written back once polling ends. An
			// exception skips that write-back.
			int origCleanRate = getIntValue(modLcmap, "CleanRate");
			// If it's already stopped, don't bother calling stop again.
			if (!stopped) {
				// A stop is only requested from states 5 and 10; every other state goes straight
				// to polling.
				if ((stateCode == 5)
						|| (stateCode == 10))
				{

					// Gracefully stopping mirror 停止local copy
					inArgs = new CIMArgument[3];
					outArgs = new CIMArgument[10];
					inArgs[0] = new CIMArgument("Synchronization",
							CIMDataType.getDataType(lcmapPath), lcmapPath);
					inArgs[1] = new CIMArgument("Operation",
							CIMDataType.UINT16_T, new UnsignedInteger16(8));
					inArgs[2] = new CIMArgument("Split", CIMDataType.BOOLEAN_T,
							new Boolean(isBatchMode));

					cimTimer.start();
					rcValue = (UnsignedInteger32) newClient.invokeMethod(
							copStorageConfigService, "ModifySynchronization",
							inArgs, outArgs);
					cimTimer.finish("Copying->stopped state");

					// A nonzero return is only logged; polling still runs and decides the outcome.
					if (rcValue.intValue() != 0) // Returned an
													// error
					{
						log.printDebug("WARNING: Copying->stopped state returned: "
								+ Integer.parseInt(rcValue.toString()));
					}
				}
			}

			// poll until the lcmap reaches state 9, 11 or 4
			do {
				// Polls every 2000 ms with no limit on attempts. It leaves only when SyncState
				// reaches 9, 11 or 4, or when a call throws.
				modLcmap = newClient.getInstance(lcmapPath, false, false, null);
				stateCode = getIntValue(modLcmap, "SyncState");
				if (stateCode == 9
						|| stateCode == 11
						|| stateCode == 4) {
					break;
				}
				Thread.sleep(2000);
			} while (true);

			setLCMapRate(lcmapPath, origCopyRate, origCleanRate);

		} catch (Exception e) {
			// modLcmap is still null only when the first getInstance threw.
			if (modLcmap == null) {
				log.printDebug("WARNING: Enumerate InspurMCS_StorageHardwareID on CIMOM return null.");
				rc = 740;
			} else {
				log.printDebug("WARNING: Wait LCMap61 "
						+ modLcmap.getProperty("Name").getValue() + "stop failed: "
						+ e.getMessage());
				e.printStackTrace(log);
				rc = 740;
			}
		}
		return rc;
	}

	// Gracefully stop LCMap61
	public int gracefullyStopLCMaps(Vector<CIMObjectPath> mapPaths,
			boolean stopped) {
		int rc = 0;
		int temprc;
		log.printDebug("<Pending> Please wait for the vdisk state changes to 'Quiesced'..");

		// Walks the list backwards and tries every lcmap even after a failure. The result is the
		// code of the failure seen last, which is the lowest-index one.
		for (int i = mapPaths.size() - 1; i >= 0; i--) {
			temprc = this.gracefullyStopLCMap(mapPaths.get(i), stopped, false);
			if (temprc != 0) {
				rc = temprc;
			}
		}
		return rc;
	}

	/**
	 * Checks whether any of the given volumes is the space efficient target
	 * of an lcmap in state 5 that other lcmaps depend on.
	 * 
	 */
	public int checkCascadingLCMaps(String[] vNames) {
		if (log == null) {
			returnCode = 1;
			return returnCode;
		}
		log.printDebug("Entered checkCascadingLCMaps()");

		// Check parameter
		if ((null == vNames) || (vNames.length == 0)) {
			log.printDebug("No target volume(s).");
			returnCode = 501;
			return returnCode;
		} else {
			for (int i = 0; i < vNames.length; i++) {
				if (vNames[i] == null) {
					log.printDebug("Volume " + i + " is null.");
					returnCode = 501;
					return returnCode;
				}
			}
		}

		// Is targetMCS already set?
		if (null == targetMCS) {
			if (getTargetStorage(vNames) == null) {
				returnCode = 201;
				return returnCode;
			}
		}
		log.printDebug("targetMCS is " + targetMCS);

		if (copStorageConfigService == null) {
			if (getSCS() != 0) {
				log.printDebug("Unable to obtain StorageConfigurationService");
				returnCode = 202;
				return returnCode;
			}
		}

		try {
			Map targetCOPs = new HashMap();
			MCSVol61[] targetVols = new MCSVol61[vNames.length];

			localcopyMap.clear();

			cimTimer.start();
			CloseableIterator lcMapIterator = newClient
					.enumerateInstances(
							new CIMObjectPath(
									"InspurMCS_LocalStorageSynchronized",
									DEFAULT_NAMESPACE),
							false,
							false,
							false,
							new String[] { "Name", "SyncedElement",
									"ElementName", "SyncState", "Progress",
									"CopyRate", "SystemElement" });

			cimTimer.finish("InspurMCS_LocalStorageSynchronized");

			while (lcMapIterator.hasNext()) {
				CIMInstance mcsLCMap = (CIMInstance) lcMapIterator.next();
				CIMObjectPath mcsSyncedelement = (CIMObjectPath) mcsLCMap
						.getProperty("SyncedElement").getValue();
				CIMObjectPath mcsSyncelement = (CIMObjectPath) mcsLCMap
						.getProperty("SystemElement").getValue();

				CIMInstance mcsInstSyncedelement = newClient.getInstance(
						mcsSyncedelement, false, false, null);
				CIMInstance mcsInstSyncelement = newClient.getInstance(
						mcsSyncelement, false, false, null);
				String targetName = getStringValue(mcsInstSyncedelement,
						"UniqueID");
				String sourceVolume = getStringValue(mcsInstSyncelement,
						"UniqueID");

				String lcMapName = getStringValue(mcsLCMap, "ElementName");
				if (null != lcMapName) {
					LCMap61 lcMapTemp = new LCMap61(lcMapName, sourceVolume,
							getBooleanValue(mcsInstSyncelement,
									"IsSpaceEfficient"), targetName,
							getBooleanValue(mcsInstSyncedelement,
									"IsSpaceEfficient"), getIntValue(mcsLCMap,
									"CopyRate", 0), getIntValue(mcsLCMap,
									"CleanRate", 0), getIntValue(mcsLCMap,
									"Progress", 0), getIntValue(mcsLCMap,
									"SyncState", 0));
					lcMapTemp.setCopLCMap(mcsLCMap.getObjectPath());

					lcMapTemp.setId(getStringValue(mcsLCMap, "Name"));
					localcopyMap.put(lcMapName, lcMapTemp);
					// Keyed by target UniqueID; when several named lcmaps share a target, the last
					// one enumerated wins.
					targetCOPs.put(targetName, lcMapTemp);
				}
			}

			for (int j = 0; j < vNames.length; j++) {
				// A volume that is not the target of any named lcmap is skipped.
				LCMap61 lcMap = (LCMap61) targetCOPs.get(vNames[j]);
				if (lcMap == null) {
					continue;
				}

				// Ask for the mappings that depend on this lcmap
				CIMArgument[] inArgs = new CIMArgument[1];
				CIMArgument[] outArgs = new CIMArgument[1];
				inArgs[0] = new CIMArgument("Mapping", CIMDataType
						.getDataType(lcMap.getCopLCMap()),
						lcMap.getCopLCMap());
				UnsignedInteger32 rcValue = (UnsignedInteger32) newClient
						.invokeMethod(copStorageConfigService,
								"GetDependentMappingNames", inArgs, outArgs);

				if (rcValue.intValue() == 0) {
					CIMArgument targetWWNCIM = outArgs[0];
					// Only the first output argument is examined, and its name must match exactly,
					// case included.
					if (targetWWNCIM.getName().equals("Dependentnames")) {
						// an SEV target in state 5 that other lcmaps depend on
						// can not be deleted
						if (((String[]) targetWWNCIM.getValue()).length > 0) {
							if (lcMap.getTargetVol().isSEV()
									&& lcMap.getState() == 5) {
								log.printDebug("Could not delete lcmap with target : "
										+ vNames[j]
										+ " it's SEV and another lcmaps source");
								// Stops at the first blocking volume; returnCode is not updated on
								// this path.
								return 505;
							}
						}
					}
				}
			}
		} catch (WBEMException we) {
			if (we.getMessage().indexOf("NullPointerException") != -1) {
				log.printDebug("No volumes found in Synced state");
			} else {
				log.printDebug("The CIMOM may not be functioning correctly.");
			}

			returnCode = 911;
			we.printStackTrace(log);
			return returnCode;
		} catch (Exception e) {
			e.printStackTrace(log);
			returnCode = 911;
			return returnCode;
		} finally {
			// localcopyMap is always emptied on exit, so callers never see what this method
			// collected.
			localcopyMap.clear();
		}

		return 0;
	}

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
                                                               "CopyRate",
                                                               "SystemElement" });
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
                CIMArgument[] output = new CIMArgument[10];
                optional.add(new CIMArgument("Mapping",
                        CIMDataType.getDataType(lcm.getCopLCMap()),
                        lcm.getCopLCMap()));

                UnsignedInteger32 methodResult =
                        (UnsignedInteger32) newClient.invokeMethod
                                (copStorageConfigService,
                                "GetDependentMappingNames",
                               optional.toArray(new CIMArgument[0]),
                               output);

                if (methodResult.intValue() == 0) {
                    for (CIMArgument result : output) {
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
                boolean hasSameTargetVolume = false;
                for (int j = 0; j < i; j++) {
                    if (dstLCs.get(j).name.equalsIgnoreCase(dstLCs.get(i).
                            name) ||
                            dstLCs.get(j).name.equalsIgnoreCase(srcVolName)) {
                        hasSameTargetVolume = true;
                        break;
                    }
                }
                //this map target volume contained by another record as source
                //volume.
                if (!hasSameTargetVolume &&
                        dstLCs.get(i).name.equalsIgnoreCase(lcm.getSourceVol().
                        name)) {
                    //see if there is any depended volume
                    List<MCSVol61> dependentVolume =
                            linkSourceToDestination.get(
                                    dstLCs.get(i).name);
                    if (dependentVolume != null) {
                        // addAll inserts into the list being walked by index, so the break stops
                        // the loop from stepping into the inserted volumes. At most one splice
                        // happens per list.
                        dstLCs.addAll(i + 1, dependentVolume);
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
     * missing from localcopyMap and those whose target is name itself. It returns 0 when either
     * cache is empty, the volume is not cached, the call fails, or no LCName argument comes back.
     * The result of getSCS() is not checked.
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

            UnsignedInteger32 methodResult = (UnsignedInteger32)
                    newClient.invokeMethod
                            (copStorageConfigService,
                                    "ListRemoveVDiskDependentMaps",
                                            optional.toArray(new CIMArgument[0]),
                                    output);
            if (methodResult != null && methodResult.intValue() == 0) {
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

                            if (l != null && !l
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

            UnsignedInteger32 methodResult = (UnsignedInteger32)
                    newClient.invokeMethod
                            (copStorageConfigService,
                                    "ListRemoveVDiskDependentMaps",
                                            optional.toArray(new CIMArgument[0]),
                                    output);

            if (methodResult != null && methodResult.intValue() == 0) {
                StringBuffer sb = new StringBuffer(name);

                // Only the first LCName output argument is processed. The dependency line is
                // logged starting with name.
                for (CIMArgument outArg : output) {
                    if (outArg != null && outArg.getName().equals("LCName")) {
                        String[] lcNames = (String[]) outArg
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
                                               methodResult);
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

            UnsignedInteger32 methodResult = (UnsignedInteger32)
                    newClient.invokeMethod
                            (copStorageConfigService,
                                    "GetDependentMappingNames",
                                    optional,
                                    output);

            if (methodResult != null && methodResult.intValue() == 0) {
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

	/**
	 * Adds Restore=true whenever an LC exists at the target's cascading level, but returns true
	 * only when StopDependentMaps=6 is also added. A false result can still leave Restore in argv.
	 */
	private boolean setRestoreFlag(Vector<CIMArgument> argv, String targetName) {

		if (mcsCodeLevel < 5.1)
			return false;
		int level = getCascadingType(targetName, null);
		if (isLCExists(level)) {
			log.printDebug("Set LCMAP with target Volume " + targetName
					+ " restore = true");
			argv.add(new CIMArgument("Restore", CIMDataType.BOOLEAN_T,
					new Boolean(true)));
			if (isCR0LC(level)) {
				log.printDebug("Set LCMAP with target Volume " + targetName
						+ " stopDependentMaps = 6");
				argv.add(new CIMArgument("StopDependentMaps",
						CIMDataType.UINT16_T, new UnsignedInteger16(6)));
				return true;
			}
		}
		return false;
	}

	/**
	 * init LCMap Link depends on Copy Rate.
	 */
	public int checkLC(MCSVol61[] src, MCSVol61[] tgt,
			Map<String, List<MCSVol61>> LCMapLinkList) {

		for (int i = 0; i < tgt.length; i++) {
			List list = LCMapLinkList.get(tgt[i].name);
			if (list == null) {
				getLCMapLink(LCMapLinkList, new LCMap61("tmp" + i, src[i],
						tgt[i], 81, 0, 1, 5));
				continue;
			}
			int rate = -1;
			int foundRate = 0;
			for (int j = 0; j < list.size(); j++) {
				MCSVol61 v = (MCSVol61) list.get(j);
				if (v.getCopyRate() < 0) {
					return 701;
				}
				if (v.isSEV() && v.isSEV()) {

				}
				// all linked maps must be either copy rate 0 or all non-zero
				if (rate == -1) {
					rate = v.getCopyRate();
				} else {
					// && binds tighter than ||: this is (zero then non-zero) or (non-zero then
					// zero).
					if (rate == 0 && v.getCopyRate() != 0 || rate > 0
							&& v.getCopyRate() == 0)
						return 800;
				}
			}
			// A single zero-rate link passes. Only two or more zero-rate links are refused.
			if (rate == 0 && list.size() > 1)
				return 100;
			getLCMapLink(LCMapLinkList, new LCMap61("tmp" + i, src[i], tgt[i],
					0, 0, 1, 5));
		}
		return 0;
	}

	/**
	 * Returns true if any target already has linked LC maps.
	 */
	public boolean isCascading(MCSVol61[] src, MCSVol61[] tgt,
			Map<String, List<MCSVol61>> LCMapLinkList) {

		for (int i = 0; i < tgt.length; i++) {
			List list = LCMapLinkList.get(tgt[i].name);
			if (list != null && list.size() != 0)
				return true;
			getLCMapLink(LCMapLinkList, new LCMap61("tmp" + i, src[i], tgt[i],
					81, 0, 1, 5));
		}
		return false;
	}

	/**
	 * call before preparing volume.
	 */
	public int checkIfStopDependentLCMaps(MCSVol61[] src, MCSVol61[] tgt,
			Map<String, List<MCSVol61>> LCMapLinkList) {

		for (int i = 0; i < tgt.length; i++) {
			List list = LCMapLinkList.get(tgt[i].name);
			if (list == null) {
				getLCMapLink(LCMapLinkList, new LCMap61("tmp" + i, src[i],
						tgt[i], 81, 0, 1, 5));
				continue;
			}
			int rate = -1;
			boolean isSEV = false;
			for (int j = 0; j < list.size(); j++) {
				MCSVol61 v = (MCSVol61) list.get(j);
				if (v.getCopyRate() < 0) {
					return 701;
				}
				if (v.isSEV()) {
					isSEV = v.isSEV();
				}
				// The loop breaks on the first non-zero rate, so rate is 0 afterwards only if
				// every link has rate 0. isSEV is true if any visited link is SEV.
				rate = v.getCopyRate();
				if (rate != 0) {
					break;
				}
			}

			// Only the first link's map is stopped, and only when there are several links, all
			// zero-rate, at least one SEV, and the first has a sync path.
			if (list.size() > 1) {
				CIMObjectPath path = ((MCSVol61) list.get(0)).getCopSync();
				if (rate == 0 && isSEV && path != null) {
					// stop copy LC map before start a new one.
					log.printDebug("Stop Dependent LCMaps: " + tgt[i].name
							+ "=>" + ((MCSVol61) list.get(0)).name);
					gracefullyStopLCMap(path, false, true);
				}
			}
			getLCMapLink(LCMapLinkList, new LCMap61("tmp" + i, src[i],
					tgt[i], 0, 0, 1, 5));
		}
		return 0;
	}

	/**
	 * flag 1 keys by uppercased UniqueID and flag 0 by "SYSTEMNAME-DEVICEID". Any other flag
	 * returns an empty map. lunclusterMap is replaced on every call and uses the same keys. On
	 * failure the partial map is returned.
	 */
	public Map getLunUIDMap(int flag) {

		Map map = new HashMap(); // map<UID, VUID> or map<VUID, UID> by flag
		lunclusterMap = new HashMap();
		try {

			cimTimer.start();
			CIMObjectPath path = new CIMObjectPath(
					"InspurMCS_StorageVolume", DEFAULT_NAMESPACE);
			CloseableIterator iter = newClient.enumerateInstances(path, false,
					false, false, new String[] { "SystemName", "DeviceID",
							"UniqueID", "Cluster" });
			cimTimer.finish("InspurMCS_StorageVolume");
			while (iter.hasNext()) {
				CIMInstance inst = (CIMInstance) iter.next();

				String vuid = inst.getProperty("SystemName").getValue() + "-"
						+ inst.getProperty("DeviceID").getValue();
				vuid = vuid.toUpperCase();

				String uid = inst.getProperty("UniqueID").getValue().toString()
						.toUpperCase();
			
				String cluster = inst.getProperty("Cluster").getValue()
						.toString();

				if (flag == 1) {
					map.put(uid, vuid);
					lunclusterMap.put(uid, cluster);
				}
				else if (flag == 0) {
					map.put(vuid, uid);
					lunclusterMap.put(vuid, cluster);
				}
			}

		} catch (Exception e) {
			e.printStackTrace(log);
		}
		return map;
	}

	/**
	 * volumeType is "iogroup:..." and only the part before the first ':' is compared. A value
	 * without ':' throws inside the try and yields an empty map.
	 */
	public Map getSHIDWWPNMap(String volumeType) {
		
		Map map = new HashMap(); // map<COP, WWN>
		if (shidCopSIDMap == null) {
			shidCopSIDMap = new HashMap();
		} else {
			shidCopSIDMap.clear();
		}

		try {
			String iogroup = null;
			if (volumeType != null) {
				iogroup = volumeType.substring(0, volumeType.indexOf(":"));
			}
			CloseableIterator iter;
			cimTimer.start();
			CIMObjectPath path = new CIMObjectPath(
					"InspurMCS_StorageHardwareID", DEFAULT_NAMESPACE);
			iter = newClient
					.enumerateInstances(path, false, false, false,
							new String[] { "PortWWN", "NumberOfPorts",
									"StorageID", "iSCSIName" });
			cimTimer.finish("InspurMCS_StorageHardwareID");
			while (iter.hasNext()) {
				CIMInstance inst = (CIMInstance) iter.next();
				String iogroup_t = (String) inst.getProperty("StorageID")
						.getValue();
				// Only the StorageID prefix before ':' is matched. shidCopSIDMap keeps the full
				// StorageID.
				iogroup_t = iogroup_t.substring(0, iogroup_t.indexOf((int) ':'));

				if (volumeType != null && !volumeType.trim().equals("")
						&& !iogroup_t.equalsIgnoreCase(iogroup)) {
					continue;
				}

				List wwpnList = getListValue(inst, "PortWWN");
				List iscsinameList = getListValue(inst, "iSCSIName");
				// WWPNs come first, then iSCSI names, each uppercased and joined by ';'. A
				// hardware ID with neither maps to "".
				if (wwpnList != null && iscsinameList != null) {
					wwpnList.addAll(iscsinameList);
				} else if (wwpnList == null) {
					wwpnList = iscsinameList;
				}

				StringBuffer buffer = new StringBuffer();
				if (wwpnList != null)
					for (int i = 0; i < wwpnList.size(); i++) {
						if (i > 0)
							buffer.append(";");
						buffer.append(wwpnList.get(i).toString().toUpperCase());
					}
				map.put(inst.getObjectPath(), buffer.toString());
				shidCopSIDMap.put(inst.getObjectPath(), inst.getProperty(
						"StorageID").getValue());
			}
		} catch (Exception e) {
			e.printStackTrace(log);
		}
		return map;
	}

	/**
	 * Matches instance names by case-insensitive suffix. A class with no instances, or an
	 * enumeration error, reports false.
	 */
	public boolean isClassExists(String type) {
		String lowerType = type.toLowerCase();
		try {
			CloseableIterator iterator = newClient
					.enumerateInstanceNames(new CIMObjectPath(type,
							DEFAULT_NAMESPACE));
			String cname;
			while (iterator.hasNext()) {
				cname = ((CIMObjectPath) iterator.next()).getObjectName();
				System.out.println(cname);
				if (cname.toLowerCase().endsWith(lowerType))
					return true;
			}
		} catch (WBEMException e) {
			e.printStackTrace(log);
		}
		return false;
	}

	/**
	 * Prefers the masking mapping view and falls back to the hardware ID view. Keys are uppercased
	 * "SYSTEM-DEVICEID" and values are lists of hardware ID paths. Here volumeType is compared
	 * with the whole SystemName.
	 */
	public Map getLunSHIDMap(String volumeType) {

		Map map = new HashMap(); // map<LUN_DEVICEID, SHID>
		try {

			/*
			 * Get hardwareID. (vdisk OID map wwpn list.)
			 */
			if (isClassExists("InspurMCS_MaskingMappingView")) {
				cimTimer.start();
				CIMObjectPath path = new CIMObjectPath(
						"InspurMCS_MaskingMappingView", DEFAULT_NAMESPACE);
				CloseableIterator iter = newClient.enumerateInstances(path,
						false, false, false, new String[] {
								"StorageHardwareID", "LogicalDevice",
								"PCFUDeviceNumber" });
				cimTimer.finish("InspurMCS_MaskingMappingView");
				List hwidList;
				while (iter.hasNext()) {
					CIMInstance inst = (CIMInstance) iter.next();
					CIMObjectPath hwid = (CIMObjectPath) inst.getProperty(
							"StorageHardwareID").getValue();
					CIMObjectPath lun = (CIMObjectPath) inst.getProperty(
							"LogicalDevice").getValue();
					String iogroup = (String) lun.getKey("SystemName")
							.getValue();
					if (volumeType != null && !volumeType.trim().equals("")
							&& !volumeType.equalsIgnoreCase(iogroup)) {
						continue;
					}
					String luid = iogroup + "-"
							+ lun.getKey("DeviceID").getValue();
					hwidList = (List) map.get(luid.toUpperCase());
					if (hwidList == null) {
						hwidList = new ArrayList();
						map.put(luid.toUpperCase(), hwidList);
					}
					hwidList.add(hwid);
				}
			} else if (isClassExists("InspurMCS_HardwareIdStorageVolumeView")) {
				Map allWWPNMap = getVolumeMap();
				cimTimer.start();
				CIMObjectPath path = new CIMObjectPath(
						"InspurMCS_HardwareIdStorageVolumeView",
						DEFAULT_NAMESPACE);
				CloseableIterator iter = newClient.enumerateInstances(path,
						false, false, false, new String[] {
								"VolumeUniqueID", "VolumeWWPN", "VolumeName",
								"VolumeOID", "SystemName", "HostOID" });
				cimTimer.finish("InspurMCS_HardwareIdStorageVolumeView");
				List hwidList;
				String system1;
				String OID;
				while (iter.hasNext()) {
					CIMInstance inst = (CIMInstance) iter.next();
					String key = getStringValue(inst, "VolumeUniqueID");
					// A VolumeUniqueID missing from getVolumeMap throws here, ending the
					// enumeration. The map built so far is returned.
					MCSVol61 vol = (MCSVol61) allWWPNMap.get(key);
					system1 = vol.system;
					if (volumeType != null && !volumeType.trim().equals("")
							&& !volumeType.equalsIgnoreCase(system1)) {
						continue;
					}
					OID = getStringValue(inst, "HostOID");
					String system2 = getStringValue(inst, "SystemName");

					key = system1 + "-" + getStringValue(inst, "VolumeOID");

					hwidList = (List) map.get(key.toUpperCase());
					if (hwidList == null) {
						hwidList = new ArrayList();
						map.put(key.toUpperCase(), hwidList);
					}
					// InstanceID is built from the SystemName part before ':' plus HostOID.
					// SystemName "abc:1" and HostOID "7" give "InspurMCS:abc-7".
					CIMProperty[] keys = new CIMProperty[1];
					keys[0] = new CIMProperty("InstanceID",
							CIMDataType.STRING_T,
							"InspurMCS:"
									+ system2.subSequence(0,
											system2.indexOf(':')) + "-"
									+ getStringValue(inst, "HostOID"));
					CIMObjectPath path1 = new CIMObjectPath("InspurMCS_StorageHardwareID",
							DEFAULT_NAMESPACE, keys);
					hwidList.add(path1);
				}

			}

		} catch (Exception e) {
			e.printStackTrace(log);
		}
		return map;
	}

	/**
	 * Null maps are fetched with volumeType. The result maps each LUN key to the ';'-joined WWPNs
	 * of all its hardware IDs.
	 */
	public Map getLunWWNMap(Map wwn_shidMap, Map shid_lunMap,
			String volumeType) {

		Map result = new HashMap();

		try {

			/*
			 * 1. Get all hardware ID. (WWN map hardwareID)
			 */
			if (wwn_shidMap == null) {
				wwn_shidMap = getSHIDWWPNMap(volumeType);
			}

			/*
			 * 2. Get all vdisk ID, vdisk name map hardwareID.
			 */
			if (shid_lunMap == null) {
				shid_lunMap = getLunSHIDMap(volumeType);
			}

			/*
			 * 3. Join 1 & 2.
			 */
			for (Iterator itor = shid_lunMap.entrySet().iterator(); itor
					.hasNext();) {
				Map.Entry entry = (Map.Entry) itor.next();
				String lunName = (String) entry.getKey();
				List shids = (List) entry.getValue();

				for (Object element : shids) {
					Object shid = element;

					String wwpns = (String) wwn_shidMap.get(shid);
					String list = (String) result.get(lunName);
					if (list == null) {
						result.put(lunName, wwpns);
					} else if (wwpns != null) {
						String[] wwpn = wwpns.split(";");
						for (int j = 0; j < wwpn.length; j++) {
							// remove duplicated.
							if (wwpn[j] != null) {
								// Duplicates are found by substring search in the joined string,
								// so a WWPN contained in one already listed is also skipped.
								if (list.indexOf(wwpn[j]) < 0)
									list += ";" + wwpn[j];
							}
						}
						result.put(lunName, list);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace(log);
		}
		return result;

	}

	/**
	 * @return pairs of LUN id and its host WWNs joined by ';'
	 */
	public String[] getLunWWNs() {
		log.printDebug("MCSPegService.getLunWWNs  begin ");
		Map map = getLunWWNMap(null, null, null);
		String[] ret = new String[map.size() * 2];

		int i = 0;
		for (Iterator iter = map.entrySet().iterator(); iter.hasNext();) {
			Map.Entry entry = (Map.Entry) iter.next();

			ret[i++] = entry.getKey().toString().toUpperCase();
			ret[i++] = entry.getValue().toString().toUpperCase();
		}
		return ret;
	}

	/**
	 * @return pairs of LUN id and its mdisks as "mdisk id,size" joined by ';'
	 */
	public String[] getLunDrives() {

		CIMTimer cimTimer = new CIMTimer(log);
		CloseableIterator iter = null;
		String bobj = "InspurMCS_VolumeBasedOn";
		if (mcsModel.equals("2076"))
			bobj = "InspurMCS_MirrorExtentBasedOn";
		CIMObjectPath based = new CIMObjectPath(bobj, DEFAULT_NAMESPACE);

		CIMInstance instance;
		CloseableIterator instances;
		BigInteger eSize;
		CIMObjectPath antecedent, dependent;
		try {
			Map mdiskMDGMap = getMdiskMDGMap();
			if (mdiskMDGMap == null)
				return null;
			Map rdgExtSizeMap = getRDGExtSizeMap();
			if (rdgExtSizeMap == null)
				return null;

			Map volMap = new HashMap();
			Map luidMap = null;
			if (mcsModel.equals("2076")) {
				luidMap = new HashMap();
				// this.cimTimer is the field. The unqualified cimTimer below is the local one
				// created above.
				this.cimTimer.start();
				instances = newClient.enumerateInstances(new CIMObjectPath(
						"InspurMCS_StorageVolume", DEFAULT_NAMESPACE), false,
						false, false, new String[] { "DeviceID", "SystemName",
								"ElementName" });
				this.cimTimer.finish("InspurMCS_StorageVolume");
				while (instances.hasNext()) {
					instance = (CIMInstance) instances.next();

					// luidMap stores DeviceID -> SystemName
					luidMap.put(getStringValue(instance, "DeviceID"),
							getStringValue(instance, "SystemName"));
				}
			}

			cimTimer.start();
			instances = newClient.enumerateInstances(based, false, false, false,
					new String[] { "ExtentCount", "Antecedent", "Dependent" });
			cimTimer.finish(bobj);
			while (instances.hasNext()) {

				instance = (CIMInstance) instances.next();

				antecedent = (CIMObjectPath) instance.getProperty("Antecedent")
						.getValue();
				dependent = (CIMObjectPath) instance.getProperty("Dependent")
						.getValue();
				BigInteger extCount = getBigIntValue(instance, "ExtentCount", 0);
				String lsdsk = "";
				if (mcsModel.equals("2076")) {

					lsdsk = getValueAsString(dependent
							.getKey("StorageVolumeID"));
					lsdsk = (String) luidMap.get(lsdsk) + '-' + lsdsk;

				} else
					lsdsk = dependent.getKey("SystemName").getValue().toString()
							.toUpperCase()
							+ "-"
							+ dependent.getKey("DeviceID").getValue().toString()
									.toUpperCase();

				// Size in bytes is extents × extent size × 1024 × 1024. For example, 10 extents of
				// 256 give 2560 × 1048576 = 2684354560.
				extCount = extCount.multiply(BigInteger
						.valueOf((Long) rdgExtSizeMap.get(mdiskMDGMap
								.get(antecedent))));
				eSize = extCount.multiply(BigInteger.valueOf(1024 * 1024));
				String mdsk = antecedent.getKey("SystemName").getValue()
						.toString().toUpperCase()
						+ "-"
						+ antecedent.getKey("DeviceID").getValue().toString()
								.toUpperCase() + "," + eSize;

				StringBuffer string = (StringBuffer) volMap.get(lsdsk);
				if (string == null) {
					volMap.put(lsdsk, new StringBuffer(mdsk));
				} else {
					string.append(";" + mdsk);
				}

			}
			int i = 0;
			String[] ret = new String[volMap.size() * 2];
			for (Iterator iterator = volMap.entrySet().iterator(); iterator
					.hasNext();) {
				Map.Entry entry = (Map.Entry) iterator.next();

				ret[i++] = entry.getKey().toString().toUpperCase();

				ret[i++] = entry.getValue().toString().toUpperCase();
			}

			return ret;
		} catch (WBEMException tidie) {
			log.printDebug("getLunDrives - CIMException when enumerating CIM instances.");
			tidie.printStackTrace(log);
		}
		return null;
	}

	/**
	 * Node name and I/O group name alternate in the array.
	 */
	public String[] getSysCtrlMap() {

		CIMTimer cimTimer = new CIMTimer(log);
		CloseableIterator iter = null;
		String bobj = "InspurMCS_NodeComponentOfIOGroup";
		CIMObjectPath based = new CIMObjectPath(bobj, DEFAULT_NAMESPACE);

		CIMInstance instance;

		try {
			Vector<String> ve = new Vector<String>();

			cimTimer.start();
			iter = newClient.enumerateInstances(based, false, false, false,
					new String[] { "PartComponent", "GroupComponent" });
			cimTimer.finish(bobj);
			while (iter.hasNext()) {

				instance = (CIMInstance) iter.next();
				CIMObjectPath antecedent = (CIMObjectPath) instance
						.getProperty("PartComponent").getValue();
				CIMObjectPath dependent = (CIMObjectPath) instance
						.getProperty("GroupComponent").getValue();

				ve.add(antecedent.getKey("Name").getValue().toString()
						.toUpperCase());
				ve.add(dependent.getKey("Name").getValue().toString()
						.toUpperCase());

			}
			String[] ret = new String[ve.size()];
			ve.toArray(ret);
			return ret;
		} catch (WBEMException tidie) {
			log.printDebug("getLunDrives - CIMException when enumerating CIM instances.");
			tidie.printStackTrace(log);
		}
		return null;
	}

	public String[] getControllers() {
		return getElements("InspurMCS_Node", new String[] { "Name",
				"OperationalStatus", "iSCSIName", "FailoverISCSIName" });
	}

	/**
	 * Each target adds nine entries: four label/value pairs and a "=======" separator. Returns an
	 * empty array on CIM errors.
	 */
	public String[] getIscsiTargets() {

		try {
			Map ioGroupNodeMap = getIOGroupMap();

			Map iscsiNodeMap = new HashMap();
			CIMTimer cimTimer = new CIMTimer(log);
			CloseableIterator iter = null;

			// First, Gets the node for each ISCSI target
			CIMInstance instance = null;
			String className, keyName;
			CIMObjectPath cop;
			className = "InspurMCS_HostediSCSIProtocolEndpoint";
			CIMObjectPath based = new CIMObjectPath(className,
					DEFAULT_NAMESPACE);
			keyName = "Antecedent";
			String[] keyName1 = { keyName, "Dependent" };
			this.cimTimer.start();
			iter = newClient.enumerateInstances(based, false, false, false,
					keyName1);
			this.cimTimer.finish(className);
			while (iter.hasNext()) {
				String newKey;
				instance = (CIMInstance) iter.next();
				cop = getCOPValue(instance, "Dependent");
				newKey = getStringValue(cop, "Name");
				CIMObjectPath nodeCop = getCOPValue(instance, keyName);
				iscsiNodeMap.put(newKey.toUpperCase(), nodeCop);
			}

			// Second, get informations from ISCSI target
			className = "InspurMCS_iSCSIProtocolEndpoint";
			based = new CIMObjectPath(className, DEFAULT_NAMESPACE);
			String[] keys = { "Name", "Identifier",
					"SystemCreationClassName", "SystemName" };
			Vector<String> ve = new Vector<String>();

			cimTimer.start();
			iter = newClient.enumerateInstances(based, false, false, false,
					keys);
			cimTimer.finish(className);
			while (iter.hasNext()) {

				instance = (CIMInstance) iter.next();
				String identifier = null;
				// Identifier is read only when its text appears in the instance. Otherwise the
				// node comes from the hosted-endpoint association.
				if (instance.toString().toLowerCase().contains("identifier"))
					identifier = getValueAsString(instance, "Identifier");
				String systemName = getValueAsString(instance, "SystemName");
				CIMObjectPath ret = null;

				if (identifier != null) {
					String[] identifierList = identifier.split(":");
					String[] systemNameList = systemName.split(":");
					// SystemName "sys:x" and Identifier "a:node1" give node name "sys:node1".
					String nodeName = systemNameList[0] + ":"
							+ identifierList[1];

					keys = new String[2];
					keys[0] = "Name";
					keys[1] = "CreationClassName";
					CIMProperty[] keyValues = new CIMProperty[keys.length];
					keyValues[0] = new CIMProperty(keys[0], CIMDataType.STRING_T, nodeName);
					keyValues[1] = new CIMProperty(keys[1], CIMDataType.STRING_T,
							"InspurMCS_Node");
					ret = new CIMObjectPath("InspurMCS_Node", DEFAULT_NAMESPACE,
							keyValues);
					System.out.println(ret.toString());
				} else
					ret = (CIMObjectPath) iscsiNodeMap.get(getStringValue(
							instance, "Name").toUpperCase());

				CIMInstance nodeInstance = newClient.getInstance(ret, false, false, null);
				String iSCSIName = getValueAsString(nodeInstance, "iSCSIName");
				String name1 = getValueAsString(nodeInstance, "Name");
				String iogroupname = (String) ioGroupNodeMap.get(name1);

				ve.add("Name"); // 0
				ve.add(iSCSIName);
				ve.add("SystemName"); // 2
				ve.add(iogroupname);
				ve.add("Identifier"); // 4
				ve.add(getValueAsString(instance, "Identifier"));
				ve.add("NodeName"); // 6
				ve.add(name1);

				ve.add("=======");
			}
			String[] ret1 = new String[ve.size()];
			ve.toArray(ret1);
			return ret1;
		} catch (WBEMException tidie) {
			log.printDebug("getIscsiTargets - CIMException when enumerating CIM instances.");
			tidie.printStackTrace(log);
		}

		return new String[0];
	}

	/**
	 * Target name and I/O group alternate in the array. A node without a group adds null.
	 */
	public String[] getIscsiTargetIOGroupMap() {

		Map iscsiNodeMap = getIscsiTargetNodeMap();
		Map ioGroupMap = getIOGroupMap();

		Vector<String> ve = new Vector<String>();
		for (Iterator iterator = iscsiNodeMap.entrySet().iterator(); iterator
				.hasNext();) {
			Map.Entry entry = (Map.Entry) iterator.next();
			ve.add((String) entry.getKey());
			ve.add((String) ioGroupMap.get(entry.getValue()));
		}

		return (String[]) ve.toArray(new String[0]);
	}
	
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
                    infos.add(String.valueOf(((CIMProperty)ci.getProperty(properties[i])).getValue()));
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

	/**
	 * Builds one MCSVol61 per mdisk with reused fields: id=DeviceID, name=pool InstanceID,
	 * system=SystemName, cap=ExtentCount, hostName=ExtentSize, array=PoolID, adapter=allocated
	 * bytes, cluster=backend Capacity, host=Capacity minus adapter. Returns null on any failure,
	 * so callers must tell null from an empty list.
	 */
	private Vector getMdisk() {
		log.printDebug("Enter getMdisk()");

		CIMTimer cimTimer	= new CIMTimer(log);
		Vector volumeList	= new Vector();
        String mdiskId		= null;
        String mdiskName	= null;
        String mdiskSystem	= null;

        try {
            // 从InspurMCS_StoragePoolComponent获取DeviceID和SystemName
            CIMObjectPath cop = new CIMObjectPath("InspurMCS_StoragePoolComponent", DEFAULT_NAMESPACE);
			cimTimer.start();
		  	CloseableIterator components = newClient.enumerateInstances(cop, false, false, false, null); 
			cimTimer.finish("InspurMCS_StoragePoolComponent");
			while(components.hasNext()) {
		         	CIMInstance inst = (CIMInstance)components.next();
		         	CIMObjectPath partComponent = (CIMObjectPath)inst.getProperty("PartComponent").getValue();
		         	CIMObjectPath groupComponent = (CIMObjectPath)inst.getProperty("GroupComponent").getValue();

		         	mdiskId = partComponent.getKey("DeviceID").getValue().toString();
		         	mdiskName = groupComponent.getKey("InstanceID").getValue().toString();
		         	mdiskSystem = partComponent.getKey("SystemName").getValue().toString();

		         	//将DeviceID InstanceID SystemName设置到vector
		         	MCSVol61 mcsVol = new MCSVol61();
		         	mcsVol.id = mdiskId;
		         	mcsVol.name = mdiskName;
		         	mcsVol.system = mdiskSystem;

		         	volumeList.add(mcsVol);
		         }
		        
			// 根据SystemName和DeviceID获取ExtentCount(2076机型使用InspurMCS_MirrorExtentBasedOn)
			String basedOnClass	= "InspurMCS_VolumeBasedOn";
			if(mcsModel.equals("2076")) {
				basedOnClass = "InspurMCS_MirrorExtentBasedOn";
			}
			cop = new CIMObjectPath(basedOnClass, DEFAULT_NAMESPACE);
			String[] neededprops1 = {"ExtentCount", "Antecedent"};
			cimTimer.start();
			CloseableIterator basedOnIterator = newClient.enumerateInstances(cop, false, false, false, neededprops1);
			cimTimer.finish(basedOnClass);
			while (basedOnIterator.hasNext()) {
				CIMInstance inst = (CIMInstance) basedOnIterator.next();
				CIMObjectPath antecedent = (CIMObjectPath) inst.getProperty("Antecedent").getValue();
				
				String extentDeviceID = antecedent.getKey("DeviceID").getValue().toString();
				String extentSystemName = antecedent.getKey("SystemName").getValue().toString();
				// 获取ExtentCount
				int addExtentCount = Integer.parseInt(inst.getProperty("ExtentCount").getValue().toString());
				
				for (int j = 0; j < volumeList.size(); j++) {
					MCSVol61 mcsVol61 = (MCSVol61) volumeList.get(j);
					// SystemName matches ignoring case, DeviceID exactly; only the first matching
					// mdisk receives the count.
					if (extentSystemName.compareToIgnoreCase(mcsVol61.system) == 0 && extentDeviceID.compareTo(mcsVol61.id) == 0) {
						int mcap = 0;
						if (mcsVol61.cap != null) {
							mcap = Integer.parseInt(mcsVol61.cap);
						}
						// 把该逻辑磁盘下所有ExtentCount相加得出该逻辑磁盘下的ExtentCount
						int extentCount = mcap + addExtentCount;
						MCSVol61 updated = new MCSVol61();
						updated.id = mcsVol61.id;
						updated.name = mcsVol61.name;
						updated.system = mcsVol61.system;
						updated.cap = Integer.toString(extentCount);
						// Entries are replaced with fresh copies rather than edited, so any field
						// not copied over is dropped.
						volumeList.set(j, updated);
						break;
					}
				}
			}
			
			// 根据InstanceID获取ExtentSize和PoolID
			cop = new CIMObjectPath("InspurMCS_ConcreteStoragePool", DEFAULT_NAMESPACE);
			String[] neededprops2 = {"ExtentSize", "PoolID", "InstanceID"};
			cimTimer.start();
			CloseableIterator poolIterator = newClient.enumerateInstances(cop, false, false, false, neededprops2);
			cimTimer.finish("InspurMCS_ConcreteStoragePool");
			while (poolIterator.hasNext()) {
				CIMInstance inst = (CIMInstance) poolIterator.next();// InspurMCS_ConcreteStoragePool
				String insId = inst.getProperty("InstanceID").getValue().toString();
				String extentSize = inst.getProperty("ExtentSize").getValue().toString();
				// 比对是否是同一个InstanceID
				for (int j = 0; j < volumeList.size(); j++) {
					MCSVol61 mcsVol61 = (MCSVol61) volumeList.get(j);
					// No break: every mdisk of the pool receives the pool's values.
					if (insId.compareToIgnoreCase(mcsVol61.name) == 0) {
						MCSVol61 updated = new MCSVol61();
						updated.id = mcsVol61.id;
						updated.name = mcsVol61.name;
						updated.system = mcsVol61.system; //SystemName
						if(mcsVol61.cap == null) {
							mcsVol61.cap = "0";
						}
						updated.cap = mcsVol61.cap; //ExtentCount
						updated.hostName = extentSize; //ExtentSize
						String poolId = inst.getProperty("PoolID").getValue().toString();
						updated.array = poolId; //PoolID
						// ExtentSize is taken as MiB, e.g. 100 extents × 256 × 1048576 =
						// 26843545600 bytes.
						updated.adapter = String.valueOf(new BigInteger(updated.cap)
								.multiply(new BigInteger(updated.hostName)).multiply(BigInteger.valueOf(1048576L)));
						volumeList.set(j, updated);
					}
				}
			}
			
			// 获取底层磁盘的容量
			cop = new CIMObjectPath("InspurMCS_BackendVolume", DEFAULT_NAMESPACE);
	        String[] neededprops = { "DeviceID", "Capacity", "SystemName", "NativeStatus"};
			cimTimer.start();
			CloseableIterator backendIterator = newClient.enumerateInstances(cop, false, false, false, neededprops);
			cimTimer.finish("InspurMCS_BackendVolume");
			while (backendIterator.hasNext()) {
				CIMInstance inst = (CIMInstance) backendIterator.next();	
				String deviceId = inst.getProperty("DeviceID").getValue().toString();
				String systemName = inst.getProperty("SystemName").getValue().toString();
				
				//获取NativeStatus，只处理值为1或2的磁盘
				String nativeStatus = inst.getProperty("NativeStatus").getValue().toString();
				for (int j = 0; j < volumeList.size(); j++) {					
					MCSVol61 mcsVol61 = (MCSVol61) volumeList.get(j);
				
					// Backend volumes with NativeStatus other than "1" or "2" are skipped, which
					// leaves host null on their mdisks.
					if ((systemName.compareToIgnoreCase(mcsVol61.system) == 0)
							&& (nativeStatus.equals("1") || nativeStatus.equals("2"))) {
						//判断两个字符串的值是否相同
						if (deviceId.compareTo(mcsVol61.id) == 0) {
							String clusterCap = inst.getProperty("Capacity").getValue().toString();
							MCSVol61 updated = new MCSVol61();
							updated.id = mcsVol61.id;
							updated.name = mcsVol61.name;
							updated.system = systemName; //SystemName
							updated.cap = mcsVol61.cap; //ExtentCount
							updated.array = mcsVol61.array; //PoolID
							updated.hostName = mcsVol61.hostName; //ExtentSize
							updated.adapter = mcsVol61.adapter; //Capacity
							updated.cluster = clusterCap; //ClusterCap
							// 获取cluster和adapter之差
							updated.host = String.valueOf(new BigInteger(updated.cluster)
									.subtract(new BigInteger(updated.adapter))); //adapter
							volumeList.set(j, updated);
						}
					}
				}
			}
        } catch (WBEMException wbe) {
			// Only the log text differs; both paths return null.
			if (wbe.getMessage().indexOf("NullPointerException") != -1) {
				log.printDebug("CIM_ERR_FAILED: Get mdisk is null.");
			} else {
				log.printDebug("CIM_ERR_FAILED: The CIMOM may not be functioning correctly.");
			}
			wbe.printStackTrace(log);

			return null;
		} catch (Exception e) {
			log.printDebug("An exception occurred while get mdisk.");
			e.printStackTrace(log);
			return null;
		}
        log.printDebug("Exit getMdisk()");
		return volumeList;
    }

	/**
	 * Picks a pool with enough free space for the devices in args[1]. args[1] is a ';'-separated
	 * list of "SYSTEM-DEVICEID" entries, and args[0] is the required size as an integer in bytes,
	 * like host. Nothing here is caught, so bad input propagates.
	 */
	private String[] getMdiskGroup(Vector volumeList, String[] args) {
		log.printDebug("Enter getMdiskGroup()");

		int i = 0;
		String deviceIds[] 		= args[1].split(";");	//Get all deviceIds
		Vector inputVolumeList 	= new Vector();

		for(i=0; i< deviceIds.length; i++) {
			if (deviceIds[i] != null && !deviceIds[i].trim().equals("")) {
				// 将SystemName设置到inputVolumeList
				MCSVol61 mcsVol61 = new MCSVol61();
				
				// An entry without '-' throws. Both pieces are uppercased, and id is later
				// compared case-sensitively, so it only matches uppercase ids in volumeList.
				mcsVol61.system = deviceIds[i].split("-")[0].toUpperCase();

				// 将DeviceID设置到inputVolumeList
				mcsVol61.id = deviceIds[i].split("-")[1].toUpperCase();
				
				inputVolumeList.add(mcsVol61);
			}
		}
		
		// 将InstanceID host arrayId设置到inputVolumeList
		// array = poolID与storagevolume的InstanceID相同
		for (i = 0; i < volumeList.size(); i++) {
			MCSVol61 mcsVolTmp = (MCSVol61) volumeList.get(i);
			
			for (int j = 0; j < inputVolumeList.size(); j++) {
				MCSVol61 mcsVol61 = (MCSVol61) inputVolumeList.get(j);
				if (mcsVol61.system.compareToIgnoreCase(mcsVolTmp.system) != 0 || mcsVol61.id.compareTo(mcsVolTmp.id) != 0) {
					continue;
				}
				MCSVol61 updated = new MCSVol61();
				updated.id = mcsVolTmp.id;
				updated.name = mcsVolTmp.name;
				updated.system = mcsVolTmp.system;
				updated.host = mcsVolTmp.host;
				updated.array = mcsVolTmp.array;
				
				inputVolumeList.set(j, updated);
				break;
			}
		}
		
		Set arrayIdSet = new HashSet();
		
		// 比对array，获取arraId相同的设备列表
		for (i = 0; i < inputVolumeList.size(); i++) {
			MCSVol61 current = (MCSVol61) inputVolumeList.get(i);
			for (int j = 0; j < inputVolumeList.size(); j++) {
				MCSVol61 compared = (MCSVol61) inputVolumeList.get(j);
				
				// A single input entry with no PoolID makes the whole call return null, even if
				// other pools would fit.
				if ((current.array == null) || (compared.array == null)) {
					return null;
				}
				
				// contains is a substring test, but j reaches i at the latest, so the set ends up
				// holding each entry's own array value, i.e. the distinct PoolIDs.
				if (current.array.contains(compared.array)) {
					arrayIdSet.add(current.array); //将Mdisk的ArrayId信息设置入set(去重复)
					break;
				}
			}
		}
		
		// HashSet order decides the group order, so the "first group that fits" below is neither
		// the smallest nor the first in input order.
		String[] arrayId = new String[arrayIdSet.size()];
		Vector localVector = new Vector();
		localVector.setSize(arrayId.length);
		arrayIdSet.toArray(arrayId);
		
		for (i = 0; i < arrayId.length; i++) {
			BigInteger capHost = BigInteger.ZERO;
			BigDecimal cap = null;
			StringBuffer idSets = new StringBuffer();
 			
			//对于每个ArrayID的组，把所有组中所有MDisk的HOST（真实磁盘大小）值累加到一起，获得每个组的真实空间大小
			for (int j = 0; j < inputVolumeList.size(); j++) {
				MCSVol61 mcsVol61 = (MCSVol61) inputVolumeList.get(j);
				if (arrayId[i].compareTo(mcsVol61.array) != 0) {
					continue;
				}
				MCSVol61 poolGroup = new MCSVol61();
				idSets.append(mcsVol61.id + ";");
				// 将"A-SVC-MDISK-1;A-SVC-MDISK-2"设置入MCSVol61
				poolGroup.id = idSets.toString();
				poolGroup.name = mcsVol61.name;
				poolGroup.system = mcsVol61.system;
				poolGroup.array = mcsVol61.array;
				poolGroup.host = mcsVol61.host;
				
				// A matched entry whose host is null throws NullPointerException here.
				capHost = capHost.add(new BigInteger(mcsVol61.host));
						
				// 将组中所有磁盘的真实磁盘空间累加的结果设置到MCSVol61的cap属性
				poolGroup.cap = String.valueOf(capHost);

				localVector.set(i, poolGroup);
				
				cap = new BigDecimal(poolGroup.cap);
			}
		}
		
		BigInteger size = new BigInteger(args[0]);
		// All four slots stay null when no group reaches size.
		String[] arrayReturn = new String[4];
		//返回真实磁盘空间大于等于用户要求的第一个组的信息
		for (i = 0; i < localVector.size(); i++) {
			MCSVol61 poolGroup = (MCSVol61) localVector.get(i);

			BigInteger cap = new BigInteger(poolGroup.cap);
			if (cap.compareTo(size) < 0) {
				continue;
			}
			arrayReturn[0] = poolGroup.id;
			arrayReturn[1] = poolGroup.name;
			arrayReturn[2] = poolGroup.system;
			arrayReturn[3] = poolGroup.cap;
			
			log.printDebug("Found available free space [" + bytesToGig(arrayReturn[3]) + "] GB.");
			break;
		}
		log.printDebug("Exit mdiskGroup()");
		return arrayReturn;
	}

	/**
	 * args[0] is the volume id compared with the Dependent key, args[1] a pool InstanceID whose
	 * part before ':' must match, and args[2] the part after ':'. Result: [0] volume id, [1]
	 * args[1], [2] bytes of the last match, [3] "system-DeviceID,bytes,free;" per matched mdisk;
	 * [4] is never set. Any exception gives null.
	 */
	private String[] getMdiskSpaceInfo(String args[]) {
		log.printDebug("Enter getMdiskSpaceInfo()");
		CIMTimer cimTimer			= new CIMTimer(log);
		String[] arrayInfo			= new String[5];
		UnsignedInteger16 extentSize= new UnsignedInteger16(0);
		try {
			CIMObjectPath cop = new CIMObjectPath("InspurMCS_ConcreteStoragePool", DEFAULT_NAMESPACE);
			/*
			  拟获取的属性:
			  ExtentSize
			*/
			String[] neededprops2 = {"ExtentSize", "PoolID", "InstanceID"};
			// 通过存储池的InstanceID获取ExtentSize
			cimTimer.start();
			CloseableIterator poolIterator = newClient.enumerateInstances(cop, false, false, false, neededprops2);
			cimTimer.finish("InspurMCS_ConcreteStoragePool");

			while(poolIterator.hasNext()){
				CIMInstance inst = (CIMInstance)poolIterator.next();
				String insId = inst.getProperty("InstanceID").getValue().toString();
				
				// A pool InstanceID without ':' throws and ends in null.
				if (insId.split(":")[0].compareToIgnoreCase(args[1].split(":")[0]) == 0
						&& insId.split(":")[1].compareToIgnoreCase(args[2]) == 0) {
					// 比较InstanceID得到ExtentSize
					extentSize = (UnsignedInteger16) inst.getProperty("ExtentSize").getValue();
					// If no pool matches, extentSize stays 0 and every capacity below is 0.
					break;
				}
			}
			poolIterator.close();

			Vector mdiskList = new Vector();

			// 获取该存储系统的所有Mdisk对应的aId、cap、array、DeviceID、cluster、host
			mdiskList = getMdisk();

			if ((mdiskList == null) || (mdiskList.size() == 0)) {
				log.printDebug("ERROR: Could not get any info from mdisk.");
				return null;
			}

			String basedOnClass = "InspurMCS_VolumeBasedOn";
			if(mcsModel.equals("2076")) {
				basedOnClass = "InspurMCS_MirrorExtentBasedOn";
			}
			cop = new CIMObjectPath(basedOnClass, DEFAULT_NAMESPACE);
			String[] neededprops = { "ExtentCount", "Antecedent", "Dependent"};
			StringBuffer ids 	 = new StringBuffer();

			cimTimer.start();
			CloseableIterator basedOnIterator = newClient.enumerateInstances(cop, false, false, false, neededprops);
			cimTimer.finish(basedOnClass);
			while (basedOnIterator.hasNext()) {
				CIMInstance inst 			= (CIMInstance) basedOnIterator.next();
				CIMObjectPath antecedent 	= (CIMObjectPath) inst.getProperty("Antecedent").getValue();
				CIMObjectPath dependent 	= (CIMObjectPath) inst.getProperty("Dependent").getValue();
				String mdiskNameString 	= "";

				// The key is chosen from the lowercased text of the whole path.
				if (dependent.toString().toLowerCase().contains("storagevolumeid")) {
					mdiskNameString = getValueAsString(dependent.getKey("StorageVolumeID"));
				} else {
					mdiskNameString = getValueAsString(dependent.getKey("DeviceID"));
				}

				/*
				  mdiskDeviceID 			= mdisk的DeviceID
				  mdiskSystemName 			= mdisk的SystemName
				  mdiskSystemName2 			= mdisk的SystemName中':'之前的部分(非2076机型为Dependent的SystemName)
				  mdiskDependentSystemName 	= mdisk的Dependent的SystemName
				  extentCount 				= 该关联的ExtentCount
				*/
			    String mdiskDeviceID 			= antecedent.getKey("DeviceID").getValue().toString();

				String mdiskSystemName 			= antecedent.getKey("SystemName").getValue().toString();
				String mdiskSystemName2			= "";
				String mdiskDependentSystemName	= "";
				
				// This runs for every model, so a SystemName without ':' throws and ends in null
				// even when the value is replaced below.
				mdiskSystemName2 = mdiskSystemName.substring(0, mdiskSystemName.indexOf(':'));

				if(!mcsModel.equals("2076")){
					 mdiskDependentSystemName = dependent.getKey("SystemName").getValue().toString();
					 mdiskSystemName2 = mdiskDependentSystemName;
				}
				BigInteger extentCount = getBigIntValue(inst, "ExtentCount", 0);

				// startsWith is a prefix test, so a system name that is a prefix of args[1] also
				// matches.
				if ((args[1].startsWith(mdiskSystemName2)) && (mdiskNameString.compareTo(args[0]) == 0)) {
					BigInteger extentBytes = BigInteger.ZERO;
				
					//用vdisk的ExtentSize乘以ExtentCount得到每个vdisk实际的容量
					extentBytes = extentCount.multiply(BigInteger.valueOf(extentSize.intValue())).multiply(BigInteger.valueOf(1048576L));
	
					String comma = ",";
					String deviceID_array = mdiskSystemName.concat("-" + mdiskDeviceID).concat(comma);
					
					//ExtentSize乘以ExtentCount得到的容量
					arrayInfo[2] = String.valueOf(extentBytes);
					
					//用deviceID、容量和真实磁盘空间大小组织字符串，如"系统-DeviceID,容量,真实大小;"
					for (int i = 0; i < mdiskList.size(); i++) {
						MCSVol61 mcsVol61 = (MCSVol61) mdiskList.get(i);
						if (mcsVol61.id.equals(mdiskDeviceID)) {
							if (mcsVol61.system.compareToIgnoreCase(mdiskSystemName) == 0) {
								// Only mdisks also returned by getMdisk are listed; a null host is
								// appended as the text "null".
								ids.append(deviceID_array + extentBytes + "," + mcsVol61.host + ";");	
								break;
							}
						}
					}
					
					arrayInfo[0] = mdiskNameString;
					arrayInfo[1] = args[1];
					arrayInfo[3] = ids.toString();
				}
			}
			basedOnIterator.close();
		}
		//捕获不同的异常，并进行不同处理
		catch (WBEMException wbe) {
			if (wbe.getMessage().indexOf("NullPointerException") != -1) {
				log.printDebug("CIM_ERR_FAILED: Get mdisk is null.");
			} else {
				log.printDebug("CIM_ERR_FAILED: The CIMOM may not be functioning correctly.");
			}
			
			wbe.printStackTrace(log);

			return null;
		} catch (Exception e) {
			log.printDebug("An exception occurred while get mdisk.");
			e.printStackTrace(log);
			return null;
		}
		log.printDebug("Exit getMdiskSpaceInfo()");
		return arrayInfo;
	}

	/**
	 * Returns 0 when some StorageVolume UniqueID equals name ignoring case, 1 when none does, and
	 * 154 when the query throws WBEMException; other exceptions propagate. Uses the cimTimer field
	 * rather than a local timer.
	 */
	private int checkVolumeExistence(String name) {
		log.printDebug("Entered checkVolumeExistence()");
		int i = 1;

		try {
			cimTimer.start();
			CloseableIterator vol =
			    newClient.enumerateInstances(new CIMObjectPath("InspurMCS_StorageVolume", DEFAULT_NAMESPACE), false, false,
			    				     false, new String[]{"UniqueID"});
			cimTimer.finish("InspurMCS_StorageVolume");

			while(vol.hasNext()){
				CIMInstance inst = (CIMInstance)vol.next();
				String currUniqueId = inst.getProperty("UniqueID").getValue().toString();

				if (currUniqueId.compareToIgnoreCase(name) == 0) {
					i = 0;
					break;
				}
			}
			vol.close();
		} catch (WBEMException wbe) {
			wbe.printStackTrace(log);
			i = 154;
		}

		if (i == 0) {
			log.printDebug("[" + name + "] does exist.");
		} else {
			// Also logged for the 154 case.
			log.printDebug("ERROR: [" + name + "] does not exist.");
		}

		log.printDebug("Exit checkVolumeExistence()");
		return i;
	}

	/**
	 * Creates a volume, either in a storage pool with enough free space or on the
	 * given drives (mdisks).
	 * @param targetMCS subsystem to create the volume on
	 * @param transformType volume type
	 * @param size requested size in bytes
	 * @param drives drives to use, or null to pick a pool
	 * @return device ID, mdisk space info, unique ID and system name, or null on failure
	 */
	public String[] createLun(String targetMCS, int transformType, String size, String drives)
	{
		log.printDebug("Enter createLun()");
		log.printDebug("Creating vdisk entries:");

		log.printDebug("Subsystem : [" + targetMCS + "]");
		log.printDebug("Drives    : [" + drives + "]");
		log.printDebug("Type      : [" + transformType + "]");
		log.printDebug("Size      : [" + bytesToGig(size) + "GB]");

		BigInteger sizeRequested = new BigInteger(size);
		if (sizeRequested.compareTo(BigInteger.valueOf(10*1024*1024)) == 0)
		{
			log.printDebug("WARNING: Diskraid will create 10MB eventhough the creation size is smaller than 10MB.");
		}

		// Requested sizes are kept to whole 512-byte blocks.
		BigInteger gcd = BigInteger.valueOf(512);

		// Round the size down to a multiple of the block size
		if (sizeRequested.remainder(gcd).compareTo(BigInteger.ZERO) != 0)
		{
			// Rounds down to a multiple of 512. For example 1000 bytes becomes 1 * 512 = 512,
			// while 1536 is left unchanged.
			sizeRequested = sizeRequested.divide(gcd).abs().multiply(gcd);
			log.printDebug("WARNING: Adjusting the creation size to " + sizeRequested + " bytes.");
		}

		CIMObjectPath mcsCluster         = null;

		if ((mcsCluster=getIOGroup(targetMCS))==null)
		{
			log.printDebug("ERROR: Unable to obtain IOGroup.");
			return null;
		}

		if (copStorageConfigService==null)
		{
			if (getSCS() != 0)
			{
				log.printDebug("Unable to obtain StorageConfigurationService");
				return null;
			}
		}


		// A null subsystem falls back to the one stored by the last resizeLun or deleteLun call.
		if(targetMCS == null) {
			targetMCS = this.targetMCS;
		}
		// Only the part before ":" is kept, to compare against the prefix of each pool's
		// InstanceID.
		String smcsip = targetMCS.split(":")[0]; 
		CIMTimer timerObject = new CIMTimer(log);
		String[] pegReturn = new String[4];

		try
		{
			CIMObjectPath inPool = null;

			Vector<CIMArgument> vParameters = null;
			CIMObjectPath[] backendVolumeArray = null;
			CIMObjectPath mdiskPath = null;

			if(drives == null)
			{
				// Get the pool information from the sms...
				CIMObjectPath rPool =
						new CIMObjectPath("InspurMCS_ConcreteStoragePool", DEFAULT_NAMESPACE);
				String[] poolPropertyList = {"InstanceID", "NativeStatus", "PoolID", "RemainingManagedSpace"};
				timerObject.start();
				CloseableIterator poolIter =  newClient.enumerateInstances(rPool, false, false, false, poolPropertyList);
				timerObject.finish("InspurMCS_ConcreteStoragePool");

				while(poolIter.hasNext())
				{
					CIMInstance thePool             = (CIMInstance)poolIter.next();
					String poolId             = (String) thePool.getProperty("PoolID").getValue();
					String instanceId         = (String) thePool.getProperty("InstanceID").getValue();
					String mcsname         = instanceId.split(":")[0];
					int nativeStatus        = ((UnsignedInteger16)thePool.getProperty("NativeStatus").getValue()).intValue();
					BigInteger freeSpace    = getBigIntValue(thePool, "RemainingManagedSpace", 0);

					// The pool must belong to the same subsystem (the part before ":"), report
					// NativeStatus 1 or 2, and have at least the unrounded size free. Rounding
					// only lowers the size, so a pool that passes also fits the size sent at 213.
					// The first pool that qualifies is used.
					if( (smcsip.compareTo(mcsname.split(":")[0]) == 0) && (nativeStatus == 1 || nativeStatus == 2)
							&& freeSpace.compareTo(new BigInteger(size)) >= 0)
					{
						log.printDebug("Drive pool [" + poolId + "] is found with free capacity " + bytesToGig(String.valueOf(freeSpace)) + "GB.");
						inPool = thePool.getObjectPath();
						break;
					}
				}

				if(inPool == null) {
					log.printDebug("No suitable drive found to create a volume.");
					return null;
				}
			}
			else
			{
				String[] mdiskSearch = new String[2];
				mdiskSearch[0] = String.valueOf(sizeRequested);
				mdiskSearch[1] = drives;

				Vector<String> mdisks = null;
				Vector<MCSVol61> vMdisks = getMdisk();
				if (vMdisks==null || vMdisks.size()==0)
				{
					log.printDebug("ERROR: Could not get any info from mdisk.");
					return null;
				}

				// The result is read as [0] the mdisk IDs joined by ";", [1] the pool InstanceID
				// and [2] the system name.
				String[] backendAssigned = getMdiskGroup(vMdisks, mdiskSearch);

				if (backendAssigned==null || backendAssigned[0]==null)
				{
					log.printDebug("ERROR: No available space found in mdisk.");
					return null;
				}
				mdisks = new Vector<String>();

				String[] useSomeMdisks = backendAssigned[0].split(";");

				for (int j=0; j<useSomeMdisks.length; j++)
				{
					// Blank entries are dropped, so "4;;7" yields mdisks 4 and 7.
					if (useSomeMdisks[j] != null && !useSomeMdisks[j].trim().equals(""))
					{
						mdisks.add(useSomeMdisks[j]);
					}
				}

				String[] ids = new String[mdisks.size()];
				mdisks.toArray(ids);

				backendVolumeArray     = new CIMObjectPath[ids.length];

				timerObject.start();
				for (int index=0; index<ids.length; index++)
				{
					CIMProperty[] keyArray          = new CIMProperty[4];
					CIMProperty sysNamePath         = new CIMProperty("CreationClassName", CIMDataType.STRING_T, "InspurMCS_BackendVolume");
					CIMProperty deviceIdPath        = new CIMProperty("DeviceID", CIMDataType.STRING_T, ids[index]);
					CIMProperty systemCreationPath  = new CIMProperty("SystemCreationClassName", CIMDataType.STRING_T, "InspurMCS_Cluster");
					CIMProperty systemPath          = new CIMProperty("SystemName", CIMDataType.STRING_T, backendAssigned[2]);
					keyArray[0] = sysNamePath;
					keyArray[1] = deviceIdPath;
					keyArray[2] = systemCreationPath;
					keyArray[3] = systemPath;

					CIMObjectPath backendVolumeObjectPathVps = new CIMObjectPath("InspurMCS_BackendVolume", DEFAULT_NAMESPACE, keyArray);
					backendVolumeArray[index] = backendVolumeObjectPathVps;
				}

				timerObject.finish("InspurMCS_BackendVolume");

				CIMProperty[] keyArray          = new CIMProperty[1];
				CIMProperty deviceIdPath        = new CIMProperty("InstanceID", CIMDataType.STRING_T, backendAssigned[1]);
				keyArray[0] = deviceIdPath;
				mdiskPath = new CIMObjectPath("InspurMCS_ConcreteStoragePool", DEFAULT_NAMESPACE, keyArray);
			}

			vParameters = new Vector<CIMArgument>();
			CIMArgument[] returnValueArray = new CIMArgument[3];
			CIMArgument[] inputParamsArray = null;
			if (drives != null)
			{
				vParameters.add(new CIMArgument("InPool", CIMDataType.getDataType(mdiskPath), mdiskPath));
				vParameters.add(new CIMArgument("BackendVolumes", CIMDataType.getDataType(backendVolumeArray), backendVolumeArray));
			}
			else
			{
				vParameters.add(new CIMArgument("InPool", CIMDataType.getDataType(inPool), inPool));
			}

			vParameters.add(new CIMArgument("IOGroup", CIMDataType.getDataType(mcsCluster), mcsCluster));
			Date date = new Date();
			SimpleDateFormat formatter = new SimpleDateFormat("MMddHHmmssS");
			// The name is "VD" followed by month, day, hour, minute, second and milliseconds, with
			// no year. Two creates in the same millisecond get the same name.
			String vdiskName = "VD" + formatter.format(date);
			vParameters.add(new CIMArgument("ElementName", CIMDataType.STRING_T, vdiskName));
			vParameters.add(new CIMArgument("Size", CIMDataType.UINT64_T, new UnsignedInteger64(sizeRequested)));
			vParameters.add(new CIMArgument("ElementType", CIMDataType.UINT16_T, new UnsignedInteger16(2)));
			inputParamsArray = vParameters.toArray(new CIMArgument[0]);


			// Call the create method...
			timerObject.start();
			// A return code of 0 means success; any other code makes the method return null.
			UnsignedInteger32 rv = (UnsignedInteger32) newClient.invokeMethod(copStorageConfigService, "CreateOrModifyElementFromStoragePool", inputParamsArray, returnValueArray);
			timerObject.finish("CreateOrModifyElementFromStoragePool");

			int retVal = rv.intValue();

			if (retVal != 0)
			{
				log.printDebug(  "createLun() failed: " + retVal);
				return null;
			}
			else
			{
				log.printDebug( "Volume is created successfully.");
			}

			// The volume instance that has been created
			CIMObjectPath createdElement = null;

			// The created volume's path is taken from the "TheElement" output argument, matched
			// ignoring case.
			for (int i = 0; i < returnValueArray.length; i++)
			{
				if (((CIMArgument)returnValueArray[i]).getName().equalsIgnoreCase("TheElement"))
				{
					createdElement = (CIMObjectPath)returnValueArray[i].getValue();
					break;
				}
			}

			if (createdElement == null)
			{
				log.printDebug( "ERROR: Could not return the created volume instance.");
				return null;
			}

			// A failure while reading back the created volume is only logged. The method still
			// returns pegReturn, whose four entries stay null if they were never filled.
			try {
				String[] diskProperties = {"ElementName", "NumberOfBlocks", "NativeStatus", "PoolName", "SystemName", "UniqueID", "PoolID"} ;
				CIMInstance volumeInstance = newClient.getInstance(createdElement, false, false, null);

				if (volumeInstance != null) {
					String NumberOfBlocks = volumeInstance.getProperty("NumberOfBlocks").getValue().toString(); 
					String devID = volumeInstance.getProperty("DeviceID").getValue().toString();
					String mcsname = volumeInstance.getProperty("SystemName").getValue().toString();
					// The unique ID is "system-deviceID". For example system "mcs1" and device
					// "12" give "MCS1-12" once uppercased.
					String VuniqueID = mcsname.concat("-" + devID);
					String vdisk_name = volumeInstance.getProperty("ElementName").getValue().toString();
					String poolname = volumeInstance.getProperty("PoolName").getValue().toString();
					String nativeStatus  = volumeInstance.getProperty("NativeStatus").getValue().toString();
					String PoolID  = volumeInstance.getProperty("PoolID").getValue().toString();

					String[] providersugFillSpaceOption = new String[3];
					providersugFillSpaceOption[0] = devID;
					providersugFillSpaceOption[1] = mcsname;
					providersugFillSpaceOption[2] = PoolID;
					String[] V_MCS = getMdiskSpaceInfo(providersugFillSpaceOption);

					// A missing result gets an empty five-slot array. Slot 3, the used-space info,
					// is then set to "" so toUpperCase below cannot throw.
					if(V_MCS == null)
					{
						V_MCS = new String[5];
					}

					if(V_MCS[3] == null)
					{
						log.printDebug("Warn: Could not get mdisk's used space info.");
						V_MCS[3] = "";
					}

					pegReturn[0] = VuniqueID.toUpperCase();
					pegReturn[1] = V_MCS[3].toUpperCase();
					pegReturn[2] = volumeInstance.getProperty("UniqueID").getValue().toString().toUpperCase();
					pegReturn[3] = mcsname.toUpperCase();

					log.printDebug( "Device ID  : [" + pegReturn[0] + "]");
					log.printDebug( "Subsystem  : [" + pegReturn[1] + "]");
					log.printDebug( "Unique ID  : [" + pegReturn[2] + "]");
					log.printDebug( "IO Group  : [" + pegReturn[3] + "]");

					log.printDebug( "Vdisk Name : [" + vdisk_name + "]");
					log.printDebug( "Size       : [" + bytesToGig(NumberOfBlocks) + "GB]");
					log.printDebug( "Pool Name  : [" + poolname + "]");

					switch(Integer.parseInt(nativeStatus))
					{
					case 0:
						log.printDebug( "Status     : [Offline]");
						break;
					case 1:
						log.printDebug( "Status     : [Online]");
						break;
					case 2:
						log.printDebug( "Status     : [Degraded]");
						break;
					case 3:
						log.printDebug( "Status     : [Formatting]");
						break;
					default:
						log.printDebug("Status     : [Other]");
					}
				}
				else {
					log.printDebug("ERROR: Could not get the created volume instance.");
				}
			} catch (Exception e) {
				// if it fails to retrieve the Lun from the SMI Agent
				log.printDebug( "WARNING: Could not get the volume's instance.");
				e.printStackTrace(log);
			}
		}
		catch (WBEMException e) {
			if(e.getMessage().indexOf("NullPointerException") != -1)
			{
				log.printDebug( "CIM_ERR_FAILED: Creating volume is null.");

			}
			else
			{
				log.printDebug( "CIM_ERR_FAILED: The CIMOM may not be functioning correctly.");
			}
			e.printStackTrace(log);
			return null;
		}
		catch(Exception e) {
			e.printStackTrace(log);
			log.printDebug( "An exception occurred while creating vdisk");
			return null;
		}
		log.printDebug( "Exit createLun()");

		return pegReturn;
	}

	/**
	 * Resizes a volume.
	 * @param targetMCS subsystem holding the volume
	 * @param VuniqueID unique ID of the volume
	 * @param size new size in bytes
	 * @return mdisk space info and the size used, or null on failure
	 */
	public String[] resizeLun(String targetMCS, String VuniqueID, String size)
	{
		log.printDebug("Enter resizeLun()");
		log.printDebug("Resizing vdisk entries:");
		log.printDebug("Subsystem : [" + targetMCS + "]");
		log.printDebug("Device ID : [" + VuniqueID + "]");
		log.printDebug("Size      : [" + bytesToGig(size) + "] GB");

		BigInteger gcd = BigInteger.valueOf(512);
		BigInteger sizeRequested = new BigInteger(size);
		if (sizeRequested.remainder(gcd).compareTo(BigInteger.ZERO) != 0)
		{
			sizeRequested = sizeRequested.divide(gcd).abs().multiply(gcd);
			// size is replaced too, so the rounded value is the one sent in the request and
			// returned in pegReturn[1].
			size = String.valueOf(sizeRequested);
			log.printDebug("WARNING: Adjusting the creation size to " + sizeRequested + " bytes.");
		}      
		if (targetMCS != null) {
			// Stored so that a later createLun called with a null subsystem uses this one.
			this.targetMCS = targetMCS;

			if (copStorageConfigService == null) {
				if (getSCS() != 0) {
					log.printDebug("Unable to obtain StorageConfigurationService");
					return null;
				}
			}

			int rVolCheck = checkVolumeExistence(VuniqueID);
			if (rVolCheck != 0)
			{
				return null;
			}

			String[] pegReturn = new String[2];
			try {
				String  smcsname = null;
				String poolname =null;
				String vname = null;
				CIMTimer timerObject = new CIMTimer(log);

				// Get specified volume from the sms...
				CIMObjectPath vPath = new CIMObjectPath("InspurMCS_StorageVolume", DEFAULT_NAMESPACE);
				String[] backendVolumePropertyList         = {"UniqueID", "DeviceID", "SystemName", "PoolID"};

				timerObject.start();
				CloseableIterator backendVolumeIter =  newClient.enumerateInstances(vPath, false, false, false, backendVolumePropertyList);
				timerObject.finish("InspurMCS_StorageVolume");

				while(backendVolumeIter.hasNext()) {
					CIMInstance volume = (CIMInstance)backendVolumeIter.next();
					String uniqueVolID = volume.getProperty("UniqueID").getValue().toString();
					// The first volume whose UniqueID equals VuniqueID exactly, case included,
					// supplies the path and names.
					if( uniqueVolID.compareTo(VuniqueID) == 0) {
						vname  = volume.getProperty("DeviceID").getValue().toString();
						smcsname = volume.getProperty("SystemName").getValue().toString();
						poolname = volume.getProperty("PoolID").getValue().toString();
						vPath = volume.getObjectPath();
						break;
					}
				}

				// Setting up the argument array
				CIMArgument[] vinputParams = {
						new CIMArgument("TheElement", CIMDataType.getDataType(vPath), vPath),
						new CIMArgument("Size", CIMDataType.UINT64_T, new UnsignedInteger64(size))};
				CIMArgument[] voutParams   = new CIMArgument[3];

				//Method invocation

				timerObject.start();
				UnsignedInteger32 rv = (UnsignedInteger32)newClient.invokeMethod(copStorageConfigService,"CreateOrModifyElementFromStoragePool", vinputParams, voutParams);
				timerObject.finish("CreateOrModifyElementFromStoragePool");

				int retVal = rv.intValue();

				if (retVal != 0)
				{
					log.printDebug("resizeLun() failed: " + retVal);
					return null;
				}
				else
				{
					log.printDebug("Volume is resized successfully.");
				}

				String[] providersugFillSpaceOption = new String[3];
				providersugFillSpaceOption[0] = vname;
				providersugFillSpaceOption[1] = smcsname;
				providersugFillSpaceOption[2] = poolname;
				String[] V_MCS = getMdiskSpaceInfo(providersugFillSpaceOption);

				if(V_MCS == null)
				{
					V_MCS = new String[5];
				}

				if(V_MCS[3] == null)
				{
					log.printDebug("Warn: Could not get mdisk's used space info.");
					V_MCS[3] = "";
				}

				pegReturn[0] = V_MCS[3].toUpperCase();
				pegReturn[1] = size.toUpperCase();

			}
			catch (WBEMException e) {
				if(e.getMessage().indexOf("NullPointerException") != -1)
				{
					log.printDebug("CIM_ERR_FAILED: Resizing volume is null.");
				}
				else
				{
					log.printDebug("CIM_ERR_FAILED: The CIMOM may not be functioning correctly.");
				}
				e.printStackTrace(log);
				return null;
			}
			catch (Exception e) {
				log.printDebug("An exception occurred while resizing vdisk.");
				e.printStackTrace();
				return null;
			}

			log.printDebug("Exit resizeLun()");
			return pegReturn;
		}
		else
		{
			log.printDebug("ERROR: Subsystem is null");
			return null;
		}
	}


	/**
	 * Delete volume. This particular function only deletes a single volume that is deterimined
	 * by the key value set.
	 *
	 * @param targetMCS subsystem holding the volume
	 * @param VuniqueID unique ID of the volume
	 * @return the freed mdisks with their hosts, or null on failure
	 */

	public String[] deleteLun(String targetMCS, String VuniqueID)
	 {
		log.printDebug("Enter deleteLun()");
		log.printDebug("Deleting vdisk entries:");
		log.printDebug("Subsystem : [" + targetMCS + "]");
		log.printDebug("Device ID : [" + VuniqueID + "]");

		if (targetMCS != null) {

			this.targetMCS = targetMCS;

			if (copStorageConfigService == null) {
				if (getSCS() != 0) {
					log.printDebug("Unable to obtain StorageConfigurationService");
					return null;
				}
			}

			int rVolCheck = checkVolumeExistence(VuniqueID);
			if (rVolCheck != 0)
			{
				return null;
			}

			String[] pegReturn = new String[1];
			try {
				String poolname =null;
				String smcsname = null;
				String  vname = null;
				CIMTimer timerObject = new CIMTimer(log);

				// Get specified volume from the sms...
				CIMObjectPath vPath = new CIMObjectPath("InspurMCS_StorageVolume", DEFAULT_NAMESPACE);
				String[] backendVolumePropertyList         = {"UniqueID", "DeviceID", "SystemName", "PoolID"};

				timerObject.start();
				CloseableIterator backendVolumeIter =  newClient.enumerateInstances(vPath, false, false, false, backendVolumePropertyList);
				timerObject.finish("InspurMCS_StorageVolume");

				while(backendVolumeIter.hasNext()) {
					CIMInstance volume = (CIMInstance)backendVolumeIter.next();
					String uniqueVolID = volume.getProperty("UniqueID").getValue().toString();
					if( uniqueVolID.compareTo(VuniqueID) == 0) {
						poolname = volume.getProperty("PoolID").getValue().toString();
						vname  = volume.getProperty("DeviceID").getValue().toString();
						smcsname = volume.getProperty("SystemName").getValue().toString();
						vPath = volume.getObjectPath();
						break;
					}
				}

				Vector<CIMArgument> voParameters = new Vector<CIMArgument>();
				CIMArgument[] outParams = new CIMArgument[10];

				voParameters.clear();

				voParameters.add(new CIMArgument("TheElement", CIMDataType.getDataType(vPath), vPath));

				// Force is always passed as true.
				voParameters.add(new CIMArgument("Force", CIMDataType.BOOLEAN_T, new Boolean(true)));

				String[] providersugFillSpaceOption = new String[3];
				providersugFillSpaceOption[0] = vname;
				providersugFillSpaceOption[1] = smcsname;
				providersugFillSpaceOption[2] = poolname;
				// Space info is read before ReturnToStoragePool, while the volume's device ID,
				// system and pool still name an existing volume.
				String[] V_MCS = getMdiskSpaceInfo(providersugFillSpaceOption);

				if(V_MCS == null)
				{
					V_MCS = new String[5];
				}

				if(V_MCS[3] == null)
				{
					log.printDebug("Warn: Could not get mdisk's used space info.");
					V_MCS[3] = "";
				}

				timerObject.start();
				UnsignedInteger32 rv         = (UnsignedInteger32)newClient.invokeMethod(copStorageConfigService,"ReturnToStoragePool",
						voParameters.toArray(new CIMArgument[0]), outParams);
				timerObject.finish("ReturnToStoragePool");

				int retVal           = rv.intValue();
				if (retVal != 0)
				{
					log.printDebug("deleteLun() failed: " + retVal);

					return null;
				}
				else
				{
					log.printDebug("Volume is deleted successfully.");
				}

				// The volume is already gone at this point, so a failure here returns null even
				// though the delete succeeded.
				Vector<MCSVol61> vMdisks = getMdisk();
				if (vMdisks==null || vMdisks.size()==0)
				{
					log.printDebug("ERROR: Could not get any info from mdisk.");
					return null;
				}

		    	 StringBuffer createMcsString = new StringBuffer();
					String tempStr[] = new String[0]; 
					// "".split(";") gives one empty entry, and splitting that on "-" has no index
					// 1, so an empty space string must skip the loop.
					if(!V_MCS[3].equals("")) {
					    tempStr = V_MCS[3].split(";");
					}
					for(int j=0; j<tempStr.length; j++)
					{
						// Each entry looks like "system-mdiskID,...". For example "mcs1-5,100"
						// gives system "mcs1" and mdisk "5"; only the text before the first comma
						// is used.
						String copCurrentString =  tempStr[j].split(",")[0];
						String copVDID = copCurrentString.split("-")[1];
						String currentMcsID = copCurrentString.split("-")[0];

						// Look up the host of the matching mdisk
						for(int n = 0; n < vMdisks.size(); n++)
						{
							MCSVol61 tempVol = vMdisks.get(n);
							// The mdisk ID must match exactly, while the system name is matched
							// ignoring case. Entries with no matching mdisk are left out of the
							// result.
							if(tempVol.id.equals(copVDID) && tempVol.system.compareToIgnoreCase(currentMcsID) == 0)
							{
								// Builds "system-id,host;" per freed mdisk. For example
								// "mcs1-5,100;mcs1-9,200" with only mdisk 5 known on host "h2"
								// gives "MCS1-5,H2;" once uppercased.
								createMcsString.append(currentMcsID.concat("-" + copVDID) + "," + tempVol.host + ";");
								break;
							}
						}
					}
					pegReturn[0] =  createMcsString.toString().toUpperCase();
			} catch (WBEMException e) {
				if(e.getMessage().indexOf("NullPointerException") != -1)
				{
					log.printDebug("CIM_ERR_FAILED: Deleting volume is null.");
				}
				else
				{
					log.printDebug("CIM_ERR_FAILED: The CIMOM may not be functioning correctly.");
				}
				e.printStackTrace(log);
				return null;
			} catch (Exception e) {
				log.printDebug("An exception occurred while deleting vdisk.");
				e.printStackTrace();
				return null;
			}

			log.printDebug("Exit deleteLun()");
			return pegReturn;
		} else {
			log.printDebug("ERROR: Subsystem is null");
			return null;
		}
	}
    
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
            Set<CIMObjectPath> oldSHIDset = new HashSet<CIMObjectPath>();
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
            Set<CIMObjectPath> matchedSIDset = new HashSet<CIMObjectPath>();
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
                        matchedSIDset.add((CIMObjectPath) entry.getKey());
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
                CIMObjectPath sid = (CIMObjectPath) iterator.next();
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
                CIMObjectPath shid = (CIMObjectPath) iterator.next();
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
                CIMObjectPath shid = (CIMObjectPath) iterator.next();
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
            newClient = WBEMClientFactory.getClient("CIM-XML"); //$NON-NLS-1$
            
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
            CloseableIterator chassisIterator = newClient.enumerateInstances(new CIMObjectPath(
                    "InspurMCS_Chassis", DEFAULT_NAMESPACE), false, false, false,//$NON-NLS-1$
                    new String[] { "Model", "Version" });//$NON-NLS-1$ //$NON-NLS-2$
            cimTimer.finish("InspurMCS_Chassis");

            // Only the first chassis instance is read. A missing Model sets mcsModel to null.
            if(chassisIterator.hasNext()){
                CIMInstance object = (CIMInstance) chassisIterator.next();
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
            CloseableIterator chassisIterator = newClient.enumerateInstances(new CIMObjectPath(
                    "InspurMCS_Chassis", DEFAULT_NAMESPACE), false, false, false,//$NON-NLS-1$
                    new String[] { "Model", "Version" });//$NON-NLS-1$ //$NON-NLS-2$
            cimTimer.finish("InspurMCS_Chassis");

            if(chassisIterator.hasNext()){
                CIMInstance object = (CIMInstance) chassisIterator.next();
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
                    rval = ((UnsignedInteger32) cimValue).longValue();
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
                    rval = ((UnsignedInteger32)cimValue).longValue();
                }
            }
        }
        return rval;
    }
    
    public static long getLongValue(Object numberObject) {
        return MCSPegService.getLongValue(numberObject, 0L);
    }
    
    public static long getLongValue(Object numberObject, long defaultValue){
        long rval = defaultValue;
        if (numberObject != null){
            if (numberObject instanceof UnsignedInteger32){
                rval = ((UnsignedInteger32) numberObject).longValue();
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
                    rval = BigInteger.valueOf(((UnsignedInteger32) cimValue).longValue());
                } else if (cimValue instanceof UnsignedInteger64) {                                     
                    rval = ((UnsignedInteger64) cimValue).bigIntegerValue();
                }
            }
        }
        
        return rval;
    }

    /**
     * Return cim object reference value of the given property of the given CIM instance.
     * Returns an CIMObjectPath value of null if not found or the property is a <code>null</code>.
     *
     * @param inst         The <code>CIMInstance</code> that contains the
     *                     property to return
     * @param propertyName The name of the property to retrieve
     * @return If the property is found and not null,
     * CIMObjectPath value of the discovered property.
     * If not found or null,
     * null value
     */
    public CIMObjectPath getCOPValue(CIMInstance inst, String propertyName) {

        CIMObjectPath copVolume = null;
        CIMProperty prop = inst.getProperty(propertyName);

        if (prop != null) {
            Object propValue = prop.getValue();
            if (propValue != null && propValue instanceof CIMObjectPath) {
                copVolume = (CIMObjectPath) propValue;
            }
        }
        return copVolume;
    }

    /**
     * Get basic properties of a volume object
     * from the given instance, one by one.
     *
     * @param inst The <code>CIMInstance</code> that
     *             represents the volume object
     * @return A MCSVol61 object which contains
     * the basic volume attributes
     */
    public MCSVol61 getMCSVol61(CIMInstance inst) {
        MCSVol61 vol = new MCSVol61();

        vol.name = getStringValue(inst, "Name");
        vol.setSEV(getBooleanValue(inst, "IsSpaceEfficient"));
        vol.volNum = getStringValue(inst, "DeviceID");
        vol.system = getStringValue(inst, "SystemName");
        vol.friendlyName = getStringValue(inst, "ElementName");
        // id is always the same DeviceID string as volNum.
        vol.id = vol.volNum;
        return vol;
    }
    public double getMCSVersion(String[] luns){
        // A positive code level is cached, so later calls return it without a query. After a
        // WBEMException it stays -1.0, so the next call queries again.
        if (mcsCodeLevel > 0.0) {
            return mcsCodeLevel;
        }
        if (targetMCS == null) {
            targetMCS = getTargetStorage(luns);
        }
        if (targetMCS == null) {
            log.printDebug("Can not identify which MCS cluster should be used");
            return -1.0d;
        }
        // These defaults are cached when no cluster name matches targetMCS or its code level has
        // fewer than two dots.
        double version = 4.1;
        int minorVersion = 0;
        try {
            cimTimer.start();
            CloseableIterator<CIMInstance> clusters = newClient.enumerateInstances(new CIMObjectPath("InspurMCS_Cluster",
                            DEFAULT_NAMESPACE),
                    false, false, false,
                    new String[]{"Name", "CodeLevel"});
            cimTimer.finish("InspurMCS_Cluster");
            while (clusters.hasNext()) {
                CIMInstance c = clusters.next();
                // The cluster Name may carry a suffix after ':'. Only the part before it is
                // compared, ignoring case, with targetMCS.
                String name = c.getProperty("Name").getValue().toString().split(":")[0];
                String codeLevel = c.getProperty("CodeLevel").getValue().toString();
                if (targetMCS.compareToIgnoreCase(name) == 0) {
                    // code level "a.b.c.d": version is "a.b", minor version is "c"
                    int formerDot = codeLevel.indexOf('.');
                    if (formerDot > 0) {
                        formerDot = codeLevel.indexOf('.', formerDot + 1);
                    }
                    if (formerDot > 0) {
                        version = Double.parseDouble(codeLevel.substring(0, formerDot));
                        int latterDot = codeLevel.indexOf('.', formerDot + 1);
                        if (latterDot > 0) {
                            minorVersion = Integer.parseInt(codeLevel.substring(formerDot + 1, latterDot));
                        }
                    }
                }
            }
            mcsCodeLevel = version;
            mcsMinorVersion = minorVersion;
        } catch (WBEMException e) {
            e.printStackTrace(log);
        }

        return mcsCodeLevel;
    }



    /**
     * This is a case-insensitive substring test anywhere in the text.
     * "iqn.1991-05.com.microsoft:client01.example" gives true, "210000C0DD11A909" gives false, and
     * null gives false.
     */
    boolean isIscsiInitiator(String initiator) {
        return (initiator != null && (initiator.toLowerCase().contains("iqn") || initiator.toLowerCase().contains("eui") || initiator.toLowerCase().contains("naa")));
    }

    /**
     * Returns true, after waiting 5 seconds, when the instance is not of the expected class.
     */
    boolean isRetryNeeded(CIMInstance obj, String expectedName) {
        // Class names are compared ignoring case. An interrupted sleep is only printed, and true
        // is still returned.
        if (obj.getClassName().equalsIgnoreCase(expectedName)) {
            return false;
        }
        log.printDebug("Expected [" + expectedName + "], but got [" + obj.getClassName() + "], retry in 5 seconds...");
        try {
            Thread.sleep(5000L);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    /**
     * Each entry is "ElementName:Name", with Name cut at its first ':'. Returns an empty array
     * when there are no clusters and null on a WBEMException.
     */
    public  String[] enumMCSClusters() {
        ArrayList<String> items = new ArrayList<String>();
        try {
            CloseableIterator<CIMInstance> clusters = newClient.enumerateInstances(new CIMObjectPath("InspurMCS_Cluster",
                            DEFAULT_NAMESPACE),
                    false, false, false,
                    new String[]{"Name", "ElementName"});
            while (clusters.hasNext()) {
                CIMInstance c = clusters.next();
                String name = getStringValue(c, "Name").split(":")[0];
                String friendlyName = getStringValue(c, "ElementName");
                if (friendlyName == null) {
                    friendlyName = "Unknown";
                }
                items.add(friendlyName + ":" + name);
            }
            String [] ret = new String[items.size()];
            return items.toArray(ret);
        } catch (WBEMException e) {
            e.printStackTrace(log);
        }

        return null;
    }

    /**
     * Each list is numbered from 1 in its own log block.
     */
    public void logFreePoolLuns(Collection<MCSVol61> srcLunDbVector, Collection<MCSVol61> fpLunDbVector) {
        log.printDebug("Source LUNs (total: "+ srcLunDbVector.size() + ") ");
        int i = 1;
        for (MCSVol61 vol : srcLunDbVector) {
            log.printDebug(i + ". " + vol.name + " " + vol.cap);
            i++;
        }
        log.printDebug("LUNs in free pool (total: "+ fpLunDbVector.size() + ") ");
        i = 1;
        for (MCSVol61 vol : fpLunDbVector) {
            log.printDebug(i + ". " + vol.name + " " + vol.cap);
            i++;
        }
    }

    /**
     * Each given LUN that is the source of exactly one copy relation of CopyType 4 is replaced by
     * that relation's other volume. LUNs with more than one such relation are dropped. The luns
     * array itself is modified. Returns null when targetMCS cannot be found, when every LUN is
     * dropped, or on any exception.
     */
    public String[]  checkLCSource(String[] luns){
        for (int i = 0; i < luns.length; i++) {
            log.printDebug("checkLCSource " + luns[i]);
        }
        // targetMCS is resolved once and reused by later calls and by getMCSVersion.
        if (targetMCS == null) {
            targetMCS = getTargetStorage(luns);
            if (targetMCS == null) {
                return null;
            }
            log.printDebug("targetMCS is " + targetMCS);
        }
        HashMap<String, String> volToHostMap = new HashMap<String, String>();
        try {
            String callId = System.getProperty("call.id");
            if (callId == null)
                callId="empty";

            Vector<MCSVol61> volDB = new Vector<MCSVol61>();
            Vector<MCSVol61> luDB = new Vector<MCSVol61>();
            Vector<MCSVol61> luDBVector = new Vector<MCSVol61>();
            List<String> shareVolNames = new ArrayList<String>();
            List<String> syncedVolumes = new ArrayList<String>();

            int i = 0;
            CloseableIterator<CIMInstance> volumes = null;
            cimTimer.start();
            volumes = newClient.enumerateInstances(new CIMObjectPath("InspurMCS_StorageVolume",
                            DEFAULT_NAMESPACE),
                    false, false, false,
                    new String[]{"Name", "ElementName", "DeviceID", "SystemName"});
            cimTimer.finish("InspurMCS_StorageVolume");
            while (volumes.hasNext()) {

                CIMInstance inst = volumes.next();
                String name = (String) inst.getProperty("Name").getValue();
                String friendlyName = (String) inst.getProperty("ElementName").getValue();
                // SystemName may have a ':' suffix, so only the prefix is compared with targetMCS.
                String system = ((String)inst.getProperty("SystemName").getValue()).split(":")[0];
                String volNum = (String) inst.getProperty("DeviceID").getValue();
                if (system.compareToIgnoreCase(targetMCS) == 0) {
                    MCSVol61 vol = new MCSVol61();
                    vol.name = name;
                    vol.volNum = volNum;

                    volDB.add(vol);
                }

                if (i == luns.length)
                    break;

            }

            Vector<MCSVol61> sharesVector = new Vector<MCSVol61>();

            cimTimer.start();
            volumes = newClient.enumerateInstances(new CIMObjectPath("InspurMCS_LocalStorageSynchronized",
                            DEFAULT_NAMESPACE),
                    false, false, false,
                    new String[]{"SyncedElement", "SystemElement", "Incremental", "CopyType"});
            cimTimer.finish("InspurMCS_LocalStorageSynchronized");
            while (volumes.hasNext()) {

                CIMInstance inst = volumes.next();
                CIMObjectPath syncedElement = (CIMObjectPath) inst.getProperty("SyncedElement").getValue();
                CIMObjectPath systemElem = (CIMObjectPath) inst.getProperty("SystemElement").getValue();

                String system = ((String)syncedElement.getKey("SystemName").getValue()).split(":")[0];
                // The CopyType number is kept as text in adapter and later compared with "4".
                String lun = ((UnsignedInteger16) inst.getProperty("CopyType").getValue()).toString();
                Boolean incremental = (Boolean) inst.getProperty("Incremental").getValue();
                String volume = (String) syncedElement.getKey("DeviceID").getValue();
                String host = getStringValue(systemElem, "DeviceID");
                String hostname = null;
                String str_incremental = "N/A";

                if (incremental != null) {
                    str_incremental = incremental.toString();
                }

                if (system.compareToIgnoreCase(targetMCS) == 0) {
                    MCSVol61 vol = new MCSVol61();
                    vol.volNum = volume;
                    vol.name = "";
                    vol.adapter = lun;
                    // array holds the Incremental flag as text, or "N/A" when the provider returns
                    // no value.
                    vol.array = str_incremental;
                    vol.host = host;   //Existing host
                    vol.hostName = "";    //New host

                    sharesVector.add(vol);
                }

            }

            int newFormat = 0;
            for (int j = 0; j < sharesVector.size(); j++) {
                MCSVol61 relation = sharesVector.elementAt(j);
                // Only CopyType 4 relations get their names filled in from volDB. The others keep
                // "" for both name and hostName.
                if (relation.adapter.compareTo("4") == 0) {
                    int cont = 0;
                    for (int k = 0; k < volDB.size(); k++) {
                        MCSVol61 dbVol = volDB.elementAt(k);
                        // The synced element's DeviceID gives name, and the system element's
                        // DeviceID gives hostName. The scan stops after two matches.
                        if (dbVol.volNum.compareToIgnoreCase(relation.volNum) == 0) {
                            relation.name = dbVol.name;
                            cont++;
                        }
                        if (dbVol.volNum.compareToIgnoreCase(relation.host) == 0 ) {
                            relation.hostName = dbVol.name;
                            cont++;
                        }
                        if (cont == 2) {
                            newFormat = 1;
                            break;
                        }
                    }
                }
            }
            String tgtLun = null;
            int tgtLuns_length = luns.length;
            for ( i = 0; i < luns.length; i++) {
                tgtLun = luns[i];
                int cont = 0;
                for (int j = 0; j < sharesVector.size(); j++) {
                    MCSVol61 relation = sharesVector.elementAt(j);
                    // A LUN is matched against the system-element name, and tgtLun takes the
                    // synced-element name of the last match.
                    if (luns[i].equalsIgnoreCase(relation.hostName)) {
                        cont++;
                        tgtLun = relation.name;
                    }
                }
                // With more than one match the LUN is ambiguous, so it is set to null and excluded
                // from the count. With one match it is replaced in place. With none it is kept
                // unchanged.
                if (cont > 1) {
                    log.printDebug("Warn: Cleanup LC source volume [" + luns[i] + "] is invalid, there are " + cont + " local copies associated with the volume, ignore");
                    luns[i] = null;
                    tgtLuns_length--;
                } else if (cont == 1) {
                    log.printDebug("Warn: Cleanup LC source volume [" + luns[i] + "] is invalid, provider will cleanup corresponding target volume [" + tgtLun + "] instead.");
                    luns[i] = tgtLun;
                }
            }
            if (tgtLuns_length == 0)
                return null;


            // Non-null entries are copied in their original order into an array of exactly
            // tgtLuns_length. For example, 3 LUNs with 1 dropped give a 2-element array.
            if (tgtLuns_length < luns.length) {
                int element = 0;
                String[] tgtLuns = new String[tgtLuns_length];
                for (i = 0; i < luns.length; i++) {
                    if (luns[i] != null)
                        tgtLuns[element++] = luns[i];
                }

                return tgtLuns;
            }

            log.printDebug("Exit checkLCSource(): " + tgtLuns_length);
            // Nothing was dropped, so the caller's own array is returned, possibly with some
            // entries replaced.
            return luns;

        } catch (WBEMException e) {
            log.printDebug("The CIMOM may not be functioning correctly.");
            int status = -204;
            e.printStackTrace(log);
            log.printDebug("cleanup: " + e.getID());
        } catch (Exception e) {
            e.printStackTrace(log);
            int status = -203;
        }

        // This is reached after any caught exception, including a missing property or a failed
        // cast while reading instances.
        return null;
    }

    public static void main(String[] args) {
        Date date = new Date();
        System.out.println(formatter.format(date));
        MCSPegService fp = null;
        String targetMCS = args.length > 0 ? args[0] : "https://203.0.113.94";
        int WBEMPort = 5989;
        String WBEMUser = "superuser";
        String WBEMPassword = "<password>";
        String FreeInitiatorPortList = "500000000000000A";
        String ReservedInitiatorPortList = "500000000000000B";
        String path = "C:\\proto.log";

        fp = new MCSPegService(targetMCS, WBEMPort, WBEMUser, WBEMPassword, FreeInitiatorPortList, ReservedInitiatorPortList, path);

        fp.listVols("all");
    }
}
