import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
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
        server = new ProcessBuilder(java, "stubs/LicenseServer.java", "0").redirectErrorStream(true).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(server.getInputStream()));
        String line = out.readLine();
        port = Integer.parseInt(line.substring(line.lastIndexOf(':') + 1));
    }

    @AfterClass
    public static void stopServer() {
        server.destroy();
        for (String name : new String[] {"sony.motricity.url", "CarrierDeviceId", "sony.motricity.instanceIdentifier"}) {
            MidletHarness.setAppProperty(name, null);
        }
    }

    private static LicenseCheck check(int toPort, String owner, String instance) throws Exception {
        MidletHarness.setAppProperty("sony.motricity.url", "http://127.0.0.1:" + toPort + "/");
        MidletHarness.setAppProperty("CarrierDeviceId", owner);
        MidletHarness.setAppProperty("sony.motricity.instanceIdentifier", instance);
        LicenseCheck check = new LicenseCheck(MidletHarness.midlet());
        check.check();
        return check;
    }

    @Test
    public void bothIdentifiersGivenIsExpired() throws Exception {
        LicenseCheck check = check(port, "owner 1", "instance-1");
        assertFalse(check.isLicensed());
        assertTrue(check.getResponse(), check.getResponse().startsWith("FAILURE:EXPIRED:"));
    }

    @Test
    public void missingOwnerIsRefused() throws Exception {
        LicenseCheck check = check(port, null, "instance-1");
        assertFalse(check.isLicensed());
        assertTrue(check.getResponse(), check.getResponse().startsWith("FAILURE:NO_OWNERIDENTIFIER:"));
    }

    @Test
    public void unreachableServerIsConnectionError() throws Exception {
        ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        int closed = socket.getLocalPort();
        socket.close();
        LicenseCheck check = check(closed, "owner-1", "instance-1");
        assertFalse(check.isLicensed());
        assertEquals("", check.getResponse());
        Field status = LicenseCheck.class.getDeclaredField("status");
        status.setAccessible(true);
        assertEquals((byte) 3, status.get(check));
    }
}
