public final class Menu {
}
