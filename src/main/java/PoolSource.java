public final class PoolSource {
}
