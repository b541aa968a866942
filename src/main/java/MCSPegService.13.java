import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.HashSet;
import java.util.Set;
import java.util.Vector;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.UnsignedInteger16;
import javax.wbem.CloseableIterator;
import javax.wbem.WBEMException;
import javax.wbem.client.WBEMClient;

/**
 * Every enumeration is bracketed by cimTimer start/finish with the class name. When mcsModel is
 * "2076", extent counts come from InspurMCS_MirrorExtentBasedOn instead of
 * InspurMCS_VolumeBasedOn.
 */
public class MCSPegService extends Thread {
	private String DEFAULT_NAMESPACE = "root/inspur";
	private VSSVDSLogger log;
	private CIMTimer cimTimer;
	private WBEMClient newClient 	= null;
	private String mcsModel 	= "2145";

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
		  	CloseableIterator vol = newClient.enumerateInstances(cop, false, false, false, null); 
			cimTimer.finish("InspurMCS_StoragePoolComponent");
			while(vol.hasNext()) {
		         	CIMInstance inst = (CIMInstance)vol.next();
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
			String cImname	= "InspurMCS_VolumeBasedOn";
			if(mcsModel.equals("2076")) {
				cImname = "InspurMCS_MirrorExtentBasedOn";
			}
			cop = new CIMObjectPath(cImname, DEFAULT_NAMESPACE);
			String[] neededprops1 = {"ExtentCount"};
			cimTimer.start();
			CloseableIterator vol1 = newClient.enumerateInstances(cop, false, false, false, neededprops1);
			cimTimer.finish(cImname);
			while (vol1.hasNext()) {
				CIMInstance inst = (CIMInstance) vol1.next();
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
						MCSVol61 mcsVol611 = new MCSVol61();
						mcsVol611.id = mcsVol61.id;
						mcsVol611.name = mcsVol61.name;
						mcsVol611.system = mcsVol61.system;
						mcsVol611.cap = Integer.toString(extentCount);
						// Entries are replaced with fresh copies rather than edited, so any field
						// not copied over is dropped.
						volumeList.set(j, mcsVol611);
						break;
					}
				}
			}
			
			// 根据InstanceID获取ExtentSize和PoolID
			cop = new CIMObjectPath("InspurMCS_ConcreteStoragePool", DEFAULT_NAMESPACE);
			String[] neededprops2 = {"ExtentSize", "PoolID", "InstanceID"};
			cimTimer.start();
			CloseableIterator vol3 = newClient.enumerateInstances(cop, false, false, false, neededprops2);
			cimTimer.finish("InspurMCS_ConcreteStoragePool");
			while (vol3.hasNext()) {
				CIMInstance inst = (CIMInstance) vol3.next();// InspurMCS_ConcreteStoragePool
				String insId = inst.getProperty("InstanceID").getValue().toString();
				String extentSize = inst.getProperty("ExtentSize").getValue().toString();
				// 比对是否是同一个InstanceID
				for (int j = 0; j < volumeList.size(); j++) {
					MCSVol61 mcsVol61 = (MCSVol61) volumeList.get(j);
					// No break: every mdisk of the pool receives the pool's values.
					if (insId.compareToIgnoreCase(mcsVol61.name) == 0) {
						MCSVol61 mcsVol611 = new MCSVol61();
						mcsVol611.id = mcsVol61.id;
						mcsVol611.name = mcsVol61.name;
						mcsVol611.system = mcsVol61.system; //SystemName
						if(mcsVol61.cap == null) {
							mcsVol61.cap = "0";
						}
						mcsVol611.cap = mcsVol61.cap; //ExtentCount
						mcsVol611.hostName = extentSize; //ExtentSize
						String poolId = inst.getProperty("PoolID").getValue().toString();
						mcsVol611.array = poolId; //PoolID
						// ExtentSize is taken as MiB, e.g. 100 extents × 256 × 1048576 =
						// 26843545600 bytes.
						mcsVol611.adapter = String.valueOf(new BigInteger(mcsVol611.cap)
								.multiply(new BigInteger(mcsVol611.hostName)).multiply(BigInteger.valueOf(1048576L)));
						volumeList.set(j, mcsVol611);
					}
				}
			}
			
			// 获取底层磁盘的容量
			cop = new CIMObjectPath("InspurMCS_BackendVolume", DEFAULT_NAMESPACE);
	        String[] neededprops = { "DeviceID", "Capacity", "SystemName", "NativeStatus"};
			cimTimer.start();
			CloseableIterator vol4 = newClient.enumerateInstances(cop, false, false, false, neededprops);
			cimTimer.finish("InspurMCS_BackendVolume");
			while (vol4.hasNext()) {
				CIMInstance inst = (CIMInstance) vol4.next();	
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
							MCSVol61 mcsVol611 = new MCSVol61();
							mcsVol611.id = mcsVol61.id;
							mcsVol611.name = mcsVol61.name;
							mcsVol611.system = systemName; //SystemName
							mcsVol611.cap = mcsVol61.cap; //ExtentCount
							mcsVol611.array = mcsVol61.array; //PoolID
							mcsVol611.hostName = mcsVol61.hostName; //ExtentSize
							mcsVol611.adapter = mcsVol61.adapter; //Capacity
							mcsVol611.cluster = clusterCap; //ClusterCap
							// 获取cluster和adapter之差
							mcsVol611.host = String.valueOf(new BigInteger(mcsVol611.cluster)
									.subtract(new BigInteger(mcsVol611.adapter))); //adapter
							volumeList.set(j, mcsVol611);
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
				MCSVol61 mcsVol611 = new MCSVol61();
				mcsVol611.id = mcsVolTmp.id;
				mcsVol611.name = mcsVolTmp.name;
				mcsVol611.system = mcsVolTmp.system;
				mcsVol611.host = mcsVolTmp.host;
				mcsVol611.array = mcsVolTmp.array;
				
				inputVolumeList.set(j, mcsVol611);
				break;
			}
		}
		
		Set arrayIdSet = new HashSet();
		
		// 比对array，获取arraId相同的设备列表
		for (i = 0; i < inputVolumeList.size(); i++) {
			MCSVol61 mcsVol611 = (MCSVol61) inputVolumeList.get(i);
			for (int j = 0; j < inputVolumeList.size(); j++) {
				MCSVol61 mcsVol612 = (MCSVol61) inputVolumeList.get(j);
				
				// A single input entry with no PoolID makes the whole call return null, even if
				// other pools would fit.
				if ((mcsVol611.array == null) || (mcsVol612.array == null)) {
					return null;
				}
				
				// contains is a substring test, but j reaches i at the latest, so the set ends up
				// holding each entry's own array value, i.e. the distinct PoolIDs.
				if (mcsVol611.array.contains(mcsVol612.array)) {
					arrayIdSet.add(mcsVol611.array); //将Mdisk的ArrayId信息设置入set(去重复)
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
				MCSVol61 mcsVol611 = new MCSVol61();
				idSets.append(mcsVol61.id + ";");
				// 将"A-SVC-MDISK-1;A-SVC-MDISK-2"设置入MCSVol61
				mcsVol611.id = idSets.toString();
				mcsVol611.name = mcsVol61.name;
				mcsVol611.system = mcsVol61.system;
				mcsVol611.array = mcsVol61.array;
				mcsVol611.host = mcsVol61.host;
				
				// A matched entry whose host is null throws NullPointerException here.
				capHost = capHost.add(new BigInteger(mcsVol61.host));
						
				// 将组中所有磁盘的真实磁盘空间累加的结果设置到MCSVol61的cap属性
				mcsVol611.cap = String.valueOf(capHost);

				localVector.set(i, mcsVol611);
				
				cap = new BigDecimal(mcsVol611.cap);
			}
		}
		
		BigInteger size = new BigInteger(args[0]);
		// All four slots stay null when no group reaches size.
		String[] arrayReturn = new String[4];
		//返回真实磁盘空间大于等于用户要求的第一个组的信息
		for (i = 0; i < localVector.size(); i++) {
			MCSVol61 mcsVol611 = (MCSVol61) localVector.get(i);

			BigInteger cap = new BigInteger(mcsVol611.cap);
			if (cap.compareTo(size) < 0) {
				continue;
			}
			arrayReturn[0] = mcsVol611.id;
			arrayReturn[1] = mcsVol611.name;
			arrayReturn[2] = mcsVol611.system;
			arrayReturn[3] = mcsVol611.cap;
			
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
			CloseableIterator vol3 = newClient.enumerateInstances(cop, false, false, false, neededprops2);
			cimTimer.finish("InspurMCS_ConcreteStoragePool");

			while(vol3.hasNext()){
				CIMInstance inst = (CIMInstance)vol3.next();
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

			Vector mdiskList = new Vector();

			// 获取该存储系统的所有Mdisk对应的aId、cap、array、DeviceID、cluster、host
			mdiskList = getMdisk();

			if ((mdiskList == null) || (mdiskList.size() == 0)) {
				log.printDebug("ERROR: Could not get any info from mdisk.");
				return null;
			}

			String cImname = "InspurMCS_VolumeBasedOn";
			if(mcsModel.equals("2076")) {
				cImname = "InspurMCS_MirrorExtentBasedOn";
			}
			cop = new CIMObjectPath(cImname, DEFAULT_NAMESPACE);
			String[] neededprops = { "ExtentCount"};
			StringBuffer ids 	 = new StringBuffer();

			cimTimer.start();
			CloseableIterator vol1 = newClient.enumerateInstances(cop, false, false, false, neededprops);
			cimTimer.finish(cImname);
			while (vol1.hasNext()) {
				CIMInstance inst 			= (CIMInstance) vol1.next();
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
					BigInteger capHoset = BigInteger.ZERO;
				
					//用vdisk的ExtentSize乘以ExtentCount得到每个vdisk实际的容量
					capHoset = extentCount.multiply(BigInteger.valueOf(extentSize.intValue())).multiply(BigInteger.valueOf(1048576L));
	
					String comma = ",";
					String deviceID_array = mdiskSystemName.concat("-" + mdiskDeviceID).concat(comma);
					
					//ExtentSize乘以ExtentCount得到的容量
					arrayInfo[2] = String.valueOf(capHoset);
					
					//用deviceID、容量和真实磁盘空间大小组织字符串，如"系统-DeviceID,容量,真实大小;"
					for (int i = 0; i < mdiskList.size(); i++) {
						MCSVol61 mcsVol61 = (MCSVol61) mdiskList.get(i);
						if (mcsVol61.id.equals(mdiskDeviceID)) {
							if (mcsVol61.system.compareToIgnoreCase(mdiskSystemName) == 0) {
								// Only mdisks also returned by getMdisk are listed; a null host is
								// appended as the text "null".
								ids.append(deviceID_array + capHoset + "," + mcsVol61.host + ";");	
								break;
							}
						}
					}
					
					arrayInfo[0] = mdiskNameString;
					arrayInfo[1] = args[1];
					arrayInfo[3] = ids.toString();
				}
			}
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
	
}
