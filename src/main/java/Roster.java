public final class Roster {
}
