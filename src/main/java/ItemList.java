public final class ItemList {
}
