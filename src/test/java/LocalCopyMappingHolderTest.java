/*
 * Checks that LocalCopyMappingHolder writes its copy mappings to etc/localcopy-mapping.json beside
 * the classes folder, and that a second holder reads them back and answers auto-delete queries
 * from them.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

class LocalCopyMappingHolderTest {

    @Test
    void mappingsSurviveTheFileAndGiveTheAutoDeleteTargets() throws Exception {
        File classes = new File(LocalCopyMappingHolder.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        File json = new File(classes.getParentFile(), "etc" + File.separator + "localcopy-mapping.json");
        // Deleting the file first makes the first holder start with no mappings.
        json.delete();
        VSSVDSLogger log = new VSSVDSLogger(File.createTempFile("holder", ".log").getPath());

        LocalCopyMappingHolder holder = new LocalCopyMappingHolder(log);
        holder.addLocalCopyMapping("CL1", new String[] { "src1", "src2" }, new String[] { "tgt1", "tgt2" },
                Arrays.asList("TGT2"));
        holder.addLocalCopyMapping("CL2", new String[] { "a" }, new String[] { "b" }, Arrays.asList("b"));
        // The cluster is given as cl1, and its tgt3 appears in the CL1 query below, so cluster
        // names also match regardless of case.
        holder.addLocalCopyMapping("cl1", new String[] { "src1" }, new String[] { "tgt3" }, Arrays.asList("tgt3"));
        holder.logLocalCopyMapping();
        assertTrue(json.isFile(), "the file lands in etc beside the classes folder");
        assertTrue(new String(Files.readAllBytes(json.toPath())).contains("\"auto-delete\":true"));

        LocalCopyMappingHolder reread = new LocalCopyMappingHolder(log);
        assertEquals(Arrays.asList("tgt2", "tgt3"),
                reread.getAutoDeleteVolumes("CL1", new String[] { "src1", "src2", "src1" },
                        new String[] { "tgt1", "tgt2", "tgt3" }));
        assertEquals(Arrays.asList("b"), reread.getAutoDeleteVolumes("CL2", new String[] { "b", "x" }));
        // An unknown cluster gives null rather than an empty list.
        assertNull(reread.getAutoDeleteVolumes("CL9", new String[] { "b" }));

        reread.removeLocalCopyMapping("CL1", new String[] { "src1" }, new String[] { "tgt3" });
        List<String> left = reread.getAutoDeleteVolumes("CL1", new String[] { "tgt2", "tgt3" });
        assertEquals(Arrays.asList("tgt2"), left);
    }
}
