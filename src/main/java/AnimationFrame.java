/** A list row: a container of cell labels with an id and a value. */
public final class AnimationFrame extends WidgetGroup {
    public int id;
    public int value;
}
