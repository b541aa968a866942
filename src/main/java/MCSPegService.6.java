import java.util.Vector;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.wbem.CloseableIterator;
import javax.wbem.WBEMException;
import javax.wbem.client.WBEMClient;

/**
 * Reads storage volumes and local copy relationships from the CIM server under DEFAULT_NAMESPACE
 * and prints them as text tables on standard output.
 */
public class MCSPegService extends Thread {
	private String DEFAULT_NAMESPACE = "root/inspur";
	private VSSVDSLogger log = null;
	private CIMTimer cimTimer = null;
	private WBEMClient newClient = null;

	/**
	 * Prints the volume list; "-l" selects the long format.
	 */
	private void printout (Vector path, String print) {
		// Any argument containing "-l" anywhere selects the long format.
		if (print.contains("-l")) {
			System.out.println(TotalSpace("ID", 20) + TotalSpace("Unique ID", 24) + TotalSpace("System Name", 20)
				+ TotalSpace("Volume Name", 18) + TotalSpace("GB", 10)
				+ TotalSpace("Bytes", 16) + TotalSpace("Operational", 13)
				+ TotalSpace("Health", 9) + TotalSpace("Type", 16)
				+ TotalSpace("Host Name", 16) + TotalSpace("Host WWPN", 16));
			System.out.println("----------------------------------------------------------------------------------------------------------------------------------------------------------------------------------");
			
			// Every element of path must be an MCSVol61, or the cast throws ClassCastException.
			for (int j = 0; j < path.size(); j++) {
				MCSVol61 vol61 = (MCSVol61)path.get(j);
				System.out.println(TotalSpace(vol61.host, 8) + TotalSpace(vol61.id, 36)
					+ TotalSpace(vol61.hostName, 20) + TotalSpace(vol61.name, 18)
					+ TotalSpace(vol61.cap, 10) + TotalSpace(vol61.bytes, 16)
					+ TotalSpace(vol61.adapter, 13) + TotalSpace(vol61.array, 9)
					+ TotalSpace(vol61.cluster, 16) + TotalSpace(vol61.friendlyName, 16)
					+ TotalSpace(vol61.wwpn, 1));
			}
		} else {
			System.out.println("ID\t" + TotalSpace("Volume Name", 20) + TotalSpace("GB", 10)
				+ TotalSpace("Bytes", 16) + TotalSpace("Health", 9)
				+ TotalSpace("Type", 16) + TotalSpace("Status", 1));
			System.out.println("-----------------------------------------------------------------------------------------");
			
			for (int j = 0; j < path.size(); j++) {
				MCSVol61 vol61 = (MCSVol61)path.get(j);
				System.out.println(TotalSpace(vol61.host, 8) + TotalSpace(vol61.name, 20)
					+ TotalSpace(vol61.cap, 10) + TotalSpace(vol61.bytes, 16)
					+ TotalSpace(vol61.array, 9) + TotalSpace(vol61.cluster, 16)
					+ TotalSpace(vol61.LC_target, 1));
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
				sb.append(TotalSpace("LC ID", 6));
				sb.append(TotalSpace("LC Name", 16));
				sb.append(TotalSpace("Src ID", 8));
				sb.append(TotalSpace("Src Name", 18));
				sb.append(TotalSpace("Unique ID", 38));
				sb.append(TotalSpace("Src Type", 16));
				sb.append(TotalSpace("Tgt ID", 8));
				sb.append(TotalSpace("Tgt Name", 18));
				sb.append(TotalSpace("Unique ID", 36));
				sb.append(TotalSpace("Tgt Type", 16));
				sb.append(TotalSpace("System", 18));
				sb.append(TotalSpace("InLC", 8));
				sb.append(TotalSpace("Cp.Rate", 8));
				sb.append(TotalSpace("Cp%", 5));
				sb.append(TotalSpace("Cl.Rate", 8));
				sb.append(TotalSpace("Cl%", 5));
				sb.append(TotalSpace("Start Time", 16));
				sb.append(TotalSpace("Status", 12));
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
					
					System.out.println(TotalSpace(mcs_src.LC_target, 6) + TotalSpace(host_name, 16)
						+ TotalSpace(mcs_src.id, 8) + TotalSpace(
						mcs_src.friendlyName, 18) + TotalSpace(mcs_src.name, 38)
						+ TotalSpace(mcs_src.sevol, 16) + TotalSpace(
						mcs_tgt.id, 8) + TotalSpace(mcs_tgt.friendlyName, 18)
						+ TotalSpace(mcs_tgt.name, 36) + TotalSpace(mcs_tgt.sevol, 16)
						+ TotalSpace(mcs_tgt.system, 18) + TotalSpace(mcs_tgt.adapter, 8)
						+ TotalSpace(mcs_tgt.volNum, 8) + TotalSpace(mcs_tgt.array, 5)
						+ TotalSpace(mcs_tgt.cluster, 8) + TotalSpace(mcs_tgt.progress, 5)
						+ TotalSpace(mcs_tgt.wwpn, 16) + TotalSpace(mcs_tgt.cap, 16));
				}
			} else {
				StringBuffer sb = new StringBuffer();
				sb.append(TotalSpace("LC ID", 6));
				sb.append(TotalSpace("LC Name", 16));
				sb.append(TotalSpace("Src ID", 8));
				sb.append(TotalSpace("Src Name", 18));
				sb.append(TotalSpace("Tgt ID", 8));
				sb.append(TotalSpace("Tgt Name", 18));
				sb.append(TotalSpace("InLC", 8));
				sb.append(TotalSpace("Cp.Rate", 8));
				sb.append(TotalSpace("Cp%", 5));
				sb.append(TotalSpace("Cl.Rate", 8));
				sb.append(TotalSpace("Cl%", 5));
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
					
					System.out.println(TotalSpace(mcs_src.LC_target, 6) + TotalSpace(host_name, 16)
						+ TotalSpace(mcs_src.id, 8) + TotalSpace(
						mcs_src.friendlyName, 18) + TotalSpace(
						mcs_tgt.id, 8) + TotalSpace(mcs_tgt.friendlyName, 18)
						+ TotalSpace(mcs_tgt.adapter, 8) + TotalSpace(
						mcs_tgt.volNum, 8) + TotalSpace(mcs_tgt.array, 5)
						+ TotalSpace(mcs_tgt.cluster, 8) + TotalSpace(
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
}
