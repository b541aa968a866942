/*
 * Runs SLPLocator in a child JVM inside a fresh temporary folder, then checks that the file it
 * writes lists the https and then the http WBEM service URL of 127.0.0.1.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

class SLPLocatorTest {

    @Test
    void writesTheWbemServicesOfTheDefaultScope() throws Exception {
        File dir = Files.createTempDirectory("slp").toFile();
        ChildJvm.runIn(dir, SLPLocator.class);
        File out = new File(dir, SLPLocator.FILE_NAME);
        assertEquals(Arrays.asList("service:wbem:https://127.0.0.1:5989", "service:wbem:http://127.0.0.1:5988"),
                Files.readAllLines(out.toPath()));
    }
}
