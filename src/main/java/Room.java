/** The shared room: active while a unit change is in progress; content holds its frame. */
public final class Room {
    public boolean active;
    public Frame content;
}
