public final class CacheEntry {
}
