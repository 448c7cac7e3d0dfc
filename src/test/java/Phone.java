// Test harness: runs the game's real MIDlet on MicroEmulator's default device, headless, in this JVM,
// and drives it the way the emulator does (keys through the device's input method, screen from its display).
import java.awt.EventQueue;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.*;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;
import javax.microedition.midlet.MIDlet;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.Device;
import org.microemu.device.DeviceFactory;
import org.microemu.device.MutableImage;
import org.microemu.device.impl.ButtonName;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.*;
import org.microemu.util.MemoryRecordStoreManager;
import org.microemu.util.RecordStoreImpl;

public final class Phone {
    /** Key codes the device sends; digits, '*' and '#' send their characters (48..57, 42, 35). */
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7, CLEAR = -8;
    /** press(): how long a key is held, then how long to wait after its release (ms). */
    public static int holdMs = 80, gapMs = 120;
    /** Set before the first start. false (default): the game runs on the test's own classes (use Game's statics
     *  directly; they survive restart()). true: every start loads the game in a new MIDlet class loader, as the
     *  emulator loads a jar (fresh statics on each start; reach them through cls()). */
    public static boolean isolated;
    /** While true, every record write (addRecord/setRecord of 1+ bytes) throws RecordStoreFullException. */
    public static volatile boolean failWrites;
    private static Common emu;
    private static MemoryRecordStoreManager rms;
    private static MIDlet midlet;

    /** Starts the game with an empty (in-memory) record store. */
    public static void start() { boot(false); }

    /** Starts the game again (ending a running one first), keeping the record store. */
    public static void restart() { boot(true); }

    private static void boot(boolean keep) {
        destroy();
        if (emu == null) {
            System.setProperty("java.awt.headless", "true");
            List<String> args = new ArrayList<>(Arrays.asList("--logCallLocation", "false", "Tekken2D"));
            try {
                args.addAll(Arrays.asList("--propertiesjad", descriptor()));
                Field f = Headless.class.getDeclaredField("emulator");
                f.setAccessible(true);
                emu = (Common) f.get(new Headless());
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            emu.setRecordStoreManager(rms = new MemoryRecordStoreManager() {
                public int getSizeAvailable(RecordStoreImpl s) { return failWrites ? 0 : super.getSizeAvailable(s); }
            });
            if (!isolated) args.add("--usesystemclassloader");
            emu.initParams(args, new DeviceEntry("Default device", null, DeviceImpl.DEFAULT_LOCATION, true, false), J2SEDevice.class);
            J2SEDeviceButtonsHelper.getButton(ButtonName.SELECT); // as the window's first key does: adds CLEAR (-8)
        } else if (!keep) {
            rms.deleteStores();
        }
        emu.initMIDlet(true);
        midlet = MIDletBridge.getCurrentMIDlet();
        if (!running()) throw new IllegalStateException("the MIDlet did not start");
    }

    /** The suite's properties for getAppProperty: the manifest in target/classes, else (tests run before
     *  packaging) the manifest entries that pom.xml gives the jar, written as a JAD file. */
    private static String descriptor() throws IOException {
        if (new File("target/classes/META-INF/MANIFEST.MF").isFile()) return "target/classes/META-INF/MANIFEST.MF";
        String pom = new String(Files.readAllBytes(Paths.get("pom.xml")), StandardCharsets.UTF_8), jad = "";
        for (Matcher m = Pattern.compile("<((MIDlet|MicroEdition)-[\\w-]+)>([^<]*)</").matcher(pom); m.find(); )
            jad += m.group(1) + ": " + m.group(3) + "\n";
        if (!jad.contains("MIDlet-Version")) throw new IllegalStateException("no MIDlet properties in pom.xml");
        File f = File.createTempFile("phone", ".jad");
        f.deleteOnExit();
        Files.write(f.toPath(), jad.getBytes(StandardCharsets.UTF_8));
        return f.getPath();
    }

    /** True while the started MIDlet is the current one (false once it ended itself or was destroyed). */
    public static boolean running() {
        return midlet != null && MIDletBridge.getCurrentMIDlet() == midlet;
    }

    public static MIDlet midlet() { return midlet; }

    /** A class of the running game as its MIDlet loaded it (for reflection when isolated). */
    public static Class<?> cls(String name) throws ClassNotFoundException {
        return Class.forName(name, true, midlet.getClass().getClassLoader());
    }

    /** For each key: hold it, wait holdMs, release it, wait gapMs. */
    public static void press(int... keys) {
        for (int k : keys) {
            hold(k);
            sleep(holdMs);
            release(k);
            sleep(gapMs);
        }
    }

    public static void hold(int key) { key(key, true); }

    /** The release reaches keyReleased 50 ms later (the device has repeat events). */
    public static void release(int key) { key(key, false); }

    /** As the emulator's window does for a PC key: the device button with this code through the input method. */
    private static void key(int code, boolean down) {
        Device d = DeviceFactory.getDevice();
        J2SEInputMethod im = (J2SEInputMethod) d.getInputMethod();
        J2SEButton b = null;
        for (Object o : d.getButtons()) if (((J2SEButton) o).getKeyCode() == code) b = (J2SEButton) o;
        if (b == null && code < 32) throw new IllegalArgumentException("the phone has no key " + code);
        J2SEButton button = b;
        char c = b == null ? (char) code : '\0'; // other characters arrive as if typed on the PC keyboard
        edt(() -> { if (down) im.buttonPressed(button, c); else im.buttonReleased(button, c); });
    }

    /** A copy of what the display shows now (the whole 176x220 screen). */
    public static BufferedImage screen() {
        MutableImage m = DeviceImpl.getEmulatorContext().getDisplayComponent().getDisplayImage();
        BufferedImage img = new BufferedImage(d().getFullWidth(), d().getFullHeight(), BufferedImage.TYPE_INT_RGB);
        if (m != null) synchronized (m) { img.getGraphics().drawImage(((J2SEMutableImage) m).getImage(), 0, 0, null); }
        return img;
    }

    private static org.microemu.device.DeviceDisplay d() { return DeviceFactory.getDevice().getDeviceDisplay(); }

    /** Saves the screen as a PNG (to look at a failing test). */
    public static void shot(String file) throws IOException { ImageIO.write(screen(), "png", new File(file)); }

    /** Pauses the MIDlet (pauseApp only), as the emulator does when its window is minimised. */
    public static void pause() { edt(() -> MIDletBridge.getMIDletAccess(midlet).pauseApp()); }

    /** Resumes the MIDlet (startApp), as the emulator does when its window is restored. */
    public static void resume() { edt(() -> MIDletBridge.getMIDletAccess(midlet).startApp()); }

    /** Ends the MIDlet (destroyApp(true)) if it still runs. */
    public static void destroy() {
        if (running()) edt(() -> MIDletBridge.getMIDletAccess(midlet).destroyApp(true));
    }

    private interface Act { void run() throws Exception; }

    /** Runs on the AWT event thread, where the emulator's window calls the MIDlet and the input method. */
    private static void edt(Act a) {
        Act inEdt = () -> EventQueue.invokeAndWait(() -> unchecked(a));
        unchecked(inEdt);
    }

    private static void unchecked(Act a) {
        try {
            a.run();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static void sleep(int ms) { unchecked(() -> Thread.sleep(ms)); }
}
