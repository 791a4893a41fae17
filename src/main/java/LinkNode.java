/**
 * Node that holds one parent link and two further LinkNode links.
 */
public final class LinkNode {
    public LinkNode parent;
    public LinkNode first;
    public LinkNode second;
}
