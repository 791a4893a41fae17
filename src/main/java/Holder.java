/** Holds data and its attached part; release detaches the part's widget. */
public final class Holder {
    public Object data;
    public Part[] parts;

    public void release() {
        if (parts != null && parts[0] != null && parts[0].widget != null && parts[0].widget.image != null)
            GameUtil.unlinkNode(parts[0].widget, parts[0].widget.image);
    }
}
