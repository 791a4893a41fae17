/*
 * Builds a game unit the way the menu's choice would and binds the game's layout to it. The tests
 * then check that the HUD text widgets and an animated layout property follow the unit's clocks
 * and the input events. Each test gets a fresh runtime from setUp.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

/** During a game: animated properties and the HUD. */
public class HudTest {
    private GameRuntime rt;

    @Before
    public void setUp() throws Exception {
        rt = Env.runtime();
    }

    /** The kind-0 unit as ActionProcessor's setup leaves it: its five clocks and its session. */
    private Unit gameUnit() {
        // The menu's choice: mode 0, code 8 (data type 0).
        rt.state.buttonState.mode = 0;
        rt.state.buttonState.code = 8;
        Unit unit = new Unit(39, 1507374, 0);
        unit.pointer = new TimerState(5);
        unit.origin = new TimerState(0);
        unit.target = new TimerState(2);
        unit.cursor = new TimerState(3);
        unit.marker = new TimerState(4);
        // The five clocks are attached before initUnit and initSession run, in that order.
        GameUtil.initUnit(unit);
        GameUtil.initSession(unit);
        return unit;
    }

    /** The first value of the game's pack of the given class. */
    private static Object packValue(Class<?> c) {
        Frame pack = GameUtil.loadResource(1507374);
        for (int i = 0; i < pack.entries.length; i++)
            if (c.isInstance(pack.entries[i]))
                return pack.entries[i];
        return null;
    }

    @Test
    public void theHudShowsTheScoreAndTheClockEachFrame() {
        Unit unit = gameUnit();
        unit.layout = GameUtil.loadResource(1507374);
        unit.overlay = new Button();
        // Layout and overlay are assigned before finalizeLayout; after it, an origin clock update
        // rewrites the score text and a cursor clock update writes the clock text.
        GameUtil.finalizeLayout(unit);
        SpriteLayer score = (SpriteLayer) GameUtil.getAt(8, unit.layout);
        SpriteLayer clock = (SpriteLayer) GameUtil.getAt(10, unit.layout);
        GameCore.prepare(unit.data);
        unit.data.score = 120;
        unit.origin.update(0, 61500);
        assertEquals("120", GameCore.toText(score.text));
        unit.cursor.update(0, 61500);
        // 61500 ms shows as minutes and seconds, 01:01, with the half second dropped; the
        // following check shows the score text is left unchanged.
        assertEquals("01:01", GameCore.toText(clock.text));
        assertEquals("120", GameCore.toText(score.text));
    }

    @Test
    public void theLayoutsAnimatedPropertyMovesItsWidgetInTheSidePanel() {
        Unit unit = gameUnit();
        unit.layout = GameUtil.loadResource(1507374);
        unit.overlay = new Button();
        GameUtil.finalizeLayout(unit);
        Resampler property = (Resampler) packValue(Resampler.class);
        SpriteLayer digits = (SpriteLayer) property.sink;
        assertSame("put in the side panel (frame button 8), which hides with the run", GameUtil.getNodeAt(unit.layout, 21), digits.image);
        assertEquals(192, digits.posX);
        rt.input.onEvent(0, 40);
        rt.input.onEvent(496, 40);
        // Input events at 0, 496 and 992 drive the property: 496 is half of 992, so posX is half
        // way from 192 to 168, which is 180.
        assertEquals("half way to the second key, 24 to the left", 180, digits.posX);
        rt.input.onEvent(992, 40);
        assertEquals(168, digits.posX);
        assertEquals(4, digits.posY);
    }
}
