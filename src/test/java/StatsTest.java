/*
 * Tests GameUtil.updateStats by feeding it hand-built RunState objects and reading back what it
 * wrote into the runtime's shared GameState. It checks four things: the tally, a running mean in
 * 16.16 fixed point where 65536 stands for 1.0; the records table; the progress voices; and the
 * per-speed bests of the other phase. Each test builds its runs with run() and then overrides
 * single table slots. The persistence test reloads the state through the load script after
 * GameUtil.exitApp.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

/** End-of-run statistics: GameUtil.updateStats folds a run into the tally, the records, the voices and the unlocks. */
public class StatsTest {
    /**
     * updateStats returns nothing, so every assertion reads the state it wrote into this object.
     */
    private GameState s;

    @Before
    public void setUp() throws Exception {
        s = Env.runtime().state;
    }

    /** A finished run of a minute; stat 20 (energy) comes from the points, which keep its table in the run's block. */
    private RunState run(int speed, int ticks, int energy) {
        RunState r = new RunState();
        r.model = new AnimationState(speed, ticks, 0);
        r.bank = new Owner();
        r.bank.anim = r.model;
        r.bank.status = energy;
        // The start is set sixty seconds back, so the run lasts one minute; the records read this
        // back as rec[16] / 1000 == 60.
        r.timerStart = (int) System.currentTimeMillis() - 60000;
        // Marks the run as finished; the unfinished-run test clears this and then expects no bests
        // and no rate.
        r.detected = true;
        int[] t = r.model.table;
        // Slot 28 is the divisor of the ratios: slot 22 = 1 over 4 gives the tally's first entry
        // 0.25, and a 40000 ms slot 26 over 4 gives 10 s.
        t[28] = 4;
        t[22] = 1;
        t[23] = 2;
        t[25] = 1;
        t[0] = 5;
        t[2] = 20;
        t[15] = 2;
        t[10] = 1;
        t[11] = 1;
        t[5] = 2;
        t[26] = 2000;
        t[27] = 1000;
        t[18] = 30;
        t[1] = 6;
        return r;
    }

    @Test
    public void liveRunIsFoldedIntoTallyRecordsAndUnlocks() {
        // This is the first run in the tally, so its count becomes 1 and each tally entry equals
        // this run's own value.
        GameUtil.updateStats(run(7, 4, 55));
        int[] tally = s.tally.table;
        assertEquals(1, s.tally.ticks);
        // 16384 is 0.25 in 16.16, which is slot 22 (1) divided by slot 28 (4).
        assertArrayEquals(new int[] { 16384, 32768, 0, 16384, 87 * 65536 / 5, 26214, 32768, 81920 }, tally);

        int[] rec = s.records.table;
        assertEquals(5, rec[0]);
        assertEquals(20, rec[1]);
        assertEquals(30, rec[15]);
        assertEquals(60, rec[16] / 1000);
        assertEquals(55, rec[17]);
        // Slot 18 is 30 over a 60 s run, so 30 per minute, stored times 100 as 3000.
        assertEquals("best rate: 30 per minute x100", 3000, rec[18]);
        assertEquals(1, rec[19]);
        assertEquals(1, rec[20]);
        assertEquals(55, rec[21]);
        assertEquals("a finished run counts as the longest session", 15, rec[22]);
        assertEquals(60, rec[23] / 1000);

        // Voice 1 carries the unlock flags, which are set from this run's stats and speed.
        Voice v = s.progressTables[1];
        assertEquals("20 placed in stat 2 reaches the first grade", 1, v.sample[0]);
        assertTrue(v.gateOn[0]);
        assertTrue(v.fadeIn[1] && v.fadeIn[2] && v.keyed[1]);
        assertTrue("speed 7 finished with stat 1 >= 6", v.fadeIn[9]);
        assertFalse("not checked in the live mode", v.fadeIn[3]);
        assertTrue("best rate >= 25.00", v.fadeOut[4] && v.muted[4]);
        assertFalse(v.fadeOut[0]);
    }

    @Test
    public void otherModeKeepsPerSpeedBestsAndFlagsNewRecords() {
        // Phase 1 selects the other mode: the tally is left alone, and bests are kept per speed,
        // at six slots past 29, 30 and 31 for speed 2.
        s.phase = 1;
        RunState r = run(2, 9, 40);
        GameUtil.updateStats(r);
        int[] rec = s.records.table;
        assertEquals(40, rec[29 + 6]);
        assertEquals(60, rec[30 + 6] / 1000);
        assertEquals(3000, rec[31 + 6]);
        assertEquals(1, rec[26]);
        assertEquals(1, rec[27]);
        assertEquals(2, rec[24]);
        // 100 times the energy over slot 0: 100 * 40 / 5 = 800.
        assertEquals(100 * 40 / 5, rec[28]);
        assertArrayEquals(new boolean[] { true, true, true }, s.records.visited);
        assertEquals(0, s.tally.ticks);
        assertEquals(9, s.progressTables[0].counters[2]);
        // The counter of 9 scaled out of 180 gives 9 * 100 / 180 = 5.
        assertEquals(9 * 100 / 180, s.progressTables[0].wavePhase);
        assertTrue("speed 2 finished with stat 1 >= 5", s.progressTables[1].fadeIn[6]);

        // A worse run leaves the bests; a slower one keeps the lowest time.
        s.records.visited[0] = s.records.visited[1] = s.records.visited[2] = false;
        RunState worse = run(2, 3, 10);
        // Moving the start another 30 s back makes a 90 s run, yet the kept time stays 60 s.
        worse.timerStart -= 30000;
        GameUtil.updateStats(worse);
        assertEquals(40, rec[29 + 6]);
        assertEquals(60, rec[30 + 6] / 1000);
        assertArrayEquals(new boolean[] { false, false, false }, s.records.visited);
        assertEquals("a lower level count is not kept", 9, s.progressTables[0].counters[2]);
    }

    @Test
    public void unfinishedRunCountsButSetsNoBests() {
        RunState r = run(7, 4, 55);
        r.detected = false;
        GameUtil.updateStats(r);
        int[] rec = s.records.table;
        assertEquals(1, rec[19]);
        assertEquals(0, rec[20]);
        assertEquals(0, rec[18]);
        assertEquals(0, rec[22]);
        assertFalse(s.progressTables[1].fadeIn[9]);
        assertFalse(s.progressTables[1].fadeOut[4]);
    }

    @Test
    public void ratioGuardsAndLongDurations() {
        // Slot 0 is zeroed and the ratios that divide by it must stay 0 rather than fail.
        RunState r = run(0, 1, 0);
        r.model.table[0] = 0;
        r.model.table[26] = 40000;
        GameUtil.updateStats(r);
        assertEquals("no distance: weighted ratio stays 0", 0, s.tally.table[4]);
        assertEquals(0, s.tally.table[5]);
        // 40000 ms over slot 28's 4 gives 10 s, which is 655360 in 16.16.
        assertEquals("40 s over 4 pieces", 10 * 65536, s.tally.table[6]);
    }

    @Test
    public void tallyIsARunningMeanThatSettlesAfterTenRuns() {
        GameUtil.updateStats(run(0, 1, 0));
        RunState r = run(0, 1, 0);
        r.model.table[22] = 3;
        GameUtil.updateStats(r);
        assertEquals("mean of 0.25 and 0.75", 32768, s.tally.table[0]);
        // With the count forced to 10, the next run moves the mean a tenth of the way, giving
        // 32768 - 1638 = 31130.
        s.tally.ticks = 10;
        GameUtil.updateStats(run(0, 1, 0));
        assertEquals("one tenth of the way to 0.25", 32768 + (16384 - 32768) / 10, s.tally.table[0]);
    }

    @Test
    public void tallyKeepsItsRunCountAcrossTheExitCommand() throws Exception {
        // The stores are dropped first so the run count starts from zero; exitApp saves, and the
        // second runtime's load script restores.
        Env.dropStores();
        GameRuntime rt = Env.runtime();
        Env.runLoadScript(rt);
        s = rt.state;
        GameUtil.updateStats(run(0, 1, 0));
        GameUtil.updateStats(run(0, 1, 0));
        GameUtil.exitApp(rt);

        rt = Env.runtime();
        Env.runLoadScript(rt);
        s = rt.state;
        RunState r = run(0, 1, 0);
        r.model.table[22] = 7;
        GameUtil.updateStats(r);
        Env.dropStores();
        assertEquals(3, s.tally.ticks);
        // The count of 3 shows the two saved runs survived; (0.25 + 0.25 + 1.75) / 3 = 0.75, which
        // is 49152.
        assertEquals("mean of 0.25, 0.25 and 1.75", 49152, s.tally.table[0]);
    }

    @Test
    public void runWithoutPiecesDoesNotStopTheStats() {
        RunState r = run(0, 1, 0);
        // No pieces makes the divisor 0; updateStats must still count the run.
        r.model.table[28] = 0;
        GameUtil.updateStats(r);
        assertEquals(1, s.records.table[19]);
    }
}
