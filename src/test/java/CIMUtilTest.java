import static org.junit.jupiter.api.Assertions.assertEquals;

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
        cimom.StorageModel.reset();
        WBEMClient client = WBEMClientFactory.getClient("CIM-XML");
        client.initialize(new CIMObjectPath("https", "localhost", "5989", "root/inspur", null, null), new Subject(),
                null);
        CloseableIterator<CIMInstance> it = client.enumerateInstances(
                new CIMObjectPath("InspurMCS_StorageVolume", "root/inspur"), false, false, false, null);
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
        assertEquals("2097152", CIMUtil.getNumberOfBlocks(volume, true));
        assertEquals("1073741824", CIMUtil.getNumberOfBlocks(volume, false));

        CIMObjectPath built = CIMUtil.getStorageVolumeCOP(volume, true, false);
        assertEquals(volume.getObjectPath(), built);
        assertEquals("prod_a", CIMUtil.getStringValue(client.getInstance(built, false, false, null), "ElementName"));
    }
}
