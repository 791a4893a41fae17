/**
 * Button holding pages, a byte order array, tabs and the current page.
 */
public final class TabBar extends Button {
    public Page[] pages;
    public byte[] order;
    public Tab[] tabs;
    public Page current;
}
