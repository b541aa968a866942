/*
 * Checks that Chooser.init returns 0 against the local CIM server and detects the expected
 * provider type there, and that it returns 2 for a host it cannot reach.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;

import org.junit.jupiter.api.Test;

class ChooserTest {

    @Test
    void detectsTheProviderTypeOfTheCimServer() throws Exception {
        Chooser chooser = new Chooser();
        // Each call gets a fresh temporary log file as its last argument.
        assertEquals(0, chooser.init("https://localhost", 5989, "superuser", "pw",
                File.createTempFile("chooser", ".log").getPath()));
        assertEquals("InspurMCS_ObjectManager", chooser.getProviderType());
    }

    @Test
    void reportsAServerItCannotReach() throws Exception {
        // three attempts, 5 s apart
        assertEquals(2, new Chooser().init("https://storage.example", 5989, "superuser", "pw",
                File.createTempFile("chooser", ".log").getPath()));
    }
}
