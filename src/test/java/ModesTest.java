import static org.junit.Assert.*;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Every play mode, headless: started as the Play screen's mode rows start it (-31 with the chosen code), then played. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ModesTest {
    private static GameRuntime runtime;
    private static Thread loop;

    @BeforeClass
    public static void start() throws Exception {
        runtime = Env.startMidlet();
        loop = GameCore.app.thread;
        Unit game = Env.playFirstMode(Env.toMenu());
        // play() tears the unit down in its run: one still being set up would take its run up after that.
        for (int i = 0; i < 3000 && game.phase != 3; i++)
            Thread.sleep(10);
    }

    @AfterClass
    public static void stop() throws Exception {
        Env.stopMidlet(loop);
    }

    private static void key(int code) throws Exception {
        Env.key(code, 100);
    }

    /** The chosen code goes to initUnit, -31 brings up a new game unit in place of what is up; waits for its run. */
    private static UnitData play(int mode) throws Exception {
        Unit before = runtime.state.actions.finished;
        GameUtil.enterLock();
        try {
            // The switcher tears a unit down at once from phase 9 (leaving a run is not built yet).
            if (before != null)
                GameUtil.setPhase((byte) 9, before);
            runtime.state.buttonState.code = mode;
            GameUtil.handleCommand(-31, new Entry());
        } finally {
            GameUtil.decrementCounter();
        }
        for (int i = 0; i < 3000; i++) {
            Unit u = runtime.state.actions.finished;
            if (u != null && u != before && u.kind == 0 && u.phase == 3)
                return u.data;
            assertTrue("the loop runs", loop.isAlive());
            Thread.sleep(10);
        }
        ActionProcessor a = runtime.state.actions;
        fail("mode " + mode + " did not start " + a.current + " " + (a.current == null ? -1 : a.current.phase) + " " + a.pending + " " + a.target + " " + a.finished + " " + before.phase);
        return null;
    }

    @Test
    public void a_everyModeStartsAndPlays() throws Exception {
        for (int mode = 0; mode < 12; mode++) {
            UnitData data = play(mode);
            for (int i = 0; i < 8; i++)
                key(i % 2 == 0 ? -3 : -1);
            Slot dropped = data.fallingPiece;
            key(-5);
            for (int i = 0; i < 500 && (data.fallingPiece == null || data.fallingPiece == dropped); i++)
                Thread.sleep(10);
            assertTrue("mode " + mode + ": the loop runs", loop.isAlive());
            assertTrue("mode " + mode + ": a new piece came", data.fallingPiece != null && data.fallingPiece != dropped);
        }
    }

    /**
     * Mode 3 (type 3): when the trigger's steps have run out, tickUnit raises a row with holes from below and restarts
     * it; the risen row shows as blocks in the well, and the settled blocks rise with their rows.
     */
    @Test
    public void b_mode3RowsRiseWhenItsTriggerRunsOut() throws Exception {
        UnitData data = play(3);
        TaskTrigger trigger = data.trigger;
        for (int i = 0; i < 100 && !trigger.armed; i++)
            Thread.sleep(10);
        assertTrue("the trigger runs", trigger.armed && trigger.steps == 100);
        key(-5);
        Tile landed = null;
        for (int i = 0; i < 300 && landed == null; i++) {
            for (int k = 0; k < 10 && landed == null; k++)
                landed = data.well.lines[39].cells[k];
            if (landed == null)
                Thread.sleep(10);
        }
        assertTrue("the dropped piece settled on the floor before the rise", landed != null && !data.paused);
        for (int i = 0; i < 1500 && !data.paused; i++)
            Thread.sleep(10);
        assertTrue("tickUnit ended its rise (it pauses the data)", data.paused);
        Line risen = data.well.lines[39];
        int cells = Integer.bitCount(risen.filledColumns & 1023);
        assertTrue("the risen bottom row has 2 to 4 holes: " + cells, cells >= 6 && cells <= 8);
        for (int k = 0; k < 10; k++) {
            Tile t = risen.cells[k];
            assertEquals("column " + k + " of the risen row has a block where it has a cell", (risen.filledColumns >> k & 1) != 0, t != null);
            if (t != null)
                assertTrue("column " + k + ": its block is in the well's layer at its cell",
                        t.button.image == data.tiles[2] && t.button.posX == k * 13 && t.button.posY == 39 * 13);
        }
        assertTrue("the settled block rose with its row", data.well.lines[38].cells[landed.x] == landed && landed.button.posY == 38 * 13);
        for (int i = 0; i < 100 && !trigger.armed; i++)
            Thread.sleep(10);
        assertTrue("the trigger runs again", trigger.armed && !trigger.done);
    }

    /** Mode 7 (type 11): its timed task (trigger.schedule) starts with the run and moves its marker a step a tick. */
    @Test
    public void c_mode7TimedTaskRuns() throws Exception {
        UnitData data = play(7);
        TaskTrigger trigger = data.trigger;
        for (int i = 0; i < 300 && !(data.ascending && trigger.armed && trigger.stepCount > 0); i++)
            Thread.sleep(10);
        // Read between two ticks of the loop: a tick moves the step and the marker together.
        GameUtil.enterLock();
        try {
            assertTrue("scheduled", data.ascending && trigger.armed);
            assertTrue("its marker moves", trigger.stepCount > 0 && trigger.first.posX == trigger.data[trigger.stepCount]);
        } finally {
            GameUtil.decrementCounter();
        }
    }

    /**
     * Mode 5 (type 4): each landing raises limit; once it reaches its cap of 39 the data is stuck (endState 7) and the
     * run ends on its result screen. New game starts a run with limit and endState given back, and it plays on.
     */
    @Test
    public void d_mode5EndsWhenStuck() throws Exception {
        UnitData data = play(5);
        Unit game = runtime.state.actions.finished;
        GameUtil.enterLock();
        data.limit = 38;
        GameUtil.decrementCounter();
        // Fire drops a piece once it is in play; the landing makes the data stuck.
        for (int i = 0; i < 40 && game.phase == 3; i++)
            key(-5);
        for (int i = 0; i < 300 && !(game.phase == 5 && game.goal != null); i++)
            Thread.sleep(10);
        assertEquals("stuck", 7, data.endState);
        assertEquals("its result screen", 25, game.goal.opcode);
        key(-6);
        for (int i = 0; i < 300 && game.state != 7; i++)
            Thread.sleep(10);
        key(-5);
        for (int i = 0; i < 300 && game.phase != 3; i++)
            Thread.sleep(10);
        assertTrue("a new run", game.phase == 3 && data.endState == 0 && data.limit < 39);
        Slot dropped = data.fallingPiece;
        for (int i = 0; i < 40 && (data.fallingPiece == null || data.fallingPiece == dropped); i++)
            key(-5);
        assertTrue("it plays on", game.phase == 3 && data.fallingPiece != null && data.fallingPiece != dropped);
    }

    /** Whether the widget and every container above it are shown. */
    private static boolean shown(Widget w) {
        for (; w != null; w = w.image)
            if (!w.enabled)
                return false;
        return true;
    }

    /**
     * Keys that threw and left the lock held: Pause, Back after a Mode 3 rise moved a settled row (releaseResources)
     * bring the menu back; there Fire on Help (no list entry chosen) and the right soft key still reach the screens.
     * The pause dialog hides the trigger's marker, the side panel and the sliding text until the run goes on.
     */
    @Test
    public void e_backFromMode3AndFireOnHelp() throws Exception {
        UnitData data = play(3);
        Unit game = runtime.state.actions.finished;
        for (int i = 0; i < 100 && !data.trigger.armed; i++)
            Thread.sleep(10);
        key(-5);
        for (int i = 0; i < 1500 && !data.paused; i++)
            Thread.sleep(10);
        assertTrue("a row rose", data.paused);
        key(-7);
        for (int i = 0; i < 300 && game.phase != 6; i++)
            Thread.sleep(10);
        assertEquals("Pause opens the pause dialog", 6, game.phase);
        assertFalse("the trigger's marker goes with the well", data.layers[7].enabled);
        assertFalse("so does the side panel", shown(game.origin.label));
        Widget sliding = null;
        for (int i = 0; i < game.layout.entries.length; i++)
            if (game.layout.entries[i] instanceof Resampler)
                sliding = (Widget) ((Resampler) game.layout.entries[i]).sink;
        assertFalse("and the sliding text", shown(sliding));
        key(-5);
        for (int i = 0; i < 300 && game.phase != 3; i++)
            Thread.sleep(10);
        assertTrue("they come back with the run", data.layers[7].enabled && shown(game.origin.label) && shown(sliding));
        key(-7);
        for (int i = 0; i < 300 && game.phase != 6; i++)
            Thread.sleep(10);
        key(-7);
        Unit menu = Env.shown(4);
        for (int i = 0; i < 3; i++)
            key(-2);
        key(-5);
        for (int i = 0; i < 200 && (menu.nextGoal == null || menu.nextGoal.opcode != 11); i++)
            Thread.sleep(10);
        assertEquals("Help shows", 11, menu.nextGoal.opcode);
        key(-5);
        key(-7);
        for (int i = 0; i < 200 && menu.nextGoal.opcode != 2; i++)
            Thread.sleep(10);
        assertEquals("Back on Help opens the Play screen", 2, menu.nextGoal.opcode);
    }
}
