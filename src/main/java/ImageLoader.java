public final class ImageLoader {
}
