public final class Skin {
}
