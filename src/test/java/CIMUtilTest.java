/*
 * Checks CIMUtil's readers of CIM instances against the CIM server on localhost and against
 * instances built by hand. One test reads a volume through both getMCSVol61 forms and rebuilds its
 * object path. One feeds a UINT32 above the signed int range through every long and BigInteger
 * reader of CIMUtil and MCSPegService, and one checks how MCSVol61 orders in a TreeSet.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigInteger;
import java.util.TreeSet;

import javax.cim.CIMDataType;
import javax.cim.CIMProperty;
import javax.cim.UnsignedInteger32;

import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.security.auth.Subject;
import javax.wbem.CloseableIterator;
import javax.wbem.client.WBEMClient;
import javax.wbem.client.WBEMClientFactory;

import org.junit.jupiter.api.Test;

class CIMUtilTest {

    @Test
    void readsAVolumeRecordAndItsNames() throws Exception {
        // Runs before the client connects, so the enumeration starts from the StorageModel's reset
        // data.
        cimom.StorageModel.reset();
        WBEMClient client = WBEMClientFactory.getClient("CIM-XML");
        client.initialize(new CIMObjectPath("https", "localhost", "5989", "root/inspur", null, null), new Subject(),
                null);
        CloseableIterator<CIMInstance> it = client.enumerateInstances(
                new CIMObjectPath("InspurMCS_StorageVolume", "root/inspur"), false, false, false, null);
        // Only the first enumerated volume is read, and the asserts expect it to be prod_a.
        CIMInstance volume = it.next();

        MCSVol61 plain = CIMUtil.getMCSVol61(volume);
        assertEquals("60050768018B800E3800000000000EEB", plain.name);
        assertEquals("0", plain.id);
        assertEquals("CL1:0", plain.system);
        assertEquals("prod_a", plain.friendlyName);

        MCSVol61 clustered = CIMUtil.getMCSVol61(volume, true, true);
        assertEquals("60050768018B800E3800000000000EEB", clustered.name);
        assertEquals("CL1:0", clustered.system);
        assertEquals("CL1", CIMUtil.getSystemName(volume, true));
        // The two forms differ by a factor of 512: 2097152 × 512 = 1073741824.
        assertEquals("2097152", CIMUtil.getNumberOfBlocks(volume, true));
        assertEquals("1073741824", CIMUtil.getNumberOfBlocks(volume, false));

        CIMObjectPath built = CIMUtil.getStorageVolumeCOP(volume, true, false);
        // The path built from the instance's properties must equal the server's own path, and
        // reading the instance back through getInstance shows that the path resolves.
        assertEquals(volume.getObjectPath(), built);
        assertEquals("prod_a", CIMUtil.getStringValue(client.getInstance(built, false, false, null), "ElementName"));
    }

    @Test
    void readsUnsigned32BitValuesAboveTheSignedRange() {
        // 3000000000 exceeds Integer.MAX_VALUE (2147483647), so any reader that passed the value
        // through an int would give a negative number.
        UnsignedInteger32 big = new UnsignedInteger32(3000000000L);
        CIMProperty<UnsignedInteger32> blocks = new CIMProperty<>("NumberOfBlocks", CIMDataType.UINT32_T, big);
        CIMInstance volume = new CIMInstance(new CIMObjectPath("InspurMCS_StorageVolume", "root/inspur"),
                new CIMProperty<?>[] { blocks });
        assertEquals(3000000000L, CIMUtil.getLongValue(volume, "NumberOfBlocks"));
        assertEquals(3000000000L, CIMUtil.getLongValue(blocks));
        assertEquals(3000000000L, CIMUtil.getLongValue((Object) big));
        assertEquals(BigInteger.valueOf(3000000000L), CIMUtil.getBigIntValue(volume, "NumberOfBlocks", 0));
        assertEquals(3000000000L, MCSPegService.getLongValue(volume, "NumberOfBlocks"));
        assertEquals(3000000000L, MCSPegService.getLongValue((Object) big));
        assertEquals(BigInteger.valueOf(3000000000L), MCSPegService.getBigIntValue(volume, "NumberOfBlocks", 0));
    }

    @Test
    void keepsAVolumeWithoutANumberApartInASortedSet() {
        MCSVol61 numbered = new MCSVol61();
        numbered.system = "CL1";
        numbered.volNum = "3";
        MCSVol61 unnumbered = new MCSVol61();
        unnumbered.system = "CL1";
        TreeSet<MCSVol61> volumes = new TreeSet<>();
        volumes.add(numbered);
        volumes.add(unnumbered);
        // A TreeSet compares with compareTo, so a size of 2 shows that the volume with a null
        // volNum does not compare equal to the numbered one of the same system.
        assertEquals(2, volumes.size());
        assertEquals(unnumbered, volumes.first());
    }
}
