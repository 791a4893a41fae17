public final class Glyph {
}
