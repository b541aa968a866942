// Stand-in for the storage system's CIM server (a device's server that can't be had here): the
// in-memory model of one storage system, loaded once per JVM from cimom-seed.json. Every CIM
// instance is built from the model when it is asked for, so views and associations always agree
// with it, and the methods of the configuration services change the model.
package cimom;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.cim.CIMArgument;
import javax.cim.CIMDataType;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.cim.UnsignedInteger16;
import javax.cim.UnsignedInteger32;
import javax.cim.UnsignedInteger64;
import javax.wbem.WBEMException;

import com.fasterxml.jackson.databind.ObjectMapper;

public final class StorageModel {
    public static final String NAMESPACE = "root/inspur";
    static final String P = "InspurMCS_";
    static final int ALREADY_ASSIGNED = 37883, ALREADY_UNASSIGNED = 38163, TARGET_OF_ACTIVE_MAP = 37243;

    // ---- the seed's records ----
    public static class ObjectManager { public String elementName, version, description; }
    public static class Cluster { public String id, name, codeLevel, model, chassisVersion; }
    public static class IOGroup { public String id; }
    public static class Node { public String id, name, ioGroup, iscsiName, ipv4, fcPort; }
    public static class Pool { public String id, name; public int extentSize, nativeStatus; }
    public static class Mdisk { public String id, name, pool; public long capacity; public int nativeStatus; }
    public static class Host { public String id, name; public List<String> wwpns, iscsiNames; }
    public static class Volume {
        public String id, uid, name, pool, ioGroup;
        public long capacity;
        public int nativeStatus;
        /** mdisk id to extent count; filled at load for seeded volumes. */
        public Map<String, Long> extents = new LinkedHashMap<>();
    }
    public static class Mapping { public String volume, host; public int lun; }
    public static class LcMap {
        public String id, name, source, target, startTime;
        public int copyRate, cleanRate, state, progress, cleanProgress;
        public boolean incremental, autoDelete;
    }
    public static class Seed {
        public ObjectManager objectManager;
        public Cluster cluster;
        public List<IOGroup> ioGroups;
        public List<Node> nodes;
        public List<Pool> pools;
        public List<Mdisk> mdisks;
        public List<Host> hosts;
        public List<Volume> volumes;
        public List<Mapping> mappings;
        public List<LcMap> maps;
    }

    private static StorageModel instance;
    private final Seed m;
    private int nextMdiskForExtent;

    private StorageModel(Seed seed) {
        this.m = seed;
        for (Volume v : m.volumes) {
            if (v.extents.isEmpty()) {
                allocate(v, extentsFor(v.capacity, pool(v.pool)), mdisksOf(v.pool));
            }
        }
    }

    public static synchronized StorageModel get() {
        if (instance == null) {
            try (InputStream in = StorageModel.class.getResourceAsStream("/cimom-seed.json")) {
                instance = new StorageModel(new ObjectMapper().readValue(in, Seed.class));
            } catch (IOException e) {
                throw new IllegalStateException("cannot read cimom-seed.json", e);
            }
        }
        return instance;
    }

    // ---- model lookups ----
    private Pool pool(String id) {
        for (Pool p : m.pools) if (p.id.equals(id)) return p;
        return null;
    }

    private List<Mdisk> mdisksOf(String poolId) {
        List<Mdisk> l = new ArrayList<>();
        for (Mdisk d : m.mdisks) if (d.pool.equals(poolId)) l.add(d);
        return l;
    }

    private Host host(String id) {
        for (Host h : m.hosts) if (h.id.equals(id)) return h;
        return null;
    }

    private Volume volume(String id) {
        for (Volume v : m.volumes) if (v.id.equals(id)) return v;
        return null;
    }

    private Node node(String id) {
        for (Node n : m.nodes) if (n.id.equals(id)) return n;
        return null;
    }

    private long extentBytes(Pool p) {
        return p.extentSize * 1024L * 1024L;
    }

    private long extentsFor(long bytes, Pool p) {
        return (bytes + extentBytes(p) - 1) / extentBytes(p);
    }

    private long usedExtents(Mdisk d) {
        long n = 0;
        for (Volume v : m.volumes) n += v.extents.getOrDefault(d.id, 0L);
        return n;
    }

    private long freeExtents(Mdisk d) {
        return d.capacity / extentBytes(pool(d.pool)) - usedExtents(d);
    }

    /** Places count extents round-robin over the mdisks that have room; false if they have not. */
    private boolean allocate(Volume v, long count, List<Mdisk> on) {
        long free = 0;
        for (Mdisk d : on) free += freeExtents(d);
        if (on.isEmpty() || free < count) return false;
        while (count > 0) {
            Mdisk d = on.get(nextMdiskForExtent++ % on.size());
            if (freeExtents(d) > 0) {
                v.extents.merge(d.id, 1L, Long::sum);
                count--;
            }
        }
        return true;
    }

    private void release(Volume v, long count) {
        List<String> ids = new ArrayList<>(v.extents.keySet());
        for (int i = ids.size() - 1; count > 0; i = (i == 0 ? ids.size() - 1 : i - 1)) {
            String id = ids.get(i);
            long n = v.extents.getOrDefault(id, 0L);
            if (n > 0) {
                v.extents.put(id, n - 1);
                count--;
            }
            if (v.extents.get(id) == 0) v.extents.remove(id);
        }
    }

    // ---- names and paths (cimom-surface.md §2) ----
    private String cl() {
        return m.cluster.id;
    }

    private String ioGroupName(String id) {
        return cl() + ":" + id;
    }

    private String nodeName(Node n) {
        return (cl() + ":" + n.id).toUpperCase();
    }

    static CIMProperty<?> key(String name, Object value) {
        return new CIMProperty<Object>(name, CIMDataType.STRING_T, value);
    }

    static CIMObjectPath path(String cls, Object... kv) {
        CIMProperty<?>[] keys = new CIMProperty<?>[kv.length / 2];
        for (int i = 0; i < keys.length; i++) {
            Object v = kv[2 * i + 1];
            keys[i] = v instanceof CIMObjectPath
                    ? new CIMProperty<Object>((String) kv[2 * i], new CIMDataType(((CIMObjectPath) v).getObjectName()), v)
                    : key((String) kv[2 * i], v);
        }
        return new CIMObjectPath(cls, NAMESPACE, keys);
    }

    private CIMObjectPath clusterPath() {
        return path(P + "Cluster", "CreationClassName", P + "Cluster", "Name", cl());
    }

    private CIMObjectPath ioGroupPath(IOGroup g) {
        return path(P + "IOGroup", "CreationClassName", P + "IOGroup", "Name", ioGroupName(g.id));
    }

    private CIMObjectPath nodePath(Node n) {
        return path(P + "Node", "CreationClassName", P + "Node", "Name", nodeName(n));
    }

    private CIMObjectPath poolPath(Pool p) {
        return path(P + "ConcreteStoragePool", "InstanceID", cl() + ":" + p.id);
    }

    private CIMObjectPath mdiskPath(Mdisk d) {
        return path(P + "BackendVolume", "CreationClassName", P + "BackendVolume", "DeviceID", d.id,
                "SystemCreationClassName", P + "Cluster", "SystemName", ioGroupName(m.ioGroups.get(0).id));
    }

    private CIMObjectPath volumePath(Volume v) {
        return path(P + "StorageVolume", "CreationClassName", P + "StorageVolume", "DeviceID", v.id,
                "SystemCreationClassName", P + "IOGroup", "SystemName", ioGroupName(v.ioGroup));
    }

    private CIMObjectPath hardwareIdPath(Host h) {
        return path(P + "StorageHardwareID", "InstanceID", "InspurMCS:" + cl() + "-" + h.id);
    }

    private CIMObjectPath servicePath(String cls) {
        return path(P + cls, "CreationClassName", P + cls, "Name", cl(), "SystemCreationClassName", P + "Cluster",
                "SystemName", cl());
    }

    private CIMObjectPath mapPath(LcMap l) {
        return path(P + "LocalStorageSynchronized", "SystemElement", volumePath(volume(l.source)), "SyncedElement",
                volumePath(volume(l.target)));
    }

    private CIMObjectPath iscsiEndpointPath(Node n) {
        return path(P + "iSCSIProtocolEndpoint", "CreationClassName", P + "iSCSIProtocolEndpoint", "Name", n.iscsiName,
                "SystemCreationClassName", P + "IOGroup", "SystemName", ioGroupName(n.ioGroup));
    }

    // ---- property helpers ----
    static CIMProperty<?> s(String name, String v) {
        return new CIMProperty<>(name, CIMDataType.STRING_T, v);
    }

    static CIMProperty<?> sa(String name, List<String> v) {
        return new CIMProperty<>(name, CIMDataType.STRING_ARRAY_T, v.toArray(new String[0]));
    }

    static CIMProperty<?> u16(String name, int v) {
        return new CIMProperty<>(name, CIMDataType.UINT16_T, new UnsignedInteger16(v));
    }

    static CIMProperty<?> u16a(String name, int... v) {
        UnsignedInteger16[] a = new UnsignedInteger16[v.length];
        for (int i = 0; i < v.length; i++) a[i] = new UnsignedInteger16(v[i]);
        return new CIMProperty<>(name, CIMDataType.UINT16_ARRAY_T, a);
    }

    static CIMProperty<?> u32(String name, long v) {
        return new CIMProperty<>(name, CIMDataType.UINT32_T, new UnsignedInteger32(v));
    }

    static CIMProperty<?> u64(String name, long v) {
        return new CIMProperty<>(name, CIMDataType.UINT64_T, new UnsignedInteger64(BigInteger.valueOf(v)));
    }

    static CIMProperty<?> b(String name, Boolean v) {
        return new CIMProperty<>(name, CIMDataType.BOOLEAN_T, v);
    }

    static CIMProperty<?> ref(String name, CIMObjectPath v) {
        return new CIMProperty<>(name, new CIMDataType(v.getObjectName()), v);
    }

    static CIMInstance inst(CIMObjectPath path, CIMProperty<?>... props) {
        return new CIMInstance(path, props);
    }

    private static int status(int nativeStatus) {
        return nativeStatus == 1 ? 2 : nativeStatus == 2 ? 3 : 6;
    }

    // ---- classes (cimom-surface.md §3) ----
    private static final String[] CLASSES = { "ObjectManager", "Cluster", "Chassis", "IOGroup", "Node",
            "NodeComponentOfIOGroup", "IOGroupComponentOfCluster", "IPProtocolEndpoint", "iSCSIProtocolEndpoint",
            "HostediSCSIProtocolEndpoint", "FCPort", "ConcreteStoragePool", "StoragePoolSetting",
            "StoragePoolComponent", "BackendVolume", "VolumeBasedOn", "MirrorExtentBasedOn", "StorageVolume",
            "StorageHardwareID", "HardwareIdStorageVolumeView", "MaskingMappingView",
            "ControllerConfigurationService", "StorageConfigurationService", "LocalStorageSynchronized" };

    /** The modelled class of that name with its exact spelling, or null. */
    private static String modelled(String cls) {
        if (cls.equalsIgnoreCase("CIM_ObjectManager")) return P + "ObjectManager";
        for (String c : CLASSES) if ((P + c).equalsIgnoreCase(cls)) return P + c;
        return null;
    }

    public synchronized List<CIMInstance> enumerate(String cls) throws WBEMException {
        String c = modelled(cls);
        if (c == null) throw new WBEMException(WBEMException.CIM_ERR_INVALID_CLASS, "unknown class " + cls);
        if (c.equals(P + "LocalStorageSynchronized")) {
            for (LcMap l : new ArrayList<>(m.maps)) advance(l);
        }
        return build(c.substring(P.length()));
    }

    public synchronized CIMInstance getInstance(CIMObjectPath path) throws WBEMException {
        if (path == null || path.getKeys().length == 0) {
            throw new WBEMException(WBEMException.CIM_ERR_INVALID_PARAMETER, "no object path keys given");
        }
        String c = modelled(path.getObjectName());
        if (c != null) {
            if (c.equals(P + "LocalStorageSynchronized")) {
                LcMap l = findMap(path);
                if (l != null) advance(l);
            }
            for (CIMInstance i : build(c.substring(P.length()))) {
                if (i.getObjectPath().equals(path)) return i;
            }
        }
        throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND, "no instance " + path);
    }

    private List<CIMInstance> build(String c) {
        List<CIMInstance> r = new ArrayList<>();
        String firstIoGroup = ioGroupName(m.ioGroups.get(0).id);
        switch (c) {
        case "ObjectManager":
            r.add(inst(path(P + "ObjectManager", "CreationClassName", P + "ObjectManager", "Name", cl()),
                    s("ElementName", m.objectManager.elementName), s("Version", m.objectManager.version),
                    s("Description", m.objectManager.description)));
            break;
        case "Cluster":
            r.add(inst(clusterPath(), s("Name", cl()), s("ElementName", m.cluster.name),
                    s("CodeLevel", m.cluster.codeLevel)));
            break;
        case "Chassis":
            r.add(inst(path(P + "Chassis", "CreationClassName", P + "Chassis", "Tag", cl()),
                    s("Model", m.cluster.model), s("Version", m.cluster.chassisVersion)));
            break;
        case "IOGroup":
            for (IOGroup g : m.ioGroups) {
                int nodes = 0;
                for (Node n : m.nodes) if (n.ioGroup.equals(g.id)) nodes++;
                r.add(inst(ioGroupPath(g), s("Name", ioGroupName(g.id)), u16("NumberOfNodes", nodes),
                        u16a("OperationalStatus", 2)));
            }
            break;
        case "Node":
            for (Node n : m.nodes) {
                r.add(inst(nodePath(n), s("Name", nodeName(n)), s("ElementName", n.name), s("iSCSIName", n.iscsiName),
                        s("Caption", n.name), s("FailoverISCSIName", ""), u16a("OperationalStatus", 2)));
            }
            break;
        case "NodeComponentOfIOGroup":
            for (Node n : m.nodes) {
                for (IOGroup g : m.ioGroups) {
                    if (g.id.equals(n.ioGroup)) {
                        r.add(inst(path(P + c, "GroupComponent", ioGroupPath(g), "PartComponent", nodePath(n)),
                                ref("GroupComponent", ioGroupPath(g)), ref("PartComponent", nodePath(n))));
                    }
                }
            }
            break;
        case "IOGroupComponentOfCluster":
            for (IOGroup g : m.ioGroups) {
                r.add(inst(path(P + c, "GroupComponent", clusterPath(), "PartComponent", ioGroupPath(g)),
                        ref("GroupComponent", clusterPath()), ref("PartComponent", ioGroupPath(g))));
            }
            break;
        case "IPProtocolEndpoint":
            for (Node n : m.nodes) {
                String name = nodeName(n) + ":IP1";
                r.add(inst(path(P + c, "CreationClassName", P + c, "Name", name, "SystemCreationClassName", P + "Node",
                        "SystemName", nodeName(n)), s("Name", name), s("SystemName", nodeName(n)),
                        s("SystemCreationClassName", P + "Node"), s("ElementName", n.name),
                        s("IPv4Address", n.ipv4), s("IPv4SubnetMask", "255.255.255.0"),
                        s("IPv4GatewayAddress", ""), s("IPv6Address", ""), s("IPv6GatewayAddress", ""),
                        s("IPv6Prefix", ""), s("MAC", ""), s("State", "configured")));
            }
            break;
        case "iSCSIProtocolEndpoint":
            for (Node n : m.nodes) {
                r.add(inst(iscsiEndpointPath(n), s("Name", n.iscsiName), s("Identifier", n.iscsiName),
                        s("SystemName", ioGroupName(n.ioGroup)), s("SystemCreationClassName", P + "IOGroup")));
            }
            break;
        case "HostediSCSIProtocolEndpoint":
            for (Node n : m.nodes) {
                r.add(inst(path(P + c, "Antecedent", nodePath(n), "Dependent", iscsiEndpointPath(n)),
                        ref("Antecedent", nodePath(n)), ref("Dependent", iscsiEndpointPath(n))));
            }
            break;
        case "FCPort":
            for (Node n : m.nodes) {
                r.add(inst(path(P + c, "CreationClassName", P + c, "DeviceID", n.fcPort, "SystemCreationClassName",
                        P + "Node", "SystemName", nodeName(n)), s("SystemName", nodeName(n)),
                        s("DeviceID", n.fcPort), s("PermanentAddress", n.fcPort), u16("EnabledState", 2),
                        u16a("OperationalStatus", 2)));
            }
            break;
        case "ConcreteStoragePool":
            for (Pool p : m.pools) {
                long total = 0, free = 0;
                for (Mdisk d : mdisksOf(p.id)) {
                    total += d.capacity;
                    free += freeExtents(d) * extentBytes(p);
                }
                r.add(inst(poolPath(p), s("InstanceID", cl() + ":" + p.id), s("PoolID", p.id),
                        s("ElementName", p.name), u16("ExtentSize", p.extentSize), u16("NativeStatus", p.nativeStatus),
                        u64("RemainingManagedSpace", free), u64("TotalManagedSpace", total),
                        u16a("OperationalStatus", status(p.nativeStatus)), b("Primordial", false)));
            }
            break;
        case "StoragePoolSetting":
            r.add(inst(path(P + c, "InstanceID", "InspurMCS:" + cl()), s("InstanceID", "InspurMCS:" + cl()),
                    u16("ChangeableType", 0), u16("DataRedundancyGoal", 1), u16("DataRedundancyMax", 2),
                    u16("DataRedundancyMin", 1), u16("DeltaReservationGoal", 0), u16("DeltaReservationMax", 0),
                    u16("DeltaReservationMin", 0), u16("IntendedUsage", 0), b("NoSinglePointOfFailure", false),
                    u16("PackageRedundancyGoal", 0), u16("PackageRedundancyMax", 0), u16("PackageRedundancyMin", 0),
                    b("PersistentReplica", true)));
            break;
        case "StoragePoolComponent":
            for (Mdisk d : m.mdisks) {
                CIMObjectPath pp = poolPath(pool(d.pool));
                r.add(inst(path(P + c, "GroupComponent", pp, "PartComponent", mdiskPath(d)),
                        ref("GroupComponent", pp), ref("PartComponent", mdiskPath(d))));
            }
            break;
        case "BackendVolume":
            for (Mdisk d : m.mdisks) {
                r.add(inst(mdiskPath(d), s("DeviceID", d.id), s("SystemName", firstIoGroup),
                        s("ElementName", d.name), s("UniqueID", cl() + "-MDISK-" + d.id), u64("Capacity", d.capacity),
                        u16("NativeStatus", d.nativeStatus), u64("NumberOfBlocks", d.capacity / 512),
                        u64("ConsumableBlocks", d.capacity / 512), u64("BlockSize", 512),
                        u16a("OperationalStatus", status(d.nativeStatus))));
            }
            break;
        case "VolumeBasedOn":
        case "MirrorExtentBasedOn":
            if (c.equals("MirrorExtentBasedOn") != "2076".equals(m.cluster.model)) break;
            for (Volume v : m.volumes) {
                for (Map.Entry<String, Long> e : v.extents.entrySet()) {
                    Mdisk d = null;
                    for (Mdisk x : m.mdisks) if (x.id.equals(e.getKey())) d = x;
                    CIMObjectPath dep = c.equals("VolumeBasedOn") ? volumePath(v)
                            : path(P + "MirrorExtent", "StorageVolumeID", v.id);
                    r.add(inst(path(P + c, "Antecedent", mdiskPath(d), "Dependent", dep), ref("Antecedent", mdiskPath(d)),
                            ref("Dependent", dep), u64("ExtentCount", e.getValue())));
                }
            }
            break;
        case "StorageVolume":
            for (Volume v : m.volumes) {
                Pool p = pool(v.pool);
                LcMap lc = null;
                for (LcMap l : m.maps) if (lc == null && (l.source.equals(v.id) || l.target.equals(v.id))) lc = l;
                r.add(inst(volumePath(v), s("Name", v.uid), s("UniqueID", v.uid), s("DeviceID", v.id),
                        s("ElementName", v.name), s("SystemName", ioGroupName(v.ioGroup)), s("Cluster", cl()),
                        s("GroupID", v.ioGroup), s("PoolID", p.id), s("PoolName", p.name),
                        u64("ConsumableBlocks", v.capacity), u64("NumberOfBlocks", v.capacity / 512),
                        u64("BlockSize", 512), u16("NativeStatus", v.nativeStatus),
                        u16a("OperationalStatus", status(v.nativeStatus)), b("IsSpaceEfficient", false),
                        u16("DataRedundancy", 1), s("OtherIdentifyingInfo", v.uid), s("Type", "striped"),
                        s("LCID", lc == null ? null : lc.id), s("LCName", lc == null ? null : lc.name)));
            }
            break;
        case "StorageHardwareID":
            for (Host h : m.hosts) {
                r.add(inst(hardwareIdPath(h), s("InstanceID", "InspurMCS:" + cl() + "-" + h.id),
                        s("StorageID", cl() + ":" + h.id), s("ElementName", h.name), sa("PortWWN", h.wwpns),
                        sa("iSCSIName", h.iscsiNames), sa("State", List.of("online")),
                        u16("NumberOfPorts", h.wwpns.size() + h.iscsiNames.size())));
            }
            break;
        case "HardwareIdStorageVolumeView":
            for (Mapping x : m.mappings) {
                Volume v = volume(x.volume);
                Host h = host(x.host);
                List<String> ports = h.wwpns.isEmpty() ? h.iscsiNames : h.wwpns;
                r.add(inst(path(P + c, "VolumeOID", v.id, "HostOID", h.id, "SystemName", ioGroupName(v.ioGroup)),
                        s("VolumeUniqueID", v.uid), s("VolumeOID", v.id), s("VolumeName", v.name),
                        s("SystemName", ioGroupName(v.ioGroup)), s("HostOID", h.id), s("HostName", h.name),
                        s("VolumeWWPN", String.join(";", ports))));
            }
            break;
        case "MaskingMappingView":
            for (Mapping x : m.mappings) {
                CIMObjectPath hp = hardwareIdPath(host(x.host)), vp = volumePath(volume(x.volume));
                r.add(inst(path(P + c, "StorageHardwareID", hp, "LogicalDevice", vp), ref("StorageHardwareID", hp),
                        ref("LogicalDevice", vp), s("PCFUDeviceNumber", Integer.toString(x.lun))));
            }
            break;
        case "ControllerConfigurationService":
        case "StorageConfigurationService":
            r.add(inst(servicePath(c), s("Name", cl())));
            break;
        case "LocalStorageSynchronized":
            for (LcMap l : m.maps) {
                r.add(inst(mapPath(l), ref("SystemElement", volumePath(volume(l.source))),
                        ref("SyncedElement", volumePath(volume(l.target))), s("ElementName", l.name), s("Name", l.id),
                        u16("SyncState", l.state), u16("CopyType", 4), u16("CopyRate", l.copyRate),
                        u16("CleanRate", l.cleanRate), u32("Progress", l.progress),
                        u16("CleanProgress", l.cleanProgress), b("Incremental", l.incremental),
                        s("StartTime", l.startTime)));
            }
            break;
        default:
            break;
        }
        return r;
    }

    // ---- local copy maps (cimom-surface.md §5) ----
    private static boolean active(int state) {
        return state == 3 || state == 4 || state == 5 || state == 7 || state == 8 || state == 10;
    }

    /** A copying map advances by its copy rate each time it is read, and completes at 100. */
    private void advance(LcMap l) {
        // Copy progress here grows by the map's copy rate each time the map is read, through an
        // enumerate or a getInstance call, and not with elapsed time as on a real storage system,
        // where background copying runs on its own whether or not anyone reads the map. So a map
        // read often enough completes at once: at rate 50, two reads take it from 0 to 100.
        if ((l.state == 5 || l.state == 10) && l.copyRate > 0) {
            l.progress = Math.min(100, l.progress + l.copyRate);
            if (l.progress == 100) {
                if (l.autoDelete) {
                    m.maps.remove(l);
                } else {
                    l.state = 11;
                }
            }
        }
    }

    private LcMap findMap(CIMObjectPath p) {
        for (LcMap l : m.maps) if (mapPath(l).equals(p)) return l;
        return null;
    }

    private Volume findVolume(Object p) {
        for (Volume v : m.volumes) if (volumePath(v).equals(p)) return v;
        return null;
    }

    /** Maps that start at the given map's target, in creation order. */
    private List<LcMap> dependents(LcMap l) {
        List<LcMap> r = new ArrayList<>();
        for (LcMap d : m.maps) if (d.source.equals(l.target) && d != l) r.add(d);
        return r;
    }

    private String nextMapId() {
        int max = -1;
        for (LcMap l : m.maps) max = Math.max(max, Integer.parseInt(l.id));
        while (true) {
            String id = Integer.toString(++max);
            boolean used = false;
            for (LcMap l : m.maps) used |= l.name.equals("lcmap" + id);
            if (!used) return id;
        }
    }

    // ---- methods (cimom-surface.md §4) ----
    private static Object arg(CIMArgument<?>[] in, String name) {
        if (in != null) {
            for (CIMArgument<?> a : in) {
                if (a != null && a.getName() != null && a.getName().equalsIgnoreCase(name)) return a.getValue();
            }
        }
        return null;
    }

    private static int num(Object v, int dflt) {
        return v == null ? dflt : ((Number) v).intValue();
    }

    private static void out(CIMArgument<?>[] out, CIMArgument<?> value) {
        if (out != null && out.length > 0) out[0] = value;
    }

    private static UnsignedInteger32 rc(int code) {
        return new UnsignedInteger32(code);
    }

    public synchronized Object invoke(CIMObjectPath target, String method, CIMArgument<?>[] in, CIMArgument<?>[] out)
            throws WBEMException {
        if (target == null || method == null) {
            throw new WBEMException(WBEMException.CIM_ERR_INVALID_PARAMETER, "no target or method");
        }
        String cls = target.getObjectName();
        if ((P + "ControllerConfigurationService").equalsIgnoreCase(cls)) {
            if (method.equalsIgnoreCase("exposePaths")) return paths(in, true);
            if (method.equalsIgnoreCase("hidePaths")) return paths(in, false);
        } else if ((P + "StorageConfigurationService").equalsIgnoreCase(cls)) {
            if (method.equalsIgnoreCase("CreateOrModifyElementFromStoragePool")) return createOrModify(in, out);
            if (method.equalsIgnoreCase("ReturnToStoragePool")) return returnToPool(in);
            if (method.equalsIgnoreCase("AttachReplicas")) return attachReplicas(in);
            if (method.equalsIgnoreCase("ModifySynchronization")) return modifySynchronization(in);
            if (method.equalsIgnoreCase("GetDependentMappingNames")) {
                LcMap l = mapArg(arg(in, "Mapping"));
                List<String> names = new ArrayList<>();
                for (LcMap d : dependents(l)) names.add(d.name);
                out(out, new CIMArgument<>("Dependentnames", CIMDataType.STRING_ARRAY_T, names.toArray(new String[0])));
                return rc(0);
            }
            if (method.equalsIgnoreCase("ListRemoveVDiskDependentMaps")) {
                Volume v = volume(String.valueOf(arg(in, "ID")));
                if (v == null) return rc(4);
                List<String> names = new ArrayList<>();
                for (LcMap d : m.maps) if (d.source.equals(v.id)) names.add(d.name);
                out(out, new CIMArgument<>("LCName", CIMDataType.STRING_ARRAY_T, names.toArray(new String[0])));
                return rc(0);
            }
        } else if ((P + "LocalStorageSynchronized").equalsIgnoreCase(cls)) {
            boolean known = method.equalsIgnoreCase("SetCopyRate") || method.equalsIgnoreCase("SetCleanRate")
                    || method.equalsIgnoreCase("SetAutoDelete");
            if (known) {
                LcMap l = mapArg(target);
                if (method.equalsIgnoreCase("SetCopyRate")) l.copyRate = num(arg(in, "copyRate"), l.copyRate);
                if (method.equalsIgnoreCase("SetCleanRate")) l.cleanRate = num(arg(in, "cleanRate"), l.cleanRate);
                if (method.equalsIgnoreCase("SetAutoDelete")) l.autoDelete = Boolean.TRUE.equals(arg(in, "enableAutoDelete"));
                return rc(0);
            }
        }
        throw new WBEMException(WBEMException.CIM_ERR_METHOD_NOT_FOUND, "no method " + method + " on " + cls);
    }

    private LcMap mapArg(Object p) throws WBEMException {
        LcMap l = p instanceof CIMObjectPath ? findMap((CIMObjectPath) p) : null;
        if (l == null) throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND, "no local copy map " + p);
        return l;
    }

    private Volume volumeArg(Object p) throws WBEMException {
        Volume v = findVolume(p);
        if (v == null) throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND, "no volume " + p);
        return v;
    }

    /** exposePaths (map) and hidePaths (unmap) every pair of the given volumes and hosts. */
    private UnsignedInteger32 paths(CIMArgument<?>[] in, boolean expose) {
        Object names = arg(in, "LUNames"), ports = arg(in, "InitiatorPortIDs");
        if (!(names instanceof String[]) || !(ports instanceof String[])) return rc(5);
        List<Volume> vols = new ArrayList<>();
        for (String n : (String[]) names) {
            Volume found = null;
            for (Volume v : m.volumes) if (v.uid.equalsIgnoreCase(n)) found = v;
            if (found == null) return rc(4);
            vols.add(found);
        }
        List<Host> hosts = new ArrayList<>();
        for (String id : (String[]) ports) {
            Host found = null;
            for (Host h : m.hosts) if ((cl() + ":" + h.id).equalsIgnoreCase(id)) found = h;
            if (found == null) return rc(4);
            hosts.add(found);
        }
        int code = 0;
        for (Volume v : vols) {
            for (Host h : hosts) {
                Mapping existing = null;
                for (Mapping x : m.mappings) if (x.volume.equals(v.id) && x.host.equals(h.id)) existing = x;
                if (expose && existing == null) {
                    Mapping x = new Mapping();
                    x.volume = v.id;
                    x.host = h.id;
                    x.lun = 0;
                    for (Mapping o : m.mappings) if (o.host.equals(h.id)) x.lun = Math.max(x.lun, o.lun + 1);
                    m.mappings.add(x);
                } else if (!expose && existing != null) {
                    m.mappings.remove(existing);
                } else {
                    code = expose ? ALREADY_ASSIGNED : ALREADY_UNASSIGNED;
                }
            }
        }
        return rc(code);
    }

    private UnsignedInteger32 createOrModify(CIMArgument<?>[] in, CIMArgument<?>[] out) throws WBEMException {
        Object size = arg(in, "Size");
        if (!(size instanceof Number) || new BigInteger(size.toString()).signum() <= 0
                || new BigInteger(size.toString()).mod(BigInteger.valueOf(512)).signum() != 0) {
            return rc(5);
        }
        long bytes = ((Number) size).longValue();
        Object element = arg(in, "TheElement");
        if (element != null) {
            Volume v = volumeArg(element);
            Pool p = pool(v.pool);
            long have = 0;
            for (long n : v.extents.values()) have += n;
            long want = extentsFor(bytes, p);
            if (want > have && !allocate(v, want - have, mdisksOf(v.pool))) return rc(4);
            if (want < have) release(v, have - want);
            v.capacity = bytes;
            return rc(0);
        }
        Object poolRef = arg(in, "InPool");
        Pool p = null;
        for (Pool x : m.pools) if (poolPath(x).equals(poolRef)) p = x;
        if (p == null) throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND, "no pool " + poolRef);
        List<Mdisk> on = mdisksOf(p.id);
        Object backend = arg(in, "BackendVolumes");
        if (backend instanceof Object[] && ((Object[]) backend).length > 0) {
            on = new ArrayList<>();
            for (Object o : (Object[]) backend) {
                Mdisk found = null;
                for (Mdisk d : mdisksOf(p.id)) if (mdiskPath(d).equals(o)) found = d;
                if (found == null) throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND, "no mdisk " + o);
                on.add(found);
            }
        }
        IOGroup group = null;
        Object groupRef = arg(in, "IOGroup");
        for (IOGroup g : m.ioGroups) {
            boolean hasNodes = false;
            for (Node n : m.nodes) hasNodes |= n.ioGroup.equals(g.id);
            boolean keyless = !(groupRef instanceof CIMObjectPath) || ((CIMObjectPath) groupRef).getKeys().length == 0;
            if (group == null && (keyless ? hasNodes : ioGroupPath(g).equals(groupRef))) group = g;
        }
        if (group == null) throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND, "no IO group " + groupRef);
        Volume v = new Volume();
        int max = -1;
        for (Volume x : m.volumes) max = Math.max(max, Integer.parseInt(x.id));
        v.id = Integer.toString(max + 1);
        v.uid = newUid(max + 1);
        Object name = arg(in, "ElementName");
        v.name = name == null ? "vdisk" + v.id : name.toString();
        v.pool = p.id;
        v.ioGroup = group.id;
        v.capacity = bytes;
        v.nativeStatus = 1;
        if (!allocate(v, extentsFor(bytes, p), on)) return rc(4);
        m.volumes.add(v);
        out(out, new CIMArgument<>("TheElement", new CIMDataType(P + "StorageVolume"), volumePath(v)));
        return rc(0);
    }

    private String newUid(int seed) {
        String prefix = m.volumes.get(0).uid.substring(0, 27);
        for (int n = seed;; n++) {
            String uid = prefix + String.format("%05X", 0x10000 + n);
            boolean used = false;
            for (Volume x : m.volumes) used |= x.uid.equalsIgnoreCase(uid);
            if (!used) return uid;
        }
    }

    private UnsignedInteger32 returnToPool(CIMArgument<?>[] in) throws WBEMException {
        Volume v = volumeArg(arg(in, "TheElement"));
        boolean force = Boolean.TRUE.equals(arg(in, "Force"));
        List<LcMap> maps = new ArrayList<>();
        for (LcMap l : m.maps) if (l.source.equals(v.id) || l.target.equals(v.id)) maps.add(l);
        if (!maps.isEmpty() && !force) return rc(4);
        m.maps.removeAll(maps);
        m.mappings.removeIf(x -> x.volume.equals(v.id));
        m.volumes.remove(v);
        return rc(0);
    }

    private UnsignedInteger32 attachReplicas(CIMArgument<?>[] in) {
        Object src = arg(in, "SourceElements"), tgt = arg(in, "TargetElements");
        if (!(src instanceof Object[]) || !(tgt instanceof Object[])
                || ((Object[]) src).length != ((Object[]) tgt).length) {
            return rc(4);
        }
        Object[] s = (Object[]) src, t = (Object[]) tgt;
        List<String> targets = new ArrayList<>();
        for (LcMap l : m.maps) targets.add(l.target);
        for (int i = 0; i < s.length; i++) {
            Volume a = findVolume(s[i]), b = findVolume(t[i]);
            if (a == null || b == null || a == b || a.capacity != b.capacity || targets.contains(b.id)) return rc(4);
            targets.add(b.id);
        }
        for (int i = 0; i < s.length; i++) {
            LcMap l = new LcMap();
            l.id = nextMapId();
            l.name = "lcmap" + l.id;
            l.source = findVolume(s[i]).id;
            l.target = findVolume(t[i]).id;
            l.state = 2;
            l.copyRate = num(arg(in, "BackgroundCopyRate"), 50);
            l.cleanRate = num(arg(in, "CleanRate"), 50);
            l.incremental = Boolean.TRUE.equals(arg(in, "Incremental"));
            m.maps.add(l);
        }
        return rc(0);
    }

    private UnsignedInteger32 modifySynchronization(CIMArgument<?>[] in) throws WBEMException {
        LcMap l = mapArg(arg(in, "Synchronization"));
        int op = num(arg(in, "Operation"), -1);
        boolean restore = Boolean.TRUE.equals(arg(in, "Restore"));
        boolean force = Boolean.TRUE.equals(arg(in, "Force"));
        boolean stopDependents = num(arg(in, "StopDependentMaps"), 0) != 0;
        int st = l.state;
        switch (op) {
        case 6:
            if (st != 2 && st != 4 && st != 9 && st != 11) return rc(4);
            if (stopDependents) stop(dependents(l));
            if (!restore) {
                for (LcMap o : m.maps) if (o.source.equals(l.target) && active(o.state)) return rc(TARGET_OF_ACTIVE_MAP);
            }
            l.state = 4;
            l.progress = 0;
            return rc(0);
        case 4:
            if (st != 4) return rc(4);
            if (stopDependents) stop(dependents(l));
            l.state = restore ? 10 : 5;
            l.progress = 0;
            l.startTime = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
            return rc(0);
        case 8:
            if (st != 5 && st != 10 && st != 9) return rc(4);
            if (stopDependents) stop(dependents(l));
            l.state = 9;
            return rc(0);
        case 7:
            if (st != 3 && st != 4) return rc(4);
            l.state = 9;
            return rc(0);
        case 2:
            if (!force && st != 2 && st != 6 && st != 9 && st != 11 && st != 12 && st != 13) return rc(4);
            m.maps.remove(l);
            return rc(0);
        default:
            return rc(4);
        }
    }

    private static void stop(List<LcMap> maps) {
        for (LcMap d : maps) d.state = 9;
    }

    /** Test hook: forget the model so the next use reloads the seed. */
    public static synchronized void reset() {
        instance = null;
    }
}
