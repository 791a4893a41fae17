public final class ArrayHolder {
}
