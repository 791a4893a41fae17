import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

/**
 * The Records unit (kind 3, opened as the menu opens it): its list codes 65, 68, 69 and 70 start the screens of its step
 * machine, each screen shows what executeOpcode computes from the kept tables, 4 goes back and -16 leaves for the menu.
 */
public class RecordsTest {
    private GameRuntime rt;
    private Unit records;
    private int t;

    @Before
    public void setUp() throws Exception {
        rt = Env.runtime();
        Env.runLoadScript(rt);
        GameCore.processEntry(GameUtil.getEntryAt(15, null), null);
        records = rt.state.actions.pending;
        tick();
        assertEquals(6, records.phase);
    }

    /** Runs the loop as the MIDlet does until the unit is shown and its chosen screen is up. */
    private void tick() throws InterruptedException {
        for (int i = 0; i < 300; i++) {
            rt.state.actions.onResize(240, 400);
            GameUtil.broadcastEvent(t += 40, 40, rt.input);
            if (records.phase == 6 && (records.nextGoal == null || records.nextGoal.image != null))
                return;
            Thread.sleep(5);
        }
    }

    private Game key(int code, int step) throws InterruptedException {
        assertTrue(GameUtil.handleInput(code, records));
        tick();
        assertEquals(step, records.step);
        return records.nextGoal;
    }

    private static String text(Game g, int slot) {
        return GameCore.toText(((SpriteLayer) GameUtil.getAt(slot, g.node.target)).frameState);
    }

    /** A finished run of a minute at speed 2 reaching 9 ticks, 5 in stat 0, 20 placed, 30 in the rate stat. */
    private static RunState run() {
        RunState r = new RunState();
        r.model = new AnimationState(2, 9, 0);
        r.bank = new Owner();
        r.bank.anim = r.model;
        r.timerStart = (int) System.currentTimeMillis() - 60000;
        r.detected = true;
        r.model.table[0] = 5;
        r.model.table[2] = 20;
        r.model.table[18] = 30;
        return r;
    }

    @Test
    public void statisticsShowTheRecordsTableThenBackLeadsToTheListAndTheMenu() throws Exception {
        GameUtil.updateStats(run());
        Game g = key(68, 4);
        assertEquals(12, g.opcode);
        assertEquals("5", text(g, 8));
        assertEquals("20", text(g, 9));
        assertEquals("best rate, grouped", "3,000", text(g, 30));
        assertEquals("play time", "00:01:00", text(g, 33));
        assertSame(g.button, records.sprite.firstChild);

        assertNull(key(4, 0));
        assertNull("the screen left the area", records.sprite.firstChild);
        assertTrue(GameUtil.handleInput(-16, records));
        assertEquals(4, rt.state.actions.target.kind);
    }

    @Test
    public void levelsShowTheBestsOfVoiceZeroAndOpenALevel() throws Exception {
        rt.state.phase = 1;
        GameUtil.updateStats(run());
        Game g = key(70, 6);
        assertEquals(5, g.opcode);
        assertEquals("9", text(g, 17 + 2));
        assertEquals("0", text(g, 17 + 3));
        assertEquals("IV.", text(g, 29 + 3));
        assertEquals("XII.", text(g, 29 + 11));

        Game level = key(28, 7);
        assertEquals(22, level.opcode);
        assertEquals(GameCore.toText(GameUtil.getPresetAt(level.node.target, 6)), text(level, 0));
        assertEquals(5, key(4, 6).opcode);
    }

    @Test
    public void medalsOpenTheirPagesAndTheGradeWithItsTwoBoxes() throws Exception {
        GameUtil.updateStats(run());
        assertEquals(23, key(65, 1).opcode);
        Game page = key(67, 3);
        assertEquals(13, page.opcode);
        assertEquals(GameCore.toText(GameUtil.getPresetAt(page.node.target, 7)), text(page, 2));
        assertEquals(23, key(4, 1).opcode);

        // The grade screen is filled as applyStep fills it (its handleOpcode needs a game.input no line sets).
        assertTrue(GameUtil.handleInput(66, records));
        Game g = records.nextGoal;
        assertEquals(0, g.opcode);
        GameCore.prepare(g);
        assertEquals(GameCore.toText(GameUtil.getPresetAt(g.node.target, 11)), text(g, 2));
        assertEquals(GameCore.toText(Core.formatNumber(rt.state.voices[1].sample[0], (byte) 5)), text(g, 4));
        assertSame(GameUtil.getSlotAt(g.node.target, 7), g.drawCmd.atlasRef);
        assertSame(GameUtil.getSlotAt(g.node.target, 8), g.drawCmd2.atlasRef);
        assertEquals(5, g.drawCmd2.opcode);
    }

    @Test
    public void bestsOpen() throws Exception {
        Game g = key(69, 5);
        assertEquals(3, g.opcode);
        assertNotNull(g.count);
        assertSame(g.button, records.sprite.firstChild);
    }
}
