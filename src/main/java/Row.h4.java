public final class Row {
    // Sound row: the node whose player this row plays.
    public MediaPlayerNode parent;
}
