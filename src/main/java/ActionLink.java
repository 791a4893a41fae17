public final class ActionLink {

    // Linked character id (-1: none) and the command forwarded when an action is interrupted.
    public int id = -1;
    public int command;
}
