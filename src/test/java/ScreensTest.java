import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

/** The screens the code opens, driven as the MIDlet loop drives them: menu entries, Options. */
public class ScreensTest {
    private GameRuntime rt;
    private int time;

    @Before
    public void start() throws Exception {
        Env.dropStores();
        rt = Env.runtime();
        Env.runLoadScript(rt);
    }

    /** Frames as the loop runs them (switcher, then the listeners) until a unit is up and nothing is asked for. */
    private Unit up() throws InterruptedException {
        ActionProcessor a = rt.state.actions;
        for (int i = 0; i < 400; i++) {
            a.onResize(240, 400);
            Unit u = a.finished;
            if (u != null && u.phase == 6 && a.current == null && a.pending == null && a.target == null
                    && (u.kind != 4 || u.nextGoal == null || u.nextGoal.image != null || GameCore.isLoaded(u.nextGoal))) {
                return u;
            }
            time += 250;
            GameUtil.broadcastEvent(time, 250, rt.input);
            Thread.sleep(10); // the switcher's transitions run on the clock
        }
        fail("no unit came up");
        return null;
    }

    /** Ticks until the menu's asked-for sub-screen has taken its step (Unit.update kind 4). */
    private void settle() {
        for (int i = 0; i < 20; i++) {
            rt.state.actions.onResize(240, 400);
            time += 40;
            GameUtil.broadcastEvent(time, 40, rt.input);
        }
    }

    private static void press(int key, Unit unit) {
        assertTrue(GameUtil.pressKey(key, unit));
    }

    /** Runs the start: Fire on the language list and the sound question, splashes by their time. */
    private Unit toMenu() throws InterruptedException {
        Unit u;
        while ((u = up()).kind != 4) {
            if (u.kind == 2 || u.kind == 1) {
                press(7, u);
            } else {
                time += 6000;
                GameUtil.broadcastEvent(time, 6000, rt.input);
            }
        }
        return u;
    }

    @Test
    public void everyMenuEntryOpensAndCanBeLeft() throws Exception {
        Unit menu = toMenu();
        int n = menu.list.entries.size();
        List<String> opened = new ArrayList<String>();
        for (int i = 0; i < n; i++) {
            int code = GameCore.entryAt(i, menu.list).code;
            if (code == -59 || code == -20) {
                continue; // the platform link; Play is the game's own screen
            }
            assertTrue(GameUtil.handleInput(code, menu));
            settle();
            Unit u = up();
            if (u == menu) {
                assertNotNull("sub-screen of " + code, menu.nextGoal);
                opened.add("op" + menu.nextGoal.opcode);
                // The right soft key goes back (4), and the menu's keys come back.
                assertEquals(4, menu.rightSoftkey.command);
                press(14, menu);
                if (code == -28) {
                    settle(); // back from opcode 11 goes to the Play sub-screen first (step 5)
                    press(14, menu);
                }
                assertNull(menu.nextGoal);
                assertEquals(-25, menu.rightSoftkey.command);
            } else {
                opened.add(u.kind + "/" + u.variant);
                // The score table's rows and the Records list's Back row lead to the menu (-16).
                if (u.kind == 3) {
                    GameUtil.handleInput(-16, u);
                } else {
                    // The score table drops a key that comes within maxDelay of the one before.
                    GameCore.lastTime = (int) System.currentTimeMillis() - GameCore.maxDelay;
                    press(7, u);
                }
                menu = up();
                assertEquals(4, menu.kind);
            }
        }
        assertEquals("[op14, op19, op11, 3/17, 7/11, op6]", opened.toString());
    }

    @Test
    public void optionsRowsSwitchTheirSettings() throws Exception {
        Unit menu = toMenu();
        assertTrue(GameUtil.handleInput(-21, menu));
        settle();
        up();
        Bitmap rows = menu.nextGoal.bitmap;
        boolean sound = GameUtil.isSoundEnabled();
        for (int i = 0; i < 3; i++) {
            press(7, menu);
            press(2, menu);
        }
        assertEquals(!sound, GameUtil.isSoundEnabled());
        assertTrue(rt.state.buttonState.pressed);
        assertTrue(rt.state.buttonState.enabled);
        // Each option row marks its state (child 1).
        for (int i = 0; i < 3; i++) {
            AnimationFrame row = (AnimationFrame) rows.items[i];
            assertEquals(GameCore.isOptionOn(row.value), GameCore.childOf(1, row).enabled);
        }
        // The language row opens the language list; its Back (-12) returns to the menu.
        press(7, menu);
        Unit list = up();
        assertEquals("2/15", list.kind + "/" + list.variant);
        assertEquals(-12, list.rightSoftkey.command);
        press(14, list);
        Unit back = up();
        assertEquals(4, back.kind);
        // The menu's layout is read anew: each of its soft keys shows one label.
        for (int key = 18; key <= 19; key++) {
            int shown = 0;
            for (Widget label = GameUtil.getNodeAt(back.layout, key).firstChild; label != null; label = label.parent)
                shown += label.enabled ? 1 : 0;
            assertEquals("labels of soft key " + key, 1, shown);
        }
        assertNull("the closed sub-screen left the menu's area", menu.sprite.firstChild);
    }
}
