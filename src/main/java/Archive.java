public final class Archive {
}
