/** Sound source: the player node it plays through and the node that owns it. */
public final class Source {
    public MediaPlayerNode owner;
    public MediaPlayerNode player;
}
