public final class Bitmap {
}
