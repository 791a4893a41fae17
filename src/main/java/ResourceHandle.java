public final class ResourceHandle {
}
