import java.math.BigDecimal;
import java.util.Vector;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.UnsignedInteger16;
import javax.wbem.CloseableIterator;
import javax.wbem.WBEMException;
import javax.wbem.client.WBEMClient;

/**
 * Lists storage volumes and their host mappings read through a WBEMClient in the "root/inspur"
 * namespace.
 */
public class MCSPegService extends Thread {
	private String DEFAULT_NAMESPACE = "root/inspur";
	/**
	 * A mapping entry equal to this value marks the volume as Free.
	 */
	private String vssFreeInitiator = "5000000000000000";
	/**
	 * A mapping entry equal to this value marks the volume as Reserved.
	 */
	private String vssReservedInitiator = "5000000000000001";

	private VSSVDSLogger log;
	private WBEMClient newClient = null;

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
			String className_1 = "InspurMCS_HardwareIdStorageVolumeView";
			CIMObjectPath p_1 = new CIMObjectPath(className_1, DEFAULT_NAMESPACE);

			String SVL_prop[] = new String[] { "VolumeUniqueId", "SystemName",
					"HostOID", "HostName", "VolumeWWPN" };
			timer.start();
			CloseableIterator<CIMInstance> it_1 = newClient.enumerateInstances(
					p_1, false, false, false, SVL_prop);
			timer.finish("InspurMCS_HardwareIdStorageVolumeView");
			while (it_1.hasNext()) {
				CIMInstance vssline_1 = it_1.next();
				String diskuid = vssline_1.getProperty("VolumeUniqueId")
						.getValue().toString();
				String oid = vssline_1.getProperty("HostOID").getValue()
						.toString();
				String host = vssline_1.getProperty("HostName").getValue()
						.toString();
				String sys = vssline_1.getProperty("SystemName").getValue()
						.toString();
				// Only the part before the first ':' is kept, e.g. "sysA:node1" becomes "sysA".
				// The matching between views relies on both sides being cut the same way.
				String[] sys_1 = sys.split(":");
				sys = sys_1[0];
				String wwpn = vssline_1.getProperty("VolumeWWPN").getValue()
						.toString();
				MCSVol61 vsshw_1 = new MCSVol61();
				vsshw_1.id = diskuid;
				vsshw_1.host = oid;
				// Here hostName holds the system name and friendlyName the host name; the matching
				// below compares them in that arrangement.
				vsshw_1.hostName = sys;
				vsshw_1.friendlyName = host;
				vsshw_1.wwpn = wwpn;
				vsshwVID.add(vsshw_1);
			}

			// 完全映射列表vsshwVID
			Vector vsshwTempID = vsshwVID;
			for (int di = 0; di < vsshwVID.size(); di++) {
				MCSVol61 vsshwvid = (MCSVol61) vsshwVID.get(di);
				StringBuffer wwpnBuffer = new StringBuffer();
				// Walking di2 downward means a removal never shifts an index this inner loop has
				// yet to visit.
				for (int di2 = vsshwTempID.size() - 1; di2 >= 0; di2--) {
					if (di == di2)
						continue;
					MCSVol61 vsshwVID_1 = (MCSVol61) vsshwTempID.get(di2);
					if (vsshwvid.id.equals(vsshwVID_1.id)) {
						MCSVol61 vshw = new MCSVol61();
						vshw.id = vsshwvid.id;
						vshw.host = vsshwvid.host;
						vshw.hostName = vsshwvid.hostName;
						vshw.friendlyName = vsshwvid.friendlyName;
						wwpnBuffer.append(vsshwVID_1.wwpn + " ");
						vshw.wwpn = vsshwvid.wwpn.concat(" "
								+ wwpnBuffer.toString());
						vsshwVID.set(di, vshw);
						vsshwTempID.remove(di2);
					}
				}
			}

			// 完全映射列表
			for (int i = 0; i < vsshwVID.size(); i++) {
				MCSVol61 vsshw_sl = (MCSVol61) vsshwVID.get(i);
				for (int j = 0; j < vsshwID.size(); j++) {
					MCSVol61 vsshw_slll = (MCSVol61) vsshwID.get(j);
					if ((vsshw_sl.hostName
							.compareToIgnoreCase(vsshw_slll.system) == 0)
							&& (((vsshw_sl.host
									.compareToIgnoreCase(vsshw_slll.host) == 0 ? 1 : 0)
							& (vsshw_sl.friendlyName
									.compareToIgnoreCase(vsshw_slll.hostName) == 0 ? 1 : 0)) != 0)) {
						// 封装volume
						MCSVol61 test_3 = new MCSVol61();
						test_3.id = vsshw_sl.id;
						test_3.hostName = vsshw_sl.hostName;
						test_3.friendlyName = vsshw_sl.friendlyName;
						test_3.wwpn = vsshw_slll.wwpn;
						// 按照hostname和friendlyname存储完全映射列表
						test_3.progress = vsshw_sl.wwpn;
						vsshwVID.set(i, test_3);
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

				Boolean Cluster = (Boolean) vssline.getProperty(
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
				if (Cluster != null) {
					if(Cluster.toString().compareToIgnoreCase("FALSE") == 0)
						vsstree.cluster ="Standard";
					else
					    vsstree.cluster ="Space Efficient";
					
				}
				vssVolume.add(vsstree);
				// Both lists hold the same object. vssVolume entries are later replaced through
				// set(), while vssuaVolume keeps these originals labelled "Unassigned".
				vssuaVolume.add(vsstree);
			}

			// 完全映射列表
			for (int si = 0; si < vssVolume.size(); si++) {
				StringBuffer diffbuffer = new StringBuffer();
				MCSVol61 vssvol = (MCSVol61) vssVolume.get(si);
				for (int bbb = 0; bbb < vsshwVID.size(); bbb++) {
					MCSVol61 fat = (MCSVol61) vsshwVID.get(bbb);
					if (vssvol.hostName.compareToIgnoreCase(fat.hostName) == 0) {

						if (fat.id.compareToIgnoreCase(vssvol.id) == 0) {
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
							diffbuffer.append(fat.friendlyName + " ");
							vssvoltemp.wwpn = fat.wwpn;
							vssvoltemp.friendlyName = diffbuffer.toString();
							vssvoltemp.progress = fat.progress;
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
					MCSVol61 vssVolUnn = (MCSVol61) vsshwVID.get(vssv);
					if ((vssVolUn.hostName.compareToIgnoreCase(vssVolUnn.hostName) == 0)
							& (vssVolUn.id.compareToIgnoreCase(vssVolUnn.id) == 0)) {
						MCSVol61 vssvolun = new MCSVol61();
						vssvolun.hostName = vssVolUnn.hostName;
						vssvolun.host = vssVolUnn.host;
						vssvolun.name = vssVolUnn.name;
						vssvolun.cap = vssVolUnn.cap;
						vssvolun.id = vssVolUnn.id;
						vssvolun.LC_target = vssVolUnn.LC_target;
						vssvolun.adapter = vssVolUnn.adapter;
						vssvolun.array = vssVolUnn.array;
						vssvolun.cluster = vssVolUnn.cluster;
						vssvolun.bytes = vssVolUnn.bytes;
						vssvolun.wwpn = vssVolUn.wwpn;
						vssvolun.progress = vssVolUn.progress;
						vssvolun.friendlyName = vssVolUn.friendlyName;
						vssVolumeUn.add(vssvolun);
						break;
					}
				}
			}

			for (int vssu1 = 0; vssu1 < vsshwVID.size(); vssu1++) {
				MCSVol61 vssVolUn1 = (MCSVol61) vsshwVID.get(vssu1);
				for (int di = 0; di < vssuaVolume.size(); di++) {
					MCSVol61 vssvolunaa = (MCSVol61) vssuaVolume.get(di);
					if ((vssVolUn1.hostName
							.compareToIgnoreCase(vssvolunaa.hostName) == 0)
							& (vssVolUn1.id
									.compareToIgnoreCase(vssvolunaa.id) == 0)) {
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
							String[] mvalue1 = new String[valuesource.length];
							System.arraycopy(valuesource, 0, mvalue1, 0,
									valuesource.length);
							mvalue = mvalue1;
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
				MCSVol61 vssf = (MCSVol61) vssfree.get(bnm);
				for (int ffu = 0; ffu < vssVolumeUn.size(); ffu++) {
					MCSVol61 vssff = (MCSVol61) vssVolumeUn.get(ffu);
					if (vssff.id.compareToIgnoreCase(vssf.id) == 0) {
						vssVolumeUn.remove(ffu);
					}
				}
			}

			// 从vssVolumeUn里去掉reserved volume
			for (int bnmr = 0; bnmr < vssreserved.size(); bnmr++) {
				MCSVol61 vssfr = (MCSVol61) vssreserved.get(bnmr);
				for (int ffur = 0; ffur < vssVolumeUn.size(); ffur++) {
					MCSVol61 vssffr = (MCSVol61) vssVolumeUn.get(ffur);
					if (vssffr.id.compareToIgnoreCase(vssfr.id) == 0) {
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
	private String TotalSpace(String name, int spaceLen) {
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
}
