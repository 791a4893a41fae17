public final class Room {
}
