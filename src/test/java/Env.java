import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;

import org.microemu.DisplayAccess;
import org.microemu.DisplayComponent;
import org.microemu.MIDletBridge;
import org.microemu.EmulatorContext;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/** Test set-up: MicroEmulator's lcdui and in-memory record store, and a phase-1 runtime built as startApp builds it. */
final class Env {
    private static boolean ready;

    private Env() {
    }

    static synchronized void lcdui() {
        if (ready)
            return;
        ready = true;
        EmulatorContext ctx = new EmulatorContext() {
            final DisplayComponent dc = new NoUiDisplayComponent();
            final InputMethod im = new J2SEInputMethod();
            final DeviceDisplay dd = new J2SEDeviceDisplay(this);
            final FontManager fm = new J2SEFontManager();
            public DisplayComponent getDisplayComponent() { return dc; }
            public InputMethod getDeviceInputMethod() { return im; }
            public DeviceDisplay getDeviceDisplay() { return dd; }
            public FontManager getDeviceFontManager() { return fm; }
            public InputStream getResourceAsStream(String n) { return getClass().getResourceAsStream(n); }
            public boolean platformRequest(String u) { return false; }
        };
        Common common = new Common(ctx);
        common.initParams(new ArrayList<String>(Arrays.asList("--rms", "memory")),
                new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false),
                J2SEDevice.class);
    }

    /** The lcdui set up and the two save copies gone from the record store. */
    static void dropStores() {
        lcdui();
        for (String name : new String[] { "save0", "save1" }) {
            try {
                javax.microedition.rms.RecordStore.deleteRecordStore(name);
            } catch (Exception e) {
            }
        }
    }

    /** The field that holds the MIDlet (its class is the one the jad names). */
    static Field appField() throws Exception {
        return GameCore.class.getField("app");
    }

    /** A new, unstarted MIDlet object as GameCore.app (no canvas, lock free, no pack read yet), and the runtime its startApp builds. */
    static GameRuntime runtime() throws Exception {
        lcdui();
        GameCore.holds[0] = 0;
        GameCore.holds[1] = 0;
        Core.canvas = null;
        GameCore.packs.clear();
        Field f = appField();
        f.set(null, f.getType().getDeclaredConstructor().newInstance());
        return new GameRuntime(1);
    }

    /** Ticks the runtime's listeners as the MIDlet loop does, until the load script has ended. */
    static void runLoadScript(GameRuntime rt) {
        for (int i = 0; i < 100 && rt.state.steps != null; i++)
            GameUtil.broadcastEvent(i * 40, 40, rt.input);
    }

    /** The whole MIDlet started headless as the README starts it (record store in memory), after the device options. */
    static GameRuntime startMidlet(String... device) throws Exception {
        appField().set(null, null);
        Core.canvas = null;
        GameCore.holds[0] = GameCore.holds[1] = 0;
        // The packs are read anew, as by a new program: the sound players of a MIDlet before are closed.
        GameCore.packs.clear();
        ArrayList<String> args = new ArrayList<String>(Arrays.asList(device));
        args.addAll(Arrays.asList("--rms", "memory", "--appclassloader", "system", appField().getType().getName(),
                "--propertiesjad", "game.jad"));
        Headless.main(args.toArray(new String[0]));
        return GameCore.app.runtime;
    }

    /** Destroys the MIDlet started by startMidlet and waits for its loop thread. */
    static void stopMidlet(Thread loop) throws Exception {
        MIDletBridge.getMIDletAccess().destroyApp(true);
        if (loop != null)
            loop.join(5000);
        Core.canvas = null;
    }

    /** A key pressed and released on the display, then pauseMs for the loop to take it. */
    static void key(int code, int pauseMs) throws Exception {
        DisplayAccess da = MIDletBridge.getMIDletAccess().getDisplayAccess();
        da.keyPressed(code);
        da.keyReleased(code);
        Thread.sleep(pauseMs);
    }

    /** Waits up to 30 s until the switcher shows a unit of the kind. */
    static Unit shown(int kind) throws Exception {
        for (int i = 0; i < 3000; i++) {
            Unit u = GameCore.app.runtime.state.actions.finished;
            if (u != null && u.kind == kind && u.phase >= 2 && u.phase != 9)
                return u;
            Thread.sleep(10);
        }
        org.junit.Assert.fail("no unit of kind " + kind + " came up");
        return null;
    }

    /** Fire on the start questions (language list, sound question), then the splashes run out: the menu. */
    static Unit toMenu() throws Exception {
        ActionProcessor actions = GameCore.app.runtime.state.actions;
        for (int i = 0; i < 6000; i++) {
            Unit u = actions.finished;
            if (u != null && u.phase == 6 && u.kind == 4)
                return u;
            if (u != null && u.phase == 6 && (u.kind == 1 || u.kind == 2) && actions.target == null
                    && actions.pending == null) {
                key(-5, 100);
                Thread.sleep(300);
            }
            Thread.sleep(10);
        }
        org.junit.Assert.fail("no menu");
        return null;
    }

    /** Fire on Play, then Fire on its first row (Mode 0): the game unit comes up. */
    static Unit playFirstMode(Unit menu) throws Exception {
        key(-5, 100);
        for (int i = 0; i < 200 && (menu.nextGoal == null || menu.nextGoal.image == null); i++)
            Thread.sleep(10);
        key(-5, 100);
        return shown(0);
    }
}
