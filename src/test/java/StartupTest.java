/*
 * Starts the real MIDlet once through the headless emulator and checks the units it shows up to
 * the menu, then checks that device keys move the menu. A watcher thread records each unit the
 * switcher shows, presses Fire on the language list and the sound question, and stops at the menu.
 * Both tests join it first through menu(), so they see the finished list.
 */
import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** The whole MIDlet, started once headless: the start units then the menu, keys to the menu. */
public class StartupTest {
    private static GameRuntime runtime;
    private static Thread loop;
    private static Thread watcher;
    private static final List<String> shown = new ArrayList<String>();
    private static long menuAfterMs = -1;

    @BeforeClass
    public static void start() throws Exception {
        // Resets the static app reference, the canvas and both holds before the MIDlet is started.
        Env.appField().set(null, null);
        Core.canvas = null;
        GameCore.holds[0] = GameCore.holds[1] = 0;
        // The MIDlet class to run is taken from the app field's declared type.
        String midlet = Env.appField().getType().getName();
        // Records are kept in memory and the app is loaded by the system class loader, with its
        // properties read from game.jad.
        Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", midlet,
                "--propertiesjad", "game.jad" });
        runtime = GameCore.app.runtime;
        loop = GameCore.app.thread;
        final ActionProcessor actions = runtime.state.actions;
        final long t0 = System.currentTimeMillis();
        // Notes each unit the switcher brings up, until the menu is up (or 30 s).
        watcher = new Thread() {
            public void run() {
                Unit last = null;
                while (System.currentTimeMillis() - t0 < 30000) {
                    Unit u = actions.finished;
                    // A unit is noted once, when it differs from the last one noted and has
                    // reached phase 6.
                    if (u != null && u != last && u.phase == 6) {
                        last = u;
                        synchronized (shown) {
                            shown.add(u.kind + "/" + u.variant);
                        }
                        // The language list and the sound question wait for an answer: Fire.
                        if (u.kind == 2 || u.kind == 1) {
                            key(-5);
                        }
                        // Reaching the menu records the elapsed time and ends the watcher;
                        // otherwise the watcher gives up after 30 s.
                        if (u.kind == 4) {
                            menuAfterMs = System.currentTimeMillis() - t0;
                            return;
                        }
                    }
                    try {
                        Thread.sleep(5);
                    } catch (InterruptedException e) {
                        // An interrupt from stop() also ends the watcher.
                        return;
                    }
                }
            }
        };
        watcher.start();
    }

    @AfterClass
    public static void stop() throws Exception {
        // Stops the watcher, destroys the app, then waits up to 5 s for the loop thread to finish.
        watcher.interrupt();
        MIDletBridge.getMIDletAccess().destroyApp(true);
        if (loop != null)
            loop.join(5000);
        Core.canvas = null;
    }

    private static Unit menu() throws Exception {
        // Joining the watcher makes the shown list and the menu time final before they are read.
        watcher.join(30000);
        Unit u = runtime.state.actions.finished;
        assertNotNull(u);
        assertEquals(4, u.kind);
        return u;
    }

    /**
     * Sends a press and then a release through the display, the way a device key reaches the
     * canvas.
     */
    private static void key(int code) {
        DisplayAccess da = MIDletBridge.getMIDletAccess().getDisplayAccess();
        da.keyPressed(code);
        da.keyReleased(code);
    }

    /**
     * Polls for up to about 2 s and returns whether the selection got there.
     */
    private static boolean waitFor(Unit u, int selection) throws Exception {
        for (int i = 0; i < 200 && u.list.selection != selection; i++)
            Thread.sleep(10);
        return u.list.selection == selection;
    }

    @Test
    public void startUnitsComeFirstThenTheMenu() throws Exception {
        menu();
        assertEquals("[2/8, 1/7, 9/4, 9/2, 9/5, 4/9]", shown.toString());
        assertTrue("each splash stays its time: " + menuAfterMs, menuAfterMs > 9000);
        // Fire took the current language (English) and Yes to sound.
        assertEquals(12, runtime.state.shapes.width);
        assertTrue(GameUtil.isSoundEnabled());
    }

    @Test
    public void keysReachTheMenu() throws Exception {
        Unit menu = menu();
        int n = menu.list.entries.size();
        int first = menu.list.selection;
        key(-2);
        assertTrue(waitFor(menu, (first + 1) % n));
        key(-1);
        key(-1);
        // Two Ups from first + 1 land on first - 1, and adding n keeps the result non-negative.
        // For example, with n 6 and first 0: Down gives 1, then the two Ups give 0 and then 5.
        assertTrue("up wraps round", waitFor(menu, (first + n - 1) % n));
        key(-2);
        assertTrue(waitFor(menu, first));
        key(-5);
        for (int i = 0; i < 200 && menu.nextGoal == null; i++)
            Thread.sleep(10);
        assertNotNull("fire starts the chosen entry", menu.nextGoal);
    }
}
