public final class Unit extends EventHandler{
    /** Start of the current in or out transition (ms), set by GameCore.activateUnit. */
    public long transitionStart;
}
