public final class Component {
}
