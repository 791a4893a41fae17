import static org.junit.Assert.*;

import javax.microedition.media.Player;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FlowTest {
    private static GameRuntime runtime;
    private static Thread loop;
    /** When play() last asked for a run: the run's clock starts after it. */
    private static long played;

    @BeforeClass
    public static void start() throws Exception {
        runtime = Env.startMidlet("--resizableDevice", "240", "400");
        loop = GameCore.app.thread;
    }

    @AfterClass
    public static void stop() throws Exception {
        Env.stopMidlet(loop);
    }

    private static void key(int code) throws Exception {
        Env.key(code, 150);
    }

    /** A drag on the phone's screen from y0 to y1 at x 100, released holdMs after the game took it; then a pause for the loop. */
    private static void drag(int y0, int y1, int holdMs) throws Exception {
        DisplayAccess da = MIDletBridge.getMIDletAccess().getDisplayAccess();
        da.pointerPressed(100, y0);
        da.pointerDragged(100, y1);
        for (int i = 0; i < 300 && runtime.state.claimHandler.state == 0; i++)
            Thread.sleep(10);
        Thread.sleep(holdMs);
        da.pointerReleased(100, y1);
        Thread.sleep(200);
    }

    private static Unit play() throws Exception {
        Unit menu = Env.toMenu();
        played = System.currentTimeMillis();
        Unit game = Env.playFirstMode(menu);
        for (int i = 0; i < 300 && game.phase != 3; i++)
            Thread.sleep(10);
        return game;
    }

    private static Unit run() throws Exception {
        Unit u = runtime.state.actions.finished;
        if (u == null || u.kind != 0)
            u = play();
        for (int i = 0; i < 300 && (u.phase != 3 || u.data.fallingPiece == null); i++)
            Thread.sleep(10);
        assertEquals("a run is under way", 3, u.phase);
        return u;
    }

    /** Waits until the unit is in the phase. */
    private static void await(int phase, Unit u) throws Exception {
        for (int i = 0; i < 300 && u.phase != phase; i++)
            Thread.sleep(10);
        assertEquals(phase, u.phase);
    }

    /** The right soft key (Pause) opens the pause dialog: the run stands still, also over pauseApp; Fire resumes it. */
    @Test
    public void a_pauseAndResume() throws Exception {
        Unit game = run();
        assertEquals("the soft keys show their labels: 6 New game, 4 Pause", 6, game.leftSoftkey.position);
        assertEquals(4, game.rightSoftkey.position);
        key(-7);
        await(6, game);
        assertEquals("dialog 3", 3, game.state);
        assertEquals(3, game.goal.opcode);
        Slot piece = game.data.fallingPiece;
        int row = piece.start;
        MIDletBridge.getMIDletAccess().pauseApp();
        MIDletBridge.getMIDletAccess().startApp();
        Thread.sleep(1500);
        assertSame("pauseApp keeps the game", game, runtime.state.actions.finished);
        assertEquals("paused: the piece stands", row, piece.start);
        key(-5);
        await(3, game);
        assertNull("the dialog is closed", game.goal);
        for (int i = 0; i < 500 && piece.start == row && game.data.fallingPiece == piece; i++)
            Thread.sleep(10);
        assertTrue("resumed: the piece falls again", piece.start > row || game.data.fallingPiece != piece);
    }

    /** A flick up pauses the run as the Pause key does, a flick down resumes it; a slow drag does neither. */
    @Test
    public void b_flickPausesAndResumes() throws Exception {
        Unit game = run();
        assertSame("the run holds the touches", game, runtime.state.claimHandler.owner);
        drag(300, 250, 500);
        assertEquals("a slow drag up goes on playing", 3, game.phase);
        assertEquals(0, game.state);
        drag(300, 250, 0);
        await(6, game);
        assertEquals("a flick up pauses", 3, game.state);
        drag(100, 150, 500);
        assertEquals("a slow drag down leaves the pause", 6, game.phase);
        drag(100, 150, 0);
        await(3, game);
        assertEquals("a flick down resumes", 0, game.state);
    }

    /** The left soft key (New game) asks; Fire starts the run anew on an empty well. */
    @Test
    public void c_restart() throws Exception {
        Unit game = run();
        key(-5);
        for (int i = 0; i < 200 && game.data.well.first == 40; i++)
            Thread.sleep(10);
        assertTrue("a piece lies in the well", game.data.well.first < 40);
        key(-6);
        await(5, game);
        assertEquals("dialog 7", 7, game.goal.opcode);
        key(-5);
        await(3, game);
        assertEquals("an empty well", 40, game.data.well.first);
        assertEquals(0, game.data.points.balance);
        for (int i = 0; i < 300 && game.data.fallingPiece == null; i++)
            Thread.sleep(10);
        assertNotNull("a new piece", game.data.fallingPiece);
    }

    /** Back on the pause dialog leaves the game for the menu, and Play starts a new run. */
    @Test
    public void d_backToTheMenuFromTheGame() throws Exception {
        Unit game = run();
        key(-5);
        for (int i = 0; i < 200 && game.data.well.first == 40; i++)
            Thread.sleep(10);
        Tile landed = null;
        for (int i = 0; landed == null && i < 10; i++)
            landed = game.data.well.lines[39].cells[i];
        key(-7);
        await(6, game);
        key(-7);
        Unit menu = Env.shown(4);
        assertNotSame(game, menu);
        assertNull("the run's blocks left the (shared) well", landed.button.image);
        Unit again = run();
        assertNotSame("Play starts a new run", game, again);
        assertNotNull("its HUD is on the screen again", again.origin.label.image);
    }

    private static String text(Game g, int slot) {
        return GameCore.toText(((SpriteLayer) GameUtil.getAt(slot, g.node.target)).text);
    }

    /**
     * A run of slides, turns and drops that clears two rows and tops out ends on its result screen with its time, rows
     * and points, recorded once; Statistics (digit 7 in the next run, New game's) shows them added; that run is
     * recorded too; from its result screen New game, Fire, then Pause, Back return to the menu.
     */
    @Test
    public void e_aToppedOutRunShowsItsFiguresOnItsResultScreenAndInStatistics() throws Exception {
        Unit game = run();
        int runs = runtime.state.tally.ticks;
        int[] records = runtime.state.records.table.clone();
        UnitData data = game.data;
        GameUtil.enterLock();
        data.well.lines[39].filledColumns = data.well.lines[38].filledColumns = 1023; // two full rows: the first landing clears them
        GameUtil.decrementCounter();
        key(-3);
        key(-1);
        key(-4);
        // The run's clock started before start (after played); it stopped at the top-out, after playing, before end.
        long start = System.currentTimeMillis(), playing = start;
        for (int i = 0; i < 40; i++) {
            long now = System.currentTimeMillis();
            if (game.phase != 3)
                break;
            playing = now;
            key(-5);
        }
        long end = System.currentTimeMillis();
        await(5, game);
        int time = data.stats.table[19];
        Game result = game.goal;
        assertEquals(25, result.opcode);
        assertEquals("recorded", runs + 1, runtime.state.tally.ticks);
        int points = data.points.balance;
        assertTrue("points for the drops", points > 0);
        assertEquals("its points", String.valueOf(points), text(result, 5));
        assertTrue("its time, " + time + " ms, between " + (playing - start) + " and " + (end - played),
                time >= playing - start && time <= end - played);
        assertEquals("its time", GameCore.toText(Core.formatNumber(time, (byte) 2)), text(result, 6));
        assertEquals("its rows", "2", text(result, 7));
        assertTrue("its pieces a minute", Integer.parseInt(text(result, 9).replace(",", "")) > 0);

        key(-6);
        awaitState(7, game);
        key(-5);
        await(3, game);
        key('7');
        await(5, game);
        Game stats = game.goal;
        assertEquals(12, stats.opcode);
        assertEquals("points added", String.valueOf(records[0] + points), text(stats, 8));
        assertEquals("rows added", String.valueOf(records[1] + 2), text(stats, 9));
        assertTrue("rows per point: " + text(stats, 26), Double.parseDouble(text(stats, 26).replace("%", "")) > 0);
        key(-7);
        await(6, game);
        key(-5);
        await(3, game);
        for (int i = 0; i < 40 && game.phase == 3; i++)
            key(-5);
        await(5, game);
        assertEquals("the new run is recorded too", runs + 2, runtime.state.tally.ticks);
        key(-6);
        awaitState(7, game);
        key(-5);
        await(3, game);
        key(-7);
        await(6, game);
        key(-7);
        Env.shown(4);
        assertEquals("once each", runs + 2, runtime.state.tally.ticks);
    }

    /** Waits until the unit shows the dialog of the state. */
    private static void awaitState(int state, Unit u) throws Exception {
        for (int i = 0; i < 300 && u.state != state; i++)
            Thread.sleep(10);
        assertEquals(state, u.state);
    }

    /**
     * A topped-out run ends (its data's endState 3) and stays ended: on its result screen the right soft key is
     * hidden, and neither it, Fire, a digit nor a flick up takes the run up again; New game asks.
     */
    @Test
    public void g_aToppedOutRunIsNotTakenUpAgain() throws Exception {
        final Unit game = run();
        int runs = runtime.state.tally.ticks;
        for (int i = 0; i < 40 && game.phase == 3; i++)
            key(-5);
        await(5, game);
        assertEquals(25, game.goal.opcode);
        assertEquals("topped out", 3, game.data.endState);
        assertEquals("no right soft key", 0, game.rightSoftkey.command);
        final boolean[] left = new boolean[1];
        Thread watch = new Thread() {
            public void run() {
                while (!interrupted())
                    left[0] |= game.phase == 3 || game.phase == 6;
            }
        };
        watch.start();
        key(-7);
        key(-5);
        key('7');
        GameUtil.enterLock();
        try {
            assertFalse("a flick up does nothing", GameCore.handleEvent(null, 88, 0, game));
        } finally {
            GameUtil.decrementCounter();
        }
        // Keys are taken in turn: once New game's dialog is up, the keys before it have been taken.
        key(-6);
        awaitState(7, game);
        watch.interrupt();
        watch.join();
        assertFalse("neither the run nor its pause dialog came back", left[0]);
        assertEquals("still ended", 3, game.data.endState);
        assertEquals("recorded once", runs + 1, runtime.state.tally.ticks);
        key(-5);
        await(3, game);
        assertEquals("New game starts afresh", 0, game.data.endState);
    }

    /** The MIDlet's pause and start, as the emulator sends them. */
    private static void pauseAndStartApp() throws Exception {
        MIDletBridge.getMIDletAccess().pauseApp();
        MIDletBridge.getMIDletAccess().startApp();
    }

    /**
     * The game's sounds pause with it and go on with it, whichever way it pauses (the Pause key, a
     * flick, pauseApp); none starts while sound is off. With no audio device here a started MIDI
     * player stays started until it is stopped.
     */
    @Test
    public void f_soundsPauseAndGoOnWithTheGame() throws Exception {
        Unit game = run();
        assertTrue("sound is on (the start's answer)", GameUtil.isSoundEnabled());
        key(-7);
        await(6, game);
        key(-5);
        await(3, game);
        Player two = runtime.state.sounds[2].parent.player;
        Player three = runtime.state.sounds[3].parent.player;
        assertEquals("Fire played sound 2", Player.STARTED, two.getState());
        MIDletBridge.getMIDletAccess().pauseApp();
        assertEquals("paused with the MIDlet", Player.PREFETCHED, two.getState());
        MIDletBridge.getMIDletAccess().startApp();
        assertEquals("going on with it", Player.STARTED, two.getState());
        key(-7);
        await(6, game);
        assertEquals("paused with the game", Player.PREFETCHED, two.getState());
        assertEquals("the dialog plays sound 3", Player.STARTED, three.getState());
        pauseAndStartApp();
        assertEquals("the dialog still holds the game", Player.PREFETCHED, three.getState());
        drag(100, 150, 0);
        await(3, game);
        assertEquals("going on with the game", Player.STARTED, three.getState());
        GameUtil.enterLock();
        GameUtil.setEnabled(false, runtime.state.player);
        GameUtil.decrementCounter();
        drag(300, 250, 0);
        await(6, game);
        drag(100, 150, 0);
        await(3, game);
        pauseAndStartApp();
        assertFalse("sound off: none goes on", two.getState() == Player.STARTED || three.getState() == Player.STARTED);
        GameUtil.enterLock();
        GameUtil.setEnabled(true, runtime.state.player);
        GameUtil.decrementCounter();
        // Pause, then Back: the run is left for the menu and its paused sound does not go on.
        key(-7);
        await(6, game);
        key(-5);
        await(3, game);
        key(-7);
        await(6, game);
        assertTrue("paused with the game", runtime.state.sounds[2].paused);
        key(-7);
        Env.shown(4);
        assertEquals("given up in the menu", Player.PREFETCHED, two.getState());
    }
}
