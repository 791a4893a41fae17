/**
 * Scroll bar parts: a track element, a thumb element and the ListView it scrolls.
 */
public final class ScrollBar {
    public Element track;
    public ListView content;
    public Element thumb;
}
