import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;

import javax.cim.CIMArgument;
import javax.cim.CIMDataType;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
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
 */
public class MCSPegService extends Thread
{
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
	private Vector ready_vec = new Vector<>();
	private int cChecked = 0;
	private int storageProtocol = 0;
	private String targetMCS = null;
	private String vssFreeInitiator = "5000000000000000";
	private String vssReservedInitiator = "5000000000000001";
	private int backgroundCopy = -1;
	private int cleanrate = -1;
	public static final int ATTACH = 1;
	public static final int DETACH = 2;
	public static final int ALREADY_UNASSIGNED = 38163;
	public static final int ALREADY_ASSIGNED = 37883;
	
	private VSSVDSLogger log;
	private CIMTimer cimTimer;
	
	private Map tgtLunRelatedLCMap61 = null;
	private boolean canAutoDelete = false;
	static SimpleDateFormat formatter = new SimpleDateFormat("E MMM dd HH:mm:ss.S ");
	private WBEMClient newClient = null;
	private CIMObjectPath copStorageConfigService = null;
	private CIMObjectPath copControllerConfigService = null;
	private int returnCode = 0;
	private double mcsCodeLevel = -1.0;
	private int mcsMinorVersion = -1;
	private String mcsModel = "2145";
	private Map shidCopSIDMap = null;
	private Map lunclusterMap = null;
	private Map<String, String> clusterVersionMap = null;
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
					
				} catch (WBEMException e5) {
					if(e5.getID() == WBEMException.CIM_ERR_FAILED){
						this.log.printDebug("WARN: Enumerate on CIMOM failed: " + e5.getMessage());
						e5.printStackTrace(this.log);
						fullMsg = e5.getMessage();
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
					}
					continue;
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
			CloseableIterator cop2 = this.newClient.enumerateInstances(op,
										false, false, false, new String[]{"DeviceID","ElementName","Name","SystemName"});
			this.cimTimer.finish("InspurMCS_StorageVolume");
			
			while(cop2.hasNext())
			{
				CIMInstance ins = (CIMInstance)cop2.next();

				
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
			CloseableIterator cop3 = this.newClient.enumerateInstances(op,
										false, false, false, new String[]{"InstanceID","PortWWN","ElementName","iSCSIName"});
			this.cimTimer.finish("InspurMCS_StorageHardwareID");

			String hostId;
			String hostMCS;
			String hostLCT;
			String wwpn;
			String elementName;
			Vector iscsiVec = new Vector();
			while(cop3.hasNext())
			{
				CIMInstance ins = (CIMInstance)cop3.next();

			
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

}
