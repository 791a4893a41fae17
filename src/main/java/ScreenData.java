/** Data object of a GameScreen (GameScreen.game). */
public final class ScreenData {
    public MediaPlayerNode music;
    public Frame cache;
    public Profile profile;
    public Selection settings;
    public Element overlay;
    public Counter counter;
    public Anim events;
    public MediaPlayerNode player;
}
