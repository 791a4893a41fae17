import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

/** A game's label and layout pack; the sound option. */
public class ReaderTest {

    @Before
    public void setUp() throws Exception {
        Env.runtime();
    }

    @Test
    public void aGameGetsItsLabelAndItsLayoutPack() {
        // Variant 2 is what the menu's Play entry starts (startAction 0).
        Game game = new Game(null, null, null, 2);
        GameUtil.assignText(game);
        assertEquals("Text 42", GameCore.toText(game.label));
        // executeOpcode reads the game's slots from node.target.
        assertSame(GameUtil.loadResource(0x0015002A), game.node.target);
        assertTrue(GameCore.isLoaded(game));
    }

    @Test
    public void theSoundOptionTurnsTheSoundOffAndOnAgain() {
        boolean on = GameUtil.isSoundEnabled();
        assertTrue(GameUtil.handleCommand(62, new Entry()));
        assertEquals(!on, GameUtil.isSoundEnabled());
        GameUtil.handleCommand(62, new Entry());
        assertEquals(on, GameUtil.isSoundEnabled());
    }
}
