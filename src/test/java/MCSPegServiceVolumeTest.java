/*
 * Checks MCSPegService's calls that change volumes against the CIM server on localhost, reset
 * before each test: assigning and unassigning volumes to initiators, cleanup, creating, resizing
 * and deleting LUNs, masking, and the refusals. hostsOf reads back what the storage reports after
 * each call, so the assertions check the storage state and not only the return codes.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import cimom.StorageModel;

class MCSPegServiceVolumeTest {
    static final String ESX1 = "2100000000000000", VM1 = "2100000000000001", ESX1_IQN = "iqn.1998-01.com.vmware:esx1";
    /**
     * After assignment the storage lists these as CL1:0-7 and CL1:0-8.
     */
    static final String SPARE_1 = "60050768018B800E3800000000000EEC", SPARE_2 = "60050768018B800E3800000000000EED";

    MCSPegService service;

    @BeforeEach
    void freshStorage() throws Exception {
        StorageModel.reset();
        service = MCSPegServiceQueryTest.connect();
    }

    /** The initiators each volume ("CL1:0-<id>") is mapped to, as the storage reports them. */
    String hostsOf(String volume) {
        List<String> wwns = Arrays.asList(service.getLunWWNs());
        int i = wwns.indexOf(volume);
        // An unmapped volume is left out of getLunWWNs, so an empty string stands for no host.
        return i < 0 ? "" : wwns.get(i + 1);
    }

    @Test
    void assignsAndUnassignsVolumes() {
        assertEquals(0, service.assignVolS(ESX1, new String[] { SPARE_1, SPARE_2 }, MCSPegService.ATTACH));
        assertEquals(ESX1, hostsOf("CL1:0-7"));
        assertEquals(ESX1, hostsOf("CL1:0-8"));
        // Attaching the same pair again gives 37883, and detaching an already detached pair gives
        // 38163.
        assertEquals(37883, service.assignVolS(ESX1, new String[] { SPARE_1, SPARE_2 }, MCSPegService.ATTACH));
        assertEquals(0, service.assignVolS(ESX1, new String[] { SPARE_1, SPARE_2 }, MCSPegService.DETACH));
        assertEquals("", hostsOf("CL1:0-7"));
        assertEquals(38163, service.assignVolS(ESX1, new String[] { SPARE_1, SPARE_2 }, MCSPegService.DETACH));

        assertEquals(0, service.assignVolS(ESX1_IQN, new String[] { SPARE_2 }, MCSPegService.ATTACH));
        // An IQN is stored and reported upper-cased.
        assertEquals(ESX1_IQN.toUpperCase(), hostsOf("CL1:0-8"));
        assertEquals(200, service.assignVolS("21000000000000FF", new String[] { SPARE_1 }, MCSPegService.ATTACH));
        assertEquals(200, service.assignVolS(ESX1_IQN.substring(0, ESX1_IQN.length() - 1), new String[] { SPARE_1 },
                MCSPegService.ATTACH), "a leading part of esx1's name is no initiator");
    }

    @Test
    void cleanupReturnsEveryVolumeToTheFreePool() {
        service.assignVolS(ESX1, new String[] { SPARE_1 }, MCSPegService.ATTACH);
        service.assignVolS(VM1, new String[] { SPARE_1 }, MCSPegService.ATTACH);
        service.assignVolS(ESX1, new String[] { SPARE_2 }, MCSPegService.ATTACH);

        // spare_1 has two hosts and spare_2 one; after cleanup each is mapped to FREE only.
        assertEquals(0, service.cleanup(new String[] { SPARE_1, SPARE_2 }));
        assertEquals(MCSPegServiceQueryTest.FREE, hostsOf("CL1:0-7"), "mapped to two hosts");
        assertEquals(MCSPegServiceQueryTest.FREE, hostsOf("CL1:0-8"), "listed after the volume with two hosts");
    }

    @Test
    void createsResizesAndDeletesLuns() {
        // 2147483648 bytes is 2 GiB; the result holds name, drive list, a 32-character UID and the
        // IO group.
        String[] created = service.createLun("CL1:0", 0, "2147483648", null);
        assertEquals("CL1:0-9", created[0]);
        assertTrue(created[1].matches("(CL1:0-\\d,\\d+,\\d+;){3}"), created[1]);
        assertEquals(32, created[2].length());
        assertEquals("CL1:0", created[3]);
        List<String> pool = Arrays.asList(service.getStoragePools());
        // Nine existing 1 GiB volumes plus the new 2 GiB one take 11 GiB out of 3 × 68719476736
        // bytes.
        assertEquals(Long.toString(3 * 68719476736L - 11L * 1024 * 1024 * 1024),
                pool.get(pool.indexOf("RemainingManagedSpace") + 1));

        // Passing drive CL1:0-1 places the whole LUN on that one drive, so the result has a single
        // entry.
        String[] onDrive = MCSPegServiceQueryTest.connect().createLun("CL1:0", 0, "1073741824", "CL1:0-1");
        assertEquals("CL1:0-1,1073741824,63619203072;", onDrive[1]);

        // createLun leaves a service on its IO group, so cluster-level calls take a fresh one.
        MCSPegService other = MCSPegServiceQueryTest.connect();
        // The LUN is addressed by its UID from created[2], and the byte counts over its drives
        // must add up to the new size, 3221225472 (3 GiB).
        String[] resized = other.resizeLun("CL1:0", created[2], "3221225472");
        assertEquals("3221225472", resized[1]);
        List<String> lunDrives = Arrays.asList(other.getLunDrives());
        long bytes = 0;
        for (String drive : lunDrives.get(lunDrives.indexOf("CL1:0-9") + 1).split(";")) {
            bytes += Long.parseLong(drive.split(",")[1]);
        }
        assertEquals(3221225472L, bytes);

        // Deletion returns drive entries, and afterwards CL1:0-9 is gone from getLunDrives.
        assertTrue(other.deleteLun("CL1:0", created[2])[0].startsWith("CL1:0-0,"));
        assertEquals(-1, Arrays.asList(other.getLunDrives()).indexOf("CL1:0-9"));
    }

    @Test
    void masksALunToAHostAndBack() {
        service.assignVolS(ESX1, new String[] { SPARE_1 }, MCSPegService.ATTACH);
        // maskLun returns the new host, then the old one; here VM1 replaces ESX1.
        assertArrayEquals(new String[] { VM1, ESX1 }, service.maskLun("CL1:0", SPARE_1, VM1, null));
        assertEquals(VM1, hostsOf("CL1:0-7"));
        // A null host unmaps the volume, and the new host is reported as an empty string.
        assertArrayEquals(new String[] { "", VM1 }, service.maskLun("CL1:0", SPARE_1, null, null));
        assertEquals("", hostsOf("CL1:0-7"));
    }

    @Test
    void refusesWhatTheStorageCannotDo() {
        // 1 << 40 bytes is 1 TiB, far above the 196494753792 bytes left in the pool.
        assertNull(service.createLun("CL1:0", 0, Long.toString(1L << 40), null), "larger than the pool");
        // This UID names no volume, so delete and resize both give null.
        assertNull(service.deleteLun("CL1:0", "60050768018B800E3800000000000000"));
        assertNull(service.resizeLun("CL1:0", "60050768018B800E3800000000000000", "3221225472"));
        // A null volume list gives -1.
        assertEquals(-1, service.assignVolS(ESX1, null, MCSPegService.ATTACH));
        assertNull(service.maskLun("CL1:0", SPARE_1, "21000000000000FF", null), "unknown host");
    }
}
