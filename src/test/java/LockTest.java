/*
 * Exercises the re-entrant lock from two sides: a thread registered as the MIDlet's loop thread,
 * and the test thread or a further thread. Two latches sequence them: entered reports that the
 * loop thread holds the lock, and release lets it leave. A 150 ms wait that times out shows that a
 * thread is still blocked.
 */
import static org.junit.Assert.*;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The lock shared by the MIDlet's loop thread and the event threads (GameUtil.enterLock / decrementCounter). */
public class LockTest {
    private Thread loop;
    private final CountDownLatch entered = new CountDownLatch(1);
    private final CountDownLatch release = new CountDownLatch(1);

    @Before
    public void setUp() throws Exception {
        Env.runtime();
        // The MIDlet's loop thread: takes the lock, reports, waits to be told to leave.
        loop = new Thread() {
            public void run() {
                GameUtil.enterLock();
                entered.countDown();
                try {
                    // The wait is bounded so a failing test cannot hang, and the lock is released
                    // even if the thread is interrupted.
                    release.await(5, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                }
                GameUtil.decrementCounter();
            }
        };
        GameCore.app.thread = loop;
    }

    @After
    public void tearDown() throws Exception {
        release.countDown();
        loop.join(5000);
        // Clears both hold counters so a failed test leaves no lock held for the next one.
        GameCore.holds[0] = GameCore.holds[1] = 0;
    }

    @Test
    public void loopWaitsWhileAnotherThreadHoldsTheLockReentrantly() throws Exception {
        GameUtil.enterLock();
        GameUtil.enterLock();
        loop.start();
        assertFalse(entered.await(150, TimeUnit.MILLISECONDS));
        // Two enters need two decrements; after the first, the loop thread is still blocked.
        GameUtil.decrementCounter();
        assertFalse("still held once", entered.await(150, TimeUnit.MILLISECONDS));
        GameUtil.decrementCounter();
        assertTrue(entered.await(3, TimeUnit.SECONDS));
    }

    @Test
    public void otherThreadWaitsWhileTheLoopHoldsTheLock() throws Exception {
        loop.start();
        assertTrue(entered.await(3, TimeUnit.SECONDS));
        final CountDownLatch mine = new CountDownLatch(1);
        Thread key = new Thread() {
            public void run() {
                GameUtil.enterLock();
                mine.countDown();
                GameUtil.decrementCounter();
            }
        };
        key.start();
        assertFalse(mine.await(150, TimeUnit.MILLISECONDS));
        release.countDown();
        assertTrue(mine.await(3, TimeUnit.SECONDS));
        key.join(3000);
        assertEquals(0, GameCore.holds[0]);
        assertEquals(0, GameCore.holds[1]);
    }
}
