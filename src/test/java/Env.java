import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.app.Common;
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
}
