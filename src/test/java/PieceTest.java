/*
 * Drives the falling-piece commands through GameUtil.handleCommand on a bare well. setUp wires a
 * Well, a UnitData and an ActionState together, piece() places a Slot as the unit's falling piece,
 * and press() sends a command several times, requiring that each one is handled. The assertions
 * read end as the piece's column and start as its row, in a well of columns 0 to 9 with rows down
 * to 39.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

/** Falling-piece controls (GameUtil.handleCommand on the unit's ActionState) and their limits (GameCore.canMove). */
public class PieceTest {
    private UnitData data;
    private ActionState keys;
    private Well well;

    @Before
    public void setUp() throws Exception {
        Env.runtime();
        well = new Well();
        data = new UnitData(null, 0);
        data.well = well;
        data.stats = new AnimationState(0, 0, 0);
        keys = new ActionState(data);
    }

    /**
     * The owner Head links the slot back to the unit data, and moveSlot places the slot at column
     * x, row y.
     */
    private Slot piece(int type, int x, int y) {
        Slot s = new Slot(well, type);
        s.owner = new Head();
        s.owner.unit = data;
        GameCore.moveSlot(x, y, s);
        data.fallingPiece = s;
        return s;
    }

    private void press(int command, int times) {
        for (int i = 0; i < times; i++)
            assertTrue(GameUtil.handleCommand((byte) command, false, keys));
    }

    @Test
    public void piecesMoveUntilWallsFloorAndStack() {
        Slot square = piece(1, 4, 19);
        press(0, 10);
        assertEquals("left wall: the square's left column is 0", 1, square.end);
        press(1, 12);
        assertEquals(9, square.end);
        press(2, 30);
        assertEquals("floor: the square's lower row is 39", 38, square.start);

        Slot next = piece(1, 9, 19);
        // Sets bit 8 of row 37's extraFlags, and the square at column 9 then stops with its lower
        // row at 36.
        well.lines[37].extraFlags |= 1 << 8;
        press(2, 30);
        assertEquals("rests on an occupied cell", 35, next.start);
        press(0, 1);
        assertEquals(8, next.end);
        assertFalse(GameCore.canMove(0, 2, next));
    }

    @Test
    public void partsAboveTheWellAreFree() {
        Slot square = piece(1, 4, -1);
        // Leaves row 0 full except columns 3 and 4, which hold the square's lower row. Its upper
        // row, -1, is above the well, so the piece fits where it stands, but a shift of one to the
        // right meets column 5.
        well.lines[0].filledColumns = 0x3FF & ~(1 << 3 | 1 << 4);
        assertTrue(GameCore.canMove(0, 0, square));
        assertFalse(GameCore.canMove(1, 0, square));
    }

    @Test
    public void pinnedPieceDoesNotMoveSideways() {
        Slot square = piece(1, 4, 19);
        data.pinned = true;
        press(0, 1);
        press(1, 1);
        assertEquals(4, square.end);
    }

    @Test
    public void turnAtTheWallKicksInsideAndABlockedTurnChangesNothing() {
        Slot t = piece(3, 9, 20);
        press(4, 1);
        assertEquals(1, t.size);
        assertEquals(8, t.end);
        assertEquals(20, t.start);

        Slot u = piece(3, 5, 20);
        // Fills rows 17 to 24 except for a pocket: column 5 in rows 19 and 21, and columns 4 and 5
        // in row 20. Both turn commands must still be handled, and the piece must end unturned
        // where it started.
        for (int row = 17; row <= 24; row++)
            well.lines[row].filledColumns = 0x3FF;
        well.lines[19].filledColumns &= ~(1 << 5);
        well.lines[20].filledColumns &= ~(1 << 4 | 1 << 5);
        well.lines[21].filledColumns &= ~(1 << 5);
        press(4, 1);
        press(5, 1);
        assertEquals(0, u.size);
        assertEquals(5, u.end);
        assertEquals(20, u.start);
    }
}
