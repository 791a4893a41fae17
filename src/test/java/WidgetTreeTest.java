/*
 * Builds small Button trees to test two things. One is the child chain that appendNode and
 * unlinkNode keep through firstChild, lastChild and each child's link field. The other is that
 * dispatchEvent, starting at a given widget, calls handleEvent and then handleDefault on it and on
 * each container above it. Bubbling stops at the first hook that returns true, and the shared log
 * records the order of calls.
 */
import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

/** Widget tree: child chains (GameUtil.appendNode / unlinkNode) and event bubbling (GameUtil.dispatchEvent). */
public class WidgetTreeTest {
    /**
     * Shared by every probe, so one list shows the order of hook calls across the whole tree.
     */
    private final List<String> log = new ArrayList<String>();

    /** Records the hooks dispatchEvent calls; consumes one event code in one of the two hooks. */
    private class Probe extends Button {
        final String name;
        /**
         * MIN_VALUE is a code the tests never send, so a probe consumes nothing until a test sets
         * one of these fields.
         */
        int consumeInHandle = Integer.MIN_VALUE;
        int consumeInDefault = Integer.MIN_VALUE;

        Probe(String name) {
            this.name = name;
        }

        public boolean handleEvent(Widget source, int code, int value) {
            log.add(name + ".handle" + code + "/" + value);
            return code == consumeInHandle;
        }

        public boolean handleDefault(Widget source, int code, int value) {
            log.add(name + ".default" + code);
            return code == consumeInDefault;
        }
    }

    @Before
    public void setUp() throws Exception {
        Env.runtime();
    }

    private static List<Widget> children(Button b) {
        List<Widget> out = new ArrayList<Widget>();
        // The chain runs from firstChild through each child's parent field, which acts here as the
        // next-sibling link.
        for (Widget w = b.firstChild; w != null; w = w.parent)
            out.add(w);
        return out;
    }

    @Test
    public void childChainsKeepOrderThroughAppendAndUnlink() {
        Button box = new Button();
        Button a = new Button(), b = new Button(), c = new Button();
        GameUtil.appendNode(a, box);
        GameUtil.appendNode(b, box);
        GameUtil.appendNode(c, box);
        assertEquals(3, GameUtil.countChildren(box));
        assertSame(c, box.lastChild);

        GameUtil.unlinkNode(b, box);
        assertEquals(java.util.Arrays.asList(a, c), children(box));
        // Unlinking clears the removed widget's link; once c is gone, a is last and its link is
        // null too.
        assertNull(b.parent);
        GameUtil.unlinkNode(c, box);
        assertSame(a, box.lastChild);
        assertNull(a.parent);
        GameUtil.appendNode(b, box);
        assertEquals(java.util.Arrays.asList(a, b), children(box));
        GameUtil.unlinkNode(a, box);
        assertSame(b, box.firstChild);
        GameUtil.unlinkNode(b, box);
        assertNull(box.firstChild);
        assertNull(box.lastChild);
    }

    @Test
    public void eventsBubbleUpTheContainersUntilConsumed() {
        Probe root = new Probe("root"), box = new Probe("box"), leaf = new Probe("leaf");
        Core.attach(root, box);
        Core.attach(box, leaf);
        box.consumeInDefault = 7;
        root.consumeInHandle = 8;

        GameUtil.dispatchEvent(leaf, 7, 3, leaf);
        // Box consumes 7 in its default hook, so root is never called.
        assertEquals(java.util.Arrays.asList("leaf.handle7/3", "leaf.default7", "box.handle7/3", "box.default7"), log);
        log.clear();
        GameUtil.dispatchEvent(leaf, 8, 0, box);
        // Starting at box skips leaf; root consumes 8 in handleEvent, so its default hook does not
        // run.
        assertEquals(java.util.Arrays.asList("box.handle8/0", "box.default8", "root.handle8/0"), log);
        log.clear();
        GameUtil.dispatchEvent(leaf, 9, 0, leaf);
        // Nothing consumes 9, so all three widgets log two hooks each, giving 6 entries.
        assertEquals("an unconsumed event reaches the top and stops", 6, log.size());
    }
}
