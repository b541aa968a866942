import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.cim.UnsignedInteger16;
import javax.wbem.CloseableIterator;
import javax.wbem.WBEMException;
import javax.wbem.client.WBEMClient;

public class MCSPegService extends Thread {
    private String DEFAULT_NAMESPACE 					= "root/inspur";

    private VSSVDSLogger log;

    private CIMTimer cimTimer;


    static SimpleDateFormat formatter = new SimpleDateFormat("E MMM dd HH:mm:ss.S ");

    private String targetMCS = null;


    private WBEMClient newClient = null;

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

    private double mcsCodeLevel = -1.0d;
    private int mcsMinorVersion = -1;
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

            String[] y  = new String[luns.length];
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
                MCSVol61 vol441 = sharesVector.elementAt(j);
                // Only CopyType 4 relations get their names filled in from volDB. The others keep
                // "" for both name and hostName.
                if (vol441.adapter.compareTo("4") == 0) {
                    int cont = 0;
                    for (int k = 0; k < volDB.size(); k++) {
                        MCSVol61 vol374 = volDB.elementAt(k);
                        // The synced element's DeviceID gives name, and the system element's
                        // DeviceID gives hostName. The scan stops after two matches.
                        if (vol374.volNum.compareToIgnoreCase(vol441.volNum) == 0) {
                            vol441.name = vol374.name;
                            cont++;
                        }
                        if (vol374.volNum.compareToIgnoreCase(vol441.host) == 0 ) {
                            vol441.hostName = vol374.name;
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
                    MCSVol61 vol441 = sharesVector.elementAt(j);
                    // A LUN is matched against the system-element name, and tgtLun takes the
                    // synced-element name of the last match.
                    if (luns[i].equalsIgnoreCase(vol441.hostName)) {
                        cont++;
                        tgtLun = vol441.name;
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

    public static void main(String[] platform) {
        Date date = new Date();
        System.out.println(formatter.format(date));
        MCSPegService fp = null;
        int i = 1;
        String targetMCS = "https://203.0.113.94";
        int WBEMPort = 5989;
        String WBEMUser = "superuser";
        String WBEMPassword = "<password>";
        String FreeInitiatorPortList = "500000000000000A";
        String ReservedInitiatorPortList = "500000000000000B";
        String path = "C:\\proto.log";

        fp = new MCSPegService(targetMCS, WBEMPort, WBEMUser, WBEMPassword, FreeInitiatorPortList, ReservedInitiatorPortList, path);

        boolean[] initiatorFlags = new boolean[new String[]{"210000C0DD11A909", "210000C0DD11A90B",
                "iqn.1991-05.com.microsoft:client01.example", "70000000C966751D",
                "80000000C966751D"}.length];

        fp.listVols("all");
    }
}
