import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Modifier;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.midlet.MIDlet;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;

/**
 * Test helper: starts MicroEmulator headless (default 176 x 220 device, RMS in memory, app properties from
 * src/main/jad/wheel-game.jad) once per JVM, with this class as the MIDlet, and hands that MIDlet to the tests.
 * Tests build canvases on it and step frames themselves: nothing here runs a frame loop.
 * notifyDestroyed() does not end the JVM (Headless runs without --quit).
 */
public class MidletHarness extends MIDlet {
    private static MIDlet midlet;
    private static final Map<String, String> extraProperties = new HashMap<>();

    /** The running MIDlet; starts the emulator on the first call and again after notifyDestroyed(). */
    public static synchronized MIDlet midlet() throws Exception {
        if (statics == null) {
            statics = new HashMap<>();
            for (String name : GAME_CLASSES) {
                for (Field f : Class.forName(name).getDeclaredFields()) {
                    if (Modifier.isStatic(f.getModifiers())) {
                        f.setAccessible(true);
                        statics.put(f, copy(f.get(null)));
                    }
                }
            }
        }
        if (midlet == null || MIDletBridge.getMIDletContext(midlet) == null) {
            midlet = null;
            System.setProperty("java.awt.headless", "true");
            org.microemu.app.Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system",
                    "MidletHarness", "--propertiesjad", "src/main/jad/wheel-game.jad"});
            while (midlet == null) MidletHarness.class.wait();
            // app properties that a JAD cannot hold (MicroEmulator reads it as a java.util.jar.Manifest,
            // which refuses names with dots such as sony.motricity.url)
            MicroEmulator host = MIDletBridge.getMicroEmulator();
            MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(MicroEmulator.class.getClassLoader(),
                    new Class<?>[] {MicroEmulator.class}, (proxy, m, args) -> {
                        if (m.getName().equals("getAppProperty") && extraProperties.containsKey(args[0])) {
                            return extraProperties.get(args[0]);
                        }
                        try {
                            return m.invoke(host, args);
                        } catch (InvocationTargetException e) {
                            throw e.getCause();
                        }
                    }));
        }
        return midlet;
    }

    /** A new game screen on fresh records, stepped through loading and the splash to its first menu (level 16). */
    public static WordGameCanvas start() throws Exception {
        clearRecords();
        return restart();
    }

    /**
     * The MIDlet started again on the records it left, as a phone starts it in a new VM: the game's static fields
     * get back the values they had before the first start, then a new screen is stepped to its first menu.
     */
    public static WordGameCanvas restart() throws Exception {
        resetStatics();
        WordGameCanvas c = new WordGameCanvas(midlet());
        while (WheelGame.state != 3) {
            // the splash lasts 2 s and its frames sleep 500 ms each: jump to its end
            if (WheelGame.state == 2) WheelGame.splashTime = 2000;
            c.step(200);
        }
        return c;
    }

    /** The game's static fields get back the values they had before the first start, as in a new VM. */
    public static void resetStatics() throws Exception {
        midlet();
        for (Map.Entry<Field, Object> e : statics.entrySet()) {
            Field f = e.getKey();
            Object value = copy(e.getValue());
            if (!Modifier.isFinal(f.getModifiers())) f.set(null, value);
            else if (value != null && value.getClass().isArray()) System.arraycopy(value, 0, f.get(null), 0, Array.getLength(value));
        }
    }

    /**
     * The game's own MIDlet, built on a thread of its own (on the caller's it would take over this one's context),
     * holding screen as the one it made on its first start (null: not started yet).
     */
    public static WheelOfFortuneMIDlet gameMidlet(WordGameCanvas screen) throws Exception {
        WheelOfFortuneMIDlet[] m = new WheelOfFortuneMIDlet[1];
        Thread t = new Thread(() -> m[0] = new WheelOfFortuneMIDlet());
        t.start();
        t.join();
        Field f = WheelOfFortuneMIDlet.class.getDeclaredField("canvas");
        f.setAccessible(true);
        f.set(m[0], screen);
        return m[0];
    }

    private static final String[] GAME_CLASSES = {"WordGameCanvas", "WheelGame", "GameScreen", "KeyMapper"};
    private static Map<Field, Object> statics;

    private static Object copy(Object value) {
        if (value == null || !value.getClass().isArray()) return value;
        Object out = Array.newInstance(value.getClass().getComponentType(), Array.getLength(value));
        for (int i = 0; i < Array.getLength(value); i++) Array.set(out, i, copy(Array.get(value, i)));
        return out;
    }

    /** n frames of 100 ms. */
    public static void frames(GameScreen c, int n) {
        for (int i = 0; i < n; i++) c.step(100);
    }

    /** Presses and releases a handset key (a raw key code), a frame each. */
    public static void press(GameScreen c, int code) {
        c.keyPressed(code);
        c.step(100);
        c.keyReleased(code);
        c.step(100);
    }

    /** Makes midlet().getAppProperty(name) return value (null: back to the JAD's). */
    public static void setAppProperty(String name, String value) {
        if (value == null) extraProperties.remove(name); else extraProperties.put(name, value);
    }

    /** Deletes every record store (they live in memory for the whole JVM). */
    public static void clearRecords() throws Exception {
        midlet();
        MIDletBridge.getRecordStoreManager().deleteStores();
    }

    /** GameCanvas.getGraphics() (protected): draws into the canvas's off-screen buffer. */
    public static Graphics graphics(GameCanvas canvas) throws Exception {
        Method m = GameCanvas.class.getDeclaredMethod("getGraphics");
        m.setAccessible(true);
        return (Graphics) m.invoke(canvas);
    }

    /** The canvas's off-screen buffer, to read pixels back with getRGB. */
    public static Image buffer(GameCanvas canvas) throws Exception {
        java.lang.reflect.Field f = GameCanvas.class.getDeclaredField("offscreenBuffer");
        f.setAccessible(true);
        return (Image) f.get(canvas);
    }

    protected void startApp() {
        synchronized (MidletHarness.class) {
            midlet = this;
            MidletHarness.class.notifyAll();
        }
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }
}
