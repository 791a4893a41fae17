public final class EntityGroup {
}
