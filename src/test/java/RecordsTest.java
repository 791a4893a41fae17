import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

/**
 * The Records unit (kind 3, opened as the menu opens it): its list codes 65, 68 and 70 start the screens of its step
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
        records = GameUtil.unitForCode(15, null);
        GameCore.processEntry(records, null);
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
        return GameCore.toText(((SpriteLayer) GameUtil.getAt(slot, g.node.target)).text);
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
        assertEquals("best rate x100, two decimals", "30.00", text(g, 30));
        assertEquals("play time", "00:01:00", text(g, 33));
        assertSame(g.button, records.sprite.firstChild);

        assertNull(key(4, 0));
        assertNull("the screen left the area", records.sprite.firstChild);
        assertTrue(GameUtil.handleInput(-16, records));
        assertEquals(4, rt.state.actions.target.kind);
    }

    /** A key on the shown list (Up 1, Down 2, Fire 7), as the canvas sends it. */
    private Game press(int key, int step) throws InterruptedException {
        assertTrue(GameUtil.pressKey(key, records));
        tick();
        assertEquals(step, records.step);
        return records.nextGoal;
    }

    private static String preset(Game g, int slot) {
        return GameCore.toText(GameUtil.getPresetAt(g.node.target, slot));
    }

    /**
     * Levels: a row not reached reads value 4 and its page is locked; a row chosen stays shown when the list comes back;
     * once a run reaches the level, the list shows its label (without a restart) and its page is open.
     */
    @Test
    public void levelsShowTheBestsOfVoiceZeroAndOpenTheChosenLevel() throws Exception {
        rt.state.phase = 1;
        Game g = key(70, 6);
        assertEquals(5, g.opcode);
        assertEquals("not reached", preset(g, 4), text(g, 5 + 1));
        press(2, 6);
        Game level = press(7, 7);
        assertEquals("Fire sends the chosen row's 28", 22, level.opcode);
        assertEquals("the level of the second row", 1, level.value);
        assertEquals("locked", preset(level, 6), text(level, 0));
        g = key(4, 6);
        assertTrue("the chosen row is still shown", ((Widget) GameUtil.getEffectAt(g.node.target, 2).items[1]).enabled);

        GameUtil.updateStats(run());
        assertNull(key(4, 0));
        g = key(70, 6);
        assertNotEquals("reached: its own label", preset(g, 4), text(g, 5 + 1));
        assertEquals("9", text(g, 17 + 2));
        assertEquals("0", text(g, 17 + 3));
        assertEquals("IV.", text(g, 29 + 3));
        assertEquals("XII.", text(g, 29 + 11));
        press(2, 6);
        assertEquals("open", preset(level = press(7, 7), 5), text(level, 0));
    }

    /** The colour of the screen's pixel at (x, y) once the runtime's tree is drawn. */
    private int pixel(int x, int y) {
        Image img = Image.createImage(240, 400);
        rt.render(new DrawContext(img.getGraphics()));
        int[] px = new int[1];
        img.getRGB(px, 0, 1, x, y, 1, 1);
        return px[0] & 0xFFFFFF;
    }

    @Test
    public void theChosenMedalOpensItsGradeWithItsTwoBoxesDrawn() throws Exception {
        GameUtil.updateStats(run());
        assertEquals(23, key(65, 1).opcode);
        press(2, 1);
        press(2, 1);
        Game g = press(7, 2);
        assertEquals("Fire sends the chosen item's 66", 0, g.opcode);
        assertEquals(2, g.index);
        assertEquals(GameCore.toText(GameUtil.getPresetAt(g.node.target, 11 + 2)), text(g, 2));
        assertEquals(GameCore.toText(Core.formatNumber(rt.state.progressTables[1].sample[2], (byte) 5)), text(g, 4));
        assertFalse("handleOpcode hid its text", g.sprite.enabled);

        // Each box fills its area: border and centre from the skin's parts.
        DrawCommand[] boxes = { g.drawCmd, g.drawCmd2 };
        for (int i = 0; i < 2; i++) {
            int x = GameCore.computeOrigin(boxes[i]), y = GameUtil.computeExtent(boxes[i]);
            assertEquals(0xFFFFFF, pixel(x, y));
            assertEquals(0x404060, pixel(x + boxes[i].width / 2, y + boxes[i].height / 2));
        }
        assertEquals(g.okButton.width, g.drawCmd2.width);
        assertEquals(23, key(4, 1).opcode);
    }

    @Test
    public void theMedalsListsLastItemOpensItsPage() throws Exception {
        assertEquals(23, key(65, 1).opcode);
        press(1, 1);
        Game page = press(7, 3);
        assertEquals("Fire sends the last item's 67", 13, page.opcode);
        assertEquals(GameCore.toText(GameUtil.getPresetAt(page.node.target, 7 + 6)), text(page, 2));
        assertEquals(23, key(4, 1).opcode);
    }
}
