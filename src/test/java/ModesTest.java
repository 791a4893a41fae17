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
        Env.playFirstMode(Env.toMenu());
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
                GameUtil.setKind((byte) 9, before);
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
            key(-5);
            Thread.sleep(1200);
            assertTrue("mode " + mode + ": the loop runs", loop.isAlive());
            assertNotNull("mode " + mode + ": a piece came", data.banner);
        }
    }

    /** Mode 3 (type 3): when the trigger's steps have run out, tickUnit raises a row with holes from below and restarts it. */
    @Test
    public void b_mode3RowsRiseWhenItsTriggerRunsOut() throws Exception {
        UnitData data = play(3);
        TaskTrigger trigger = data.bag;
        for (int i = 0; i < 100 && !trigger.armed; i++)
            Thread.sleep(10);
        assertTrue("the trigger runs", trigger.armed && trigger.steps == 100);
        for (int i = 0; i < 1500 && !data.paused; i++)
            Thread.sleep(10);
        assertTrue("tickUnit ended its rise (it pauses the data)", data.paused);
        int cells = Integer.bitCount(data.path.lines[39].flags & 1023);
        assertTrue("the risen bottom row has 2 to 4 holes: " + cells, cells >= 6 && cells <= 8);
        for (int i = 0; i < 100 && !trigger.armed; i++)
            Thread.sleep(10);
        assertTrue("the trigger runs again", trigger.armed && !trigger.done);
    }

    /** Mode 7 (type 11): its timed task (bag.schedule) starts with the run and moves its marker a step a tick. */
    @Test
    public void c_mode7TimedTaskRuns() throws Exception {
        UnitData data = play(7);
        TaskTrigger trigger = data.bag;
        Thread.sleep(300);
        assertTrue("scheduled", data.ascending && trigger.armed);
        assertTrue("its marker moves", trigger.stepCount > 0 && trigger.first.posX == trigger.data[trigger.stepCount]);
    }
}
