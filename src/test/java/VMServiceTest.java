import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.URL;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.vmware.vim25.ArrayOfVirtualDevice;
import com.vmware.vim25.ObjectSpec;
import com.vmware.vim25.PropertyFilterSpec;
import com.vmware.vim25.PropertySpec;
import com.vmware.vim25.VimPortType;
import com.vmware.vim25.VimServiceLocator;
import com.vmware.vim25.VirtualDevice;
import com.vmware.vim25.VirtualDiskRawDiskMappingVer1BackingInfo;
import com.vmware.vim25.VirtualSCSIController;

import vcenter.VCenterModel;

class VMServiceTest {
    /**
     * LUN ids are this 27-character prefix plus five hex digits, 32 characters in all; the removal
     * test also expects VMService to accept only a trailing part such as 00eec.
     */
    static final String PREFIX = "60050768018b800e38000000000";
    static final String PROD_A = PREFIX + "00eeb", PROD_B = PREFIX + "00f94", SNAP_A = PREFIX + "00e2b",
            SNAP_A2 = PREFIX + "00f4c", SPARE_1 = PREFIX + "00eec";

    VMService service;

    @BeforeEach
    void freshVCenter() throws Exception {
        VCenterModel.reset();
        // Each test gets a new service with its own temporary log file, built after the reset; the
        // constructor connects, as the failing construction in reconnectsAfterADisconnect shows.
        service = new VMService("https://localhost/sdk", "root", "pw", File.createTempFile("vmservice", ".log").getPath(),
                "", "600000");
    }

    /** The VM's raw disks as "controller bus:unit" to LUN, read from the service as another client would. */
    static Map<String, String> rdms(String vm) throws Exception {
        // Logs in as a second user through its own port, so the result comes from the server and
        // not from state held by the service under test.
        VimPortType port = new VimServiceLocator().getVimPort(new URL("https://localhost/sdk"));
        port.login(port.retrieveServiceContent(null).getSessionManager(), "reader", "pw", null);
        PropertySpec ps = new PropertySpec();
        ps.setType("VirtualMachine");
        ps.setPathSet(new String[] { "config.hardware.device" });
        ObjectSpec os = new ObjectSpec();
        com.vmware.vim25.ManagedObjectReference mor = new com.vmware.vim25.ManagedObjectReference();
        mor.setType("VirtualMachine");
        mor.set_value(vm);
        os.setObj(mor);
        PropertyFilterSpec fs = new PropertyFilterSpec();
        fs.setPropSet(new PropertySpec[] { ps });
        fs.setObjectSet(new ObjectSpec[] { os });
        // The filter names one property of one VM, so the first object's first property is the
        // whole device array.
        VirtualDevice[] devices = ((ArrayOfVirtualDevice) port.retrieveProperties(null, new PropertyFilterSpec[] { fs })[0]
                .getPropSet()[0].getVal()).getVirtualDevice();
        // Disks point to their controller by device key, not by bus, so this first pass maps each
        // SCSI controller's key to its bus number; a disk under any other controller would get the
        // key null:unit.
        Map<Integer, Integer> buses = new TreeMap<>();
        for (VirtualDevice d : devices) {
            if (d instanceof VirtualSCSIController) buses.put(d.getKey(), ((VirtualSCSIController) d).getBusNumber());
        }
        Map<String, String> r = new TreeMap<>();
        for (VirtualDevice d : devices) {
            if (d.getBacking() instanceof VirtualDiskRawDiskMappingVer1BackingInfo) {
                String path = ((VirtualDiskRawDiskMappingVer1BackingInfo) d.getBacking()).getDeviceName();
                // The LUN is the text after the last dot of the raw device name, and the key joins
                // bus and unit, so a disk on bus 0, unit 2 is stored as 0:2.
                r.put(buses.get(d.getControllerKey()) + ":" + d.getUnitNumber(), path.substring(path.lastIndexOf('.') + 1));
            }
        }
        return r;
    }

    @Test
    void findsTheVmByAddressOrNameAndReadsIt() {
        service.initVMByKey("192.0.2.21", true);
        assertEquals("vm1", service.getVminfo().getName());
        assertEquals("Guest OS", service.getVminfo().getConfigGuestFullName());
        assertEquals("esx1.example.local", service.getVminfo().getHostSystemName());
        assertEquals("poweredOn", service.getVminfo().getRuntimePowerState().toString());
        assertArrayEquals(new String[] { "2800000000000001" }, service.getVmWWNNs());
        assertArrayEquals(new String[] { "2100000000000001" }, service.getVmWWPNs());
        assertFalse(service.isVmNpivDisabled());

        // The second lookup uses the VM's host name in capitals, with the flag false, and must
        // reach the same VM, as the guest address read back shows.
        service.initVMByKey("VM1.example.local", false);
        assertEquals("192.0.2.21", service.getVminfo().getGuestIpAddress());
    }

    @Test
    void readsTheHostsWwnsAndIqn() {
        service.initVMByKey("192.0.2.21", true);
        // The host reports one node WWN to port WWN pair; the VM's WWPNs hold that host port plus
        // the VM's own port 2100000000000001 checked above, in any order.
        assertEquals(Map.of("2000000000000000", "2100000000000000"), service.getHostWWNMap());
        assertEquals(new HashSet<>(Arrays.asList("2100000000000000", "2100000000000001")),
                new HashSet<>(Arrays.asList(service.getWWPNsForVm())));
        assertEquals("iqn.1998-01.com.vmware:esx1", service.getHostIQN());
    }

    @Test
    void rescanShowsANewLunAndAddsItAsARawDisk() throws Exception {
        service.initVMByKey("192.0.2.21", true);
        // SPARE_1 is not visible to the host until the HBAs are rescanned, so the same check goes
        // from false to true.
        assertFalse(service.scanDiskFilesForRemoval(new String[] { SPARE_1 }));
        service.rescanAllHBAs();
        assertTrue(service.scanDiskFilesForRemoval(new String[] { SPARE_1 }));

        // Units 0 and 1 of bus 0 already hold PROD_A and PROD_B, so the new mapping must take unit
        // 2.
        service.addNewRDMToVM(SPARE_1);
        assertEquals(Map.of("0:0", PROD_A, "0:1", PROD_B, "0:2", SPARE_1), rdms("vm-1"));
    }

    @Test
    void addsSeveralRawDisksInOneTask() throws Exception {
        service.initVMByKey("192.0.2.21", true);
        service.addRDMArrToVM(new String[] { SNAP_A, SNAP_A2 });
        Map<String, String> disks = rdms("vm-1");
        assertEquals(new HashSet<>(Arrays.asList("0:0", "0:1", "0:2", "0:3")), disks.keySet());
        assertEquals(new HashSet<>(Arrays.asList(SNAP_A, SNAP_A2)), new HashSet<>(Arrays.asList(disks.get("0:2"),
                disks.get("0:3"))), "units 2 and 3, in either order");

        // PROD_A already sits at 0:0, so mapping it again must leave it at 0:0 and keep the count
        // at four instead of adding a fifth disk.
        service.addRDMArrToVM(new String[] { PROD_A });
        assertEquals(PROD_A, rdms("vm-1").get("0:0"), "a disk already mapped is removed and mapped again");
        assertEquals(4, rdms("vm-1").size());
    }

    @Test
    void addsASCSIControllerWhenTheVmsAreFull() throws Exception {
        // vm-2 has no free unit on its existing controllers, so adding a disk must create a
        // controller on bus 1 and put the disk at unit 0.
        service.initVMByKey("192.0.2.22", true);
        service.addNewRDMToVM(PROD_A);
        assertEquals(PROD_A, rdms("vm-2").get("1:0"), "a new controller on bus 1");

        // Resets the model and builds a new service so that the array case also starts from the
        // full vm-2.
        freshVCenter();
        service.initVMByKey("192.0.2.22", true);
        service.addRDMArrToVM(new String[] { SNAP_A, SNAP_A2 });
        Map<String, String> disks = rdms("vm-2");
        assertEquals(new HashSet<>(Arrays.asList(SNAP_A, SNAP_A2)), new HashSet<>(Arrays.asList(disks.get("1:0"),
                disks.get("1:1"))));
    }

    @Test
    void removesRawDisks() throws Exception {
        service.initVMByKey("192.0.2.21", true);
        service.addNewRDMToVM(SPARE_1);
        // 0abcd is not a LUN the host sees, so this call must leave SPARE_1 at 0:2.
        service.removeRDMFromVM("0abcd");
        assertEquals(SPARE_1, rdms("vm-1").get("0:2"), "an id the host does not see removes nothing");

        service.removeRDMFromVM(PROD_A);
        // The short suffix 00eec must find SPARE_1, so after this call vm-1 has no raw disks left.
        service.removeArrRDMFromVM(new String[] { PROD_B, "00eec" });
        assertEquals(Map.of(), rdms("vm-1"));
    }

    @Test
    void reconnectsAfterADisconnect() {
        service.initVMByKey("192.0.2.21", true);
        // After this disconnect and a failed attempt to reach another server, the first service
        // must still answer, so it has to log in again by itself.
        service.disconnectService();
        assertThrows(Exception.class, () -> new VMService("https://vcenter.example/sdk", "root", "pw",
                File.createTempFile("vmservice", ".log").getPath(), "", "600000"), "another server, out of reach");
        assertEquals("iqn.1998-01.com.vmware:esx1", service.getHostIQN());
    }

    @Test
    void refusesUnknownVmsAndLuns() {
        // An unknown address must leave the VM and host data null rather than throw.
        service.initVMByKey("192.0.2.99", true);
        assertNull(service.getVminfo());
        assertNull(service.getHostWWNMap());

        service.initVMByKey("192.0.2.21", true);
        // A LUN the host does not see must fail with exactly this message, and the array form must
        // fail as well.
        Exception e = assertThrows(Exception.class, () -> service.addNewRDMToVM(PREFIX + "0ffff"));
        assertEquals("Disk file not found.", e.getMessage());
        assertThrows(Exception.class, () -> service.addRDMArrToVM(new String[] { PREFIX + "0ffff" }));
    }
}
