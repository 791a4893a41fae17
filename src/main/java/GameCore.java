/**
 * Static hub: the MIDlet, the two-thread lock and the helpers that the game's classes share.
 */
public final class GameCore {
    public static tetrisrevolution app;

    // Hold counts of the shared lock: index 1 for the MIDlet's loop thread, 0 for any other thread.
    public static int[] holds = new int[2];

    // Slot whose turn it is while both threads want the lock.
    public static int owner;

    // Low 32 bits of the clock when the phase-1 runtime was built.
    public static int startTime;
}
