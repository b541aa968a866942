import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.cim.CIMArgument;
import javax.cim.CIMDataType;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.cim.UnsignedInteger16;
import javax.wbem.CloseableIterator;
import javax.wbem.WBEMException;
import javax.wbem.client.WBEMClient;

/**
 * Queries an MCS cluster over CIM in the root/inspur namespace. shidCopSIDMap and lunclusterMap
 * are side results, rebuilt by getSHIDWWPNMap and getLunUIDMap, so they reflect the last such
 * call.
 */
public class MCSPegService extends Thread {

	private WBEMClient newClient = null;

	/**
	 * Stays -1 until set, which keeps setRestoreFlag from adding arguments because the level is
	 * below 5.1.
	 */
	private double mcsCodeLevel = -1;
	/** MCS model MCS 2145 or v7 2076 */
	private String mcsModel = "2145";
	private Map shidCopSIDMap = null;

	private Map lunclusterMap = null;
	private CIMTimer cimTimer;
	private Map<String, MCSVol61> volumeMap = new HashMap<String, MCSVol61>();

	private VSSVDSLogger log;
	private String DEFAULT_NAMESPACE = "root/inspur";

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
					} else {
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
							instance, "Name"));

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

}
