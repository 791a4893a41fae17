/** A widget part attached to a container. */
public final class Part {
    public Widget widget;
}
