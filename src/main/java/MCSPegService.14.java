import java.math.BigInteger;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Vector;

import javax.cim.CIMArgument;
import javax.cim.CIMDataType;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.cim.UnsignedInteger16;
import javax.cim.UnsignedInteger32;
import javax.cim.UnsignedInteger64;
import javax.wbem.CloseableIterator;
import javax.wbem.WBEMException;
import javax.wbem.client.WBEMClient;

/**
 * Creates, resizes and deletes volumes through a WBEMClient in the "root/inspur" namespace. The
 * storage configuration service path is fetched once by getSCS and then reused. log is
 * dereferenced on entry to every method, so it must be set before any call.
 */
public class MCSPegService extends Thread
{
	private String DEFAULT_NAMESPACE = "root/inspur";

	private String targetMCS = null;

	/** Logger */
	private VSSVDSLogger log = null;

	/**
	 * Static, so it is shared by every instance and thread of this class.
	 */
	static SimpleDateFormat formatter = new SimpleDateFormat("E MMM dd HH:mm:ss.S ");  
	private WBEMClient newClient = null;
	private CIMObjectPath copStorageConfigService = null;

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
			// This replaces the shared static formatter. From here on every instance formats with
			// "MMddHHmmssS".
			formatter = new SimpleDateFormat("MMddHHmmssS");
			// The name is "VD" followed by month, day, hour, minute, second and milliseconds, with
			// no year. Two creates in the same millisecond get the same name.
			String vdiskName = "VD" + formatter.format(date);
			vParameters.add(new CIMArgument("ElementName", CIMDataType.STRING_T, vdiskName));
			vParameters.add(new CIMArgument("Size", CIMDataType.UINT64_T, new UnsignedInteger64(sizeRequested)));
			vParameters.add(new CIMArgument("ElementType", CIMDataType.UINT16_T, new UnsignedInteger16(2)));
			inputParamsArray = (CIMArgument[])vParameters.toArray(new CIMArgument[0]);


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
						(CIMArgument[])voParameters.toArray(new CIMArgument[0]), outParams);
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


};
