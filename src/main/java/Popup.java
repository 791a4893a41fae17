public final class Popup {
}
