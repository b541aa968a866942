/*
 * Exercises MCSPegService's local-copy calls against the CIM server on localhost, with
 * StorageModel reset before each test so every case starts from the same volumes and maps. Volume
 * names are the shared PREFIX plus a suffix. The free_ volumes are candidate targets, and snap_a
 * and snap_a2 are targets of existing maps. Tests look maps up by target volume through mapOnto
 * and compare their states and rates after findTarget, prepare, execute and wait, withdraw,
 * reverse restore, the cascade checks and the graceful stops.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import cimom.StorageModel;

class MCSPegServiceLocalCopyTest {
    static final String PREFIX = "60050768018B800E38000000000";
    static final String PROD_A = PREFIX + "00EEB", PROD_B = PREFIX + "00F94", SNAP_A = PREFIX + "00E2B",
            SNAP_A2 = PREFIX + "00F4C", FREE_1 = PREFIX + "00F7E", FREE_2 = PREFIX + "00F7F", FREE_3 = PREFIX + "00F80";

    MCSPegService service;

    @BeforeEach
    void freshStorage() {
        StorageModel.reset();
        service = MCSPegServiceQueryTest.connect();
    }

    /**
     * Reads the maps through a separate connection rather than through service, and returns null
     * when no map has the volume as target, which the withdraw tests rely on.
     */
    LCMap61 mapOnto(String target) {
        for (LCMap61 l : MCSPegServiceQueryTest.connect().getSynchronizedElements().values()) {
            if (l.getTargetVol().name.equalsIgnoreCase(target)) return l;
        }
        return null;
    }

    String hostsOf(String deviceId) {
        List<String> wwns = Arrays.asList(service.getLunWWNs());
        // getLunWWNs is a flat list in which the initiators follow each CL1:0-<id> entry, so the
        // device must be in that list.
        return wwns.get(wwns.indexOf("CL1:0-" + deviceId) + 1);
    }

    @Test
    void findTargetReservesFreeVolumes() throws Exception {
        service = new MCSPegService("https://localhost", 5989, "superuser", "pw", "500000000000000A",
                "500000000000000B", java.io.File.createTempFile("mcs", ".log").getPath());
        // These setters replace the initiators passed to the constructor, so findTarget works with
        // FREE and RESERVED.
        service.setVssFreeInitiator(MCSPegServiceQueryTest.FREE);
        service.setVssReservedInitiator(MCSPegServiceQueryTest.RESERVED);
        String[] targets = new String[2];
        assertEquals(0, service.findTarget(new String[] { PROD_B, PROD_A }, targets));
        // Targets are compared as a set because the order in which the two free volumes are picked
        // is not asserted.
        assertEquals(new HashSet<>(Arrays.asList(FREE_2, FREE_3)), new HashSet<>(Arrays.asList(targets)),
                "free_1 is a map's target");
        // After findTarget, volumes CL1:0-5 and CL1:0-6 are mapped to the reserved initiator.
        assertEquals(MCSPegServiceQueryTest.RESERVED, hostsOf("5"));
        assertEquals(MCSPegServiceQueryTest.RESERVED, hostsOf("6"));
    }

    @Test
    void findTargetReusesTheIncrementalTargetOfALaterSource() {
        service.setIncrementalLocalCopy(true);
        String[] targets = new String[2];
        assertEquals(0, service.findTarget(new String[] { PROD_A, PROD_B }, targets));
        // PROD_B, the later source, gets free_1, the target of its existing incremental map, while
        // PROD_A takes one of the two other free volumes.
        assertEquals(FREE_1, targets[1]);
        assertTrue(targets[0].equals(FREE_2) || targets[0].equals(FREE_3), targets[0]);
        assertEquals(4, mapOnto(FREE_1).getState(), "the incremental map is prepared again");
        // incremental_vec is the vector the service holds after findTarget; running it moves the
        // map from state 4 to 5.
        assertEquals(0, service.incrementalLocalCopy(service.incremental_vec));
        assertEquals(5, mapOnto(FREE_1).getState());
    }

    @Test
    void findTargetReportsATargetAlreadyReservedAsFound() {
        // Both free candidates are mapped to the reserved initiator beforehand, and findTarget
        // still returns 0 with a target.
        service.assignVolS(MCSPegServiceQueryTest.RESERVED, new String[] { FREE_2, FREE_3 }, MCSPegService.ATTACH);
        String[] targets = new String[1];
        assertEquals(0, service.findTarget(new String[] { PROD_A }, targets));
        assertNotNull(targets[0]);
    }

    @Test
    void findTargetTellsTheShortfall() {
        String[] sources = { PROD_A, PROD_B, SNAP_A, SNAP_A2 };
        String[] targets = new String[sources.length];
        assertEquals(106, service.findTarget(sources, targets));
        // On a shortfall the first target slot holds size and count, here one volume of 1073741824
        // bytes (1 GiB).
        assertEquals("1073741824:1", targets[0], "one 1 GiB volume short");
    }

    @Test
    void preparesStartsAndWaitsForACopy() {
        // These two values show up as the prepared map's copy rate and clean rate.
        service.setBackgroundCopy(30);
        service.setCleanRate(20);
        String[] targets = new String[1];
        assertEquals(0, service.findTarget(new String[] { PROD_A }, targets));
        Vector prepared = service.prepareLocalCopy(new String[] { PROD_A }, targets);
        assertEquals(1, prepared.size());
        LCMap61 map = mapOnto(targets[0]);
        assertEquals(4, map.getState());
        assertEquals(30, map.getCopyRate());
        assertEquals(20, map.getCleanRate());

        assertEquals(0, service.executeLocalCopy(prepared));
        // null means the copy has not finished; the last argument is 6.2, the value getMCSVersion
        // returns for this storage.
        assertNull(service.waitLocalCopyFinish(new String[] { PROD_A }, targets, true, 6.2), "still copying");
        // At 30 % per read, four reads cover the whole volume (30, 60, 90, 120), after which the
        // map has left state 5.
        for (int read = 0; read < 4 && mapOnto(targets[0]).getState() == 5; read++) {
            // each read copies 30 % more
        }
        assertEquals(11, mapOnto(targets[0]).getState());
        Map done = service.waitLocalCopyFinish(new String[] { PROD_A }, targets, true, 6.2);
        assertTrue(done.containsKey(PROD_A + "-" + targets[0]));

        assertEquals(0, service.withdrawLocalCopy(targets));
        assertNull(mapOnto(targets[0]));
    }

    @Test
    void stopsAnActiveMapOfTheRestoreTargetBeforeVersion51() {
        service.setBackgroundCopy(10);
        String[] targets = new String[1];
        assertEquals(0, service.findTarget(new String[] { PROD_B }, targets));
        assertEquals(0, service.executeLocalCopy(service.prepareLocalCopy(new String[] { PROD_B }, targets)));
        // Sources and targets are swapped and 4.1 is passed, which takes the path for versions
        // before 5.1 that the test is named for.
        assertNotNull(service.waitLocalCopyFinish(targets, new String[] { PROD_B }, false, 4.1));
        assertEquals(9, mapOnto(targets[0]).getState(), "stopped, not copied to the end");
    }

    @Test
    void withdrawsAMapWithTheMapsThatDependOnIt() {
        String[] related = new String[1];
        // With true, the maps that depend on snap_a's map are withdrawn as well and their targets
        // reported in related; the map onto free_1 is left in place.
        assertEquals(0, service.withdrawLocalCopyEx(new String[] { SNAP_A }, true, related));
        assertEquals(SNAP_A2, related[0]);
        assertNull(mapOnto(SNAP_A));
        assertNull(mapOnto(SNAP_A2));
        assertNotNull(mapOnto(FREE_1));
    }

    @Test
    void withdrawsOnlyTheMapOntoTheTargetWhenRelatedDisksStay() {
        assertEquals(0, service.withdrawLocalCopyEx(new String[] { SNAP_A }, false, new String[1]));
        assertNull(mapOnto(SNAP_A));
        assertNotNull(mapOnto(SNAP_A2));
    }

    @Test
    void restoresASourceFromItsSnapshot() {
        assertEquals(0, service.reverseRestore(new String[] { SNAP_A }, new String[] { PROD_A }, 0));
        // Restoring from snap_a stops snap_a's own map first, and the map onto prod_a is gone once
        // the restore copy ends.
        assertEquals(9, mapOnto(SNAP_A).getState(), "the snapshot map stops for the restore");
        assertNull(mapOnto(PROD_A), "the restore map deletes itself once copied");

        Map<String, LCMap61> maps = service.getSynchronizedElements();
        assertEquals(new HashSet<>(Arrays.asList("lcmap0", "lcmap1", "lcmap2")), maps.keySet());
        assertEquals(PROD_A, maps.get("lcmap0").getSourceVol().name);
        assertEquals(9, service.getVolumeMap().size());
        Vector args = service.addKeyCIMObject(new String[] { PROD_A }, new String[] { SNAP_A });
        assertEquals(3, args.size());
    }

    @Test
    void followsDependentAndCascadingMaps() {
        assertArrayEquals(new String[] { SNAP_A }, service.getDependentVolumes(new String[] { PROD_A }));
        assertEquals(0, service.checkCascadingLCMaps(new String[] { SNAP_A }));
        // The one-argument form returns 0, but the form with sources, targets and version returns
        // 715, because snap_a is the target of a map that is still copying.
        assertEquals(715, service.checkCascadingLCMaps(new String[] { PROD_A }, new String[] { SNAP_A }, 6.2),
                "snap_a is the target of a copying map");

        Map<String, LCMap61> maps = service.getSynchronizedElements();
        Map<String, List<MCSVol61>> links = service.getLCMapLink(new LinkedHashMap<>(), maps);
        assertEquals(SNAP_A, links.get(PROD_A).get(0).name);
        MCSVol61[] src = { maps.get("lcmap2").getTargetVol() };
        MCSVol61[] tgt = { service.getVolumeMap().get(FREE_2) };
        // lcmap2's target paired with free_2 is not a cascade, and both checks that follow return
        // 0.
        assertFalse(service.isCascading(src, tgt, links));
        assertEquals(0, service.checkLC(src, tgt, links));
        assertEquals(0, service.checkIfStopDependentLCMaps(src, tgt, links));

        assertArrayEquals(new String[] { SNAP_A, SNAP_A2 }, service.checkLCSource(new String[] { PROD_A, SNAP_A }),
                "each source stands for the target of its one map");
    }

    @Test
    void stopsMapsGracefullyAndKeepsTheirRates() {
        assertEquals(0, service.checkCascadingLCMaps(new String[] { SNAP_A }));
        Map<String, LCMap61> maps = service.getSynchronizedElements();
        // Copy rate 40 and clean rate 30; the clean rate is checked again after the stop to show
        // it is kept.
        service.setLCMapRate(maps.get("lcmap0").getCopLCMap(), 40, 30);
        assertEquals(40, mapOnto(SNAP_A).getCopyRate());
        assertEquals(0, service.gracefullyStopLCMap(maps.get("lcmap0").getCopLCMap(), false, false));
        LCMap61 stopped = mapOnto(SNAP_A);
        assertEquals(9, stopped.getState());
        assertEquals(30, stopped.getCleanRate());
        Vector<javax.cim.CIMObjectPath> paths = new Vector<>();
        paths.add(maps.get("lcmap2").getCopLCMap());
        // The plural form takes a vector of map paths; lcmap2 is the map onto snap_a2.
        assertEquals(0, service.gracefullyStopLCMaps(paths, false));
        assertEquals(9, mapOnto(SNAP_A2).getState());
    }
}
