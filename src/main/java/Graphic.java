public final class Graphic {
}
