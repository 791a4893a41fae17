/*
 * Checks where the screen from pack 35 paints, once it is opened in a new runtime. Each test
 * renders the runtime through draw into a 240x400 image on black. litRows turns that image into
 * one lit flag per row, and any looks for a lit row within a band. A test asserts which bands are
 * lit after it moves the screen, shifts the translation or hides a child.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

/** Drawing a widget tree from a shipped pack into an lcdui Image through DrawContext. */
public class DrawTest {
    private GameRuntime root;
    private Button screen;

    /** A screen from its pack, shown in the runtime, which the canvas paints. */
    @Before
    public void setUp() throws Exception {
        // Env.runtime clears the packs already read, so each test loads entry 0 afresh.
        root = Env.runtime();
        screen = (Button) GameUtil.loadResource(35).entries[0];
        GameUtil.open(screen);
    }

    /** Rows of the 240x400 image that hold a light pixel. */
    private static boolean[] litRows(Image img) {
        // Only the low byte (blue) of each pixel is tested; on the black background a value above
        // 0x80 marks drawn content. i / 240 gives the row: pixel 86400 falls on row 360.
        int[] px = new int[240 * 400];
        img.getRGB(px, 0, 240, 0, 0, 240, 400);
        boolean[] rows = new boolean[400];
        for (int i = 0; i < px.length; i++)
            if ((px[i] & 0xFF) > 0x80)
                rows[i / 240] = true;
        return rows;
    }

    private boolean[] draw(short translateY) {
        Image img = Image.createImage(240, 400);
        Graphics g = img.getGraphics();
        g.setColor(0);
        g.fillRect(0, 0, 240, 400);
        DrawContext ctx = new DrawContext(g);
        ctx.translateY = translateY;
        root.render(ctx);
        assertEquals("render leaves the translation as it found it", translateY, ctx.translateY);
        return litRows(img);
    }

    /**
     * Bounds are clamped to the image; to is exclusive, so any(rows, 380, 400) checks rows 380 to
     * 399.
     */
    private static boolean any(boolean[] rows, int from, int to) {
        for (int y = Math.max(0, from); y < Math.min(rows.length, to); y++)
            if (rows[y])
                return true;
        return false;
    }

    @Test
    public void labelsAreDrawnAtTheirPlaceInTheTree() {
        boolean[] rows = draw((short) 0);
        assertTrue("title at the top", any(rows, 0, 16));
        assertTrue("status label in the bar at y 360", any(rows, 360, 378));
        assertFalse(any(rows, 20, 355));
        assertFalse(any(rows, 380, 400));
    }

    @Test
    public void containerPositionMovesItsChildren() {
        // The screen moves to y 100 and is drawn at translateY -40, so the title band at 0 to 16
        // lands at 60 to 76. The bar at 360 moves to 420, below the image.
        GameUtil.setPositionAndRefresh((short) 0, (short) 100, screen);
        boolean[] rows = draw((short) -40);
        assertTrue(any(rows, 60, 76));
        assertFalse(any(rows, 0, 58));
        assertFalse(any(rows, 80, 400));
    }

    @Test
    public void hiddenWidgetsAreNotDrawn() {
        // With the first child disabled, rows 340 to 399 must stay dark while the title still
        // draws.
        screen.firstChild.enabled = false;
        boolean[] rows = draw((short) 0);
        assertTrue(any(rows, 0, 16));
        assertFalse(any(rows, 340, 400));
    }
}
