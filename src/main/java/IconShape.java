public final class IconShape {
}
