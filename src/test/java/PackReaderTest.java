/*
 * Checks GameUtil.loadResource against the shipped packs. After Env.runtime() sets up the runtime,
 * each test loads a pack by id and inspects the returned Frame's entries, dependencies and cache.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

/** The pack reader (GameUtil.loadResource / deserialize / readValue) on the packs shipped in src/main/resources. */
public class PackReaderTest {

    @Before
    public void setUp() throws Exception {
        Env.runtime();
    }

    @Test
    public void textPackReadsEveryEntryAndIsCachedUnderItsMaskedId() {
        // Pack 57 holds 96 text entries, each a BitString that GameCore.toText turns into a
        // string.
        Frame texts = GameUtil.loadResource(57);
        assertEquals(96, texts.entryCount);
        assertEquals("Text 0", GameCore.toText((BitString) texts.entries[0]));
        assertEquals("Text 95", GameCore.toText((BitString) texts.entries[95]));
        // A different id, which the loader masks to the same pack, must return the very Frame
        // cached by the first load, not a fresh read.
        assertSame(texts, GameUtil.loadResource(-2145484743));
        assertNull("the back-reference table is dropped after reading", texts.inlineValues);
    }

    @Test
    public void screenPackBuildsAWidgetTree() {
        Frame pack = GameUtil.loadResource(35);
        Button screen = (Button) pack.entries[0];
        assertEquals(240, screen.width);
        assertEquals(400, screen.height);
        Button bar = (Button) screen.firstChild;
        // The nested bar's image field holds its parent screen, and the bar's first child is the
        // label.
        assertSame(screen, bar.image);
        assertEquals(360, bar.posY);
        SpriteLayer label = (SpriteLayer) bar.firstChild;
        assertEquals("Loading", GameCore.toText(label.text));
        assertSame("a later entry refers back to the nested widget", bar, pack.entries[1]);
        assertTrue(screen.lastChild instanceof SpriteLayer);
    }

    @Test
    public void aDependencyIsLoadedFirstAndItsValuesAreTheFirstBackReferences() {
        // Test pack 32001: one dependency (pack 57), one value: a reference to index 5.
        Frame pack = GameUtil.loadResource(32001);
        // The dependency must be the very Frame that the cache gives for pack 57.
        assertSame(GameUtil.loadResource(57), pack.dependencies[0]);
        assertSame(pack.dependencies[0].entries[5], pack.entries[0]);
    }

    @Test
    public void missingPackIsEmpty() {
        // An id with no pack still yields a Frame, with an empty entries array rather than null.
        Frame none = GameUtil.loadResource(32000);
        assertEquals(0, none.entries.length);
    }
}
