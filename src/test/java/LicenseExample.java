import javax.microedition.midlet.MIDlet;

/**
 * Runs LicenseCheck once in MicroEmulator (headless) and prints its answer. The app properties it reads come from
 * Java system properties (a JAD cannot hold dotted names), e.g.
 * -Dsony.motricity.url=http://127.0.0.1:8081/ -DCarrierDeviceId=owner -Dsony.motricity.instanceIdentifier=inst
 */
public class LicenseExample {
    public static void main(String[] args) throws Exception {
        for (String name : new String[] {"sony.motricity.url", "CarrierDeviceId", "sony.motricity.instanceIdentifier"}) {
            MidletHarness.setAppProperty(name, System.getProperty(name));
        }
        MIDlet midlet = MidletHarness.midlet();
        LicenseCheck check = new LicenseCheck(midlet);
        check.check();
        System.out.println("isLicensed: " + check.isLicensed());
        System.out.println("getResponse: " + check.getResponse());
        System.exit(0);
    }
}
