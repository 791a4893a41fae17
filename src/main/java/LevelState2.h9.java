public final class LevelState2 {
    // Sound effect nodes by effect id (GameCore.playSound).
    public MediaPlayerNode[] sounds;
    // The run in progress; folded into the statistics when its result screen first shows.
    public RunState stats;
}
