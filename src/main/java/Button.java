/**
 * Widget container: children are chained from firstChild through Widget.parent (next sibling) up to
 * lastChild, and each child's image is this. offsetX/offsetY scroll the content.
 */
public class Button extends Widget {
    public Widget firstChild;
    public Widget lastChild;
    public short offsetX;
    public short offsetY;

    /** Draws the visible children, translated to this container's scrolled content origin. */
    public void render(DrawContext ctx) {
        short dx = (short) (posX - offsetX);
        short dy = (short) (posY - offsetY);
        ctx.translateX += dx;
        ctx.translateY += dy;
        for (Widget w = firstChild; w != null; w = w.parent) {
            if (w.enabled)
                w.render(ctx);
        }
        ctx.translateX -= dx;
        ctx.translateY -= dy;
    }

    /** Tick delivered by GameUtil.broadcastEvent; forwarded to update. */
    public void onEvent(int id, int param) {
        update(id, param);
    }

    /** Passes the tick on to the child containers. */
    public void update(int n, int messageId) {
        for (Widget w = firstChild; w != null; w = w.parent) {
            if (w instanceof Button)
                ((Button) w).update(n, messageId);
        }
    }

    /** Topmost visible widget under (x, y): the last hit child wins, else this one. */
    public Widget resolveCell(short x, short y) {
        if (!enabled)
            return null;
        Widget hit = null;
        for (Widget w = firstChild; w != null; w = w.parent) {
            Widget r = (w instanceof Button) ? ((Button) w).resolveCell(x, y) : w.pick(x, y);
            if (r != null)
                hit = r;
        }
        return hit != null ? hit : pick(x, y);
    }

    /** Marks the whole container for redraw. */
    public void refresh() {
        GameUtil.invalidate(this);
    }

    /** Reads the widget bounds and flags, then the children (each typed by the stream). */
    public void read(Frame frame) {
        GameUtil.readWidget(frame, this);
        int n = GameCore.readShort(frame);
        for (int i = 0; i < n; i++) {
            Widget child = (Widget) GameUtil.readValue((byte) 0, true, false, frame);
            if (child != null) {
                child.image = this;
                GameUtil.appendNode(child, this);
            }
        }
    }
}
