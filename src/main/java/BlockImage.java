/**
 * Container widget of a Block's image, linked back to that Block through owner.
 */
public final class BlockImage extends Button {
    public Block owner;
}
