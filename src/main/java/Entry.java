public final class Entry {
}
