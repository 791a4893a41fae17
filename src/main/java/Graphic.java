/**
 * A plain placed widget (room content entries).
 */
public final class Graphic extends Button {
}
