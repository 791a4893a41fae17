public final class ListView {
}
