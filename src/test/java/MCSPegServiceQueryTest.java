/*
 * Checks MCSPegService's read-only queries against the CIM server on localhost after a
 * StorageModel reset: version and cluster lookups, the listVols selections, the initiator checks,
 * and the maps of volumes, hosts, nodes, ports, pools and drives. Many queries return flat arrays
 * of alternating names and values, so the tests read a value as the entry after indexOf of its
 * name, which finds only the first occurrence. connect is shared with the other MCSPegService
 * tests.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import cimom.StorageModel;

class MCSPegServiceQueryTest {
    /**
     * The two initiators every connect passes in the free and reserved positions of the
     * constructor.
     */
    static final String FREE = "5000000000000000", RESERVED = "5000000000000001";
    static final String PROD_A = "60050768018B800E3800000000000EEB";

    MCSPegService service;

    static MCSPegService connect() {
        try {
            return new MCSPegService("https://localhost", 5989, "superuser", "pw", FREE, RESERVED,
                    File.createTempFile("mcs", ".log").getPath());
        } catch (java.io.IOException e) {
            // Wrapping the IOException lets helpers that declare no checked exceptions, such as
            // mapOnto, call connect.
            throw new IllegalStateException(e);
        }
    }

    @BeforeEach
    void freshStorage() throws Exception {
        StorageModel.reset();
        service = connect();
    }

    @Test
    void connectsAndReadsTheCluster() {
        assertEquals("6.2.0.4", service.getStorageVersion());
        assertEquals(6.2, service.getMCSVersion(new String[] { PROD_A }), 1e-9);
        assertArrayEquals(new String[] { "cluster1:CL1" }, service.enumMCSClusters());
        service.setTimeout(60000);
        // Closing and setting up again must give the same cluster list, so the connection can be
        // rebuilt on one service.
        service.closeConnection();
        service.setupConnection();
        assertArrayEquals(new String[] { "cluster1:CL1" }, service.enumMCSClusters());
    }

    @Test
    void listVolsPrintsEachSelection() throws Exception {
        String all = ListVolsChild.run("all");
        assertTrue(all.contains("Total volumes: [9]"), all);
        // The nine volumes split into three free, two reserved and two unassigned, which leaves
        // prod_a and prod_b among the assigned.
        String free = ListVolsChild.run("free");
        assertTrue(free.matches("(?s).*free_1 .*free_2 .*free_3 .*Total volumes: \\[3\\].*"), free);
        assertTrue(free.contains("Free") && !free.contains("prod_a"), free);
        String reserved = ListVolsChild.run("reserved");
        assertTrue(reserved.matches("(?s).*snap_a .*snap_a2 .*Total volumes: \\[2\\].*"), reserved);
        String assigned = ListVolsChild.run("assigned");
        // The pattern allows any run of spaces between the columns of prod_a's row.
        assertTrue(assigned.matches("(?s).*0 +prod_a +1\\.00 +1073741824 +GOOD +Standard +Assigned.*prod_b.*"),
                assigned);
        assertFalse(assigned.contains("free_1"), assigned);
        String unassigned = ListVolsChild.run("unassigned");
        assertTrue(unassigned.matches("(?s).*spare_1 .*spare_2 .*Total volumes: \\[2\\].*"), unassigned);
        // The inlc selection lists the three maps lcmap0 to lcmap2, with prod_a's map onto snap_a
        // first.
        String inlc = ListVolsChild.run("inlc");
        assertTrue(inlc.matches("(?s).*lcmap0 +0 +prod_a +2 +snap_a .*lcmap1 .*lcmap2 .*Total: 3 pair.*"), inlc);
        assertTrue(ListVolsChild.run(null).contains("rc=308"));
    }

    @Test
    void tellsWhichInitiatorsTheStorageKnows() {
        String[] initiators = { FREE, RESERVED, "2100000000000000", "iqn.1998-01.com.vmware:esx1",
                "21000000000000FF", "iqn.1998-01.com.vmware:nobody" };
        boolean[] defined = new boolean[initiators.length];
        assertEquals(0, service.whichWWPNsAreDefinedOnShark(initiators, defined));
        // The last two, one WWPN and one IQN, are unknown to the storage; the known IQN matches
        // even though it is given in lower case.
        assertArrayEquals(new boolean[] { true, true, true, true, false, false }, defined);

        // One unknown initiator alone gives 200, and a flag array whose length differs from the
        // initiators' gives 701.
        assertEquals(200, service.whichWWPNsAreDefinedOnShark(new String[] { "21000000000000FF" }, new boolean[1]));
        assertEquals(701, service.whichWWPNsAreDefinedOnShark(new String[] { FREE }, new boolean[2]));
    }

    @Test
    void mapsVolumesHostsAndInitiators() {
        // Argument 1 maps each UID to CL1:0-<id>, and 0 maps the other way.
        Map uids = service.getLunUIDMap(1);
        assertEquals(9, uids.size());
        assertEquals("CL1:0-0", uids.get(PROD_A));
        assertEquals(PROD_A, service.getLunUIDMap(0).get("CL1:0-0"));

        Map shid = service.getSHIDWWPNMap("CL1:0");
        // Initiators come back upper-cased, IQNs included.
        assertTrue(shid.containsValue("IQN.1998-01.COM.VMWARE:ESX1") && shid.containsValue("2100000000000000"));
        Map lunShid = service.getLunSHIDMap("CL1:0");
        // Seven of the nine volumes are mapped; the two spares are not.
        assertEquals(7, lunShid.size());
        List<String> wwns = Arrays.asList(service.getLunWWNs());
        assertEquals("2100000000000000", wwns.get(wwns.indexOf("CL1:0-0") + 1));
        // CL1:0-3 is mapped to the reserved initiator.
        assertEquals("5000000000000001", wwns.get(wwns.indexOf("CL1:0-3") + 1));

        Vector mappings = service.findVolsMappping();
        assertEquals(7, mappings.size());
        MCSVol61 first = null;
        for (Object o : mappings) {
            // In these entries id holds the volume UID and name holds the element name.
            if (PROD_A.equals(((MCSVol61) o).id)) first = (MCSVol61) o;
        }
        assertEquals("prod_a", first.name);
        assertEquals("esx1", first.hostName);
        assertEquals("2100000000000000", first.wwpn);
    }

    @Test
    void describesNodesPortsAndIscsiTargets() {
        // Pairs of node and IO group; both nodes belong to CL1:0.
        assertArrayEquals(new String[] { "CL1:NODE1", "CL1:0", "CL1:NODE2", "CL1:0" }, service.getSysCtrlMap());
        List<String> ctrls = Arrays.asList(service.getControllers());
        assertEquals("IQN.2000-01.COM.EXAMPLE:NODE1", ctrls.get(ctrls.indexOf("iSCSIName") + 1));
        assertEquals("CL1:0", service.getIOGroupMap().get("CL1:NODE2"));

        List<String> targets = Arrays.asList(service.getIscsiTargets());
        assertEquals(18, targets.size());
        assertEquals("CL1:NODE1", targets.get(targets.indexOf("NodeName") + 1));
        assertEquals("CL1:0", targets.get(targets.indexOf("SystemName") + 1));
        assertArrayEquals(new String[] { "IQN.2000-01.COM.EXAMPLE:NODE1", "CL1:0", "IQN.2000-01.COM.EXAMPLE:NODE2",
                "CL1:0" }, service.getIscsiTargetIOGroupMap());
        // The node map is keyed by iSCSI name.
        assertEquals("CL1:NODE2", service.getIscsiTargetNodeMap().get("IQN.2000-01.COM.EXAMPLE:NODE2"));
        List<String> portals = Arrays.asList(service.getIscsiPortals());
        assertEquals("192.0.2.11", portals.get(portals.indexOf("IPv4Address") + 1));
        assertEquals("CL1:0", portals.get(portals.indexOf("SystemName") + 1));

        List<String> fc = Arrays.asList(service.getFCPorts());
        assertEquals("CL1:NODE1", fc.get(fc.indexOf("SystemName") + 1));
        assertEquals("2", service.getSubsystems()[3]);
        assertEquals("CL1", service.getIOGrpClusterMap().get("CL1:0"));
        assertArrayEquals(new String[] { "CL1:0", "CL1" }, service.getIOGroupCluster());
    }

    @Test
    void describesPoolsDrivesAndExtents() {
        assertEquals("256", String.valueOf(service.getRDGExtSizeMap().values().iterator().next()));
        assertEquals(3, service.getMdiskMDGMap().size());
        assertArrayEquals(new String[] { "CL1:0-0", "CL1:0", "CL1:0-1", "CL1:0", "CL1:0-2", "CL1:0" },
                service.getDrivePool());
        long consumed = 0;
        for (Object v : service.getMdiskConsumedSpaceMap().values()) consumed += Long.parseLong(v.toString());
        // Summed over all drives, the consumed space is 9 × 1073741824 = 9663676416 bytes.
        assertEquals(9L * 1024 * 1024 * 1024, consumed, "nine 1 GiB volumes");

        List<String> drives = Arrays.asList(service.getLunDrives());
        // prod_a's 1 GiB lies on three drives: 536870912 + 268435456 + 268435456 = 1073741824.
        assertEquals("CL1:0-0,536870912;CL1:0-1,268435456;CL1:0-2,268435456",
                drives.get(drives.indexOf("CL1:0-0") + 1));
        List<String> mdisks = Arrays.asList(service.getDrives());
        assertEquals("68719476736", mdisks.get(mdisks.indexOf("Capacity") + 1));

        List<String> pools = Arrays.asList(service.getStoragePools());
        // Three 64 GiB drives less nine 1 GiB volumes: 206158430208 − 9663676416 = 196494753792
        // bytes left.
        assertEquals(Long.toString(3 * 68719476736L - 9L * 1024 * 1024 * 1024),
                pools.get(pools.indexOf("RemainingManagedSpace") + 1));
        List<String> vols = Arrays.asList(service.getVolumes());
        // getVolumes reports the element name upper-cased, unlike listVols.
        assertEquals("PROD_A", vols.get(vols.indexOf("ElementName") + 1));
        List<String> cluster = Arrays.asList(service.getElements("InspurMCS_Cluster", new String[] { "Name" }));
        assertEquals("CL1", cluster.get(cluster.indexOf("Name") + 1));
        assertTrue(service.isClassExists("InspurMCS_Node"));
    }

    @Test
    void errorPathsEndQuickly() throws Exception {
        // An unknown class gives false rather than an error.
        assertFalse(service.isClassExists("InspurMCS_NoSuchClass"));
        assertEquals(700, service.whichWWPNsAreDefinedOnShark(null, new boolean[0]));
        MCSPegService nowhere = new MCSPegService("https://storage.example", 5989, "superuser", "pw", FREE, RESERVED,
                File.createTempFile("mcs", ".log").getPath());
        // An unreachable host gives null instead of a list.
        assertNull(nowhere.enumMCSClusters());
    }
}
