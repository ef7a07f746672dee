/*
 * Runs LicenseCheck.check against a licence server started as a separate java process from
 * stubs/LicenseServer.java, and checks that its refusal leaves the check unlicensed with a private
 * status byte of 5. startServer passes port 0 and reads the real port from the server's first
 * output line. The test points the three app properties at that port through
 * MidletHarness.setAppProperty, and stopServer ends the process and drops those overrides.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** LicenseCheck.check() in MicroEmulator against the stand-in licence server (stubs/LicenseServer.java). */
public class LicenseCheckTest {
    private static Process server;
    private static int port;

    @BeforeClass
    public static void startServer() throws Exception {
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        // Standard error is merged, so the first line read may come from either stream.
        server = new ProcessBuilder(java, "stubs/LicenseServer.java", "0").redirectErrorStream(true).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(server.getInputStream()));
        String line = out.readLine();
        // The port is the text after the last colon: a line ending ":41234" gives 41234.
        port = Integer.parseInt(line.substring(line.lastIndexOf(':') + 1));
    }

    @AfterClass
    public static void stopServer() {
        server.destroy();
        for (String name : new String[] {"sony.motricity.url", "CarrierDeviceId", "sony.motricity.instanceIdentifier"}) {
            // A null value removes the override, so later tests read the JAD's values again.
            MidletHarness.setAppProperty(name, null);
        }
    }

    @Test
    public void theServersRefusalIsItsStatusAndNoLicence() throws Exception {
        MidletHarness.setAppProperty("sony.motricity.url", "http://127.0.0.1:" + port + "/");
        MidletHarness.setAppProperty("CarrierDeviceId", "owner 1");
        MidletHarness.setAppProperty("sony.motricity.instanceIdentifier", "instance-1");
        LicenseCheck check = new LicenseCheck(MidletHarness.midlet());
        check.check();
        assertFalse(check.isLicensed());
        // The field is private and get returns a boxed Byte, so the expected 5 is cast to byte for
        // equals to match.
        Field status = LicenseCheck.class.getDeclaredField("status");
        status.setAccessible(true);
        // 5: FAILURE:EXPIRED
        assertEquals((byte) 5, status.get(check));
    }
}
