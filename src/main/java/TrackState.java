/** A unit's track entity: six item boxes laid out side by side. */
public final class TrackState extends Entity {
    public ItemState[] items;

    /** Places the items left to right from x 0, each after the previous one's width. */
    public void layout() {
        short x = 0;
        for (int i = 0; i < items.length; i++) {
            ItemState it = items[i];
            if (it != null) {
                it.xPos = x;
                x += it.width;
            }
        }
    }
}
