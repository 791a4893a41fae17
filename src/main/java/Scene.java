public final class Scene {
}
