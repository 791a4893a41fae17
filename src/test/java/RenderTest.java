/*
 * Checks that blocks are drawn by painting the emulated display into an offscreen 240x400 image
 * and sampling its pixels. startRun plays through to a running game unit, lit samples one pixel
 * per tile of a piece, and assertDrawn requires all four to be lit. The falling, preview, held and
 * landed pieces are checked in turn.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** What a user sees of a run, painted through the display as the phone paints it: the blocks. */
public class RenderTest {
    private static GameRuntime runtime;
    private static Thread loop;

    @BeforeClass
    public static void start() throws Exception {
        runtime = Env.startMidlet();
        loop = GameCore.app.thread;
    }

    @AfterClass
    public static void stop() throws Exception {
        Env.stopMidlet(loop);
    }

    private static void key(int code) throws Exception {
        Env.key(code, 100);
    }

    /** Answers the start questions until the menu is up, then Play and its first mode row. */
    private static UnitData startRun() throws Exception {
        // Polls for up to about 30 s until the finished unit is a kind-0 unit in phase 3 that has
        // a falling piece.
        Env.playFirstMode(Env.toMenu());
        for (int i = 0; i < 3000; i++) {
            Unit u = runtime.state.actions.finished;
            if (u != null && u.kind == 0 && u.phase == 3 && u.data.fallingPiece != null)
                return u.data;
            Thread.sleep(10);
        }
        fail("no run came up");
        return null;
    }

    /** Paints the screen and tells, for each tile, whether its block's middle is lit. */
    private static boolean[] lit(Tile first) {
        // Painting and sampling sit between GameUtil.enterLock and GameUtil.decrementCounter, with
        // the release in finally so it runs even if painting throws.
        GameUtil.enterLock();
        try {
            Image img = Image.createImage(240, 400);
            MIDletBridge.getMIDletAccess().getDisplayAccess().paint(img.getGraphics());
            // Sized for four tiles, so the walk below must meet no more than four.
            boolean[] lit = new boolean[4];
            int i = 0;
            for (Tile t = first; t != null; t = t.next, i++) {
                int[] px = new int[1];
                // Samples the pixel 6 right of and 6 below the origin of the tile's object; any
                // colour other than black counts as lit.
                img.getRGB(px, 0, 1, GameCore.computeOrigin(t.object) + 6, GameUtil.computeExtent(t.object) + 6, 1, 1);
                lit[i] = (px[0] & 0xFFFFFF) != 0;
            }
            return lit;
        } finally {
            GameUtil.decrementCounter();
        }
    }

    private static void assertDrawn(String what, Slot piece) {
        assertArrayEquals(what + ": each of its four blocks is drawn", new boolean[] { true, true, true, true },
                lit(piece.tiles));
    }

    @Test
    public void theFallingPieceThePreviewTheHeldPieceAndTheSettledBlocksAreDrawn() throws Exception {
        UnitData data = startRun();
        assertDrawn("the falling piece", data.fallingPiece);
        // The preview is the slot taken from the well's own slots.
        Slot preview = GameUtil.getSlot(data.well.ownSlots);
        assertEquals("the preview is the bag's next kind", data.pieces.kinds[data.pieces.index], preview.type);
        assertDrawn("the preview", preview);
        key('#');
        for (int i = 0; i < 300 && data.heldPiece == null; i++)
            Thread.sleep(10);
        assertDrawn("the held piece", data.heldPiece);
        Slot piece = data.fallingPiece;
        key(-5);
        for (int i = 0; i < 200 && data.fallingPiece == piece; i++)
            Thread.sleep(10);
        // A landed piece's tiles have no slot, yet they must still be drawn in the well.
        assertTrue("it has landed", piece.tiles.slot == null);
        assertDrawn("the landed piece, in the well", piece);
    }
}
