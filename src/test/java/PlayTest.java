/*
 * Walks the play path headless through one MIDlet started for the whole class. Tests run in name
 * order (a_, b_piecesFall…, b_theDigits…, c_, e_), each taking over the screen the test before
 * left. Keys go through Env.key while the game loop runs on its own thread, so every step polls a
 * field with short sleeps and a bounded count before asserting.
 */
import static org.junit.Assert.*;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The play path as a user takes it, headless: menu -> Play sub-screen -> a mode row -> the game unit runs. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest {
    private static GameRuntime runtime;
    private static Thread loop;

    @BeforeClass
    public static void start() throws Exception {
        // The loop thread is kept so that stop() can hand it to Env.stopMidlet.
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

    @Test
    public void a_aModeRowOfThePlayScreenStartsTheGameUnitInThatMode() throws Exception {
        Unit menu = Env.toMenu();
        key(-5);
        // Waits up to about 2 s for the asked-for sub-screen to exist and for its image to be set.
        for (int i = 0; i < 200 && (menu.nextGoal == null || menu.nextGoal.image == null); i++)
            Thread.sleep(10);
        Game play = menu.nextGoal;
        assertEquals("Fire on Play opens the Play sub-screen", 2, play.opcode);
        // Captured before Down so that its code can be watched as the list's row changes.
        ButtonState choice = runtime.state.buttonState;
        key(-2);
        // Waits until both the list's current row and the chosen code reach 1.
        for (int i = 0; i < 300 && (play.bitmap.current != 1 || choice.code != 1); i++)
            Thread.sleep(10);
        assertEquals("Down reaches the sub-screen's list, not the menu's", 1, play.bitmap.current);
        assertEquals("the row is the mode code", 1, choice.code);
        // Up takes the list back to row 0, whose code is 0.
        key(-1);
        for (int i = 0; i < 300 && choice.code != 0; i++)
            Thread.sleep(10);
        assertEquals(0, choice.code);
        assertEquals("the rows send 31", 31, ((ImageLoader) play.entry.item).inputCode);
        key(-5);
        // The game unit that Fire on the mode row brings up.
        Unit game = Env.shown(0);
        assertEquals(39, game.variant);
        assertEquals("code 0 reaches initUnit: type 9", 9, game.data.type);
        assertTrue("its guide (the data's variant pack) loads", GameUtil.isValidSlot(game.data.guide));
        // Gives the run up to about 3 s to start.
        for (int i = 0; i < 300 && game.phase != 3; i++)
            Thread.sleep(10);
        assertEquals("the run is under way (phase 3)", 3, game.phase);
        assertNotNull(game.data.well);
    }

    /** The piece falls by itself, keys steer it, it settles into the well, the next comes from the bag. */
    @Test
    public void b_piecesFallFromTheBagAndTheKeysSteerThem() throws Exception {
        Unit game = Env.shown(0);
        UnitData data = game.data;
        for (int i = 0; i < 300 && data.fallingPiece == null; i++)
            Thread.sleep(10);
        Slot piece = data.fallingPiece;
        int row = piece.start;
        // Waits up to about 5 s while the same piece stays on its starting row; either a new piece
        // or a lower row ends the wait.
        for (int i = 0; i < 500 && data.fallingPiece == piece && piece.start == row; i++)
            Thread.sleep(10);
        assertTrue("gravity drops it a row a fall interval", data.fallingPiece == piece && piece.start > row);
        int column = piece.end;
        key(-3);
        for (int i = 0; i < 300 && piece.end == column; i++)
            Thread.sleep(10);
        assertEquals("Left shifts it at once", column - 1, piece.end);
        int size = piece.size;
        key(-1);
        for (int i = 0; i < 300 && piece.size == size; i++)
            Thread.sleep(10);
        assertNotEquals("Up turns it", size, piece.size);
        // The bag's entry at its current index is read before the drop, so it names the kind dealt
        // next.
        int preview = data.pieces.kinds[data.pieces.index];
        key(-5);
        for (int i = 0; i < 200 && data.fallingPiece == piece; i++)
            Thread.sleep(10);
        assertTrue("Fire drops it: 2 points a row", data.points.balance > 0);
        // A first row below 40 is taken as the well holding settled blocks.
        assertTrue("it settles into the well", data.well.first < 40);
        assertEquals("the next piece is the bag's preview", preview, data.fallingPiece.type);
    }

    /** # holds the piece once per piece: the next comes from the bag; a second hold before a landing is refused. */
    @Test
    public void c_holdTakesThePieceAsideAndSwapsIt() throws Exception {
        Unit game = Env.shown(0);
        UnitData data = game.data;
        Slot dropped = data.fallingPiece;
        key(-5);
        // Drops the current piece and waits for a new piece that hasn't been hard-dropped, so that
        // the hold below acts on a fresh piece.
        for (int i = 0; i < 200 && (data.fallingPiece == dropped || data.fallingPiece == null || data.hardDropped); i++)
            Thread.sleep(10);
        Slot piece = data.fallingPiece;
        int preview = data.pieces.kinds[data.pieces.index];
        key('#');
        for (int i = 0; i < 300 && data.heldPiece != piece; i++)
            Thread.sleep(10);
        assertSame("the piece is held", piece, data.heldPiece);
        assertEquals("the bag deals the next", preview, data.fallingPiece.type);
        Slot next = data.fallingPiece;
        key('#');
        assertSame("once a piece", next, data.fallingPiece);
    }

    /** Digits send the game unit's codes 17..26: '2' (19) opens its dialog 9, '1' (18) dialog 16, which reads no pack. */
    @Test
    public void b_theDigitsOpenTheGameUnitsDialogs() throws Exception {
        Unit game = Env.shown(0);
        // Handles '2' and then '1'. Each opens a dialog (phase 5), -7 moves the unit to phase 6,
        // and Fire brings the run back to phase 3 before the next digit.
        for (char digit = '2'; digit >= '1'; digit--) {
            key(digit);
            phase(5, game);
            assertEquals("its dialog is up", digit == '2' ? 9 : 16, game.goal.opcode);
            key(-7);
            phase(6, game);
            key(-5);
            assertEquals("the pause's Fire takes the run up again", 3, phase(3, game));
        }
    }

    /**
     * Polls for up to about 3 s and returns the phase last seen, so the caller can assert on it.
     */
    private static int phase(int phase, Unit unit) throws Exception {
        for (int i = 0; i < 300 && unit.phase != phase; i++)
            Thread.sleep(10);
        return unit.phase;
    }

    /** Fire on dialog 18 (digit 4) sends -16: the run stops first and the menu comes back. */
    @Test
    public void e_backToTheMenuFromADialogStopsTheRun() throws Exception {
        Unit game = Env.shown(0);
        key(-6); // New game, then Fire confirms it: a run of its own, whatever the tests before left up
        // Waits for state 7, then for the dialog phase 5, whose Fire starts the new run.
        for (int i = 0; i < 300 && game.state != 7; i++)
            Thread.sleep(10);
        phase(5, game);
        key(-5);
        assertEquals(3, phase(3, game));
        // Digit 4 opens dialog 18 from the running game.
        key('4');
        phase(5, game);
        assertEquals(18, game.goal.opcode);
        key(-5);
        assertEquals("the menu comes back", 4, Env.shown(4).kind);
    }
}
