public final class Anim {
}
