import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

/** During a game: sounds, touch, timed tasks, animated properties and the HUD. */
public class HudTest {
    private GameRuntime rt;

    @Before
    public void setUp() throws Exception {
        rt = Env.runtime();
    }

    /** The kind-0 unit as ActionProcessor's setup leaves it: its five clocks and its session. */
    private Unit gameUnit() {
        Unit unit = new Unit(39, 1507374, 0);
        unit.pointer = new TimerState(5);
        unit.origin = new TimerState(0);
        unit.target = new TimerState(2);
        unit.cursor = new TimerState(3);
        unit.marker = new TimerState(4);
        GameUtil.initSession(unit);
        return unit;
    }

    @Test
    public void aConfirmedChoiceAsksForItsSoundOnlyWhileSoundIsOn() {
        Unit unit = gameUnit();
        MediaPlayerNode clip = rt.state.sounds[2].parent;
        assertEquals("audio/midi", clip.name);
        GameUtil.setEnabled(false, rt.state.player);
        unit.onEvent(null, 1, 0);
        assertNull(clip.player);
        GameUtil.setEnabled(true, rt.state.player);
        unit.onEvent(null, 1, 0);
        assertNotNull("updatePlayer made the clip's player", clip.player);
        boolean prefetched = false;
        for (int i = 0; i < GameCore.slotCount; i++)
            prefetched |= GameCore.current().next.children[i] == clip;
        assertTrue("and gave it a prefetch slot", prefetched);
    }
}
