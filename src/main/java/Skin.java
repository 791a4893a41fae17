public final class Skin {

    // The button drawn for a game mode.
    public Button button;
}
