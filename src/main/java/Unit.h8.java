public final class Unit extends EventHandler{
    // Kind 0: sound nodes stopped by command -13, and the running action sequence ended by -14.
    public MediaPlayerNode primaryNode;
    public MediaPlayerNode secondaryNode;
    public BeepSequencer action;
    public boolean finished;
    public boolean playing;
    public boolean interrupted;
    public ActionLink link = new ActionLink();
    // Listener of the unit's view, ticked by the runtime while the view is up.
    public Listener renderer;
}
