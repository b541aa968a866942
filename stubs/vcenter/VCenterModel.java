// Stand-in for vCenter (a host program that can't be had here): the in-memory inventory of one
// ESX host and its virtual machines, loaded once per JVM from vcenter-seed.json. It answers the
// property reads, searches, HBA rescans and VM reconfigurations that StandInVimPort passes on.
package vcenter;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.vmware.vim25.ArrayOfLong;
import com.vmware.vim25.ArrayOfVirtualDevice;
import com.vmware.vim25.HostFibreChannelHba;
import com.vmware.vim25.HostHostBusAdapter;
import com.vmware.vim25.HostInternetScsiHba;
import com.vmware.vim25.HostStorageDeviceInfo;
import com.vmware.vim25.InvalidProperty;
import com.vmware.vim25.LocalizedMethodFault;
import com.vmware.vim25.ManagedObjectNotFound;
import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.ScsiLun;
import com.vmware.vim25.TaskInfo;
import com.vmware.vim25.TaskInfoState;
import com.vmware.vim25.VirtualController;
import com.vmware.vim25.VirtualDevice;
import com.vmware.vim25.VirtualDeviceConfigSpec;
import com.vmware.vim25.VirtualDeviceConfigSpecFileOperation;
import com.vmware.vim25.VirtualDeviceConfigSpecOperation;
import com.vmware.vim25.VirtualDisk;
import com.vmware.vim25.VirtualDiskRawDiskMappingVer1BackingInfo;
import com.vmware.vim25.VirtualHardware;
import com.vmware.vim25.VirtualMachineConfigInfo;
import com.vmware.vim25.VirtualMachineConfigSpec;
import com.vmware.vim25.VirtualMachinePowerState;
import com.vmware.vim25.VirtualSCSIController;

public final class VCenterModel {
    // ---- the seed's records ----
    public static class Hba { public String nodeWwn, portWwn, iqn; }
    public static class Host {
        public String id, name, storageSystem;
        public List<Hba> fcHbas, iscsiHbas;
        public List<String> luns, pendingLuns;
    }
    public static class Controller { public int key, bus; public String type; }
    public static class Disk { public int key, controller, unit; public String lun; }
    public static class Vm {
        public String id, name, ipAddress, hostName, guestFullName, powerState, host;
        public List<String> npivNodeWwns, npivPortWwns;
        public Boolean npivTemporaryDisabled;
        public List<Controller> controllers;
        public List<Disk> disks;
        /** The devices as the service reports them, built from the seed at load. */
        List<VirtualDevice> devices = new ArrayList<>();
    }
    public static class Seed { public List<Host> hosts; public List<Vm> vms; }

    private static VCenterModel instance;
    private final Seed m;
    private final Map<String, TaskInfo> tasks = new HashMap<>();

    private VCenterModel(Seed seed) throws ReflectiveOperationException {
        m = seed;
        for (Vm vm : m.vms) {
            for (Controller c : vm.controllers) {
                VirtualController ctrl = (VirtualController) Class.forName("com.vmware.vim25." + c.type)
                        .getDeclaredConstructor().newInstance();
                ctrl.setKey(c.key);
                ctrl.setBusNumber(c.bus);
                vm.devices.add(ctrl);
            }
            for (Disk d : vm.disks) {
                VirtualDisk disk = new VirtualDisk();
                disk.setKey(d.key);
                disk.setControllerKey(d.controller);
                disk.setUnitNumber(d.unit);
                VirtualDiskRawDiskMappingVer1BackingInfo backing = new VirtualDiskRawDiskMappingVer1BackingInfo();
                backing.setDeviceName(devicePath(d.lun));
                disk.setBacking(backing);
                vm.devices.add(disk);
                VirtualController ctrl = (VirtualController) device(vm.devices, d.controller);
                ctrl.setDevice(append(ctrl.getDevice(), d.key));
            }
        }
    }

    public static synchronized VCenterModel get() {
        if (instance == null) {
            try (InputStream in = VCenterModel.class.getResourceAsStream("/vcenter-seed.json")) {
                instance = new VCenterModel(new ObjectMapper().readValue(in, Seed.class));
            } catch (IOException | ReflectiveOperationException e) {
                throw new IllegalStateException("cannot read vcenter-seed.json", e);
            }
        }
        return instance;
    }

    /** Test hook: forget the inventory so the next use reloads the seed. */
    public static synchronized void reset() {
        instance = null;
    }

    static ManagedObjectReference mor(String type, String value) {
        ManagedObjectReference mor = new ManagedObjectReference();
        mor.setType(type);
        mor.set_value(value);
        return mor;
    }

    private static String devicePath(String lun) {
        return "/vmfs/devices/disks/naa." + lun;
    }

    private static long wwn(String hex) {
        return Long.parseUnsignedLong(hex, 16);
    }

    private static int[] append(int[] keys, int key) {
        int[] r = keys == null ? new int[1] : java.util.Arrays.copyOf(keys, keys.length + 1);
        r[r.length - 1] = key;
        return r;
    }

    private static VirtualDevice device(List<VirtualDevice> devices, int key) {
        for (VirtualDevice d : devices) if (d.getKey() == key) return d;
        return null;
    }

    private Host host(String id) {
        for (Host h : m.hosts) if (h.id.equals(id)) return h;
        return null;
    }

    private Vm vm(ManagedObjectReference mor) {
        for (Vm v : m.vms) if (mor != null && "VirtualMachine".equals(mor.getType()) && v.id.equals(mor.get_value())) return v;
        return null;
    }

    // ---- searches ----
    public synchronized ManagedObjectReference findByIp(String ip) {
        for (Vm v : m.vms) if (v.ipAddress.equals(ip)) return mor("VirtualMachine", v.id);
        return null;
    }

    public synchronized ManagedObjectReference findByDnsName(String name, boolean vmSearch) {
        if (vmSearch) {
            for (Vm v : m.vms) if (v.hostName.equalsIgnoreCase(name)) return mor("VirtualMachine", v.id);
        } else {
            for (Host h : m.hosts) if (h.name.equals(name)) return mor("HostSystem", h.id);
        }
        return null;
    }

    public synchronized void rescanAllHba(ManagedObjectReference storageSystem) throws ManagedObjectNotFound {
        for (Host h : m.hosts) {
            if (storageSystem != null && h.storageSystem.equals(storageSystem.get_value())) {
                // A rescan finds nothing on the fabric: it only moves the seed's pending LUNs into
                // the visible list, so a second rescan adds none.
                h.luns.addAll(h.pendingLuns);
                h.pendingLuns.clear();
                return;
            }
        }
        throw new ManagedObjectNotFound("no storage system " + storageSystem);
    }

    // ---- properties ----
    /** True if the object exists; throws ManagedObjectNotFound otherwise. */
    synchronized void check(ManagedObjectReference mor) throws ManagedObjectNotFound {
        // Only virtual machines, hosts and tasks are known; other references, such as a host's
        // storage system, fail here though vCenter knows them.
        boolean known = vm(mor) != null || ("HostSystem".equals(mor.getType()) && host(mor.get_value()) != null)
                || ("Task".equals(mor.getType()) && tasks.containsKey(mor.get_value()));
        if (!known) throw new ManagedObjectNotFound("no object " + mor);
    }

    /** The value of a property path, a copy, or null when unset. */
    synchronized Object property(ManagedObjectReference mor, String path) throws InvalidProperty {
        Vm vm = vm(mor);
        if (vm != null) {
            // Only the paths listed in these switches are answered; any other, even one vCenter
            // defines, throws InvalidProperty.
            switch (path) {
            case "name": return vm.name;
            case "config.guestFullName": return vm.guestFullName;
            case "guest.ipAddress": return vm.ipAddress;
            case "guest.hostName": return vm.hostName;
            case "runtime.powerState": return VirtualMachinePowerState.valueOf(vm.powerState);
            case "runtime.host": return mor("HostSystem", vm.host);
            case "config.npivTemporaryDisabled": return vm.npivTemporaryDisabled;
            case "config.npivNodeWorldWideName": return wwns(vm.npivNodeWwns);
            case "config.npivPortWorldWideName": return wwns(vm.npivPortWwns);
            case "config.hardware.device": {
                ArrayOfVirtualDevice a = new ArrayOfVirtualDevice();
                a.setVirtualDevice(copies(vm.devices));
                return a;
            }
            case "config": {
                VirtualHardware hw = new VirtualHardware();
                hw.setDevice(copies(vm.devices));
                VirtualMachineConfigInfo info = new VirtualMachineConfigInfo();
                info.setHardware(hw);
                return info;
            }
            default: break;
            }
        } else if ("HostSystem".equals(mor.getType())) {
            Host h = host(mor.get_value());
            switch (path) {
            case "name": return h.name;
            case "configManager.storageSystem": return mor("HostStorageSystem", h.storageSystem);
            case "config.storageDevice": return storageDevice(h);
            default: break;
            }
        } else if ("Task".equals(mor.getType())) {
            TaskInfo t = tasks.get(mor.get_value());
            switch (path) {
            // Only state and error are filled in; vCenter's task info also carries key, entity,
            // result and progress.
            case "info": {
                TaskInfo c = new TaskInfo();
                c.setState(t.getState());
                c.setError(t.getError());
                return c;
            }
            default: break;
            }
        }
        throw new InvalidProperty("no property " + path + " on " + mor.getType());
    }

    private static ArrayOfLong wwns(List<String> hex) {
        if (hex == null) return null;
        long[] l = new long[hex.size()];
        for (int i = 0; i < l.length; i++) l[i] = wwn(hex.get(i));
        ArrayOfLong a = new ArrayOfLong();
        a.set_long(l);
        return a;
    }

    private static HostStorageDeviceInfo storageDevice(Host h) {
        List<HostHostBusAdapter> hbas = new ArrayList<>();
        for (Hba f : h.fcHbas) {
            HostFibreChannelHba hba = new HostFibreChannelHba();
            hba.setNodeWorldWideName(wwn(f.nodeWwn));
            hba.setPortWorldWideName(wwn(f.portWwn));
            hbas.add(hba);
        }
        for (Hba i : h.iscsiHbas) {
            HostInternetScsiHba hba = new HostInternetScsiHba();
            hba.setIScsiName(i.iqn);
            hbas.add(hba);
        }
        List<ScsiLun> luns = new ArrayList<>();
        for (String uid : h.luns) {
            ScsiLun lun = new ScsiLun();
            lun.setCanonicalName("naa." + uid);
            lun.setDeviceName(devicePath(uid));
            // Every LUN gets the same fixed vendor and model strings and no UUID or type, where
            // vCenter reports each device's own inquiry data.
            lun.setVendor("INSPUR");
            lun.setModel("2145");
            luns.add(lun);
        }
        HostStorageDeviceInfo info = new HostStorageDeviceInfo();
        info.setHostBusAdapter(hbas.toArray(new HostHostBusAdapter[0]));
        info.setScsiLun(luns.toArray(new ScsiLun[0]));
        return info;
    }

    private static VirtualDevice[] copies(List<VirtualDevice> devices) {
        VirtualDevice[] r = new VirtualDevice[devices.size()];
        for (int i = 0; i < r.length; i++) r[i] = copy(devices.get(i));
        return r;
    }

    private static VirtualDevice copy(VirtualDevice d) {
        try {
            // Only key, controller, unit, bus, child keys and a raw mapping's device name are
            // copied; other fields, such as compatibility mode, are dropped here but kept by
            // vCenter.
            VirtualDevice c = d.getClass().getDeclaredConstructor().newInstance();
            c.setKey(d.getKey());
            c.setControllerKey(d.getControllerKey());
            c.setUnitNumber(d.getUnitNumber());
            if (d.getBacking() instanceof VirtualDiskRawDiskMappingVer1BackingInfo) {
                VirtualDiskRawDiskMappingVer1BackingInfo b = (VirtualDiskRawDiskMappingVer1BackingInfo) d.getBacking();
                VirtualDiskRawDiskMappingVer1BackingInfo cb = new VirtualDiskRawDiskMappingVer1BackingInfo();
                cb.setDeviceName(b.getDeviceName());
                c.setBacking(cb);
            }
            if (d instanceof VirtualController) {
                int[] keys = ((VirtualController) d).getDevice();
                ((VirtualController) c).setBusNumber(((VirtualController) d).getBusNumber());
                ((VirtualController) c).setDevice(keys == null ? null : keys.clone());
            }
            return c;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- reconfiguration ----
    /** Applies every device change or none, and returns the finished task. */
    public synchronized ManagedObjectReference reconfigure(ManagedObjectReference vmMor, VirtualMachineConfigSpec spec)
            throws ManagedObjectNotFound {
        Vm vm = vm(vmMor);
        if (vm == null) throw new ManagedObjectNotFound("no virtual machine " + vmMor);
        TaskInfo info = new TaskInfo();
        List<VirtualDevice> work = new ArrayList<>();
        for (VirtualDevice d : vm.devices) work.add(copy(d));
        // A spec without device changes fails here, though vCenter also applies other settings
        // such as memory or CPU; every non-device field of the spec is ignored.
        String error = spec == null || spec.getDeviceChange() == null ? "no device change" : null;
        for (int i = 0; error == null && i < spec.getDeviceChange().length; i++) {
            error = apply(vm, work, spec.getDeviceChange()[i]);
        }
        if (error == null) {
            vm.devices = work;
            info.setState(TaskInfoState.success);
        } else {
            LocalizedMethodFault fault = new LocalizedMethodFault();
            fault.setLocalizedMessage(error);
            info.setState(TaskInfoState.error);
            info.setError(fault);
        }
        String id = "task-" + (tasks.size() + 1);
        tasks.put(id, info);
        return mor("Task", id);
    }

    /** One device change on the working list; the reason it is refused, or null. */
    private String apply(Vm vm, List<VirtualDevice> work, VirtualDeviceConfigSpec change) {
        VirtualDevice d = change == null ? null : change.getDevice();
        if (d == null) return "no device";
        if (change.getOperation() == VirtualDeviceConfigSpecOperation.remove) {
            VirtualDevice old = device(work, d.getKey());
            if (old == null) return "no device with key " + d.getKey();
            work.remove(old);
            for (VirtualDevice o : work) {
                if (o instanceof VirtualController && o.getKey() == (old.getControllerKey() == null ? -1 : old.getControllerKey())) {
                    int[] keys = ((VirtualController) o).getDevice();
                    int[] left = keys == null ? new int[0] : java.util.Arrays.stream(keys).filter(k -> k != old.getKey()).toArray();
                    ((VirtualController) o).setDevice(left.length == 0 ? null : left);
                }
            }
            return null;
        }
        // Besides removal, only adding devices with negative keys is accepted, and a removal never
        // destroys backing files; edits of existing devices fail as unsupported.
        if (change.getOperation() != VirtualDeviceConfigSpecOperation.add || d.getKey() >= 0) return "unsupported change";
        if (d instanceof VirtualSCSIController) {
            int count = 0, key = 1000;
            for (VirtualDevice o : work) {
                if (o instanceof VirtualSCSIController) {
                    count++;
                    key = Math.max(key, o.getKey() + 1);
                    if (((VirtualController) o).getBusNumber() == ((VirtualController) d).getBusNumber()) return "bus in use";
                }
            }
            int bus = ((VirtualController) d).getBusNumber();
            if (count >= 4 || bus < 0 || bus > 3) return "no room for another SCSI controller";
            VirtualDevice c = copy(d);
            c.setKey(key);
            ((VirtualController) c).setDevice(null);
            work.add(c);
            return null;
        }
        // Only raw-mapped disks created on an existing SCSI controller can be added; other disk
        // backings and device kinds fail as unsupported, though vCenter accepts them.
        if (d instanceof VirtualDisk && d.getBacking() instanceof VirtualDiskRawDiskMappingVer1BackingInfo
                && change.getFileOperation() == VirtualDeviceConfigSpecFileOperation.create) {
            VirtualDevice ctrl = d.getControllerKey() == null ? null : device(work, d.getControllerKey());
            if (!(ctrl instanceof VirtualSCSIController)) return "no SCSI controller " + d.getControllerKey();
            Integer unit = d.getUnitNumber();
            if (unit == null || unit < 0 || unit > 15 || unit == 7) return "bad unit number " + unit;
            String path = ((VirtualDiskRawDiskMappingVer1BackingInfo) d.getBacking()).getDeviceName();
            int key = 2000;
            for (VirtualDevice o : work) {
                if (d.getControllerKey().equals(o.getControllerKey()) && unit.equals(o.getUnitNumber())) return "unit in use";
                if (o.getBacking() instanceof VirtualDiskRawDiskMappingVer1BackingInfo
                        && ((VirtualDiskRawDiskMappingVer1BackingInfo) o.getBacking()).getDeviceName().equals(path)) {
                    return "LUN already mapped";
                }
                key = Math.max(key, o.getKey() + 1);
            }
            boolean visible = false;
            for (String uid : host(vm.host).luns) visible |= devicePath(uid).equals(path);
            if (!visible) return "LUN not visible: " + path;
            VirtualDevice c = copy(d);
            c.setKey(key);
            work.add(c);
            ((VirtualController) ctrl).setDevice(append(((VirtualController) ctrl).getDevice(), key));
            return null;
        }
        return "unsupported device";
    }
}
